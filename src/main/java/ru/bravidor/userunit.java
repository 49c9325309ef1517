/*
 * Shows two tabs of offers or orders belonging to a selected user, with a navigation drawer whose
 * header mirrors the account saved in the UserInfo preferences. The launching intent picks the
 * user and the list kind, and both sit in fields that the title logic and SectionPagerAdapter
 * read. Offline, the header is filled from saved values and the pager is attached at once. Online,
 * CheckVersion posts the app version and any saved credentials, then either opens an update or
 * sign-in screen, or refreshes the saved account and header before attaching the pager. onRestart
 * redraws the header from preferences when the screen comes back.
 */
package ru.bravidor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold two kinds of state: the viewer's identity, read from preferences, and the
 * selected user and list kind, read from the launching intent. The pager adapter and the
 * background task read both kinds later, so they must be set in onCreate before either runs.
 */
public class userunit extends AppCompatActivity {

    Toolbar toolbar;
    ActionBar actionBar;
    DrawerLayout drawer;
    NavigationView navigationView;
    View headerview;
    /**
     * Preferences handle for the signed-in account. It is read in onCreate, re-read in onRestart,
     * and both read and rewritten by CheckVersion, including from its background thread.
     */
    private SharedPreferences uInfo;
    /**
     * Name of the private preferences file that every account lookup and write in this screen goes
     * through.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    /**
     * Supplies the app version that CheckVersion sends to the server with each check.
     */
    SettingsController SettingsModel;
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Taken from the intent and passed unchanged to both list fragments. It is also compared with
     * MyUserID to choose the "your" titles.
     */
    int SelectUserID = 0;
    /**
     * Affects only the title of an offers view: 2 and 3 pick their own titles, and any other value
     * falls back to the generic one.
     */
    int SelectUserType = 0;
    int UserUnitType = 0; //0 - без типа, 1 - Заказы исполнитель + Оффера, 2 - Заказы заказчик
    /**
     * Zero means no one is signed in. Any positive value is the saved UserID, and this decides
     * whether the header shows the user bar.
     */
    int MyUserID = 0;
    int UserType = 0;



