package ru.bravidor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen with the feedback list of a selected user.
 */
public class rating extends AppCompatActivity {

    public final static String APP_PREFERENCES = "UserInfo";

    SettingsController SettingsModel;

    View headerview;

    private Toolbar toolbar;

    private SharedPreferences uInfo;
    int MyUserID=0;
    int UserType=0;

    LinearLayout UserRatingCont;

    List<String> CityNames;

    int SelectUserID=0;
    String SelectUserNick="";

    DrawerLayout drawer;
    NavigationView navigationView;

    ScrollView ScrollRating;

    ActionBar actionBar;

    int[] ArrIDPost;
    String[] ArrPostContLoad;
    String FeedTextCont;

    boolean HaveMoreRating =false;
    /**
     * Paging state: the page counter and the more-pages and ready flags are read by the scroll
     * listener.
     */
    int PostsPageNow =1;
    int MaxselNumLoad=0;
    int selNumPostLoad =0;
    boolean CheckLoadRating =false;

    int partype=6;
    int SelFeedUserID=0;
    int feedcontval=0;
    int SelFeedbackID=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating);

        // The first entry is a placeholder label that comes before the real city names, so city
        // positions start at 1.
        CityNames = new ArrayList<String>();
        CityNames.add("Город");
        CityNames.addAll(SettingsController.getCityListOld());

        ScrollRating = findViewById(R.id.ScrollFeedbacks);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // 0 is used when the extra is absent. The nick may be null, and it then shows as "null" in
        // the title.
        SelectUserID = getIntent().getIntExtra("SelectUser",0);
        SelectUserNick = getIntent().getStringExtra("SelectUserNick");
        actionBar.setTitle("Отзывы "+SelectUserNick);

        UserRatingCont=findViewById(R.id.UserRatingCont);

        uInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        // A stored ID of 0 or less is treated as signed out, and the type is then reset too.
        if(uInfo.getInt("UserID",0)>0){
            MyUserID =uInfo.getInt("UserID",0);
            UserType=uInfo.getInt("UserType",0);
        }else{
            MyUserID=0;
            UserType=0;
        }

        drawer = findViewById(R.id.drawer_layout);
        navigationView =  findViewById(R.id.nav_view);

        headerview = navigationView.getHeaderView(0);

        if(MyUserID>0)
        {
            LinearLayout HeadBorder=(LinearLayout)headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView tvSelUserAvatar=(ImageView) headerview.findViewById(R.id.UserPhotoHead);

            if(isOnline()==true){

                if(uInfo.getInt("UserPhotoID",0)>0){
                    HeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));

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

        // Offline start: the list is replaced by a spinner and a "refresh page" label. Tapping
        // either one tries again, and both are removed before the version check runs again, so the
        // retry controls are never added twice.
        if (isOnline() == false) {

            UserRatingCont.removeAllViews();

            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            final ProgressBar LoadProgress =new ProgressBar(this);
            final TextView UpdatePage = new TextView(this);
            UpdatePage.setTextColor(Color.parseColor("#206fae"));
            UpdatePage.setGravity(Gravity.CENTER_HORIZONTAL);
            UpdatePage.setText("Обновить страницу");
            UpdatePage.setTextSize(14);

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

            UserRatingCont.addView(LoadProgress);
            UserRatingCont.addView(UpdatePage);

            // Layout params exist only after addView, so sizing and margins must come after the
            // views are added to the container. Before that, getLayoutParams returns null.
            ViewGroup.LayoutParams paramsbr = LoadProgress.getLayoutParams();
            paramsbr.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            paramsbr.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(paramsbr);

            // The cast relies on UserRatingCont being a LinearLayout, whose child params support
            // margins.
            ViewGroup.MarginLayoutParams paramspr = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            paramspr.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, 0);
            LoadProgress.setLayoutParams(paramspr);

            ViewGroup.MarginLayoutParams paramsup = (ViewGroup.MarginLayoutParams) UpdatePage.getLayoutParams();
            paramsup.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
            UpdatePage.setLayoutParams(paramsup);

            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();

            // The drawer counters and shortcuts are filled in here only on the offline path. When
            // online, CheckVersion is started instead.
            if(MyUserID>0) {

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

                // Guests have no message or notification bar, so it is removed from the header.
                // The null check keeps a second removal, or a header layout without these views,
                // from failing.
                LinearLayout MainNavig = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);

                if(MainNavig!=null && UserBarNav!=null)
                    MainNavig.removeView(UserBarNav);
            }
        } else {
            new CheckVersion().execute();
        }

        // Load the next page of feedback once the list is scrolled to its bottom
        ScrollRating.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Paging runs only while more pages exist and no request is in flight; both flags
                // are set outside this listener, so a new page loads only after the previous one
                // reports back.
                if (HaveMoreRating == true && CheckLoadRating==true) {
                    if (isOnline() == true) {

                        ScrollView scrollsRating = (ScrollView) findViewById(R.id.ScrollFeedbacks);
                        LinearLayout ViewRatingCont = (LinearLayout) findViewById(R.id.UserRatingCont);

                        int scrolly = scrollsRating.getScrollY();

                        // Distance in pixels from the visible bottom edge of the scroll view to
                        // the bottom of the list. For example, a list bottom of 2400, a view
                        // height of 1600 and scrollY 800 give 0, so loading starts; with scrollY
                        // 700 it is 100 and nothing happens.
                        int bottomdown = ViewRatingCont.getBottom() - (scrollsRating.getHeight() + scrolly);
                        if (bottomdown <= 0) {
                            // This skips the case where the list is shorter than the screen and
                            // bottomdown is already zero or less at scroll position 0. Without it,
                            // any layout change that fires a scroll event would start a load
                            // before the user has scrolled at all.
                            if (scrolly > 10) {
                                // The flag is cleared before the task starts, so further scroll
                                // events that arrive while the request runs cannot start a second
                                // request for the same page.
                                CheckLoadRating=false;
                                new ScrollRating().execute();
                            }
                        }
                    }
                }
            }
        });

        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawer.closeDrawers();

                // Guests are sent to sign in instead of to a profile.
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

        navigationView.inflateMenu(R.menu.menu_clients);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // The three menu items are unchecked before every selection and on back,
                        // so no item stays highlighted when the user returns here. The menu must
                        // have at least three items.
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);

                        drawer.closeDrawers();

                        toolbar.getMenu().clear();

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
                            // This is the last case, so having no break here changes nothing.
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
     * Returns true while a network is connecting, not only once it is connected, so requests may
     * still fail right after this check.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            navigationView.getMenu().getItem(0).setChecked(false);
            navigationView.getMenu().getItem(1).setChecked(false);
            navigationView.getMenu().getItem(2).setChecked(false);

            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        uInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(false);
        navigationView.getMenu().getItem(1).setChecked(false);
        navigationView.getMenu().getItem(2).setChecked(false);

        headerview = navigationView.getHeaderView(0);



        // This check uses the user ID read when the screen was created, not the one in preferences
        // now. A user who signed in on another screen after this one opened still gets the guest
        // header here until the activity is created again.
        if (MyUserID > 0) {

            // Values are read again because another screen may have signed the user out or changed
            // the account while this one was stopped. A stored ID of 0 or less counts as a guest.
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

            // Unlike onCreate, the avatar is requested here without checking the connection.
            // Picasso falls back to the placeholder if the load fails, and a user without a photo
            // gets the placeholder with the light blue frame.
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

            LinearLayout MainNavig = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);

            if(MainNavig!=null && UserBarNav!=null)
                MainNavig.removeView(UserBarNav);
        }


    }

}
