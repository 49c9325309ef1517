/*
 * An information screen with three links that open server pages in the browser, and a navigation
 * drawer whose header shows the session stored in the "UserInfo" preferences. onCreate reads the
 * stored user id and fills the header with photo, nick, name and unread counts, wiring the message
 * and event shortcuts; for an offline guest it removes the user bar instead. When the device is
 * online, onCreate also starts CheckVersion. That task posts the app version, plus credentials if
 * signed in, and applies the reply on the UI thread: it may open the update screen, refresh the
 * stored profile, or wipe the session and open sign-in. onRestart re-reads the preferences and
 * redraws the header, and it reopens the screen when a guest signed in while away.
 */
package ru.bravidor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyUserID of zero stands for a guest; the onCreate branches test this field rather than the
 * preferences, while onRestart and CheckVersion read the preferences again.
 */
public class about extends AppCompatActivity {
    Toolbar toolbar;
    DrawerLayout drawer;
    View headerview;
    /**
     * Used only for getVersion() when building the request body; linkServer is read statically
     * from the class.
     */
    SettingsController SettingsModel;

    NavigationView navigationView;
    int UserType = 0;
    /**
     * Set from the UserID preference in onCreate and refreshed in onRestart; a value above zero is
     * what every header branch treats as signed in.
     */
    int MyUserID = 0;
    /**
     * Name of the private preferences file that holds the session, the unread counters and the
     * search drafts; CheckVersion writes to the same file.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    private SharedPreferences uInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("О нас");

        TextView topolice = (TextView) findViewById(R.id.topolice);
        topolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address is linkServer with "policy" appended directly; no separator is
                // added here, and the same holds for "rules" and "photos/".
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer+"policy"));
                startActivity(browserIntent);
            }
        });
        TextView torules = (TextView) findViewById(R.id.torules);
        torules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer+"rules"));
                startActivity(browserIntent);
            }
        });
        TextView sitelink = (TextView) findViewById(R.id.siteLink);
        sitelink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer));
                startActivity(browserIntent);
            }
        });

        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        SettingsModel = new SettingsController();

        // Only a stored UserID above zero counts as a session. A missing key (default 0) or a
        // negative value is treated as a guest, and both fields are zeroed.
        if(uInfo.getInt("UserID", 0)>0){
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType", 0);
        }else{
            MyUserID = 0;
            UserType = 0;
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button, and syncState makes the
        // button's indicator match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Header index 0 holds the photo, name lines, unread counters and the user bar that later
        // branches fill in or remove.
        headerview = navigationView.getHeaderView(0);

        if (MyUserID > 0) {
            LinearLayout PhotoBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhotoView = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // The photo is fetched only when online and a UserPhotoID above zero is stored; online
            // with no photo id leaves the layout's image as it is, while offline shows the
            // placeholder and a different border colour.
            if (isOnline()) {
                if (uInfo.getInt("UserPhotoID", 0) > 0) {
                    PhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    // Picasso shows nophoto while the stored file name is loaded from the server's
                    // photos path into the header image.
                    Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhotoView);
                }
            } else {
                UserPhotoView.setImageResource(R.drawable.nophoto);
                PhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            ((TextView) headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", ""));
            ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", ""));
        }

        // Computed once so the header branch and the version check below agree on the same network
        // state.
        boolean online = isOnline();
        // Signed-in users pass in any network state, but guests pass only when offline. An online
        // guest keeps the user bar here; it is removed only if the CheckVersion reply carries
        // status 1.
        if (!online || MyUserID > 0) {
            if(MyUserID > 0){
                // Only counts above zero change the icon and label. For example, NewMessages 3
                // gives the label "Сообщения +3" in the darker text colour at size 11.
                if(uInfo.getInt("NewMessages", 0)>0){
                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                    TextView tv1 = (TextView) headerview.findViewById(R.id.navmessagetext);
                    tv1.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                    tv1.setTextColor(Color.parseColor("#203f4c"));
                    tv1.setTextSize(11);
                }
                if(uInfo.getInt("NewEvents", 0)>0){
                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                    TextView tv2 = (TextView) headerview.findViewById(R.id.naveventtext);
                    tv2.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                    tv2.setTextColor(Color.parseColor("#203f4c"));
                    tv2.setTextSize(11);
                }
                GridLayout GLMessages = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout GLEvents = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                // The listener runs only on a later tap, after inflateMenu below has filled the
                // menu, so getItem(0..2) finds three items. It clears the checks, closes the
                // drawer, empties the toolbar menu and opens messages.
                GLMessages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        Intent intent = new Intent(about.this, messages.class);
                        startActivity(intent);
                    }
                });

                GLEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        Intent intent = new Intent(about.this, events.class);
                        startActivity(intent);
                    }
                });
            }else{
                // The null check turns this into a no-op when either view is absent, which
                // includes a second call after the bar was already removed.
                LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if(MainNavigBody != null && UserBarNav != null){
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        }
        // Without a network the request is not even attempted, so the header keeps what the stored
        // preferences gave it.
        if (online) {
            new CheckVersion().execute();
        }

        // The click reads MyUserID at tap time, so a value changed by onRestart decides between
        // the profile screen and sign-in.
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawers();
                if(MyUserID > 0){
                    Intent intent = new Intent(about.this, profile.class);
                    // The profile screen receives the own id and nick under SelectUser and
                    // SelectUserNick.
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick",uInfo.getString("UserNick", ""));
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(about.this, signin.class);
                    startActivity(intent);
                }
            }
        });

        // The menu is inflated here, so every later getItem(0..2) call relies on it having at
        // least three items; item 2 is checked as the current screen.
        navigationView.inflateMenu(R.menu.menu_clients);
        navigationView.getMenu().getItem(2).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // All three checks are cleared first. Returning true then lets NavigationView show
                // the tapped item as selected.
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);
                drawer.closeDrawers();
                toolbar.getMenu().clear();
                // Only orders and services start another activity; any other id, including this
                // screen's, just closes the drawer.
                switch(item.getItemId())
                {
                    case R.id.orders:
                        Intent intent = new Intent(about.this, orders.class);
                        startActivity(intent);
                        break;
                    case R.id.services:
                        Intent intent2 = new Intent(about.this, main.class);
                        startActivity(intent2);
                        break;
                }
                return true;
            }
        });

    }
    /**
     * Returns false when there is no active network. "Connecting" also counts as online, so a true
     * result does not guarantee the request gets through; in that case CheckVersion leaves
     * resultString null.
     */
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs when the user returns from a screen this one started, such as sign-in or profile. The
     * preferences may have changed meanwhile, so the header is rebuilt from them.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Unlike onCreate, no item is left checked after returning.
        navigationView.getMenu().getItem(0).setChecked(false);
        navigationView.getMenu().getItem(1).setChecked(false);
        navigationView.getMenu().getItem(2).setChecked(false);

