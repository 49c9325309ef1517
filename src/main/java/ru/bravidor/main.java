/*
 * Runs the app's home screen, which shows a drawer and three tabs, and keeps it in step with the
 * user session stored in the private "UserInfo" preferences. onCreate sends a session with UserID
 * 0 to signin; otherwise it updates the launch counter, clears the saved search filters, re-arms
 * the notification alarm and fills the drawer header. Offline, it sets up the tabs at once;
 * online, it runs CheckVersion first. CheckVersion posts the session and app version off the main
 * thread, then reads the reply on the UI thread: it opens the update screen, signs the user out,
 * stores a fresh profile, or shows the tabs. onRestart and onResume read the preferences again, so
 * sign-ins and sign-outs made in other screens take effect when the user returns.
 */
package ru.bravidor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the session in MyUserID and UserType, cached from uInfo, and the drawer views that the
 * listeners and CheckVersion update later.
 */
public class main extends AppCompatActivity {
        /**
         * Only getVersion is called on it, to build the version parameter CheckVersion sends.
         */
        SettingsController SettingsModel;
        /**
         * Name of the private preferences file that onCreate and onResume open; every session,
         * counter and filter key in this class lives there.
         */
        public static final String APP_PREFERENCES = "UserInfo";
        /**
         * Holds the session, badge counts, launch counter and search filters; CheckVersion and the
         * drawer listeners read it through this field.
         */
        private SharedPreferences uInfo;
        /**
         * Static, so it outlives a single activity instance; onCreate rebuilds it and CheckVersion
         * appends server-sent city entries to it.
         */
        public static List<String> CityNames;
        Toolbar toolbar;
        TabLayout tabLayout;
        ViewPager viewPager;
        DrawerLayout drawer;
        View headerview;
        FrameLayout PageContent;
        NavigationView navigationView;
        /**
         * Cached copy of the stored UserType; onResume and onRestart refresh it from uInfo.
         */
        int UserType;
        /**
         * Cached copy of the stored UserID; several branches test it for greater than 0 to choose
         * the signed-in or guest layout of the drawer header.
         */
        int MyUserID;
        /**
         * Request code passed to both permission requests at the end of onCreate; the same value
         * is used for the fine and the coarse request.
         */
        private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The preferences must be open before the session check below, because the whole screen
        // layout depends on the stored UserID.
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        // A UserID of 0, whether never stored or cleared by a sign-out, means there is no session:
        // signin is launched and finish() drops this screen, so Back cannot return to it, and none
        // of the setup below runs.
        if (uInfo.getInt("UserID", 0)==0) {
            Intent a = new Intent(this, signin.class);
            startActivity(a);
            finish();
        }
        else {
            MyUserID=uInfo.getInt("UserID", 0);
            UserType=uInfo.getInt("UserType", 0);

            PageContent=findViewById(R.id.content_main);

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Сервисы");

            drawer = findViewById(R.id.drawer_layout);
            // The toggle ties the toolbar's drawer icon to the DrawerLayout; syncState afterwards
            // makes the icon match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            // A new list replaces the static one before the base cities are copied in, so entries
            // that an earlier CheckVersion appended do not pile up when the activity is created
            // again.
            CityNames = new ArrayList<>();
            CityNames.addAll(SettingsController.getCityListOld());

            // One editor gathers the launch counter, the saved city and the filter resets, and
            // commits them together at the apply below.
            SharedPreferences.Editor NLSettings = uInfo.edit();

            // NumLoadApp counts launches: it starts at 1, goes up by 1 each launch and is capped
            // at 10, while 55 marks that the rating prompt was accepted and is never changed. For
            // example, 9 becomes 10 and 10 stays 10. CheckVersion shows the prompt once the value
            // reaches 10 and then resets it to 0.
            if (!uInfo.contains("NumLoadApp")) {
                NLSettings.putInt("NumLoadApp", 1);
            }
            else {
                if(uInfo.getInt("NumLoadApp", 0)!=55) {
                    if (uInfo.getInt("NumLoadApp", 0) > 9) {
                        NLSettings.putInt("NumLoadApp", 10);
                    } else {
                        NLSettings.putInt("NumLoadApp", uInfo.getInt("NumLoadApp", 0) + 1);
                    }
                }
            }

            // Before the city filter is reset to 0 below, a city value above 1 is kept in
            // OldSrchServCity; values 0 and 1 are not saved.
            if (uInfo.contains("SrchServCity")) {
                if (uInfo.getInt("SrchServCity", 0) > 1) {
                    NLSettings.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                }
            }

            ///////////////////////////Сброс настроек поиска на другой город
            NLSettings.putInt("SrchServCity", 0);
            NLSettings.putInt("SrchServSpec", 0);
            NLSettings.putInt("SrchServType", 0);
            NLSettings.putInt("SrchServSort", 0);
            NLSettings.putString("SrchServText", "");
            NLSettings.putInt("SrchOffersCity", 0);
            NLSettings.putInt("SrchOffersSpec", 0);
            NLSettings.putInt("SrchOffersType", 0);
            NLSettings.putInt("SrchOffersSort", 0);
            NLSettings.putString("SrchOffersText", "");
            NLSettings.putInt("SrchOrderCity", 0);
            NLSettings.putInt("SrchOrderSpec", 0);
            NLSettings.putInt("SrchOrderSort", 0);
            NLSettings.putString("SrchOrderText", "");

            // apply writes to disk in the background but updates the in-memory values at once, so
            // later getInt calls, including those in CheckVersion, already see the new counter and
            // the cleared filters.
            NLSettings.apply();


            ////////////////////////////////Рестарти уведомлений
            restartNotify();

            // restartNotify has just re-armed the notification alarm using MyUserID; from here on,
            // the drawer and tab views are wired up.
            navigationView = findViewById(R.id.nav_view);
            tabLayout = findViewById(R.id.tab_layout);
            viewPager = findViewById(R.id.pager);

            // Header view 0 holds the photo, name lines, the message and event badges and the user
            // bar that guest paths remove.
            headerview = navigationView.getHeaderView(0);
            if (MyUserID>0) {//Зарегестрированный пользователь
                LinearLayout PhotoHeadBorder=headerview.findViewById(R.id.PhotoHeadBorder);
                ImageView UserPhotoHead = headerview.findViewById(R.id.UserPhotoHead);
                // The photo is loaded only when online and a UserPhotoID is stored. Offline, the
                // header shows the placeholder on a light blue border. Online with no photo ID,
                // the layout's own image and border stay.
                if (isOnline()) {
                    if (uInfo.getInt("UserPhotoID", 0) > 0) {
                        PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                        // The image URL is the server base plus "photos/" plus the stored
                        // UserPhoto file name; the placeholder shows until the download finishes
                        // or if it fails.
                        Picasso.get()
                                .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "") + "")
                                .placeholder(R.drawable.nophoto)
                                .into(UserPhotoHead);
                    }
                } else {
                    UserPhotoHead.setImageResource(R.drawable.nophoto);
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
                }
                TextView UserNameHead = headerview.findViewById(R.id.UserNameHead);
                // The nick goes in the upper line and the full name in the lower one; CheckVersion
                // later rewrites the lower line as "name, city".
                UserNameHead.setText(uInfo.getString("UserNick", ""));
                TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
                UserAboutHead.setText(uInfo.getString("UserName", ""));
            }

            // The connection state is read once and used for both decisions below, so they cannot
            // disagree if the network changes in between.
            boolean online = isOnline();
            // This block runs when signed in or when offline. Signed-in users get badges and click
            // handlers. An offline guest loses the user bar. An online guest skips the block, and
            // CheckVersion's status 1 path removes the bar later.
            if (!online || MyUserID > 0) {
                if (MyUserID>0) {
                    // A positive count switches to the highlighted icon and shows the count in
                    // darker 11sp text; for example, NewMessages 3 shows "Сообщения +3". A count
                    // of 0 leaves the layout's default icon and text.
                    if (uInfo.getInt("NewMessages", 0) > 0) {
                        ImageView messageico = headerview.findViewById(R.id.navmessageico);
                        messageico.setImageResource(R.drawable.newmessage);
                        TextView messagetext = headerview.findViewById(R.id.navmessagetext);
                        messagetext.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                        messagetext.setTextColor(Color.parseColor("#203f4c"));
                        messagetext.setTextSize(11);
                    }

                    if (uInfo.getInt("NewEvents", 0) > 0) {
                        ImageView eventico = headerview.findViewById(R.id.naveventico);
                        eventico.setImageResource(R.drawable.newevents);
                        TextView eventtext = headerview.findViewById(R.id.naveventtext);
                        eventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                        eventtext.setTextColor(Color.parseColor("#203f4c"));
                        eventtext.setTextSize(11);
                    }

                    GridLayout tomessagesnav = headerview.findViewById(R.id.tomessagesnav);
                    GridLayout toeventsnav = headerview.findViewById(R.id.toeventsnav);
                    // Both header shortcuts clear the checks on the first three menu items, so no
                    // item stays highlighted, then close the drawer, clear the toolbar menu and
                    // open their screen; they rely on the drawer menu holding at least three
                    // items.
                    tomessagesnav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigationView.getMenu().getItem(0).setChecked(false);
                            navigationView.getMenu().getItem(1).setChecked(false);
                            navigationView.getMenu().getItem(2).setChecked(false);

                            drawer.closeDrawers();
                            toolbar.getMenu().clear();

                            Intent i = new Intent(main.this, messages.class);
                            startActivity(i);
                        }
                    });
                    toeventsnav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigationView.getMenu().getItem(0).setChecked(false);
                            navigationView.getMenu().getItem(1).setChecked(false);
                            navigationView.getMenu().getItem(2).setChecked(false);

                            drawer.closeDrawers();
                            toolbar.getMenu().clear();

                            Intent i = new Intent(main.this, events.class);
                            startActivity(i);
                        }
                    });

                } else {
                    LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
                    LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
                    // Once the user bar has been removed, findViewById no longer finds it and
                    // returns null, so this check makes a second removal of the same bar do
                    // nothing.
                    if (MainNavigBody!=null && UserBarNav!=null) {
                        MainNavigBody.removeView(UserBarNav);
                    }
                }
            }
            // Offline, the tabs are set up at once. Online, CheckVersion hides them behind a
            // spinner and sets up the same adapter only after the server replies or the request
            // fails.
            if (!online) {
                viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                tabLayout.setupWithViewPager(viewPager);
            }
            else {
                new CheckVersion().execute();
            }

            // The header area opens the user's own profile, passing the ID and nick as extras,
            // when MyUserID is positive, and opens signin otherwise.
            LinearLayout UsertoProfile = headerview.findViewById(R.id.UserToProfile);
            UsertoProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawers();
                    if (MyUserID>0) {
                        Intent PInt = new Intent(main.this, profile.class);
                        PInt.putExtra("SelectUser", MyUserID);
                        PInt.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                        startActivity(PInt);
                    }
                    else{
                        Intent PInt = new Intent(main.this, signin.class);
                        startActivity(PInt);
                    }
                }
            });

            // The menu is inflated in code, not from the layout, and its first item is checked to
            // mark the current screen.
            navigationView.inflateMenu(R.menu.menu_clients);
            navigationView.getMenu().getItem(0).setChecked(true);
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    // All three checks are cleared because each handled item opens another
                    // activity; onRestart checks item 0 again when the user comes back. Only
                    // orders and about start a screen, and any other item just closes the drawer;
                    // returning true marks the tap as handled.
                    navigationView.getMenu().getItem(0).setChecked(false);
                    navigationView.getMenu().getItem(1).setChecked(false);
                    navigationView.getMenu().getItem(2).setChecked(false);
                    // close drawer when item is tapped
                    drawer.closeDrawers();
                    toolbar.getMenu().clear();
                    switch (menuItem.getItemId()) {
                        case R.id.orders:
                            Intent i = new Intent(main.this, orders.class);
                            startActivity(i);
                            break;
                        case R.id.about:
                            Intent o = new Intent(main.this, about.class);
                            startActivity(o);
                            break;
                    }
                    return true;
                }
            });

            // A request is made only when neither location permission is granted. Fine and coarse
            // are then requested one after the other, with the same request code for both.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    &&(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                String[] permissionsLC = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this, permissionsLC, MY_PERMISSION_ACCESS_COARSE_LOCATION);
                String[] permissionsC = {Manifest.permission.ACCESS_COARSE_LOCATION};
                ActivityCompat.requestPermissions(this, permissionsC, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
        }
    }

