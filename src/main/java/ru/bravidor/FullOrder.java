/*
 * Shows one order's page: who is signed in comes from the "UserInfo" preferences, and which order
 * and owner come from the launching intent's SelectOrder and OrderUserID extras. onCreate sets up
 * the toolbar, sizes the comment field, and fills the drawer header. It then either builds an
 * offline retry view or starts CheckVersion. A scroll listener starts ScrollLoadComm near the
 * bottom of the page, but only while the HaveMoreComments and CheckLoadComm flags are both set.
 * The options menu depends on whether the viewer owns the order, and its items report, open, copy
 * or share the order's server URL.
 */
package ru.bravidor;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.navigation.NavigationView;
import com.smarteist.autoimageslider.IndicatorAnimations;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullOrder extends AppCompatActivity {

    SettingsController SettingsModel;
    private SharedPreferences uInfo;
    /**
     * MyUserID 0 means nobody is signed in, and every "MyUserID > 0" check below relies on that.
     * SelectOrder and OrderUserID come from intent extras and also default to 0.
     */
    int MyUserID = 0, SelectOrder = 0, OrderUserID = 0, devType = 0;
    public static final String APP_PREFERENCES = "UserInfo";
    boolean NeedLoadPhoto = false;
    boolean WasLoadPhotoOrEdit = false;
    int[] ArrIDPost;
    View headerview;
    int artist_id = 0, SendTypeReq = 0, DelPhotoID = 0, partype = 0, feedcontval = 0, FeedBacktoUserID = 0;
    int StatusOrder = 0, GetFeedback;
    LinearLayout CommPlace, FullOrderCont, newcomment;
    List<String> CityNames;
    /**
     * These two parallel arrays have five slots each, so at most five photo entries can be held
     * per order.
     */
    String[] ArrOrderPhotoCont = new String[5];
    int[] ArrPhotoID = new int[5];
    String EditCommTextVal = "";
    AlertDialog alertShowphotolist;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * This permission pair is kept together with REQUEST_EXTERNAL_STORAGE as its request code.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    int NewOrderCity, NewOrderSpec, numPhotos = 0;
    String NewOrderPrice, NewOrderName, NewOrderText, FeedTextCont;
    Bitmap thumbnailBitmap = null;
    String[] ArrPostContLoad;
    LinearLayout FullOrderPage;
    Uri selectedImage = null;

    /**
     * Returns false when there is no active network at all (getActiveNetworkInfo gives null), and
     * also when a network exists but is neither connected nor connecting. onCreate, both retry
     * handlers and the scroll listener call it fresh each time, so they react to changes in
     * connectivity.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    ScrollView ScrollFullOrder;
    String UserNick;
    boolean HaveMoreComments = false;
    int CommPageType = 0, CommPageNow = 1, MaxselNumLoad = 0, selNumPostLoad = 0, SelectCommID, SelCommIDforDo;
    /**
     * This is the gate for paging comments: the scroll listener fires only while it is true and
     * clears it before starting a load, so only one page request runs at a time.
     */
    Boolean CheckLoadComm = false;

    EditText FormForComment;
    DrawerLayout drawer;
    ActionBar actionBar;
    NavigationView navigationView;
    Toolbar toolbar;

    File imgCamFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullorder);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Up navigation is wired to onBackPressed through the listener below, so the arrow just
        // leaves this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        MyUserID = uInfo.getInt("UserID", 0);

        // A missing extra gives 0, and a 0 owner can never match the viewer, because the ownership
        // checks also require MyUserID > 0.
        SelectOrder = getIntent().getIntExtra("SelectOrder", 0);
        OrderUserID = getIntent().getIntExtra("OrderUserID", 0);

        CityNames = new ArrayList<String>();
        CityNames.add("Город");
        // The "Город" placeholder sits at index 0, so real city names start at index 1.
        CityNames.addAll(SettingsController.getCityListOld());

        ScrollFullOrder = findViewById(R.id.ScrollFullOrder);
        FullOrderPage = findViewById(R.id.FullOrderPage);
        FullOrderPage.setGravity(Gravity.CENTER_HORIZONTAL);
        FullOrderCont = findViewById(R.id.FullOrderCont);
        FullOrderCont.setVisibility(View.GONE);
        CommPlace = findViewById(R.id.CommPlace);
        CommPlace.setGravity(Gravity.CENTER_HORIZONTAL);
        FormForComment = findViewById(R.id.FormForComment);
        // The price-offer hint is shown only to a signed-in user whose stored UserType is above 1
        // and who is not the order's owner; everyone else gets the plain comment hint.
        if (MyUserID > 0 && uInfo.getInt("UserType", 0) > 1 && OrderUserID != MyUserID) {
            FormForComment.setHint("Предложите свою цену..");
        } else {
            FormForComment.setHint("Новый комментарий..");
        }
        // A signed-out user who focuses the field is sent straight to the sign-in screen instead
        // of typing.
        FormForComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && MyUserID <= 0) {
                    Intent intent = new Intent(FullOrder.this, signin.class);
                    startActivity(intent);
                }
            }
        });
        ViewGroup.LayoutParams Layparametrs = FormForComment.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int WidthSeekToPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        // The field fills the screen width minus 44dp. For example, on a 1080px-wide screen with
        // density 3.0, 44dp is 132px, so the width is 948px. onConfigurationChanged repeats this
        // calculation so the field follows rotation.
        Layparametrs.width = displayMetrics.widthPixels - WidthSeekToPix;
        FormForComment.setLayoutParams(Layparametrs);
        newcomment = findViewById(R.id.newcomment);
        newcomment.setVisibility(View.GONE);

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        headerview = navigationView.getHeaderView(0);

        // The header's photo, nick and name are filled only for a signed-in user.
        if (MyUserID > 0) {
            LinearLayout MyPhotoBorder = headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhoto = headerview.findViewById(R.id.UserPhotoHead);
            if (!isOnline()) {
                UserPhoto.setImageResource(R.drawable.nophoto);
                MyPhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            } else {
                int MyPhotoID = uInfo.getInt("UserPhotoID", 0);
                // With a photo id of 0, the header image is left as the layout sets it. Otherwise
                // Picasso shows nophoto while the stored file name loads from the server's
                // "photos/" path.
                if (MyPhotoID > 0) {
                    MyPhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhoto);
                }
            }
            TextView NickHead = headerview.findViewById(R.id.UserNameHead);
            NickHead.setText(uInfo.getString("UserNick", ""));
            TextView AboutHead = headerview.findViewById(R.id.UserAboutHead);
            AboutHead.setText(uInfo.getString("UserName", ""));
        }

        // When offline, a progress bar and a refresh label are added to the page. Tapping either
        // one re-checks the connection, then either shows the toast again or restarts the
        // activity.
        boolean online = isOnline();
        if (!online) {
            //NoConnection
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The intent is read before finish() so the restarted activity gets the
                        // same SelectOrder and OrderUserID extras and rebuilds the page from
                        // scratch.
                        Intent i = getIntent();
                        finish();
                        startActivity(i);
                    }
                }
            });
            TextView updateStatus = new TextView(this);
            updateStatus.setTextColor(Color.parseColor("#206fae"));
            updateStatus.setGravity(Gravity.CENTER_HORIZONTAL);
            updateStatus.setText("Обновить страницу");
            updateStatus.setTextSize(14);
            updateStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = getIntent();
                        finish();
                        startActivity(i);
                    }
                }
            });
            FullOrderPage.addView(progressBar);
            FullOrderPage.addView(updateStatus);

            //MrimProgressUser
            ViewGroup.LayoutParams LayparamProgr = progressBar.getLayoutParams();
            LayparamProgr.width = LayparamProgr.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 30, getResources().getDisplayMetrics());
            progressBar.setLayoutParams(LayparamProgr);
            // The cast works because the parent is a LinearLayout, whose params extend
            // MarginLayoutParams.
            ViewGroup.MarginLayoutParams MrimProgressUser = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
            int MrodnerCapWid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 20, getResources().getDisplayMetrics());
            MrimProgressUser.setMargins(0, MrodnerCapWid, 0, 0);
            progressBar.setLayoutParams(MrimProgressUser);

            //MrimTextNoConnectUser
            ViewGroup.MarginLayoutParams MrimTextNoConnectUser = (ViewGroup.MarginLayoutParams) updateStatus.getLayoutParams();
            // With a base of 20dp, the label gets 10dp above it and 20dp below it.
            MrimTextNoConnectUser.setMargins(0, MrodnerCapWid / 2, 0, MrodnerCapWid);
            updateStatus.setLayoutParams(MrimTextNoConnectUser);
            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        }
        if (!online || MyUserID > 0) {
            // Until CheckVersion answers, the message and event badges come from the counts stored
            // in preferences; a count of 3 shows as "Сообщения +3".
            if (MyUserID > 0) {
                if (uInfo.getInt("NewMessages", 0) > 0) {
                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                    TextView navmessagetext = headerview.findViewById(R.id.navmessagetext);
                    navmessagetext.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize(11.0F);
                }
                if (uInfo.getInt("NewEvents", 0) > 0) {
                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                    TextView naveventtext = headerview.findViewById(R.id.naveventtext);
                    naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                    naveventtext.setTextSize(11.0F);
                }
                GridLayout tomessagesnav = headerview.findViewById(R.id.tomessagesnav);
                GridLayout toeventsnav = headerview.findViewById(R.id.toeventsnav);
                tomessagesnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FullOrder.this, messages.class);
                        startActivity(intent);
                    }
                });
                toeventsnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FullOrder.this, events.class);
                        startActivity(intent);
                    }
                });
            } else {
                // A signed-out visitor has no user bar, so it is removed from the header when both
                // views are found.
                LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
                if (MainNavigBody != null && UserBarNav != null) {
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        }
        if (online) {
            //Check Version App
            new CheckVersion().execute();
        }

        ScrollFullOrder.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (HaveMoreComments && CheckLoadComm && isOnline()) {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollFullOrder);
                    LinearLayout rel = (LinearLayout) findViewById(R.id.FullOrderPage);
                    int scrollY = scrollView.getScrollY();
                    // A load starts when the page's bottom edge is at or above the viewport
                    // bottom. For example, bottom 3000 with height 1800 and scrollY 1200 gives 0,
                    // which triggers a load. The scrollY > 10 check stops a short page that fits
                    // on screen from firing at the top.
                    if (rel.getBottom() - (scrollView.getHeight() + scrollY) <= 0 && scrollY > 10) {
                        // The flag is cleared before execute so the stream of scroll events does
                        // not start duplicate tasks. Something has to set it true again before the
                        // next page can load.
                        CheckLoadComm = false;
                        new ScrollLoadComm().execute();
                    }
                }
            }
        });

        ((LinearLayout) headerview.findViewById(R.id.UserToProfile)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
                if (MyUserID > 0) {
                    Intent intent = new Intent(FullOrder.this, profile.class);
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FullOrder.this, signin.class);
                    startActivity(intent);
                }
            }
        });

        navigationView.inflateMenu(R.menu.menu_clients);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // These lines assume the menu has at least three items; getItem would
                        // throw on a shorter menu.
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        // Only services and orders start a screen; any other item just closes the
                        // drawer and clears the toolbar menu.
                        switch (menuItem.getItemId()) {
                            case R.id.services:
                                Intent intent = new Intent(FullOrder.this, main.class);
                                startActivity(intent);
                                break;
                            case R.id.orders:
                                Intent intent2 = new Intent(FullOrder.this, orders.class);
                                startActivity(intent2);
                                break;
                        }
                        return true;
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup.LayoutParams Layparametrs = FormForComment.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int WidthSeekToPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        Layparametrs.width = displayMetrics.widthPixels - WidthSeekToPix;
        FormForComment.setLayoutParams(Layparametrs);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (MyUserID == OrderUserID && MyUserID > 0 && OrderUserID > 0) {
            getMenuInflater().inflate(R.menu.myoffer,menu);
        } else {
            getMenuInflater().inflate(R.menu.profservice,menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Every branch, and any id not listed, returns true. Up navigation is handled by the
        // toolbar listener set in onCreate, not here.
        switch (item.getItemId()) {
            case R.id.reportprofile: {
                // The report mail carries the order number in its subject, so order 42 gives
                // "Жалоба на заказ #42".
                intent = new Intent(android.content.Intent.ACTION_SEND);
                String[] recipients = {"support@helpdesk.example"};
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Жалоба на заказ #" + Integer.toString(SelectOrder));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                startActivity(intent);
                break;
            }
            case R.id.openinbrowser : {
                // The browser, copy and share actions all build the same URL: linkServer, then
                // "orders/", then the order id.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer+"orders/"+Integer.toString(SelectOrder)));
                startActivity(browserIntent);
                break;
            }
            case R.id.copylink : {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // This uses the text-only clipboard call and confirms the copy with a short toast.
                clipboard.setText(SettingsController.linkServer+"orders/"+Integer.toString(SelectOrder));
                Toast.makeText(getApplicationContext(), "Скопировано", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.shareButton : {
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The subject line has the nick only, while the body adds the order URL. UserNick
                // is never assigned within onCreate, so the text shows whatever value the field
                // holds when the item is picked.
                String thisAddOrder = "Заказ пользователя " + UserNick + " в системе orderhub.example";
                String thisAddOrder2 = "Заказ пользователя " + UserNick + " в системе OrderHub: " + SettingsController.linkServer + "orders/" + Integer.toString(SelectOrder);
                intent.putExtra(Intent.EXTRA_SUBJECT, thisAddOrder);
                intent.putExtra(Intent.EXTRA_TEXT, thisAddOrder2);
                // The chooser lets the user pick a target app each time instead of reusing a
                // default.
                startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
                break;
            }
        }
        return true;
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataImage) {
        super.onActivityResult(requestCode, resultCode, dataImage);

        switch (requestCode) {
            case 0: // photo taken with the camera
                if(resultCode==RESULT_OK) {
                    thumbnailBitmap = grabImage(selectedImage);
                    if(thumbnailBitmap != null) {
                        if (isOnline()) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    if (imgCamFile.exists()) {
                        imgCamFile.delete();
                    }
                }
                break;
            case 1: // photo picked from the gallery
                if(resultCode==RESULT_OK) {
                    selectedImage = dataImage.getData();
                    try {
                        thumbnailBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    } catch (IOException ignored) {
                    }
                    if (thumbnailBitmap != null) {
                        if (isOnline()) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
                break;
        }
    }

    public Bitmap grabImage(Uri imageUri) {
        this.getContentResolver().notifyChange(imageUri, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    class CheckVersion extends AsyncTask<Void, Void, Void> {

        String resultString =null;
        int OldEvents=0;
        int OldMessages=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = SettingsController.linkServer+ "api/AndroidAPI/version.php";
                String urlParameters = "";
                if(uInfo.getInt("UserID",0)>0){
                    urlParameters = "myid=" + uInfo.getInt("UserID",0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&version=" + SettingsModel.getVersion();
                }else{
                    urlParameters = "version=" + SettingsModel.getVersion();
                }
                HttpURLConnection conn = null;
                try {
                    URL obj = new URL(url);
                    conn = (HttpURLConnection) obj.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                    conn.getOutputStream().write(urlParameters.getBytes("UTF-8"));
                    conn.connect();
                    int HttpResult = conn.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream;
                        inputStream = conn.getInputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        byte[] bytes = output.toByteArray();
                        resultString = new String(bytes, "UTF-8");
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(resultString!=null) {
                if(resultString.length()==1) {//завершаем сессию
                    if(resultString.equals("2")) {
                        Intent ud = new Intent(FullOrder.this, update.class);
                        startActivity(ud);
                    }
                    else if(resultString.equals("0")) {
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
                        if(uInfo.getInt("SrchServCity",0)>1){
                            editor.putInt("OldSrchServCity",uInfo.getInt("SrchServCity",0));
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
                        editor.putString("NewOffersName", "");
                        editor.putString("NewOffersText", "");
                        editor.putInt("NewOffersCity", 0);
                        editor.putInt("NewOffersTime", 0);
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);
                        editor.putInt("NeedWriteProfile", 0);
                        editor.apply();
                        Intent si = new Intent(FullOrder.this, signin.class);
                        startActivity(si);
                    }
                }else{
                    //обновляем пользователя
                    try {
                        JSONObject jsonMainNode = new JSONObject(resultString);
                        if (jsonMainNode.has("new_city_list") && !jsonMainNode.getString("new_city_list").equals("") && !jsonMainNode.getString("new_city_list").equals("null")) {
                            JSONArray jsonArr = new JSONArray(jsonMainNode.getString("new_city_list"));
                            if (jsonArr.length() > 0) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject jsonChildNode = jsonArr.getJSONObject(i);
                                    CityNames.add(jsonChildNode.getString("char") + " " + jsonChildNode.getString("name"));
                                }
                            }
                        }
                        int GuestAccount=jsonMainNode.getInt("status");
                        if(GuestAccount==1){
                            LinearLayout MainNav = headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserNav = headerview.findViewById(R.id.UserBarNav);
                            if(MainNav!=null&&UserNav!=null) {
                                MainNav.removeView(UserNav);
                            }
                            new GetOrderInfo().execute();
                        }else{
                            int BannedStatus = jsonMainNode.getInt("Banned");
                            int userid = jsonMainNode.getInt("UserID");
                            String username = jsonMainNode.getString("UserName");
                            String usernick = jsonMainNode.getString("UserNick");
                            String useremail = jsonMainNode.getString("UserEmail");

                            String userphone= "";
                            if(jsonMainNode.getString("UserPhone")!=null&&!jsonMainNode.getString("UserPhone").equals("null")){
                                userphone = jsonMainNode.getString("UserPhone");
                            }
                            String userlastdate = jsonMainNode.getString("UserLastDate");
                            int usercity = jsonMainNode.getInt("UserCity");
                            String usercityname = jsonMainNode.getString("UserCityName");
                            int usertype = jsonMainNode.getInt("UserType");

                            String userphoto= "";
                            if(jsonMainNode.getString("UserPhoto")!=null&&!jsonMainNode.getString("UserPhoto").equals("null")){
                                userphoto = jsonMainNode.getString("UserPhoto");
                            }
                            int userphotoid = 0;
                            if(jsonMainNode.getString("UserPhotoID")!=null&&!jsonMainNode.getString("UserPhotoID").equals("null")){
                                userphotoid = jsonMainNode.getInt("UserPhotoID");
                            }
                            String usershowphone = jsonMainNode.getString("ShowPhone");
                            String usergetmessage = jsonMainNode.getString("GetMessage");
                            int usernewevents = jsonMainNode.getInt("NewEvents");
                            int usernewmessages = jsonMainNode.getInt("NewMessages");

                            String userspec = "0";
                            if(jsonMainNode.getString("UserSpec")!=null&&!jsonMainNode.getString("UserSpec").equals("null")){
                                userspec = jsonMainNode.getString("UserSpec");
                            }

                            String userabout ="";
                            if(jsonMainNode.getString("UserAbout")!=null&&!jsonMainNode.getString("UserAbout").equals("null")){
                                userabout = jsonMainNode.getString("UserAbout");
                            }
                            String userservice ="";
                            if(jsonMainNode.getString("UserService")!=null&&!jsonMainNode.getString("UserService").equals("null")){
                                userservice = jsonMainNode.getString("UserService");
                            }
                            String useradress ="";
                            if(jsonMainNode.getString("UserAdress")!=null&&!jsonMainNode.getString("UserAdress").equals("null")){
                                useradress = jsonMainNode.getString("UserAdress");
                            }
                            String userlat ="";
                            if(jsonMainNode.getString("UserLat")!=null&&!jsonMainNode.getString("UserLat").equals("null")){
                                userlat = jsonMainNode.getString("UserLat");
                            }
                            String userlong ="";
                            if(jsonMainNode.getString("UserLong")!=null&&!jsonMainNode.getString("UserLong").equals("null")){
                                userlong = jsonMainNode.getString("UserLong");
                            }
                            int usernewoffercheck = jsonMainNode.getInt("NewOfferCheck");

                            //проверяем статус блокировки пользователя
                            if(BannedStatus==0||BannedStatus==5){
                                //Обновлем данные пользователя в приложении
                                SharedPreferences.Editor editor = uInfo.edit();
                                if(usernewevents==0) {
                                    editor.putInt("NewEvents", 0);
                                    editor.putInt("OLDEvents", 0);
                                }else{
                                    editor.putInt("NewEvents",usernewevents);
                                }
                                if(usernewmessages==0){
                                    editor.putInt("NewMessages",0);
                                    editor.putInt("OLDMessages",0);
                                }else{
                                    editor.putInt("NewMessages",usernewmessages);
                                }
                                editor.putInt("UserID", userid);
                                editor.putString("UserName", username);
                                editor.putString("UserNick", usernick);
                                editor.putString("UserEmail", useremail);
                                editor.putString("UserPhone", userphone);
                                editor.putString("LastDate", userlastdate);
                                editor.putInt("UserType", usertype);
                                editor.putString("LastDate",userlastdate);
                                editor.putInt("UserCity",usercity);
                                editor.putString("UserCityName", usercityname);
                                editor.putString("UserPhoto", userphoto);
                                editor.putInt("UserPhotoID", userphotoid);
                                editor.putString("UserSpec", userspec);
                                editor.putString("UserAbout", userabout);
                                editor.putString("UserService", userservice);
                                editor.putString("UserAdress", useradress);
                                editor.putString("UserLat", userlat);
                                editor.putString("UserLong", userlong);
                                editor.putInt("NewOfferCheck", usernewoffercheck);
                                editor.putString("UserShowPhone", usershowphone);
                                editor.putString("UserGetMessage", usergetmessage);
                                editor.apply();

                                ((TextView)headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName","")+", "+usercityname);
                                if(uInfo.getInt("NewMessages",0)>0){
                                    ImageView imageView = headerview.findViewById(R.id.navmessageico);
                                    imageView.setImageResource(R.drawable.newmessage);
                                    TextView mesinq = headerview.findViewById(R.id.navmessagetext);
                                    mesinq.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages",0)));
                                    mesinq.setTextColor(Color.parseColor("#203f4c"));
                                    mesinq.setTextSize(11);
                                }
                                if(uInfo.getInt("NewEvents",0)>0){
                                    ImageView imageView = headerview.findViewById(R.id.naveventico);
                                    imageView.setImageResource(R.drawable.newevents);
                                    TextView mesinq = headerview.findViewById(R.id.naveventtext);
                                    mesinq.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents",0)));
                                    mesinq.setTextColor(Color.parseColor("#203f4c"));
                                    mesinq.setTextSize(11);
                                }
                                GridLayout MesNav = headerview.findViewById(R.id.tomessagesnav);
                                GridLayout EvNav = headerview.findViewById(R.id.toeventsnav);

                                MesNav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent ud = new Intent(FullOrder.this, messages.class);
                                        startActivity(ud);
                                    }
                                });
                                EvNav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent ud = new Intent(FullOrder.this, events.class);
                                        startActivity(ud);
                                    }
                                });
                                new GetOrderInfo().execute();
                            }else{
                                //кикаем пользователя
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
                                if(uInfo.getInt("SrchServCity",0)>1){
                                    editor.putInt("OldSrchServCity",uInfo.getInt("SrchServCity",0));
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
                                editor.putString("NewOffersName", "");
                                editor.putString("NewOffersText", "");
                                editor.putInt("NewOffersCity", 0);
                                editor.putInt("NewOffersTime", 0);
                                editor.putInt("NewOffersComments", 1);
                                editor.putInt("NewOfferCheck", 1);
                                editor.putInt("NeedWriteProfile", 0);

                                editor.apply();
                                Intent si = new Intent(FullOrder.this, signin.class);
                                startActivity(si);
                            }
                        }
                    } catch (JSONException ignored) {
                        new GetOrderInfo().execute();
}

                }
            }//if resultString != null
            else {
                new GetOrderInfo().execute();
            }
        }
    }

    // Класс на выборку исполнителя по заявке
    class SelArtist extends AsyncTask<Void, Void, Void> {

        // Переменная для индикатора загрузки
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        // Переменая для хранения результата запроса
        String resultString = null;

        // Код выполняемый до запроса на сервер
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        // Код запроса на сервер
        @Override
        protected Void doInBackground(Void... params) {
            // Переменная для хранения параметров создаваемого запроса
            String urlString = null, postString = null;
            HttpURLConnection urlConnection = null;

            // Подготовка строки запроса
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/orders/selartist.php";
                postString = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8") + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8") + "&myphoto=" + uInfo.getString("UserPhoto", "")+ "&orderid=" + Integer.toString(SelectOrder) + "&commid=" + Integer.toString(SelCommIDforDo);
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Сам запрос на сервер
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                urlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (statusCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buf = new byte[8192];
                    int count;
                    while((count = inputStream.read(buf)) != -1) {
                        bos.write(buf,0,count);
                    }
                    byte[] data = bos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }

            }catch(Exception e) {
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Ответ от сервера сохранён в resultString
            return null;
        }

        // Код выполняемый после запроса на сервер. Здесь обрабатываем результат ответа от сервера
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Отключаем индикатор загрузки
            LoadProgress.dismiss();

            SelCommIDforDo = 0;

            if(resultString == null) {

            }
            else {
                if (resultString.equals("0")) {
                    Intent intent = new Intent(FullOrder.this, main.class);
                    startActivity(intent);
                }
                else if (resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Исполнитель успешно выбран!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            }

        }
    }

    // Класс на закрытие заявки
    class CloseOrder extends AsyncTask<Void, Void, Void> {

        // Переменная для индикатора загрузки
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        // Переменая для хранения результата запроса
        String resultString = null;

        // Код выполняемый до запроса на сервер
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        // Код запроса на сервер
        @Override
        protected Void doInBackground(Void... params) {
            // Переменная для хранения параметров создаваемого запроса
            String urlString = null, postString = null;
            HttpURLConnection urlConnection = null;

            // Подготовка строки запроса
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php";
                postString = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&OrderID=" + Integer.toString(SelectOrder) + "&OrderPageType=4";
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Сам запрос на сервер
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                urlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (statusCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buf = new byte[8192];
                    int count;
                    while((count = inputStream.read(buf)) != -1) {
                        bos.write(buf,0,count);
                    }
                    byte[] data = bos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }

            }catch(Exception e) {
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Ответ от сервера сохранён в resultString
            return null;
        }

        // Код выполняемый после запроса на сервер. Здесь обрабатываем результат ответа от сервера
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Отключаем индикатор загрузки
            LoadProgress.dismiss();

            if(resultString == null) {

            }
            else {

                if (resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            }

        }
    }

    // Класс на отправку нового отзыва
    class SendNewFeedback extends AsyncTask<Void, Void, Void> {

        // Переменная для индикатора загрузки
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        // Переменая для хранения результата запроса
        String resultString = null;

        // Код выполняемый до запроса на сервер
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        // Код запроса на сервер
        @Override
        protected Void doInBackground(Void... params) {
            // Переменная для хранения параметров создаваемого запроса
            String urlString = null, postString = null;
            HttpURLConnection urlConnection = null;

            // Подготовка строки запроса
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/users/newfeedback.php";
                postString = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8") + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8") + "&myphoto=" + uInfo.getString("UserPhoto", "")+ "&parentid=" + Integer.toString(SelectOrder)+ "&userid=" + FeedBacktoUserID + "&feedtext=" + (FeedTextCont == null ? null : URLEncoder.encode(FeedTextCont, "UTF-8")) + "&feedcont=" + Integer.toString(feedcontval) + "&partype=" + Integer.toString(partype);
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Сам запрос на сервер
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                urlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (statusCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buf = new byte[8192];
                    int count;
                    while((count = inputStream.read(buf)) != -1) {
                        bos.write(buf,0,count);
                    }
                    byte[] data = bos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }

            }catch(Exception e) {
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Ответ от сервера сохранён в resultString
            return null;
        }

        // Код выполняемый после запроса на сервер. Здесь обрабатываем результат ответа от сервера
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Отключаем индикатор загрузки
            LoadProgress.dismiss();

            if(resultString == null) {

            }
            else {

                if (resultString.equals("0")) {
                    Intent intent = new Intent(FullOrder.this, main.class);
                    startActivity(intent);
                }
                else if (resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (resultString.equals("2")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Слишком короткий отзыв!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (resultString.equals("3")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Вы уже оставляли недавно отзыв этому пользователю!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Отзыв успешно опубликован!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            }

        }
    }

/*
 * Handles the comments on one order: a background task posts a new comment, an edited text or a
 * delete request as form data to the server's addcommorder.php endpoint, then updates the screen
 * from the reply. CommPageType picks the operation (1 new, 2 edit, 3 delete), and it and the
 * matching ids in the shared fields must be set before a SendComment is executed. The task signs
 * each request with the id and password kept in the uInfo preferences. After a new comment the
 * reply is its id, which is used to append a ready-built comment block to CommPlace or to restart
 * the activity, and the edit and delete links on that block start further SendComment tasks with
 * the same id.
 */

/**
 * Activity whose fields are shared with the inner SendComment task, which reads them in its
 * callbacks and while building the request, and writes CommPageType, SelCommIDforDo and
 * EditCommTextVal before starting follow-up tasks.
 */

    // Отправка нового комментария (1), изменение (2) или удаление (3) комментария к заказу
    class SendComment extends AsyncTask<Void, Void, Void> {

        /**
         * Raw server reply; stays null if building the body failed, the status was not 200 or the
         * connection threw, and onPostExecute then only hides the progress dialog.
         */
        String resultString=null;
        /**
         * Text captured on the UI thread before the request, so the background thread never
         * touches the EditText; for a new comment it is also what the appended block shows and
         * what edit compares against.
         */
        String CommText="";
        /**
         * Created with the activity as context when the task is constructed, so the task must be
         * built on the UI thread.
         */
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        /**
         * Shows the progress dialog and copies the text to send into CommText; for a delete
         * CommText stays empty.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();

            if(CommPageType==1)
                CommText=FormForComment.getText().toString();
            else if(CommPageType==2)
                CommText=EditCommTextVal;

        }

        /**
         * Builds a URL-encoded form body for the current CommPageType and POSTs it, storing the
         * UTF-8 decoded reply in resultString for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... id) {
            String link, data;

            // The comment text, the password and, for a new comment, the author's name and nick
            // are passed through URLEncoder, so characters such as & or = inside them cannot split
            // the form into extra fields; the other values are appended as they are.
            try {
                // Ссылка для отправки запроса
                link = SettingsController.linkServer+"api/AndroidAPI/orders/addcommorder.php";

                // A new comment carries the author's name, nick, type and photo along with the
                // order and addressed-user ids, while edit and delete send only credentials and
                // the comment id (delete also sends the order id).
                if(CommPageType==1) {
                    data = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8");
                    data += "&myname=" + URLEncoder.encode(uInfo.getString("UserName",""), "UTF-8");
                    data += "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick",""), "UTF-8");
                    data += "&mytype=" + uInfo.getInt("UserType",0);
                    data += "&myphoto=" + uInfo.getString("UserPhoto","");
                    data += "&orderid=" + SelectOrder;
                    // id пользователя, к которому обращён комментарий
                    data += "&commuser=" + SelectCommID;
                    data += "&commtext=" + URLEncoder.encode(CommText, "UTF-8");

                    // Тип страницы
                    data += "&CommPageType="+CommPageType;
                } else if(CommPageType==2) {
                    // id моей страницы
                    data = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8") + "&commtext=" + URLEncoder.encode(CommText, "UTF-8");

                    // id комментария
                    data += "&SelCommID=" + SelCommIDforDo;

                    // Тип страницы
                    data += "&CommPageType="+CommPageType;
                } else if(CommPageType==3) {
                    // id моей страницы
                    data = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8");

                    // id заказа
                    data += "&orderid=" + SelectOrder;

                    // id комментария
                    data += "&SelCommID=" + SelCommIDforDo;

                    // Тип страницы
                    data += "&CommPageType="+CommPageType;
                } else
                    data="";
            } catch (Exception e) {
                // URLEncoder.encode can throw on an unknown charset; returning here skips the
                // request and leaves resultString null.
                e.printStackTrace();
                return null;
            }

            // Any failure while connecting, writing or reading lands in the empty catch below,
            // leaving resultString null so the UI shows no reply.
            HttpURLConnection con = null;
            try {
                // Создание объекта для запроса
                URL url = new URL(link);

                // Открываем соединение
                con = (HttpURLConnection) url.openConnection();

                // POST-запросом
                con.setRequestMethod("POST");
                // Включаем вывод данных
                con.setDoOutput(true);
                // Включаем ввод данных
                con.setDoInput(true);

                // Указываем длину содержимого ключи:значения
                con.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                // Получаем выходящий поток и заносим в него наши данные
                OutputStream os = con.getOutputStream();
                // The body must be written before getResponseCode, which sends the request and
                // waits for the status line.
                os.write(data.getBytes("UTF-8"));

                // Устанавливаем соединение обмена данными с сервером
                con.connect();

                // Only a 200 status is read; any other status leaves resultString null.
                int responseCode= con.getResponseCode();

                // Открываем входящий поток и считывание приходящие данные с сервера
                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                    // Открываем входящий поток
                    InputStream in = con.getInputStream();

                    // Потоки для чтения ответа
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads the reply 8192 bytes at a time into a growing buffer until read
                    // returns -1, so replies of any length are kept whole.
                    byte[] buffer = new byte[8192];
                    int count;
                    // Читаем ответ из потока в буфер и записываем в ByteArrayOutputStream
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }

                    // Выводим результат в строку. Encoding.UTF8
                    byte[] response = out.toByteArray();
                    // Bytes are decoded once after the loop, so a multibyte UTF-8 character split
                    // across two reads is still decoded correctly.
                    resultString = new String(response, "UTF-8");

                }
            } catch (Exception e) {
            } finally {
                if (con != null) con.disconnect();
            }

            return null;
        }

        /**
         * Runs on the UI thread: hides the progress dialog, then acts on resultString as described
         * by the code list above.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            LoadProgress.dismiss();

            // В resultString может быть: 0 - переход на главную, 1 - ошибка системы, 2 - слишком короткий комментарий, иначе - id комментария
            if(resultString!=null) {
                // A reply of 0 opens the main screen.
                if (resultString.equals("0")) {

                    // Переходим на главную страницу
                    Intent intent = new Intent(FullOrder.this, main.class);
                    startActivity(intent);

                } else if (resultString.equals("1")) {

                    // Ошибка на сервере
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();

                } else if (resultString.equals("2")) {

                    // Короткий комментарий
                    Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();

                } else {

                    // Если отправляли новый комментарий
                    if (CommPageType == 1) {
                        // Если комментарии уже загружены
                        // И нельзя грузить еще комменты
                        if (CheckLoadComm == true && HaveMoreComments == false) {

                            // Очищаем поле формы нового комментария
                            FormForComment.setText("");
                            SelectCommID = 0;

                            // Время
                            Locale russianLocale = new Locale("ru", "RU");

                            // Label time is the device's current local time as hours and minutes,
                            // e.g. 14:05, standing in for the server time the loaded comments
                            // carry.
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", russianLocale);
                            String time = sdf.format(new GregorianCalendar().getTimeInMillis());


                            // Создаем LinearLayout с информацией об отзыве
                            LinearLayout OneCommentBlock = new LinearLayout(FullOrder.this);
                            // Nesting is OneCommentBlock > OneDashLay > OneDashbord > (LayForPhoto
                            // with the photo, dashRight with name, text and the time/edit/delete
                            // row); the 1dp margin of OneDashbord inside OneDashLay lets the outer
                            // background show as a border.
                            OneCommentBlock.setOrientation(LinearLayout.VERTICAL);


                            // 1 уровень
                            LinearLayout OneDashLay = new LinearLayout(FullOrder.this);
                            OneDashLay.setBackgroundColor(Color.parseColor("#cad7e2"));
                            OneDashLay.setOrientation(LinearLayout.HORIZONTAL);

                            // 2 уровень
                            LinearLayout OneDashbord = new LinearLayout(FullOrder.this);
                            OneDashbord.setBackgroundColor(Color.parseColor("#ffffff"));
                            OneDashbord.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout LayForPhoto = new LinearLayout(FullOrder.this);
                            LayForPhoto.setBackgroundColor(Color.parseColor("#ffffff"));
                            LayForPhoto.setOrientation(LinearLayout.VERTICAL);
                            LayForPhoto.setGravity(Gravity.TOP);


                            LinearLayout dashRight = new LinearLayout(FullOrder.this);
                            dashRight.setOrientation(LinearLayout.VERTICAL);

                            // 3 уровень
                            TextView OrderDate = new TextView(FullOrder.this);
                            OrderDate.setTextColor(Color.parseColor("#206fae"));
                            OrderDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            // The author line is filled from preferences, since the comment was
                            // just written by the signed-in user.
                            OrderDate.setText(uInfo.getString("UserName",""));
                            // Tapping the name or the photo opens the profile activity for the
                            // current user, passing MyUserID and the stored nick.
                            OrderDate.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(FullOrder.this, profile.class);
                                    intent.putExtra("SelectUser", MyUserID);
                                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick",""));
                                    startActivity(intent);
                                }
                            });

                            // Текст
                            TextView OrderInfo = new TextView(FullOrder.this);
                            OrderInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            OrderInfo.setTextColor(Color.parseColor("#2e2e2e"));
                            OrderInfo.setTextIsSelectable(true);
                            // Shows exactly the text that was sent, which may differ from what the
                            // server stored if the server trims or filters it.
                            OrderInfo.setText(CommText);


                            // Строка со временем и двумя кнопками: 1. Изменить запись 2. Удалить запись
                            LinearLayout addButtonsLay = new LinearLayout(FullOrder.this);
                            addButtonsLay.setOrientation(LinearLayout.HORIZONTAL);

                            TextView TimeView = new TextView(FullOrder.this);
                            TimeView.setTextColor(Color.parseColor("#a2a2a2"));
                            TimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            TimeView.setText(time);


                            // Создаем ImageView
                            ImageView User_photo = new ImageView(FullOrder.this);
                            // An empty stored photo name shows the default image; otherwise
                            // Picasso loads photos/<name> from the server, showing the default
                            // image until it arrives.
                            if(uInfo.getString("UserPhoto","").equals(""))
                                User_photo.setBackgroundResource(R.drawable.nophotosmall);
                            else
                                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto","")).placeholder(R.drawable.nophotosmall).into(User_photo);
                            User_photo.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(FullOrder.this, profile.class);
                                    intent.putExtra("SelectUser", MyUserID);
                                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick",""));
                                    startActivity(intent);
                                }
                            });

                            LayForPhoto.addView(User_photo);
                            OneDashbord.addView(LayForPhoto);

                            dashRight.addView(OrderDate);
                            dashRight.addView(OrderInfo);

                            // Добавляем 1. к записи
                            addButtonsLay.addView(TimeView);


                            // Создаем кнопки 2. изменить, 3. удалить
                            TextView editCom = new TextView(FullOrder.this);
                            editCom.setTextColor(Color.parseColor("#206fae"));
                            editCom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            editCom.setText("Изменить");
                            // Opens a dialog with a single-line field holding the current text;
                            // saving starts an edit task aimed at the id this task received.
                            editCom.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    AlertDialog.Builder alter_doc = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                                    alter_doc.setTitle("Изменить комментарий");

                                    // Создаем ScrollView
                                    ScrollView scr_lay = new ScrollView(FullOrder.this);

                                    // Создаем линейный лейаут для диалогового окна, который будет являться вью для области, и добавляем в него строчки редактирования
                                    LinearLayout dialog_lin = new LinearLayout(FullOrder.this);
                                    dialog_lin.setOrientation(LinearLayout.VERTICAL);
                                    dialog_lin.setFocusable(true);
                                    dialog_lin.setFocusableInTouchMode(true);

                                    // Создаем поле редактирования комментария и добавляем в линейный лейаут для диалогового окна
                                    final EditText commentEdit = new EditText(FullOrder.this);
                                    // Single-line mode keeps the comment text on one line, so line
                                    // breaks cannot be typed while editing.
                                    commentEdit.setSingleLine(true);
                                    commentEdit.setTextSize(15);
                                    commentEdit.setBackgroundResource(R.drawable.borderform);
                                    // 8dp becomes pixels by display density, e.g. 16px at density
                                    // 2.0; the cast drops any fraction.
                                    int imageInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                    commentEdit.setPadding(imageInDp, imageInDp, imageInDp, imageInDp);
                                    commentEdit.setHint("Текст комментария..");
                                    // Добавляем принятие значения в форму
                                    commentEdit.setText(CommText);
                                    // Seeds the edit value with the current text in case the
                                    // dialog is saved without changes reaching the change branch.
                                    EditCommTextVal=CommText;

                                    // The field must be added to dialog_lin before getLayoutParams
                                    // below, since a view gets LinearLayout params, which extend
                                    // MarginLayoutParams, only when added; otherwise the call
                                    // returns null and the cast and setMargins fail.
                                    dialog_lin.addView(commentEdit);


                                    scr_lay.addView(dialog_lin);


                                    alter_doc.setView(scr_lay);

                                    // Регулируем расстояние между строками
                                    ViewGroup.MarginLayoutParams params_comment = (ViewGroup.MarginLayoutParams) commentEdit.getLayoutParams();
                                    int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                    params_comment.setMargins(leftMargin, topMargin, leftMargin, 0);
                                    commentEdit.setLayoutParams(params_comment);

                                    // Заполняем окно кнопками
                                    alter_doc.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Если в форме комментария меньше 3-х символов, отказываем
                                            if(commentEdit.getText().toString().length()<3) {
                                                Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();

                                            }
                                            else if(!commentEdit.getText().toString().equals(CommText)) {
                                                try {
                                                    EditCommTextVal = commentEdit.getText().toString();

                                                    // resultString is the id this task received when the
                                                    // comment was created; if it does not parse as an
                                                    // int, the catch drops the click and no request is
                                                    // sent.
                                                    SelCommIDforDo = Integer.parseInt(resultString);
                                                    // The new task's onPreExecute takes its text from
                                                    // EditCommTextVal because CommPageType is now 2;
                                                    // both fields must be set before execute.
                                                    CommPageType = 2;

                                                    // Изменение комментария

                                                    SendComment sendMyPageCL = new SendComment();
                                                    sendMyPageCL.execute();

                                                } catch (Exception e) {}
                                            }
                                        }
                                    });
                                    alter_doc.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //Cancel
                                        }
                                    });

                                    alter_doc.show();
                                }
                            });


                            // Asks for confirmation, then starts a delete task for the same
                            // comment id.
                            TextView deleteCom = new TextView(FullOrder.this);
                            deleteCom.setTextColor(Color.parseColor("#bc0f0f"));
                            deleteCom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            deleteCom.setText("Удалить");
                            deleteCom.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    AlertDialog.Builder alter_doc = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                                    alter_doc.setTitle("Удалить комментарий");
                                    alter_doc.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                    alter_doc.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Same id handling as the edit branch: a reply that is
                                            // not an integer means nothing is sent.
                                            try {
                                                // Удаление комментария
                                                SelCommIDforDo = Integer.parseInt(resultString);
                                                // After a successful delete the new task's
                                                // onPostExecute takes the non-new branch and reloads
                                                // the activity, which removes the block from the
                                                // screen.
                                                CommPageType = 3;

                                                SendComment sendMyPageCL = new SendComment();
                                                sendMyPageCL.execute();
                                            } catch (Exception e) {}
                                        }
                                    });
                                    alter_doc.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //Cancel
                                        }
                                    });
                                    alter_doc.show();
                                }
                            });


                            // Time comes first, then the edit and delete links, each pushed right
                            // by the margins set below.
                            addButtonsLay.addView(editCom);
                            addButtonsLay.addView(deleteCom);
                            dashRight.addView(addButtonsLay);
                            OneDashbord.addView(dashRight);


                            // Закидываем все элементы дашборда во внешний лейаут с рамкой
                            OneDashLay.addView(OneDashbord);

                            // Отображаем дашбоард
                            OneCommentBlock.addView(OneDashLay);


                            // Растягиваем матч по ширине
                            ViewGroup.LayoutParams lay = OneDashLay.getLayoutParams();
                            // Width must be set on the params object the parent created; replacing
                            // it with plain ViewGroup params would drop margin support.
                            lay.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            OneDashLay.setLayoutParams(lay);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) OneDashLay.getLayoutParams();
                            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            params.setMargins(0, margin, 0, 0);
                            OneDashLay.setLayoutParams(params);

                            ViewGroup.LayoutParams lay1 = OneDashbord.getLayoutParams();
                            lay1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            OneDashbord.setLayoutParams(lay1);
                            ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) OneDashbord.getLayoutParams();
                            // The 1dp margin on all sides is what exposes the outer layout's
                            // background around the card.
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            params1.setMargins(margin, margin, margin, margin);
                            OneDashbord.setLayoutParams(params1);


                            // The photo box is 65dp square, e.g. 130px at density 2.0, so swapping
                            // height and width gives the same size.
                            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            ViewGroup.LayoutParams lay2 = LayForPhoto.getLayoutParams();
                            lay2.height = width;
                            lay2.width = height;
                            LayForPhoto.setLayoutParams(lay2);
                            ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) LayForPhoto.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            params2.setMargins(0, margin, 0, margin);
                            LayForPhoto.setLayoutParams(params2);


                            // The photo itself is 60dp square with a 7dp left margin, fitting
                            // inside the 65dp box.
                            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            ViewGroup.LayoutParams lay4 = User_photo.getLayoutParams();
                            lay4.width = width;
                            lay4.height = width;
                            User_photo.setLayoutParams(lay4);
                            ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) User_photo.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            params4.setMargins(margin, 0, 0, 0);
                            User_photo.setLayoutParams(params4);


                            ViewGroup.LayoutParams lay3 = dashRight.getLayoutParams();
                            lay3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            dashRight.setLayoutParams(lay3);


                            ViewGroup.MarginLayoutParams params5 = (ViewGroup.MarginLayoutParams) OrderDate.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            int topm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            params5.setMargins(margin, topm, margin, 0);
                            OrderDate.setLayoutParams(params5);


                            ViewGroup.MarginLayoutParams params5Info = (ViewGroup.MarginLayoutParams) OrderInfo.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            // Half of the 8dp margin in pixels, e.g. 12px / 2 = 6px at density
                            // 1.5; integer division rounds down, and this value is reused as the
                            // top margin of the button row.
                            topm = margin / 2;
                            params5Info.setMargins(margin, topm, margin, 0);
                            OrderInfo.setLayoutParams(params5Info);


                            // Регулируем расстояние между строками
                            ViewGroup.MarginLayoutParams params_n = (ViewGroup.MarginLayoutParams) addButtonsLay.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            params_n.setMargins(margin, topm, margin, margin);
                            addButtonsLay.setLayoutParams(params_n);

                            int mAdmarginL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            // At density 1.5, 5dp gives (int)7.5 = 7px, so each link is pushed
                            // 14px from the item before it.
                            int mAdmarginT = mAdmarginL * 2;

                            ViewGroup.MarginLayoutParams params_adot = (ViewGroup.MarginLayoutParams) editCom.getLayoutParams();
                            // Регулируем расстояние между кнопками
                            params_adot.setMargins(mAdmarginT, 0, 0, 0);
                            editCom.setLayoutParams(params_adot);

                            ViewGroup.MarginLayoutParams params_adot2 = (ViewGroup.MarginLayoutParams) deleteCom.getLayoutParams();
                            // Регулируем расстояние между кнопками
                            params_adot2.setMargins(mAdmarginT, 0, 0, 0);
                            deleteCom.setLayoutParams(params_adot2);

                            // Marks the list as loaded so later new comments also append in place.
                            CheckLoadComm = true;
                            CommPlace.addView(OneCommentBlock);
                        } else {
                            // Restarting with the same intent reloads the order page so the new
                            // comment appears from the server's list; finish runs first so the old
                            // activity does not stay on the back stack.
                            finish();
                            startActivity(getIntent());
                        }
                    }
                    // Если редактировали или удалили комментарий
                    else {
                        // Edits and deletes do not patch the drawn block; the activity reloads so
                        // the list matches the server.
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
        }
    }

/*
 * Manages an order's photos and sends order edits to the server over HTTP POST. LoadPhotos posts
 * the user id, stored password and SelectOrder to loadphotos.php, parses the JSON reply into at
 * most five photo entries, and builds a dialog with a delete link per photo plus upload and close
 * buttons. A delete link sets SendTypeReq and DelPhotoID and runs ReqEditOrder, which posts every
 * NewOrder* field to neworder.php. On success with type 5 it sets WasLoadPhotoOrEdit and runs
 * LoadPhotos again to redraw the dialog. Both tasks read MyUserID, SelectOrder and uInfo from the
 * activity, and several outcomes restart the screen with finish() followed by
 * startActivity(getIntent()).
 */

/**
 * Activity whose fields are shared state between the two AsyncTask inner classes and the dialog
 * click listeners they create.
 */

    /**
     * Fetches the order's photo list in the background, then builds and shows the photo management
     * dialog on the UI thread.
     */
    class LoadPhotos extends AsyncTask <Void, Void, Void>{
        String resultString=null;
        /**
         * Created when the task object is constructed, with the activity as its context.
         */
        ProgressDialog LoadProgress=new ProgressDialog(FullOrder.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String linkloadpage;
            String data;
            try {
                // Endpoint built from SettingsController.linkServer; the OrderID sent is
                // SelectOrder.
                linkloadpage = SettingsController.linkServer+"api/AndroidAPI/orders/loadphotos.php";
                // Form body, e.g. MyUserID 12 and SelectOrder 34 give
                // myid=12&mypass=...&OrderID=34; a missing UserPass preference sends an empty
                // value.
                data=new StringBuilder("myid=").append(MyUserID)
                        .append("&mypass=").append(URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8"))
                        .append("&OrderID=").append(Integer.toString(SelectOrder)).toString();
            } catch (Exception e){
                // Any failure here, for example a null uInfo, returns before the request, so
                // resultString stays null and onPostExecute only dismisses the progress dialog.
                e.printStackTrace();return null;
            }
            HttpURLConnection httpurlLP = null;
            try {
                URL urlloadpage = new URL(linkloadpage);
                httpurlLP = (HttpURLConnection) urlloadpage.openConnection();
                httpurlLP.setRequestMethod("POST");
                httpurlLP.setDoOutput(true);
                httpurlLP.setDoInput(true);
                // Length is taken from the body bytes that are written next.
                httpurlLP.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                OutputStream pos = httpurlLP.getOutputStream();
                pos.write(data.getBytes("UTF-8"));
                httpurlLP.connect();
                int responseCode = httpurlLP.getResponseCode();
                ByteArrayOutputStream bo=new ByteArrayOutputStream();
                // Any status other than 200 leaves resultString null, which onPostExecute treats
                // as no reply.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is_finish = httpurlLP.getInputStream();
                    byte[] byteBuffer = new byte[8192];
                    int byteRead;
                    // Reads the whole response in 8192-byte chunks until read returns -1, then
                    // decodes it as UTF-8.
                    while ((byteRead = is_finish.read(byteBuffer)) != -1) {
                        bo.write(byteBuffer, 0, byteRead);
                    }
                    byte[] answerdata=bo.toByteArray();
                    resultString=new String(answerdata,"UTF-8");
                }
            } catch (Exception e){
            } finally {
                if (httpurlLP != null) httpurlLP.disconnect();
            }

            // Network exceptions above are swallowed, so every failure ends with resultString
            // null.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so the progress dialog closes even when nothing else
            // happens.
            LoadProgress.dismiss();
            // A null result shows nothing: no toast and no photo dialog.
            if (resultString!=null){
                // Reply "0" shows a system error toast and restarts the activity.
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                } else if (resultString.equals("2")) {
                    finish();
                    startActivity(getIntent());
                } else {
                    try {
                        //количество фотографий
                        int ArrSizePhoto=0;
                        //массив с ссылками для фотографий
                        String[] ArrPhotos = new String[5];
                        //идентификаторы фотографий для удаления
                        int[] ArrPhotoID = new int[5];
                        //фотографий нет
                        if (resultString.equals("1")) {
                            ArrSizePhoto=0;
                        } else {
                            //переводим пришедшую строку в json
                            JSONObject jsonPhotoArr = new JSONObject(resultString);
                            //создание списка фотографий
                            ArrSizePhoto = 0;
                            // The reply holds keys Photo0 to PhotoN-1, each a string of nested
                            // JSON; e.g. {"Photo0":"{\"PhotoCont\":\"a.jpg\",\"PhotoID\":7}"}
                            // gives ArrPhotos[0]="a.jpg", ArrPhotoID[0]=7 and ArrSizePhoto=1. The
                            // arrays have five slots and the index runs to the key count, so the
                            // reply must carry at most five keys.
                            for (int i = 0; i < jsonPhotoArr.length(); i++) {
                                JSONObject jsonPhotoSINGLE = new JSONObject(jsonPhotoArr.getString("Photo" + i));
                                ArrPhotos[i] = jsonPhotoSINGLE.getString("PhotoCont");
                                ArrPhotoID[i] = jsonPhotoSINGLE.getInt("PhotoID");
                                ArrSizePhoto+=1;
                            }
                        }
                        //код создания alertDialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(FullOrder.this,
                                R.style.Theme_AppCompat_Light_Dialog_Alert);
                        // Title reads "Manage photos".
                        builder.setTitle("Управление фотографиями");
                        // The scroll view lets a full list of rows and buttons fit on small
                        // screens.
                        ScrollView scrollPhoto = new ScrollView(FullOrder.this);
                        LinearLayout llphotoll=new LinearLayout(FullOrder.this);
                        llphotoll.setOrientation(LinearLayout.VERTICAL);

                        // Converts dp to pixels for the current density; at density 2.0, 15 dp
                        // gives 30 px and 10 dp gives 20 px.
                        int paddingDpPLL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                        int paddingDpPLL1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                        int paddingDpPLL2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                getResources().getDisplayMetrics());
                        int paddingDpPLL3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                getResources().getDisplayMetrics());
                        // One horizontal row per photo: thumbnail on the left, delete link on the
                        // right.
                        if (ArrSizePhoto>0){
                            for (int i=0;i<ArrSizePhoto;i++){
                                LinearLayout llitem=new LinearLayout(FullOrder.this);
                                llitem.setOrientation(LinearLayout.HORIZONTAL);
                                llitem.setGravity(Gravity.CENTER_VERTICAL);
                                ImageView ivphoto=new ImageView(FullOrder.this);
                                ivphoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                // Picasso loads the image asynchronously from the server's photos
                                // folder and shows the nophotosmall placeholder until it arrives.
                                Picasso.get()
                                        .load(SettingsController.linkServer + "photos/" + ArrPhotos[i])
                                        .placeholder(R.drawable.nophotosmall)
                                        .into(ivphoto);
                                TextView tvdelde=new TextView(FullOrder.this);
                                tvdelde.setTextColor(Color.parseColor("#206fae"));
                                tvdelde.setTextSize(14);
                                tvdelde.setGravity(Gravity.CENTER_VERTICAL);
                                tvdelde.setText("Удалить");
                                // Copies the loop index into a final local so each listener
                                // deletes its own row's photo.
                                final int whpos=i;
                                tvdelde.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // When offline only a toast is shown and the dialog stays
                                        // open.
                                        if (!isOnline()){
                                            Toast.makeText(getApplicationContext(),
                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The dialog is closed before the request because a
                                            // successful deletion runs LoadPhotos again, which
                                            // shows a new dialog.
                                            alertShowphotolist.dismiss();
                                            SendTypeReq=5;
                                            DelPhotoID=ArrPhotoID[whpos];
                                            new ReqEditOrder().execute();
                                        }
                                    }
                                });
                                // Views are added before their layout params are read:
                                // getLayoutParams returns null until a view has a parent, and a
                                // LinearLayout parent supplies MarginLayoutParams, which the casts
                                // below rely on.
                                llitem.addView(ivphoto);llitem.addView(tvdelde);
                                llphotoll.addView(llitem);
                                llitem.getLayoutParams().width=LinearLayout.LayoutParams.MATCH_PARENT;
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llitem.getLayoutParams();
                                params.setMargins(0, paddingDpPLL, paddingDpPLL2, 0);
                                llitem.setLayoutParams(params);
                                // The chained assignment makes the thumbnail a 40 dp square.
                                ivphoto.getLayoutParams().height=ivphoto.getLayoutParams().width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                        getResources().getDisplayMetrics());
                                ViewGroup.MarginLayoutParams paramsphoto = (ViewGroup.MarginLayoutParams) ivphoto.getLayoutParams();
                                paramsphoto.setMargins(paddingDpPLL2, 0, paddingDpPLL2, 0);
                                ivphoto.setLayoutParams(paramsphoto);
                                ViewGroup.MarginLayoutParams paramstextdelphoto = (ViewGroup.MarginLayoutParams) tvdelde.getLayoutParams();
                                paramstextdelphoto.setMargins(0, 0, 0, 0);
                                tvdelde.setLayoutParams(paramstextdelphoto);
                            }
                        }
                        // The upload button appears only below five photos; at five, only a close
                        // button is added.
                        if (ArrSizePhoto<5) {
                            Button tvloadphoto = new Button(FullOrder.this);
                            tvloadphoto.setText("Загрузить изображение");
                            tvloadphoto.setTextColor(Color.parseColor("#ffffff"));
                            tvloadphoto.setBackgroundColor(Color.parseColor("#448cc4"));
                            tvloadphoto.setGravity(Gravity.CENTER);
                            tvloadphoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!isOnline()){
                                        Toast.makeText(getApplicationContext(),
                                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Closes the dialog and clears any earlier image state
                                        // before opening the gallery.
                                        alertShowphotolist.dismiss();
                                        imgCamFile = null;
                                        thumbnailBitmap = null;
                                        selectedImage = null;
                                        // thumbnailBitmap was cleared just above, so the gallery
                                        // picker opens with request code 1.
                                        if (thumbnailBitmap == null) {
                                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(galleryIntent, 1);
                                        }
                                    }
                                }
                            });
                            Button tvclosephoto = new Button(FullOrder.this);
                            tvclosephoto.setText("Закрыть");
                            tvclosephoto.setTextColor(Color.parseColor("#4b585b"));
                            tvclosephoto.setBackgroundColor(Color.parseColor("#eff4f9"));
                            tvclosephoto.setGravity(Gravity.CENTER);
                            tvclosephoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Restarts the activity only if a photo was deleted while the
                                    // dialog was open.
                                    alertShowphotolist.dismiss();
                                    if (WasLoadPhotoOrEdit) {
                                        finish();
                                        startActivity(getIntent());
                                    }
                                }
                            });
                            llphotoll.addView(tvloadphoto);
                            llphotoll.addView(tvclosephoto);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvloadphoto.getLayoutParams();
                            params.setMargins(paddingDpPLL2,paddingDpPLL,paddingDpPLL2,paddingDpPLL);
                            tvloadphoto.setLayoutParams(params);
                            ViewGroup.MarginLayoutParams paramstvclosephoto = (ViewGroup.MarginLayoutParams) tvclosephoto.getLayoutParams();
                            paramstvclosephoto.setMargins(paddingDpPLL2,0, paddingDpPLL2, paddingDpPLL);
                            tvclosephoto.setLayoutParams(paramstvclosephoto);
                        } else {
                            // At the limit this single button only closes, styled like the upload
                            // button.
                            Button tvloadphoto = new Button(FullOrder.this);
                            tvloadphoto.setText("Закрыть");
                            tvloadphoto.setTextColor(Color.parseColor("#ffffff"));
                            tvloadphoto.setBackgroundColor(Color.parseColor("#448cc4"));
                            tvloadphoto.setGravity(Gravity.CENTER);
                            tvloadphoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertShowphotolist.dismiss();
                                    if (WasLoadPhotoOrEdit) {
                                        finish();
                                        startActivity(getIntent());
                                    }
                                }
                            });
                            llphotoll.addView(tvloadphoto);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvloadphoto.getLayoutParams();
                            params.setMargins(paddingDpPLL2,0,paddingDpPLL2,paddingDpPLL);
                            tvloadphoto.setLayoutParams(params);
                        }
                        // A ScrollView takes one child, so the whole vertical column is added as
                        // that child.
                        scrollPhoto.addView(llphotoll);
                        builder.setView(scrollPhoto);
                        // The reference is kept so the click listeners can dismiss this dialog.
                        alertShowphotolist = builder.show();
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
        }
    }
    /**
     * Sends the order fields and the request type to neworder.php and chooses the next step from
     * the reply and the flags.
     */
    class ReqEditOrder extends AsyncTask <Void, Void, Void>{
        String resultString=null;
        ProgressDialog LoadProgress=new ProgressDialog(FullOrder.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String linkloadpage;
            String data;
            try {
                // One endpoint serves order edits and photo deletion, told apart by OrderPageType,
                // which carries SendTypeReq.
                linkloadpage = SettingsController.linkServer+"api/AndroidAPI/orders/neworder.php";
                // For a deletion with SendTypeReq 5 and DelPhotoID 7 the body ends with
                // &PhotoID=7&OrderPageType=5, and it still includes whatever the NewOrder* fields
                // currently hold.
                data=new StringBuilder("myid=").append(MyUserID)
                        .append("&mypass=").append(URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8"))
                        .append("&OrderID=").append(Integer.toString(SelectOrder))
                        .append("&OrderName=").append(URLEncoder.encode(String.valueOf(NewOrderName), "UTF-8"))
                        .append("&OrderText=").append(URLEncoder.encode(String.valueOf(NewOrderText), "UTF-8"))
                        .append("&OrderCity=").append(Integer.toString(NewOrderCity))
                        .append("&OrderSpec=").append(Integer.toString(NewOrderSpec))
                        .append("&OrderPrice=").append(URLEncoder.encode(String.valueOf(NewOrderPrice), "UTF-8"))
                        .append("&PhotoID=").append(DelPhotoID)
                        .append("&OrderPageType=").append(Integer.toString(SendTypeReq)).toString();
            } catch (Exception e){
                // Failure while building the body leaves resultString null, so no request is sent
                // and the screen is left as is.
                e.printStackTrace();return null;
            }
            HttpURLConnection httpurlLP = null;
            try {
                URL urlloadpage = new URL(linkloadpage);
                httpurlLP = (HttpURLConnection) urlloadpage.openConnection();
                httpurlLP.setRequestMethod("POST");
                httpurlLP.setDoOutput(true);
                httpurlLP.setDoInput(true);
                httpurlLP.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                OutputStream pos = httpurlLP.getOutputStream();
                pos.write(data.getBytes("UTF-8"));
                httpurlLP.connect();
                int responseCode = httpurlLP.getResponseCode();
                ByteArrayOutputStream bo=new ByteArrayOutputStream();
                // Only a 200 response is read; anything else is handled as no reply.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is_finish = httpurlLP.getInputStream();
                    byte[] byteBuffer = new byte[8192];
                    int byteRead;
                    while ((byteRead = is_finish.read(byteBuffer)) != -1) {
                        bo.write(byteBuffer, 0, byteRead);
                    }
                    byte[] answerdata=bo.toByteArray();
                    resultString=new String(answerdata,"UTF-8");
                }
            } catch (Exception e){
            } finally {
                if (httpurlLP != null) httpurlLP.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closed first so every outcome below starts without the progress dialog.
            LoadProgress.dismiss();
            if (resultString!=null){
                // Reply "0" only shows a toast; unlike LoadPhotos, the activity is not restarted.
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else {
                    // After a successful save with NeedLoadPhoto set, the flag is cleared first so
                    // the next successful reply does not reopen the gallery.
                    if (NeedLoadPhoto) {
                        NeedLoadPhoto = false;
                        if (thumbnailBitmap == null) {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(galleryIntent, 1);
                        }
                    } else {
                        // After a photo deletion the list is reloaded in a fresh dialog, and
                        // WasLoadPhotoOrEdit makes its close button restart the activity.
                        if (SendTypeReq==5){
                            WasLoadPhotoOrEdit = true;
                            new LoadPhotos().execute();
                        } else {
                            // Any other request type restarts the activity so it shows the saved
                            // order.
                            finish();
                            startActivity(getIntent());
                        }
                    }
                }
            }
        }
    }

    // Класс AsyncTask - загрузка фото
    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> {
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);
        String resultString = null;
        int myProgress = 0;

        //Действия перед выполнением
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Запрос на отправку (POST)
                HttpRequest jHttpRequest;
                jHttpRequest = HttpRequest.post(SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php");
                jHttpRequest.accept("multipart/form-data");

                //Прикладываем переменные
                jHttpRequest.part("myid", MyUserID);
                jHttpRequest.part("mypass", uInfo.getString("UserPass", ""));
                jHttpRequest.part("OrderPageType", 2);
                jHttpRequest.part("OrderID", SelectOrder);

                // Прикладываем переменные + файл
                int OpereWFile = thumbnailBitmap.getWidth();
                int OpereHFile = thumbnailBitmap.getHeight();
                if (OpereWFile > OpereHFile) //Горизонтально
                {
                    if (OpereWFile > 1280) //Делаем ширину 1280
                    {
                        OpereHFile = (OpereHFile * 1280) / OpereWFile;
                        OpereWFile = 1280;
                    } else if (OpereHFile > 1024) //Делаем высоту 1024
                    {
                        OpereWFile = (OpereWFile * 1024) / OpereHFile;
                        OpereHFile = 1024;
                    }
                } else //Вертикально
                {
                    if (OpereHFile > 1024) //Делаем высоту 1024
                    {
                        OpereWFile = (OpereWFile * 1024) / OpereHFile;
                        OpereHFile = 1024;
                    } else if (OpereWFile > 1280) //Делаем ширину 1280
                    {
                        OpereHFile = (OpereHFile * 1280) / OpereWFile;
                        OpereWFile = 1280;
                    }
                }

                Bitmap outputBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, OpereWFile, OpereHFile, false);

                OutputStream fos = null;
                File file = new File(getFilesDir() + File.separator + "reservicytmp.jpg");
                file.createNewFile();
                try {
                    fos = new FileOutputStream(file);
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    if (fos != null)
                        fos.close();
                    throw e;
                }

                jHttpRequest.part("file", "temp.jpg", file);
                if (file.exists())
                    file.delete();

                // Обновляем текущую прогрессии
                ++myProgress;
                publishProgress(myProgress);
                // Отправляем
                if (jHttpRequest.code() == 200) {
                    // Проверяем на ошибку
                    resultString = jHttpRequest.body();
                }
            } catch (Exception e) {

            }
            return null;
        }

        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            LoadProgress.setMessage("Загрузка: 90%");
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            //Убираем загрузку
            LoadProgress.dismiss();

            //Обрабатываем
            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                } else    //Перезагружаем фотографии
                {
                    WasLoadPhotoOrEdit = true;
                    new LoadPhotos().execute();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

/*
 * Shows one order's comment thread and turns a server reply into a page of comment cards, each
 * carrying only the actions the current viewer may take. ScrollLoadComm's onPostExecute reads
 * resultString and either handles a short status code or parses a JSON object of up to eleven
 * comments, building one card per comment and appending the page to CommPlace. The cards decide
 * their buttons from shared activity fields (MyUserID, OrderUserID, StatusOrder, artist_id,
 * GetFeedback). On confirmation they write other shared fields (SelCommIDforDo, CommPageType,
 * EditCommTextVal, the feedback fields) and then start SelArtist, SendComment or SendNewFeedback,
 * so those fields must be filled before each execute(). Photo view ids and photo values are kept
 * in per-page parallel arrays, and myHandler gets message 0 once a page is attached.
 */

/**
 * Activity whose fields hold the viewer, order and selection state that every comment card
 * consults. onPostExecute and all click listeners here run on the main thread, so these
 * package-private fields are read and written there without locking.
 */

    /**
     * Loads one page of comments. Its background step runs off the main thread, and onPostExecute
     * then builds the views on the main thread from resultString.
     */
    class ScrollLoadComm extends AsyncTask<Void, Void, Void> {
        /**
         * Spinner created together with the task. Every branch of onPostExecute removes it from
         * CommPlace, so it never outlives the load.
         */
        ProgressBar LoadProgress = new ProgressBar(FullOrder.this);
        /**
         * Read by onPostExecute. null means no usable reply, "0", "1" and "2" are status codes,
         * and any other text is parsed as the page JSON.
         */
        String resultString = null;

        //Действия перед выполнением
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommPlace.addView(LoadProgress);
            HaveMoreComments = false;		//Убираем кнопку загрузки старых комов
            CommPageNow++;						//Новая страница загрузится
            newcomment.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = LoadProgress.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int speYCoord = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            marginParams.setMargins(0, speYCoord, 0, speYCoord);
            LoadProgress.setLayoutParams(marginParams);

            ScrollFullOrder.fullScroll(View.FOCUS_DOWN); 	//Scroll down
        }

        // Действия в фоне (в частности: тянем данные)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(1);
                String postUrl = SettingsController.linkServer + "api/AndroidAPI/orders/loadcomm.php";
                String postData = "myid=" + MyUserID
                        + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                        + "&orderid=" + Integer.toString(SelectOrder)
                        + "&pagenum=" + Integer.toString(CommPageNow);

                HttpURLConnection conn = null;
                try {
                    URL url = new URL(postUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                    conn.getOutputStream().write(postData.getBytes("UTF-8"));
                    conn.connect();

                    int code = conn.getResponseCode();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // Читаем ответ целиком и декодируем как UTF-8
                        InputStream ins = conn.getInputStream();
                        byte[] buf = new byte[8192];
                        int length;
                        while ((length = ins.read(buf)) != -1)
                            baos.write(buf, 0, length);
                        resultString = new String(baos.toByteArray(), "UTF-8");
                    }
                } catch (Exception e) {

                } finally {
                    if (conn != null) conn.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //Если ок
                if (msg.what == 0) {
                    //Грузим фотки
                    int OpenNum = 0;
                    if (MaxselNumLoad > 0)   //Если нужно постов больше 0
                    {
                        for (int i = MaxselNumLoad - selNumPostLoad; i < MaxselNumLoad; i++) {
                            ImageView opercommimg = findViewById(ArrIDPost[OpenNum]);
                            if (opercommimg != null) {
                                if (ArrPostContLoad[OpenNum].equals("0"))
                                    opercommimg.setBackgroundResource(R.drawable.nophotosmall);
                                else {
                                    Picasso.get()
                                            .load(SettingsController.linkServer + "photos/" + ArrPostContLoad[OpenNum])
                                            .placeholder(R.drawable.nophotosmall)
                                            .into(opercommimg);
                                }
                            }
                            ++OpenNum;
                        }
                    }
                }
            }
        };

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null result skips all parsing; the else at the end clears the spinner, restores
            // the form and lets the same page load again.
            if(resultString!=null) {
                // "0" and "1" are handled the same way: nothing to add, just clear the spinner and
                // show the form.
                if (resultString.equals("0")) {
                    CommPlace.removeView(LoadProgress);
                    newcomment.setVisibility(View.VISIBLE);
                }else if (resultString.equals("1")) {
                    CommPlace.removeView(LoadProgress);
                    newcomment.setVisibility(View.VISIBLE);
                }else if (resultString.equals("2")) {
                    // "2" restarts the screen with the same intent, so the whole order and its
                    // thread load again. finish() comes first so the old instance leaves the back
                    // stack.
                    finish();
                    startActivity(getIntent());
                }else{
                    try {
                        // Top-level object whose keys are "Comm0", "Comm1" and so on. length()
                        // counts those keys, and each value is itself JSON text that is parsed
                        // again inside the loop.
                        JSONObject JSONPageComm = new JSONObject(resultString);
                        int LoadCoun = JSONPageComm.length();
                        // Per-page bookkeeping starts over here, while MaxselNumLoad keeps
                        // counting so photo ids from earlier pages are not reused.
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        // Fresh arrays of 25 slots; a page writes at most 10 of them, since
                        // LoadCoun is capped at 10 below.
                        ArrPostContLoad = new String[25];
                        ArrIDPost = new int[25];
                        // An eleventh entry signals that more comments can be loaded
                        if (LoadCoun==11) {
                            HaveMoreComments = true;
                            // Only the first ten are built. For example, 11 keys give cards for
                            // Comm0 to Comm9, and Comm10 is only counted. A page with 7 keys shows
                            // 7 and leaves the flag as it was.
                            LoadCoun = 10;
                        }
                        // Cards are collected in this container and attached to CommPlace only
                        // after the loop, so a JSONException on any comment keeps a half-built
                        // page off the screen.
                        LinearLayout FullCommPage = new LinearLayout(FullOrder.this);
                        FullCommPage.setOrientation(LinearLayout.VERTICAL);

                        for (int ii = 0; ii < LoadCoun; ii++) {
                            // getString followed by a new JSONObject, because each entry is stored
                            // as text. A missing "Comm"+ii key or a missing field below throws
                            // JSONException and aborts the whole page.
                            JSONObject ObjComment = new JSONObject(JSONPageComm.getString("Comm" + ii));
                            // These values are final so the click listeners created in this
                            // iteration keep this comment's id, text, nick, name and user id.
                            final int CommIDResFin = ObjComment.getInt("CommID");
                            final String finalCommTextRes = ObjComment.getString("CommText");
                            final String SelectServiceNick = ObjComment.getString("CommNick");
                            final String SelectServiceName = ObjComment.getString("CommName");
                            final int SelectServiceID = ObjComment.getInt("CommUserID");
                            // Only values above 1 let the order owner choose this author or leave
                            // feedback on them.
                            int CommentUserType = ObjComment.getInt("user_type");
                            String SelComUserPhoto = ObjComment.getString("CommPhoto");
                            String SelComDateFromDB = ObjComment.getString("CommDate");
                            // Editable must be 1, together with StatusOrder 1, for the author to
                            // see the edit and delete links.
                            int EditCommentINT = ObjComment.getInt("Editable");

                            // Card nesting: FlowerOut (tinted) holds WhiteOut (white), which holds
                            // PhotoLayout and CommentLayout. Because WhiteOut gets 1dp margins
                            // later, the tint shows as a thin frame around each card.
                            LinearLayout FlowerOut = new LinearLayout(FullOrder.this);
                            FlowerOut.setBackgroundColor(Color.parseColor("#cad7e2"));
                            FlowerOut.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout WhiteOut = new LinearLayout(FullOrder.this);
                            WhiteOut.setBackgroundColor(Color.parseColor("#ffffff"));
                            WhiteOut.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout PhotoLayout = new LinearLayout(FullOrder.this);
                            PhotoLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            PhotoLayout.setOrientation(LinearLayout.VERTICAL);
                            PhotoLayout.setGravity(Gravity.TOP);

                            LinearLayout CommentLayout = new LinearLayout(FullOrder.this);
                            CommentLayout.setOrientation(LinearLayout.VERTICAL);

                            TextView commName = new TextView(FullOrder.this);
                            commName.setTextColor(Color.parseColor("#206fae"));
                            commName.setTextSize(15);
                            commName.setText(SelectServiceName);
                            // Tapping the author's name opens profile with that author's user id
                            // and nick. The photo below opens the same screen.
                            commName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intet = new Intent(FullOrder.this, profile.class);
                                    intet.putExtra("SelectUser", SelectServiceID);
                                    intet.putExtra("SelectUserNick", SelectServiceNick);
                                    startActivity(intet);
                                }
                            });

                            TextView commText = new TextView(FullOrder.this);
                            commText.setTextSize(15);
                            commText.setTextColor(Color.parseColor("#2e2e2e"));
                            commText.setTextIsSelectable(true);
                            commText.setText(finalCommTextRes);

                            // Created for every comment, but configured and attached only in one
                            // of the four cases below. Otherwise it is simply dropped.
                            TextView commentBut = new TextView(FullOrder.this);

                            // Case 1, stage 1. The order owner sees "Выбрать исполнителя" (choose
                            // performer) on comments by other users whose user_type is above 1.
                            if (MyUserID != SelectServiceID && StatusOrder == 1 && MyUserID == OrderUserID && CommentUserType > 1) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Выбрать исполнителя");
                                commentBut.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Confirmation dialog warning that the choice cannot be
                                        // changed. Nothing happens unless the positive button is
                                        // pressed.
                                        final AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                        dialog.setTitle("Выбрать исполнителя");
                                        dialog.setMessage("Вы уверены? Изменить выбор будет невозможно.");

                                        dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Connectivity is checked when the user confirms,
                                                // not when the card is built. Offline, only a toast
                                                // appears and no task starts.
                                                if (!isOnline()) {
                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                            "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    // The shared field must hold this comment's id
                                                    // before SelArtist starts, because the field, not a
                                                    // parameter, carries the choice.
                                                    SelCommIDforDo = CommIDResFin;
                                                    new SelArtist().execute();
                                                }
                                            }
                                        });
                                        dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 0 || GetFeedback == 1)) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Оставить отзыв");
                                commentBut.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!isOnline()) {
                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            // A viewer with id 0 is sent to signin instead of
                                            // getting the feedback dialog.
                                            if (MyUserID > 0) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                dialog.setTitle("Новый отзыв");
                                                // Dialog body built in code: a label, a multi-line
                                                // text field at least 60dp tall, a second label, and
                                                // a spinner whose first item is a non-selectable
                                                // prompt.
                                                ScrollView scrol = new ScrollView(FullOrder.this);
                                                LinearLayout InDialogCard = new LinearLayout(FullOrder.this);
                                                InDialogCard.setOrientation(LinearLayout.VERTICAL);
                                                InDialogCard.setFocusable(true);
                                                InDialogCard.setFocusableInTouchMode(true);
                                                TextView InDialogLabel = new TextView(FullOrder.this);
                                                InDialogLabel.setTextColor(Color.parseColor("#95a8ac"));
                                                InDialogLabel.setTextSize(14);
                                                InDialogLabel.setGravity(Gravity.LEFT);
                                                InDialogLabel.setText("Текст отзыва:");
                                                final EditText OffersText = new EditText(FullOrder.this);
                                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                OffersText.setSingleLine(false);
                                                OffersText.setTextSize(14);
                                                OffersText.setImeOptions(1073741824);
                                                OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                OffersText.setHint("Текст отзыва..");
                                                OffersText.setBackgroundResource(R.drawable.borderform);
                                                int TwoZ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                OffersText.setPadding(TwoZ, TwoZ, TwoZ, TwoZ);
                                                TextView TypeFeedLabel = new TextView(FullOrder.this);
                                                TypeFeedLabel.setTextColor(Color.parseColor("#95a8ac"));
                                                TypeFeedLabel.setTextSize(14);
                                                TypeFeedLabel.setGravity(Gravity.LEFT);
                                                TypeFeedLabel.setText("Вид отзыва:");
                                                final Spinner SpinTypeFeed = new Spinner(FullOrder.this);
                                                SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                // Spinner order matters: position 0 is the prompt, 1
                                                // and 2 become feedcontval directly.
                                                List<String> TypedFeed = new ArrayList<String>();
                                                TypedFeed.add("Вид отзыва");
                                                TypedFeed.add("Хороший");
                                                TypedFeed.add("Плохой");
                                                ArrayAdapter adapterTypedFeed = new ArrayAdapter(FullOrder.this, R.layout.spinner, TypedFeed);
                                                adapterTypedFeed.setDropDownViewResource(R.layout.spinneropen);
                                                SpinTypeFeed.setAdapter(adapterTypedFeed);
                                                InDialogCard.addView(InDialogLabel);
                                                InDialogCard.addView(OffersText);
                                                InDialogCard.addView(TypeFeedLabel);
                                                InDialogCard.addView(SpinTypeFeed);
                                                scrol.addView(InDialogCard);
                                                dialog.setView(scrol);
                                                // getLayoutParams is non-null only because the views
                                                // were already added to InDialogCard. Since that
                                                // parent is a LinearLayout, the params are margin
                                                // params and the cast holds. For example, at density
                                                // 2.0, 15dp gives 30px and 5dp gives 10px.
                                                ViewGroup.MarginLayoutParams lpInDialogLabel = (ViewGroup.MarginLayoutParams) InDialogLabel.getLayoutParams();
                                                int Lebel15Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int Lebel10Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                int Lebel8Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int InFor5Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                lpInDialogLabel.setMargins(Lebel8Z, Lebel15Z, Lebel8Z, 0);
                                                InDialogLabel.setLayoutParams(lpInDialogLabel);
                                                ViewGroup.MarginLayoutParams lpOffersText = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                lpOffersText.setMargins(Lebel10Z, InFor5Z, Lebel10Z, 0);
                                                OffersText.setLayoutParams(lpOffersText);
                                                ViewGroup.MarginLayoutParams lpTypeFeedLabel = (ViewGroup.MarginLayoutParams) TypeFeedLabel.getLayoutParams();
                                                lpTypeFeedLabel.setMargins(Lebel8Z, Lebel10Z, Lebel8Z, 0);
                                                TypeFeedLabel.setLayoutParams(lpTypeFeedLabel);
                                                ViewGroup.MarginLayoutParams lpSpinTypeFeed = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                lpSpinTypeFeed.setMargins(Lebel10Z, InFor5Z, Lebel10Z, 0);
                                                SpinTypeFeed.setLayoutParams(lpSpinTypeFeed);

                                                // Validation runs in the positive handler.
                                                // AlertDialog closes on any positive click, so
                                                // rejected input is dropped and the dialog must be
                                                // reopened.
                                                dialog.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Length is checked first. For example, a
                                                        // 9-character text gets the "too short" toast even
                                                        // if a kind is selected.
                                                        if (OffersText.getText().toString().length() < 10) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Слишком короткий отзыв!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Выберите вид отзыва!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else {
                                                            // All four shared feedback fields are written before
                                                            // SendNewFeedback starts, so the task sees one
                                                            // consistent submission.
                                                            partype = 3;
                                                            FeedBacktoUserID = artist_id;
                                                            feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                            FeedTextCont = OffersText.getText().toString();
                                                            new SendNewFeedback().execute();
                                                        }
                                                    }
                                                });
                                                dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                dialog.show();
                                            } else {
                                                Intent intet = new Intent(FullOrder.this, signin.class);
                                                startActivity(intet);
                                            }
                                        }
                                    }
                                });
                            } else if (MyUserID == SelectServiceID && StatusOrder == 2 && SelectServiceID == artist_id && artist_id > 0) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Вас выбрали исполнителем.");
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 2 || GetFeedback == 3)) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Ваш отзыв опубликован");
                            }

                            LinearLayout DateComLayout = new LinearLayout(FullOrder.this);
                            DateComLayout.setOrientation(LinearLayout.HORIZONTAL);
                            TextView commDate = new TextView(FullOrder.this);
                            commDate.setTextColor(Color.parseColor("#a2a2a2"));
                            commDate.setTextSize(14);
                            commDate.setText(SelComDateFromDB);
                            ImageView Photo = new ImageView(FullOrder.this);
                            // Id from the running counter. For example, if the first page had 10
                            // comments, the first photo on the second page gets id 10.
                            Photo.setId(MaxselNumLoad);

                            // The view id and photo value are stored at the same per-page index,
                            // so entry k of both arrays describes the k-th photo on this page.
                            ArrIDPost[selNumPostLoad] = Photo.getId();
                            // An empty photo string is stored as "0", so no array slot written
                            // here holds an empty string.
                            if(SelComUserPhoto.equals("")){
                                ArrPostContLoad[selNumPostLoad] = "0";
                            }else{
                                ArrPostContLoad[selNumPostLoad] = SelComUserPhoto;
                            }
                            selNumPostLoad++;
                            MaxselNumLoad++;

                            Photo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intet = new Intent(FullOrder.this, profile.class);
                                    intet.putExtra("SelectUser", SelectServiceID);
                                    intet.putExtra("SelectUserNick", SelectServiceNick);
                                    startActivity(intet);
                                }
                            });

                            PhotoLayout.addView(Photo);
                            WhiteOut.addView(PhotoLayout);
                            CommentLayout.addView(commName);
                            CommentLayout.addView(commText);

                            // These conditions must match the four above exactly. commentBut is
                            // attached only here, and the margin code further down casts its
                            // layout params, which exist only once it has a parent.
                            if (MyUserID != SelectServiceID && StatusOrder == 1 && MyUserID == OrderUserID && CommentUserType > 1) {
                                CommentLayout.addView(commentBut);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 0 || GetFeedback == 1)) {
                                CommentLayout.addView(commentBut);
                            } else if (MyUserID == SelectServiceID && StatusOrder == 2 && SelectServiceID == artist_id && artist_id > 0) {
                                CommentLayout.addView(commentBut);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 2 || GetFeedback == 3)) {
                                CommentLayout.addView(commentBut);
                            }

                            DateComLayout.addView(commDate);

                            // Each of these stays null unless a branch below creates it. The
                            // second pass over the same conditions relies on exactly those
                            // branches having run.
                            TextView editCommBut = null;
                            TextView delCommBut = null;
                            TextView commReply = null;
                            TextView commComtClaim = null;

                            // On the viewer's own comment, edit and delete links appear only while
                            // the comment is editable and the order is at stage 1.
                            if (MyUserID == SelectServiceID) {
                                if (EditCommentINT == 1 && StatusOrder == 1) {
                                    editCommBut = new TextView(FullOrder.this);
                                    editCommBut.setTextColor(Color.parseColor("#206fae"));
                                    editCommBut.setTextSize(14);
                                    editCommBut.setText("Изменить");

                                    editCommBut.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Изменить комментарий");
                                            ScrollView scrol = new ScrollView(FullOrder.this);
                                            LinearLayout InDialogCard = new LinearLayout(FullOrder.this);
                                            InDialogCard.setOrientation(LinearLayout.VERTICAL);
                                            InDialogCard.setFocusable(true);
                                            InDialogCard.setFocusableInTouchMode(true);
                                            // Single-line field prefilled with the current text,
                                            // so saving without changes is easy to detect.
                                            final EditText commformedit = new EditText(FullOrder.this);
                                            commformedit.setSingleLine(true);
                                            commformedit.setTextSize(15);
                                            commformedit.setBackgroundResource(R.drawable.borderform);
                                            int InForZ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            commformedit.setPadding(InForZ, InForZ, InForZ, InForZ);
                                            commformedit.setHint("Текст комментария..");
                                            commformedit.setText(finalCommTextRes);
                                            // Set to the old text when the dialog opens, before
                                            // any save is pressed.
                                            EditCommTextVal = finalCommTextRes;
                                            InDialogCard.addView(commformedit);
                                            scrol.addView(InDialogCard);
                                            dialog.setView(scrol);
                                            ViewGroup.MarginLayoutParams lpcommformedit = (ViewGroup.MarginLayoutParams) commformedit.getLayoutParams();
                                            int Lebel10Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                            int Lebel15Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                            lpcommformedit.setMargins(Lebel10Z, Lebel15Z, Lebel10Z, 0);
                                            commformedit.setLayoutParams(lpcommformedit);

                                            dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Texts under 3 characters are rejected with a
                                                    // toast. An unchanged text falls through both
                                                    // branches, and the dialog closes without a request.
                                                    if (commformedit.getText().toString().length() < 3) {
                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    } else if (!commformedit.getText().toString().equals(finalCommTextRes)) {
                                                        EditCommTextVal = commformedit.getText().toString();
                                                        SelCommIDforDo = CommIDResFin;
                                                        // CommPageType 2 marks an edit. It is set with
                                                        // SelCommIDforDo and EditCommTextVal before
                                                        // SendComment starts.
                                                        CommPageType = 2;
                                                        new SendComment().execute();
                                                    }
                                                }
                                            });
                                            dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            dialog.show();
                                        }

                                    });

                                    delCommBut = new TextView(FullOrder.this);
                                    delCommBut.setTextColor(Color.parseColor("#bc0f0f"));
                                    delCommBut.setTextSize(14);
                                    delCommBut.setText("Удалить");

                                    delCommBut.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Confirmation before deleting, with a warning that
                                            // the comment cannot be restored.
                                            final AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Удалить комментарий");
                                            dialog.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                            dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    SelCommIDforDo = CommIDResFin;
                                                    // CommPageType 3 marks a delete of SelCommIDforDo.
                                                    CommPageType = 3;
                                                    new SendComment().execute();
                                                }
                                            });
                                            dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    DateComLayout.addView(editCommBut);
                                    DateComLayout.addView(delCommBut);
                                }
                            } else {
                                // On other users' comments, a reply link appears when signed in at
                                // stage 1, and a complaint link appears always. The comment id is
                                // copied for the complaint subject.
                                final int commentId = CommIDResFin;
                                if (MyUserID > 0 && StatusOrder == 1) {
                                    commReply = new TextView(FullOrder.this);
                                    commReply.setTextColor(Color.parseColor("#206fae"));
                                    commReply.setTextSize(14);
                                    commReply.setText("Ответить");

                                    commReply.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The reply target is the author's user id, while the
                                            // form text gets the author's display name.
                                            SelectCommID = SelectServiceID;
                                            FormForComment.setText(SelectServiceName + ", ");
                                            // Scroll to the form, focus it, then ask the input
                                            // method to show the keyboard, so the user can type
                                            // the reply at once.
                                            ScrollFullOrder.fullScroll(View.FOCUS_DOWN);
                                            FormForComment.requestFocus(0);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(FormForComment, 0);
                                        }
                                    });
                                    DateComLayout.addView(commReply);
                                }
                                commComtClaim = new TextView(FullOrder.this);
                                commComtClaim.setTextColor(Color.parseColor("#bc0f0f"));
                                commComtClaim.setTextSize(14);
                                commComtClaim.setText("Жалоба");

                                commComtClaim.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The complaint is an ACTION_SEND chooser intent with a
                                        // fixed recipient, a subject naming the comment id (for
                                        // example "#42"), and a template body. The user finishes
                                        // it in an outside app.
                                        Intent d = new Intent(Intent.ACTION_SEND);
                                        d.setType("text/plain");
                                        d.putExtra(Intent.EXTRA_EMAIL,
                                                new String[]{"support@service.example"});
                                        d.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #" + Integer.toString(commentId));
                                        d.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                                        startActivity(d);
                                    }
                                });
                                DateComLayout.addView(commComtClaim);
                            }


                            // The card tree is assembled bottom-up and added to the page before
                            // any sizing, because the layout params used below exist only after
                            // addView.
                            CommentLayout.addView(DateComLayout);
                            WhiteOut.addView(CommentLayout);
                            FlowerOut.addView(WhiteOut);
                            FullCommPage.addView(FlowerOut);


                            // All parents here are LinearLayouts, so each view's params are
                            // LinearLayout params and the MarginLayoutParams casts hold.
                            ViewGroup.LayoutParams lpFlowerOut = (ViewGroup.LayoutParams) FlowerOut.getLayoutParams();
                            lpFlowerOut.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            FlowerOut.setLayoutParams(lpFlowerOut);
                            ViewGroup.MarginLayoutParams mlpFlowerOut = (ViewGroup.MarginLayoutParams) FlowerOut.getLayoutParams();
                            // 5dp gap above each card. applyDimension returns a float, and the
                            // cast truncates it: for example, 5dp at density 1.5 is 7.5, which
                            // becomes 7px.
                            int marg5c = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            mlpFlowerOut.setMargins(0, marg5c, 0, 0);
                            FlowerOut.setLayoutParams(mlpFlowerOut);

                            ViewGroup.LayoutParams lpWhiteOut = (ViewGroup.LayoutParams) WhiteOut.getLayoutParams();
                            lpWhiteOut.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            WhiteOut.setLayoutParams(lpWhiteOut);
                            ViewGroup.MarginLayoutParams mlpWhiteOut = (ViewGroup.MarginLayoutParams) WhiteOut.getLayoutParams();
                            int marg1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            // A 1dp inset on all sides exposes FlowerOut's tint as the card frame.
                            mlpWhiteOut.setMargins(marg1, marg1, marg1, marg1);
                            WhiteOut.setLayoutParams(mlpWhiteOut);

                            ViewGroup.LayoutParams lpPhoto = (ViewGroup.LayoutParams) PhotoLayout.getLayoutParams();
                            // A 65dp square slot holds a 60dp image with a 7dp left margin. For
                            // example, at density 2.0 the slot is 130px, the image 120px and the
                            // margin 14px.
                            int Photo60z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            lpPhoto.width = Photo60z;
                            lpPhoto.height = Photo60z;
                            PhotoLayout.setLayoutParams(lpPhoto);
                            ViewGroup.MarginLayoutParams mlpPhoto = (ViewGroup.MarginLayoutParams) PhotoLayout.getLayoutParams();
                            int marg7c = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            mlpPhoto.setMargins(0, marg7c, 0, marg7c);
                            PhotoLayout.setLayoutParams(mlpPhoto);

                            ViewGroup.LayoutParams lpImage = (ViewGroup.LayoutParams) Photo.getLayoutParams();
                            int Image60z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            lpImage.width = Image60z;
                            lpImage.height = Image60z;
                            Photo.setLayoutParams(lpImage);
                            ViewGroup.MarginLayoutParams mlpImage = (ViewGroup.MarginLayoutParams) Photo.getLayoutParams();
                            mlpImage.setMargins(marg7c, 0, 0, 0);
                            Photo.setLayoutParams(mlpImage);

                            ViewGroup.LayoutParams lpCommentLayout = (ViewGroup.LayoutParams) CommentLayout.getLayoutParams();
                            lpCommentLayout.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            CommentLayout.setLayoutParams(lpCommentLayout);

                            ViewGroup.MarginLayoutParams lpCommName = (ViewGroup.MarginLayoutParams) commName.getLayoutParams();
                            int Lebel8Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            lpCommName.setMargins(Lebel8Z, marg7c, Lebel8Z, 0);
                            commName.setLayoutParams(lpCommName);

                            ViewGroup.MarginLayoutParams lpCommText = (ViewGroup.MarginLayoutParams) commText.getLayoutParams();
                            int Node8Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            // Half of the 8dp value on top. For example, at density 1.5, 8dp is
                            // 12px, giving a 6px top margin.
                            lpCommText.setMargins(Node8Z, Node8Z / 2, Node8Z, 0);
                            commText.setLayoutParams(lpCommText);


                            // A third pass over the same four cases, because only an attached
                            // commentBut has params to adjust. A case added above must be added
                            // here too.
                            if (MyUserID != SelectServiceID && StatusOrder == 1 && MyUserID == OrderUserID && CommentUserType > 1) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 0 || GetFeedback == 1)) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            } else if (MyUserID == SelectServiceID && StatusOrder == 2 && SelectServiceID == artist_id && artist_id > 0) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 2 || GetFeedback == 3)) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            }

                            ViewGroup.MarginLayoutParams lpDateComLayout = (ViewGroup.MarginLayoutParams) DateComLayout.getLayoutParams();
                            // The date row gets the same side margins as the text, plus a bottom
                            // margin that spaces the card's content from its lower edge.
                            lpDateComLayout.setMargins(Node8Z, Node8Z / 2, Node8Z, Node8Z);
                            DateComLayout.setLayoutParams(lpDateComLayout);


                            // Mirrors the branch that created the links: editCommBut and
                            // delCommBut are non-null exactly when this condition holds.
                            if (MyUserID == SelectServiceID) {
                                if (EditCommentINT == 1 && StatusOrder == 1) {
                                    ViewGroup.MarginLayoutParams lpeditCommBut = (ViewGroup.MarginLayoutParams) editCommBut.getLayoutParams();
                                    // Each link is offset by 10dp (twice the 5dp value) from the
                                    // item before it in the date row.
                                    lpeditCommBut.setMargins(marg5c * 2, 0, 0, 0);
                                    editCommBut.setLayoutParams(lpeditCommBut);

                                    ViewGroup.MarginLayoutParams lpdelCommBut = (ViewGroup.MarginLayoutParams) delCommBut.getLayoutParams();
                                    lpdelCommBut.setMargins(marg5c * 2, 0, 0, 0);
                                    delCommBut.setLayoutParams(lpdelCommBut);
                                }
                            } else {
                                // commReply exists only under this condition, so the check must
                                // stay identical to the one that created it.
                                if (MyUserID > 0 && StatusOrder == 1) {
                                    ViewGroup.MarginLayoutParams lpcommReply = (ViewGroup.MarginLayoutParams) commReply.getLayoutParams();
                                    lpcommReply.setMargins(marg5c * 2, 0, 0, 0);
                                    commReply.setLayoutParams(lpcommReply);
                                }
                                // The complaint link is always created in this branch, so no check
                                // is needed here.
                                ViewGroup.MarginLayoutParams lpcommComClaim = (ViewGroup.MarginLayoutParams) commComtClaim.getLayoutParams();
                                lpcommComClaim.setMargins(marg5c * 2, 0, 0, 0);
                                commComtClaim.setLayoutParams(lpcommComClaim);

                            }
                        }
                        // Set once every card on the page was built without an exception; a
                        // failed page sets it too, so that it can load again.
                        CheckLoadComm = true;
                        // The page goes below earlier pages. Earlier pages stay, so each load
                        // extends the thread.
                        CommPlace.addView(FullCommPage);
                        // myHandler gets message 0 only after the page and its photo views are
                        // attached, with the arrays filled for this page.
                        myHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        // On a parse error, a toast appears and the page number and load flags
                        // are restored so the page can be requested again. Nothing from this page is
                        // attached, though the counters and arrays keep whatever was written
                        // before the failing comment.
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                        CommPageNow--;
                        HaveMoreComments = true;
                        CheckLoadComm = true;
                    }
                    // Runs after both success and parse failure, so the spinner never stays up and
                    // the form always returns.
                    CommPlace.removeView(LoadProgress);
                    newcomment.setVisibility(View.VISIBLE);
                }
            }else{
                // A null result takes the same cleanup path as the "0" and "1" codes, and also
                // restores the page number and load flags so the page can be requested again.
                CommPlace.removeView(LoadProgress);
                newcomment.setVisibility(View.VISIBLE);
                CommPageNow--;
                HaveMoreComments = true;
                CheckLoadComm = true;
            }
        }
    }