        headerview = navigationView.getHeaderView(0);

        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            // Restarting with the same intent rebuilds the screen through onCreate with the new
            // session; the return keeps the finishing instance from touching its header.
            startActivity(getIntent());
            return;
        }
        // A screen created for a signed-in user is repainted from the current preferences. If the
        // session ended meanwhile, MyUserID drops to zero and the header shows whatever the
        // cleared preferences now hold.
        if (MyUserID > 0) {
            if(uInfo.getInt("UserID", 0)>0){
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            }else{
                MyUserID = 0;
                UserType = 0;
            }
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            LinearLayout PhotoBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhotoView = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // Unlike onCreate there is no network test here, so Picasso is asked to load whenever
            // a photo id is stored.
            if (uInfo.getInt("UserPhotoID", 0) > 0) {
                PhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhotoView);
            } else {
                UserPhotoView.setImageResource(R.drawable.nophoto);
                PhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            ((TextView) headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", ""));
            ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", ""));

            // Only positive counts change the icon and label; a zero count leaves them as they
            // were drawn before.
            if(uInfo.getInt("NewMessages", 0)>0){
                ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                TextView tv1 = (TextView) headerview.findViewById(R.id.navmessagetext);
                tv1.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                tv1.setTextColor(Color.parseColor("#203f4c"));
                tv1.setTextSize(11);
            }
            if(uInfo.getInt("NewEvents", 0)>0){
                ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                TextView tv2 = (TextView) headerview.findViewById(R.id.naveventtext);
                tv2.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                tv2.setTextColor(Color.parseColor("#203f4c"));
                tv2.setTextSize(11);
            }

            GridLayout GLMessages = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
            GridLayout GLEvents = (GridLayout) headerview.findViewById(R.id.toeventsnav);

            // Setting these listeners replaces any that onCreate attached to the same views.
            GLMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationView.getMenu().getItem(0).setChecked(false);
                    navigationView.getMenu().getItem(1).setChecked(false);
                    navigationView.getMenu().getItem(2).setChecked(false);
                    drawer.closeDrawers();
                    toolbar.getMenu().clear();
                    Intent intent = new Intent(about.this, messages.class);
                    startActivity(intent);
                }
            });

            GLEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationView.getMenu().getItem(0).setChecked(false);
                    navigationView.getMenu().getItem(1).setChecked(false);
                    navigationView.getMenu().getItem(2).setChecked(false);
                    drawer.closeDrawers();
                    toolbar.getMenu().clear();
                    Intent intent = new Intent(about.this, events.class);
                    startActivity(intent);
                }
            });
        }else{
            // Still a guest: the user bar is removed, which does nothing if onCreate already
            // removed it.
            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
            if(MainNavigBody != null && UserBarNav != null){
                MainNavigBody.removeView(UserBarNav);
            }
        }
    }

    /**
     * The fields carry data between the background request and the UI-thread handler. resultString
     * stays null after any exception or a non-200 status, and onPostExecute then does nothing.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, taking a snapshot of the stored counters.
            OldEvents   = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            URL url = null;
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                url = new URL(SettingsController.linkServer+"api/AndroidAPI/version.php");
                String urlParameters;
                // A signed-in body sends id, URL-encoded password and version as form pairs; with
                // UserID 42 it starts "myid=42&mypass=". A guest body is only "version=" followed
                // by the version.
                if(uInfo.getInt("UserID",0)>0){
                    urlParameters  = "myid="+uInfo.getInt("UserID",0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass",""), "UTF-8")+"&version="+SettingsModel.getVersion();
                }else{
                    urlParameters  = "version="+SettingsModel.getVersion();
                }
                // setDoOutput(true) is what allows a request body. getOutputStream already opens
                // the connection, so the later connect() adds nothing.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                connection.getOutputStream().write(urlParameters.getBytes("UTF-8"));
                connection.connect();
                // getResponseCode blocks until the server's status line has been read.
                int statusCode = connection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Only a 200 reply is read; any other status leaves resultString null.
                if(statusCode == 200){
                    in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    // The body is read in 8192-byte chunks until read returns -1. A 20000-byte
                    // reply takes reads of 8192, 8192 and 3616 bytes.
                    for (int count; (count = in.read(buffer)) != -1;) {
                        bos.write(buffer, 0, count);
                    }
                    byte[] response = bos.toByteArray();
                    // Decoding happens after the whole body is collected, so a multibyte UTF-8
                    // character split across two chunks is still decoded correctly.
                    resultString = new String(response, "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                // The stream is closed and the connection released on both the success and the
                // failure path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The result travels in resultString, not in the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(resultString != null){
                // Single-character reply: "2" asks for an update, "0" ends the session
                if(resultString.length() == 1){
                    // Any other single character, such as "1", leads to no action.
                    if(resultString.equals("2")){
                        Intent intent = new Intent(about.this, update.class);
                        startActivity(intent);
                    }else if(resultString.equals("0")){
                        // Ends the session by resetting counters, identity, password, profile
                        // fields, and the service and offer search and draft values.
                        // NewOffersComments and NewOfferCheck are reset to 1, and UserSpec to "0".
                        SharedPreferences.Editor ed_uInfo = uInfo.edit();
                        ed_uInfo.putInt("NewEvents", 0);
                        ed_uInfo.putInt("OLDEvents", 0);
                        ed_uInfo.putInt("NewMessages", 0);
                        ed_uInfo.putInt("OLDMessages", 0);
                        ed_uInfo.putInt("UserID", 0);
                        ed_uInfo.putString("UserName", "");
                        ed_uInfo.putString("UserNick", "");
                        ed_uInfo.putString("UserEmail", "");
                        ed_uInfo.putString("UserPhone", "");
                        ed_uInfo.putInt("UserType", 0);
                        ed_uInfo.putString("LastDate", "");
                        ed_uInfo.putInt("UserCity", 0);
                        ed_uInfo.putString("UserCityName", "");
                        ed_uInfo.putString("UserPass", "");
                        ed_uInfo.putString("UserPhoto", "");
                        ed_uInfo.putInt("UserPhotoID", 0);
                        ed_uInfo.putString("UserSpec", "0");
                        ed_uInfo.putString("UserAbout", "");
                        ed_uInfo.putString("UserService", "");
                        ed_uInfo.putString("UserAdress", "");
                        ed_uInfo.putString("UserLat", "");
                        ed_uInfo.putString("UserLong", "");
                        ed_uInfo.putString("UserShowPhone", "");
                        ed_uInfo.putString("UserGetMessage", "");
                        // The last service search city is kept in OldSrchServCity only when it is
                        // above 1. A value of 7 is saved, while 0 or 1 leaves a previously saved
                        // value untouched.
                        if(uInfo.getInt("SrchServCity",0)>1){
                            ed_uInfo.putInt("OldSrchServCity", uInfo.getInt("SrchServCity",0));
                        }
                        ed_uInfo.putInt("SrchServCity", 0);
                        ed_uInfo.putInt("SrchServSpec", 0);
                        ed_uInfo.putInt("SrchServType", 0);
                        ed_uInfo.putInt("SrchServSort", 0);
                        ed_uInfo.putString("SrchServText", "");
                        ed_uInfo.putInt("SrchOffersCity", 0);
                        ed_uInfo.putInt("SrchOffersSpec", 0);
                        ed_uInfo.putInt("SrchOffersType", 0);
                        ed_uInfo.putInt("SrchOffersSort", 0);
                        ed_uInfo.putString("SrchOffersText", "");
                        ed_uInfo.putString("NewOffersName", "");
                        ed_uInfo.putString("NewOffersText", "");
                        ed_uInfo.putInt("NewOffersCity", 0);
                        ed_uInfo.putInt("NewOffersTime", 0);
                        ed_uInfo.putInt("NewOffersComments", 1);
                        ed_uInfo.putInt("NewOfferCheck", 1);
                        ed_uInfo.putInt("NeedWriteProfile", 0);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the sign-in screen started next already reads the
                        // cleared values.
                        ed_uInfo.apply();
                        // This screen stays in the back stack under sign-in; returning to it goes
                        // through onRestart.
                        Intent intent = new Intent(about.this, signin.class);
                        startActivity(intent);
                    }
                }else{
                    try {
                        // Longer replies are parsed as a JSON object. Every field is read before
                        // the editor opens, so a missing key or parse error jumps to the catch and
                        // nothing from this reply is stored.
                        JSONObject jObject = new JSONObject(resultString);

                        int estatusmessage = jObject.getInt("status");

                        // Status 1 removes the user bar; any other status expects the full profile
                        // set below.
                        if(estatusmessage==1){
                            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                            if(MainNavigBody != null && UserBarNav != null){
                                MainNavigBody.removeView(UserBarNav);
                            }
                        }else{
                            int Banned = jObject.getInt("Banned");
                            int UserID  = jObject.getInt("UserID");
                            String UserName = jObject.getString("UserName");
                            String UserNick = jObject.getString("UserNick");
                            String UserEmail = jObject.getString("UserEmail");

                            String UserPhone;
                            // org.json returns a JSON null as the text "null" from getString, so
                            // that text is mapped to an empty string here and in the similar
                            // checks below.
                            if(jObject.getString("UserPhone") != null && !jObject.getString("UserPhone").equals("null")){
                                UserPhone = jObject.getString("UserPhone");
                            }else{
                                UserPhone = "";
                            }

                            String LastDate = jObject.getString("UserLastDate");
                            int UserCity = jObject.getInt("UserCity");
                            String UserCityName = jObject.getString("UserCityName");

                            int UserTypeN = jObject.getInt("UserType");

                            String UserPhoto;
                            if(jObject.getString("UserPhoto") != null && !jObject.getString("UserPhoto").equals("null")){
                                UserPhoto = jObject.getString("UserPhoto");
                            }else{
                                UserPhoto = "";
                            }

                            int UserPhotoID;
                            if(jObject.getString("UserPhotoID") != null && !jObject.getString("UserPhotoID").equals("null")){
                                // getInt runs only after the "null" check, because getInt on a
                                // JSON null throws and would abandon the whole reply.
                                UserPhotoID = jObject.getInt("UserPhotoID");
                            }else{
                                UserPhotoID = 0;
                            }

                            String UserShowPhone;
                            UserShowPhone = jObject.getString("ShowPhone");

                            String UserGetMessage;
                            UserGetMessage = jObject.getString("GetMessage");

                            int NewEvents    = jObject.getInt("NewEvents");
                            int NewMessages  = jObject.getInt("NewMessages");

                            String UserSpec;
                            if(jObject.getString("UserSpec") != null && !jObject.getString("UserSpec").equals("null")){
                                UserSpec = jObject.getString("UserSpec");
                            }else{
                                // The fallback "0" matches the value the session wipe stores for
                                // UserSpec.
                                UserSpec = "0";
                            }
                            String UserAbout;

                            if(jObject.getString("UserAbout") != null && !jObject.getString("UserAbout").equals("null")){
                                UserAbout = jObject.getString("UserAbout");
                            }else{
                                UserAbout = "";
                            }
                            String UserService;
                            if(jObject.getString("UserService") != null && !jObject.getString("UserService").equals("null")){
                                UserService = jObject.getString("UserService");
                            }else{
                                UserService = "";
                            }

                            String UserAdress;
                            if(jObject.getString("UserAdress") != null && !jObject.getString("UserAdress").equals("null")){
                                UserAdress = jObject.getString("UserAdress");
                            }else{
                                UserAdress = "";
                            }

                            String UserLat;
                            if(jObject.getString("UserLat") != null && !jObject.getString("UserLat").equals("null")){
                                UserLat = jObject.getString("UserLat");
                            }else{
                                UserLat = "";
                            }

                            String UserLong;
                            if(jObject.getString("UserLong") != null && !jObject.getString("UserLong").equals("null")){
                                UserLong = jObject.getString("UserLong");
                            }else{
                                UserLong = "";
                            }

                            int NewOfferCheck;
                            NewOfferCheck = jObject.getInt("NewOfferCheck");

                            // Banned values 0 and 5 keep the session and store the refreshed
                            // profile. Any other value wipes it exactly like a "0" reply.
                            if(Banned == 0 || Banned == 5){
                                SharedPreferences.Editor ed_uInfo = uInfo.edit();

                                // A zero count also resets the OLD counter. For example, NewEvents
                                // 0 stores 0 for both keys, while NewEvents 4 stores 4 and leaves
                                // OLDEvents as it was.
                                if(NewEvents == 0){
                                    ed_uInfo.putInt("NewEvents",0);
                                    ed_uInfo.putInt("OLDEvents", 0);
                                }else{
                                    ed_uInfo.putInt("NewEvents", NewEvents);
                                }

                                if(NewMessages == 0){
                                    ed_uInfo.putInt("NewMessages",0);
                                    ed_uInfo.putInt("OLDMessages", 0);
                                }else{
                                    ed_uInfo.putInt("NewMessages", NewMessages);
                                }
                                // UserPass is not written, so the stored password stays in place
                                // for the next request.
                                ed_uInfo.putInt("UserID",UserID);
                                ed_uInfo.putString("UserName",UserName);
                                ed_uInfo.putString("UserNick",UserNick);
                                ed_uInfo.putString("UserEmail",UserEmail);
                                ed_uInfo.putString("UserPhone",UserPhone);
                                ed_uInfo.putString("LastDate",LastDate);
                                ed_uInfo.putInt("UserType",UserTypeN);
                                ed_uInfo.putString("LastDate",LastDate);
                                ed_uInfo.putInt("UserCity",UserCity);
                                ed_uInfo.putString("UserCityName",UserCityName);
                                ed_uInfo.putString("UserPhoto",UserPhoto);
                                ed_uInfo.putInt("UserPhotoID",UserPhotoID);
                                ed_uInfo.putString("UserSpec",UserSpec);
                                ed_uInfo.putString("UserAbout",UserAbout);
                                ed_uInfo.putString("UserService",UserService);
                                ed_uInfo.putString("UserAdress",UserAdress);
                                ed_uInfo.putString("UserLat",UserLat);
                                ed_uInfo.putString("UserLong",UserLong);
                                ed_uInfo.putInt("NewOfferCheck",NewOfferCheck);
                                ed_uInfo.putString("UserShowPhone",UserShowPhone);
                                ed_uInfo.putString("UserGetMessage",UserGetMessage);
                                // apply updates memory before returning, so the reads just below
                                // already see these values. UserAboutHead then becomes the stored
                                // name, a comma and the city name.
                                ed_uInfo.apply();

                                ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName","")+", "+UserCityName);

                                // The counts tested here are the server's, just stored; positive
                                // ones switch the icon and label as in onCreate.
                                if(uInfo.getInt("NewMessages", 0)>0){
                                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                                    TextView tv1 = (TextView) headerview.findViewById(R.id.navmessagetext);
                                    tv1.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    tv1.setTextColor(Color.parseColor("#203f4c"));
                                    tv1.setTextSize(11);
                                }
                                if(uInfo.getInt("NewEvents", 0)>0){
                                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                                    TextView tv2 = (TextView) headerview.findViewById(R.id.naveventtext);
                                    tv2.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    tv2.setTextColor(Color.parseColor("#203f4c"));
                                    tv2.setTextSize(11);
                                }

                                GridLayout GLMessages = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                                GridLayout GLEvents = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                                // When MyUserID was zero at creation, onCreate attached no
                                // shortcut listeners, so these are the first; otherwise they
                                // replace the earlier ones.
                                GLMessages.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        navigationView.getMenu().getItem(0).setChecked(false);
                                        navigationView.getMenu().getItem(1).setChecked(false);
                                        navigationView.getMenu().getItem(2).setChecked(false);
                                        drawer.closeDrawers();
                                        toolbar.getMenu().clear();
                                        Intent intent = new Intent(about.this, messages.class);
                                        startActivity(intent);
                                    }
                                });

                                GLEvents.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        navigationView.getMenu().getItem(0).setChecked(false);
                                        navigationView.getMenu().getItem(1).setChecked(false);
                                        navigationView.getMenu().getItem(2).setChecked(false);
                                        drawer.closeDrawers();
                                        toolbar.getMenu().clear();
                                        Intent intent = new Intent(about.this, events.class);
                                        startActivity(intent);
                                    }
                                });

                            }else{
                                // Same reset as the "0" reply, applied when the Banned value is
                                // not 0 or 5.
                                SharedPreferences.Editor ed_uInfo = uInfo.edit();
                                ed_uInfo.putInt("NewEvents", 0);
                                ed_uInfo.putInt("OLDEvents", 0);
                                ed_uInfo.putInt("NewMessages", 0);
                                ed_uInfo.putInt("OLDMessages", 0);
                                ed_uInfo.putInt("UserID", 0);
                                ed_uInfo.putString("UserName", "");
                                ed_uInfo.putString("UserNick", "");
                                ed_uInfo.putString("UserEmail", "");
                                ed_uInfo.putString("UserPhone", "");
                                ed_uInfo.putInt("UserType", 0);
                                ed_uInfo.putString("LastDate", "");
                                ed_uInfo.putInt("UserCity", 0);
                                ed_uInfo.putString("UserCityName", "");
                                ed_uInfo.putString("UserPass", "");
                                ed_uInfo.putString("UserPhoto", "");
                                ed_uInfo.putInt("UserPhotoID", 0);
                                ed_uInfo.putString("UserSpec", "0");
                                ed_uInfo.putString("UserAbout", "");
                                ed_uInfo.putString("UserService", "");
                                ed_uInfo.putString("UserAdress", "");
                                ed_uInfo.putString("UserLat", "");
                                ed_uInfo.putString("UserLong", "");
                                ed_uInfo.putString("UserShowPhone", "");
                                ed_uInfo.putString("UserGetMessage", "");
                                if(uInfo.getInt("SrchServCity",0)>1){
                                    ed_uInfo.putInt("OldSrchServCity", uInfo.getInt("SrchServCity",0));
                                }
                                ed_uInfo.putInt("SrchServCity", 0);
                                ed_uInfo.putInt("SrchServSpec", 0);
                                ed_uInfo.putInt("SrchServType", 0);
                                ed_uInfo.putInt("SrchServSort", 0);
                                ed_uInfo.putString("SrchServText", "");
                                ed_uInfo.putInt("SrchOffersCity", 0);
                                ed_uInfo.putInt("SrchOffersSpec", 0);
                                ed_uInfo.putInt("SrchOffersType", 0);
                                ed_uInfo.putInt("SrchOffersSort", 0);
                                ed_uInfo.putString("SrchOffersText", "");
                                ed_uInfo.putString("NewOffersName", "");
                                ed_uInfo.putString("NewOffersText", "");
                                ed_uInfo.putInt("NewOffersCity", 0);
                                ed_uInfo.putInt("NewOffersTime", 0);
                                ed_uInfo.putInt("NewOffersComments", 1);
                                ed_uInfo.putInt("NewOfferCheck", 1);
                                ed_uInfo.putInt("NeedWriteProfile", 0);
                                ed_uInfo.apply();
                                // Sign-in opens on top of this screen, which stays in the back
                                // stack.
                                Intent intent = new Intent(about.this, signin.class);
                                startActivity(intent);
                            }
                        }

                    } catch (JSONException e) {

                    }
                }
            }
        }
    }
}
