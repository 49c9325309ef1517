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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        if (!isOnline()) {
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

            // When offline, the message and event badges come only from the counts stored in
            // preferences; a count of 3 shows as "Сообщения +3".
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
        } else {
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
                intent.setType("plain/text");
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

}