/*
 * Loads and shows one order. A GetOrderInfo task looks up the order screen's views when it is
 * constructed. Before it runs, it adds a small spinner and records the screen orientation. In the
 * background it posts the user id, the stored password and the selected order id to the full-order
 * endpoint, and keeps the UTF-8 reply in resultString. The activity fields carry shared state:
 * MyUserID and SelectOrder feed the request, and ArrIDPost, ArrPostContLoad and MaxselNumLoad pair
 * view ids with photo names for the Handler. The layout must be set before the task is
 * constructed, or its view lookups return null.
 */

/*
 * Shows one order with its author, photos, status and first page of comments, and wires up every
 * action the current user may take on it. GetOrderInfo.onPostExecute parses the JSON text in
 * resultString and fills the layout views it looked up when the task object was built. It then
 * branches on who is viewing (MyUserID against OrderUserID and artist_id), on StatusOrder and on
 * GetFeedback to decide which links and labels appear. Actions pass no arguments: each click
 * handler first writes shared fields such as SendTypeReq, CommPageType, SelCommIDforDo, partype or
 * the NewOrder* values, and only then starts a fresh task (ReqEditOrder, SendComment, SelArtist,
 * SendNewFeedback, CloseOrder) that can read them. Those fields must therefore be set before
 * execute() is called, and they always hold the values from the latest click.
 */