//****************Back pressed
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer from the start edge; only when the drawer is closed
        // does the normal back handling run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //*********************OnRestart for changing user data
    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from a screen opened through the drawer leaves its checks cleared, so the
        // first item is checked again here.
        navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
        navigationView.getMenu().getItem(1).setChecked(false);
        navigationView.getMenu().getItem(2).setChecked(false);

        headerview = navigationView.getHeaderView(0);
        // onRestart runs before onResume, so MyUserID still holds the last cached value while the
        // preferences may now hold a new session; 0 compared with a positive stored ID is how a
        // sign-in elsewhere is detected. Restarting with getIntent() runs onCreate again, and the
        // return skips the header refresh below.
        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            startActivity(getIntent());
            return;
        }
            // A user who was signed in is refreshed from the preferences. If they signed out
            // elsewhere, the fields drop to 0, but the header below is still rebuilt from the
            // cleared values, so the nick is blank and the photo falls back to the placeholder.
            if (MyUserID>0) {
                if (uInfo.getInt("UserID", 0) > 0) {
                    MyUserID = uInfo.getInt("UserID", 0);
                    UserType = uInfo.getInt("UserType", 0);
                }
                else {
                    MyUserID = 0;
                    UserType = 0;
                }

                navigationView = findViewById(R.id.nav_view);
                LinearLayout PhotoHeadBorder = headerview.findViewById(R.id.PhotoHeadBorder);
                ImageView UserPhotoHead = headerview.findViewById(R.id.UserPhotoHead);
                // Unlike onCreate, this refresh does not check the connection; the placeholder
                // shows whenever the image cannot be loaded.
                if (uInfo.getInt("UserPhotoID", 0) > 0) {
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get()
                            .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "") + "")
                            .placeholder(R.drawable.nophoto)
                            .into(UserPhotoHead);
                } else {
                    UserPhotoHead.setImageResource(R.drawable.nophoto);
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
                }
                TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
                UserNameHead.setText(uInfo.getString("UserNick", ""));
                TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
                UserAboutHead.setText(uInfo.getString("UserName", ""));

                if(uInfo.getInt("NewMessages", 0)>0){
                    ImageView messageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                    messageico.setImageResource(R.drawable.newmessage);
                    TextView messagetext=(TextView) headerview.findViewById(R.id.navmessagetext);
                    messagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                    messagetext.setTextColor(Color.parseColor("#203f4c"));
                    messagetext.setTextSize(11);
                }

                if(uInfo.getInt("NewEvents", 0)>0){
                    ImageView eventico = (ImageView) headerview.findViewById(R.id.naveventico);
                    eventico.setImageResource(R.drawable.newevents);
                    TextView eventtext=(TextView) headerview.findViewById(R.id.naveventtext);
                    eventtext.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                    eventtext.setTextColor(Color.parseColor("#203f4c"));
                    eventtext.setTextSize(11);
                }

                // Setting the listeners again replaces the ones from onCreate, because a view
                // keeps only one click listener; they behave exactly like the onCreate pair.
                GridLayout tomessagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout toeventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                tomessagesnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);

                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        Intent i = new Intent(main.this, messages.class);
                        startActivity(i);
                    }
                });
                toeventsnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);

                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        Intent i = new Intent(main.this, events.class);
                        startActivity(i);
                    }
                });

            }
        else {
            // The guest header loses its user bar here as well, covering the case where the bar
            // was still present after the earlier paths.
            LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
            if (MainNavigBody!=null && UserBarNav!=null) {
                MainNavigBody.removeView(UserBarNav);
            }
        }
    }

    /**
     * Serves the three fixed tabs; getItem creates a new fragment whenever the pager asks for a
     * page, and getPageTitle supplies the tab labels that setupWithViewPager reads.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions 0, 1 and 2 map to offers, services and map; the default returns offers,
            // although getCount never lets the pager ask for a fourth page.
            switch (i) {
                case 0:
                    return new offers();
                case 1:
                    return new services();
                case 2:
                    return new map();
                default:
                    return new offers();
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; raising it without adding cases
            // would show offers again under the default title.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An unmatched position falls through to the first tab's title.
            switch (position) {
                case 0:
                    return "Предложения";
                case 1:
                    return "Сервисы";
                case 2:
                    return "На карте";
            }
            return "Предложения";
        }
    }

    /**
     * Checks the app version and session with the server. The fields are set when the task is
     * built on the UI thread in onCreate. resultString stays null unless an HTTP 200 body is read
     * in full, and onPostExecute treats null as a reason to just show the tabs.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * Snapshots of the badge counts taken in onPreExecute, before the reply can overwrite
         * them.
         */
        int OldMessages = 0;
        int OldEvents = 0;
        /**
         * The spinner is built with the activity as its context, added in onPreExecute and removed
         * in each branch that shows the tabs.
         */
        final ProgressBar LoadProgress = new ProgressBar(main.this);
        LinearLayout MainServPageBody = findViewById(R.id.MainServPageBody);
        /**
         * These fields shadow the activity's own tabLayout and viewPager but find the same views
         * by id.
         */
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        final ViewPager viewPager = findViewById(R.id.pager);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The tabs stay hidden until the reply decides whether this screen shows them, or
            // whether it sends the user to signin, update or profile editing instead.
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);

            MainServPageBody.setGravity(Gravity.CENTER_HORIZONTAL);
            MainServPageBody.addView(LoadProgress);

            // addView has already given the spinner LinearLayout params, so they can be fetched
            // and resized; 30dp becomes 30 times the display density in pixels, for example 60px
            // at density 2.0.
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            // The cast works because LinearLayout params extend MarginLayoutParams; 20dp of top
            // and bottom margin is 40px at density 2.0.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int marginOtst = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            layoutParams.setMargins(0,marginOtst,0, marginOtst);
            LoadProgress.setLayoutParams(layoutParams);

            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Declared outside the try so it exists for the whole request.
            InputStream inputStream=null;

            // Создание строового буфера для формирования строки результата
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Starts empty and is filled as form-encoded text inside the try below.
            String postParameters = "";
            final String urlAddress;

            // получение адреса раздела, к которому будет идти обращение
            try {
                // A signed-in user sends myid, a URL-encoded mypass and version, for example
                // "myid=42&mypass=...&version=..."; a guest sends only version. The server answers
                // with a one-character code or a JSON object, which onPostExecute tells apart by
                // length.
                urlAddress = SettingsController.linkServer + "api/AndroidAPI/version.php";
                if ( uInfo.getInt("UserID", 0)>0) {
                    postParameters = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") + "&version=" + SettingsModel.getVersion();
                }
                else {
                    postParameters = "version=" + SettingsModel.getVersion();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection connection = null;
            try {
                // connect to the given url address
                URL url = new URL(urlAddress);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // The body is sent as a form POST, with Content-Length set from the length of the
                // parameter string in bytes.
                connection.setRequestProperty("Content-Length", "" + Integer.toString(postParameters.getBytes().length));

                // The body must be written before the response code is read, since reading the
                // status completes the request.
                OutputStream output = connection.getOutputStream();
                output.write(postParameters.getBytes("UTF-8"));

                // connect
                connection.connect();

                // компоновка результата от сервера
                int status = connection.getResponseCode();
                // Only a 200 reply is read; any other status leaves resultString null.
                if (status==HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    int bufferSize = 1024 * 8;
                    byte[] buffer = new byte[bufferSize];

                    // The body is copied in 8 KiB chunks until read returns -1. It is decoded as
                    // UTF-8 only once, at the end, so a multi-byte character split across two
                    // chunks still decodes correctly.
                    for (int count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer)) {
                        baos.write(buffer, 0, count);
                    }

                    byte[] responseBytes = baos.toByteArray();
                    resultString = new String(responseBytes, "UTF-8");
                }

            } catch (Exception e) {

            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so it can change views and start activities; a
            // null result skips to the last branch, which only shows the tabs.
            if (resultString!=null) {
                // One-character replies are status codes: "2" opens the update screen and "0" ends
                // the session. Any other single character matches neither branch.
                if (resultString.length()==1){
                    if(resultString.equals("2")){   //Update need
                        Intent Upt = new Intent(main.this, update.class);
                        // The update screen opens on top; this activity is not finished, so it
                        // stays underneath.
                        startActivity(Upt);
                    }
                    else if(resultString.equals("0")){  ////// Exit User From Profile
                        // Sign-out clears the profile, badge counters and password, resets the
                        // search filters and the offer draft, and restores the defaults UserSpec
                        // "0", NewOffersComments 1 and NewOfferCheck 1. A city above 1 is saved to
                        // OldSrchServCity first, as in onCreate.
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
                        if (uInfo.getInt("SrchServCity", 0) > 1) {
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
                        editor.putString("NewOffersName", "");
                        editor.putString("NewOffersText", "");
                        editor.putInt("NewOffersCity", 0);
                        editor.putInt("NewOffersTime", 0);
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);
                        editor.putInt("NeedWriteProfile", 0);
                        editor.apply();
                        // signin is started without finishing this screen; when the user comes
                        // back, onRestart and onResume find UserID 0 and reset the cached session.
                        Intent a = new Intent(main.this, signin.class);
                        startActivity(a);
                    }
                }
                else {

                    try {
                        // Longer replies are parsed as a JSON object; if it is malformed, or a
                        // required key is missing or has the wrong type, the JSONException catch
                        // below shows the tabs.
                        JSONObject data = new JSONObject(resultString);
                        // new_city_list is optional and is skipped when missing, empty or the
                        // literal "null". It is a JSON array held in a string; each element's char
                        // and name are joined by a space, for example "A" and "X" become "A X",
                        // and appended to CityNames.
                        if (data.has("new_city_list") && !data.getString("new_city_list").equals("") && !data.getString("new_city_list").equals("null")) {
                            JSONArray ACityNames = new JSONArray(data.getString("new_city_list"));
                            if (ACityNames.length() > 0) {
                                for (int i = 0; i < ACityNames.length(); i++) {
                                    JSONObject jUni = ACityNames.getJSONObject(i);
                                    CityNames.add(jUni.getString("char") + " " + jUni.getString("name"));
                                }
                            }
                        }

                        // Status 1 means no profile update: the rating prompt may show, the tabs
                        // appear and the user bar is removed from the header. Any other status
                        // carries a full profile record.
                        if (data.getInt("status")==1) {
                            // The prompt shows once the counter reaches 10 and is not 55. It
                            // resets the counter to 0, so closing the dialog brings it back after
                            // ten more launches, while Rate stores 55 and opens the store link
                            // through the server's market.php.
                            if(uInfo.getInt("NumLoadApp", 0)!=55) {
                                if (uInfo.getInt("NumLoadApp", 0) >= 10) {
                                    // The editor is final so the click listener can reuse it. The
                                    // 0 is committed by the apply after show(), and a later tap on
                                    // Rate writes 55 through the same editor.
                                    final SharedPreferences.Editor scoreEditor = uInfo.edit();
                                    scoreEditor.putInt("NumLoadApp", 0);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(main.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                    builder.setTitle("Оцените приложение");
                                    builder.setMessage("Пожалуйста поделитесь своим мнением о приложении braviDor App.");
                                    builder.setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            scoreEditor.putInt("NumLoadApp", 55);
                                            scoreEditor.apply();
                                            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer + "api/AndroidAPI/market.php"));
                                            startActivity(market);
                                        }
                                    });
                                    builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                    scoreEditor.apply();
                                }
                            }
                            /////////////////////Убираем загрузку и показываем табы
                            tabLayout.setVisibility(View.VISIBLE);
                            viewPager.setVisibility(View.VISIBLE);
                            MainServPageBody.removeView(LoadProgress);

                            viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                            tabLayout.setupWithViewPager(viewPager);

                            // In this path the user bar is removed whatever the session, and the
                            // message and event shortcuts are left without new handlers.
                            LinearLayout MainNavigBody = headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = headerview.findViewById(R.id.UserBarNav);
                            if (MainNavigBody!=null && UserBarNav!=null) {
                                MainNavigBody.removeView(UserBarNav);
                            }
                        }
                        else {
                            // Required fields use getInt and getString, which throw when a key is
                            // missing. A JSON null comes back from getString as the text "null",
                            // so each optional field compares against "null" and falls back to "",
                            // "0" for UserSpec or 0 for UserPhotoID.
                            int Banned = data.getInt("Banned");
                            int UserID = data.getInt("UserID");
                            String UserName = data.getString("UserName");
                            String UserNick = data.getString("UserNick");
                            String UserEmail = data.getString("UserEmail");
                            String UserPhone = "";
                            if (data.getString("UserPhone") != null && !data.getString("UserPhone").equals("null")) {
                                UserPhone = data.getString("UserPhone");
                            }
                            String LastDate = data.getString("UserLastDate");
                            int UserCity = data.getInt("UserCity");
                            String UserCityName = data.getString("UserCityName");
                            // This local shadows the activity's UserType field; only the
                            // preferences receive the new value here, and the field catches up in
                            // onResume.
                            int UserType = data.getInt("UserType");
                            String UserPhoto = "";
                            if (data.getString("UserPhoto") != null && !data.getString("UserPhoto").equals("null")) {
                                UserPhoto = data.getString("UserPhoto");
                            }
                            int UserPhotoID = 0;
                            if (data.getString("UserPhotoID") != null && !data.getString("UserPhotoID").equals("null")) {
                                UserPhotoID = data.getInt("UserPhotoID");
                            }
                            String ShowPhone = data.getString("ShowPhone");
                            String GetMessage = data.getString("GetMessage");
                            int NewEvents = data.getInt("NewEvents");
                            int NewMessages = data.getInt("NewMessages");
                            String UserSpec = "0";
                            if (data.getString("UserSpec") != null && !data.getString("UserSpec").equals("null")) {
                                UserSpec = data.getString("UserSpec");
                            }
                            String UserAbout = "";
                            if (data.getString("UserAbout") != null && !data.getString("UserAbout").equals("null")) {
                                UserAbout = data.getString("UserAbout");
                            }
                            String UserService = "";
                            if (data.getString("UserService") != null && !data.getString("UserService").equals("null")) {
                                UserService = data.getString("UserService");
                            }
                            String UserAdress = "";
                            if (data.getString("UserAdress") != null && !data.getString("UserAdress").equals("null")) {
                                UserAdress = data.getString("UserAdress");
                            }
                            String UserLat = "";
                            if (data.getString("UserLat") != null && !data.getString("UserLat").equals("null")) {
                                UserLat = data.getString("UserLat");
                            }
                            String UserLong = "";
                            if (data.getString("UserLong") != null && !data.getString("UserLong").equals("null")) {
                                UserLong = data.getString("UserLong");
                            }
                            int NewOfferCheck = data.getInt("NewOfferCheck");

                            // Banned 0 and 5 both count as an accepted session; any other value
                            // clears the session like the "0" reply.
                            if (Banned == 0 || Banned == 5) { // Успешный благополучный вход
                                final SharedPreferences.Editor prefsEditor = uInfo.edit();

                                // A count of 0 clears both the new and the OLD counter. A positive
                                // count updates only the new one; for example, NewMessages 4
                                // stores 4 and leaves OLDMessages as it was.
                                if (NewEvents == 0) {
                                    prefsEditor.putInt("NewEvents", 0);
                                    prefsEditor.putInt("OLDEvents", 0);
                                } else {
                                    prefsEditor.putInt("NewEvents", NewEvents);
                                }

                                if (NewMessages == 0) {
                                    prefsEditor.putInt("NewMessages", 0);
                                    prefsEditor.putInt("OLDMessages", 0);
                                } else {
                                    prefsEditor.putInt("NewMessages", NewMessages);
                                }

                                // The reply holds no password, so the stored UserPass is left as
                                // it is and the next CheckVersion can send it again.
                                prefsEditor.putInt("UserID", UserID);
                                prefsEditor.putString("UserName", UserName);
                                prefsEditor.putString("UserNick", UserNick);
                                prefsEditor.putString("UserEmail", UserEmail);
                                prefsEditor.putString("UserPhone", UserPhone);
                                prefsEditor.putString("LastDate", LastDate);
                                prefsEditor.putInt("UserType", UserType);
                                prefsEditor.putString("LastDate", LastDate);
                                prefsEditor.putInt("UserCity", UserCity);
                                prefsEditor.putString("UserCityName", UserCityName);
                                prefsEditor.putString("UserPhoto", UserPhoto);
                                prefsEditor.putInt("UserPhotoID", UserPhotoID);
                                prefsEditor.putString("UserSpec", UserSpec);
                                prefsEditor.putString("UserAbout", UserAbout);
                                prefsEditor.putString("UserService", UserService);
                                prefsEditor.putString("UserAdress", UserAdress);
                                prefsEditor.putString("UserLat", UserLat);
                                prefsEditor.putString("UserLong", UserLong);

                                prefsEditor.putInt("NewOfferCheck", NewOfferCheck);

                                prefsEditor.putString("UserShowPhone", ShowPhone);
                                prefsEditor.putString("UserGetMessage", GetMessage);

                                // apply updates the in-memory values at once, so the getString for
                                // UserName just below and the badge checks further down already
                                // read the new data.
                                prefsEditor.apply();

                                TextView UserAboutHead = headerview.findViewById(R.id.UserAboutHead);
                                // The lower header line becomes "name, city", for example "Ivan,
                                // Moscow", replacing the name alone written in onCreate.
                                UserAboutHead.setText(uInfo.getString("UserName", "") + ", " + UserCityName);

//////////////////Проверить надо ли заполнить анкету

                                boolean GoToEdit = false;
                                // A profile must be completed only when the user is signed in with
                                // UserType above 1 and UserSpec is "0" or any of about, service,
                                // address, latitude or longitude is empty; for example, type 2
                                // with an empty UserLat goes to editing, and type 1 never does.
                                if (UserID > 0) {
                                    if (UserType > 1) {
                                        if (UserSpec.equals("0") || UserAbout.equals("") || UserService.equals("") || UserAdress.equals("") || UserLat.equals("") || UserLong.equals("")) {
                                            GoToEdit = true;
                                        }
                                    }
                                }

                                if (GoToEdit) {
                                    // The editor is reused after its first apply; only the
                                    // NeedWriteProfile flag is added and committed, and finish()
                                    // keeps this screen from remaining behind the editor.
                                    prefsEditor.putInt("NeedWriteProfile", 1);
                                    prefsEditor.apply();
                                    Intent MyIntent = new Intent(main.this, editprofile.class);
                                    startActivity(MyIntent);
                                    finish();
                                } else {    ////////////////////////////Убираем загрузку и показываем табы

                                    // With a complete profile, the spinner goes and the tabs
                                    // appear, then the badges and shortcuts are refreshed from the
                                    // counts just stored.
                                    MainServPageBody.removeView(LoadProgress);
                                    tabLayout.setVisibility(View.VISIBLE);
                                    viewPager.setVisibility(View.VISIBLE);

                                    if (uInfo.getInt("NewMessages", 0) > 0) {
                                        ImageView messageico = headerview.findViewById(R.id.navmessageico);
                                        messageico.setImageResource(R.drawable.newmessage);
                                        TextView messagetext = headerview.findViewById(R.id.navmessagetext);
                                        messagetext.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                                        messagetext.setTextColor(Color.parseColor("#203f4c"));
                                        messagetext.setTextSize(11);
                                    }

                                    if (uInfo.getInt("NewEvents", 0) > 0) {
                                        ImageView eventico = headerview.findViewById(R.id.naveventico);
                                        eventico.setImageResource(R.drawable.newevents);
                                        TextView eventtext = headerview.findViewById(R.id.naveventtext);
                                        eventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                        eventtext.setTextColor(Color.parseColor("#203f4c"));
                                        eventtext.setTextSize(11);
                                    }

                                    GridLayout tomessagesnav = headerview.findViewById(R.id.tomessagesnav);
                                    GridLayout toeventsnav = headerview.findViewById(R.id.toeventsnav);
                                    tomessagesnav.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            navigationView.getMenu().getItem(0).setChecked(false);
                                            navigationView.getMenu().getItem(1).setChecked(false);
                                            navigationView.getMenu().getItem(2).setChecked(false);

                                            drawer.closeDrawers();
                                            toolbar.getMenu().clear();

                                            Intent i = new Intent(main.this, messages.class);
                                            startActivity(i);
                                        }
                                    });
                                    toeventsnav.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            navigationView.getMenu().getItem(0).setChecked(false);
                                            navigationView.getMenu().getItem(1).setChecked(false);
                                            navigationView.getMenu().getItem(2).setChecked(false);

                                            drawer.closeDrawers();
                                            toolbar.getMenu().clear();

                                            Intent i = new Intent(main.this, events.class);
                                            startActivity(i);
                                        }
                                    });
                                    ///////////////////////////Загружлка попросить оценить
                                    if(uInfo.getInt("NumLoadApp", 0)!=55) {
                                        // Here the reset to 0 is committed before the dialog
                                        // shows; Rate then stores 55 through prefsEditor, the
                                        // final editor captured from the profile update above.
                                        if (uInfo.getInt("NumLoadApp", 0) >= 10) {
                                            SharedPreferences.Editor scoreEditor = uInfo.edit();
                                            scoreEditor.putInt("NumLoadApp", 0);
                                            scoreEditor.apply();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(main.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            builder.setTitle("Оцените приложение");
                                            builder.setMessage("Пожалуйста поделитесь своим мнением о приложении braviDor App.");
                                            builder.setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    prefsEditor.putInt("NumLoadApp", 55);
                                                    prefsEditor.apply();
                                                    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer + "api/AndroidAPI/market.php"));
                                                    startActivity(market);
                                                }
                                            });
                                            builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            builder.show();
                                        }
                                    }
                                    // The adapter is attached last, after the dialog, so the tab
                                    // pages are created once the header is up to date.
                                    viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                                    tabLayout.setupWithViewPager(viewPager);
                                }

                            } else { // Бан или еще что-то плохое
                                // A banned or rejected account gets the same clearing as the "0"
                                // reply, then signin, with this screen left underneath.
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
                                if (uInfo.getInt("SrchServCity", 0) > 1) {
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
                                editor.putString("NewOffersName", "");
                                editor.putString("NewOffersText", "");
                                editor.putInt("NewOffersCity", 0);
                                editor.putInt("NewOffersTime", 0);
                                editor.putInt("NewOffersComments", 1);
                                editor.putInt("NewOfferCheck", 1);
                                editor.putInt("NeedWriteProfile", 0);
                                editor.apply();
                                Intent a = new Intent(main.this, signin.class);
                                startActivity(a);
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or lacks a required field, still ends on
                        // the normal tab screen; cities already appended to CityNames before the
                        // error stay in the list.
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        MainServPageBody.removeView(LoadProgress);
                        viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                        tabLayout.setupWithViewPager(viewPager);
                    }
                }
           } else {
                // Reached when no body was read (no network, a non-200 status or an exception), so
                // the screen falls back to the tabs without touching the session.
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                MainServPageBody.removeView(LoadProgress);
                viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                tabLayout.setupWithViewPager(viewPager);
           }

        }
    }

    /**
     * Called from onCreate once MyUserID is known. The PendingIntent is built from the same intent
     * and request code each time, so cancel removes an alarm armed by an earlier launch before a
     * new one-shot alarm is set.
     */
    private void restartNotify() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, TimeNotification.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        alarmManager.cancel(alarmIntent);
        // RTC_WAKEUP can wake the device. A signed-in user gets the broadcast after 10 seconds;
        // otherwise it comes after 24*60*60*1000 = 86,400,000 ms, which still fits in an int.
        if (MyUserID>0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10*1000, alarmIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+24*60*60*1000, alarmIntent);
        }
    }

    /**
     * Reports true when there is an active network that is connected or still connecting, and
     * false when there is none; onCreate uses it to choose between the offline layout and
     * CheckVersion.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onResume(){
        super.onResume();

        // onResume runs after onCreate and after every onRestart, so the preferences are opened
        // again and the cached IDs follow whatever another screen stored.
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if(uInfo.getInt("UserID", 0)>0) {
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType", 0);
        }
        else {
            // Without a session the fields drop to 0 and signin opens on top; unlike onCreate,
            // this screen is not finished, so it remains underneath.
            MyUserID = 0;
            UserType = 0;
            Intent a = new Intent(this, signin.class);
            startActivity(a);
        }
    }

}
