/*
 * Shows one user's profile page for the user id passed in the starting intent, with a navigation
 * drawer whose header reflects the signed-in account stored in the UserInfo shared preferences.
 * onCreate fills the drawer from stored values and, when a network is available, runs
 * CheckVersion. CheckVersion posts the app version and stored credentials, then refreshes or wipes
 * the stored account, and in most outcomes chains into GetUserInfo, which fetches and renders the
 * selected profile. On one's own profile, tapping the photo either picks a new avatar, which
 * returns through onActivityResult into SendNewPhotoReq, or deletes it through DelPhoto; both
 * store the new photo fields and restart the activity. The tasks share the activity's fields,
 * preferences object and header view, touching views only in their main-thread pre- and
 * post-execute steps.
 */
package ru.bravidor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task classes below are non-static inner classes that reach this activity's fields and views
 * directly, so each running task keeps the activity instance alive until it finishes.
 */
public class profile extends AppCompatActivity {
    /**
     * Name of the private shared-preferences file holding the signed-in account, its unread
     * counters and the search and new-order fields that sign-out resets; every preference read and
     * write in this activity goes through it.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    /**
     * Opened in onCreate and reopened in onRestart; the background tasks read credentials from it
     * and write refreshed account data into it, so it must be set before any task starts.
     */
    private SharedPreferences uInfo;
    SettingsController SettingsModel;
    GridLayout callbutt;
    GridLayout messagebutt;
    LinearLayout profilebutts;
    /**
     * Id of the profile being shown, taken from the SelectUser extra and 0 when that extra is
     * absent; comparing it with MyUserID decides between owner and visitor behaviour throughout
     * the page.
     */
    int SelectUserID = 0; //Выбранный для просмотра пользователь
    /**
     * Starts as the SelectUserNick extra, which is null when absent, and is overwritten with the
     * server's nick by GetUserInfo; the share, copy, browser and report actions build their links
     * from it.
     */
    String SelectUserNick = "";
    /**
     * Account type of the shown user, 0 until GetUserInfo stores the server's value or
     * onCreateOptionsMenu copies the viewer's own stored type; values above 1 pick the
     * service-style menus and layout, and 1, 2 and 3 pick the share texts.
     */
    int SelectUserType = 0;
    /**
     * Id of the viewer from preferences, 0 for a guest; every signed-in check in this activity is
     * MyUserID > 0.
     */
    int MyUserID = 0;//Для пользователя, который смотрит эту страницу
    int UserType = 0;
    /**
     * drawer, navigationView and headerview are assigned in onCreate before any listener or task
     * that uses them can run.
     */
    DrawerLayout drawer;
    NavigationView navigationView;
    private Toolbar toolbar;
    View headerview;

    ActionBar actionBar;

    File imgCamFile = null;

    /**
     * Bitmap chosen for a new avatar; onActivityResult sets it, SendNewPhotoReq reads it on its
     * background thread, and while it is non-null the photo dialog no longer opens the picker.
     */
    Bitmap thumbnailBitmap = null;
    /**
     * Content URI of the chosen image; the gallery result stores it, and the request code 0 result
     * decodes from it.
     */
    Uri selectedImage = null;