// Order screen: order details, photos, owner actions and the list of comments.

    /**
     * Every field initializer below runs when "new GetOrderInfo()" is evaluated. The views are
     * therefore looked up once, at that moment: the activity's content view must already be set,
     * and the task must be created on the UI thread. The progress bar is a new instance created
     * together with the task.
     */
    class GetOrderInfo extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        /**
         * Built with the activity as context when the task is constructed; it is attached to
         * FullOrderPage only in onPreExecute.
         */
        ProgressBar LoadProgress = new ProgressBar(FullOrder.this);

        // Самая головная инфа о заказе
        TextView OrderDateView = (TextView) findViewById(R.id.OrderDate);
        TextView OrderNameView = (TextView) findViewById(R.id.OrderName);
        TextView OrderTextView = (TextView) findViewById(R.id.OrderText);
        ImageView UserPhotoIcoView = (ImageView) findViewById(R.id.UserPhotoIco);
        TextView UserNameView = (TextView) findViewById(R.id.UserNameView);
        TextView PriceText = (TextView) findViewById(R.id.PriceText);
        TextView SpecText = (TextView) findViewById(R.id.SpecText);
        TextView CityText = (TextView) findViewById(R.id.CityText);
        LinearLayout endDateBody = (LinearLayout) findViewById(R.id.endDateBody);
        TextView OrderEndView = (TextView) findViewById(R.id.OrderEnd);

        // Управление заказом
        LinearLayout SettingOrder = (LinearLayout) findViewById(R.id.SettingOrder);
        LinearLayout SettOrderLinks = (LinearLayout) findViewById(R.id.SettOrderLinks);
        TextView EditOrder = (TextView) findViewById(R.id.EditOrder);
        TextView CloseOrder = (TextView) findViewById(R.id.CloseOrder);
        ImageView SendNewComm = (ImageView) findViewById(R.id.SendNewComm);

        LinearLayout FullOrderContInfo = (LinearLayout) findViewById(R.id.FullOrderContInfo);
        LinearLayout OrderPhotos = (LinearLayout) findViewById(R.id.OrderPhotos);

        /**
         * Acts only on what == 0 with a positive count. For example, with MaxselNumLoad 2 and
         * names {"0","a.jpg"}, the first view gets the nophotosmall background and the second
         * loads linkServer + "photos/a.jpg" with that placeholder.
         */
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && MaxselNumLoad > 0) {
                    for (int g = 0; g < MaxselNumLoad; g++) {
                        ImageView findImg = findViewById(ArrIDPost[g]);
                        // Ids not present in the current layout are skipped.
                        if(findImg != null) {
                            if(ArrPostContLoad[g].equals("0")) {
                                findImg.setBackgroundResource(R.drawable.nophotosmall);
                            } else {
                                Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[g]).placeholder(R.drawable.nophotosmall).into(findImg);
                            }
                        }
                    }
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OrderPhotos.setVisibility(View.GONE);
            FullOrderPage.addView(LoadProgress);
            // Read after addView, which gives the spinner the parent's default params; before that
            // they would be null, and the MarginLayoutParams cast below depends on them.
            ViewGroup.LayoutParams lastParamsPanel = LoadProgress.getLayoutParams();
            // Converts 30dp to pixels for the current density, so at density 2.0 width and height
            // become 60px.
            lastParamsPanel.width = lastParamsPanel.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(lastParamsPanel);
            ViewGroup.MarginLayoutParams LoadPMarginParm = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            LoadPMarginParm.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, 0);
            LoadProgress.setLayoutParams(LoadPMarginParm);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // A square screen counts as type 2.
            if(metrics.widthPixels > metrics.heightPixels) {
                devType = 1;
            } else {
                devType = 2;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpURLConnection urlConnection = null;
            String urlString;
            String postData;
            // If building the request fails, for example because uInfo is unset, the task returns
            // before any network work.
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/orders/fullorder.php";
                // An empty password is sent when none is stored.
                postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8");
                postData += "&orderid=" + SelectOrder;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                URL url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                os.write(postData.getBytes("UTF-8"));

                urlConnection.connect();
                // Reading the response code sends the request and blocks until the server answers.
                int responseCode = urlConnection.getResponseCode();

                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Any status other than 200 leaves resultString null.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    InputStream is = urlConnection.getInputStream();
                    byte[] bbuffer = new byte[8192];
                    int bytesRead = 0;
                    // Collects the whole body in 8 KB chunks and decodes it once, so multibyte
                    // UTF-8 characters split across chunks still decode correctly.
                    while ((bytesRead = is.read(bbuffer)) != -1) {
                        bo.write(bbuffer, 0, bytesRead);
                    }
                    byte[] responseBRes = bo.toByteArray();
                    resultString = new String(responseBRes, "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            // The outcome is carried only in resultString, which stays null on any failure.
            return null;
        }

        /**
         * Runs on the UI thread after the background step, which is why it can change views
         * directly. A result of "0" shows a system error toast and "1" shows a blocked-account
         * toast. Any other text is parsed as the order JSON.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null result leaves the screen exactly as it was. Nothing is shown or hidden.
            if(resultString!=null){
                if(resultString.equals("0")){
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                }else if(resultString.equals("1")){
                    Toast.makeText(getApplicationContext(), "Мастер или сервис был заблокирован!", Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        // Content and comment row are revealed before parsing, so they stay
                        // visible even if a later key turns out to be missing.
                        FullOrderPage.removeView(LoadProgress);
                        FullOrderCont.setVisibility(View.VISIBLE);
                        newcomment.setVisibility(View.VISIBLE);
                        // Every getInt and getString below throws JSONException when its key is
                        // missing or has the wrong type. Control then jumps to the empty outer
                        // catch, and views already changed keep their new state.
                        final JSONObject jsonData = new JSONObject(resultString);

                        // The values are discarded, but the calls still throw if either key is
                        // absent or not a number, so they act as presence checks on the payload.
                        jsonData.getInt("order_id");
                        jsonData.getInt("user_type");
                        artist_id=jsonData.getInt("artist_id");
                        // Read before any branch so that both the settings links and the
                        // per-comment labels can compare it.
                        GetFeedback=jsonData.getInt("GetFeedback");

                        OrderUserID=jsonData.getInt("user_id");
                        // Copied into a final local because the rating-screen click handler below
                        // captures it.
                        final String FinUserNick=jsonData.getString("user_nick");

                        final String userName=jsonData.getString("user_name");
                        final String userPhoto=jsonData.getString("user_photo");

                        final String order_name=jsonData.getString("order_name");
                        final String order_text=jsonData.getString("order_text");
                        final int order_city=jsonData.getInt("order_city");
                        final String order_city_name =jsonData.getString("order_city_name");
                        final int order_spec=jsonData.getInt("order_spec");
                        // Comment count. A value of 0 skips comment parsing even when CommCont
                        // holds data.
                        final int CommNumRes=jsonData.getInt("comm_num");
                        StatusOrder=jsonData.getInt("status");

                        final String final_date=jsonData.getString("order_date");

                        final String order_price=jsonData.getString("order_price");

                        // 1 lets the author open the edit dialog. Any other value removes the edit
                        // link.
                        final int Editable=jsonData.getInt("Editable");

                        // A nested JSON object sent as a string, or the literal "0" when there are
                        // no comments.
                        final String CommCont=jsonData.getString("CommCont");

                        // Copied into a field because the two profile click handlers read UserNick
                        // when they run, not when they are created.
                        UserNick=FinUserNick;

                        // "0" means the order has no photos. Otherwise the value is a JSON object
                        // whose keys run Photo0, Photo1, and so on, and each value is itself a
                        // JSON string holding PhotoCont and PhotoID.
                        String OrderPhoto=jsonData.getString("OrderPhoto");
                        if(!OrderPhoto.equals("0")){
                            final JSONObject jsonOrderPhoto = new JSONObject(OrderPhoto);
                            // Keys are built from the loop index, so they must be numbered without
                            // gaps. Example: an object of length 2 reads Photo0 and Photo1 into
                            // slots 0 and 1 and raises numPhotos by 2. The index must stay below 5
                            // because of the slot count. numPhotos is a field and is added to, not
                            // reset, by this loop.
                            for (int i = 0; i < jsonOrderPhoto.length(); i++){
                                JSONObject elemPhoto=new JSONObject(jsonOrderPhoto.getString("Photo"+i));
                                ArrOrderPhotoCont[i]=elemPhoto.getString("PhotoCont");
                                ArrPhotoID[i]=elemPhoto.getInt("PhotoID");
                                numPhotos++;
                            }
                        }

                        OrderDateView.setText(final_date);

                        OrderNameView.setText(order_name);
                        OrderTextView.setText(order_text);

                        // With photos, a slider shows them and the order text gets a top margin.
                        // Without photos, the slider area is taken out of the layout.
                        if(numPhotos>0){

                            // Arrays are sized to exactly numPhotos so the slider sees only filled
                            // slots, never the empty trailing entries of the five-slot arrays.
                            String PhotosInfo[]=new String[numPhotos];
                            int PhotosIDs[]=new int[numPhotos];
                            for (int i = 0; i < numPhotos; i++){
                                // Full image URL is the server base plus "photos/" plus the stored
                                // file name. Example: the name "a.jpg" becomes linkServer followed
                                // by "photos/a.jpg".
                                PhotosInfo[i]=SettingsController.linkServer+"photos/"+ArrOrderPhotoCont[i];
                                PhotosIDs[i]=ArrPhotoID[i];
                            }

                            SliderAdapter adapter = new SliderAdapter(FullOrder.this);
                            // Links and IDs are parallel: entry i of each describes the same
                            // photo.
                            adapter.Links=PhotosInfo;
                            adapter.IDs=PhotosIDs;

                            SliderView sliderView = findViewById(R.id.slider);
                            sliderView.setSliderAdapter(adapter);
                            sliderView.startAutoCycle();
                            sliderView.setIndicatorAnimation(IndicatorAnimations.WORM);
                            sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                            OrderPhotos.setVisibility(View.VISIBLE);

                            // dp values are turned into pixels at the device density and truncated
                            // by the int cast. Example at density 2.0: 13dp becomes 26px of top
                            // margin and 10dp becomes 20px on each side.
                            ViewGroup.MarginLayoutParams OrderTextViewParams = (ViewGroup.MarginLayoutParams) OrderTextView.getLayoutParams();
                            int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                            int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            OrderTextViewParams.setMargins(ValMarginDop2, ValMarginDop, ValMarginDop2, 0);
                            OrderTextView.setLayoutParams(OrderTextViewParams);
                        }else{
                            // The photo area is removed from its parent rather than hidden. Once
                            // removed it takes no space, and the text then needs no top margin
                            // because there is no slider above it.
                            OrderPhotos.setVisibility(View.VISIBLE);
                            FullOrderContInfo.removeView(OrderPhotos);

                            ViewGroup.MarginLayoutParams OrderTextViewParams = (ViewGroup.MarginLayoutParams) OrderTextView.getLayoutParams();
                            int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            OrderTextViewParams.setMargins(ValMarginDop2, 0, ValMarginDop2, 0);
                            OrderTextView.setLayoutParams(OrderTextViewParams);
                        }


                        // Category numbers map to the same labels, in the same order, as the edit
                        // dialog's category spinner, so a spinner position equals a category
                        // number. Any other value leaves the layout's own text in place.
                        if(order_spec==1){
                            SpecText.setText("Бытовая техника и электроника");
                        }else if(order_spec==2){
                            SpecText.setText("Сантехника");
                        }else if(order_spec==3){
                            SpecText.setText("Транспорт");
                        }
                        // "0" is the no-budget marker. Any other string is shown as-is with a
                        // currency suffix, so the server's formatting is displayed unchanged.
                        if(order_price.equals("0")){
                            PriceText.setText("Бюджет не указан.");
                        }else{
                            PriceText.setText(order_price+" руб. (условный)");
                        }

                        CityText.setText(order_city_name);

                        // An empty photo name shows the default picture straight away. Otherwise
                        // Picasso shows that same picture while the remote image loads, and it is
                        // also the only picture you see if the load never completes.
                        if(!userPhoto.equals("")){
                            Picasso.get().load(SettingsController.linkServer + "photos/" + userPhoto).placeholder(R.drawable.nophotosmall).into(UserPhotoIcoView);
                        }else{
                            UserPhotoIcoView.setImageResource(R.drawable.nophotosmall);
                        }

                        // Splits viewers into non-authors, who can at most leave or view feedback,
                        // and the author, who can edit and close an open order.
                        if(OrderUserID!=MyUserID){
                            // A non-author sees the settings links only once a performer has been
                            // chosen. In every other state the whole settings block is hidden.
                            if(StatusOrder==2){

                                // Four checks must all pass: the viewer is the chosen performer,
                                // the ids are real (above 0), this side's feedback is not yet sent
                                // (0 or 2), and the stored account type is above 1.
                                if(MyUserID==artist_id && MyUserID>0 && artist_id>0 && (GetFeedback==0 || GetFeedback==2) && uInfo.getInt("UserType", 0)>1){
                                    // Without the edit link, CloseOrder is the only link left, and
                                    // it is reused below as the feedback button, with new text,
                                    // color and click handler.
                                    SettOrderLinks.removeView(EditOrder);
                                    CloseOrder.setText("Оставить отзыв");
                                    CloseOrder.setTextColor(Color.parseColor("#206fae"));
                                    CloseOrder.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Connectivity is checked when the link is tapped,
                                            // before the dialog opens, so nothing is built while
                                            // offline.
                                            if(!isOnline()){
                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                            }else{
                                                if (MyUserID > 0) {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                    dialog.setTitle("Новый отзыв");

                                                    // The dialog body is built in code as a scroll view
                                                    // around one vertical layout: a label, a multi-line
                                                    // text box, a label and a spinner, added in that
                                                    // order.
                                                    ScrollView scrollView = new ScrollView(FullOrder.this);

                                                    LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                                    myLayout.setOrientation(LinearLayout.VERTICAL);
                                                    myLayout.setFocusable(true);
                                                    myLayout.setFocusableInTouchMode(true);

                                                    TextView OffersTextText = new TextView(FullOrder.this);
                                                    OffersTextText.setTextColor(Color.parseColor("#95a8ac"));
                                                    OffersTextText.setTextSize(14);
                                                    OffersTextText.setGravity(Gravity.LEFT);
                                                    OffersTextText.setText("Текст отзыва:");

                                                    final EditText OffersText = new EditText(FullOrder.this);
                                                    // The multi-line text class, together with
                                                    // IME_FLAG_NO_ENTER_ACTION, makes the keyboard's
                                                    // Enter key insert a newline instead of triggering
                                                    // an action.
                                                    OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                    OffersText.setSingleLine(false);
                                                    OffersText.setTextSize(14);
                                                    OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                    OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                    OffersText.setHint("Текст отзыва..");
                                                    OffersText.setBackgroundResource(R.drawable.borderform);
                                                    int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                    OffersText.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);

                                                    TextView typeFeed = new TextView(FullOrder.this);
                                                    typeFeed.setTextColor(Color.parseColor("#95a8ac"));
                                                    typeFeed.setTextSize(14);
                                                    typeFeed.setGravity(Gravity.LEFT);
                                                    typeFeed.setText("Вид отзыва:");

                                                    Spinner SpinTypeFeed = new Spinner(FullOrder.this);
                                                    SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);

                                                    // Position 0 is a placeholder that Send rejects, so
                                                    // only 1 ("good") or 2 ("bad") ever reach
                                                    // feedcontval.
                                                    List<String> listData = new ArrayList<>();
                                                    listData.add("Вид отзыва");
                                                    listData.add("Хороший");
                                                    listData.add("Плохой");
                                                    ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, listData);
                                                    adapterSelect.setDropDownViewResource(R.layout.spinneropen);
                                                    SpinTypeFeed.setAdapter(adapterSelect);

                                                    myLayout.addView(OffersTextText);
                                                    myLayout.addView(OffersText);
                                                    myLayout.addView(typeFeed);
                                                    myLayout.addView(SpinTypeFeed);

                                                    scrollView.addView(myLayout);
                                                    dialog.setView(scrollView);

                                                    // Margins are set only after each view has been
                                                    // added. A view built in code has no layout params
                                                    // until it is added to a parent, so getLayoutParams
                                                    // would return null before addView and the cast
                                                    // would fail. Note that ValMarginDop5 holds 10dp
                                                    // while ValMarginDop10 holds 5dp.
                                                    ViewGroup.MarginLayoutParams FeedbackThemelParams = (ViewGroup.MarginLayoutParams) OffersTextText.getLayoutParams();
                                                    int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                    int ValMarginDop15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                    FeedbackThemelParams.setMargins(ValMarginDop15, ValMarginDop, ValMarginDop15, 0);
                                                    OffersTextText.setLayoutParams(FeedbackThemelParams);

                                                    ViewGroup.MarginLayoutParams FeedbackTextParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                    FeedbackTextParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                    OffersText.setLayoutParams(FeedbackTextParams);

                                                    ViewGroup.MarginLayoutParams FeedbackThemelParams2 = (ViewGroup.MarginLayoutParams) typeFeed.getLayoutParams();
                                                    FeedbackThemelParams2.setMargins(ValMarginDop15, ValMarginDop5, ValMarginDop15, 0);
                                                    typeFeed.setLayoutParams(FeedbackThemelParams2);

                                                    ViewGroup.MarginLayoutParams FeedbackTextParams2 = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                    FeedbackTextParams2.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                    SpinTypeFeed.setLayoutParams(FeedbackTextParams2);

                                                    dialog.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Text must be at least 10 characters and a feedback
                                                            // kind must be picked. Because the builder-made
                                                            // button closes the dialog either way, a rejected
                                                            // entry has to be typed again.
                                                            if (OffersText.getText().toString().length() < 10) {
                                                                Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                            } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                                Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                // The three fields below are written before
                                                                // execute() so the new SendNewFeedback run sees this
                                                                // feedback. The target here is the order author.
                                                                partype=2;

                                                                FeedBacktoUserID=OrderUserID;
                                                                feedcontval=SpinTypeFeed.getSelectedItemPosition();
                                                                FeedTextCont = OffersText.getText().toString();

                                                                // A new task object is created on every send,
                                                                // because an AsyncTask instance can only be executed
                                                                // once.
                                                                SendNewFeedback actionUser = new SendNewFeedback();
                                                                actionUser.execute();
                                                            }

                                                        }
                                                    });
                                                    dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                        }
                                                    });
                                                    dialog.show();
                                                } else {
                                                    Intent intent = new Intent(FullOrder.this, signin.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }else if(MyUserID==artist_id && MyUserID>0 && artist_id>0 && (GetFeedback==1 || GetFeedback==3) && uInfo.getInt("UserType", 0)>1){
                                    // This side's feedback is already sent (1 or 3). The link now
                                    // opens the rating screen for the order author instead of a
                                    // dialog.
                                    SettOrderLinks.removeView(EditOrder);
                                    CloseOrder.setText("Ваш отзыв опубликован");
                                    CloseOrder.setTextColor(Color.parseColor("#249524"));
                                    CloseOrder.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(FullOrder.this, rating.class);
                                            intent.putExtra("SelectUser",OrderUserID);
                                            intent.putExtra("SelectUserNick",FinUserNick);
                                            startActivity(intent);
                                        }
                                    });
                                }else{
                                    // Any other non-author in state 2, such as a visitor or a
                                    // performer who was not chosen, sees no settings block.
                                    SettingOrder.setVisibility(View.GONE);
                                }
                            }else{
                                SettingOrder.setVisibility(View.GONE);
                            }
                        }else{
                            // The author gets edit and close links only while the order is open.
                            // Otherwise the settings block is hidden.
                            if(StatusOrder==1){
                                if(Editable==1){
                                    // The edit dialog is rebuilt from scratch on every tap, so its
                                    // fields always start from the values captured when this order
                                    // payload was parsed.
                                    EditOrder.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Изменить заказ");

                                            ScrollView scrollView = new ScrollView(FullOrder.this);

                                            LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                            myLayout.setOrientation(LinearLayout.VERTICAL);
                                            myLayout.setFocusable(true);
                                            myLayout.setFocusableInTouchMode(true);

                                            TextView NameTextText = new TextView(FullOrder.this);
                                            NameTextText.setTextColor(Color.parseColor("#95a8ac"));
                                            NameTextText.setTextSize(14);
                                            NameTextText.setGravity(Gravity.LEFT);
                                            NameTextText.setText("Название заказа:");

                                            final EditText OffersName = new EditText(FullOrder.this);
                                            OffersName.setSingleLine(true);
                                            OffersName.setHint("Название..");
                                            OffersName.setBackgroundResource(R.drawable.borderform);
                                            int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            OffersName.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                            OffersName.setTextSize(15);
                                            // Prefilled from the locals captured at parse time,
                                            // not from the NewOrder* fields, so text entered in a
                                            // previous dialog is not carried over.
                                            OffersName.setText(order_name);

                                            TextView OffersTextText = new TextView(FullOrder.this);
                                            OffersTextText.setTextColor(Color.parseColor("#95a8ac"));
                                            OffersTextText.setTextSize(14);
                                            OffersTextText.setGravity(Gravity.LEFT);
                                            OffersTextText.setText("Текст заказа:");

                                            final EditText OffersText = new EditText(FullOrder.this);
                                            OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                            OffersText.setSingleLine(false);
                                            OffersText.setTextSize(15);
                                            OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                            OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                            OffersText.setHint("Текст..");
                                            OffersText.setBackgroundResource(R.drawable.borderform);
                                            OffersText.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                            OffersText.setText(order_text);

                                            TextView city = new TextView(FullOrder.this);
                                            city.setTextColor(Color.parseColor("#95a8ac"));
                                            city.setTextSize(14);
                                            city.setGravity(Gravity.LEFT);
                                            city.setText("Местоположение:");

                                            final Spinner spinCity=new Spinner(FullOrder.this);
                                            spinCity.setBackgroundResource(R.drawable.borderspinner);
                                            // Uses CityNames as it is when the tap happens. The
                                            // spinner position is taken as the city number both
                                            // when selecting and when saving.
                                            ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, CityNames);
                                            adapterCity.setDropDownViewResource(R.layout.spinneropen);
                                            spinCity.setAdapter(adapterCity);
                                            // A city number of 0 leaves the placeholder at
                                            // position 0 selected, which the Save checks then
                                            // reject.
                                            if(order_city>0){
                                                spinCity.setSelection(order_city);
                                            }

                                            TextView Categor = new TextView(FullOrder.this);
                                            Categor.setTextColor(Color.parseColor("#95a8ac"));
                                            Categor.setTextSize(14);
                                            Categor.setGravity(Gravity.LEFT);
                                            Categor.setText("Категория:");

                                            final Spinner OffersSpecSpin = new Spinner(FullOrder.this);
                                            OffersSpecSpin.setBackgroundResource(R.drawable.borderspinner);

                                            List<String> listData = new ArrayList<>();
                                            listData.add("Категория");
                                            listData.add("Бытовая техника и электроника");
                                            listData.add("Сантехника");
                                            listData.add("Транспорт");

                                            ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, listData);
                                            adapterSelect.setDropDownViewResource(R.layout.spinneropen);
                                            OffersSpecSpin.setAdapter(adapterSelect);
                                            // A category number of 0 leaves the placeholder
                                            // selected. Save does not check the category, so
                                            // position 0 can still be sent as NewOrderSpec.
                                            if(order_spec>0){
                                                OffersSpecSpin.setSelection(order_spec);
                                            }

                                            TextView Budzet = new TextView(FullOrder.this);
                                            Budzet.setTextColor(Color.parseColor("#95a8ac"));
                                            Budzet.setTextSize(14);
                                            Budzet.setGravity(Gravity.LEFT);
                                            Budzet.setText("Бюджет: (условный)");

                                            final EditText OrderPrice = new EditText(FullOrder.this);
                                            OrderPrice.setSingleLine(true);
                                            OrderPrice.setBackgroundResource(R.drawable.borderform);
                                            OrderPrice.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                            OrderPrice.setTextSize(15);
                                            // The raw price string is placed in the field, so an
                                            // order without a budget shows "0" here.
                                            OrderPrice.setText(order_price);

                                            myLayout.addView(NameTextText);
                                            myLayout.addView(OffersName);
                                            myLayout.addView(OffersTextText);
                                            myLayout.addView(OffersText);
                                            myLayout.addView(city);
                                            myLayout.addView(spinCity);
                                            myLayout.addView(Categor);
                                            myLayout.addView(OffersSpecSpin);
                                            myLayout.addView(Budzet);
                                            myLayout.addView(OrderPrice);

                                            // Margin sizes for this dialog: ValMarginDop15 is
                                            // 15dp, ValMarginDop10 is 5dp and ValMarginDop5 is
                                            // 10dp.
                                            int ValMarginDop15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                            int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                            int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                                            // Created on every tap, but added to the dialog only
                                            // when there is room for another photo. Its click
                                            // handler is attached after the dialog is shown.
                                            Button SelectPhoto = new Button(FullOrder.this);

                                            // Each existing photo gets its own row, placed below
                                            // the price field, with a thumbnail and a delete link.
                                            if(numPhotos>0){
                                                for (int i = 0; i<numPhotos; i++){
                                                    LinearLayout myPhotoslayout = new LinearLayout(FullOrder.this);
                                                    myPhotoslayout.setOrientation(LinearLayout.HORIZONTAL);
                                                    myPhotoslayout.setGravity(Gravity.CENTER_VERTICAL);
                                                    ImageView PhotoInfoCol = new ImageView(FullOrder.this);
                                                    PhotoInfoCol.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    Picasso.get().load(SettingsController.linkServer + "photos/" + ArrOrderPhotoCont[i]).placeholder(R.drawable.nophotosmall).into(PhotoInfoCol);
                                                    TextView PhotoInfoCol2 = new TextView(FullOrder.this);
                                                    PhotoInfoCol2.setTextColor(Color.parseColor("#206fae"));
                                                    PhotoInfoCol2.setTextSize(14);
                                                    PhotoInfoCol2.setGravity(Gravity.CENTER_VERTICAL);
                                                    PhotoInfoCol2.setText("Удалить");
                                                    // Copy of the loop index, so the click handler
                                                    // deletes the photo this row was built for.
                                                    final int finI=i;
                                                    PhotoInfoCol2.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            if(!isOnline()){
                                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                            }else {
                                                                // alertShowphotolist is assigned from dialog.show()
                                                                // further down. This handler can only fire after the
                                                                // dialog is on screen, so the handle is set by the
                                                                // time it runs. The dialog closes before the request
                                                                // starts.
                                                                alertShowphotolist.dismiss();
                                                                // Selects photo deletion in ReqEditOrder and names
                                                                // the photo by its server id, taken from the slot
                                                                // matching this row.
                                                                SendTypeReq=5;
                                                                DelPhotoID=ArrPhotoID[finI];
                                                                ReqEditOrder ET=new ReqEditOrder();
                                                                ET.execute();
                                                            }
                                                        }
                                                    });
                                                    myPhotoslayout.addView(PhotoInfoCol);
                                                    myPhotoslayout.addView(PhotoInfoCol2);
                                                    myLayout.addView(myPhotoslayout);
                                                    // Row width and margins are set after addView, for
                                                    // the same layout-params reason as above. Each row
                                                    // spans the dialog width and has a 15dp top margin.
                                                    ViewGroup.LayoutParams lp2 = myPhotoslayout.getLayoutParams();
                                                    lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                    myPhotoslayout.setLayoutParams(lp2);
                                                    ViewGroup.MarginLayoutParams FullOrderBodyParams = (ViewGroup.MarginLayoutParams) myPhotoslayout.getLayoutParams();
                                                    FullOrderBodyParams.setMargins(0, ValMarginDop15, ValMarginDop5, 0);
                                                    myPhotoslayout.setLayoutParams(FullOrderBodyParams);

                                                    lp2 = PhotoInfoCol.getLayoutParams();
                                                    // The thumbnail is a fixed 40dp square,
                                                    // center-cropped so images with any aspect ratio
                                                    // fill it.
                                                    int ValPadDop40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                                                    lp2.width=ValPadDop40;
                                                    lp2.height=ValPadDop40;
                                                    PhotoInfoCol.setLayoutParams(lp2);
                                                    ViewGroup.MarginLayoutParams CommPostParams = (ViewGroup.MarginLayoutParams) PhotoInfoCol.getLayoutParams();
                                                    CommPostParams.setMargins(ValMarginDop5, 0, ValMarginDop5, 0);
                                                    PhotoInfoCol.setLayoutParams(CommPostParams);

                                                    CommPostParams = (ViewGroup.MarginLayoutParams) PhotoInfoCol2.getLayoutParams();
                                                    CommPostParams.setMargins(0, 0, 0, 0);
                                                    PhotoInfoCol2.setLayoutParams(CommPostParams);
                                                }
                                            }
                                            // The upload button appears only below five photos,
                                            // which matches the five slots kept for order photos.
                                            if(numPhotos<5){
                                                SelectPhoto.setText("Загрузить изображение");
                                                SelectPhoto.setTextColor(Color.parseColor("#ffffff"));
                                                SelectPhoto.setBackgroundColor(Color.parseColor("#448cc4"));
                                                SelectPhoto.setGravity(Gravity.CENTER);
                                                myLayout.addView(SelectPhoto);
                                                ViewGroup.MarginLayoutParams UploadParams = (ViewGroup.MarginLayoutParams) SelectPhoto.getLayoutParams();
                                                UploadParams.setMargins(ValMarginDop5, ValMarginDop15, ValMarginDop5, ValMarginDop15);
                                                SelectPhoto.setLayoutParams(UploadParams);
                                            }


                                            // The scroll view wraps the whole form, so a long
                                            // order text or many photo rows stay reachable on
                                            // small screens.
                                            scrollView.addView(myLayout);
                                            dialog.setView(scrollView);

                                            ViewGroup.MarginLayoutParams NameTextTextParams = (ViewGroup.MarginLayoutParams) NameTextText.getLayoutParams();
                                            NameTextTextParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            NameTextText.setLayoutParams(NameTextTextParams);

                                            ViewGroup.MarginLayoutParams OffersTextTextParams = (ViewGroup.MarginLayoutParams) OffersTextText.getLayoutParams();
                                            OffersTextTextParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            OffersTextText.setLayoutParams(OffersTextTextParams);

                                            ViewGroup.MarginLayoutParams cityParams = (ViewGroup.MarginLayoutParams) city.getLayoutParams();
                                            cityParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            city.setLayoutParams(cityParams);

                                            ViewGroup.MarginLayoutParams CategorParams = (ViewGroup.MarginLayoutParams) Categor.getLayoutParams();
                                            CategorParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            Categor.setLayoutParams(CategorParams);

                                            ViewGroup.MarginLayoutParams BudzetParams = (ViewGroup.MarginLayoutParams) Budzet.getLayoutParams();
                                            BudzetParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            Budzet.setLayoutParams(BudzetParams);

                                            ViewGroup.MarginLayoutParams NameParams = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                                            NameParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OffersName.setLayoutParams(NameParams);

                                            ViewGroup.MarginLayoutParams TextParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                            TextParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OffersText.setLayoutParams(TextParams);

                                            ViewGroup.MarginLayoutParams spinCityParams = (ViewGroup.MarginLayoutParams) spinCity.getLayoutParams();
                                            spinCityParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            spinCity.setLayoutParams(spinCityParams);

                                            ViewGroup.MarginLayoutParams SpinSpecParams = (ViewGroup.MarginLayoutParams) OffersSpecSpin.getLayoutParams();
                                            SpinSpecParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OffersSpecSpin.setLayoutParams(SpinSpecParams);

                                            ViewGroup.MarginLayoutParams priceParams = (ViewGroup.MarginLayoutParams) OrderPrice.getLayoutParams();
                                            priceParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OrderPrice.setLayoutParams(priceParams);

                                            // Save requires a name of at least 7 characters, a
                                            // text of at least 25 characters and a city other than
                                            // the placeholder. Category and price are not checked.
                                            // On a failed check the builder-made button still
                                            // closes the dialog.
                                            dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if(!isOnline()){
                                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        if (OffersName.getText().toString().length() < 7) {
                                                            Toast.makeText(getApplicationContext(), "Введено некорректное название!", Toast.LENGTH_SHORT).show();
                                                        } else if (OffersText.getText().toString().length() < 25) {
                                                            Toast.makeText(getApplicationContext(), "Слишком короткое описание!", Toast.LENGTH_SHORT).show();
                                                        } else if (spinCity.getSelectedItemPosition() == 0) {
                                                            Toast.makeText(getApplicationContext(), "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // Form values are copied into fields before
                                                            // SendTypeReq is set and the task starts, because
                                                            // ReqEditOrder takes no arguments.
                                                            NewOrderName = OffersName.getText().toString();
                                                            NewOrderText = OffersText.getText().toString();

                                                            // Spinner positions are stored as the city and
                                                            // category numbers.
                                                            NewOrderCity = spinCity.getSelectedItemPosition();
                                                            NewOrderSpec = OffersSpecSpin.getSelectedItemPosition();
                                                            NewOrderPrice = OrderPrice.getText().toString();
                                                            SendTypeReq=3;

                                                            ReqEditOrder ET = new ReqEditOrder();
                                                            ET.execute();
                                                        }
                                                    }
                                                }
                                            });
                                            dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            });
                                            // Keeps the shown dialog so the photo buttons inside
                                            // it can close it.
                                            alertShowphotolist=dialog.show();

                                            // The upload button copies the current form into the
                                            // NewOrder* fields, sets NeedLoadPhoto and sends the
                                            // same SendTypeReq 3 request as Save. This path skips
                                            // Save's length and city checks.
                                            SelectPhoto.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if(!isOnline()){
                                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        alertShowphotolist.dismiss();
                                                        NewOrderName = OffersName.getText().toString();
                                                        NewOrderText = OffersText.getText().toString();
                                                        NewOrderCity = spinCity.getSelectedItemPosition();
                                                        NewOrderSpec = OffersSpecSpin.getSelectedItemPosition();
                                                        NewOrderPrice = OrderPrice.getText().toString();
                                                        NeedLoadPhoto=true;

                                                        SendTypeReq = 3;
                                                        ReqEditOrder ET = new ReqEditOrder();
                                                        ET.execute();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    // When the order is not editable, only the close link remains
                                    // in the settings row.
                                    SettOrderLinks.removeView(EditOrder);
                                }

                                // Closing asks for confirmation first, and the connectivity check
                                // runs before the confirmation dialog is built.
                                CloseOrder.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(!isOnline()){
                                            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                        }else {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Закрыть заказ");
                                            dialog.setMessage("Вы уверены? Восстановить заказ будет невозможно.");
                                            dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // In this position CloseOrder names the task class,
                                                    // not the TextView field of the same name. Java
                                                    // resolves the identifier as a type here.
                                                    CloseOrder actionUser = new CloseOrder();
                                                    actionUser.execute();
                                                }
                                            });
                                            dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            dialog.show();
                                        }
                                    }
                                });
                            }else{
                                // An author whose order is no longer open sees no settings links
                                // at all.
                                SettingOrder.setVisibility(View.GONE);
                            }
                        }

                        // Both the avatar and the name open the author's profile. The handlers
                        // read OrderUserID and UserNick when tapped.
                        UserPhotoIcoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(FullOrder.this, profile.class);
                                intent.putExtra("SelectUser",OrderUserID);
                                intent.putExtra("SelectUserNick",UserNick);
                                startActivity(intent);
                            }
                        });
                        UserNameView.setText(userName);
                        UserNameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(FullOrder.this, profile.class);
                                intent.putExtra("SelectUser",OrderUserID);
                                intent.putExtra("SelectUserNick",UserNick);
                                startActivity(intent);
                            }
                        });

                        // The status banner covers 0, 1 and 2 only. Any other value leaves the
                        // layout's own text and color.
                        if(StatusOrder==1){
                            OrderEndView.setText("Заказ актуален");
                            endDateBody.setBackgroundColor(Color.parseColor("#b1e2b1"));
                        }else if(StatusOrder==2){
                            OrderEndView.setText("Исполнитель найден");
                            endDateBody.setBackgroundColor(Color.parseColor("#efddda"));
                        }else if(StatusOrder==0){
                            OrderEndView.setText("Заказ отменен");
                            endDateBody.setBackgroundColor(Color.parseColor("#efddda"));
                        }

                        // No comments, or the "0" marker, means nothing is added to CommPlace, but
                        // CheckLoadComm is still set so the block counts as handled.
                        if(CommNumRes==0){
                            CheckLoadComm=true;
                        }else{
                            if(CommCont.equals("0")){
                                CheckLoadComm=true;
                            }else {
                                // A parse error in the comment block is caught separately, so the
                                // order details above stay on screen and only a toast is shown.
                                try {
                                    final JSONObject jsonCommA = new JSONObject(CommCont);
                                    int CommNum = jsonCommA.length();

                                    // Avatar bookkeeping is cleared and the arrays are replaced
                                    // before the loop, so slot numbers for this page start again
                                    // at 0.
                                    MaxselNumLoad=0;
                                    selNumPostLoad=0;
                                    ArrPostContLoad=null;
                                    ArrIDPost=null;

                                    // 25 slots. The first page fills at most 10 of them, because
                                    // an 11th entry is cut off just below.
                                    ArrPostContLoad=new String[25];
                                    ArrIDPost=new int[25];

                                    CommPageNow=1;

                                    // The server sends one extra comment when more pages exist
                                    if(CommNum==11){
                                        CommNum=10;
                                        HaveMoreComments=true;
                                    }

                                    // Every comment is added to this detached layout first. The
                                    // layout is attached to CommPlace only after the loop, in one
                                    // step.
                                    LinearLayout FullOrderBodyT = new LinearLayout(FullOrder.this);
                                    FullOrderBodyT.setOrientation(LinearLayout.VERTICAL);

                                    for (int i = 0; i < CommNum; i++) {

                                        // Keys run Comm0, Comm1, and so on, and each value is
                                        // itself a JSON string. Any missing field throws and ends
                                        // the whole comment block.
                                        JSONObject jsonObjCommID = new JSONObject(jsonCommA.getString("Comm"+i));
                                        final int CommIDResFin = jsonObjCommID.getInt("CommID");
                                        final String finalCommTextRes = jsonObjCommID.getString("CommText");
                                        final String SelectServiceNick = jsonObjCommID.getString("CommNick");
                                        final String SelectServiceName = jsonObjCommID.getString("CommName");
                                        final int SelectServiceID = jsonObjCommID.getInt("CommUserID");
                                        final int SelectServiceType = jsonObjCommID.getInt("user_type");
                                        final String CommPhotoResFin = jsonObjCommID.getString("CommPhoto");
                                        final String CommDateResFin = jsonObjCommID.getString("CommDate");
                                        final int CommEditable=jsonObjCommID.getInt("Editable");

                                        // The outer box has a grey background and the inner box a
                                        // white background. The inner box gets a 1dp margin
                                        // further down, so the grey shows through as a 1dp border.
                                        final LinearLayout CommBodyT = new LinearLayout(FullOrder.this);
                                        CommBodyT.setBackgroundColor(Color.parseColor("#cad7e2"));
                                        CommBodyT.setOrientation(LinearLayout.HORIZONTAL);

                                        final LinearLayout CommBodyT2 = new LinearLayout(FullOrder.this);
                                        CommBodyT2.setBackgroundColor(Color.parseColor("#ffffff"));
                                        CommBodyT2.setOrientation(LinearLayout.HORIZONTAL);

                                        LinearLayout CommBodyLeftE = new LinearLayout(FullOrder.this);
                                        CommBodyLeftE.setBackgroundColor(Color.parseColor("#ffffff"));
                                        CommBodyLeftE.setOrientation(LinearLayout.VERTICAL);
                                        CommBodyLeftE.setGravity(Gravity.TOP);

                                        LinearLayout CommBodyRightE = new LinearLayout(FullOrder.this);
                                        CommBodyRightE.setOrientation(LinearLayout.VERTICAL);

                                        // The commenter's name opens that commenter's profile,
                                        // using the id and nick captured for this comment.
                                        final TextView PostUserView = new TextView(FullOrder.this);
                                        PostUserView.setTextColor(Color.parseColor("#206fae"));
                                        PostUserView.setTextSize(15);
                                        PostUserView.setText(SelectServiceName);
                                        PostUserView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(FullOrder.this, profile.class);
                                                intent.putExtra("SelectUser",SelectServiceID);
                                                intent.putExtra("SelectUserNick",SelectServiceNick);
                                                startActivity(intent);
                                            }
                                        });

                                        final TextView PostTextView = new TextView(FullOrder.this);
                                        PostTextView.setTextSize(15);
                                        PostTextView.setTextColor(Color.parseColor("#2e2e2e"));
                                        PostTextView.setTextIsSelectable(true);
                                        PostTextView.setText(finalCommTextRes);

                                        // Always created, but attached in only one of four cases.
                                        // (a) The author, on an open order, sees "choose
                                        // performer" under another account's comment whose type is
                                        // above 1. (b) In state 2, the author sees "leave
                                        // feedback" under the chosen performer's comment while the
                                        // author side is still unsent (0 or 1). (c) The chosen
                                        // performer sees a plain label under their own comment.
                                        // (d) The author sees "published" once the author side is
                                        // sent (2 or 3).
                                        final TextView PostSelectUser = new TextView(FullOrder.this);
                                        // Case (a). Only comments from accounts whose type is
                                        // above 1 can be picked, and the author's own comments are
                                        // excluded.
                                        if(MyUserID!=SelectServiceID && StatusOrder==1 && MyUserID==OrderUserID && SelectServiceType>1){
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Выбрать исполнителя");
                                            PostSelectUser.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                    dialog.setTitle("Выбрать исполнителя");
                                                    // The choice is confirmed first and cannot be
                                                    // changed afterwards.
                                                    dialog.setMessage("Вы уверены? Изменить выбор будет невозможно.");
                                                    dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if(!isOnline()){
                                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                            }else {
                                                                // The performer is sent as this comment's id, not
                                                                // the commenter's user id, and the connectivity
                                                                // check runs only after confirmation.
                                                                SelCommIDforDo = CommIDResFin;
                                                                SelArtist actionUser = new SelArtist();
                                                                actionUser.execute();
                                                            }
                                                        }
                                                    });
                                                    dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==0 || GetFeedback==1)){
                                            // Case (b). The feedback dialog matches the
                                            // performer-side one in layout and checks, but the
                                            // resulting feedback targets the chosen performer.
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Оставить отзыв");
                                            PostSelectUser.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if(!isOnline()){
                                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        if (MyUserID > 0) {
                                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            dialog.setTitle("Новый отзыв");

                                                            ScrollView scrollView = new ScrollView(FullOrder.this);

                                                            LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                                            myLayout.setOrientation(LinearLayout.VERTICAL);
                                                            myLayout.setFocusable(true);
                                                            myLayout.setFocusableInTouchMode(true);

                                                            TextView OffersTextText = new TextView(FullOrder.this);
                                                            OffersTextText.setTextColor(Color.parseColor("#95a8ac"));
                                                            OffersTextText.setTextSize(14);
                                                            OffersTextText.setGravity(Gravity.LEFT);
                                                            OffersTextText.setText("Текст отзыва:");

                                                            final EditText OffersText = new EditText(FullOrder.this);
                                                            OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                            OffersText.setSingleLine(false);
                                                            OffersText.setTextSize(14);
                                                            OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                            OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                            OffersText.setHint("Текст отзыва..");
                                                            OffersText.setBackgroundResource(R.drawable.borderform);
                                                            int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                            OffersText.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);

                                                            TextView typeFeed = new TextView(FullOrder.this);
                                                            typeFeed.setTextColor(Color.parseColor("#95a8ac"));
                                                            typeFeed.setTextSize(14);
                                                            typeFeed.setGravity(Gravity.LEFT);
                                                            typeFeed.setText("Вид отзыва:");

                                                            Spinner SpinTypeFeed = new Spinner(FullOrder.this);
                                                            SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);

                                                            List<String> listData = new ArrayList<>();
                                                            listData.add("Вид отзыва");
                                                            listData.add("Хороший");
                                                            listData.add("Плохой");
                                                            ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, listData);
                                                            adapterSelect.setDropDownViewResource(R.layout.spinneropen);
                                                            SpinTypeFeed.setAdapter(adapterSelect);

                                                            myLayout.addView(OffersTextText);
                                                            myLayout.addView(OffersText);
                                                            myLayout.addView(typeFeed);
                                                            myLayout.addView(SpinTypeFeed);

                                                            scrollView.addView(myLayout);
                                                            dialog.setView(scrollView);

                                                            ViewGroup.MarginLayoutParams FeedbackThemelParams = (ViewGroup.MarginLayoutParams) OffersTextText.getLayoutParams();
                                                            // Margin sizes for this dialog: ValMarginDop5 holds
                                                            // 10dp and ValMarginDop10 holds 5dp.
                                                            int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                            int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                            int ValMarginDop15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                            int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                            FeedbackThemelParams.setMargins(ValMarginDop15, ValMarginDop, ValMarginDop15, 0);
                                                            OffersTextText.setLayoutParams(FeedbackThemelParams);

                                                            ViewGroup.MarginLayoutParams FeedbackTextParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                            FeedbackTextParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                            OffersText.setLayoutParams(FeedbackTextParams);

                                                            ViewGroup.MarginLayoutParams FeedbackThemelParams2 = (ViewGroup.MarginLayoutParams) typeFeed.getLayoutParams();
                                                            FeedbackThemelParams2.setMargins(ValMarginDop15, ValMarginDop5, ValMarginDop15, 0);
                                                            typeFeed.setLayoutParams(FeedbackThemelParams2);

                                                            ViewGroup.MarginLayoutParams FeedbackTextParams2 = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                            FeedbackTextParams2.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                            SpinTypeFeed.setLayoutParams(FeedbackTextParams2);

                                                            dialog.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Same rules as the performer-side dialog: at least
                                                                    // 10 characters and a feedback kind other than the
                                                                    // placeholder.
                                                                    if (OffersText.getText().toString().length() < 10) {
                                                                        Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                                    } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                                        Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        // partype 3, with artist_id as the target, marks
                                                                        // this as feedback from the author about the
                                                                        // performer.
                                                                        partype = 3;

                                                                        FeedBacktoUserID = artist_id;
                                                                        feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                                        FeedTextCont = OffersText.getText().toString();

                                                                        SendNewFeedback actionUser = new SendNewFeedback();
                                                                        actionUser.execute();
                                                                    }

                                                                }
                                                            });
                                                            dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            });
                                                            dialog.show();
                                                        } else {
                                                            Intent intent = new Intent(FullOrder.this, signin.class);
                                                            startActivity(intent);
                                                        }
                                                    }
                                                }
                                            });
                                        }else if(MyUserID==SelectServiceID && StatusOrder==2 && SelectServiceID==artist_id && artist_id>0){
                                            // Case (c). A plain label with no click handler, shown
                                            // to the chosen performer under their own comment.
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Вас выбрали исполнителем.");
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==2 || GetFeedback==3)){
                                            // Case (d). A plain label shown once the author's
                                            // feedback is already sent.
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Ваш отзыв опубликован");
                                        }
                                        LinearLayout CommBodyDate = new LinearLayout(FullOrder.this);
                                        CommBodyDate.setOrientation(LinearLayout.HORIZONTAL);

                                        final TextView PostDateView = new TextView(FullOrder.this);
                                        PostDateView.setTextColor(Color.parseColor("#a2a2a2"));
                                        PostDateView.setTextSize(14);
                                        PostDateView.setText(CommDateResFin);

                                        // The avatar view is not filled in this loop. Its view id
                                        // and photo name are recorded at the same index of
                                        // ArrIDPost and ArrPostContLoad.
                                        ImageView PhotoInfoCol = new ImageView(FullOrder.this);
                                        // The view id is set to the running slot number, so the id
                                        // stored in ArrIDPost equals its index. Example: the third
                                        // comment gets id 2 and slot 2.
                                        PhotoInfoCol.setId(selNumPostLoad);

                                        ArrIDPost[selNumPostLoad] = PhotoInfoCol.getId();

                                        // An empty photo name is stored as "0", so every recorded
                                        // slot holds either a file name or that marker.
                                        if (CommPhotoResFin.equals("")) {
                                            ArrPostContLoad[selNumPostLoad] = "0";
                                        } else {
                                            ArrPostContLoad[selNumPostLoad] = CommPhotoResFin;
                                        }
                                        selNumPostLoad++;
                                        MaxselNumLoad++;

                                        // Tapping the avatar opens the commenter's profile, the
                                        // same target as tapping the name.
                                        PhotoInfoCol.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(FullOrder.this, profile.class);
                                                intent.putExtra("SelectUser",SelectServiceID);
                                                intent.putExtra("SelectUserNick",SelectServiceNick);
                                                startActivity(intent);
                                            }
                                        });

                                        CommBodyLeftE.addView(PhotoInfoCol);

                                        CommBodyT2.addView(CommBodyLeftE);

                                        CommBodyRightE.addView(PostUserView);
                                        CommBodyRightE.addView(PostTextView);
                                        // These four conditions must match the ones used when
                                        // PostSelectUser was filled. Only an attached view has
                                        // layout params, and the margin code below relies on the
                                        // same conditions.
                                        if(MyUserID!=SelectServiceID && StatusOrder==1 && MyUserID==OrderUserID && SelectServiceType>1){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==0 || GetFeedback==1)){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }else if(MyUserID==SelectServiceID && StatusOrder==2 && SelectServiceID==artist_id && artist_id>0){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==2 || GetFeedback==3)){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }

                                        // All four link views are created for every comment, but
                                        // only those that pass the checks below are configured and
                                        // attached.
                                        final TextView PostReply=new TextView(FullOrder.this);
                                        final TextView PostComplaint = new TextView(FullOrder.this);
                                        final TextView PostEditComment = new TextView(FullOrder.this);
                                        final TextView PostDelComment = new TextView(FullOrder.this);

                                        // The author of a comment can edit or delete it while the
                                        // comment is editable and the order is open. Everyone else
                                        // gets reply and complaint links instead.
                                        if (MyUserID == SelectServiceID) {
                                            if(CommEditable==1 && StatusOrder==1){

                                                PostEditComment.setTextColor(Color.parseColor("#206fae"));
                                                PostEditComment.setTextSize(14);
                                                PostEditComment.setText("Изменить");
                                                PostEditComment.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                        dialog.setTitle("Изменить комментарий");

                                                        ScrollView scrollView = new ScrollView(FullOrder.this);

                                                        LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                                        myLayout.setOrientation(LinearLayout.VERTICAL);
                                                        myLayout.setFocusable(true);
                                                        myLayout.setFocusableInTouchMode(true);

                                                        final EditText commformedit = new EditText(FullOrder.this);
                                                        // A single-line field, so an edited comment cannot
                                                        // keep line breaks typed into it.
                                                        commformedit.setSingleLine(true);
                                                        commformedit.setTextSize(15);
                                                        commformedit.setBackgroundResource(R.drawable.borderform);
                                                        int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                        commformedit.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                                        commformedit.setHint("Текст комментария..");
                                                        commformedit.setText(finalCommTextRes);
                                                        // Set to the original text when the dialog opens.
                                                        // Save replaces it only when the new text passes its
                                                        // checks.
                                                        EditCommTextVal=finalCommTextRes;
                                                        myLayout.addView(commformedit);

                                                        scrollView.addView(myLayout);
                                                        dialog.setView(scrollView);

                                                        ViewGroup.MarginLayoutParams commformParams = (ViewGroup.MarginLayoutParams) commformedit.getLayoutParams();
                                                        int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                        int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                        commformParams.setMargins(ValMarginDop, ValMarginDop2, ValMarginDop, 0);
                                                        commformedit.setLayoutParams(commformParams);

                                                        dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Text under 3 characters is rejected with a toast.
                                                                // Text identical to the original sends nothing and
                                                                // the dialog simply closes. Only a real change sets
                                                                // CommPageType 2 and starts SendComment.
                                                                if (commformedit.getText().toString().length() < 3) {
                                                                    Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();
                                                                }else if(!commformedit.getText().toString().equals(finalCommTextRes)){
                                                                    EditCommTextVal=commformedit.getText().toString();
                                                                    SelCommIDforDo = CommIDResFin;
                                                                    CommPageType=2;
                                                                    SendComment actionUser = new SendComment();
                                                                    actionUser.execute();
                                                                }
                                                            }
                                                        });
                                                        dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });

                                                // Deletion is confirmed in a second dialog. Only
                                                // then are the comment id and CommPageType 3 set and
                                                // SendComment started.
                                                PostDelComment.setTextColor(Color.parseColor("#bc0f0f"));
                                                PostDelComment.setTextSize(14);
                                                PostDelComment.setText("Удалить");
                                                PostDelComment.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                        dialog.setTitle("Удалить комментарий");
                                                        dialog.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                                        dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                SelCommIDforDo = CommIDResFin;
                                                                CommPageType=3;
                                                                SendComment actionUser = new SendComment();
                                                                actionUser.execute();
                                                            }
                                                        });
                                                        dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        }else{
                                            // Reply is offered only to a signed-in user on an open
                                            // order.
                                            if (MyUserID>0 && StatusOrder==1) {
                                                PostReply.setTextColor(Color.parseColor("#206fae"));
                                                PostReply.setTextSize(14);
                                                PostReply.setText("Ответить");
                                                PostReply.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Stores the commenter's user id, then prefills the
                                                        // form with their name and a comma. The scroll,
                                                        // focus and keyboard steps bring the form into view,
                                                        // ready for typing.
                                                        SelectCommID = SelectServiceID;
                                                        FormForComment.setText(SelectServiceName + ", ");
                                                        ScrollFullOrder.fullScroll(View.FOCUS_DOWN);
                                                        FormForComment.requestFocus(0);
                                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.showSoftInput(FormForComment, 0);
                                                    }
                                                });
                                            }

                                            // The complaint link is shown under every comment by
                                            // another account, including to signed-out users.
                                            PostComplaint.setTextColor(Color.parseColor("#bc0f0f"));
                                            PostComplaint.setTextSize(14);
                                            PostComplaint.setText("Жалоба");

                                            final int FinIDComment = CommIDResFin;
                                            PostComplaint.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Opens a sending app through ACTION_SEND,
                                                    // with the comment id in the subject so the message
                                                    // identifies the comment.
                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                    i.setType("text/plain");
                                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@service.example"});
                                                    i.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #" + Integer.toString(FinIDComment));
                                                    i.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                                                    startActivity(i);
                                                }
                                            });
                                        }

                                        // Date row order: the date first, then edit and delete for
                                        // one's own comment, or reply (when allowed) and complaint
                                        // for others. The attach conditions mirror the ones used
                                        // when the links were configured.
                                        CommBodyDate.addView(PostDateView);
                                        if (MyUserID == SelectServiceID) {
                                            if(CommEditable==1 && StatusOrder==1) {
                                                CommBodyDate.addView(PostEditComment);
                                                CommBodyDate.addView(PostDelComment);
                                            }
                                        } else {
                                            if (MyUserID>0 && StatusOrder==1) {
                                                CommBodyDate.addView(PostReply);
                                            }
                                            CommBodyDate.addView(PostComplaint);
                                        }

                                        CommBodyRightE.addView(CommBodyDate);
                                        CommBodyT2.addView(CommBodyRightE);
                                        CommBodyT.addView(CommBodyT2);
                                        FullOrderBodyT.addView(CommBodyT);

                                        // Sizes and margins are set only after every view of this
                                        // comment has been attached, since the parents create the
                                        // layout params during addView.
                                        ViewGroup.LayoutParams lp2 = CommBodyT.getLayoutParams();
                                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        CommBodyT.setLayoutParams(lp2);
                                        ViewGroup.MarginLayoutParams CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyT.getLayoutParams();
                                        // 5dp gap between comments. The same value doubled later
                                        // sets the spacing between the links in the date row.
                                        int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(0, ValMarginDop, 0, 0);
                                        CommBodyT.setLayoutParams(CommPostParams);

                                        lp2 = CommBodyT2.getLayoutParams();
                                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        CommBodyT2.setLayoutParams(lp2);
                                        CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyT2.getLayoutParams();
                                        // 1dp margin on every side of the white inner box, which
                                        // forms the grey border.
                                        int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(ValMarginDop2, ValMarginDop2, ValMarginDop2, ValMarginDop2);
                                        CommBodyT2.setLayoutParams(CommPostParams);

                                        lp2 = CommBodyLeftE.getLayoutParams();
                                        // The avatar column is a 65dp square with a 7dp margin
                                        // above and below. The 60dp avatar inside it gets a 7dp
                                        // left margin.
                                        int ValPadDop65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                        lp2.width = ValPadDop65;
                                        lp2.height = ValPadDop65;
                                        CommBodyLeftE.setLayoutParams(lp2);
                                        CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyLeftE.getLayoutParams();
                                        ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(0, ValMarginDop2, 0, ValMarginDop2);
                                        CommBodyLeftE.setLayoutParams(CommPostParams);

                                        lp2 = PhotoInfoCol.getLayoutParams();
                                        int ValPadDop60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                        lp2.width = ValPadDop60;
                                        lp2.height = ValPadDop60;

                                        PhotoInfoCol.setLayoutParams(lp2);
                                        CommPostParams = (ViewGroup.MarginLayoutParams) PhotoInfoCol.getLayoutParams();
                                        CommPostParams.setMargins(ValMarginDop2, 0, 0, 0);
                                        PhotoInfoCol.setLayoutParams(CommPostParams);

                                        lp2 = CommBodyRightE.getLayoutParams();
                                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        CommBodyRightE.setLayoutParams(lp2);

                                        CommPostParams = (ViewGroup.MarginLayoutParams) PostUserView.getLayoutParams();
                                        int ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(ValMarginDop3, ValMarginDop2, ValMarginDop3, 0);
                                        PostUserView.setLayoutParams(CommPostParams);

                                        CommPostParams = (ViewGroup.MarginLayoutParams) PostTextView.getLayoutParams();
                                        ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                        int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                        PostTextView.setLayoutParams(CommPostParams);

                                        // Same four cases as before. PostSelectUser has layout
                                        // params only in these cases, so the conditions must stay
                                        // in sync with the earlier ones or getLayoutParams returns
                                        // null.
                                        if(MyUserID!=SelectServiceID && StatusOrder==1 && MyUserID==OrderUserID && SelectServiceType>1){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==0 || GetFeedback==1)){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }else if(MyUserID==SelectServiceID && StatusOrder==2 && SelectServiceID==artist_id && artist_id>0){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==2 || GetFeedback==3)){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }

                                        // ValMarginDop3 (8dp) and ValMarginDop5 (4dp) are set
                                        // above regardless of branch, so the date row always gets
                                        // them.
                                        CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyDate.getLayoutParams();
                                        CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, ValMarginDop3);
                                        CommBodyDate.setLayoutParams(CommPostParams);

                                        if (MyUserID == SelectServiceID) {
                                            if(CommEditable==1 && StatusOrder==1) {
                                                CommPostParams = (ViewGroup.MarginLayoutParams) PostEditComment.getLayoutParams();
                                                // The gap before each link is twice the 5dp pixel
                                                // value, taken after truncation. Example at density
                                                // 1.5: 5dp truncates to 7px, so the gap is 14px, not
                                                // the 15px that 10dp would give.
                                                CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                                PostEditComment.setLayoutParams(CommPostParams);

                                                CommPostParams = (ViewGroup.MarginLayoutParams) PostDelComment.getLayoutParams();
                                                CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                                PostDelComment.setLayoutParams(CommPostParams);
                                            }
                                        } else {
                                            if (MyUserID>0 && StatusOrder==1) {
                                                CommPostParams = (ViewGroup.MarginLayoutParams) PostReply.getLayoutParams();
                                                CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                                PostReply.setLayoutParams(CommPostParams);
                                            }
                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostComplaint.getLayoutParams();
                                            CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                            PostComplaint.setLayoutParams(CommPostParams);
                                        }
                                    }
                                    // Set only after the whole page has been built without a parse
                                    // error.
                                    CheckLoadComm=true;

                                    // The finished page is attached in one step, then an empty
                                    // message with code 0 is sent to myHandler.
                                    CommPlace.addView(FullOrderBodyT);
                                    myHandler.sendEmptyMessage(0);
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // Only open orders accept new comments. For any other status, the form row
                        // is swapped for a notice.
                        if(StatusOrder==1){
                            SendNewComm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A signed-out user is sent to the signin screen instead of
                                    // having the comment checked.
                                    if(MyUserID>0){
                                        if(FormForComment.getText().toString().length()<3){
                                            Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();
                                        }else{
                                            // CommPageType 1 selects sending a new comment. The
                                            // text itself is left in FormForComment for the task
                                            // to read.
                                            CommPageType=1;
                                            SendComment actionUser = new SendComment();
                                            actionUser.execute();
                                        }
                                    }else{
                                        Intent intent = new Intent(FullOrder.this, signin.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }else{
                            // The notice is added to FullOrderPage and the comment row is removed
                            // from it, so the form cannot be reached on a closed or cancelled
                            // order.
                            TextView OrderTextNoActual = new TextView(FullOrder.this);
                            OrderTextNoActual.setText("Заказ больше нельзя комментировать.");
                            OrderTextNoActual.setTextSize(14);
                            OrderTextNoActual.setTextColor(Color.parseColor("#8a8c8a"));
                            OrderTextNoActual.setGravity(Gravity.CENTER_HORIZONTAL);
                            FullOrderPage.addView(OrderTextNoActual);
                            FullOrderPage.removeView(newcomment);
                            ViewGroup.MarginLayoutParams ProfileParamsR2 = (ViewGroup.MarginLayoutParams) OrderTextNoActual.getLayoutParams();
                            int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            ProfileParamsR2.setMargins(0, ValMarginDop10, 0, ValMarginDop10);
                            OrderTextNoActual.setLayoutParams(ProfileParamsR2);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

}