    /**
     * The order here matters: the toolbar must be installed as the action bar before
     * getSupportActionBar is called, otherwise actionBar would be null and the Up-button setup
     * would fail.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userunit);

        toolbar = (Toolbar) findViewById(R.id.toolbar); //Тулбар
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Preferences must be loaded before the identity check below, since every later branch
        // depends on MyUserID.
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE); //Информация о пользователе
        SettingsModel = new SettingsController();

        //Если есть в настройках User id и Type записываем
        if (uInfo.getInt("UserID", 0)>0){
            MyUserID = uInfo.getInt("UserID",0);
            UserType = uInfo.getInt("UserType",0);
        } else {
            MyUserID = 0;
            UserType = 0;
        }

        // Missing extras default to 0. With UserUnitType 0 neither title branch matches, so the
        // toolbar keeps its layout title and the tabs get empty labels.
        SelectUserID = getIntent().getIntExtra("SelectUserID",0); //Выбранный UserID
        SelectUserType = getIntent().getIntExtra("SelectUserType",0); //Выбранный User исполнитель, заказчик
        UserUnitType = getIntent().getIntExtra("UserUnitType",0); //Тип того, что просматривается 1 - Офера и Заказы исполнитель, 2- Заказы заказчик

        if (UserUnitType == 1){//Офера и Заказы исполнитель
            // Worked case: with MyUserID 7, SelectUserID 7 and UserUnitType 1, the own-offers
            // title is shown. A guest (0) opened without a SelectUserID extra (0) also lands here,
            // because 0 equals 0.
            if (MyUserID==SelectUserID){
                actionBar.setTitle("Ваши предложения");
            } else {
                if (SelectUserType == 2) {
                    actionBar.setTitle("Предложения мастера");
                } else if (SelectUserType == 3) {
                    actionBar.setTitle("Предложения сервиса");
                } else{
                    actionBar.setTitle("Предложения");
                }
            }
        }else if (UserUnitType == 2) { //Заказы заказчик
            if (MyUserID==SelectUserID){
                actionBar.setTitle("Ваши заказы");
            } else {
                actionBar.setTitle("Заказы");
            }
        }


        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);

        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Every header lookup below goes through this view. onRestart fetches it again before
        // redrawing.
        headerview = navigationView.getHeaderView(0);

        // Only a signed-in user gets the photo, the nick and the name in the header. A guest
        // header keeps the layout defaults here.
        if (MyUserID > 0) {
                LinearLayout PhotoHeadBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
                ImageView UserPhotoHead = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
                // Online with a positive UserPhotoID, the photo loads from linkServer + "photos/"
                // + the saved file name, with nophoto shown until it arrives. Online without a
                // photo id, the layout default stays. Offline, the placeholder and the alternate
                // border colour are always set.
                if (isOnline()) {
                    if (uInfo.getInt("UserPhotoID", 0) > 0) {
                        PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                        Picasso.get()
                                .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                                .placeholder(R.drawable.nophoto)
                                .into(UserPhotoHead);
                    }
                } else {
                    UserPhotoHead.setImageResource(R.drawable.nophoto);
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
                }
            // The nick goes on the first line and the full name on the second. A successful
            // CheckVersion later replaces the second line with the name plus the city.
            TextView UserName = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserName.setText(uInfo.getString("UserNick", ""));
            TextView UserAbout = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAbout.setText(uInfo.getString("UserName", ""));

        }

        // With no connection there is no server round trip, so the counters come from the last
        // saved values and the pager is attached immediately. With a connection the pager waits
        // for CheckVersion, so the lists appear only after the account has been checked.
        if (!isOnline()) {
            if (MyUserID > 0) {
                // Badges change only for positive counts. A zero leaves the icon and text that the
                // layout already shows.
                if (uInfo.getInt("NewMessages", 0)>0) {
                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                    navmessageico.setImageResource(R.drawable.newmessage);
                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                    navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize(11);
                }
                if (uInfo.getInt("NewEvents", 0)>0) {
                    ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                    naveventico.setImageResource(R.drawable.newevents);
                    TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                    naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                    naveventtext.setTextSize(11);
                }
                // These two rows open the messages and events screens. They are wired here only on
                // the offline path; online, CheckVersion wires them once the account is confirmed.
                GridLayout GridLayout722 = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout GridLayout723 = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                GridLayout722.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(userunit.this, messages.class);
                        startActivity(intent);
                    }
                });
                GridLayout723.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(userunit.this, events.class);
                        startActivity(intent);
                    }
                });
            } else {
                // A guest loses the user bar entirely. The null checks make this a no-op if the
                // bar has already been removed, for example by onRestart or CheckVersion.
                LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if (MainNavigBody != null && UserBarNav != null) {
                    MainNavigBody.removeView(UserBarNav);
                }
            }
            // On this offline path the adapter is created here, and only here.
            viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
            tabLayout.setupWithViewPager(viewPager);
        }else {
            // Online, tab creation moves to the task's onPostExecute, which attaches the adapter
            // on every outcome except a one-character reply.
            new CheckVersion().execute();
        }

        // Tapping the header's profile area closes the drawer first. A signed-in user goes to
        // their own profile, with their id and nick; a guest goes to sign-in.
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
                if (MyUserID > 0) {
                    Intent intent = new Intent(userunit.this, profile.class);
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(userunit.this, signin.class);
                    startActivity(intent);
                }
            }
        });

        // The menu is inflated in code, and the listener below assumes at least three items
        // because it unchecks indexes 0 to 2.
        navigationView.inflateMenu(R.menu.menu_clients);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Every item is unchecked before navigating away, so no entry stays
                        // highlighted when the user returns. An item with an id not listed below
                        // only closes the drawer and clears the toolbar menu.
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);

                        drawer.closeDrawers();
                        // Clears any toolbar actions before another screen starts. This screen is
                        // left on the back stack rather than finished.
                        toolbar.getMenu().clear();
                        switch (menuItem.getItemId()) {
                            case R.id.services:
                                Intent intent1 = new Intent(userunit.this, main.class);
                                startActivity(intent1);
                                break;
                            case R.id.orders:
                                Intent intent2 = new Intent(userunit.this, orders.class);
                                startActivity(intent2);
                                break;
                            case R.id.about:
                                Intent intent3 = new Intent(userunit.this, about.class);
                                startActivity(intent3);
                                break;
                        }
                        return true;
                    }
                });

    }
    /**
     * The Up arrow is routed through onBackPressed, so an open drawer closes first instead of the
     * screen. The super call still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // The drawer is looked up again by id. It is the same view that onCreate stored in the
        // drawer field.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A first back press with the drawer open only closes it. Only a later press leaves the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Uses the same three fixed indexes as the drawer listener, so the menu must keep at
            // least three items.
            navigationView.getMenu().getItem(0).setChecked(false);
            navigationView.getMenu().getItem(1).setChecked(false);
            navigationView.getMenu().getItem(2).setChecked(false);

            super.onBackPressed();
        }
    }

    /**
     * Runs when the screen returns from being stopped, for example after the messages, events or
     * profile screens that this screen opens. Preferences may have changed in the meantime, so the
     * header is rebuilt from them.
     */
    protected void onRestart() {
        super.onRestart();
        headerview = navigationView.getHeaderView(0);
        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            // The same intent is reused, so the SelectUserID, SelectUserType and UserUnitType
            // extras carry over into the new instance.
            startActivity(getIntent());
            return;
        }
        if (MyUserID > 0) {

            // Reloads the handle and the identity before drawing, so changes made by other screens
            // appear in the header.
            uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE); //Информация о пользователе

