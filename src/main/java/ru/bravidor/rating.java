/*
 * Shows one user's feedback list and rating summary, and lets the signed-in user reply to or edit
 * feedback. The user is chosen by the "SelectUser" and "SelectUserNick" intent extras. Startup
 * runs CheckVersion, which checks the app version and refreshes the stored session in the
 * "UserInfo" preferences. CheckVersion then starts GetUserRating after a guest or allowed-user
 * JSON reply, after a parse failure and after a failed request. GetUserRating draws the totals and
 * the first page of up to 30 rows, and a scroll listener starts ScrollRating for each later page,
 * guarded by HaveMoreRating and CheckLoadRating. Dialogs put the chosen feedback into shared
 * fields, which SendNewFeedback or EditFeedbackSend post and then reset.
 */
package ru.bravidor;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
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
 * Screen with the feedback list of a selected user.
 */
public class rating extends AppCompatActivity {

    /**
     * Holds the same preference file name that onCreate and onRestart pass as a literal to
     * getSharedPreferences, so both forms open the same store.
     */
    public final static String APP_PREFERENCES = "UserInfo";

    /**
     * CheckVersion reads the server base and the app version through this instance. The other
     * tasks reach SettingsController.linkServer statically, so both forms read the same static
     * value.
     */
    SettingsController SettingsModel;

    /**
     * The navigation drawer header view, holding the avatar, nick, name, message and event
     * counters and the user bar. onRestart fetches it again before changing it.
     */
    View headerview;

    private Toolbar toolbar;

    /**
     * The "UserInfo" preferences holding the session. A UserID above 0 counts as signed in
     * everywhere in this class, and the background tasks read the stored password from here when
     * they build their requests.
     */
    private SharedPreferences uInfo;
    //id текущего пользователя
    int MyUserID=0;
    /**
     * The signed-in user's type, reset to 0 together with MyUserID for a guest. The rating code
     * works with a local UserType taken from the server reply, not with this field.
     */
    int UserType=0;

    //контейнер с рейтингом пользователя
    LinearLayout UserRatingCont;

    /**
     * City labels indexed by the server's city number. Index 0 is the "Город" placeholder, so city
     * number 1 is the first entry from getCityListOld, and CheckVersion may append further cities
     * after those.
     */
    List<String> CityNames;

    //id пользователя, который выбран для просмотра
    int SelectUserID=0;
    /**
     * Nick of the viewed user. It goes into the toolbar title, the share text and the banner link
     * built by GetUserRating.
     */
    String SelectUserNick="";

    DrawerLayout drawer;
    NavigationView navigationView;

    /**
     * The scroll view whose listener starts page loads. It shares its name with the inner task
     * class ScrollRating, and `new ScrollRating()` still resolves to the class because `new` needs
     * a type.
     */
    ScrollView ScrollRating;

    ActionBar actionBar;

    //массив из ID обложек всех публикаций
    int[] ArrIDPost;
    //массив из контент каждой публикации (обложки)
    String[] ArrPostContLoad;
    /**
     * Feedback text typed in a reply or edit dialog. The send task reads it on its background
     * thread, and its onPostExecute resets it to an empty string.
     */
    String FeedTextCont;

    /**
     * True while the last loaded page said another page exists (31 entries came back).
     * ScrollRating clears it before each request so that the scroll listener stays idle during a
     * load.
     */
    boolean HaveMoreRating =false;
    /**
     * Paging state: the page counter and the more-pages and ready flags are read by the scroll
     * listener.
     */
    //Загруженные публикации страниц (для пролистывания)
    int PostsPageNow =1;
    //Сколько всего публикаций выбрано (отклик)
    int MaxselNumLoad=0;
    //Выбранное колличество публикаций на одной странице (отклик)
    int selNumPostLoad =0;
    /**
     * The scroll listener sets it false just before starting a page. It is set true again after
     * GetUserRating or ScrollRating finishes drawing, and after a page fails to parse.
     */
    boolean CheckLoadRating =false;