    /**
     * Request code for the storage permission request made in verifyStoragePermissions, which asks
     * for both entries of PERMISSIONS_STORAGE at once.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, because every view lookup in this
        // activity, including those in the task classes' field initialisers, reads from it.
        setContentView(R.layout.profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //Настраиваем ActionBar
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because the toolbar was just installed as the
        // support action bar; its title is set later from SelectUserNick.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow is routed through onBackPressed, so an open drawer is closed
        // first instead of the screen being left at once.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //Получаем данные переданные нам
        SelectUserID = getIntent().getIntExtra("SelectUser", 0);
        // A missing SelectUser extra yields 0 and a missing SelectUserNick yields null, which is
        // then what the action bar title shows.
        SelectUserNick = getIntent().getStringExtra("SelectUserNick");
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // SettingsModel is used only to read the app version that CheckVersion sends.
        SettingsModel = new SettingsController();
        // A stored UserID above 0 marks a signed-in viewer; otherwise both the id and the type are
        // set to 0, the guest state that later checks test with MyUserID > 0.
        if(uInfo.getInt("UserID",0)>0) {
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType",0);
        } else {
            MyUserID = 0;
            UserType = 0;
        }

        // These three views are kept as fields because both onCreate and GetUserInfo rewire or
        // remove them depending on who is viewing.
        profilebutts = findViewById(R.id.profilebutts);
        messagebutt = findViewById(R.id.messagebutt);
        callbutt = findViewById(R.id.callbutt);

        //Если эта страница мой профиль
        if(MyUserID == SelectUserID) {
            ((TextView) findViewById(R.id.messagebutttext)).setText("Редактировать профиль");
            // On one's own profile the message button becomes an edit-profile button that opens
            // editprofile and the call button leaves the row, so GetUserInfo's contact-button
            // setup only applies to visitors.
            profilebutts.removeView(callbutt);
            messagebutt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(profile.this, editprofile.class);
                    startActivity(intent);
                }
            });
        }

        //Подключаем меню
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The drawer header is fetched once here and reused by CheckVersion and the click
        // handlers; onRestart looks it up again.
        headerview = navigationView.getHeaderView(0);

        //Строим меню
        if(MyUserID>0) { //Если пользователь авторизирован
            //Получаем для навигационного меню: текст+фото
            LinearLayout PhB = headerview.findViewById(R.id.PhotoHeadBorder);
            // The header photo is requested only when online and the stored UserPhotoID is
            // positive; offline, the placeholder image and a separate border colour are shown
            // instead.
            ImageView photohead = headerview.findViewById(R.id.UserPhotoHead);
            if(isOnline()) {
                if (uInfo.getInt("UserPhotoID", 0) > 0) {
                    PhB.setBackgroundColor(Color.parseColor("#ffffff"));
                    // Picasso loads linkServer plus photos/ plus the stored file name and shows
                    // the placeholder until the image arrives.
                    Picasso.get()
                            .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                            .placeholder(R.drawable.nophoto)
                            .into(photohead);
                }
            } else {
                photohead.setImageResource(R.drawable.nophoto);
                PhB.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            ((TextView) headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", ""));
            ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", ""));

        }

        // Connectivity is sampled once and reused for the offline page, the drawer user bar and
        // the CheckVersion start, so all three agree even if the network changes in between.
        boolean online = isOnline();
        if(!online) {
            // Offline, the whole page container is emptied and replaced with a spinner and a
            // refresh link; no profile request is made, so this view stays until the user reloads.
            LinearLayout ProfilePageCont = findViewById(R.id.ProfilePageCont);
            ProfilePageCont.removeAllViews();
            ProfilePageCont.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar loadpr = new ProgressBar(profile.this);
            // Tapping the spinner or the link retries: still offline shows a toast, online
            // finishes this instance and starts the same intent again, so the page reloads with
            // the original extras.
            loadpr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else { //Обновляем страницу
                        finish();
                        startActivity(getIntent());
                    }
                }
            });
            TextView updatelink = new TextView(profile.this);
            updatelink.setTextColor(Color.parseColor("#206fae"));
            updatelink.setGravity(Gravity.CENTER_HORIZONTAL);
            updatelink.setText("Обновить страницу");
            updatelink.setTextSize(14);
            updatelink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else { //Обновляем страницу
                        finish();
                        startActivity(getIntent());
                    }
                }
            });
            ProfilePageCont.addView(loadpr);
            ProfilePageCont.addView(updatelink);

            // getLayoutParams is non-null only after addView, and the parent is a LinearLayout, so
            // the cast to MarginLayoutParams below holds. Sizes convert from dp: at a density of
            // 2.0 the 30 dp spinner becomes 60 px and mm becomes 40 px.
            ViewGroup.LayoutParams layoutParams = loadpr.getLayoutParams();
            layoutParams.height = layoutParams.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            loadpr.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams LoadLayoutParams = (ViewGroup.MarginLayoutParams) loadpr.getLayoutParams();
            int mm = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            LoadLayoutParams.setMargins(0, mm, 0, 0);
            loadpr.setLayoutParams(LoadLayoutParams);

            ViewGroup.MarginLayoutParams ULLayoutParams = (ViewGroup.MarginLayoutParams) updatelink.getLayoutParams();
            // The link gets half of mm above and the full mm below; with mm at 40 px that is 20 px
            // and 40 px.
            ULLayoutParams.setMargins(0, mm / 2, 0, mm);
            updatelink.setLayoutParams(ULLayoutParams);
            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        }
        // The drawer's user section is wired when the viewer is signed in, or removed for a guest
        // when offline; an online guest keeps it here, and CheckVersion removes it only if the
        // server answers with status 1.
        if (!online || MyUserID > 0) {
            if (MyUserID > 0) {
                // Unread counts come from preferences written on an earlier CheckVersion run; a
                // zero or missing count leaves the header icon and label as the layout defines
                // them.
                if (uInfo.getInt("NewMessages", 0) > 0) {
                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                    TextView navmessagedate = headerview.findViewById(R.id.navmessagetext);
                    navmessagedate.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                    navmessagedate.setTextColor(Color.parseColor("#203f4c"));
                    navmessagedate.setTextSize(11);
                }
                if (uInfo.getInt("NewEvents", 0) > 0) {
                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                    TextView naveventsdate = headerview.findViewById(R.id.naveventtext);
                    naveventsdate.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                    naveventsdate.setTextColor(Color.parseColor("#203f4c"));
                    naveventsdate.setTextSize(11);
                }
                // The header's messages and events rows open their screens; CheckVersion and
                // onRestart set these listeners again with the same targets, each time replacing
                // the previous listener.
                GridLayout tomessages = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout toevents = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                tomessages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(profile.this, messages.class);
                        startActivity(intent);
                    }
                });
                toevents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(profile.this, events.class);
                        startActivity(intent);
                    }
                });
            } else { //Если не зарегистрирован тогда убираем секцию с панелью пользователя
                LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
                // Both views are null-checked because once UserBarNav has been removed a later
                // lookup returns null, and then there is nothing left to remove.
                if (MainNavigBody != null && UserBarNav != null) {
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        }
        // CheckVersion starts only when online; it hides the profile blocks, and the profile
        // itself is then loaded by GetUserInfo from CheckVersion's result handling.
        if (online) {
            new CheckVersion().execute();
        }

        // The header's user area opens the viewer's own profile as a new profile instance with
        // their id and nick unless this page already shows it; a guest is sent to signin instead.
        LinearLayout UserToProfile = headerview.findViewById(R.id.UserToProfile);
        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
                if (MyUserID>0) { //Проверка на авторизацию
                    //Проверка на то находимся ли мы в профиле
                    if(MyUserID!=SelectUserID) {
                        Intent intent = new Intent(profile.this, profile.class);
                        intent.putExtra("SelectUser",MyUserID);
                        intent.putExtra("SelectUserNick",uInfo.getString("UserNick",""));
                        startActivity(intent);
                    }
                } else { //Если не авторизирован то переходим в окно ввода данных
                    Intent intent = new Intent(profile.this, signin.class);
                    startActivity(intent);
                }

            }
        });

        actionBar.setTitle(SelectUserNick);

        // The drawer menu is inflated in code, and the listener below unchecks items 0 to 2, so
        // menu_clients must hold at least three items or getItem throws.
        navigationView.inflateMenu(R.menu.menu_clients); //Добавляем пункты
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Убираем фокус с кнопки
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);
                drawer.closeDrawers();
                toolbar.getMenu().clear();

                // Items other than about, orders and services only close the drawer; the handler
                // returns true for every item so each selection counts as handled.
                int id = menuItem.getItemId();
                if (id == R.id.about) {
                    Intent intent = new Intent(profile.this, about.class);
                    startActivity(intent);
                } else if (id == R.id.orders) {
                    Intent intent = new Intent(profile.this, orders.class);
                    startActivity(intent);
                } else if (id == R.id.services) {
                    Intent intent = new Intent(profile.this, main.class);
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    /**
     * Counts a network that is still connecting as online, and returns false when there is no
     * active network at all.
     */
    public boolean isOnline() { //Проверка на подключение к интернету
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Posts the app version, plus credentials when signed in, and acts on the reply: a
     * one-character reply opens the update screen or signs the viewer out, a JSON reply either
     * refreshes the stored account, signs a banned account out, or with status 1 drops the
     * drawer's user bar; most outcomes then start GetUserInfo.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> { //Метод запрашивает информацию о пользователе

        String resultString = null;
        /**
         * The views are looked up when the task is constructed, which happens on the main thread
         * in onCreate, so they are ready by onPreExecute.
         */
        LinearLayout ProfilePageCont = findViewById(R.id.ProfilePageCont);
        LinearLayout MainProfileInfo = findViewById(R.id.MainProfileInfo);
        LinearLayout profilebutts = findViewById(R.id.profilebutts);
        LinearLayout counters = findViewById(R.id.counters);
        LinearLayout AdressBlock = findViewById(R.id.AdressBlock);
        LinearLayout ServicesBLock = findViewById(R.id.ServicesBLock);
        LinearLayout OffersItemsBlock = findViewById(R.id.OffersItemsBlock);
        ProgressBar loadpr = new ProgressBar(profile.this);
        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every profile block is hidden until GetUserInfo fills it; ServicesBLock stays hidden
            // afterwards unless the shown account's type is above 1.
            counters.setVisibility(View.GONE);
            profilebutts.setVisibility(View.GONE);
            MainProfileInfo.setVisibility(View.GONE);
            AdressBlock.setVisibility(View.GONE);
            ServicesBLock.setVisibility(View.GONE);
            OffersItemsBlock.setVisibility(View.GONE);
            // The spinner goes into the page container and is sized like the offline one, 30 dp
            // square with a 20 dp top margin, using the same add-then-get-params order.
            ProfilePageCont.addView(loadpr);
            ViewGroup.LayoutParams layoutParams = loadpr.getLayoutParams();
            layoutParams.height = layoutParams.width = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            loadpr.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams LoadLayoutParams = (ViewGroup.MarginLayoutParams) loadpr.getLayoutParams();
            int ar1 = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            LoadLayoutParams.setMargins(0, ar1,0, 0);
            loadpr.setLayoutParams(LoadLayoutParams);
            //Запоминаем сообщения и события
            OldEvents = uInfo.getInt("NewEvents",0);
            OldMessages = uInfo.getInt("NewMessages",0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String urlString;
            String postData;
            try {
                urlString = SettingsController.linkServer+"api/AndroidAPI/version.php";
                // Signed-in requests carry myid, the URL-encoded stored password and version;
                // guests send only version. An exception while building the body ends the task
                // with resultString still null, which onPostExecute treats like a failed request.
                if(uInfo.getInt("UserID",0)>0) {
                    postData = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") + "&version=" + SettingsModel.getVersion();
                }
                else {
                    postData = "version=" + SettingsModel.getVersion();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // A plain HttpURLConnection POST; the body is read only on HTTP 200, so any other
            // status, or an exception while connecting, writing or reading, leaves resultString
            // null.
            HttpURLConnection connect = null;
            try {
                URL url = new URL(urlString);

                // устанавливаем соединение
                connect = (HttpURLConnection) url.openConnection();

                // задаем настройки соединения
                connect.setRequestMethod("POST"); // задаем post способ запроса
                connect.setDoOutput(true);        // можно передавать на сервер данные
                connect.setDoInput(true);         // можно получать с сервера данные (по умолчанию true)
                // соединяемся и обмениваемся данными
                connect.setRequestProperty("Content-Length", "" +
                        Integer.toString(postData.getBytes().length));

                // передаем данные на сервер
                OutputStream os = connect.getOutputStream();
                // getOutputStream has already opened the connection, so the connect call after the
                // write does not change the exchange.
                os.write(postData.getBytes("UTF-8"));

                connect.connect();
                int responseCode= connect.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The reply is copied into memory in 8192-byte chunks and decoded as UTF-8 only
                // after the stream ends, so multi-byte characters split across chunks decode
                // correctly.
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connect.getInputStream();
                    byte[] b1 = new byte[8192];
                    int read;
                    while ((read = inputStream.read(b1)) != -1) {
                        baos.write(b1, 0, read);
                    }
                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                // disconnect runs in finally, releasing the connection after success, non-200
                // answers and exceptions alike.
                if (connect != null) connect.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null result means no usable reply; the else branch at the end removes the spinner
            // and still loads the profile through GetUserInfo.
            if(resultString!=null) {
                // One-character replies are status codes: 2 opens the update screen and 0 signs
                // the viewer out; any other single character matches neither branch, so no further
                // step runs, not even GetUserInfo.
                if(resultString.length()==1) { //Вернул ошибку
                    if(resultString.equals("2")) {
                        Intent intent = new Intent(profile.this, update.class);
                        startActivity(intent);
                    } else if (resultString.equals("0")) { //Не авторизирован разлогиниваем
                        //Сохраняем данные
                        SharedPreferences.Editor editor = uInfo.edit();
                        editor.putInt("NewEvents", 0);
                        editor.putInt("OLDEvents", 0);
                        editor.putInt("NewMessages", 0);
                        editor.putInt("OLDMessages", 0);
                        //Сохраняем данные пользователя
                        editor.putInt("UserID", 0);
                        editor.putString("UserName", "");
                        editor.putString("UserNick", "");
                        editor.putString("UserEmail", "");
                        editor.putString("UserPhone", "");
                        editor.putInt("UserType", 0);
                        editor.putString("LastDate", "");
                        editor.putInt("UserCity", 0);
                        editor.putString("UserCityName", "");
                        editor.putString("UserPass", "");
                        editor.putString("UserPhoto", "");
                        editor.putInt("UserPhotoID", 0);
                        editor.putString("UserSpec", "0");
                        editor.putString("UserAbout", "");
                        editor.putString("UserService", "");
                        editor.putString("UserAdress", "");
                        editor.putString("UserLat", "");
                        editor.putString("UserLong", "");
                        editor.putString("UserShowPhone", "");
                        editor.putString("UserGetMessage", "");


                        // The service search city is kept in OldSrchServCity before being zeroed,
                        // but only when above 1: a stored 7 gives OldSrchServCity 7 and
                        // SrchServCity 0, while 0 or 1 leaves OldSrchServCity as it was.
                        if (uInfo.getInt("SrchServCity", 0) > 1) {
                            editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        }
                        editor.putInt("SrchServCity", 0);
                        editor.putInt("SrchServSpec", 0);
                        editor.putInt("SrchServType", 0);
                        editor.putInt("SrchServSort", 0);
                        editor.putString("SrchServText", "");

                        //Данные для поиска услуг с вкладки заказов
                        editor.putInt("SrchOffersCity", 0);
                        editor.putInt("SrchOffersSpec", 0);
                        editor.putInt("SrchOffersType", 0);
                        editor.putInt("SrchOffersSort", 0);
                        editor.putString("SrchOffersText", "");

                        //Данные для создания заказов
                        editor.putString("NewOffersName", "");
                        editor.putString("NewOffersText", "");
                        editor.putInt("NewOffersCity", 0);
                        editor.putInt("NewOffersTime", 0);
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);

                        editor.putInt("NeedWriteProfile",0);
                        // apply writes to disk asynchronously, but the in-memory preferences hold
                        // the new values at once, so the signin screen started next already reads
                        // the signed-out state.
                        editor.apply();

                        Intent intent = new Intent(profile.this, signin.class);
                        startActivity(intent);
                    }
                } else {
                    // Longer replies, and an empty body, are parsed as JSON; a parse error or any
                    // missing key throws JSONException, and the catch then loads the profile
                    // through GetUserInfo without touching the stored account.
                    try {
                        ProfilePageCont.removeView(loadpr);
                        JSONObject object = new JSONObject(resultString);
                        // Status 1 removes the drawer's user bar and goes straight to loading the
                        // profile, leaving the stored account data unchanged.
                        if(object.getInt("status")==1) {
                            ProfilePageCont.removeView(loadpr);
                            LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
                            if (MainNavigBody != null && UserBarNav != null) {
                                MainNavigBody.removeView(UserBarNav);
                            }
                            //Находим профиль
                            new GetUserInfo().execute();
                        } else {
                            // Every key read with getInt or getString must be present, or the
                            // whole update is skipped through the catch below.
                            int UserBanned = object.getInt("Banned");
                            //Читаем данные пользователя
                            int UserID = object.getInt("UserID");
                            String UserName = object.getString("UserName");
                            String UserNick = object.getString("UserNick");
                            String UserEmail = object.getString("UserEmail");
                            String UserPhone = "";
                            // org.json's getString never returns null and turns a JSON null into
                            // the text null, so the equals check is what maps a null phone to an
                            // empty string; the other optional fields follow the same pattern.
                            if(!(object.getString("UserPhone")==null || object.getString("UserPhone").equals("null"))) {
                                UserPhone = object.getString("UserPhone");
                            }
                            String LastDate = object.getString("UserLastDate");
                            int UCity = object.getInt("UserCity");
                            String UCityName = object.getString("UserCityName");
                            int UType = object.getInt("UserType");

                            String UserPhoto = "";
                            if(!(object.getString("UserPhoto")==null || object.getString("UserPhoto").equals("null"))) {
                                UserPhoto = object.getString("UserPhoto");
                            }

                            int UserPhotoID = 0;
                            // The photo id is tested as text first because getInt throws on a JSON
                            // null; a null id becomes 0.
                            if(!(object.getString("UserPhotoID")==null || object.getString("UserPhotoID").equals("null"))) {
                                UserPhotoID = object.getInt("UserPhotoID");
                            }

                            String ShowPhone = object.getString("ShowPhone");
                            String GetMessage = object.getString("GetMessage");

                            int NewEvents = object.getInt("NewEvents");
                            int NewMessages = object.getInt("NewMessages");

                            String UserSpec = "0"; //Специализация (В случае если это мастер или сервис)
                            if(!(object.getString("UserSpec")==null || object.getString("UserSpec").equals("null"))) {
                                UserSpec = object.getString("UserSpec");
                            }
                            String UserAbout = ""; //О себе (В случае если это мастер или сервис)
                            if(!(object.getString("UserAbout")==null || object.getString("UserAbout").equals("null"))) {
                                UserAbout = object.getString("UserAbout");
                            }
                            String UserService = ""; //Данные для услуг мастера или сервиса
                            if(!(object.getString("UserService")==null || object.getString("UserService").equals("null"))) {
                                UserService = object.getString("UserService");
                            }
                            String UserAdress = ""; //Данные для услуг мастера или сервиса
                            if(!(object.getString("UserAdress")==null || object.getString("UserAdress").equals("null"))) {
                                UserAdress = object.getString("UserAdress");
                            }
                            String UserLat = ""; //Данные для услуг мастера или сервиса
                            if(!(object.getString("UserLat")==null || object.getString("UserLat").equals("null"))) {
                                UserLat = object.getString("UserLat");
                            }
                            String UserLong = ""; //Данные для услуг мастера или сервиса
                            if(!(object.getString("UserLong")==null || object.getString("UserLong").equals("null"))) {
                                UserLong = object.getString("UserLong");
                            }

                            int NewOfferCheck = object.getInt("NewOfferCheck");

                            // Only Banned values 0 and 5 keep the viewer signed in; any other
                            // value takes the sign-out path in the else branch.
                            if(UserBanned==0 || UserBanned==5) { // Если не забанен заносим в настройки данные
                                SharedPreferences.Editor editor = uInfo.edit();
                                // A zero count from the server clears both the New and OLD
                                // counters; a nonzero count updates only the New one and leaves
                                // the OLD value as stored.
                                if(NewEvents==0) {
                                    editor.putInt("NewEvents", 0);
                                    editor.putInt("OLDEvents", 0);
                                } else {
                                    editor.putInt("NewEvents", NewEvents);
                                }
                                if(NewMessages==0) {
                                    editor.putInt("NewMessages", 0);
                                    editor.putInt("OLDMessages", 0);
                                } else {
                                    editor.putInt("NewMessages", NewMessages);
                                }
                                //Сохраняем данные пользователя
                                editor.putInt("UserID",UserID);
                                editor.putString("UserName",UserName);
                                editor.putString("UserNick",UserNick);
                                editor.putString("UserEmail",UserEmail);
                                editor.putString("UserPhone",UserPhone);
                                editor.putString("LastDate",LastDate);
                                editor.putInt("UserType",UType);
                                editor.putString("LastDate",LastDate);
                                editor.putInt("UserCity",UCity);
                                editor.putString("UserCityName",UCityName);
                                editor.putString("UserPhoto",UserPhoto);
                                editor.putInt("UserPhotoID",UserPhotoID);
                                editor.putString("UserSpec",UserSpec);
                                editor.putString("UserAbout",UserAbout);
                                editor.putString("UserService",UserService);
                                editor.putString("UserAdress",UserAdress);
                                editor.putString("UserLat",UserLat);
                                editor.putString("UserLong",UserLong);
                                editor.putInt("NewOfferCheck",NewOfferCheck);
                                editor.putString("UserShowPhone",ShowPhone);
                                editor.putString("UserGetMessage",GetMessage);
                                // The header below is redrawn from preferences right after apply,
                                // which works because apply updates the in-memory values
                                // immediately; the about line becomes the name, a comma and the
                                // city name.
                                editor.apply();
                                ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", "")+", "+UCityName);
                                //Обновляем счетчики навигационного меню
                                if (uInfo.getInt("NewMessages", 0) > 0) {
                                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                                    TextView navmessagedate = headerview.findViewById(R.id.navmessagetext);
                                    navmessagedate.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    navmessagedate.setTextColor(Color.parseColor("#203f4c"));
                                    navmessagedate.setTextSize(11);
                                }
                                if (uInfo.getInt("NewEvents", 0) > 0) {
                                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                                    TextView naveventsdate = headerview.findViewById(R.id.naveventtext);
                                    naveventsdate.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    naveventsdate.setTextColor(Color.parseColor("#203f4c"));
                                    naveventsdate.setTextSize(11);
                                }
                                // The header rows get listeners again with the same targets as in
                                // onCreate; setting a listener replaces any earlier one.
                                GridLayout tomessages = (GridLayout)headerview.findViewById(R.id.tomessagesnav);
                                GridLayout toevents = (GridLayout)headerview.findViewById(R.id.toeventsnav);
                                tomessages.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(profile.this, messages.class);
                                        startActivity(intent);
                                    }
                                });
                                toevents.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(profile.this, events.class);
                                        startActivity(intent);
                                    }
                                });

                                //Находим профиль
                                new GetUserInfo().execute();
                            } else { //Если заблокирован разлогиниваем
                                // Same reset as the reply 0 branch above, ending on signin.
                                SharedPreferences.Editor editor = uInfo.edit();
                                editor.putInt("NewEvents", 0);
                                editor.putInt("OLDEvents", 0);
                                editor.putInt("NewMessages", 0);
                                editor.putInt("OLDMessages", 0);
                                //Сохраняем данные пользователя
                                editor.putInt("UserID", 0);
                                editor.putString("UserName", "");
                                editor.putString("UserNick", "");
                                editor.putString("UserEmail", "");
                                editor.putString("UserPhone", "");
                                editor.putInt("UserType", 0);
                                editor.putString("LastDate", "");
                                editor.putInt("UserCity", 0);
                                editor.putString("UserCityName", "");
                                editor.putString("UserPass", "");
                                editor.putString("UserPhoto", "");
                                editor.putInt("UserPhotoID", 0);
                                editor.putString("UserSpec", "0");
                                editor.putString("UserAbout", "");
                                editor.putString("UserService", "");
                                editor.putString("UserAdress", "");
                                editor.putString("UserLat", "");
                                editor.putString("UserLong", "");
                                editor.putString("UserShowPhone", "");
                                editor.putString("UserGetMessage", "");


                                // Same rule as above: only a service search city above 1 is
                                // carried into OldSrchServCity.
                                if (uInfo.getInt("SrchServCity", 0) > 1) {
                                    editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                                }
                                editor.putInt("SrchServCity", 0);
                                editor.putInt("SrchServSpec", 0);
                                editor.putInt("SrchServType", 0);
                                editor.putInt("SrchServSort", 0);
                                editor.putString("SrchServText", "");

                                //Данные для поиска услуг с вкладки заказов
                                editor.putInt("SrchOffersCity", 0);
                                editor.putInt("SrchOffersSpec", 0);
                                editor.putInt("SrchOffersType", 0);
                                editor.putInt("SrchOffersSort", 0);
                                editor.putString("SrchOffersText", "");

                                //Данные для создания заказов
                                editor.putString("NewOffersName", "");
                                editor.putString("NewOffersText", "");
                                editor.putInt("NewOffersCity", 0);
                                editor.putInt("NewOffersTime", 0);
                                editor.putInt("NewOffersComments", 1);
                                editor.putInt("NewOfferCheck", 1);

                                editor.putInt("NeedWriteProfile",0);
                                editor.apply();

                                Intent intent = new Intent(profile.this, signin.class);
                                startActivity(intent);
                            }
                        }

                    } catch (JSONException e) {
                        // A malformed reply is not fatal: the stored account stays unchanged and
                        // the profile is still requested.
                        new GetUserInfo().execute();
                    }
                }
            } else {
                ProfilePageCont.removeView(loadpr);
                new GetUserInfo().execute();
            }

        }
    }
    /**
     * Chooses one of four toolbar menus: on one's own profile by the viewer's stored type, which
     * is also copied into SelectUserType, otherwise by SelectUserType. That field is 0 until
     * GetUserInfo stores the shown user's type, so a menu built before the reply arrives is
     * profuser; types above 1 get the service variants.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if((MyUserID==SelectUserID)) {
            SelectUserType = uInfo.getInt("UserType",0);
            if(SelectUserType>1) {
                getMenuInflater().inflate(R.menu.myprofservice, menu);
            } else {
                getMenuInflater().inflate(R.menu.myprofuser, menu);
            }
        } else {
            if(SelectUserType>1) {
                getMenuInflater().inflate(R.menu.profservice, menu);
            } else {
                getMenuInflater().inflate(R.menu.profuser, menu);
            }
        }



        return true;
    }

    /**
     * Profile links here are built as linkServer plus users/ plus SelectUserNick, so they follow
     * the nick that GetUserInfo stored; every item, including ids not listed, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shareButton:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String NsubjectText = "";
                String NNotifyMessage = "";
                // Share text depends on SelectUserType 1, 2 or 3; any other type, such as 0 before
                // the profile has loaded, sends an empty subject and text.
                if(SelectUserType==1) {
                    NsubjectText = "Рекомендую пользователя в системе fixora.example";
                    NNotifyMessage = "Пользователь "+SelectUserNick+" в системе Fixora: "+SettingsController.linkServer+"users/"+SelectUserNick;
                } else  if(SelectUserType==2){
                    NsubjectText = "Рекомендую мастера в системе fixora.example";
                    NNotifyMessage = "Рекомендую мастера "+SelectUserNick+" в системе Fixora: "+SettingsController.linkServer+"users/"+SelectUserNick;
                } else  if(SelectUserType==3){
                    NsubjectText = "Рекомендую сервис в системе fixora.example";
                    NNotifyMessage = "Рекомендую сервис "+SelectUserNick+" в системе Fixora: "+SettingsController.linkServer+"users/"+SelectUserNick;
                }
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, NsubjectText);
                sendIntent.putExtra(Intent.EXTRA_TEXT,NNotifyMessage);
                startActivity(Intent.createChooser(sendIntent,"Поделиться ссылкой"));
                break;
            case R.id.copylink:
                // The plain-text clipboard call stores the profile link, and a toast confirms the
                // copy.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(SettingsController.linkServer+"users/"+SelectUserNick);
                Toast.makeText(getApplicationContext(),"Скопировано", Toast.LENGTH_SHORT).show();
                break;
            case R.id.openinbrowser:
                // ACTION_VIEW hands the profile URL to whichever app handles web links.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer+"users/"+SelectUserNick));
                startActivity(i);
                break;
            case R.id.reportprofile:
                // The report is an ACTION_SEND intent prefilled with a support address, a subject
                // naming the nick and a prompt for the reason; it is started without a chooser.
                Intent reportintent = new Intent(Intent.ACTION_SEND);
                reportintent.setType("text/plain");
                String emailAddress[] = {"support@fixora.example"};
                reportintent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                String subjectText = "Жалоба на пользователя "+SelectUserNick;
                reportintent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
                String NotifyMessage = "Напишите причину жалобы.";
                reportintent.putExtra(Intent.EXTRA_TEXT,NotifyMessage);
                startActivity(reportintent);
                break;
        }
        return true;
    }

    /**
     * Checks only the write permission and, when it is missing, asks for both read and write at
     * once; the request is asynchronous, so the caller carries on before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) { //Проверка на доступ к файлам
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Handles two request codes: 0 decodes the image at selectedImage through grabImage and then
     * deletes imgCamFile, 1 takes the URI returned by the gallery picker. In both, a decoded
     * bitmap starts SendNewPhotoReq when online, and a result other than RESULT_OK changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    thumbnailBitmap = grabImage(selectedImage);
                    if(thumbnailBitmap!=null) {
                        if(isOnline()) { //Отправляем на сервер запрос на добавление аватарки
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast.makeText(getApplicationContext(),"Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (imgCamFile.exists()){
                        imgCamFile.delete();
                    }
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    selectedImage = imageReturnedIntent.getData();
                    try {
                        // A decode failure shows a toast and leaves thumbnailBitmap as it was,
                        // which is null when the picker was opened from the photo dialog, so no
                        // upload starts.
                        thumbnailBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                    if(thumbnailBitmap!=null) {
                        if(isOnline()) { //Отправляем на сервер запрос на добавление аватарки
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast.makeText(getApplicationContext(),"Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }
    /**
     * notifyChange tells observers of the URI to refresh before decoding; any decode error is
     * swallowed and null is returned, which the caller treats as no image.
     */
    public Bitmap grabImage(Uri uri) { //Загружаем изображение с камеры телефона
        this.getContentResolver().notifyChange(uri, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Back first closes an open drawer; only with the drawer shut are items 0 to 2 unchecked and
     * the activity left.
     */
    @Override
    public void onBackPressed() { //Обработка нажатия кнопки
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            //Убираем фокус с кнопок
            navigationView.getMenu().getItem(0).setChecked(false);
            navigationView.getMenu().getItem(1).setChecked(false);
            navigationView.getMenu().getItem(2).setChecked(false);
            super.onBackPressed();
        }
    }


    /**
     * Asks the server to delete the viewer's avatar with deltype 1 behind a progress dialog. A
     * reply of 0, no reply or a non-200 status shows an error toast; any other reply clears the
     * stored photo fields and restarts the activity.
     */
    class DelPhoto extends AsyncTask<Void, Void, Void> { //Удаляем аватарку

        String resultString = null;
        /**
         * The dialog is built when the task is constructed, so the task must be created on the
         * main thread while the activity is alive.
         */
        ProgressDialog LoadProgress = new ProgressDialog(profile.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String urlString = "";
            String postData = "";
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/users/delphoto.php";
                // Credentials come from MyUserID and the stored password.
                postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&deltype=1";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection connect = null;
            try {
                URL url = new URL(urlString);

                // устанавливаем соединение
                connect = (HttpURLConnection) url.openConnection();

                // задаем настройки соединения
                connect.setRequestMethod("POST"); // задаем post способ запроса
                connect.setDoOutput(true);        // можно передавать на сервер данные
                connect.setDoInput(true);         // можно получать с сервера данные (по умолчанию true)
                // соединяемся и обмениваемся данными
                connect.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                // передаем данные на сервер
                OutputStream os = connect.getOutputStream();
                os.write(postData.getBytes("UTF-8"));

                connect.connect();
                int responseCode = connect.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connect.getInputStream();
                    byte[] b1 = new byte[8192];
                    int read;
                    while ((read = inputStream.read(b1)) != -1) {
                        baos.write(b1, 0, read);
                    }
                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                if (connect != null) connect.disconnect();
            }

            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LoadProgress.dismiss();
            // Any reply other than the literal 0 counts as success, an empty body included.
            if (resultString!=null) {
                if(resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else { //Сбрасываем аватарку и обновляем страницу
                    SharedPreferences.Editor editor = uInfo.edit();
                    editor.putString("UserPhoto", "");
                    editor.putInt("UserPhotoID", 0);
                    editor.apply();

                    // Restarting with the same intent rebuilds the page so the header and the
                    // profile photo reflect the cleared avatar.
                    finish();
                    startActivity(getIntent());
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads thumbnailBitmap as the viewer's avatar in a multipart POST: the image is scaled
     * down, written as a JPEG in app storage, attached as file, and the reply is kept only on HTTP
     * 200. The dialog text jumps from 0% to 90% once the body has been built.
     */
    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> { //Отправляет запрос на то чтобы прикрепить фотографию

        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(profile.this);
        int myProgress = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpRequest req = HttpRequest.post(SettingsController.linkServer + "api/AndroidAPI/users/addphoto.php");
                req.accept("multipart/form-data");
                //Собираем параметры
                req.part("myid", uInfo.getInt("UserID", 0));
                req.part("mypass", uInfo.getString("UserPass", ""));
                //Тип фотографии: 1-Аватар
                req.part("phototype", 1);

                //Проверяем размеры изображения и меняем размеры
                int massX = thumbnailBitmap.getWidth();
                int massY = thumbnailBitmap.getHeight();
                if (massX > massY) //Если это горизонтальное изображение
                {
                    if (massX > 1280) { //Если ширина больше чем нужно урезаем ее и корректируем высоту
                        massY = massY * 1280 / massX;
                        massX = 1280;
                    } else if (massY > 1024) { //Если высота больше чем нужно урезаем ее и корректируем ширину
                        massX = massX * 1024 / massY;
                        massY = 1024;
                    }
                } else { //Если это вертикальное изображение
                    // Square images take this branch too; a portrait 3000×4000 gives a width of
                    // 3000*1024/4000 = 768, so 768×1024, and a 2000×2000 image becomes 1024×1024.
                    if (massY > 1024) { //Если высота больше чем нужно урезаем ее и корректируем ширину
                        massX = massX * 1024 / massY;
                        massY = 1024;
                    } else if (massX > 1280) { //Если ширина больше чем нужно урезаем ее и корректируем высоту
                        massY = massY * 1280 / massX;
                        massX = 1280;
                    }
                }

                //Создаем из исходного изображения ярлык
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, massX, massY, false);

                //Сохраняем в файл
                String fpath = getFilesDir() + File.separator + "fixoratmp.jpg";
                File f = new File(fpath);
                f.createNewFile();

                OutputStream os = null;
                try {
                    os = new FileOutputStream(f);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    if (os != null)
                        os.close();
                    throw e;
                }
                // The part is named file with the filename temp.jpg regardless of the local name;
                // the local copy is deleted right after it is attached.
                req.part("file", "temp.jpg", new File(fpath));
                if (f.exists()) {
                    f.delete(); //Удаляем в связи с ненадобностью
                }
                // Only one progress step is published; onProgressUpdate ignores the value and
                // always shows 90%.
                publishProgress(++myProgress);
                // code() completes the request and waits for the status; only 200 stores the body.
                if(req.code()==200) { //Если все хорошо
                    resultString = req.body(); //Получаем назад
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            LoadProgress.setMessage("Загрузка: 90%");
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LoadProgress.dismiss();
            if (resultString!=null) {
                // A reply of 0 shows an error and still restarts the activity, and the new
                // instance starts with thumbnailBitmap null again.
                if(resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                } else {
                    try {
                        // Any other reply must be JSON with UserPhoto and UserPhotoID; JSON nulls
                        // become an empty name and id 0. Both go into preferences and the activity
                        // restarts to show them, while a parse error only closes the dialog.
                        JSONObject object = new JSONObject(resultString);
                        String NewUserPhoto = "";
                        if(!(object.getString("UserPhoto")==null || object.getString("UserPhoto").equals("null"))) {
                            NewUserPhoto = object.getString("UserPhoto");
                        }
                        int NewUserPhotoID = 0;
                        if(!(object.getString("UserPhotoID")==null || object.getString("UserPhotoID").equals("null"))) {
                            NewUserPhotoID = object.getInt("UserPhotoID");
                        }

                        SharedPreferences.Editor editor = uInfo.edit();
                        editor.putString("UserPhoto", NewUserPhoto);
                        editor.putInt("UserPhotoID", NewUserPhotoID);

                        editor.apply();

                        finish();
                        startActivity(getIntent());
                    } catch (JSONException e) {
                    }
                }
            } else {
                // No reply, a non-200 status or a failure while preparing the file all arrive here
                // as a null result.
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs when the user returns to this still-existing instance and redraws the drawer header
     * from preferences, so values changed on other screens show up.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        headerview = navigationView.getHeaderView(0); //Получаем шапку для меню
        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            startActivity(getIntent());
            return;
        }
        //Проверка на то авторизирован ли зарегистрированный пользователь
        if(MyUserID>0) {
            // Preferences are read again, so a sign-out elsewhere drops MyUserID to 0; the header
            // below is still drawn in this pass, from the now-empty stored values.
            uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            if(uInfo.getInt("UserID",0)>0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType",0);
            } else {
                MyUserID = 0;
                UserType = 0;
            }

            navigationView = (NavigationView) findViewById(R.id.nav_view);

            //Получаем для навигационного меню: текст+фото
            LinearLayout PhB = headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView photohead = headerview.findViewById(R.id.UserPhotoHead);

            // Unlike onCreate, this photo path does not check connectivity; Picasso's placeholder
            // covers the wait or a failed load.
            if (uInfo.getInt("UserPhotoID", 0) > 0) {
                PhB.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get()
                        .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                        .placeholder(R.drawable.nophoto)
                        .into(photohead);
            } else {
                photohead.setImageResource(R.drawable.nophoto);
                PhB.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            ((TextView) headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick",""));
            ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName",""));

            // Counters and row listeners follow the same rules as in onCreate.
            if(uInfo.getInt("NewMessages",0)>0) {
                ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                TextView navmessagedate = headerview.findViewById(R.id.navmessagetext);
                navmessagedate.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages",0)));
                navmessagedate.setTextColor(Color.parseColor("#203f4c"));
                navmessagedate.setTextSize(11);
            }
            if(uInfo.getInt("NewEvents",0)>0) {
                ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                TextView naveventsdate = headerview.findViewById(R.id.naveventtext);
                naveventsdate.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents",0)));
                naveventsdate.setTextColor(Color.parseColor("#203f4c"));
                naveventsdate.setTextSize(11);
            }
            GridLayout tomessages = (GridLayout)headerview.findViewById(R.id.tomessagesnav);
            GridLayout toevents = (GridLayout)headerview.findViewById(R.id.toeventsnav);
            tomessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(profile.this, messages.class);
                    startActivity(intent);
                }
            });
            toevents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(profile.this, events.class);
                    startActivity(intent);
                }
            });
        } else { //Если не зарегистрирован тогда убираем секцию с панелью пользователя
            // A guest's header loses its user bar; after the first removal the lookups return null
            // and the check skips the removal.
            LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
            if(MainNavigBody!=null && UserBarNav!=null) {
                MainNavigBody.removeView(UserBarNav);
            }
        }
    }

    /**
     * Fetches the profile of SelectUserID as seen by the viewer and builds the page from the JSON
     * reply: photo, contact buttons, counters, rating, address and up to five offers. Replies 0, 1
     * and 2 are status codes shown as toasts and leave the profile blocks hidden.
     */
    class GetUserInfo extends AsyncTask<Void, Void, Void> { //Метод запрашивает информацию о пользователе

        String resultString = null;
        /**
         * All views are resolved at construction on the main thread; profilebutts here is the same
         * view as the activity field of that name.
         */
        ImageView ProfilePhoto = findViewById(R.id.ProfilePhoto);
        LinearLayout OffersItemsCont = findViewById(R.id.OffersItemsCont);
        LinearLayout ProfilePageCont = findViewById(R.id.ProfilePageCont);
        LinearLayout MainProfileInfo = findViewById(R.id.MainProfileInfo);
        LinearLayout profilebutts = findViewById(R.id.profilebutts);
        LinearLayout counters = findViewById(R.id.counters);
        LinearLayout AdressBlock = findViewById(R.id.AdressBlock);
        LinearLayout ServicesBLock = findViewById(R.id.ServicesBLock);
        LinearLayout OffersItemsBlock = findViewById(R.id.OffersItemsBlock);

        GridLayout offerscount = findViewById(R.id.offerscount);
        GridLayout itemscount = findViewById(R.id.itemscount);
        GridLayout orderscount = findViewById(R.id.orderscount);
        GridLayout feedbackscount = findViewById(R.id.feedbackscount);

        TextView offersnum = findViewById(R.id.offersnum);
        TextView itemsnum = findViewById(R.id.itemsnum);
        TextView ordersnum = findViewById(R.id.ordersnum);
        TextView feedbacknum = findViewById(R.id.feedbacknum);

        LinearLayout RatingUserBody = findViewById(R.id.RatingUserBody);
        TextView RatingUserMeta = findViewById(R.id.RatingUserMeta);
        TextView RatingUser = findViewById(R.id.RatingUser);


        ProgressBar loadpr = new ProgressBar(profile.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProfilePageCont.addView(loadpr);
            ViewGroup.LayoutParams layoutParams = loadpr.getLayoutParams();
            layoutParams.height = layoutParams.width = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            loadpr.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams LoadLayoutParams = (ViewGroup.MarginLayoutParams) loadpr.getLayoutParams();
            int ar1 = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            LoadLayoutParams.setMargins(0, ar1,0, 0);
            loadpr.setLayoutParams(LoadLayoutParams);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String urlString;
            String postData;
            try {
                urlString = SettingsController.linkServer+"api/AndroidAPI/users/profile.php";
                // The request always carries the viewer's id and stored password alongside userid,
                // so a guest sends id 0 and an empty password.
                postData = "myid="+MyUserID+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8")+"&userid="+SelectUserID;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection connect = null;
            try {
                URL url = new URL(urlString);

                // устанавливаем соединение
                connect = (HttpURLConnection) url.openConnection();

                // задаем настройки соединения
                connect.setRequestMethod("POST"); // задаем post способ запроса
                connect.setDoOutput(true);        // можно передавать на сервер данные
                connect.setDoInput(true);         // можно получать с сервера данные (по умолчанию true)
                // соединяемся и обмениваемся данными
                connect.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                // передаем данные на сервер
                OutputStream os = connect.getOutputStream();
                os.write(postData.getBytes("UTF-8"));

                connect.connect();
                int responseCode= connect.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connect.getInputStream();
                    byte[] b1 = new byte[8192];
                    int read;
                    while ((read = inputStream.read(b1)) != -1) {
                        baos.write(b1, 0, read);
                    }
                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                if (connect != null) connect.disconnect();
            }

            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The spinner is removed before any branch, so it never outlives the request.
            ProfilePageCont.removeView(loadpr);
            if(resultString!=null) {
                if(resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else if(resultString.equals("1")) {
                    Toast.makeText(getApplicationContext(), "Страница пользователя не активирована!", Toast.LENGTH_SHORT).show();
                } else if (resultString.equals("2")) {
                    Toast.makeText(getApplicationContext(), "Пользователь заблокирован!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        ProfilePageCont.removeView(loadpr);
                        JSONObject object = new JSONObject(resultString);
                        //Читаем данные пользователя
                        String UserName = object.getString("UserName");
                        String UserNick = object.getString("UserNick");
                        String UEmail = object.getString("UserEmail"); //Email принудительно не используем
                        String UserPhone = !(object.getString("UserPhone")==null || object.getString("UserPhone").equals("null"))
                                ? object.getString("UserPhone") : "";
                        String LastDate = object.getString("UserLastDate"); //Последнее посещение профиля не используем
                        int UCity = object.getInt("UserCity"); //ID города не используем
                        String UCityName = object.getString("UserCityName");
                        int UType = object.getInt("UserType");
                        String UserAbout = ""; //О себе
                        if(!(object.getString("UserAbout")==null || object.getString("UserAbout").equals("null"))) {
                            UserAbout = object.getString("UserAbout");
                        }
                        String UserPhoto = ""; //Аватарка
                        if(!(object.getString("UserPhoto")==null || object.getString("UserPhoto").equals("null"))) {
                            UserPhoto = object.getString("UserPhoto");
                        }
                        //ID Аватарки
                        int UserPhotoID = !(object.getString("UserPhotoID")==null || object.getString("UserPhotoID").equals("null"))
                                ? object.getInt("UserPhotoID") : 0;
                        int GetMessage = object.getInt("UserGetMessage");
                        int ShowPhone = object.getInt("UserShowPhone");
                        String UserNumOrders = object.getString("UserNumOrders");
                        String UserNumDone = object.getString("UserNumDone"); //Пока не используем
                        String UserNumOffers = object.getString("UserNumOffers");
                        String UserNumItems = object.getString("UserNumItems");
                        int goodfeeds = object.getInt("GoodFeedbacks");
                        int badfeeds = object.getInt("BadFeedbacks");
                        String OfferItemsCont = object.getString("OfferItemCont");
                        // The server's nick and type replace the intent values, so later share
                        // links, message targets and the rating screen use them.
                        SelectUserNick = UserNick;
                        SelectUserType = UType;

                        //Открываем видимость всех блоков
                        counters.setVisibility(View.VISIBLE);
                        profilebutts.setVisibility(View.VISIBLE);
                        MainProfileInfo.setVisibility(View.VISIBLE);
                        AdressBlock.setVisibility(View.VISIBLE);
                        OffersItemsBlock.setVisibility(View.VISIBLE);

                        //Получаем аватар пользователя
                        if(UserPhotoID>0) {
                            Picasso.get()
                                    .load(SettingsController.linkServer + "photos/" + UserPhoto)
                                    .placeholder(R.drawable.nophotobig)
                                    .into(ProfilePhoto);
                        }

                        // Own profile: when online, tapping the photo opens a dialog built in
                        // code; offline only a toast is shown and the photo gets no click action.
                        if(MyUserID == SelectUserID) { //Если просмотр собственного профиля
                            if (!isOnline()) {
                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                            } else { //Если есть интернет
                                ProfilePhoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        //Проверяем разрешения
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            // On API 23 and later the permission request runs
                                            // before the dialog, and the dialog does not wait for
                                            // the user's answer.
                                            verifyStoragePermissions(profile.this);
                                        }
                                        // The dialog content is a ScrollView holding a vertical,
                                        // centred LinearLayout of buttons.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(profile.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                        ScrollView scroller = new ScrollView(profile.this);

                                        Button addphoto = new Button(profile.this);
                                        Button openphoto = new Button(profile.this);
                                        Button delphoto = new Button(profile.this);
                                        Button Cancelaction = new Button(profile.this);
                                        LinearLayout baseMessage = new LinearLayout(profile.this);
                                        baseMessage.setOrientation(LinearLayout.VERTICAL);
                                        baseMessage.setGravity(Gravity.CENTER);

                                        // With no photo the dialog offers only the upload button,
                                        // otherwise open and delete; cancel is always added last.
                                        if(UserPhotoID==0) { //Если фотография не установлена
                                            addphoto.setText("Загрузить фотографию");
                                            addphoto.setTextColor(Color.parseColor("#4b585b"));
                                            addphoto.setBackgroundColor(Color.parseColor("#eff4f9"));

                                            addphoto.setGravity(Gravity.CENTER);
                                            baseMessage.addView(addphoto);
                                        } else {

                                            openphoto.setText("Открыть фотографию");
                                            openphoto.setTextColor(Color.parseColor("#4b585b"));
                                            openphoto.setBackgroundColor(Color.parseColor("#eff4f9"));

                                            openphoto.setGravity(Gravity.CENTER);

                                            delphoto.setText("Удалить фотографию");
                                            delphoto.setTextColor(Color.parseColor("#4b585b"));
                                            delphoto.setBackgroundColor(Color.parseColor("#eff4f9"));

                                            delphoto.setGravity(Gravity.CENTER);

                                            baseMessage.addView(openphoto);
                                            baseMessage.addView(delphoto);
                                        }
                                        Cancelaction.setText("Отмена");
                                        Cancelaction.setTextColor(Color.parseColor("#4b585b"));
                                        Cancelaction.setBackgroundColor(Color.parseColor("#eff4f9"));

                                        Cancelaction.setGravity(Gravity.CENTER);
                                        baseMessage.addView(Cancelaction);
                                        scroller.addView(baseMessage);

                                        builder.setView(scroller); // our layout in ScrollView

                                        // Margins can be set only after the buttons are added,
                                        // because getLayoutParams is null before that, and the
                                        // LinearLayout parent supplies MarginLayoutParams. Each
                                        // button gets 10 dp at the sides and top, and cancel also
                                        // 10 dp below.
                                        ViewGroup.MarginLayoutParams LLParams = null;
                                        int AroundMar = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                        if(UserPhotoID==0) { //Если фотография не установлена
                                            LLParams = (ViewGroup.MarginLayoutParams) addphoto.getLayoutParams();
                                            LLParams.setMargins(AroundMar, AroundMar, AroundMar, 0);
                                            addphoto.setLayoutParams(LLParams);
                                        } else {
                                            LLParams = (ViewGroup.MarginLayoutParams) openphoto.getLayoutParams();
                                            LLParams.setMargins(AroundMar, AroundMar, AroundMar, 0);
                                            openphoto.setLayoutParams(LLParams);

                                            LLParams = (ViewGroup.MarginLayoutParams) delphoto.getLayoutParams();
                                            LLParams.setMargins(AroundMar, AroundMar, AroundMar, 0);
                                            delphoto.setLayoutParams(LLParams);
                                        }
                                        LLParams = (ViewGroup.MarginLayoutParams) Cancelaction.getLayoutParams();
                                        LLParams.setMargins(AroundMar, AroundMar, AroundMar, AroundMar);
                                        Cancelaction.setLayoutParams(LLParams);

                                        // show returns the dialog, so each button can dismiss it
                                        // before acting.
                                        final AlertDialog alertShow = builder.show();
                                        addphoto.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertShow.dismiss();
                                                // The gallery picker opens only while no bitmap is
                                                // held; its result comes back under request code 1.
                                                if(thumbnailBitmap==null) {
                                                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                    startActivityForResult(pickPhoto, 1);
                                                }
                                            }
                                        });
                                        openphoto.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertShow.dismiss();
                                                //Переходим и открываем сохраненную аватарку
                                                Intent intentpic = new Intent(profile.this, ZoomPhoto.class);
                                                // ZoomPhoto receives the photo id, not a URL.
                                                intentpic.putExtra("SelectPhotoID",UserPhotoID);
                                                startActivity(intentpic);
                                            }
                                        });
                                        delphoto.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Deletion starts right away without a confirmation
                                                // step, and a successful reply restarts the page.
                                                alertShow.dismiss();
                                                //Удаляем старую фотографию
                                                new DelPhoto().execute();
                                            }
                                        });

                                        Cancelaction.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertShow.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        } else { //Режим просмотра чужого профиля
                            //Устанавливаем фото пользователя если оно есть
                            if(UserPhotoID!=0) {
                                ProfilePhoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!isOnline()) {
                                            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                        } else { //Если есть интернет
                                            Intent intentpic = new Intent(profile.this, ZoomPhoto.class);
                                            intentpic.putExtra("SelectPhotoID",UserPhotoID);
                                            startActivity(intentpic);
                                        }
                                    }
                                });
                            }
                        }

                        // Contact buttons are set only for visitors, since the owner's edit button
                        // was wired in onCreate. When the shown user allows neither phone nor
                        // messages, the whole button row is removed.
                        if(MyUserID!=SelectUserID) {
                            if((ShowPhone==0) && (GetMessage==0)) { //Убираем кнопки
                                //Если просматривает другой пользователь и оба способоа связи отключены
                                ProfilePageCont.removeView(profilebutts);
                            } else {
                                // GetMessage 1 keeps the message button: a guest tapping it goes
                                // to signin, a signed-in viewer to messages with the shown user's
                                // id and nick.
                                if(GetMessage==1) {
                                    messagebutt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if(MyUserID>0) { //Проверка на авторизацию
                                                Intent intent = new Intent(profile.this, messages.class);
                                                intent.putExtra("SelectUserID",SelectUserID);
                                                intent.putExtra("SelectUserNick",SelectUserNick);
                                                startActivity(intent);
                                            } else { //Если не авторизирован то переходим в окно ввода данных
                                                Intent intent = new Intent(profile.this, signin.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                } else {
                                    profilebutts.removeView(messagebutt);
                                }
                                // The call button needs both ShowPhone 1 and a non-empty number;
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no call permission is needed.
                                if(ShowPhone==1 && !UserPhone.equals("")) {
                                    callbutt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:"+UserPhone));
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    profilebutts.removeView(callbutt);
                                }
                            }
                        }

                        TextView AboutMeta = findViewById(R.id.AboutTextMeta);
                        // Type 3 gets the description label, every other type the about-me label.
                        if(UType==3) {
                            AboutMeta.setText("Описание:");
                        } else {
                            AboutMeta.setText("Обо мне:");
                        }
                        ((TextView)findViewById(R.id.AboutText)).setText(UserAbout);

                        ((TextView)findViewById(R.id.ProfileNameText)).setText(UserName);

                        TextView SpecText = findViewById(R.id.SpecText);
                        TextView SpecTextMeta = findViewById(R.id.SpecTextMeta);
                        TextView AdressText = findViewById(R.id.AdressText);
                        ImageView AdressPIN = findViewById(R.id.AdressPin);
                        TextView OffersItemsMeta = findViewById(R.id.OffersItemsBlockMeta);
                        itemsnum.setText(UserNumItems);
                        ordersnum.setText(UserNumOrders);
                        // The feedback total is good plus bad and the rating is good minus bad: 7
                        // good and 2 bad show 9 feedbacks and a rating of 5.
                        int NumFeeds = goodfeeds+badfeeds;
                        int UserRating = goodfeeds-badfeeds;
                        feedbacknum.setText(Integer.toString(NumFeeds));

                        RatingUserBody.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(profile.this, rating.class);
                                intent.putExtra("SelectUser",SelectUserID);
                                intent.putExtra("SelectUserNick",SelectUserNick);
                                startActivity(intent);
                            }
                        });
                        // Types 1, 2 and 3 each get their own rating label; any other type keeps
                        // the layout's text.
                        if(UType==1) {
                            RatingUserMeta.setText("Рейтинг пользователя: ");
                        } else if(UType==2) {
                            RatingUserMeta.setText("Рейтинг мастера: ");
                        } else if(UType==3) {
                            RatingUserMeta.setText("Рейтинг сервиса: ");
                        }
                        // The rating and its label share one of three colours chosen by the sign
                        // of the rating, so 5 takes the positive colour and 0 the neutral one.
                        if(UserRating>0) {
                            RatingUser.setTextColor(Color.parseColor("#249524"));
                            RatingUserMeta.setTextColor(Color.parseColor("#249524"));
                        } else if(UserRating<0){
                            RatingUser.setTextColor(Color.parseColor("#942c2c"));
                            RatingUserMeta.setTextColor(Color.parseColor("#942c2c"));
                        } else {
                            RatingUser.setTextColor(Color.parseColor("#7b7b7b"));
                            RatingUserMeta.setTextColor(Color.parseColor("#7b7b7b"));
                        }
                        RatingUser.setText(Integer.toString(UserRating));

                        itemscount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });

                        // Orders and offers both open userunit with the shown user's id and type;
                        // UserUnitType 2 is sent from the orders counter and 1 from the offers
                        // counter.
                        orderscount.setOnClickListener(new View.OnClickListener() { //Заказы пользователя
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(profile.this, userunit.class);
                                intent.putExtra("SelectUserID",SelectUserID);
                                intent.putExtra("SelectUserType",UType);
                                intent.putExtra("UserUnitType",2);
                                startActivity(intent);
                            }
                        });

                        feedbackscount.setOnClickListener(new View.OnClickListener() { //Отзывы клиентов
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(profile.this, rating.class);
                                intent.putExtra("SelectUser",SelectUserID);
                                intent.putExtra("SelectUserNick",SelectUserNick);
                                startActivity(intent);
                            }
                        });
                        
                        // Types above 1 show the services block, specialisation, full address and
                        // offers counter; lower types lose the offers counter and specialisation
                        // and show only the city with the user pin.
                        if(UType>1) {
                            OffersItemsMeta.setText("Предложения:");
                            ServicesBLock.setVisibility(View.VISIBLE);
                            String UserSpec = "0"; //Специализация (В случае если это мастер или сервис)
                            if(!(object.getString("UserSpec")==null || object.getString("UserSpec").equals("null"))) {
                                UserSpec = object.getString("UserSpec");
                            }
                            String UserService = ""; //Данные для услуг мастера или сервиса
                            if(!(object.getString("UserService")==null || object.getString("UserService").equals("null"))) {
                                UserService = object.getString("UserService");
                            }
                            String UserAdress = ""; //Данные для услуг мастера или сервиса
                            if(!(object.getString("UserAdress")==null || object.getString("UserAdress").equals("null"))) {
                                UserAdress = object.getString("UserAdress");
                            }
                            //Данные для услуг мастера или сервиса
                            String UserLat = !(object.getString("UserLat")==null || object.getString("UserLat").equals("null"))
                                    ? object.getString("UserLat") : "";
                            //Данные для услуг мастера или сервиса
                            String UserLong = !(object.getString("UserLong")==null || object.getString("UserLong").equals("null"))
                                    ? object.getString("UserLong") : "";
                            ((TextView) findViewById(R.id.ServicesText)).setText(UserService);

                            // Specialisation codes 1, 2 and 3 map to fixed labels; any other code
                            // leaves SpecText as the layout sets it.
                            if(UserSpec.equals("1")) {
                                SpecText.setText("Бытовая техника и электроника");
                            } else if(UserSpec.equals("2")) {
                                SpecText.setText("Сантехника");
                            } else if(UserSpec.equals("3")) {
                                SpecText.setText("Транспорт");
                            }
                            AdressText.setText(UCityName+", "+UserAdress);

                            // Latitude and longitude go to adresinmap as strings, empty when the
                            // server sent null, with AdPageType 2 and the user's name as title.
                            AdressBlock.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //open intent
                                    Intent intentmap = new Intent(profile.this, adresinmap.class);
                                    intentmap.putExtra("AdPageType",2);
                                    intentmap.putExtra("AdLat",UserLat);
                                    intentmap.putExtra("AdLong",UserLong);
                                    intentmap.putExtra("AdTitle",UserName);
                                    startActivity(intentmap);//Переходим в карту и показываем место положение услуги
                                }
                            });

                            offersnum.setText(UserNumOffers);

                            offerscount.setOnClickListener(new View.OnClickListener() { //Переходим на страницу
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(profile.this, userunit.class);
                                    intent.putExtra("SelectUserID",SelectUserID);
                                    intent.putExtra("SelectUserType",UType);
                                    intent.putExtra("UserUnitType",1);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            counters.removeView(offerscount);
                            SpecTextMeta.setVisibility(View.GONE);
                            SpecText.setVisibility(View.GONE);
                            AdressPIN.setImageResource(R.drawable.userspin);
                            AdressText.setText(UCityName);
                            OffersItemsMeta.setText("Товары:");
                        }

                        if(UType>1) {
                            // OfferItemCont is either the text 0 for no offers or a JSON object
                            // whose values are themselves JSON strings under keys Offer0, Offer1
                            // and so on.
                            if(OfferItemsCont.equals("0")) {
                                TextView reviewone = new TextView(profile.this);
                                reviewone.setText("Нет предложений.");
                                reviewone.setTextColor(Color.parseColor("#95a8ac"));
                                reviewone.setTextSize(15);
                                OffersItemsCont.addView(reviewone);
                                ViewGroup.MarginLayoutParams OILayoutParams = (ViewGroup.MarginLayoutParams) reviewone.getLayoutParams();
                                int mm = (int)TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                OILayoutParams.setMargins(mm, 0, mm, mm);
                                reviewone.setLayoutParams(OILayoutParams);
                            } else {
                                // length() counts keys, and the loop reads Offer0 up to the last
                                // index, so the keys must run from 0 without gaps; a missing key
                                // throws and ends in the error toast.
                                JSONObject ofrscount = new JSONObject(OfferItemsCont);
                                int OfrsCont = ofrscount.length();
                                boolean isMore = false;
                                LinearLayout more0 = new LinearLayout(profile.this);
                                more0.setOrientation(LinearLayout.VERTICAL);
                                more0.setGravity(Gravity.LEFT);
                                // At most five offers are listed; with more, isMore adds a link to
                                // the full list below.
                                if(OfrsCont>5) { //Показываем не больше пяти предложений
                                    isMore = true;
                                    OfrsCont = 5;
                                }
                                for(int i=0; i<OfrsCont; i++) { //Из всего отсортированного массива берем данные
                                    JSONObject Onejson = new JSONObject(ofrscount.getString("Offer"+i));
                                    int OfferID = Onejson.getInt("OfferID");
                                    // OfferID is declared inside the loop, so each row's click
                                    // listener captures its own id.
                                    final int FinalOfferID = OfferID;
                                    String OfferName = Onejson.getString("OfferName");
                                    LinearLayout rlview = new LinearLayout(profile.this);
                                    rlview.setOrientation(LinearLayout.HORIZONTAL);
                                    rlview.setGravity(Gravity.CENTER_VERTICAL);
                                    //создаем независимый блок - используем

                                    TextView offername = new TextView(profile.this);
                                    offername.setTextColor(Color.parseColor("#275a84"));
                                    offername.setTextSize(15);
                                    offername.setGravity(Gravity.CENTER_VERTICAL);
                                    offername.setText(OfferName);
                                    offername.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intentinfo = new Intent(profile.this, FullOffer.class);
                                            intentinfo.putExtra("SelectOffer",FinalOfferID);
                                            intentinfo.putExtra("OfferUserID",SelectUserID);
                                            startActivity(intentinfo);
                                        }
                                    });

                                    rlview.addView(offername);

                                    // The row's layout params exist only after it is added to
                                    // more0; its width is then set to fill the parent.
                                    more0.addView(rlview);
                                    ViewGroup.LayoutParams bsscale = rlview.getLayoutParams();
                                    bsscale.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    rlview.setLayoutParams(bsscale);
                                    // Every row gets a 10 dp bottom margin except the last when
                                    // the more link follows: with 8 offers, rows 0 to 3 get it and
                                    // row 4 does not; with 3 offers all three do.
                                    if(i+1<OfrsCont || !isMore) {
                                        ViewGroup.MarginLayoutParams RLLayoutParams = (ViewGroup.MarginLayoutParams) rlview.getLayoutParams();
                                        int mm = (int)TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                        RLLayoutParams.setMargins(0, 0, 0, mm);
                                        rlview.setLayoutParams(RLLayoutParams);
                                    }

                                    ViewGroup.MarginLayoutParams OILayoutParams = (ViewGroup.MarginLayoutParams) offername.getLayoutParams();
                                    int mm = (int)TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    OILayoutParams.setMargins(mm, 0, mm, 0);
                                    offername.setLayoutParams(OILayoutParams);
                                }
                                OffersItemsCont.setGravity(Gravity.LEFT);
                                // more0 is attached only after the loop, so a failure inside it
                                // leaves no partial list on screen.
                                OffersItemsCont.addView(more0);
                                if(isMore) {
                                    TextView Allunits = new TextView(profile.this);
                                    Allunits.setTextColor(Color.parseColor("#95a8ac"));
                                    Allunits.setTextSize(15);
                                    Allunits.setText("Остальные предложения");
                                    Allunits.setGravity(Gravity.CENTER_HORIZONTAL);
                                    Allunits.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intentlist = new Intent(profile.this, userunit.class);
                                            intentlist.putExtra("SelectUserID",SelectUserID);
                                            intentlist.putExtra("SelectUserType",UType);
                                            intentlist.putExtra("UserUnitType",1);
                                            startActivity(intentlist);
                                        }
                                    });
                                    // The more link sits under the list with half of mm above and
                                    // mm below, and opens userunit with UserUnitType 1, the same
                                    // as the offers counter.
                                    OffersItemsCont.addView(Allunits);
                                    ViewGroup.MarginLayoutParams OILayoutParams = (ViewGroup.MarginLayoutParams) Allunits.getLayoutParams();
                                    int mm = (int)TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    OILayoutParams.setMargins(mm, mm/2, mm, mm);
                                    Allunits.setLayoutParams(OILayoutParams);
                                }
                            }
                        } else {
                            // For types 1 and below, the empty case shows a no-goods message.
                            if(OfferItemsCont.equals("0")) {
                                TextView reviewone = new TextView(profile.this);
                                reviewone.setText("Нет товаров.");
                                reviewone.setTextColor(Color.parseColor("#95a8ac"));
                                reviewone.setTextSize(15);
                                OffersItemsCont.addView(reviewone);
                                ViewGroup.MarginLayoutParams OILayoutParams = (ViewGroup.MarginLayoutParams) reviewone.getLayoutParams();
                                int mm = (int)TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                OILayoutParams.setMargins(mm, 0, mm, mm);
                                reviewone.setLayoutParams(OILayoutParams);
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key or malformed offer JSON ends here; any views already
                        // updated before the failure stay as they are.
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // No reply, a non-200 status or a failure while building the request shows the
                // generic error toast.
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