            //Если есть в настройках User id и Type записываем
            if (uInfo.getInt("UserID", 0)>0){
                MyUserID = uInfo.getInt("UserID",0);
                UserType = uInfo.getInt("UserType",0);
            } else {
                MyUserID = 0;
                UserType = 0;
            }

            navigationView = (NavigationView) findViewById(R.id.nav_view);

            LinearLayout PhotoHeadBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhotoHead = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // Unlike onCreate there is no connectivity check here: a positive UserPhotoID always
            // asks Picasso for the server image. Otherwise the placeholder and the alternate
            // border colour are set.
            if (uInfo.getInt("UserPhotoID", 0) > 0) {
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get()
                        .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                        .placeholder(R.drawable.nophoto)
                        .into(UserPhotoHead);
            } else {
                UserPhotoHead.setImageResource(R.drawable.nophoto);
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            TextView UserName = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserName.setText(uInfo.getString("UserNick", ""));
            TextView UserAbout = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAbout.setText(uInfo.getString("UserName", ""));


            // Only positive counts change the rows, so a count that has dropped to zero leaves
            // whatever the row showed before.
            if (uInfo.getInt("NewMessages", 0)>0) {
                ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                navmessageico.setImageResource(R.drawable.newmessage);

                TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                navmessagetext.setTextSize(11);
            }
            if (uInfo.getInt("NewEvents", 0)>0) {
                ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                naveventico.setImageResource(R.drawable.newevents);

                TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                naveventtext.setTextColor(Color.parseColor("#203f4c"));
                naveventtext.setTextSize(11);
            }

            // The click listeners are set again here. Each call replaces the listener attached
            // earlier to the same row, so taps do not open two screens.
            GridLayout GridLayout722 = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
            GridLayout GridLayout723 = (GridLayout) headerview.findViewById(R.id.toeventsnav);

            GridLayout722.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(userunit.this, messages.class);
                    startActivity(intent);
                }
            });

            GridLayout723.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(userunit.this, events.class);
                    startActivity(intent);
                }
            });

        } else {
            // Guest path. The null checks make repeated restarts harmless once the bar is already
            // gone.
            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
            if (MainNavigBody != null && UserBarNav != null) {
                MainNavigBody.removeView(UserBarNav);
            }
        }
    }

    /**
     * Returns true when an active network exists and is connected or connecting. With no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Field initializers run when the task is constructed, which happens on the UI thread inside
     * onCreate, so the view lookups work there. The flow is: onPreExecute shows a spinner,
     * doInBackground posts the check, and onPostExecute, back on the UI thread, acts on the reply.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        HttpURLConnection conn;
        String USERDATA = "";
        /**
         * Stays null unless the server answers with HTTP 200. onPostExecute treats null as "no
         * reply".
         */
        String resultString = null;
        /**
         * A progress bar is created for each task run. It is added in onPreExecute and removed
         * once a JSON reply or no reply is handled.
         */
        ProgressBar LoadProgress = new ProgressBar(userunit.this);
        LinearLayout UnitPageCont = (LinearLayout) findViewById(R.id.UnitPageCont);
        /**
         * These shadow the activity's fields but point to the same views, since the lookups use
         * the same ids.
         */
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // до выполнения запроса скрываем блоки и показываем прогрессбар
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            UnitPageCont.setGravity(1);
            UnitPageCont.addView(LoadProgress);
            // Layout params exist only after addView, which assigns LinearLayout params. That is
            // also why the cast to MarginLayoutParams below succeeds.
            ViewGroup.LayoutParams progresslp = LoadProgress.getLayoutParams();
            // Converts 30 dp to pixels for the current screen. At density 2.0 the spinner becomes
            // 60 by 60 px, and the 20 dp margins become 40 px.
            progresslp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            progresslp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(progresslp);
            ViewGroup.MarginLayoutParams progressml = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int topmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            progressml.setMargins(0, topmargin, 0, topmargin);
            LoadProgress.setLayoutParams(progressml);

            // Saves the counter values as they stood before the request.
            OldEvents = uInfo.getInt("NewEvents",0);
            OldMessages = uInfo.getInt("NewMessages",0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url;
            try {
                // If building the body throws, the task returns early with resultString still
                // null, and onPostExecute takes the no-reply path.
                url = SettingsController.linkServer + "api/AndroidAPI/version.php";
                // создаем данные для отсылки на сервер
                if (uInfo.getInt("UserID",0)>0) {
                    USERDATA = "myid=" + uInfo.getInt("UserID",0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") + "&version=" + SettingsModel.getVersion();
                } else {
                    USERDATA = "version=" + SettingsModel.getVersion();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                // The body is a form-encoded POST. It is written and the stream closed before the
                // response code is read.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(USERDATA.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(USERDATA.getBytes("UTF-8"));
                os.close();
                conn.connect();
                int response_code = conn.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // A response other than 200 is not read, and leaves resultString null.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    // записываем все в строку
                    byte[] buffer = new byte[8192]; // Такого вот размера буфер
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        result.write(buffer, 0, bytesRead);
                    }
                    is.close();
                    byte[] allData = result.toByteArray();
                    String answer1 = new String(allData, "UTF-8");
                    resultString = answer1;
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (resultString != null ) {
                if (resultString.length() == 1) { //Причины по которым нельзя пользоваться API
                    if (resultString.equals("2")) {
                        Intent intent1 = new Intent(userunit.this, update.class);
                        startActivity(intent1);
                    } else if (resultString.equals("0")) {
                        // Resets the account to the guest state: counters, identity, password,
                        // profile fields, both search filters and the new-order draft.
                        // NewOffersComments and NewOfferCheck go back to 1, and UserSpec goes back
                        // to "0".
                        SharedPreferences.Editor editor = uInfo.edit();
                        editor.putInt("NewEvents", 0);
                        editor.putInt("OLDEvents", 0);
                        editor.putInt("NewMessages", 0);
                        editor.putInt("OLDMessages", 0);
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

                        // запоминаем старую позицию поиска
                        if (uInfo.getInt("SrchServCity",0)>1) {
                            editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        }
                        editor.putInt("SrchServCity", 0);
                        editor.putInt("SrchServSpec", 0);
                        editor.putInt("SrchServType", 0);
                        editor.putInt("SrchServSort", 0);
                        editor.putString("SrchServText", "");
                        editor.putInt("SrchOffersCity", 0);
                        editor.putInt("SrchOffersSpec", 0);
                        editor.putInt("SrchOffersType", 0);
                        editor.putInt("SrchOffersSort", 0);
                        editor.putString("SrchOffersText", "");

                        // Информация о новом заказе
                        editor.putString("NewOffersName", "");
                        editor.putString("NewOffersText", "");
                        editor.putInt("NewOffersCity", 0);
                        editor.putInt("NewOffersTime", 0);
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);

                        editor.putInt("NeedWriteProfile", 0);
                        // apply writes to disk asynchronously but updates the in-memory values at
                        // once, so the sign-in screen already sees the cleared account.
                        editor.apply();
                        Intent intent1 = new Intent(userunit.this, signin.class);
                        startActivity(intent1);
                    }
                } else {
                    // Any longer reply is parsed as a JSON object.
                    JSONObject jsonRootObject = null;
                    try {
                        // The tabs are shown and the spinner removed before parsing, so a
                        // malformed reply still leaves visible tabs, and the catch below attaches
                        // the adapter.
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        UnitPageCont.removeView(LoadProgress);
                        jsonRootObject = new JSONObject(resultString);
                        // A missing status, or one that is not a number, throws JSONException and
                        // goes to the catch. Status 1 drops the user bar and shows the lists; any
                        // other status expects the full account object that follows.
                        int Status = jsonRootObject.getInt("status");
                        if (Status == 1) {
                            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                            if (MainNavigBody != null && UserBarNav != null) {
                                MainNavigBody.removeView(UserBarNav);
                            }
                            tabLayout.setVisibility(View.VISIBLE);
                            viewPager.setVisibility(View.VISIBLE);
                            UnitPageCont.removeView(LoadProgress);

                            viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                            tabLayout.setupWithViewPager(viewPager);

                        } else {
                            // Each required getInt or getString throws JSONException when its key
                            // is missing or has the wrong type. The catch then attaches the pager
                            // and leaves the preferences untouched.
                            int Banned = jsonRootObject.getInt("Banned");
                            int UserID = jsonRootObject.getInt("UserID");
                            String UserName = jsonRootObject.getString("UserName");
                            String UserNick = jsonRootObject.getString("UserNick");
                            String UserEmail = jsonRootObject.getString("UserEmail");
                            //обработка пустых значений
                            String UserPhone = "";
                            // A JSON null reads back from getString as the text "null". Optional
                            // fields replace it with a default: empty text here, "0" for UserSpec
                            // and 0 for UserPhotoID.
                            if (!(jsonRootObject.getString("UserPhone") == null || jsonRootObject.getString("UserPhone").equals("null"))) {
                                UserPhone = jsonRootObject.getString("UserPhone");
                            }
                            String LastDate = jsonRootObject.getString("UserLastDate");
                            int UserCity = jsonRootObject.getInt("UserCity");
                            String UserCityName = jsonRootObject.getString("UserCityName");
                            int UserType = jsonRootObject.getInt("UserType");
                            String UserPhoto = "";
                            if (!(jsonRootObject.getString("UserPhoto") == null || jsonRootObject.getString("UserPhoto").equals("null"))) {
                                UserPhoto = jsonRootObject.getString("UserPhoto");
                            }
                            int UserPhotoID = 0;
                            // The photo id is first checked as text so that a JSON null becomes 0.
                            // Otherwise getInt also accepts a numeric string, so "12" is read as
                            // 12.
                            if (!(jsonRootObject.getString("UserPhotoID") == null || jsonRootObject.getString("UserPhotoID").equals("null"))) {
                                UserPhotoID = jsonRootObject.getInt("UserPhotoID");
                            }
                            String ShowPhone = jsonRootObject.getString("ShowPhone");
                            String GetMessage = jsonRootObject.getString("GetMessage");


                            int NewEvents = jsonRootObject.getInt("NewEvents");
                            int NewMessages = jsonRootObject.getInt("NewMessages");

                            String UserSpec = "0";
                            if (!(jsonRootObject.getString("UserSpec") == null || jsonRootObject.getString("UserSpec").equals("null"))) {
                                UserSpec = jsonRootObject.getString("UserSpec");
                            }

                            String UserAbout = "";
                            if (!(jsonRootObject.getString("UserAbout") == null || jsonRootObject.getString("UserAbout").equals("null"))) {
                                UserAbout = jsonRootObject.getString("UserAbout");
                            }

                            String UserService = "";
                            if (!(jsonRootObject.getString("UserService") == null || jsonRootObject.getString("UserService").equals("null"))) {
                                UserService = jsonRootObject.getString("UserService");
                            }

                            String UserAdress = "";
                            if (!(jsonRootObject.getString("UserAdress") == null || jsonRootObject.getString("UserAdress").equals("null"))) {
                                UserAdress = jsonRootObject.getString("UserAdress");
                            }

                            String UserLat = "";
                            if (!(jsonRootObject.getString("UserLat") == null || jsonRootObject.getString("UserLat").equals("null"))) {
                                UserLat = jsonRootObject.getString("UserLat");
                            }

                            String UserLong = "";
                            if (!(jsonRootObject.getString("UserLong") == null || jsonRootObject.getString("UserLong").equals("null"))) {
                                UserLong = jsonRootObject.getString("UserLong");
                            }

                            int NewOfferCheck = jsonRootObject.getInt("NewOfferCheck");

                            // Banned values 0 and 5 keep the session and refresh it. Any other
                            // value wipes the account exactly like the "0" reply and sends the
                            // user to sign-in.
                            if (Banned == 0 || Banned == 5) {
                                SharedPreferences.Editor editor = uInfo.edit();
                                // A zero count also resets the matching OLD counter. A positive
                                // count leaves it as it was. For example, NewEvents 3 stores 3 and
                                // does not touch OLDEvents.
                                if (NewEvents == 0) {
                                    editor.putInt("NewEvents", 0);
                                    editor.putInt("OLDEvents", 0);
                                } else {
                                    editor.putInt("NewEvents", NewEvents);
                                }

                                if (NewMessages == 0) {
                                    editor.putInt("NewMessages", 0);
                                    editor.putInt("OLDMessages", 0);
                                } else {
                                    editor.putInt("NewMessages", NewMessages);
                                }

                                // The server's values overwrite the saved profile. The saved
                                // password is not touched, so the next check sends it again.
                                editor.putInt("UserID", UserID); // новый id
                                editor.putString("UserName", UserName);
                                editor.putString("UserNick", UserNick);
                                editor.putString("UserEmail", UserEmail);
                                editor.putString("UserPhone", UserPhone);
                                editor.putString("LastDate", LastDate);
                                editor.putInt("UserType", UserType);
                                editor.putString("LastDate", LastDate);
                                editor.putInt("UserCity", UserCity);
                                editor.putString("UserCityName", UserCityName);
                                editor.putString("UserPhoto", UserPhoto);
                                editor.putInt("UserPhotoID", UserPhotoID);
                                editor.putString("UserSpec", UserSpec);
                                editor.putString("UserAbout", UserAbout);
                                editor.putString("UserService", UserService);
                                editor.putString("UserAdress", UserAdress);
                                editor.putString("UserLat", UserLat);
                                editor.putString("UserLong", UserLong);

                                editor.putInt("NewOfferCheck", NewOfferCheck);

                                //настройки Показывать номер, получать сообщения
                                editor.putString("UserShowPhone", ShowPhone);
                                editor.putString("UserGetMessage", GetMessage);

                                editor.apply();

                                // Reading uInfo right after apply already returns the new values.
                                // The second header line becomes the full name, a comma and the
                                // city name.
                                TextView UserAbout1 = (TextView) headerview.findViewById(R.id.UserAboutHead);
                                UserAbout1.setText(uInfo.getString("UserName", "") + ", " + UserCityName);

                                // The badges use the counts just stored, so they match the server
                                // reply rather than the values shown before.
                                if (uInfo.getInt("NewMessages", 0)>0) {
                                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                                    navmessageico.setImageResource(R.drawable.newmessage);

                                   TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                                   navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                                   navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                                   navmessagetext.setTextSize(11);
                                }
                                if (uInfo.getInt("NewEvents", 0)>0) {
                                    ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                                    naveventico.setImageResource(R.drawable.newevents);

                                    TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                                    naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                                    naveventtext.setTextSize(11);
                                }


                                GridLayout GridLayout722 = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                                GridLayout GridLayout723 = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                                GridLayout722.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(userunit.this, messages.class);
                                        startActivity(intent);
                                    }
                                });

                                GridLayout723.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(userunit.this, events.class);
                                        startActivity(intent);
                                    }
                                });


                                // The pager is attached only after the account fields are saved.
                                viewPager.setAdapter(new userunit.SectionPagerAdapter(getSupportFragmentManager()));
                                tabLayout.setupWithViewPager(viewPager);
                            } else {

                                // Same full reset as the "0" reply, including the remembered
                                // search city rule.
                                SharedPreferences.Editor editor = uInfo.edit();
                                editor.putInt("NewEvents", 0);
                                editor.putInt("OLDEvents", 0);
                                editor.putInt("NewMessages", 0);
                                editor.putInt("OLDMessages", 0);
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

                                // запоминаем старую позицию поиска
                                if (uInfo.getInt("SrchServCity",0)>1) {
                                    editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                                }
                                editor.putInt("SrchServCity", 0);
                                editor.putInt("SrchServSpec", 0);
                                editor.putInt("SrchServType", 0);
                                editor.putInt("SrchServSort", 0);
                                editor.putString("SrchServText", "");
                                editor.putInt("SrchOffersCity", 0);
                                editor.putInt("SrchOffersSpec", 0);
                                editor.putInt("SrchOffersType", 0);
                                editor.putInt("SrchOffersSort", 0);
                                editor.putString("SrchOffersText", "");

                                // Информация о новом заказе
                                editor.putString("NewOffersName", "");
                                editor.putString("NewOffersText", "");
                                editor.putInt("NewOffersCity", 0);
                                editor.putInt("NewOffersTime", 0);
                                editor.putInt("NewOffersComments", 1);
                                editor.putInt("NewOfferCheck", 1);

                                editor.putInt("NeedWriteProfile", 0);
                                editor.apply();

                               Intent intent1 = new Intent(userunit.this, signin.class);
                               startActivity(intent1);

                            }
                        }
                    } catch (JSONException e) {
                        // A malformed or incomplete JSON reply still attaches the lists. The
                        // spinner was already removed above.
                        viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                        tabLayout.setupWithViewPager(viewPager);
                    }
                }
            } else {
                // No usable reply, from a network error or a non-200 status: the screen falls back
                // to showing the lists, and the saved account is left as it is.
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                UnitPageCont.removeView(LoadProgress);
                viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                tabLayout.setupWithViewPager(viewPager);
            }

        }
    }


    /**
     * Two fixed pages. Each page gets a new unitlist fragment carrying UserUnitType and
     * SelectUserID, read from the activity at the moment the page is created, plus a UserPageType
     * for that page.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);

        }
        @Override
        public Fragment getItem (int i) {
            // Position 0 gets UserPageType 1, and every other position gets 2. Since getCount is
            // 2, only position 1 takes this branch.
            if (i != 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("UserUnitType", UserUnitType);
                bundle.putInt("SelectUserID", SelectUserID);
                bundle.putInt("UserPageType", 2); //завершенные
                Fragment fragment = new unitlist();
                fragment.setArguments(bundle);
                return fragment;
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("UserUnitType", UserUnitType);
                bundle.putInt("SelectUserID", SelectUserID);
                bundle.putInt("UserPageType", 1); //активные
                Fragment fragment = new unitlist();
                fragment.setArguments(bundle);
                return fragment;
            }
        }
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Labels are set only for UserUnitType 1 or 2, and both types use the same two labels.
            // Any other type, such as the default 0, leaves both tabs with empty titles.
            String title = "";
            if(position!=0) {
                if (UserUnitType == 1) {
                    title = "Завершенные";
                }
                if (UserUnitType == 2){
                    title = "Завершенные";
                }
            } else {
                if (UserUnitType == 1) {
                    title = "Активные";
                }
                if (UserUnitType == 2){
                    title = "Активные";
                }
            }
            return title;
        }
        @Override
        public int getCount() {
            // Must stay in step with getItem and getPageTitle, which both split on position 0
            // versus any other position.
            return 2;
        }




    }


}