    /**
     * Sent as "partype" with every new feedback by SendNewFeedback and not reassigned in this
     * class. Rows whose parent_type is 6 are labelled as reply feedback when they are read back.
     */
    int partype=6;
    /**
     * Target user id for the next send. The reply dialogs set it to the row's author, and the edit
     * dialogs set it to the row's "userid".
     */
    int SelFeedUserID=0;
    /**
     * Feedback kind chosen in the dialog spinner: position 1 is "good" and position 2 is "bad".
     * Position 0 is the prompt and is rejected before sending.
     */
    int feedcontval=0;
    /**
     * Id of the feedback row a dialog acted on. It is posted as "parentid" and reset to 0 once the
     * send task finishes.
     */
    int SelFeedbackID=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating);

        // The placeholder at index 0 shifts the loaded cities so that their list index equals the
        // server's city number, which GetUserRating relies on when it calls
        // CityNames.get(UserCity).
        CityNames = new ArrayList<String>();
        CityNames.add("Город");
        CityNames.addAll(SettingsController.getCityListOld());

        ScrollRating = findViewById(R.id.ScrollFeedbacks);

        toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar must run before getSupportActionBar, otherwise the action bar below
        // would be null.
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so an open drawer is closed first
        // instead of leaving the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Defaults to 0 when the extra is missing. All three server requests send this value as
        // "userid".
        SelectUserID = getIntent().getIntExtra("SelectUser",0);
        SelectUserNick = getIntent().getStringExtra("SelectUserNick");
        actionBar.setTitle("Отзывы "+SelectUserNick);

        UserRatingCont=findViewById(R.id.UserRatingCont);

        // The same preference store is opened again in onRestart, so values written by other
        // screens in the meantime are seen there.
        uInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        // Only a positive stored UserID counts as signed in. Any other value resets both fields to
        // 0, so later checks can compare MyUserID with 0 alone.
        if(uInfo.getInt("UserID",0)>0){
            MyUserID =uInfo.getInt("UserID",0);
            UserType=uInfo.getInt("UserType",0);
        }else{
            MyUserID=0;
            UserType=0;
        }

        drawer = findViewById(R.id.drawer_layout);
        navigationView =  findViewById(R.id.nav_view);

        // The drawer has one header, at index 0. All header widgets below are looked up inside it,
        // not in the activity layout.
        headerview = navigationView.getHeaderView(0);

        if(MyUserID>0)
        {
            LinearLayout HeadBorder=(LinearLayout)headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView tvSelUserAvatar=(ImageView) headerview.findViewById(R.id.UserPhotoHead);

            // The avatar is fetched from the server only while online and only when a photo id is
            // stored. Offline shows the local placeholder with a light-blue border. Online without
            // a photo leaves the layout's own image untouched.
            if(isOnline()==true){

                if(uInfo.getInt("UserPhotoID",0)>0){
                    HeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));

                    // The file name stored under "UserPhoto" is appended to the server base and
                    // the "photos/" path. Picasso shows the placeholder until the download
                    // completes.
                    Picasso.get()
                            .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                            .placeholder(R.drawable.nophoto)
                            .into(tvSelUserAvatar);
                }
            }else{
                tvSelUserAvatar.setImageResource(R.drawable.nophoto);
                HeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            TextView tvUserNameHead = (TextView)headerview.findViewById(R.id.UserNameHead);
            tvUserNameHead.setText(uInfo.getString("UserNick",""));

            TextView tvUserAboutHead = (TextView)headerview.findViewById(R.id.UserAboutHead);
            tvUserAboutHead.setText(uInfo.getString("UserName",""));

        }

        // Without a connection no request is made. Instead a spinner and a "Обновить страницу"
        // link are shown, and either of them starts CheckVersion once a connection exists.
        if (isOnline() == false) {

            UserRatingCont.removeAllViews();

            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            // Both views are final because the click listeners below remove them from the
            // container.
            final ProgressBar LoadProgress =new ProgressBar(this);
            final TextView UpdatePage = new TextView(this);
            UpdatePage.setTextColor(Color.parseColor("#206fae"));
            UpdatePage.setGravity(Gravity.CENTER_HORIZONTAL);
            UpdatePage.setText("Обновить страницу");
            UpdatePage.setTextSize(14);

            // Clicking the spinner does the same as clicking the link. Connectivity is checked
            // again at click time, both views are removed, and CheckVersion adds its own spinner
            // in onPreExecute.
            LoadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline() == false) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        UserRatingCont.removeView(UpdatePage);
                        UserRatingCont.removeView(LoadProgress);

                        new CheckVersion().execute();
                    }
                }
            });

            UpdatePage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline() == false) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        UserRatingCont.removeView(UpdatePage);
                        UserRatingCont.removeView(LoadProgress);

                        new CheckVersion().execute();
                    }
                }
            });

            // The views must be added before their layout params are read: a view created in code
            // has null params until a parent assigns them. LinearLayout assigns
            // LinearLayout.LayoutParams, a MarginLayoutParams subclass, which is what makes the
            // casts below work.
            UserRatingCont.addView(LoadProgress);
            UserRatingCont.addView(UpdatePage);

            ViewGroup.LayoutParams paramsbr = LoadProgress.getLayoutParams();
            // Converts 30 dp to pixels for the current density, with the cast truncating. At
            // density 2.0 this gives 60 px, and at 1.5 it gives 45 px.
            paramsbr.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            paramsbr.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(paramsbr);

            // Reads back the params set just above, so the 30 dp size and the 20 dp top margin end
            // up in one object.
            ViewGroup.MarginLayoutParams paramspr = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            paramspr.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, 0);
            LoadProgress.setLayoutParams(paramspr);

            ViewGroup.MarginLayoutParams paramsup = (ViewGroup.MarginLayoutParams) UpdatePage.getLayoutParams();
            // The link gets a 10 dp top margin and a 20 dp bottom margin, which keeps it apart
            // from the spinner and from the bottom of the container.
            paramsup.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
            UpdatePage.setLayoutParams(paramsup);

            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();

            // Offline, the drawer counters come only from the counts stored on the last contact
            // with the server.
            if(MyUserID>0) {

                if(uInfo.getInt("NewMessages",0)>0){
                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                    navmessageico.setImageResource(R.drawable.newmessage);

                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                    // A stored count of 3, for example, produces the text "Сообщения +3"; the
                    // darker colour and smaller size set next mark the entry as having news.
                    navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize(11);
                }

                if(uInfo.getInt("NewEvents",0)>0){
                    ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                    naveventico.setImageResource(R.drawable.newevents);

                    TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                    naveventtext.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                    naveventtext.setTextSize(11);
                }

                GridLayout tomessagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout toeventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                // These listeners open the messages and events screens. CheckVersion and onRestart
                // set the same listeners again when they refresh the header.
                tomessagesnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(rating.this, messages.class);
                        startActivity(intent);
                    }
                });

                toeventsnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(rating.this, events.class);
                        startActivity(intent);
                    }
                });
            }
            else{

                // A guest has no user bar. The null check makes a second removal harmless, because
                // the bar is no longer found once it has been taken out.
                LinearLayout MainNavig = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);

                if(MainNavig!=null && UserBarNav!=null)
                    MainNavig.removeView(UserBarNav);
            }
        } else {
            // Online start: CheckVersion runs first, and the feedback list is loaded only from its
            // onPostExecute.
            new CheckVersion().execute();
        }

        // Load the next page of feedback once the list is scrolled to its bottom
        ScrollRating.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Both flags must be true: HaveMoreRating says another page exists, and
                // CheckLoadRating says no page load is running. The connectivity check keeps a
                // page number from being used up while offline.
                if (HaveMoreRating == true && CheckLoadRating==true) {
                    if (isOnline() == true) {

                        ScrollView scrollsRating = (ScrollView) findViewById(R.id.ScrollFeedbacks);
                        LinearLayout ViewRatingCont = (LinearLayout) findViewById(R.id.UserRatingCont);

                        int scrolly = scrollsRating.getScrollY();

                        // Distance between the list's bottom and the visible bottom edge. For
                        // example, a bottom of 3000 px, a view height of 1800 px and a scroll of
                        // 1200 px give 0, so the next page loads.
                        int bottomdown = ViewRatingCont.getBottom() - (scrollsRating.getHeight() + scrolly);
                        if (bottomdown <= 0) {
                            // Requires a real scroll of more than 10 px. A short list that already
                            // fits on screen therefore does not trigger a load just because its
                            // bottom is visible.
                            if (scrolly > 10) {
                                // Cleared before execute so that further scroll events from the
                                // same gesture cannot start a second ScrollRating for the same
                                // page.
                                CheckLoadRating=false;
                                new ScrollRating().execute();
                            }
                        }
                    }
                }
            }
        });

        // The header's profile area opens the signed-in user's own profile, or the sign-in screen
        // for a guest. The drawer is closed first.
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawer.closeDrawers();

                if (MyUserID > 0) {

                    Intent intent = new Intent(rating.this, profile.class);
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(rating.this, signin.class);
                    startActivity(intent);
                }

            }
        });

        // The menu is inflated here. The getItem(0) to getItem(2) calls in this class rely on
        // menu_clients having at least three items.
        navigationView.inflateMenu(R.menu.menu_clients);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // All three items are unchecked so that none stays highlighted when the
                        // user comes back to this screen.
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);

                        drawer.closeDrawers();

                        // Clears the toolbar's menu before leaving for the chosen screen.
                        toolbar.getMenu().clear();

                        // The case for orders has no break, but it is the last case, so control
                        // simply leaves the switch.
                        switch (menuItem.getItemId()) {
                            case R.id.about: {
                                Intent intent = new Intent(rating.this, about.class);
                                startActivity(intent);
                            }
                            break;
                            case R.id.services: {
                                Intent intent = new Intent(rating.this, main.class);
                                startActivity(intent);
                            }
                            break;
                            case R.id.orders: {
                                Intent intent = new Intent(rating.this, orders.class);
                                startActivity(intent);
                            }
                        }

                        return true;
                    }
                });



    }

    /**
     * Returns true while the active network is connected or still connecting, and false when there
     * is no active network (null).
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up again rather than using the field, so the check works on the view
        // currently in the layout.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Unchecks the menu items before the screen closes, the same as when an item is
            // chosen.
            navigationView.getMenu().getItem(0).setChecked(false);
            navigationView.getMenu().getItem(1).setChecked(false);
            navigationView.getMenu().getItem(2).setChecked(false);

            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reopens the preferences so that sign-in, sign-out or counter changes made on other
        // screens are read.
        uInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(false);
        navigationView.getMenu().getItem(1).setChecked(false);
        navigationView.getMenu().getItem(2).setChecked(false);

        headerview = navigationView.getHeaderView(0);



        // MyUserID still holds the value from before the pause, so this compares the old session
        // with the current stored one.
        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            startActivity(getIntent());
            return;
        }
        // The user was signed in when the screen was built. The stored values are read again, and
        // after a sign-out elsewhere the fields drop to 0 while the header below is filled from
        // the now-empty preferences.
        if (MyUserID > 0) {

            if (uInfo.getInt("UserID", 0) > 0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            } else {
                MyUserID = 0;
                UserType = 0;
            }

            navigationView = (NavigationView)findViewById(R.id.nav_view);
            LinearLayout HeadBorder=(LinearLayout)headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView tvSelUserAvatar=(ImageView) headerview.findViewById(R.id.UserPhotoHead);

            // Unlike onCreate there is no connectivity check here. With a photo id the avatar is
            // requested from the server, and without one the placeholder and the light-blue border
            // are set.
            if(uInfo.getInt("UserPhotoID",0)>0){
                HeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));

                Picasso.get()
                        .load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                        .placeholder(R.drawable.nophoto)
                        .into(tvSelUserAvatar);
            }else{
                tvSelUserAvatar.setImageResource(R.drawable.nophoto);
                HeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            TextView tvUserNameHead = (TextView)headerview.findViewById(R.id.UserNameHead);
            tvUserNameHead.setText(uInfo.getString("UserNick",""));

            TextView tvUserAboutHead = (TextView)headerview.findViewById(R.id.UserAboutHead);
            tvUserAboutHead.setText(uInfo.getString("UserName",""));


            // Counters are written only when the stored count is positive, with the same text and
            // style as in onCreate.
            if(uInfo.getInt("NewMessages",0)>0){
                ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                navmessageico.setImageResource(R.drawable.newmessage);

                TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                navmessagetext.setTextSize(11);
            }

            if(uInfo.getInt("NewEvents",0)>0){
                ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                naveventico.setImageResource(R.drawable.newevents);

                TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                naveventtext.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                naveventtext.setTextColor(Color.parseColor("#203f4c"));
                naveventtext.setTextSize(11);
            }

            GridLayout tomessagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
            GridLayout toeventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

            // The click listeners are set again on the header fetched above. This keeps the
            // navigation working on the refreshed header.
            tomessagesnav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(rating.this, messages.class);
                    startActivity(intent);
                }
            });

            toeventsnav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(rating.this, events.class);
                    startActivity(intent);
                }
            });

        }else{

            // The screen was opened as a guest and still is one, so the user bar is removed again.
            // The null check covers a bar that is already gone.
            LinearLayout MainNavig = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);

            if(MainNavig!=null && UserBarNav!=null)
                MainNavig.removeView(UserBarNav);
        }


    }

    /**
     * Posts the app version, plus the id and password when signed in, to the version endpoint and
     * acts on the reply. The reply can open the update or sign-in screen, clear or refresh the
     * stored session, or go on to GetUserRating. It must be executed on the main thread, because
     * its field creates a ProgressBar and onPreExecute adds it to UserRatingCont.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void>
    {
        /**
         * Stays null unless an HTTP 200 body was read. onPostExecute treats null as a failed
         * request.
         */
        String resultString = null;
        /**
         * Created together with the task on the main thread. It is added in onPreExecute and
         * removed in onPostExecute on the JSON and null-reply paths.
         */
        ProgressBar LoadProgress = new ProgressBar(rating.this);
        /**
         * Snapshots of the stored counters, taken in onPreExecute before the reply can rewrite
         * them.
         */
        int OldEvents = 0;
        int OldMessages = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
            // Centres the spinner horizontally in the list container, which is still empty at
            // startup.
            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            UserRatingCont.addView(LoadProgress);
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            // One pixel value is used for both width and height. For example, 30 dp at density 3.0
            // gives a 90 px square.
            int InfoSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            params.height = InfoSize;
            params.width = InfoSize;
            LoadProgress.setLayoutParams(params);
            ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int InfoMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // The 20 dp margin above and below keeps the spinner clear of the rating header and
            // the bottom of the screen.
            mlp2.setMargins(0, InfoMargin, 0, InfoMargin);
            LoadProgress.setLayoutParams(mlp2);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String link;
            String data;
            try
            {
                link = SettingsModel.linkServer + "api/AndroidAPI/version.php";
                // A signed-in user also sends id and password, so the server can return the user's
                // profile and counters along with the version check.
                if (uInfo.getInt("UserID", 0) > 0)
                {
                    // Only the password is URL-encoded. The id is an int and the version comes
                    // from SettingsModel.getVersion().
                    data = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") + "&version=" + SettingsModel.getVersion();

                }
                else
                {
                    data = "version=" + SettingsModel.getVersion();
                }
            }
            catch (Exception e)
            {
                // A failure while building the request leaves resultString null. onPostExecute
                // then shows the error toast and still starts GetUserRating.
                e.printStackTrace();
                return null;
            }
            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(link);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // String.getBytes() uses the platform default charset, which on Android is UTF-8,
                // so this length matches the UTF-8 body written on the next line.
                conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                // getOutputStream opens the connection, so the body is sent before connect().
                // connect() on a connection that is already open has no effect.
                conn.getOutputStream().write(data.getBytes("UTF-8"));

                conn.connect();

                // getResponseCode completes the request and waits for the server's status line.
                int responseCode = conn.getResponseCode();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Only a 200 reply is read. Any other status leaves resultString null, which
                // onPostExecute handles like a failed request.
                if (responseCode == 200)
                {
                    InputStream is = conn.getInputStream();

                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    // Copies the reply in 8 KB chunks until read returns -1, so a body of any
                    // length ends up whole in bos.
                    while ((bytesRead = is.read(buffer)) != -1)
                    {
                        bos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] resBody = bos.toByteArray();
                    // Decodes the whole collected body as UTF-8 at once, so multi-byte characters
                    // split across two chunks are not broken.
                    resultString = new String(resBody, "UTF-8");
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Disconnects on both success and failure, after the reply has been fully read.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (resultString != null)
            {
                // A one-character reply is a bare status code rather than JSON.
                if (resultString.length() == 1)
                {
                    // A "2" opens the update screen on top of this one. No list is loaded in that
                    // case.
                    if (resultString.equals("2"))
                    {
                        Intent intent = new Intent(rating.this, update.class);
                        startActivity(intent);
                    }
                    else if (resultString.equals("0"))
                    {
                        // A "0" clears the stored session and search settings back to their
                        // defaults and then opens sign-in. Most keys become 0 or empty, while
                        // "UserSpec" becomes "0" and "NewOffersComments" and "NewOfferCheck"
                        // become 1.
                        SharedPreferences.Editor updateData = uInfo.edit();
                        updateData.putInt("NewEvents", 0);
                        updateData.putInt("OLDEvents", 0);
                        updateData.putInt("NewMessages", 0);
                        updateData.putInt("OLDMessages", 0);
                        updateData.putInt("UserID", 0);
                        updateData.putString("UserName", "");
                        updateData.putString("UserNick", "");
                        updateData.putString("UserEmail", "");
                        updateData.putString("UserPhone", "");
                        updateData.putInt("UserType", 0);
                        updateData.putString("LastDate", "");
                        updateData.putInt("UserCity", 0);
                        updateData.putString("UserCityName", "");
                        updateData.putString("UserPass", "");
                        updateData.putString("UserPhoto", "");
                        updateData.putInt("UserPhotoID", 0);
                        updateData.putString("UserSpec", "0");
                        updateData.putString("UserAbout", "");
                        updateData.putString("UserService", "");
                        updateData.putString("UserAdress", "");
                        updateData.putString("UserLat", "");
                        updateData.putString("UserLong", "");
                        updateData.putString("UserShowPhone", "");
                        updateData.putString("UserGetMessage", "");
                        // A search city above 1 is kept under "OldSrchServCity" before
                        // "SrchServCity" is reset to 0. It is the only search value that outlives
                        // the reset.
                        if (uInfo.getInt("SrchServCity", 0) > 1) {
                            updateData.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        }
                        updateData.putInt("SrchServCity", 0);
                        updateData.putInt("SrchServSpec", 0);
                        updateData.putInt("SrchServType", 0);
                        updateData.putInt("SrchServSort", 0);
                        updateData.putString("SrchServText", "");
                        updateData.putInt("SrchOffersCity", 0);
                        updateData.putInt("SrchOffersSpec", 0);
                        updateData.putInt("SrchOffersType", 0);
                        updateData.putInt("SrchOffersSort", 0);
                        updateData.putString("SrchOffersText", "");
                        updateData.putString("NewOffersName", "");
                        updateData.putString("NewOffersText", "");
                        updateData.putInt("NewOffersCity", 0);
                        updateData.putInt("NewOffersTime", 0);
                        updateData.putInt("NewOffersComments", 1);
                        updateData.putInt("NewOfferCheck", 1);
                        updateData.putInt("NeedWriteProfile", 0);
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        updateData.apply();
                        Intent intent = new Intent(rating.this, signin.class);
                        startActivity(intent);
                    }
                }
                else
                {
                    try
                    {
                        // The spinner is removed before parsing, so even a JSONException on the
                        // next line leaves no spinner behind.
                        UserRatingCont.removeView(LoadProgress);
                        JSONObject jGetUserData = new JSONObject(resultString);
                        // "new_city_list" is optional, and both an empty string and the text
                        // "null" are skipped. When present it is a JSON array in string form.
                        if (jGetUserData.has("new_city_list") && !jGetUserData.getString("new_city_list").equals("") && !jGetUserData.getString("new_city_list").equals("null"))
                        {
                            JSONArray jGetUserCities = new JSONArray(jGetUserData.getString("new_city_list"));
                            if (jGetUserCities.length() > 0)
                            {
                                for (int j = 0; j < jGetUserCities.length(); j++)
                                {
                                    JSONObject jGetUserCitiesData = jGetUserCities.getJSONObject(j);
                                    // Each city is appended as its "char" and "name" joined by a
                                    // space. With the placeholder plus N cities already listed,
                                    // the first new city gets index N+1.
                                    CityNames.add(jGetUserCitiesData.getString("char") + " " + jGetUserCitiesData.getString("name"));
                                }
                            }
                        }
                        // Status 1 is the guest reply. The user bar is taken out of the drawer and
                        // the list is loaded without a session refresh.
                        if (jGetUserData.getInt("status") == 1)
                        {
                            LinearLayout bodynav = headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout userkit = headerview.findViewById(R.id.UserBarNav);
                            if (bodynav != null && userkit != null)
                            {
                                bodynav.removeView(userkit);
                            }
                            // The spinner is already gone at this point, so this second removal
                            // changes nothing.
                            UserRatingCont.removeView(LoadProgress);
                            new GetUserRating().execute();
                        }
                        else
                        {
                            // Any other status carries the full profile. Each field below is read
                            // with getInt or getString, so a missing key throws and the catch
                            // below loads the list without saving anything.
                            int UserBan = jGetUserData.getInt("Banned");
                            int UserID = jGetUserData.getInt("UserID");
                            String UserName = jGetUserData.getString("UserName");
                            String UserNick = jGetUserData.getString("UserNick");
                            String UserEmail = jGetUserData.getString("UserEmail");
                            // org.json's getString returns the text "null" for a JSON null, so
                            // that text is replaced by an empty string. The same pattern follows
                            // for the photo, spec, about, service, address and coordinates.
                            String UserPhone = (jGetUserData.getString("UserPhone") != null && !jGetUserData.getString("UserPhone").equals("null")) ? jGetUserData.getString("UserPhone") : "";
                            String UserLastDate = jGetUserData.getString("UserLastDate");
                            int UserCity = jGetUserData.getInt("UserCity");
                            String UserCityName = jGetUserData.getString("UserCityName");
                            // This local shadows the UserType field. The server's type is stored
                            // only in the preferences below, and the field keeps its earlier
                            // value.
                            int UserType = jGetUserData.getInt("UserType");
                            String UserPhoto = (jGetUserData.getString("UserPhoto") != null && !jGetUserData.getString("UserPhoto").equals("null")) ? jGetUserData.getString("UserPhoto") : "";
                            // The id is checked through getString for the "null" text before being
                            // read as an int. A null photo id becomes 0.
                            int UserPhotoID = (jGetUserData.getString("UserPhotoID") != null && !jGetUserData.getString("UserPhotoID").equals("null")) ? jGetUserData.getInt("UserPhotoID") : 0;
                            String ShowPhone = jGetUserData.getString("ShowPhone");
                            String GetMessage = jGetUserData.getString("GetMessage");
                            int NewEvents = jGetUserData.getInt("NewEvents");
                            int NewMessages = jGetUserData.getInt("NewMessages");
                            String UserSpec = (jGetUserData.getString("UserSpec") != null && !jGetUserData.getString("UserSpec").equals("null")) ? jGetUserData.getString("UserSpec") : "0";
                            String UserAbout = (jGetUserData.getString("UserAbout") != null && !jGetUserData.getString("UserAbout").equals("null")) ? jGetUserData.getString("UserAbout") : "";
                            String UserService = (jGetUserData.getString("UserService") != null && !jGetUserData.getString("UserService").equals("null")) ? jGetUserData.getString("UserService") : "";
                            String UserAdress = (jGetUserData.getString("UserAdress") != null && !jGetUserData.getString("UserAdress").equals("null")) ? jGetUserData.getString("UserAdress") : "";
                            String UserLat = (jGetUserData.getString("UserLat") != null && !jGetUserData.getString("UserLat").equals("null")) ? jGetUserData.getString("UserLat") : "";
                            String UserLong = (jGetUserData.getString("UserLong") != null && !jGetUserData.getString("UserLong").equals("null")) ? jGetUserData.getString("UserLong") : "";
                            int NewOfferCheck = jGetUserData.getInt("NewOfferCheck");
                            // Ban values 0 and 5 keep the session. Every other value falls to the
                            // else branch, which clears the session and opens sign-in.
                            if (UserBan == 0 || UserBan == 5) {
                                SharedPreferences.Editor editData = uInfo.edit();
                                // A zero count also resets the matching "OLD" key. A non-zero
                                // count updates only the "New" key, so the stored old count is
                                // kept.
                                if (NewEvents == 0)
                                {
                                    editData.putInt("NewEvents", 0);
                                    editData.putInt("OLDEvents", 0);
                                }
                                else
                                {
                                    editData.putInt("NewEvents", NewEvents);
                                }
                                if (NewMessages == 0)
                                {
                                    editData.putInt("NewMessages", 0);
                                    editData.putInt("OLDMessages", 0);
                                }
                                else
                                {
                                    editData.putInt("NewMessages", NewMessages);
                                }
                                editData.putInt("UserID", UserID);
                                editData.putString("UserName", UserName);
                                editData.putString("UserNick", UserNick);
                                editData.putString("UserEmail", UserEmail);
                                editData.putString("UserPhone", UserPhone);
                                editData.putString("LastDate", UserLastDate);
                                editData.putInt("UserType", UserType);
                                editData.putString("LastDate", UserLastDate);
                                editData.putInt("UserCity", UserCity);
                                editData.putString("UserCityName", UserCityName);
                                editData.putString("UserPhoto", UserPhoto);
                                editData.putInt("UserPhotoID", UserPhotoID);
                                editData.putString("UserSpec", UserSpec);
                                editData.putString("UserAbout", UserAbout);
                                editData.putString("UserService", UserService);
                                editData.putString("UserAdress", UserAdress);
                                editData.putString("UserLat", UserLat);
                                editData.putString("UserLong", UserLong);
                                editData.putInt("NewOfferCheck", NewOfferCheck);
                                editData.putString("UserShowPhone", ShowPhone);
                                editData.putString("UserGetMessage", GetMessage);
                                // apply updates the in-memory preferences synchronously, so the
                                // getString and getInt calls just below already see the new
                                // values.
                                editData.apply();
                                TextView UserAboutHead = headerview.findViewById(R.id.UserAboutHead);
                                // The drawer subtitle becomes the name and the city joined by a
                                // comma, for example "Ivan, Omsk".
                                UserAboutHead.setText(uInfo.getString("UserName", "") + ", " + UserCityName);
                                // The counters are read back from the preferences just written, so
                                // the header matches what was stored.
                                if (uInfo.getInt("NewMessages", 0) > 0)
                                {
                                    ImageView IconMess = headerview.findViewById(R.id.navmessageico);
                                    IconMess.setImageResource(R.drawable.newmessage);
                                    TextView TextMess = headerview.findViewById(R.id.navmessagetext);
                                    TextMess.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    TextMess.setTextColor(Color.parseColor("#203f4c"));
                                    TextMess.setTextSize(11);
                                }
                                if (uInfo.getInt("NewEvents", 0) > 0)
                                {
                                    ImageView IconEvent = headerview.findViewById(R.id.naveventico);
                                    IconEvent.setImageResource(R.drawable.newevents);
                                    TextView TextEvent = headerview.findViewById(R.id.naveventtext);
                                    TextEvent.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    TextEvent.setTextColor(Color.parseColor("#203f4c"));
                                    TextEvent.setTextSize(11);
                                }
                                GridLayout MessButton = headerview.findViewById(R.id.tomessagesnav);
                                GridLayout EventButton = headerview.findViewById(R.id.toeventsnav);
                                // The header listeners are set here too, because a guest session
                                // restored by the reply would otherwise have none.
                                MessButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, messages.class);
                                        startActivity(intent);
                                    }
                                });
                                EventButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, events.class);
                                        startActivity(intent);
                                    }
                                });
                                // The list is loaded only after the session data is saved, so the
                                // reply and edit checks in GetUserRating compare against the
                                // refreshed MyUserID.
                                new GetUserRating().execute();
                            } else {
                                // A banned account gets the same wipe as the "0" reply. No list is
                                // loaded, and the user is sent to sign-in.
                                SharedPreferences.Editor updateData = uInfo.edit();
                                updateData.putInt("NewEvents", 0);
                                updateData.putInt("OLDEvents", 0);
                                updateData.putInt("NewMessages", 0);
                                updateData.putInt("OLDMessages", 0);
                                updateData.putInt("UserID", 0);
                                updateData.putString("UserName", "");
                                updateData.putString("UserNick", "");
                                updateData.putString("UserEmail", "");
                                updateData.putString("UserPhone", "");
                                updateData.putInt("UserType", 0);
                                updateData.putString("LastDate", "");
                                updateData.putInt("UserCity", 0);
                                updateData.putString("UserCityName", "");
                                updateData.putString("UserPass", "");
                                updateData.putString("UserPhoto", "");
                                updateData.putInt("UserPhotoID", 0);
                                updateData.putString("UserSpec", "0");
                                updateData.putString("UserAbout", "");
                                updateData.putString("UserService", "");
                                updateData.putString("UserAdress", "");
                                updateData.putString("UserLat", "");
                                updateData.putString("UserLong", "");
                                updateData.putString("UserShowPhone", "");
                                updateData.putString("UserGetMessage", "");
                                if (uInfo.getInt("SrchServCity", 0) > 1) {
                                    updateData.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                                }
                                updateData.putInt("SrchServCity", 0);
                                updateData.putInt("SrchServSpec", 0);
                                updateData.putInt("SrchServType", 0);
                                updateData.putInt("SrchServSort", 0);
                                updateData.putString("SrchServText", "");
                                updateData.putInt("SrchOffersCity", 0);
                                updateData.putInt("SrchOffersSpec", 0);
                                updateData.putInt("SrchOffersType", 0);
                                updateData.putInt("SrchOffersSort", 0);
                                updateData.putString("SrchOffersText", "");
                                updateData.putString("NewOffersName", "");
                                updateData.putString("NewOffersText", "");
                                updateData.putInt("NewOffersCity", 0);
                                updateData.putInt("NewOffersTime", 0);
                                updateData.putInt("NewOffersComments", 1);
                                updateData.putInt("NewOfferCheck", 1);
                                updateData.putInt("NeedWriteProfile", 0);
                                updateData.apply();
                                Intent intent = new Intent(rating.this, signin.class);
                                startActivity(intent);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // If the reply cannot be parsed, the list is still loaded with the session
                        // as it was stored before.
                        new GetUserRating().execute();
                    }
                }
            }
            else
            {
                // No reply body at all, because of a network error, a non-200 status or a failure
                // while building the request. The error is shown, and the list load is still
                // attempted.
                UserRatingCont.removeView(LoadProgress);
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                new GetUserRating().execute();
            }
        }
    }

    //Отправить изменения отзыва
    class EditFeedbackSend extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * Created with the activity as its context when the task is constructed, so the task must
         * be created on the main thread.
         */
        ProgressDialog LoadProgress = new ProgressDialog(rating.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = null;
            String postData = null;
            try {
                //Инициализация параметров подключения
                url = SettingsController.linkServer + "api/AndroidAPI/users/editfeedback.php";
                // Sends the signed-in user's id, password, name, nick and photo together with the
                // edit. The text is URL-encoded, so line breaks and ampersands in it survive the
                // form encoding.
                postData="myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8") + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8") + "&myphoto=" + uInfo.getString("UserPhoto", "") + "&parentid=" + Integer.toString(SelFeedbackID) + "&userid=" + Integer.toString(SelFeedUserID) + "&feedtext=" + URLEncoder.encode(String.valueOf(FeedTextCont), "UTF-8")  + "&feedcont=" + Integer.toString(feedcontval);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                //Подключение к файлу для выполнения запроса
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Uses the same byte count as the UTF-8 body written next, because Android's
                // default charset is UTF-8.
                conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Загрузка полученных данных
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] responseBody = bos.toByteArray();
                    resultString = new String(responseBody, "UTF-8");
                    inputStream.close();
                }
                os.close();
                conn.disconnect();
            }catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is dismissed before the reply is checked, so it closes on every
            // outcome.
            LoadProgress.dismiss();

            // The shared dialog fields are reset before the reply is checked. Whatever the
            // outcome, the next dialog starts from zero.
            SelFeedbackID = 0;
            feedcontval = 0;
            SelFeedUserID = 0;
            FeedTextCont = "";

            if (resultString != null) {
                // A "0" reply opens the main screen.
                if (resultString.equals("0")) {
                    Intent MainActivQIntent = new Intent(rating.this, main.class);
                    startActivity(MainActivQIntent);
                }
                else if(resultString.equals("1")) {
                    //сообщение об ошибке
                    Toast message = Toast.makeText(getApplicationContext(),"Ошибка системы!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else if(resultString.equals("2")) {
                    //сообщение о том, что отзыв слишком короткий
                    Toast message = Toast.makeText(getApplicationContext(),"Слишком короткий отзыв!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else{
                    //сообщение об успешном изменении
                    Toast message = Toast.makeText(getApplicationContext(),"Отзыв успешно изменен!",Toast.LENGTH_SHORT);
                    message.show();
                    //Обновление страницы
                    finish();
                    startActivity(getIntent());
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Отправить новый отзыв
    class SendNewFeedback extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(rating.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = null;
            String postData = null;
            try {
                //Инициализация параметров подключения
                url = SettingsController.linkServer + "api/AndroidAPI/users/newfeedback.php";
                // Same form as the edit request, with "partype" appended. SelFeedbackID goes out
                // as "parentid", so the new feedback is tied to the row it answers.
                postData="myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8") + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8") + "&myphoto=" + uInfo.getString("UserPhoto", "") + "&parentid=" + Integer.toString(SelFeedbackID) + "&userid=" + Integer.toString(SelFeedUserID) + "&feedtext=" + URLEncoder.encode(String.valueOf(FeedTextCont), "UTF-8") + "&feedcont=" + Integer.toString(feedcontval) + "&partype=" + Integer.toString(partype);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                //Подключение к файлу для выполнения запроса
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Загрузка полученных данных
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] responseBody = bos.toByteArray();
                    resultString = new String(responseBody, "UTF-8");
                    inputStream.close();
                }
                os.close();
                conn.disconnect();
            }catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LoadProgress.dismiss();

            // Cleared before the reply is checked, so a failed send does not leave values for the
            // next dialog.
            SelFeedbackID = 0;
            feedcontval = 0;
            SelFeedUserID = 0;
            FeedTextCont = "";

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Intent MainActivQIntent = new Intent(rating.this, main.class);
                    startActivity(MainActivQIntent);
                }
                else if(resultString.equals("1")) {
                    //сообщение об ошибке
                    Toast message = Toast.makeText(getApplicationContext(),"Ошибка системы!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else if(resultString.equals("2")) {
                    //сообщение о том, что отзыв слишком короткий
                    Toast message = Toast.makeText(getApplicationContext(),"Слишком короткий отзыв!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else if(resultString.equals("3")) {
                    //сообщение о том, что отзыв слишком недавно уже был отправлен
                    Toast message = Toast.makeText(getApplicationContext(),"Вы уже оставляли недавно отзыв этому пользователю!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else{
                    //сообщение об успешном добавлении
                    Toast message = Toast.makeText(getApplicationContext(),"Отзыв успешно опубликован!",Toast.LENGTH_SHORT);
                    message.show();
                    //Обновление страницы
                    finish();
                    startActivity(getIntent());
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Добавить публикаций на страницу рейтинга
    class ScrollRating extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        //Индикатор загрузки
        ProgressBar LoadProgress = new ProgressBar(rating.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //создание индикатора загрузки
            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            // The spinner goes to the end of the container, below the rows already shown, so it
            // sits where the new page will appear.
            UserRatingCont.addView(LoadProgress);
            // Cleared so that the scroll listener stays idle until the reply says whether another
            // page exists.
            HaveMoreRating=false;
            // Incremented before the request so that it asks for the next page. After the first
            // page (1) the request is for page 2; a parse failure decrements it again.
            PostsPageNow++;
            //подобрать новые размеры для индикатора
            float sizeViewDp = 30;
            int sizeViewPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeViewDp, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = sizeViewPx;
            params.width = sizeViewPx;
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int marginTopDp = 20;
            int marginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTopDp, getResources().getDisplayMetrics());
            marginParams.setMargins(0, marginTopPx, 0, marginTopPx);
            LoadProgress.setLayoutParams(marginParams);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String url = null;
            String postData = null;
            try {
                //Инициализация параметров подключения
                url = SettingsController.linkServer + "api/AndroidAPI/users/loadrating.php";
                // The request carries the viewer's id and password, the viewed user's id and the
                // page number.
                postData="myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&userid=" + SelectUserID + "&pagenum=" + PostsPageNow;
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                //Подключение к файлу для выполнения запроса
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Загрузка полученных данных
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] responseBody = bos.toByteArray();
                    resultString = new String(responseBody, "UTF-8");
                    inputStream.close();
                }
                os.close();
                conn.disconnect();
            }catch (Exception ex) {
            }
            return null;
        }

        /**
         * Created on the main thread when the task is constructed, so the no-argument Handler uses
         * the main looper. Its messages are handled there after onPostExecute returns, by which
         * time the new rows are attached and findViewById can find them.
         */
        Handler myHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch(msg.what){
                    case 0:
                        // MaxselNumLoad counts all rows on screen, and selNumPostLoad counts those
                        // added by this page.
                        if(MaxselNumLoad>0) {
                            ImageView ImageCover;
                            int ArrI = 0;
                            //Заменить обложки публикаций для всех пополненных публикаций
                            for (int i = (MaxselNumLoad - selNumPostLoad); i < MaxselNumLoad; i++) {
                                ImageCover = findViewById(ArrIDPost[ArrI]);
                                if (ImageCover != null) {
                                    // "0" marks a row without an author photo and gets the local
                                    // small placeholder. Any other value is a file name loaded
                                    // from the server's "photos/" path.
                                    if (ArrPostContLoad[ArrI].equals("0"))
                                        ImageCover.setBackgroundResource(R.drawable.nophotosmall);
                                    else
                                        Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[ArrI]).placeholder(R.drawable.nophotosmall).into(ImageCover);
                                }
                                ArrI++;
                            }
                        }
                        break;
                }
            }
        };

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // A null reply or a "0" or "1" reply only shows the error toast. HaveMoreRating and
      // CheckLoadRating stay false, so the scroll listener starts no further page.
      if (resultString != null && !resultString.equals("0") && !resultString.equals("1")) {
        // A "2" reply closes this screen.
        if (resultString.equals("2")) {
          finish();
          getIntent();

        } else {
          try {
            JSONObject json = new JSONObject(resultString);
            // The reply is an object whose top-level keys are "Feedback0", "Feedback1" and so on,
            // so the key count is the number of rows returned.
            int countRating = json.length();

            // The page counter restarts for each page, while MaxselNumLoad keeps the running total
            // from earlier pages.
            selNumPostLoad = 0;

            ArrPostContLoad = null;
            ArrIDPost = null;
            // Each page gets fresh arrays of 60 slots, of which it fills at most 30. The handler
            // reads them with indexes counted from the start of this page.
            ArrPostContLoad = new String[60];
            ArrIDPost = new int[60];

            TextView NameOrderOffer = null;
            TextView TitleReplyOffers = null;
            TextView finishorder = null;

            // 31 entries mean there is another page; only 30 are shown
            if (countRating == 31) {
              HaveMoreRating = true;
              countRating--;
            }

            // All rows of the page are built into this container, which is added to the list in
            // one step after the loop.
            LinearLayout AllReviews = new LinearLayout(rating.this);
            AllReviews.setBackgroundColor(Color.parseColor("#e2e9ef"));
            AllReviews.setOrientation(LinearLayout.VERTICAL);


            for (int i = 0; i < countRating; i++) {
              // Each row is stored as a JSON string under its key and parsed into its own object.
              JSONObject datalist = new JSONObject(json.getString("Feedback" + i));
              final int finfb_id = datalist.getInt("fb_id");
              final int finparent_type = datalist.getInt("parent_type");
              final int finparent_id = datalist.getInt("parent_id");
              final String finparent_name = datalist.getString("parent_name");
              final int finuserid = datalist.getInt("userid");
              final String finalNick_from = datalist.getString("nick_from");
              final String photo_from = datalist.getString("photo_from");
              final int finalId_from = datalist.getInt("id_from");
              final String finfeedback_text = datalist.getString("feedback_text");
              final int finfeedback_cont = datalist.getInt("feedback_cont");
              final int finfeedback_reply = datalist.getInt("send_reply"); //если имеется ответ

              // An "Editable" value of 1 allows the author to change the row. The "Изменить" link
              // is added only then.
              final int finfeedback_editable = datalist.getInt("Editable");

              // The value is discarded, but getInt still throws when "fb_status" is missing. That
              // sends the whole page to the catch block.
              datalist.getInt("fb_status");
              final String finfb_date = datalist.getString("fb_date");

              LinearLayout LayCont = new LinearLayout(rating.this);
              LayCont.setBackgroundColor(Color.parseColor("#e4e9f2"));
              LayCont.setOrientation(LinearLayout.HORIZONTAL);
              LayCont.setGravity(Gravity.CENTER_VERTICAL);

              LinearLayout laySecCont = new LinearLayout(rating.this);
              laySecCont.setBackgroundColor(Color.parseColor("#ffffff"));
              laySecCont.setOrientation(LinearLayout.HORIZONTAL);
              laySecCont.setGravity(Gravity.TOP);

              //фото
              ImageView photo = new ImageView(rating.this);
              // The photo id is the running row count, so the ids stay distinct across pages. The
              // first page used ids 0 to 29, so the first row of page two gets id 30.
              photo.setId(MaxselNumLoad);
              ArrIDPost[selNumPostLoad] = photo.getId();

              // An empty author photo is stored as "0", which the handler turns into the local
              // placeholder.
              if (photo_from.equals("")) {
                ArrPostContLoad[selNumPostLoad] = "0";
              } else {
                ArrPostContLoad[selNumPostLoad] = photo_from;
              }

              // Both counters move forward together. selNumPostLoad indexes this page's arrays,
              // and MaxselNumLoad numbers the photo ids.
              selNumPostLoad++;
              MaxselNumLoad++;

              // The photo and the nick open the author's profile, using the author id and nick
              // captured for this row.
              photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  Intent intent = new Intent(rating.this, profile.class);
                  intent.putExtra("SelectUser", finalId_from);
                  intent.putExtra("SelectUserNick", finalNick_from);
                  startActivity(intent);
                }
              });

              //свойства
              LinearLayout leftcont = new LinearLayout(rating.this);
              leftcont.setOrientation(LinearLayout.VERTICAL);

              //ник
              TextView NickFromUser = new TextView(rating.this);
              NickFromUser.setTextColor(Color.parseColor("#206fae"));
              NickFromUser.setTextSize(16);
              NickFromUser.setText(finalNick_from);

              NickFromUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  Intent intent = new Intent(rating.this, profile.class);
                  intent.putExtra("SelectUser", finalId_from);
                  intent.putExtra("SelectUserNick", finalNick_from);
                  startActivity(intent);
                }
              });


              //текст
              TextView FeedbackText = new TextView(rating.this);
              FeedbackText.setTextSize(13);
              FeedbackText.setTextColor(Color.parseColor("#515151"));
              // The feedback text can be selected, so readers can copy it.
              FeedbackText.setTextIsSelectable(true);
              FeedbackText.setText(finfeedback_text);


              // A positive parent_id adds a label naming the offer or order the feedback refers
              // to. Types 1, 2 and 3 are clickable, and type 6 is a plain "Ответный отзыв" label.
              if (finparent_id > 0) {
                NameOrderOffer = new TextView(rating.this);
                NameOrderOffer.setTextSize(13);

                if (finparent_type == 1) {
                  SpannableString redSpannable = new SpannableString("Предложение: " + finparent_name.toString());
                  // 13 is the length of the "Предложение: " prefix, so only the offer name is
                  // underlined and the prefix is greyed. The flag 18 is the value of
                  // Spannable.SPAN_INCLUSIVE_INCLUSIVE.
                  redSpannable.setSpan(new UnderlineSpan(), 13, redSpannable.length(), 0); //подчеркивание
                  redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 13, 18);
                  NameOrderOffer.setText(redSpannable);

                  NameOrderOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      // Opens the offer with its id and the viewed user's id, not the author's.
                      Intent intent = new Intent(rating.this, FullOffer.class);
                      intent.putExtra("SelectOffer", finparent_id);
                      intent.putExtra("OfferUserID", SelectUserID);
                      startActivity(intent);
                    }
                  });
                } else if (finparent_type == 2) {

                  SpannableString redSpannable = new SpannableString("Заказ: " + finparent_name.toString());
                  // 7 is the length of the "Заказ: " prefix, so the underline starts at the order
                  // name.
                  redSpannable.setSpan(new UnderlineSpan(), 7, redSpannable.length(), 0); //подчеркивание
                  redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, 18);
                  NameOrderOffer.setText(redSpannable);


                  NameOrderOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      Intent intent = new Intent(rating.this, FullOrder.class);
                      intent.putExtra("SelectOrder", finparent_id);
                      intent.putExtra("OrderUserID", SelectUserID);
                      startActivity(intent);
                    }
                  });
                } else if (finparent_type == 3) {
                  // Type 3 is drawn and linked exactly like type 2: both open FullOrder with the
                  // parent id.
                  SpannableString redSpannable = new SpannableString("Заказ: " + finparent_name.toString());
                  redSpannable.setSpan(new UnderlineSpan(), 7, redSpannable.length(), 0); //подчеркивание
                  redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, 18);
                  NameOrderOffer.setText(redSpannable);


                  NameOrderOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      Intent intent = new Intent(rating.this, FullOrder.class);
                      intent.putExtra("SelectOrder", finparent_id);
                      intent.putExtra("OrderUserID", SelectUserID);
                      startActivity(intent);
                    }
                  });

                } else if (finparent_type == 6) {

                  // Type 6 is underlined along its whole length and has no click handler, because
                  // there is nothing to open.
                  NameOrderOffer.setTextColor(Color.parseColor("#7a7c7a"));
                  SpannableString redSpannable = new SpannableString("Ответный отзыв");
                  redSpannable.setSpan(new UnderlineSpan(), 0, redSpannable.length(), 0);
                  NameOrderOffer.setText(redSpannable);
                  NameOrderOffer.setText(redSpannable);
                }


              }


              // The reply link appears only on the viewer's own page, for rows that have no reply
              // yet (send_reply 0) and that are not order feedback (types 2 and 3). The same test
              // is repeated where the view is added and laid out.
              if (SelectUserID == MyUserID && finfeedback_reply == 0 && finparent_type != 2 && finparent_type != 3) {
                TitleReplyOffers = new TextView(rating.this);
                TitleReplyOffers.setTextSize(13);
                TitleReplyOffers.setTextColor(Color.parseColor("#249524"));
                TitleReplyOffers.setText("Оставить ответный отзыв");

                TitleReplyOffers.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // Connectivity is checked when the link is clicked, not when the row is drawn.
                    if (!isOnline()) {
                      Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                      // MyUserID equals SelectUserID on this path, so a guest reaches the sign-in
                      // screen only when the viewed id is 0 as well.
                      if (MyUserID > 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                        alert.setTitle("Ответный отзыв");
                        ScrollView ScrollAddOffers = new ScrollView(rating.this);
                        LinearLayout cont = new LinearLayout(rating.this);
                        cont.setOrientation(LinearLayout.VERTICAL);
                        cont.setFocusable(true);
                        cont.setFocusableInTouchMode(true);

                        TextView TitleNameOffers = new TextView(rating.this);
                        TitleNameOffers.setTextColor(Color.parseColor("#95a8ac"));
                        TitleNameOffers.setTextSize(14);
                        TitleNameOffers.setGravity(Gravity.LEFT);
                        TitleNameOffers.setText("Текст отзыва:");

                        final EditText OffersText = new EditText(rating.this);
                        // Multi-line text input. IME_FLAG_NO_ENTER_ACTION keeps the Enter key
                        // inserting line breaks instead of acting as a done button.
                        OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        OffersText.setSingleLine(false);
                        OffersText.setTextSize(14);
                        OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                        OffersText.setHint("Текст отзыва..");
                        OffersText.setBackgroundResource(R.drawable.borderform);
                        int secpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                        OffersText.setPadding(secpad, secpad, secpad, secpad);


                        TextView TypeFeedBack = new TextView(rating.this);
                        TypeFeedBack.setTextColor(Color.parseColor("#95a8ac"));
                        TypeFeedBack.setTextSize(14);
                        TypeFeedBack.setGravity(Gravity.LEFT);
                        TypeFeedBack.setText("Вид отзыва:");


                        // Spinner positions: 0 is the "Вид отзыва" prompt, 1 is "Хороший" and 2 is
                        // "Плохой". The chosen position is sent as the feedback kind, and a stored
                        // kind of 1 is drawn with the plus icon.
                        final Spinner SpinTypeFeed = new Spinner(rating.this);
                        SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                        List<String> categories = new ArrayList<>();
                        categories.add("Вид отзыва");
                        categories.add("Хороший");
                        categories.add("Плохой");
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(rating.this, R.layout.spinner, categories);
                        adapter.setDropDownViewResource(R.layout.spinneropen);
                        SpinTypeFeed.setAdapter(adapter);

                        cont.addView(TitleNameOffers);
                        cont.addView(OffersText);
                        cont.addView(TypeFeedBack);
                        cont.addView(SpinTypeFeed);
                        ScrollAddOffers.addView(cont);
                        alert.setView(ScrollAddOffers);

                        // The margins can be set only after the views have been added to cont,
                        // because their layout params exist only from then on.
                        ViewGroup.MarginLayoutParams payedSpaceParams = (ViewGroup.MarginLayoutParams) TitleNameOffers.getLayoutParams();
                        int secpadParams = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int MdiActivity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                        int MdiActivityL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int MdiActivtyList = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                        payedSpaceParams.setMargins(MdiActivityL, secpadParams, MdiActivityL, 0);
                        TitleNameOffers.setLayoutParams(payedSpaceParams);

                        ViewGroup.MarginLayoutParams cashOutparams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                        cashOutparams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                        OffersText.setLayoutParams(cashOutparams);

                        ViewGroup.MarginLayoutParams sumcache = (ViewGroup.MarginLayoutParams) TypeFeedBack.getLayoutParams();
                        sumcache.setMargins(MdiActivityL, MdiActivity, MdiActivityL, 0);
                        TypeFeedBack.setLayoutParams(sumcache);


                        ViewGroup.MarginLayoutParams dateStartParams = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                        dateStartParams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                        SpinTypeFeed.setLayoutParams(dateStartParams);


                        alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {

                            // A text shorter than 10 characters or an unchosen kind is rejected
                            // with a toast, and nothing is sent.
                            if (OffersText.getText().toString().length() < 10) {
                              Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                            } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                              Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                            } else {

                              // A reply is tied to the answered row through its id and is aimed at
                              // that row's author.
                              SelFeedbackID = finfb_id;
                              SelFeedUserID = finalId_from;
                              feedcontval = SpinTypeFeed.getSelectedItemPosition();
                              FeedTextCont = OffersText.getText().toString();
                              // A non-static inner class, so the instance is created for this
                              // activity and reads its fields.
                              SendNewFeedback connect = new rating.SendNewFeedback();
                              connect.execute();

                            }
                          }
                        });
                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                          }
                        });
                        alert.show();
                      } else {
                        // A guest is sent to sign-in instead of getting the dialog.
                        Intent intent = new Intent(rating.this, signin.class);
                        startActivity(intent);
                      }

                    }

                  }
                });
              }


              LinearLayout StarAndData = new LinearLayout(rating.this);
              StarAndData.setOrientation(LinearLayout.HORIZONTAL);
              StarAndData.setGravity(Gravity.CENTER_VERTICAL);

              TextView DataFeedback = new TextView(rating.this);
              DataFeedback.setTextColor(Color.parseColor("#8a8c8a"));
              DataFeedback.setTextSize(13);
              DataFeedback.setText(finfb_date);
              DataFeedback.setGravity(Gravity.CENTER_VERTICAL);

              //картинка
              ImageView cont = new ImageView(rating.this);
              // A kind of 1 gets the plus icon, and every other value gets the minus icon.
              if (finfeedback_cont == 1) cont.setImageResource(R.drawable.plus);
              else cont.setImageResource(R.drawable.minus);

              // The row is assembled as the photo on the left and a vertical text column on the
              // right. The column holds the nick, the text, the optional parent label, the
              // optional reply link and the icon-and-date line.
              laySecCont.addView(photo);

              leftcont.addView(NickFromUser);
              leftcont.addView(FeedbackText);
              if (finparent_id > 0) leftcont.addView(NameOrderOffer);
              if (SelectUserID == MyUserID && finfeedback_reply == 0 && finparent_type != 2 && finparent_type != 3) {
                leftcont.addView(TitleReplyOffers);
              }
              StarAndData.addView(cont);
              StarAndData.addView(DataFeedback);

              // Only the author of a row can change it, and only when the server marked it
              // editable.
              if (MyUserID == finalId_from) {
                if (finfeedback_editable == 1) {
                  finishorder = new TextView(rating.this);
                  finishorder.setTextColor(Color.parseColor("#206fae"));
                  finishorder.setTextSize(13);
                  finishorder.setText("Изменить");
                  finishorder.setGravity(Gravity.CENTER_VERTICAL);

                  finishorder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      AlertDialog.Builder alert = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                      alert.setTitle("Изменение отзыва");
                      ScrollView ScrollAddOffers = new ScrollView(rating.this);
                      LinearLayout cont = new LinearLayout(rating.this);
                      cont.setOrientation(LinearLayout.VERTICAL);
                      cont.setFocusable(true);
                      cont.setFocusableInTouchMode(true);

                      TextView TitleNameOffers = new TextView(rating.this);
                      TitleNameOffers.setTextColor(Color.parseColor("#95a8ac"));
                      TitleNameOffers.setTextSize(14);
                      TitleNameOffers.setGravity(Gravity.LEFT);
                      TitleNameOffers.setText("Текст отзыва:");

                      final EditText OffersText = new EditText(rating.this);
                      OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                      OffersText.setSingleLine(false);
                      OffersText.setTextSize(14);
                      OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                      OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                      OffersText.setHint("Текст отзыва..");
                      // The dialog starts with the current text, so the author edits the existing
                      // feedback instead of retyping it.
                      OffersText.setText(finfeedback_text);
                      OffersText.setBackgroundResource(R.drawable.borderform);
                      int secpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                      OffersText.setPadding(secpad, secpad, secpad, secpad);


                      TextView TypeFeedBack = new TextView(rating.this);
                      TypeFeedBack.setTextColor(Color.parseColor("#95a8ac"));
                      TypeFeedBack.setTextSize(14);
                      TypeFeedBack.setGravity(Gravity.LEFT);
                      TypeFeedBack.setText("Вид отзыва:");


                      final Spinner SpinTypeFeed = new Spinner(rating.this);
                      SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                      List<String> categories = new ArrayList<>();
                      categories.add("Вид отзыва");
                      categories.add("Хороший");
                      categories.add("Плохой");
                      ArrayAdapter<String> adapter = new ArrayAdapter<String>(rating.this, R.layout.spinner, categories);
                      adapter.setDropDownViewResource(R.layout.spinneropen);
                      SpinTypeFeed.setAdapter(adapter);

                      // Preselects the stored kind, whose values 1 and 2 match the spinner
                      // positions. A 0 leaves the prompt selected.
                      if (finfeedback_cont > 0) {
                        SpinTypeFeed.setSelection(finfeedback_cont);
                      }

                      cont.addView(TitleNameOffers);
                      cont.addView(OffersText);
                      cont.addView(TypeFeedBack);
                      cont.addView(SpinTypeFeed);
                      ScrollAddOffers.addView(cont);
                      alert.setView(ScrollAddOffers);

                      ViewGroup.MarginLayoutParams payedSpaceParams = (ViewGroup.MarginLayoutParams) TitleNameOffers.getLayoutParams();
                      int secpadParams = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                      int MdiActivity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                      int MdiActivityL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                      int MdiActivtyList = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                      payedSpaceParams.setMargins(MdiActivityL, secpadParams, MdiActivityL, 0);
                      TitleNameOffers.setLayoutParams(payedSpaceParams);

                      ViewGroup.MarginLayoutParams cashOutparams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                      cashOutparams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                      OffersText.setLayoutParams(cashOutparams);

                      ViewGroup.MarginLayoutParams sumcache = (ViewGroup.MarginLayoutParams) TypeFeedBack.getLayoutParams();
                      sumcache.setMargins(MdiActivityL, MdiActivity, MdiActivityL, 0);
                      TypeFeedBack.setLayoutParams(sumcache);


                      ViewGroup.MarginLayoutParams dateStartParams = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                      dateStartParams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                      SpinTypeFeed.setLayoutParams(dateStartParams);


                      alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                          if (OffersText.getText().toString().length() < 10) {
                            Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                          } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                            Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                          } else {

                            SelFeedbackID = finfb_id;
                            // The edit path sets SelFeedUserID to the row's user id; the reply
                            // path sets it to the author.
                            SelFeedUserID = finuserid;
                            feedcontval = SpinTypeFeed.getSelectedItemPosition();
                            FeedTextCont = OffersText.getText().toString();
                            EditFeedbackSend connect = new rating.EditFeedbackSend();
                            connect.execute();

                          }
                        }
                      });
                      alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      });
                      alert.show();
                    }
                  });
                  // The edit link goes after the date on the icon line.
                  StarAndData.addView(finishorder);
                }
              }

              leftcont.addView(StarAndData);
              laySecCont.addView(leftcont);

              LayCont.addView(laySecCont);
              AllReviews.addView(LayCont);


              // The row container takes the full list width.
              ViewGroup.LayoutParams heightparams = LayCont.getLayoutParams();
              heightparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
              LayCont.setLayoutParams(heightparams);

              ViewGroup.MarginLayoutParams BottomOrder = (ViewGroup.MarginLayoutParams) LayCont.getLayoutParams();
              int MdiActivtyList = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
              // The 15 dp bottom margin goes only under the last row of the final page. When more
              // pages follow, the next page continues right below.
              if (HaveMoreRating == false && i + 1 == countRating) {
                BottomOrder.setMargins(0, 0, 0, MdiActivtyList);
              } else {
                BottomOrder.setMargins(0, 0, 0, 0);
              }
              LayCont.setLayoutParams(BottomOrder);

              ViewGroup.LayoutParams WidthSecCont = laySecCont.getLayoutParams();
              WidthSecCont.width = ViewGroup.LayoutParams.MATCH_PARENT;
              laySecCont.setLayoutParams(WidthSecCont);

              // The white inner box with a 1 dp bottom margin lets the grey row background show
              // through as a 1 dp divider. With 3 rows and no more pages, rows 0 and 1 get the
              // divider and row 2 gets none.
              if (i == 0 && countRating > 1) {
                ViewGroup.MarginLayoutParams marginFooterSec = (ViewGroup.MarginLayoutParams) laySecCont.getLayoutParams();
                marginFooterSec.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                laySecCont.setLayoutParams(marginFooterSec);
              } else if (i > 0 && i + 1 != countRating) {
                ViewGroup.MarginLayoutParams marginFooterSec = (ViewGroup.MarginLayoutParams) laySecCont.getLayoutParams();
                marginFooterSec.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                laySecCont.setLayoutParams(marginFooterSec);
              } else if (i + 1 == countRating && HaveMoreRating == true) {
                ViewGroup.MarginLayoutParams marginFooterSec = (ViewGroup.MarginLayoutParams) laySecCont.getLayoutParams();
                marginFooterSec.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                laySecCont.setLayoutParams(marginFooterSec);
              }


              // One 10 dp spacing value is used for the photo, the nick, the text and the date
              // line of the row.
              int secpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
              ViewGroup.LayoutParams heightprofpost = photo.getLayoutParams();
              // Author photos are fixed 65 dp squares with 10 dp margins, except none on the
              // right, where the text column starts.
              heightprofpost.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
              heightprofpost.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
              photo.setLayoutParams(heightprofpost);

              ViewGroup.MarginLayoutParams OfferNickParams = (ViewGroup.MarginLayoutParams) photo.getLayoutParams();
              OfferNickParams.setMargins(secpad, secpad, 0, secpad);
              photo.setLayoutParams(OfferNickParams);

              ViewGroup.LayoutParams widthparams = leftcont.getLayoutParams();
              widthparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
              leftcont.setLayoutParams(widthparams);


              ViewGroup.MarginLayoutParams NickPadParams = (ViewGroup.MarginLayoutParams) NickFromUser.getLayoutParams();
              NickPadParams.setMargins(secpad, secpad, secpad, 0);
              NickFromUser.setLayoutParams(NickPadParams);

              ViewGroup.LayoutParams heightNameParams = FeedbackText.getLayoutParams();
              heightNameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
              FeedbackText.setLayoutParams(heightNameParams);

              ViewGroup.MarginLayoutParams NamePadOrderOffer = (ViewGroup.MarginLayoutParams) FeedbackText.getLayoutParams();
              // The lines under the nick use half the spacing above them, 5 dp for a 10 dp secpad.
              NamePadOrderOffer.setMargins(secpad, secpad / 2, secpad, 0);
              FeedbackText.setLayoutParams(NamePadOrderOffer);

              if (finparent_id > 0) {
                ViewGroup.LayoutParams heightNameOrder = NameOrderOffer.getLayoutParams();
                heightNameOrder.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                NameOrderOffer.setLayoutParams(heightNameOrder);

                ViewGroup.MarginLayoutParams NamePadOrderOffer1 = (ViewGroup.MarginLayoutParams) NameOrderOffer.getLayoutParams();
                NamePadOrderOffer1.setMargins(secpad, secpad / 2, secpad, 0);
                NameOrderOffer.setLayoutParams(NamePadOrderOffer1);
              }


              // The same condition as where the reply link was created. The view is non-null here,
              // because it was assigned in this same iteration.
              if (SelectUserID == MyUserID && finfeedback_reply == 0 && finparent_type != 2 && finparent_type != 3) {
                ViewGroup.LayoutParams heightNameOrderOffer = TitleReplyOffers.getLayoutParams();
                heightNameOrderOffer.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                TitleReplyOffers.setLayoutParams(heightNameOrderOffer);

                ViewGroup.MarginLayoutParams NamePadOrderOffer2 = (ViewGroup.MarginLayoutParams) TitleReplyOffers.getLayoutParams();
                NamePadOrderOffer2.setMargins(secpad, secpad / 2, secpad, 0);
                TitleReplyOffers.setLayoutParams(NamePadOrderOffer2);
              }

              ViewGroup.LayoutParams Widthstardatalay = StarAndData.getLayoutParams();
              Widthstardatalay.width = ViewGroup.LayoutParams.MATCH_PARENT;
              StarAndData.setLayoutParams(Widthstardatalay);


              ViewGroup.MarginLayoutParams BottomCont2 = (ViewGroup.MarginLayoutParams) StarAndData.getLayoutParams();
              // 7 dp separates the icon-and-date line from the text above it.
              int BottomCont25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
              BottomCont2.setMargins(secpad, BottomCont25, secpad, secpad);
              StarAndData.setLayoutParams(BottomCont2);


              ViewGroup.LayoutParams heightsmallstart = cont.getLayoutParams();
              int StarHei = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
              int StarWei = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

              // StarHei holds the 28 dp width and StarWei the 15 dp height of the plus or minus
              // icon.
              heightsmallstart.width = StarHei;
              heightsmallstart.height = StarWei;
              cont.setLayoutParams(heightsmallstart);

              ViewGroup.MarginLayoutParams NamePadOrderOffer10 = (ViewGroup.MarginLayoutParams) DataFeedback.getLayoutParams();
              int secpad2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
              NamePadOrderOffer10.setMargins(secpad2, 0, 0, 0);
              DataFeedback.setLayoutParams(NamePadOrderOffer10);

              // The same condition that created finishorder in this iteration, so the view exists.
              // In other iterations finishorder may still refer to an earlier row.
              if (MyUserID == finalId_from && finfeedback_editable == 1) {
                ViewGroup.MarginLayoutParams NamePadOrderOffer100 = (ViewGroup.MarginLayoutParams) finishorder.getLayoutParams();
                NamePadOrderOffer100.setMargins(secpad2, 0, 0, 0);
                finishorder.setLayoutParams(NamePadOrderOffer100);
              }

            }

            // The flag is set here once a page parsed fully. A JSONException in any row skips the
            // view insertion below.
            CheckLoadRating = true;

            // The page is appended and the spinner removed in that order. Then the handler is
            // asked to load the photos of the rows just attached.
            UserRatingCont.addView(AllReviews);
            UserRatingCont.removeView(LoadProgress);
            myHandler.sendEmptyMessage(0);

          } catch (JSONException e) {
            // The page number is rolled back and both flags are set, so the next scroll to the
            // bottom asks for the same page again.
            UserRatingCont.removeView(LoadProgress);
            PostsPageNow--;
            HaveMoreRating = true;
            CheckLoadRating = true;
            Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
          }
        }
      } else {

        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
      }
    }

    }

    // Класс для получения рейтинга пользователя
    class GetUserRating extends AsyncTask<Void, Void, Void> {

        String resultString = null;
        /**
         * Added to the list container in onPreExecute, so it shows below the rating header while
         * the request runs.
         */
        ProgressBar LoadProgress = new ProgressBar(rating.this);

        // Подгружает миниатюры постов по сообщению с what == 0
        Handler myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Walks every slot from 0, which after this task's reset are exactly the first
                // page's rows. Slot i holds the photo id i and its file name.
                if(msg.what==0){
                    if(MaxselNumLoad > 0) {
                        for (int i=0; i < MaxselNumLoad; i++) {
                            ImageView imgPost = (ImageView) findViewById(ArrIDPost[i]);
                            if (imgPost != null) {
                                if (ArrPostContLoad[i].equals("0")) {
                                    imgPost.setBackgroundResource(R.drawable.nophotosmall);
                                } else {
                                    Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(imgPost);

                                }
                            }
                        }
                    }
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Настраиваем идикатор загрузки
            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            UserRatingCont.addView(LoadProgress);

            ViewGroup.LayoutParams lpa = LoadProgress.getLayoutParams();
            lpa.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            lpa.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(lpa);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)LoadProgress.getLayoutParams();
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            lp.setMargins(0,margin,0,margin);
            LoadProgress.setLayoutParams(lp);

        }
        @Override
        protected Void doInBackground(Void... params) {
            String urlPath;
            String data;
            try {
                urlPath = SettingsController.linkServer + "api/AndroidAPI/users/rating.php";
                // No page number is sent, so the server returns the summary together with the
                // first page.
                data = "myid="+MyUserID+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&userid="+SelectUserID;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                URL url = new URL(urlPath);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream os = connection.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                connection.connect();

                int responseCode = connection.getResponseCode();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                if(responseCode == HttpURLConnection.HTTP_OK){

                    InputStream inS = connection.getInputStream();
                    byte[] b = new byte[8192];
                    int l;
                    while ((l = inS.read(b)) != -1) {
                        buffer.write(b,0,l);
                    }


                    byte[] result = buffer.toByteArray();
                    resultString = new String(result, "UTF-8");
                    inS.close();

                }
                os.close();
                connection.disconnect();

            }catch (Exception e){ }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(resultString!=null) {
                // A "0" reply closes the screen.
                if(resultString.equals("0")){
                    finish();
                    Intent intent = getIntent();
                } else if(resultString.equals("1")){
                    // Replies "1" and "2" only show a toast, and the list stays empty.
                    Toast.makeText(getApplicationContext(), "Страница пользователя не активирована!", Toast.LENGTH_SHORT).show();
                } else if(resultString.equals("2")){
                    Toast.makeText(getApplicationContext(), "Пользователь заблокирован!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        int PositiveCount = 0;
                        int NegativeCount = 0;
                        JSONObject jsonObject = new JSONObject(resultString);
                        // Any missing key below throws JSONException, which removes the spinner
                        // and shows the error toast.
                        PositiveCount = jsonObject.getInt("GoodFeedbacks");
                        String RatingCont = jsonObject.getString("RatingCont");
                        int UserCity = jsonObject.getInt("UserCity");
                        int PosRus = jsonObject.getInt("PosRus");
                        int PosCity = jsonObject.getInt("PosCity");
                        // This local UserType is the viewed user's type from the reply and shadows
                        // the field holding the signed-in user's type. Every later use in this
                        // method, including the dialogs, reads the local.
                        int UserType = jsonObject.getInt("UserType");
                        NegativeCount = jsonObject.getInt("BadFeedbacks");
                        // The rating is good minus bad, and the total is good plus bad. 12 good
                        // and 3 bad give a rating of 9 and a count of 15.
                        int Rating = PositiveCount - NegativeCount;
                        int UserPosts = PositiveCount + NegativeCount;
                        TextView UserRating = (TextView) findViewById(R.id.UserRating);
                        // A positive rating is green, a negative one red, and zero grey.
                        if(Rating>0){
                            UserRating.setTextColor(Color.parseColor("#249524"));
                        } else {
                            if(Rating<0){
                                UserRating.setTextColor(Color.parseColor("#942c2c"));
                            } else {
                                UserRating.setTextColor(Color.parseColor("#7b7b7b"));
                            }
                        }
                        UserRating.setText(Integer.toString(Rating));
                        LinearLayout RatingInfo = (LinearLayout) findViewById(R.id.RatingInfo);
                        // The position rows are created for every user but filled and added only
                        // when UserType is above 1.
                        LinearLayout PosInRussia = new LinearLayout(rating.this);
                        ImageView RussianFlag = new ImageView(rating.this);
                        TextView RussInRatt = new TextView(rating.this);
                        TextView InRatt_russ =  new TextView(rating.this);
                        LinearLayout PosInCity = new LinearLayout(rating.this);
                        ImageView Flagcity = new ImageView(rating.this);
                        TextView CityInRatt = new TextView(rating.this);
                        TextView InRatt_city =  new TextView(rating.this);
                        if(UserType>1) {
                            PosInRussia.setOrientation(LinearLayout.HORIZONTAL);
                            PosInRussia.setGravity(Gravity.CENTER_HORIZONTAL);
                            RussianFlag.setBackgroundResource(R.drawable.russ);
                            RussInRatt.setText("Позиция в рейтинге по России:");
                            RussInRatt.setTextColor(Color.parseColor("#747474"));
                            RussInRatt.setGravity(Gravity.CENTER_VERTICAL);
                            RussInRatt.setTextSize(13);
                            InRatt_russ.setText(Integer.toString(PosRus));
                            InRatt_russ.setTextColor(Color.parseColor("#275a84"));
                            InRatt_russ.setGravity(Gravity.CENTER_VERTICAL);
                            InRatt_russ.setTextSize(13);
                            PosInCity.setOrientation(LinearLayout.HORIZONTAL);
                            PosInCity.setGravity(Gravity.CENTER_HORIZONTAL);
                            Flagcity.setBackgroundResource(R.drawable.city);
                            // The city label uses the server's city number as the list index. City
                            // number 1 is the first loaded city, because index 0 holds the
                            // placeholder.
                            CityInRatt.setText("Позиция в рейтинге по г. " + CityNames.get(UserCity) + ":");
                            CityInRatt.setTextColor(Color.parseColor("#747474"));
                            CityInRatt.setGravity(Gravity.CENTER_VERTICAL);
                            CityInRatt.setTextSize(13);
                            InRatt_city.setText(Integer.toString(PosCity));
                            InRatt_city.setTextColor(Color.parseColor("#275a84"));
                            InRatt_city.setGravity(Gravity.CENTER_VERTICAL);
                            InRatt_city.setTextSize(13);
                            PosInRussia.addView(RussianFlag);
                            PosInRussia.addView(RussInRatt);
                            PosInRussia.addView(InRatt_russ);
                            RatingInfo.addView(PosInRussia);
                            PosInCity.addView(Flagcity);
                            PosInCity.addView(CityInRatt);
                            PosInCity.addView(InRatt_city);
                            RatingInfo.addView(PosInCity);
                        }
                        TextView BannerRating = new TextView(rating.this);
                        TextView ShareRating = new TextView(rating.this);
                        // On the viewer's own page the screen also offers a website button
                        // generator and a share link.
                        if (MyUserID==SelectUserID) {
                            BannerRating.setText("Получить кнопку для сайта");
                            BannerRating.setTextColor(Color.parseColor("#275a84"));
                            BannerRating.setGravity(Gravity.CENTER_HORIZONTAL);
                            BannerRating.setTextSize(15);
                            BannerRating.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog uses its own buttons instead of the builder's, so
                                    // that "Получить код" can replace the dialog content instead
                                    // of closing it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                    builder.setTitle("Получить кнопку для сайта");
                                    ScrollView scrollViewBanner = new ScrollView(rating.this);
                                    LinearLayout GetBannerBody = new LinearLayout(rating.this);
                                    GetBannerBody.setOrientation(LinearLayout.VERTICAL);
                                    GetBannerBody.setFocusable(true);
                                    GetBannerBody.setFocusableInTouchMode(true);
                                    TextView banrnTypeTv = new TextView(rating.this);
                                    banrnTypeTv.setTextColor(Color.parseColor("#95a8ac"));
                                    banrnTypeTv.setTextSize(14);
                                    banrnTypeTv.setGravity(Gravity.LEFT);
                                    banrnTypeTv.setText("Тип:");
                                    // Spinner positions for banner type: 0 is a text link, and 1
                                    // to 4 are the image sizes listed. The code below maps them to
                                    // widths and heights and to the file name's type number.
                                    ArrayList<String> BannerTypeList = new ArrayList<>();
                                    BannerTypeList.add("Ссылка");
                                    BannerTypeList.add("Баннер 31x31");
                                    BannerTypeList.add("Баннер 88x31");
                                    BannerTypeList.add("Баннер 250x250");
                                    BannerTypeList.add("Баннер 468x60");
                                    Spinner spinTypeBanner = new Spinner(rating.this);
                                    spinTypeBanner.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter BannerTypeAdapter = new ArrayAdapter(rating.this, R.layout.spinner, BannerTypeList);
                                    BannerTypeAdapter.setDropDownViewResource(R.layout.spinneropen);
                                    spinTypeBanner.setAdapter(BannerTypeAdapter);
                                    TextView BannerColorTv = new TextView(rating.this);
                                    BannerColorTv.setTextColor(Color.parseColor("#95a8ac"));
                                    BannerColorTv.setTextSize(14);
                                    BannerColorTv.setGravity(Gravity.LEFT);
                                    BannerColorTv.setText("Цвет баннера:");
                                    ArrayList<String> BannerColorList = new ArrayList<>();
                                    BannerColorList.add("Темный");
                                    BannerColorList.add("Светлый");
                                    Spinner spinColorBanner = new Spinner(rating.this);
                                    spinColorBanner.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter spinColorBanners = new ArrayAdapter(rating.this, R.layout.spinner, BannerColorList);
                                    spinColorBanners.setDropDownViewResource(R.layout.spinneropen);
                                    spinColorBanner.setAdapter(spinColorBanners);
                                    TextView BannerConTv = new TextView(rating.this);
                                    BannerConTv.setTextColor(Color.parseColor("#95a8ac"));
                                    BannerConTv.setTextSize(14);
                                    BannerConTv.setGravity(Gravity.LEFT);
                                    BannerConTv.setText("Содержание:");
                                    ArrayList<String> BannerContentList = new ArrayList<>();
                                    // Users with a type above 1 get five entries that include
                                    // their positions and rating, other users three. Two common
                                    // entries follow in both cases.
                                    if(UserType>1) {
                                        BannerContentList.add("№" + Integer.toString(PosRus) + " в рейтинге по России");
                                        BannerContentList.add("№" + Integer.toString(PosCity) + " в рейтинге по г. " + CityNames.get(UserCity));
                                        BannerContentList.add("Рейтинг " + Integer.toString(Rating) + " в системе fixrating.example");
                                        BannerContentList.add("Участвуем в рейтинге сервисов fixrating.example");
                                        BannerContentList.add("Наши отзывы в системе fixrating.example");
                                    } else {
                                        BannerContentList.add("Мой рейтинг " + Integer.toString(Rating) + " в системе fixrating.example");
                                        BannerContentList.add("Участвую в рейтинге сервисов fixrating.example");
                                        BannerContentList.add("Мои отзывы в системе fixrating.example");
                                    }
                                    BannerContentList.add("Участник fixrating.example");
                                    BannerContentList.add(SelectUserNick + " в системе fixrating.example");
                                    Spinner BannerContentSpin = new Spinner(rating.this);
                                    BannerContentSpin.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter BannerContent = new ArrayAdapter(rating.this, R.layout.spinner, BannerContentList);
                                    BannerContent.setDropDownViewResource(R.layout.spinneropen);
                                    BannerContentSpin.setAdapter(BannerContent);
                                    TextView BannerLinkTypeTv = new TextView(rating.this);
                                    BannerLinkTypeTv.setTextColor(Color.parseColor("#95a8ac"));
                                    BannerLinkTypeTv.setTextSize(14);
                                    BannerLinkTypeTv.setGravity(Gravity.LEFT);
                                    BannerLinkTypeTv.setText("Ссылка:");
                                    ArrayList<String> LinkBannerType = new ArrayList<>();
                                    LinkBannerType.add("На персональную страницу");
                                    LinkBannerType.add("На страницу с отзывами");
                                    LinkBannerType.add("На главную страницу");
                                    Spinner LinkBannerTypespin = new Spinner(rating.this);
                                    LinkBannerTypespin.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter LinkBannerTypes = new ArrayAdapter(rating.this, R.layout.spinner, LinkBannerType);
                                    LinkBannerTypes.setDropDownViewResource(R.layout.spinneropen);
                                    LinkBannerTypespin.setAdapter(LinkBannerTypes);
                                    Button GetCode = new Button(rating.this);
                                    GetCode.setText("Получить код");
                                    GetCode.setTextColor(Color.parseColor("#ffffff"));
                                    GetCode.setBackgroundColor(Color.parseColor("#448cc4"));
                                    GetCode.setGravity(Gravity.CENTER);
                                    Button CancelGetLink = new Button(rating.this);
                                    CancelGetLink.setText("Отмена");
                                    CancelGetLink.setTextColor(Color.parseColor("#4b585b"));
                                    CancelGetLink.setBackgroundColor(Color.parseColor("#eff4f9"));
                                    CancelGetLink.setGravity(Gravity.CENTER);
                                    GetBannerBody.addView(banrnTypeTv);
                                    GetBannerBody.addView(spinTypeBanner);
                                    GetBannerBody.addView(BannerColorTv);
                                    GetBannerBody.addView(spinColorBanner);
                                    GetBannerBody.addView(BannerConTv);
                                    GetBannerBody.addView(BannerContentSpin);
                                    GetBannerBody.addView(BannerLinkTypeTv);
                                    GetBannerBody.addView(LinkBannerTypespin);
                                    GetBannerBody.addView(GetCode);
                                    GetBannerBody.addView(CancelGetLink);
                                    scrollViewBanner.addView(GetBannerBody);
                                    builder.setView(scrollViewBanner);
                                    // MargTop and MargleftRightMeta are both 15 dp, MargleftRight
                                    // is 10 dp and MargTopSpin is 5 dp. Labels are indented 15 dp
                                    // and the controls under them 10 dp.
                                    int MargTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                    int MargleftRightMeta = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                    int MargleftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    int MargTopSpin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                    ViewGroup.MarginLayoutParams margparamsleftRightMeta = (ViewGroup.MarginLayoutParams) banrnTypeTv.getLayoutParams();
                                    margparamsleftRightMeta.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    banrnTypeTv.setLayoutParams(margparamsleftRightMeta);
                                    ViewGroup.MarginLayoutParams margparamsBannColor = (ViewGroup.MarginLayoutParams) BannerColorTv.getLayoutParams();
                                    margparamsBannColor.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    BannerColorTv.setLayoutParams(margparamsBannColor);
                                    ViewGroup.MarginLayoutParams margparamsBannCont = (ViewGroup.MarginLayoutParams) BannerConTv.getLayoutParams();
                                    margparamsBannCont.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    BannerConTv.setLayoutParams(margparamsBannCont);
                                    ViewGroup.MarginLayoutParams margparams = (ViewGroup.MarginLayoutParams) BannerLinkTypeTv.getLayoutParams();
                                    margparams.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    BannerLinkTypeTv.setLayoutParams(margparams);
                                    ViewGroup.MarginLayoutParams margparamspinTypeBanner = (ViewGroup.MarginLayoutParams) spinTypeBanner.getLayoutParams();
                                    margparamspinTypeBanner.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    spinTypeBanner.setLayoutParams(margparamspinTypeBanner);
                                    ViewGroup.MarginLayoutParams margparamspinColorBanner = (ViewGroup.MarginLayoutParams) spinColorBanner.getLayoutParams();
                                    margparamspinColorBanner.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    spinColorBanner.setLayoutParams(margparamspinColorBanner);
                                    ViewGroup.MarginLayoutParams margparamsBannerContentSpin = (ViewGroup.MarginLayoutParams) BannerContentSpin.getLayoutParams();
                                    margparamsBannerContentSpin.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    BannerContentSpin.setLayoutParams(margparamsBannerContentSpin);
                                    ViewGroup.MarginLayoutParams margparamsLinkBannerTypespin = (ViewGroup.MarginLayoutParams) LinkBannerTypespin.getLayoutParams();
                                    margparamsLinkBannerTypespin.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    LinkBannerTypespin.setLayoutParams(margparamsLinkBannerTypespin);
                                    ViewGroup.MarginLayoutParams margparamsGetCode = (ViewGroup.MarginLayoutParams) GetCode.getLayoutParams();
                                    margparamsGetCode.setMargins(MargleftRight, MargTop, MargleftRight, 0);
                                    GetCode.setLayoutParams(margparamsGetCode);
                                    ViewGroup.MarginLayoutParams margparamsCancelCode = (ViewGroup.MarginLayoutParams) CancelGetLink.getLayoutParams();
                                    margparamsCancelCode.setMargins(MargleftRight, MargTop, MargleftRight, MargleftRightMeta);
                                    CancelGetLink.setLayoutParams(margparamsCancelCode);
                                    // show returns the dialog, which every button below needs in
                                    // order to dismiss it.
                                    AlertDialog alertShow = builder.show();
                                    GetCode.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String CodeContString = "";
                                            String LinkContent = "";
                                            String Linkcontent = "";
                                            // The chosen entry's text becomes the link text, the
                                            // title and the alt text of the generated code.
                                            String BannerContStr = BannerContentList.get(BannerContentSpin.getSelectedItemPosition());
                                            int BannerId = 0;
                                            // The offset puts entries with the same meaning on the
                                            // same id. For type 1, positions 0 to 4 give ids 3 to
                                            // 7. For types above 1, positions 0 to 6 give ids 1 to
                                            // 7, so both lists end with ids 6 and 7.
                                            if (UserType==1){
                                                BannerId = BannerContentSpin.getSelectedItemPosition()+3;
                                            } else {
                                                BannerId = BannerContentSpin.getSelectedItemPosition()+1;
                                            }
                                            // Link targets: position 0 is the user's page, 1 is
                                            // the same page with "&rating" appended, and 2 is the
                                            // server base.
                                            switch (LinkBannerTypespin.getSelectedItemPosition()){
                                                case 0:
                                                    Linkcontent = SettingsController.linkServer + "users/" + SelectUserNick;
                                                    break;
                                                case 1:
                                                    Linkcontent = SettingsController.linkServer + "users/" + SelectUserNick+"&rating";
                                                    break;
                                                case 2:
                                                    Linkcontent = SettingsController.linkServer;
                                                    break;
                                                default:
                                                    Linkcontent = SettingsController.linkServer + "users/" + SelectUserNick;
                                                    break;
                                            }
                                            String heightS = "";
                                            String widthS = "";
                                            // Position 0 makes a plain text anchor and no image.
                                            if (spinTypeBanner.getSelectedItemPosition()==0) {
                                                CodeContString = "<a href=\"" + Linkcontent + "\" title=\"" + BannerContStr + "\" target=\"_blank\">" + BannerContStr + "</a>";
                                                LinkContent = "";
                                            } else {
                                                // Image sizes in pixels for the chosen type, written
                                                // into the img tag's width and height.
                                                switch (spinTypeBanner.getSelectedItemPosition()){
                                                    case 1:
                                                        widthS = "31";
                                                        heightS = "31";
                                                        break;
                                                    case 2:
                                                        widthS = "88";
                                                        heightS = "31";
                                                        break;
                                                    case 3:
                                                        widthS = "250";
                                                        heightS = "250";
                                                        break;
                                                    case 4:
                                                        widthS = "468";
                                                        heightS = "60";
                                                        break;
                                                    default:
                                                        widthS = "31";
                                                        heightS = "31";
                                                        break;
                                                }
                                                int BannCont = BannerId;
                                                // Content ids below 4 use a per-user file name built
                                                // from the user id, type number, colour number and
                                                // content id; higher ids use a shared name without
                                                // the user id. User 42 with 88x31 (type 3), the
                                                // first colour (1) and content id 3 gets
                                                // "banner42-3-1-3.jpg".
                                                if(BannCont<4){
                                                    LinkContent = SettingsController.linkServer + "banner" + Integer.toString(SelectUserID) + "-" + Integer.toString(spinTypeBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(spinColorBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(BannCont) + ".jpg";
                                                    CodeContString = "<a href=\"" + Linkcontent + "\" title=\"" + BannerContStr + "\" target=\"_blank\"><img src=\""+ LinkContent + "\" width=\""+ widthS +"px\" height=\""+ heightS +"px\" alt=\""+ BannerContStr +"\"></a>";
                                                } else {
                                                    LinkContent = SettingsController.linkServer + "banner-" + Integer.toString(spinTypeBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(spinColorBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(BannCont) + ".jpg";
                                                    CodeContString = "<a href=\"" + Linkcontent + "\" title=\"" + BannerContStr + "\" target=\"_blank\"><img src=\""+ LinkContent + "\" width=\""+ widthS +"px\" height=\""+ heightS +"px\" alt=\""+ BannerContStr +"\"></a>";
                                                }
                                            }
                                            // The form is cleared and replaced by the preview, the
                                            // generated code and the copy and cancel buttons, all
                                            // inside the same open dialog.
                                            GetBannerBody.removeAllViews();
                                            TextView CodeForBanner = new TextView(rating.this);
                                            CodeForBanner.setTextColor(Color.parseColor("#95a8ac"));
                                            CodeForBanner.setTextSize(14);
                                            CodeForBanner.setGravity(Gravity.LEFT);
                                            CodeForBanner.setText("Кнопка:");
                                            TextView LinkBanner = new TextView(rating.this);
                                            ImageView ImageBanner = new ImageView(rating.this);
                                            if(spinTypeBanner.getSelectedItemPosition()==0){
                                                LinkBanner.setTextColor(Color.parseColor("#275a84"));
                                                LinkBanner.setTextSize(14);
                                                LinkBanner.setGravity(Gravity.LEFT);
                                                SpannableString content = new SpannableString(BannerContStr);
                                                // Underlines the whole preview text, from 0 to the
                                                // text length.
                                                content.setSpan(new UnderlineSpan(), 0, BannerContStr.length(), 0);
                                                LinkBanner.setText(content);
                                                String finalLinkcontent = Linkcontent;
                                                LinkBanner.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLinkcontent));
                                                        startActivity(browserIntent);
                                                    }
                                                });
                                            } else {
                                                // The banner image is loaded through
                                                // CropSquareTransformation, which scales the known
                                                // banner sizes to dp sizes for the preview.
                                                Picasso.get().load(LinkContent).transform(new CropSquareTransformation()).into(ImageBanner);
                                                String finalLinkcontent = Linkcontent;
                                                ImageBanner.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLinkcontent));
                                                        startActivity(browserIntent);
                                                    }
                                                });
                                            }
                                            TextView CodeTextView = new TextView(rating.this);
                                            CodeTextView.setTextColor(Color.parseColor("#95a8ac"));
                                            CodeTextView.setTextSize(14);
                                            CodeTextView.setGravity(Gravity.LEFT);
                                            CodeTextView.setText("Ваш код:");
                                            EditText CodeCont = new EditText(rating.this);
                                            CodeCont.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                            CodeCont.setSingleLine(false);
                                            CodeCont.setTextSize(14);
                                            CodeCont.setTextColor(Color.parseColor("#747474"));
                                            CodeCont.setBackgroundResource(R.drawable.borderform);
                                            int padd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            CodeCont.setPadding(padd,padd,padd,padd);
                                            CodeCont.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                            // Not focusable, so the code can be read without the
                                            // keyboard opening. Copying is done by the button
                                            // below.
                                            CodeCont.setFocusable(false);
                                            CodeCont.setText(CodeContString);
                                            int minh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                            CodeCont.setMinimumHeight(minh);
                                            Button CopyCode = new Button(rating.this);
                                            CopyCode.setText("Скопировать код");
                                            CopyCode.setTextColor(Color.parseColor("#ffffff"));
                                            CopyCode.setBackgroundColor(Color.parseColor("#448cc4"));
                                            CopyCode.setGravity(Gravity.CENTER);
                                            Button CloseDialogCode = new Button(rating.this);
                                            CloseDialogCode.setText("Отмена");
                                            CloseDialogCode.setTextColor(Color.parseColor("#4b585b"));
                                            CloseDialogCode.setBackgroundColor(Color.parseColor("#eff4f9"));
                                            CloseDialogCode.setGravity(Gravity.CENTER);
                                            GetBannerBody.setGravity(Gravity.LEFT);
                                            GetBannerBody.addView(CodeForBanner);
                                            if(spinTypeBanner.getSelectedItemPosition()==0) {
                                                GetBannerBody.addView(LinkBanner);
                                            } else {
                                                GetBannerBody.addView(ImageBanner);
                                            }
                                            GetBannerBody.addView(CodeTextView);
                                            GetBannerBody.addView(CodeCont);
                                            GetBannerBody.addView(CopyCode);
                                            GetBannerBody.addView(CloseDialogCode);
                                            ViewGroup.MarginLayoutParams margparamsCodeForBanner = (ViewGroup.MarginLayoutParams) CodeForBanner.getLayoutParams();
                                            margparamsCodeForBanner.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                            CodeForBanner.setLayoutParams(margparamsCodeForBanner);
                                            if(spinTypeBanner.getSelectedItemPosition()==0) {
                                                ViewGroup.MarginLayoutParams margparamsLinkBanner = (ViewGroup.MarginLayoutParams) LinkBanner.getLayoutParams();
                                                margparamsLinkBanner.setMargins(MargleftRightMeta, MargleftRight, MargleftRightMeta, 0);
                                                LinkBanner.setLayoutParams(margparamsLinkBanner);
                                            } else {
                                                ViewGroup.MarginLayoutParams margparamsImageBanner = (ViewGroup.MarginLayoutParams) ImageBanner.getLayoutParams();
                                                margparamsImageBanner.setMargins(MargleftRightMeta, MargleftRight, MargleftRightMeta, 0);
                                                ImageBanner.setLayoutParams(margparamsImageBanner);
                                            }
                                            ViewGroup.MarginLayoutParams margparamsCodeTextView = (ViewGroup.MarginLayoutParams) CodeTextView.getLayoutParams();
                                            margparamsCodeTextView.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                            CodeTextView.setLayoutParams(margparamsCodeTextView);
                                            ViewGroup.MarginLayoutParams margparamsCodeCont = (ViewGroup.MarginLayoutParams) CodeCont.getLayoutParams();
                                            margparamsCodeCont.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                            CodeCont.setLayoutParams(margparamsCodeCont);
                                            ViewGroup.MarginLayoutParams margparamsCopyCode = (ViewGroup.MarginLayoutParams) CopyCode.getLayoutParams();
                                            margparamsCopyCode.setMargins(MargleftRight, MargTop, MargleftRight, 0);
                                            CopyCode.setLayoutParams(margparamsCopyCode);
                                            ViewGroup.MarginLayoutParams margparamsCloseDialogCode = (ViewGroup.MarginLayoutParams) CloseDialogCode.getLayoutParams();
                                            margparamsCloseDialogCode.setMargins(MargleftRight, MargTop, MargleftRight, MargleftRightMeta);
                                            CloseDialogCode.setLayoutParams(margparamsCloseDialogCode);
                                            // Copied into an effectively final local so the
                                            // anonymous listener can capture it.
                                            String finalCodeContString = CodeContString;
                                            CopyCode.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Dismisses the dialog first, then puts the code on
                                                    // the clipboard and confirms it with a toast.
                                                    alertShow.dismiss();
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                    clipboard.setText(finalCodeContString);
                                                    Toast.makeText(getApplicationContext(), "Код скопирован.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            CloseDialogCode.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertShow.dismiss();
                                                }
                                            });
                                        }
                                    });
                                    CancelGetLink.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertShow.dismiss();
                                        }
                                    });
                                }
                            });
                            ShareRating.setText("Поделиться ссылкой");
                            ShareRating.setTextColor(Color.parseColor("#1d8ae6"));
                            ShareRating.setGravity(Gravity.CENTER_HORIZONTAL);
                            ShareRating.setTextSize(14);
                            ShareRating.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends a plain-text share through the system chooser. Type 1
                                    // gets first-person wording, and other types get the plural
                                    // form.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    String subject = "";
                                    String shareBody = "";
                                    if(UserType==1){
                                        subject = "Мои отзывы в системе fixrating.example";
                                        shareBody = "Мои отзывы в системе поиска сервисов по ремонту техники: " + SettingsController.linkServer + "users/" + SelectUserNick+"&rating";
                                    } else {
                                        subject = "Наши отзывы в системе fixrating.example";
                                        shareBody = "Наши отзывы в системе поиска сервисов по ремонту техники: " + SettingsController.linkServer + "users/" + SelectUserNick+"&rating";
                                    }
                                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
                                }
                            });
                            RatingInfo.addView(BannerRating);
                            RatingInfo.addView(ShareRating);
                        }
                        int topm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        // The position rows receive their margins only here, after they were added
                        // to RatingInfo, because their layout params exist only from then on.
                        if(UserType>1) {
                            ViewGroup.MarginLayoutParams margparamspars = (ViewGroup.MarginLayoutParams) PosInRussia.getLayoutParams();
                            margparamspars.setMargins(0, topm, 0, 0);
                            PosInRussia.setLayoutParams(margparamspars);
                            ViewGroup.LayoutParams layoutParams = RussianFlag.getLayoutParams();
                            int wE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
                            int wE2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            layoutParams.width = wE;
                            layoutParams.height = wE2;
                            RussianFlag.setLayoutParams(layoutParams);
                            ViewGroup.MarginLayoutParams margparamwEnds = (ViewGroup.MarginLayoutParams) RussianFlag.getLayoutParams();
                            // topE is 1 dp in pixels, and the right margins are multiples of it.
                            // At density 2.625, topE truncates to 2 px, so wE3 is 14 px and wE4 is
                            // 12 px, not the 18 and 15 px a direct conversion would give.
                            int topE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            int wE3 = topE * 7;
                            margparamwEnds.setMargins(0, topE, wE3, 0);
                            RussianFlag.setLayoutParams(margparamwEnds);
                            int wE4 = topE * 6;
                            ViewGroup.MarginLayoutParams margparamwEnds2 = (ViewGroup.MarginLayoutParams) RussInRatt.getLayoutParams();
                            margparamwEnds2.setMargins(0, 0, wE4, 0);
                            RussInRatt.setLayoutParams(margparamwEnds2);
                            ViewGroup.MarginLayoutParams margparamspars3 = (ViewGroup.MarginLayoutParams) PosInCity.getLayoutParams();
                            margparamspars3.setMargins(0, topm, 0, 0);
                            PosInCity.setLayoutParams(margparamspars3);
                            ViewGroup.LayoutParams layoutParams3 = Flagcity.getLayoutParams();
                            int wE5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            layoutParams3.width = wE5;
                            layoutParams3.height = wE5;
                            Flagcity.setLayoutParams(layoutParams3);
                            ViewGroup.MarginLayoutParams margparamwEnds4 = (ViewGroup.MarginLayoutParams) Flagcity.getLayoutParams();
                            margparamwEnds4.setMargins(0, topE, wE3, 0);
                            Flagcity.setLayoutParams(margparamwEnds4);
                            ViewGroup.MarginLayoutParams margparamwEnds5 = (ViewGroup.MarginLayoutParams) CityInRatt.getLayoutParams();
                            margparamwEnds5.setMargins(0, 0, wE4, 0);
                            CityInRatt.setLayoutParams(margparamwEnds5);
                        }
                        if(MyUserID==SelectUserID){
                            ViewGroup.MarginLayoutParams margparamsBannerRating = (ViewGroup.MarginLayoutParams) BannerRating.getLayoutParams();
                            margparamsBannerRating.setMargins(0, topm, 0, 0);
                            BannerRating.setLayoutParams(margparamsBannerRating);
                            ViewGroup.MarginLayoutParams margparamsShareRating = (ViewGroup.MarginLayoutParams) ShareRating.getLayoutParams();
                            margparamsShareRating.setMargins(0, topm, 0, 0);
                            ShareRating.setLayoutParams(margparamsShareRating);
                        }
                        // A RatingCont of "0" means the user has no feedback. A "Нет отзывов!"
                        // line is shown instead of the list.
                        if(RatingCont.equals("0")){
                            LinearLayout FeedbackListEmpty = new LinearLayout(rating.this);
                            FeedbackListEmpty.setOrientation(LinearLayout.HORIZONTAL);
                            FeedbackListEmpty.setGravity(Gravity.LEFT);
                            LinearLayout ImageCont = new LinearLayout(rating.this);
                            ImageCont.setOrientation(LinearLayout.HORIZONTAL);
                            ImageCont.setGravity(Gravity.CENTER_HORIZONTAL);
                            TextView FeedbacksNone = new TextView(rating.this);
                            FeedbacksNone.setTextColor(Color.parseColor("#95a8ac"));
                            FeedbacksNone.setTextSize(15);
                            FeedbacksNone.setGravity(Gravity.CENTER_HORIZONTAL);
                            FeedbacksNone.setText("Нет отзывов!");
                            ImageCont.addView(FeedbacksNone);
                            FeedbackListEmpty.addView(ImageCont);
                            UserRatingCont.addView(FeedbackListEmpty);
                            ViewGroup.LayoutParams layoutParams5 = FeedbackListEmpty.getLayoutParams();
                            layoutParams5.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            FeedbackListEmpty.setLayoutParams(layoutParams5);
                            ViewGroup.MarginLayoutParams margparamsEmptyList = (ViewGroup.MarginLayoutParams) FeedbackListEmpty.getLayoutParams();
                            int leftm1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            margparamsEmptyList.setMargins(0, leftm1, 0, leftm1);
                            FeedbackListEmpty.setLayoutParams(margparamsEmptyList);
                            ViewGroup.LayoutParams layoutParamsImageCont = ImageCont.getLayoutParams();
                            layoutParamsImageCont.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            ImageCont.setLayoutParams(layoutParamsImageCont);
                            ViewGroup.MarginLayoutParams margparamsImageCont = (ViewGroup.MarginLayoutParams) ImageCont.getLayoutParams();
                            int marg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                            margparamsImageCont.setMargins(0,marg,0,marg);
                            ImageCont.setLayoutParams(margparamsImageCont);
                            // The load counts as done, but HaveMoreRating stays false, so the
                            // scroll listener never pages.
                            CheckLoadRating = true;
                            UserRatingCont.removeView(LoadProgress);
                        } else {
                            LinearLayout FeedbackTitle = new LinearLayout(rating.this);
                            FeedbackTitle.setOrientation(LinearLayout.HORIZONTAL);
                            FeedbackTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                            FeedbackTitle.setBackgroundColor(Color.parseColor("#d3dde5"));
                            TextView FeedbackTitleText = new TextView(rating.this);
                            FeedbackTitleText.setTextSize(15);
                            FeedbackTitleText.setTextColor(Color.parseColor("#7a8b99"));
                            // The header shows the total count of good plus bad feedback, not the
                            // number of rows on this page.
                            FeedbackTitleText.setText("Отзывы: (" + Integer.toString(UserPosts) + ")");
                            FeedbackTitle.addView(FeedbackTitleText);
                            UserRatingCont.addView(FeedbackTitle);
                            ViewGroup.MarginLayoutParams margparamsRatingFeed = (ViewGroup.MarginLayoutParams) FeedbackTitle.getLayoutParams();
                            margparamsRatingFeed.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                            FeedbackTitle.setLayoutParams(margparamsRatingFeed);
                            ViewGroup.MarginLayoutParams margparamsRatingFeedTitle = (ViewGroup.MarginLayoutParams) FeedbackTitleText.getLayoutParams();
                            int padd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                            margparamsRatingFeedTitle.setMargins(0, padd, 0, padd);
                            FeedbackTitleText.setLayoutParams(margparamsRatingFeedTitle);
                            // RatingCont is itself a JSON object in string form, keyed "Feedback0"
                            // upward like the pages loaded by ScrollRating.
                            JSONObject jsonRatingObject = new JSONObject(RatingCont);
                            int RatingCount = jsonRatingObject.length();
                            // A fresh first load resets all paging state. The counters restart
                            // from 0, the arrays are replaced, and PostsPageNow returns to 1, so
                            // the first scroll load asks for page 2.
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];
                            PostsPageNow = 1;
                            // 31 entries mean there is another page; only 30 are shown
                            if (RatingCount == 31) {
                                HaveMoreRating = true;
                                RatingCount = 30;
                            }
                            LinearLayout FeedList = new LinearLayout(rating.this);
                            FeedList.setBackgroundColor(Color.parseColor("#e2e9ef"));
                            FeedList.setOrientation(LinearLayout.VERTICAL);
                            TextView ChangeFeedback = null;
                            TextView AddReplyFeedback = null;
                            // Each row is built like a ScrollRating row. The differences are the
                            // photo ids, the outer margins and the divider rules.
                            for (int i = 0; i < RatingCount; i++) {
                                JSONObject jsonfeed = new JSONObject(jsonRatingObject.getString("Feedback" + i));
                                int fb_id = jsonfeed.getInt("fb_id");
                                int parent_type = jsonfeed.getInt("parent_type");
                                int parent_id = jsonfeed.getInt("parent_id");
                                String parent_name = jsonfeed.getString("parent_name");
                                int userid = jsonfeed.getInt("userid");
                                String nick_from = jsonfeed.getString("nick_from");
                                String photo_from = jsonfeed.getString("photo_from");
                                int finalId_from = jsonfeed.getInt("id_from");
                                String feedback_text = jsonfeed.getString("feedback_text");
                                int feedback_cont = jsonfeed.getInt("feedback_cont");
                                int send_reply = jsonfeed.getInt("send_reply");
                                int ChangeFeedb = jsonfeed.getInt("Editable");
                                // The value is discarded, but a missing "fb_status" throws and
                                // sends the whole list to the catch block.
                                jsonfeed.getInt("fb_status");
                                String fb_date = jsonfeed.getString("fb_date");
                                LinearLayout UserFeedback = new LinearLayout(rating.this);
                                UserFeedback.setBackgroundColor(Color.parseColor("#e4e9f2"));
                                UserFeedback.setOrientation(LinearLayout.HORIZONTAL);
                                UserFeedback.setGravity(Gravity.CENTER_VERTICAL);
                                LinearLayout UserFBCont = new LinearLayout(rating.this);
                                UserFBCont.setBackgroundColor(Color.parseColor("#ffffff"));
                                UserFBCont.setOrientation(LinearLayout.HORIZONTAL);
                                UserFBCont.setGravity(Gravity.TOP);
                                ImageView UserPhoto = new ImageView(rating.this);
                                // First-page photo ids are 0 to 29. ScrollRating continues
                                // numbering from MaxselNumLoad, so the ids stay distinct across
                                // pages.
                                UserPhoto.setId(selNumPostLoad);
                                ArrIDPost[selNumPostLoad] = UserPhoto.getId();
                                if (photo_from.equals("")) {
                                    ArrPostContLoad[selNumPostLoad] = "0";
                                } else {
                                    ArrPostContLoad[selNumPostLoad] = photo_from;
                                }
                                selNumPostLoad++;
                                MaxselNumLoad++;
                                UserPhoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, profile.class);
                                        intent.putExtra("SelectUser", finalId_from);
                                        intent.putExtra("SelectUserNick", nick_from);
                                        startActivity(intent);
                                    }
                                });
                                LinearLayout TxtContntFeedback = new LinearLayout(rating.this);
                                TxtContntFeedback.setOrientation(LinearLayout.VERTICAL);
                                TextView FBUserNick = new TextView(rating.this);
                                FBUserNick.setTextColor(Color.parseColor("#206fae"));
                                FBUserNick.setTextSize(16);
                                FBUserNick.setText(nick_from);
                                FBUserNick.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, profile.class);
                                        intent.putExtra("SelectUser", finalId_from);
                                        intent.putExtra("SelectUserNick", nick_from);
                                        startActivity(intent);
                                    }
                                });
                                TextView TxtFeedback = new TextView(rating.this);
                                TxtFeedback.setTextSize(13);
                                TxtFeedback.setTextColor(Color.parseColor("#515151"));
                                TxtFeedback.setTextIsSelectable(true);
                                TxtFeedback.setText(feedback_text);
                                TextView FBOffer = null;
                                if (parent_id > 0) {
                                    FBOffer = new TextView(rating.this);
                                    FBOffer.setTextSize(13);
                                    FBOffer.setTextColor(Color.parseColor("#206fae"));
                                    if (parent_type == 1) {
                                        SpannableString content = new SpannableString("Предложение: " + parent_name);
                                        content.setSpan(new UnderlineSpan(), 13, content.length(), 0);
                                        // 13 is the length of the "Предложение: " prefix, so the
                                        // underline covers only the offer name, and the named
                                        // inclusive flag greys the prefix.
                                        content.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        FBOffer.setText(content);
                                        FBOffer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(rating.this, FullOffer.class);
                                                intent.putExtra("SelectOffer", parent_id);
                                                intent.putExtra("OfferUserID", SelectUserID);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (parent_type == 2) {
                                        SpannableString content = new SpannableString("Заказ: " + parent_name);
                                        // 7 is the length of the "Заказ: " prefix, so only the
                                        // order name is underlined.
                                        content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
                                        content.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        FBOffer.setText(content);
                                        FBOffer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(rating.this, FullOrder.class);
                                                intent.putExtra("SelectOrder", parent_id);
                                                intent.putExtra("OrderUserID", SelectUserID);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (parent_type == 3) {
                                        SpannableString content = new SpannableString("Заказ: " + parent_name);
                                        content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
                                        content.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        FBOffer.setText(content);
                                        FBOffer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(rating.this, FullOrder.class);
                                                intent.putExtra("SelectOrder", parent_id);
                                                intent.putExtra("OrderUserID", SelectUserID);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (parent_type == 6) {
                                        FBOffer.setTextColor(Color.parseColor("#7a7c7a"));
                                        SpannableString content = new SpannableString("Ответный отзыв");
                                        content.setSpan(new UnderlineSpan(), 0, Math.min(parent_name.length(), content.length()), 0);
                                        FBOffer.setText(content);
                                        FBOffer.setText(content);
                                    }
                                }
                                // Same condition as on scrolled pages: the viewer's own page, no
                                // reply yet, and not order feedback. AddReplyFeedback is assigned
                                // in this iteration whenever this test holds.
                                if (SelectUserID == MyUserID && send_reply == 0 && parent_type != 2 && parent_type != 3) {
                                    AddReplyFeedback = new TextView(rating.this);
                                    AddReplyFeedback.setTextSize(13);
                                    AddReplyFeedback.setTextColor(Color.parseColor("#249524"));
                                    AddReplyFeedback.setText("Оставить ответный отзыв");
                                    AddReplyFeedback.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (!isOnline()) {
                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                            } else {
                                                if (MyUserID > 0) {
                                                    AlertDialog.Builder addfb = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                    addfb.setTitle("Ответный отзыв");
                                                    ScrollView scrollViewfb = new ScrollView(rating.this);
                                                    LinearLayout AddFb = new LinearLayout(rating.this);
                                                    AddFb.setOrientation(LinearLayout.VERTICAL);
                                                    AddFb.setFocusable(true);
                                                    AddFb.setFocusableInTouchMode(true);
                                                    TextView FbTextTitle = new TextView(rating.this);
                                                    FbTextTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                    FbTextTitle.setTextSize(14);
                                                    FbTextTitle.setGravity(Gravity.LEFT);
                                                    FbTextTitle.setText("Текст отзыва:");
                                                    EditText OffersText = new EditText(rating.this);
                                                    OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                    OffersText.setSingleLine(false);
                                                    OffersText.setTextSize(14);
                                                    OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                    int minh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                                    OffersText.setMinimumHeight(minh);
                                                    OffersText.setHint("Текст отзыва..");
                                                    OffersText.setBackgroundResource(R.drawable.borderform);
                                                    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                    OffersText.setPadding(pad, pad, pad, pad);
                                                    TextView typefbTitle = new TextView(rating.this);
                                                    typefbTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                    typefbTitle.setTextSize(14);
                                                    typefbTitle.setGravity(Gravity.LEFT);
                                                    typefbTitle.setText("Вид отзыва:");
                                                    Spinner SpinTypeFeed = new Spinner(rating.this);
                                                    SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                    ArrayList<String> TypesFeed = new ArrayList<>();
                                                    TypesFeed.add("Вид отзыва");
                                                    TypesFeed.add("Хороший");
                                                    TypesFeed.add("Плохой");
                                                    ArrayAdapter TypeFeedbackAll = new ArrayAdapter(rating.this, R.layout.spinner, TypesFeed);
                                                    TypeFeedbackAll.setDropDownViewResource(R.layout.spinneropen);
                                                    SpinTypeFeed.setAdapter(TypeFeedbackAll);
                                                    AddFb.addView(FbTextTitle);
                                                    AddFb.addView(OffersText);
                                                    AddFb.addView(typefbTitle);
                                                    AddFb.addView(SpinTypeFeed);
                                                    scrollViewfb.addView(AddFb);
                                                    addfb.setView(scrollViewfb);
                                                    ViewGroup.MarginLayoutParams margparamsFbTextTitle = (ViewGroup.MarginLayoutParams) FbTextTitle.getLayoutParams();
                                                    int MargTopE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int MargleftRightMetaE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                    int MargleftRightE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int MargTopSpinE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                    margparamsFbTextTitle.setMargins(MargleftRightE, MargTopE, MargleftRightE, 0);
                                                    FbTextTitle.setLayoutParams(margparamsFbTextTitle);
                                                    ViewGroup.MarginLayoutParams margparamstypefbTitle = (ViewGroup.MarginLayoutParams) typefbTitle.getLayoutParams();
                                                    margparamstypefbTitle.setMargins(MargleftRightE, MargleftRightMetaE, MargleftRightE, 0);
                                                    typefbTitle.setLayoutParams(margparamstypefbTitle);
                                                    ViewGroup.MarginLayoutParams margparamsOffersText = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                    margparamsOffersText.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                    OffersText.setLayoutParams(margparamsOffersText);
                                                    ViewGroup.MarginLayoutParams margparamsSpinTypeFeed = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                    margparamsSpinTypeFeed.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                    SpinTypeFeed.setLayoutParams(margparamsSpinTypeFeed);
                                                    addfb.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Rejects texts under 10 characters and an unchosen
                                                            // kind with a toast. Otherwise the shared fields are
                                                            // filled and SendNewFeedback posts them.
                                                            if (OffersText.getText().toString().length()<10){
                                                                Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                            } else if(SpinTypeFeed.getSelectedItemPosition() == 0){
                                                                Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                // The reply is tied to this row's id and sent to the
                                                                // row's author.
                                                                SelFeedbackID = fb_id;
                                                                SelFeedUserID = finalId_from;
                                                                feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                                FeedTextCont = OffersText.getText().toString();
                                                                new SendNewFeedback().execute();
                                                            }
                                                        }
                                                    });
                                                    addfb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    });
                                                    addfb.show();
                                                } else {
                                                    Intent intent = new Intent(rating.this, signin.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }
                                LinearLayout TxtContntFeedbackDate = new LinearLayout(rating.this);
                                TxtContntFeedbackDate.setOrientation(LinearLayout.HORIZONTAL);
                                TxtContntFeedbackDate.setGravity(Gravity.CENTER_VERTICAL);
                                TextView FeedbackDate = new TextView(rating.this);
                                FeedbackDate.setTextColor(Color.parseColor("#8a8c8a"));
                                FeedbackDate.setTextSize(13);
                                FeedbackDate.setText(fb_date);
                                FeedbackDate.setGravity(Gravity.CENTER_VERTICAL);
                                ImageView UserFeedbackCont = new ImageView(rating.this);
                                if(feedback_cont==1){
                                    UserFeedbackCont.setImageResource(R.drawable.plus);
                                } else {
                                    UserFeedbackCont.setImageResource(R.drawable.minus);
                                }
                                UserFBCont.addView(UserPhoto);
                                TxtContntFeedback.addView(FBUserNick);
                                TxtContntFeedback.addView(TxtFeedback);
                                if (parent_id > 0) {
                                    TxtContntFeedback.addView(FBOffer);
                                }
                                if (SelectUserID == MyUserID && send_reply == 0 && parent_type != 2 && parent_type != 3) {
                                    TxtContntFeedback.addView(AddReplyFeedback);
                                }
                                TxtContntFeedbackDate.addView(UserFeedbackCont);
                                TxtContntFeedbackDate.addView(FeedbackDate);
                                if (MyUserID == finalId_from) {
                                    if (ChangeFeedb == 1) {
                                        ChangeFeedback = new TextView(rating.this);
                                        ChangeFeedback.setTextColor(Color.parseColor("#206fae"));
                                        ChangeFeedback.setTextSize(13);
                                        ChangeFeedback.setText("Изменить");
                                        ChangeFeedback.setGravity(Gravity.CENTER_VERTICAL);
                                        // Captured in a local for the listener below. The dialog
                                        // opens pre-filled with this text.
                                        String finfeedback_text = feedback_text;
                                        ChangeFeedback.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog.Builder addfb = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                addfb.setTitle("Изменение отзыва");
                                                ScrollView scrollViewfb = new ScrollView(rating.this);
                                                LinearLayout AddFb = new LinearLayout(rating.this);
                                                AddFb.setOrientation(LinearLayout.VERTICAL);
                                                AddFb.setFocusable(true);
                                                AddFb.setFocusableInTouchMode(true);
                                                TextView FbTextTitle = new TextView(rating.this);
                                                FbTextTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                FbTextTitle.setTextSize(14);
                                                FbTextTitle.setGravity(Gravity.LEFT);
                                                FbTextTitle.setText("Текст отзыва:");
                                                EditText OffersText = new EditText(rating.this);
                                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                OffersText.setSingleLine(false);
                                                OffersText.setTextSize(14);
                                                OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                int minh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                                OffersText.setMinimumHeight(minh);
                                                OffersText.setHint("Текст отзыва..");
                                                OffersText.setText(finfeedback_text);
                                                OffersText.setBackgroundResource(R.drawable.borderform);
                                                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                OffersText.setPadding(pad, pad, pad, pad);
                                                TextView typefbTitle = new TextView(rating.this);
                                                typefbTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                typefbTitle.setTextSize(14);
                                                typefbTitle.setGravity(Gravity.LEFT);
                                                typefbTitle.setText("Вид отзыва:");
                                                Spinner SpinTypeFeed = new Spinner(rating.this);
                                                SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                ArrayList<String> TypesFeed = new ArrayList<>();
                                                TypesFeed.add("Вид отзыва");
                                                TypesFeed.add("Хороший");
                                                TypesFeed.add("Плохой");
                                                ArrayAdapter TypeFeedbackAll = new ArrayAdapter(rating.this, R.layout.spinner, TypesFeed);
                                                TypeFeedbackAll.setDropDownViewResource(R.layout.spinneropen);
                                                SpinTypeFeed.setAdapter(TypeFeedbackAll);
                                                // Preselects the stored kind. Values 1 and 2 match
                                                // the spinner positions, and 0 keeps the prompt.
                                                if (feedback_cont > 0) {
                                                    SpinTypeFeed.setSelection(feedback_cont);
                                                }
                                                AddFb.addView(FbTextTitle);
                                                AddFb.addView(OffersText);
                                                AddFb.addView(typefbTitle);
                                                AddFb.addView(SpinTypeFeed);
                                                scrollViewfb.addView(AddFb);
                                                addfb.setView(scrollViewfb);
                                                ViewGroup.MarginLayoutParams margparamsFbTextTitle = (ViewGroup.MarginLayoutParams) FbTextTitle.getLayoutParams();
                                                int MargTopE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int MargleftRightMetaE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                int MargleftRightE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int MargTopSpinE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                margparamsFbTextTitle.setMargins(MargleftRightE, MargTopE, MargleftRightE, 0);
                                                FbTextTitle.setLayoutParams(margparamsFbTextTitle);
                                                ViewGroup.MarginLayoutParams margparamstypefbTitle = (ViewGroup.MarginLayoutParams) typefbTitle.getLayoutParams();
                                                margparamstypefbTitle.setMargins(MargleftRightE, MargleftRightMetaE, MargleftRightE, 0);
                                                typefbTitle.setLayoutParams(margparamstypefbTitle);
                                                ViewGroup.MarginLayoutParams margparamsOffersText = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                margparamsOffersText.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                OffersText.setLayoutParams(margparamsOffersText);
                                                ViewGroup.MarginLayoutParams margparamsSpinTypeFeed = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                margparamsSpinTypeFeed.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                SpinTypeFeed.setLayoutParams(margparamsSpinTypeFeed);
                                                addfb.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        if (OffersText.getText().toString().length()<10){
                                                            Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                        } else if(SpinTypeFeed.getSelectedItemPosition() == 0){
                                                            Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            SelFeedbackID = fb_id;
                                                            SelFeedUserID = userid;
                                                            feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                            FeedTextCont = OffersText.getText().toString();
                                                            new EditFeedbackSend().execute();
                                                        }
                                                    }
                                                });
                                                addfb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                                addfb.show();
                                            }
                                        });
                                        TxtContntFeedbackDate.addView(ChangeFeedback);
                                    }
                                }
                                TxtContntFeedback.addView(TxtContntFeedbackDate);
                                UserFBCont.addView(TxtContntFeedback);
                                UserFeedback.addView(UserFBCont);
                                FeedList.addView(UserFeedback);
                                ViewGroup.LayoutParams layoutParamsCont = UserFeedback.getLayoutParams();
                                layoutParamsCont.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                UserFeedback.setLayoutParams(layoutParamsCont);
                                ViewGroup.MarginLayoutParams margparams1 = (ViewGroup.MarginLayoutParams) UserFeedback.getLayoutParams();
                                int marg2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                // The last row of a list without further pages gets 15 dp above
                                // and below, and the first row 15 dp above. A single-row list gets
                                // both margins on that one row.
                                if (!HaveMoreRating && (i + 1) == RatingCount) {
                                    margparams1.setMargins(0, marg2, 0, marg2);
                                } else {
                                    if (i == 0) {
                                        margparams1.setMargins(0, marg2, 0, 0);
                                    } else {
                                        margparams1.setMargins(0, 0, 0, 0);
                                    }
                                }
                                UserFeedback.setLayoutParams(margparams1);
                                ViewGroup.LayoutParams layoutParamsCont1 = UserFBCont.getLayoutParams();
                                layoutParamsCont1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                UserFBCont.setLayoutParams(layoutParamsCont1);
                                // Same divider rule as on scrolled pages: each row but the last
                                // gets a 1 dp gap over the grey background. The last row gets one
                                // only when another page follows, and the empty branch covers the
                                // case without one.
                                if (i == 0 && RatingCount > 1) {
                                    ViewGroup.MarginLayoutParams margparams2 = (ViewGroup.MarginLayoutParams) UserFBCont.getLayoutParams();
                                    int marg3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                    margparams2.setMargins(0, 0, 0, marg3);
                                    UserFBCont.setLayoutParams(margparams2);
                                } else if (i > 0 && (i + 1) != RatingCount) {
                                    ViewGroup.MarginLayoutParams margparams2 = (ViewGroup.MarginLayoutParams) UserFBCont.getLayoutParams();
                                    int marg3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                    margparams2.setMargins(0, 0, 0, marg3);
                                    UserFBCont.setLayoutParams(margparams2);
                                } else if (!HaveMoreRating || (i + 1) != RatingCount) {
                                } else {
                                    ViewGroup.MarginLayoutParams margparams2 = (ViewGroup.MarginLayoutParams) UserFBCont.getLayoutParams();
                                    int marg3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                    margparams2.setMargins(0, 0, 0, marg3);
                                    UserFBCont.setLayoutParams(margparams2);
                                }
                                ViewGroup.LayoutParams layoutParams1 = UserPhoto.getLayoutParams();
                                // Photos are 65 dp squares with 10 dp margins, except none on the
                                // right side.
                                int wE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                layoutParams1.height = wE;
                                layoutParams1.width = wE;
                                UserPhoto.setLayoutParams(layoutParams1);
                                ViewGroup.MarginLayoutParams margparams12 = (ViewGroup.MarginLayoutParams) UserPhoto.getLayoutParams();
                                int marg1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                margparams12.setMargins(marg1, marg1, 0, marg1);
                                UserPhoto.setLayoutParams(margparams12);
                                ViewGroup.LayoutParams layoutParams2 = TxtContntFeedback.getLayoutParams();
                                layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                TxtContntFeedback.setLayoutParams(layoutParams2);
                                ViewGroup.MarginLayoutParams margparams3 = (ViewGroup.MarginLayoutParams) FBUserNick.getLayoutParams();
                                margparams3.setMargins(marg1, marg1, marg1, 0);
                                FBUserNick.setLayoutParams(margparams3);
                                ViewGroup.LayoutParams layoutParams4 = TxtFeedback.getLayoutParams();
                                layoutParams4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                TxtFeedback.setLayoutParams(layoutParams4);
                                ViewGroup.MarginLayoutParams margparams3c = (ViewGroup.MarginLayoutParams) TxtFeedback.getLayoutParams();
                                margparams3c.setMargins(marg1, marg1 / 2, marg1, 0);
                                TxtFeedback.setLayoutParams(margparams3c);
                                if (parent_id > 0) {
                                    ViewGroup.LayoutParams layoutParams3 = FBOffer.getLayoutParams();
                                    layoutParams3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    FBOffer.setLayoutParams(layoutParams3);
                                    ViewGroup.MarginLayoutParams margparams4 = (ViewGroup.MarginLayoutParams) FBOffer.getLayoutParams();
                                    margparams4.setMargins(marg1, marg1 / 2, marg1, 0);
                                    FBOffer.setLayoutParams(margparams4);
                                }
                                if (SelectUserID == MyUserID && send_reply == 0 && parent_type != 2 && parent_type != 3) {
                                    ViewGroup.LayoutParams layoutParams5 = AddReplyFeedback.getLayoutParams();
                                    layoutParams5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    AddReplyFeedback.setLayoutParams(layoutParams5);
                                    ViewGroup.MarginLayoutParams marparamsReplyFb = (ViewGroup.MarginLayoutParams) AddReplyFeedback.getLayoutParams();
                                    marparamsReplyFb.setMargins(marg1, marg1 / 2, marg1, 0);
                                    AddReplyFeedback.setLayoutParams(marparamsReplyFb);
                                }
                                ViewGroup.LayoutParams layoutParams6 = TxtContntFeedbackDate.getLayoutParams();
                                layoutParams6.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                TxtContntFeedbackDate.setLayoutParams(layoutParams6);
                                ViewGroup.MarginLayoutParams margparams5 = (ViewGroup.MarginLayoutParams) TxtContntFeedbackDate.getLayoutParams();
                                int marg6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                margparams5.setMargins(marg1, marg6, marg1, marg1);
                                TxtContntFeedbackDate.setLayoutParams(margparams5);
                                ViewGroup.LayoutParams layoutParamFeedbCont = UserFeedbackCont.getLayoutParams();
                                int wE2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
                                int wE3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                layoutParamFeedbCont.width = wE2;
                                layoutParamFeedbCont.height = wE3;
                                UserFeedbackCont.setLayoutParams(layoutParamFeedbCont);
                                ViewGroup.MarginLayoutParams margparams9 = (ViewGroup.MarginLayoutParams) FeedbackDate.getLayoutParams();
                                int marg8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                margparams9.setMargins(marg8, 0, 0, 0);
                                FeedbackDate.setLayoutParams(margparams9);
                                // The same condition as where ChangeFeedback was created in this
                                // iteration, so the view exists here.
                                if (MyUserID == finalId_from && ChangeFeedb == 1) {
                                    ViewGroup.MarginLayoutParams margparams10 = (ViewGroup.MarginLayoutParams) ChangeFeedback.getLayoutParams();
                                    margparams10.setMargins(marg8, 0, 0, 0);
                                    ChangeFeedback.setLayoutParams(margparams10);
                                }
                            }
                            // Marks the first load as done. Together with a HaveMoreRating set by
                            // a 31-entry reply, this lets the scroll listener start page 2.
                            CheckLoadRating = true;
                            UserRatingCont.addView(FeedList);
                            UserRatingCont.removeView(LoadProgress);
                            // Posted after the list is attached, so the handler's findViewById
                            // calls find the photo views when it runs.
                            myHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        // On a parse failure the spinner is removed, but CheckLoadRating stays
                        // false, so the scroll listener starts no page load.
                        UserRatingCont.removeView(LoadProgress);
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }


    }

    /**
     * A Picasso transformation that resizes the four banner pixel sizes offered in the dialog to
     * dp sizes for the preview, and leaves any other size unchanged. It reads display metrics from
     * the activity, so it is used while the activity is alive.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int w = source.getWidth();
            int h = source.getHeight();
            // 31x31 becomes a 35 dp square. At density 2.0 that is 70x70 px.
            if (w==31 && h==31 ){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            } else if (w==88 && h==31){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            } else if (w==250 && h==250){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            } else if (w==468 && h==60){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 390, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            }
            // The last argument turns filtering off, so the scaling is nearest-neighbour. For a
            // size that is not listed, w and h are unchanged.
            Bitmap result = Bitmap.createScaledBitmap(source,w,h,false);
            // Picasso expects the source to be recycled when a new bitmap is returned. When
            // createScaledBitmap hands back the source itself, it must not be recycled.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformed results apart in its memory cache.
            return "square()";
        }
    }

}
