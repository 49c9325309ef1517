/*
 * Shows a paged list of orders fetched from the server, lets a signed-in user post a new order and
 * attach up to five photos to it, and keeps the navigation drawer header in step with the stored
 * session. onCreate checks connectivity and starts CheckVersion, which confirms guest mode,
 * refreshes the profile or signs the user out, and then starts LoadOrders; scrolling to the bottom
 * starts ScrollLoadOrders for the next page. A new order runs through SendNewOrder, the gallery
 * picker, onActivityResult, SendNewPhotoReq and LoadPhotos, whose delete links call ReqEditOrder
 * and return to LoadPhotos. All tasks share the activity fields for paging, the order being built
 * and image state, and read the session and filters from the UserInfo preferences file.
 */
package ru.bravidor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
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
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class orders extends AppCompatActivity {
    /**
     * Name of the private preferences file holding the session (UserID, UserPass and profile
     * fields), the unread counters, the new-order draft (NewOrder* keys) and this screen's filters
     * (SrchOrder* keys). Every task reads the session from it at run time rather than caching it,
     * so a value written with apply() is seen by the next task started.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    private SharedPreferences uInfo;
    ActionBar actionBar;
    DrawerLayout drawer;
    NavigationView navigationView;
    ScrollView ScrollOrders;
    LinearLayout OrdersContPage;
    private Toolbar toolbar;
    View headerview;
    /**
     * Signed-in user id; 0 means guest. The new-order button, the header and the profile link
     * branch on it, and LoadOrders and ScrollLoadOrders reload it from preferences in onPreExecute
     * before each request, so a session change is picked up on the next load.
     */
    int MyUserID = 0;
    int UserType = 0;
    /**
     * Used here only for getVersion() in CheckVersion; the server address and the base city list
     * come from static members of SettingsController.
     */
    SettingsController SettingsModel;
    /**
     * Position 0 of each list is a placeholder ("Город" in the form, "Все города" in the filter)
     * and the remaining entries are in the same order in both. A spinner position is therefore
     * sent to the server as the city number, and an order's order_city value indexes CityNames
     * directly. CheckVersion appends extra cities to both lists in the same step, which keeps the
     * two lists index-aligned.
     */
    List<String> CityNames, CityNamesSearch;
    /**
     * Id returned by SendNewOrder for the order just created. Photo upload, photo listing, photo
     * deletion and every FullOrder link opened after creation address this id; it stays 0 until a
     * creation succeeds.
     */
    int NewOrderID = 0;
    /**
     * Image state for the upload chain: onActivityResult fills thumbnailBitmap from the picked
     * image, and SendNewPhotoReq scales and sends it. The buttons that open the gallery set
     * thumbnailBitmap to null first, so a failed decode of the new pick leaves null and no upload
     * starts.
     */
    File imgCamFile = null;
    Bitmap thumbnailBitmap = null;
    Uri selectedImage = null;
    /**
     * Validated form values copied out of the new-order dialog before SendNewOrder runs. The task
     * reads them on its background thread after the dialog is gone, ReqEditOrder sends them again,
     * and a failed creation writes them back to the draft keys.
     */
    String NewOrderName, NewOrderText, NewOrderPrice;
    /**
     * Request kind and photo id passed to ReqEditOrder as OrderPageType and PhotoID. The photo
     * dialog's delete link sets 5 together with the photo id, and a successful type-5 reply makes
     * ReqEditOrder reload the photo list instead of opening the order.
     */
    int SendTypeReq = 0;
    int DelPhotoID = 0;
    int NewOrderCity, NewOrderSpec;
    /**
     * Paging state shared by LoadOrders, ScrollLoadOrders and the scroll listener. HaveMoreOrders
     * is true when the last page returned 31 entries; PostsPageNow is the page last requested.
     * ArrIDPost and ArrPostContLoad pair each thumbnail view id with its photo name for the page
     * just built, selNumPostLoad counts rows on that page and MaxselNumLoad counts rows across all
     * pages. CheckLoadOrders is false while a load runs, which keeps the scroll listener from
     * starting a second one.
     */
    boolean HaveMoreOrders = false;
    int PostsPageNow = 1;
    int[] ArrIDPost;
    String[] ArrPostContLoad;
    int MaxselNumLoad = 0;
    int selNumPostLoad = 0;
    boolean CheckLoadOrders = false;

    /**
     * Photo management dialog built by LoadPhotos. It is kept in a field because its delete,
     * upload and continue listeners are created before alert.show() returns the dialog, and they
     * dismiss it through this field when clicked.
     */
    AlertDialog alertShowphotolist;

    /**
     * Builds the screen: fills the city lists, wires the toolbar and drawer, fills the header for
     * a signed-in user, then either shows an offline retry block or starts CheckVersion, which
     * loads the first page itself. The new-order button, the endless-scroll listener, the header
     * profile link and the drawer menu are attached afterwards whether or not the device is
     * online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orders);

        // The placeholder at position 0 makes 0 mean "no city chosen", which the new-order
        // validation rejects.
        CityNames = new ArrayList<String>();
        CityNames.add("Город");
        CityNames.addAll(SettingsController.getCityListOld());
        // Here position 0 means all cities; it is stored as SrchOrderCity 0 and sent as ordercity
        // 0.
        CityNamesSearch = new ArrayList<String>();
        CityNamesSearch.add("Все города");
        CityNamesSearch.addAll(SettingsController.getCityListOld());

        ScrollOrders = (ScrollView) findViewById(R.id.ScrollOrders);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        OrdersContPage = (LinearLayout) findViewById(R.id.OrdersContPage);

        uInfo = orders.this.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        // A stored UserID above 0 marks a session; otherwise both ids are set to 0 so every later
        // check treats the user as a guest.
        if(uInfo.getInt("UserID",0)>0) {
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType", 0);
        } else {
            MyUserID = 0;
            UserType = 0;
        }

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        headerview = navigationView.getHeaderView(0);
        // The header photo is loaded only when online and a photo id is stored, from the photos/
        // folder on the server with the placeholder shown meanwhile; offline the placeholder image
        // and a light-blue border are shown instead.
        if(MyUserID>0) {
            LinearLayout PhotoHeadBorder = headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView pht = (ImageView) headerview.findViewById(R.id.UserPhotoHead);

            if (isOnline() == true) {
                if(uInfo.getInt("UserPhotoID",0)>0) {
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto","")).placeholder(R.drawable.nophoto).into(pht);
                }
            } else {
                pht.setImageResource(R.drawable.nophoto);
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            // The nick goes in the title line and the stored name in the subtitle; CheckVersion
            // later replaces the subtitle with "name, city" from the server reply.
            TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText(uInfo.getString("UserNick", ""));

            TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText(uInfo.getString("UserName", ""));
        }

        // Offline: the list area is cleared and gets a spinner plus a tap-to-reload text. Tapping
        // either retries only if a connection is now present, removing both views and starting
        // CheckVersion, which adds its own spinner and then loads the list.
        if(isOnline() == false) {
            OrdersContPage.removeAllViews();
            OrdersContPage.setGravity(Gravity.CENTER_HORIZONTAL);

            ProgressBar LoadProgress = new ProgressBar(orders.this);
            TextView UpdatePage = new TextView(orders.this);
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
                        OrdersContPage.removeView(UpdatePage);
                        OrdersContPage.removeView(LoadProgress);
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
                        OrdersContPage.removeView(UpdatePage);
                        OrdersContPage.removeView(LoadProgress);
                        new CheckVersion().execute();
                    }
                }
            });

            // The views are added before their layout params are read, because getLayoutParams()
            // returns null until addView has attached LinearLayout params; the casts to
            // MarginLayoutParams rely on OrdersContPage being a LinearLayout.
            OrdersContPage.addView(LoadProgress);
            OrdersContPage.addView(UpdatePage);

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            // 30 dp converted to pixels for the current screen density, e.g. 90 px at density 3.0;
            // the same params object is then reused for the margins below.
            params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MargParams.setMargins(0, MargValue, 0, 0);
            LoadProgress.setLayoutParams(MargParams);

            ViewGroup.MarginLayoutParams MargParams2 = (ViewGroup.MarginLayoutParams) UpdatePage.getLayoutParams();
            int MargValue2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // Top margin is half of 20 dp and bottom margin the full 20 dp, e.g. 30 px and 60 px
            // at density 3.0.
            MargParams2.setMargins(0, (MargValue2 / 2), 0, MargValue2);
            UpdatePage.setLayoutParams(MargParams2);

            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();

            // Offline, the header counters come from the values last stored in preferences,
            // because CheckVersion has not run to refresh them.
            if (MyUserID > 0) {
                if (uInfo.getInt("NewMessages", 0) > 0) {
                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                    navmessageico.setImageResource(R.drawable.newmessage);
                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                    // The label shows the unread count after a plus sign, e.g. 3 stored messages
                    // give "Сообщения +3".
                    navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize(11);
                }

                if (uInfo.getInt("NewEvents", 0) > 0) {
                    ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                    naveventico.setImageResource(R.drawable.newevents);
                    TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                    naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                    naveventtext.setTextSize(11);
                }

                GridLayout tomessagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout toeventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                // Both header shortcuts uncheck the three drawer items, close the drawer and clear
                // the toolbar menu before opening their screen; onRestart marks item 1 again when
                // the user comes back.
                tomessagesnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        Intent intent = new Intent(orders.this, messages.class);
                        startActivity(intent);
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
                        Intent intent = new Intent(orders.this, events.class);
                        startActivity(intent);
                    }
                });
            } else {
                // Guests get no user bar: it is removed from the header when both views are found.
                // After an earlier removal findViewById returns null for the bar, and the check
                // skips the removal.
                LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if(MainNavigBody != null && UserBarNav != null) {
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        } else {
            // Online: CheckVersion validates the session and starts LoadOrders on its own, so no
            // list load is started here.
            new CheckVersion().execute();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.NewOrder);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to the sign-in screen; a signed-in user gets the new-order form
                // only while a connection is present.
                if (MyUserID > 0) {
                    if (isOnline() == false) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The form is built in code and pre-filled from the NewOrder* draft keys,
                        // which the Cancel button writes and a successful SendNewOrder clears.
                        AlertDialog.Builder alert = new AlertDialog.Builder(orders.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        alert.setTitle("Новый заказ");

                        ScrollView scroll = new ScrollView(orders.this);

                        LinearLayout lila = new LinearLayout(orders.this);
                        lila.setOrientation(LinearLayout.VERTICAL);
                        lila.setFocusable(true);
                        lila.setFocusableInTouchMode(true);

                        TextView OffersNametxt = new TextView(orders.this);
                        OffersNametxt.setTextColor(Color.parseColor("#95a8ac"));
                        OffersNametxt.setTextSize(14);
                        OffersNametxt.setGravity(Gravity.LEFT);
                        OffersNametxt.setText("Название заказа:");

                        EditText OffersName = new EditText(orders.this);
                        OffersName.setSingleLine(true);
                        OffersName.setHint("Название..");
                        OffersName.setBackgroundResource(R.drawable.borderform);
                        // 8 dp inner padding converted to pixels, shared by the name and text
                        // fields.
                        int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                        OffersName.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
                        OffersName.setTextSize(15);
                        OffersName.setText(uInfo.getString("NewOrderName", ""));

                        TextView OffersTexttxt = new TextView(orders.this);
                        OffersTexttxt.setTextColor(Color.parseColor("#95a8ac"));
                        OffersTexttxt.setTextSize(14);
                        OffersTexttxt.setGravity(Gravity.LEFT);
                        OffersTexttxt.setText("Текст заказа:");

                        EditText OffersText = new EditText(orders.this);
                        // Multi-line text with IME_FLAG_NO_ENTER_ACTION, so the Enter key inserts
                        // a line break instead of triggering an editor action; the minimum height
                        // is 60 dp.
                        OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        OffersText.setSingleLine(false);
                        OffersText.setTextSize(15);
                        OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                        OffersText.setHint("Текст..");
                        OffersText.setBackgroundResource(R.drawable.borderform);
                        OffersText.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
                        OffersText.setText(uInfo.getString("NewOrderText", ""));

                        TextView OffersCitytxt = new TextView(orders.this);
                        OffersCitytxt.setTextColor(Color.parseColor("#95a8ac"));
                        OffersCitytxt.setTextSize(14);
                        OffersCitytxt.setGravity(Gravity.LEFT);
                        OffersCitytxt.setText("Местоположение:");

                        Spinner OffersCitySpin = new Spinner(orders.this);
                        OffersCitySpin.setBackgroundResource(R.drawable.borderspinner);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(orders.this, R.layout.spinner, CityNames);
                        adapter.setDropDownViewResource(R.layout.spinneropen);
                        OffersCitySpin.setAdapter(adapter);

                        // City preselect: the draft city if one is saved, else the user's own city
                        // number from the session, which works as a position because of the list
                        // alignment; 0 leaves the placeholder selected.
                        if (uInfo.getInt("NewOrderCity", 0) > 0) {
                            OffersCitySpin.setSelection(uInfo.getInt("NewOrderCity", 0));
                        } else {
                            OffersCitySpin.setSelection(uInfo.getInt("UserCity", 0));
                        }

                        TextView OffersSpectxt = new TextView(orders.this);
                        OffersSpectxt.setTextColor(Color.parseColor("#95a8ac"));
                        OffersSpectxt.setTextSize(14);
                        OffersSpectxt.setGravity(Gravity.LEFT);
                        OffersSpectxt.setText("Категория:");

                        Spinner OffersSpecSpin = new Spinner(orders.this);
                        OffersSpecSpin.setBackgroundResource(R.drawable.borderspinner);
                        // The selected position is sent as OrderSpec, and the filter dialog in
                        // onOptionsItemSelected lists the same categories in the same order after
                        // its own position 0, so a category change has to be made in both lists
                        // alike.
                        List<String> services = new ArrayList<String>();
                        services.add("Категория");
                        services.add("Бытовая техника и электроника");
                        services.add("Сантехника");
                        services.add("Транспорт");
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(orders.this, R.layout.spinner, services);
                        adapter2.setDropDownViewResource(R.layout.spinneropen);
                        OffersSpecSpin.setAdapter(adapter2);

                        // A saved category of 0 matches the default placeholder position, so only
                        // positive values are applied.
                        if (uInfo.getInt("NewOrderSpec", 0) > 0) {
                            OffersSpecSpin.setSelection(uInfo.getInt("NewOrderSpec", 0));
                        }

                        TextView OffersPricetxt = new TextView(orders.this);
                        OffersPricetxt.setTextColor(Color.parseColor("#95a8ac"));
                        OffersPricetxt.setTextSize(14);
                        OffersPricetxt.setGravity(Gravity.LEFT);
                        OffersPricetxt.setText("Бюджет: (условный)");

                        EditText OrderPrice = new EditText(orders.this);
                        OrderPrice.setSingleLine(true);
                        OrderPrice.setBackgroundResource(R.drawable.borderform);
                        int padding_in_px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                        OrderPrice.setPadding(padding_in_px2, padding_in_px2, padding_in_px2, padding_in_px2);
                        OrderPrice.setTextSize(15);
                        // Budget is pre-filled from the draft; an empty value is allowed and
                        // passes isNumeric.
                        OrderPrice.setText(uInfo.getString("NewOrderPrice", ""));

                        Button ButtonAdd = new Button(orders.this);
                        ButtonAdd.setText("Отправить");
                        ButtonAdd.setTextColor(Color.parseColor("#ffffff"));
                        ButtonAdd.setBackgroundColor(Color.parseColor("#448cc4"));
                        ButtonAdd.setGravity(Gravity.CENTER);

                        Button ButtonEnd = new Button(orders.this);
                        ButtonEnd.setText("Отмена");
                        ButtonEnd.setTextColor(Color.parseColor("#4b585b"));
                        ButtonEnd.setBackgroundColor(Color.parseColor("#eff4f9"));
                        ButtonEnd.setGravity(Gravity.CENTER);

                        // The order of addView calls is the on-screen order: each label above its
                        // input, then the Send and Cancel buttons.
                        lila.addView(OffersNametxt);
                        lila.addView(OffersName);
                        lila.addView(OffersTexttxt);
                        lila.addView(OffersText);
                        lila.addView(OffersCitytxt);
                        lila.addView(OffersCitySpin);
                        lila.addView(OffersSpectxt);
                        lila.addView(OffersSpecSpin);
                        lila.addView(OffersPricetxt);
                        lila.addView(OrderPrice);
                        lila.addView(ButtonAdd);
                        lila.addView(ButtonEnd);

                        scroll.addView(lila);

                        alert.setView(scroll);

                        // Margins in pixels: labels get 15 dp at the sides and top, inputs 10 dp
                        // at the sides and 5 dp at the top, the two buttons 10 dp sides and 15 dp
                        // top, with 15 dp under Cancel.
                        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int padding3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                        int padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                        // Margins are set only after every view is inside lila, since the
                        // LinearLayout params exist only from addView on.
                        ViewGroup.MarginLayoutParams MargParams0 = (ViewGroup.MarginLayoutParams) OffersNametxt.getLayoutParams();
                        MargParams0.setMargins(padding2, padding, padding2, 0);
                        OffersNametxt.setLayoutParams(MargParams0);

                        ViewGroup.MarginLayoutParams MargParams00 = (ViewGroup.MarginLayoutParams) OffersTexttxt.getLayoutParams();
                        MargParams00.setMargins(padding2, padding, padding2, 0);
                        OffersTexttxt.setLayoutParams(MargParams00);

                        ViewGroup.MarginLayoutParams MargParams000 = (ViewGroup.MarginLayoutParams) OffersCitytxt.getLayoutParams();
                        MargParams000.setMargins(padding2, padding, padding2, 0);
                        OffersCitytxt.setLayoutParams(MargParams000);

                        ViewGroup.MarginLayoutParams MargParams0000 = (ViewGroup.MarginLayoutParams) OffersSpectxt.getLayoutParams();
                        MargParams0000.setMargins(padding2, padding, padding2, 0);
                        OffersSpectxt.setLayoutParams(MargParams0000);

                        ViewGroup.MarginLayoutParams MargParams00000 = (ViewGroup.MarginLayoutParams) OffersPricetxt.getLayoutParams();
                        MargParams00000.setMargins(padding2, padding, padding2, 0);
                        OffersPricetxt.setLayoutParams(MargParams00000);

                        ViewGroup.MarginLayoutParams MargParams1 = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                        MargParams1.setMargins(padding3, padding4, padding3, 0);
                        OffersName.setLayoutParams(MargParams1);

                        ViewGroup.MarginLayoutParams MargParams2 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                        MargParams2.setMargins(padding3, padding4, padding3, 0);
                        OffersText.setLayoutParams(MargParams2);

                        ViewGroup.MarginLayoutParams MargParams3 = (ViewGroup.MarginLayoutParams) OffersCitySpin.getLayoutParams();
                        MargParams3.setMargins(padding3, padding4, padding3, 0);
                        OffersCitySpin.setLayoutParams(MargParams3);

                        ViewGroup.MarginLayoutParams MargParams4 = (ViewGroup.MarginLayoutParams) OffersSpecSpin.getLayoutParams();
                        MargParams4.setMargins(padding3, padding4, padding3, 0);
                        OffersSpecSpin.setLayoutParams(MargParams4);

                        ViewGroup.MarginLayoutParams MargParams5 = (ViewGroup.MarginLayoutParams) OrderPrice.getLayoutParams();
                        MargParams5.setMargins(padding3, padding4, padding3, 0);
                        OrderPrice.setLayoutParams(MargParams5);

                        ViewGroup.MarginLayoutParams MargParams6 = (ViewGroup.MarginLayoutParams) ButtonAdd.getLayoutParams();
                        MargParams6.setMargins(padding3, padding, padding3, 0);
                        ButtonAdd.setLayoutParams(MargParams6);

                        ViewGroup.MarginLayoutParams MargParams7 = (ViewGroup.MarginLayoutParams) ButtonEnd.getLayoutParams();
                        MargParams7.setMargins(padding3, padding, padding3, padding2);
                        ButtonEnd.setLayoutParams(MargParams7);

                        // show() returns the dialog, which the Send and Cancel buttons close
                        // themselves because they are ordinary views inside the content rather
                        // than dialog buttons.
                        AlertDialog alertShow = alert.show();

                        ButtonAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checks run in order and stop at the first failure, e.g. a
                                // 10-character name with a 20-character text passes the name check
                                // and reports the short text. Lengths count every character
                                // including spaces, position 0 of either spinner is the
                                // placeholder, and the budget must be empty or a non-negative int
                                // (see isNumeric).
                                if (OffersName.getText().toString().length() < 7) {
                                    Toast.makeText(getApplicationContext(), "Введено некорректное название!", Toast.LENGTH_SHORT).show();
                                } else if (OffersText.getText().toString().length() < 25) {
                                    Toast.makeText(getApplicationContext(), "Слишком короткое описание!", Toast.LENGTH_SHORT).show();
                                } else if (OffersCitySpin.getSelectedItemPosition() == 0) {
                                    Toast.makeText(getApplicationContext(), "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT).show();
                                } else if (OffersSpecSpin.getSelectedItemPosition() == 0) {
                                    Toast.makeText(getApplicationContext(), "Необходимо выбрать категорию!", Toast.LENGTH_SHORT).show();
                                } else if (isNumeric(OrderPrice.getText().toString()) == false) {
                                    Toast.makeText(getApplicationContext(), "Указан неверныйы бюджет! Укажите сумму или оставьте поле пустым!", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The dialog is closed before the request; values are copied
                                    // into fields because SendNewOrder reads them off the UI
                                    // thread, and the draft keys stay as they are until the server
                                    // replies.
                                    alertShow.dismiss();

                                    NewOrderName = OffersName.getText().toString();
                                    NewOrderText = OffersText.getText().toString();
                                    NewOrderCity = OffersCitySpin.getSelectedItemPosition();
                                    NewOrderSpec = OffersSpecSpin.getSelectedItemPosition();
                                    NewOrderPrice = OrderPrice.getText().toString();

                                    new SendNewOrder().execute();
                                }
                            }
                        });

                        // Cancel stores the current inputs as the draft so the next open restores
                        // them. Only this button writes the draft, so closing the dialog in
                        // another way keeps the draft stored earlier.
                        ButtonEnd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreferences.Editor ed = uInfo.edit();
                                ed.putString("NewOrderName", OffersName.getText().toString());
                                ed.putString("NewOrderText", OffersText.getText().toString());
                                ed.putInt("NewOrderCity", OffersCitySpin.getSelectedItemPosition());
                                ed.putInt("NewOrderSpec", OffersSpecSpin.getSelectedItemPosition());
                                ed.putString("NewOrderPrice", OrderPrice.getText().toString());
                                ed.apply();

                                alertShow.dismiss();
                            }
                        });
                    }
                } else {
                    Intent intent = new Intent(orders.this, signin.class);
                    startActivity(intent);
                }
            }
        });

        // Endless scroll: runs on every scroll change but starts a load only when another page
        // exists, no load is in progress and the device is online.
        ScrollOrders.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (HaveMoreOrders == true && CheckLoadOrders == true) {
                    if(isOnline() == true) {
                        ScrollView sw = (ScrollView) findViewById(R.id.ScrollOrders);

                        LinearLayout lila = (LinearLayout) findViewById(R.id.OrdersContPage);
                        // diff is the distance from the viewport's bottom edge to the bottom of
                        // the list, e.g. list bottom 2000 px, viewport height 800 px and scroll
                        // position 1200 px give 0, which counts as reached.
                        int diff = (lila.getBottom() - (sw.getHeight() + sw.getScrollY()));

                        int scrollY = sw.getScrollY();

                        // scrollY > 10 keeps a list that fits on screen from loading while the
                        // view sits at the top. CheckLoadOrders is cleared before the task starts,
                        // because many scroll events arrive in a row and would otherwise each
                        // start a load.
                        if (diff <= 0 && scrollY > 10) {
                            CheckLoadOrders = false;
                            new ScrollLoadOrders().execute();
                        }
                    }
                }
            }
        });

        // Header tap: a signed-in user opens the own profile with id and nick passed as extras; a
        // guest goes to sign-in.
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);

        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawers();

                if (MyUserID > 0) {
                    Intent intent = new Intent(orders.this, profile.class);
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(orders.this, signin.class);
                    startActivity(intent);
                }
            }
        });

        // Drawer items are addressed by position 0 to 2 throughout the class, with item 1 marking
        // this screen, so the menu needs at least three items in that order.
        navigationView.inflateMenu(R.menu.menu_clients);
        MenuItem item = navigationView.getMenu().getItem(1);
        item.setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();

                        int id = item.getItemId();

                        // Only services and about start a screen; any other item closes the drawer
                        // without opening anything.
                        if (id == R.id.services) {
                            Intent intent = new Intent(orders.this, main.class);
                            startActivity(intent);
                        } else if (id == R.id.about) {
                            Intent intent = new Intent(orders.this, about.class);
                            startActivity(intent);
                        }

                        return true;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchservices, menu);
        return true;
    }

    /**
     * Both actions open a dialog that writes its choices to the SrchOrder* keys and then rebuilds
     * the list from page 1. LoadOrders reads those keys in onPreExecute, and apply() updates the
     * in-memory values at once, so the new filters are in effect for that load.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.servicesparam) {
            AlertDialog.Builder alert = new AlertDialog.Builder(orders.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            alert.setTitle("Параметры");

            LinearLayout lila = new LinearLayout(orders.this);
            lila.setOrientation(LinearLayout.VERTICAL);
            lila.setFocusable(true);
            lila.setFocusableInTouchMode(true);

            Spinner OffersCitySpin = new Spinner(orders.this);
            OffersCitySpin.setBackgroundResource(R.drawable.borderspinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(orders.this, R.layout.spinner, CityNamesSearch);
            adapter.setDropDownViewResource(R.layout.spinneropen);
            OffersCitySpin.setAdapter(adapter);

            // A stored 0 already matches the default selection, so only positive values are
            // applied; the same holds for category and sort below.
            if (uInfo.getInt("SrchOrderCity", 0) > 0) {
                OffersCitySpin.setSelection(uInfo.getInt("SrchOrderCity", 0));
            }

            Spinner OffersSpecSpin = new Spinner(orders.this);
            OffersSpecSpin.setBackgroundResource(R.drawable.borderspinner);
            List<String> services = new ArrayList<String>();
            services.add("Все категории");
            services.add("Бытовая техника и электроника");
            services.add("Сантехника");
            services.add("Транспорт");
            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(orders.this, R.layout.spinner, services);
            adapter2.setDropDownViewResource(R.layout.spinneropen);
            OffersSpecSpin.setAdapter(adapter2);

            if (uInfo.getInt("SrchOrderSpec", 0) > 0) {
                OffersSpecSpin.setSelection(uInfo.getInt("SrchOrderSpec", 0));
            }

            Spinner OffersSortSpin = new Spinner(orders.this);
            OffersSortSpin.setBackgroundResource(R.drawable.borderspinner);
            // Sort position 0 is newest first and 1 oldest first; the position is sent as
            // ordersort.
            List<String> Sort = new ArrayList<String>();
            Sort.add("по дате: новые");
            Sort.add("по дате: старые");
            ArrayAdapter<String> adapter3 = new ArrayAdapter<>(orders.this, R.layout.spinner, Sort);
            adapter3.setDropDownViewResource(R.layout.spinneropen);
            OffersSortSpin.setAdapter(adapter3);

            if (uInfo.getInt("SrchOrderSort", 0) > 0) {
                OffersSortSpin.setSelection(uInfo.getInt("SrchOrderSort", 0));
            }

            TextView OffersCitytxt = new TextView(orders.this);
            OffersCitytxt.setTextColor(Color.parseColor("#95a8ac"));
            OffersCitytxt.setTextSize(14);
            OffersCitytxt.setGravity(Gravity.LEFT);
            OffersCitytxt.setText("Местоположение:");

            TextView OffersSpectxt = new TextView(orders.this);
            OffersSpectxt.setTextColor(Color.parseColor("#95a8ac"));
            OffersSpectxt.setTextSize(14);
            OffersSpectxt.setGravity(Gravity.LEFT);
            OffersSpectxt.setText("Категория:");

            TextView OffersSorttxt = new TextView(orders.this);
            OffersSorttxt.setTextColor(Color.parseColor("#95a8ac"));
            OffersSorttxt.setTextSize(14);
            OffersSorttxt.setGravity(Gravity.LEFT);
            OffersSorttxt.setText("Сортировка:");

            lila.addView(OffersCitytxt);
            lila.addView(OffersCitySpin);
            lila.addView(OffersSpectxt);
            lila.addView(OffersSpecSpin);
            lila.addView(OffersSorttxt);
            lila.addView(OffersSortSpin);

            alert.setView(lila);

            // Spinners get 10 dp sides and 5 dp top; labels get 15 dp on three sides.
            int padding3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int padding0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            ViewGroup.MarginLayoutParams MargParams3 = (ViewGroup.MarginLayoutParams) OffersCitySpin.getLayoutParams();
            MargParams3.setMargins(padding3, padding4, padding3, 0);
            OffersCitySpin.setLayoutParams(MargParams3);

            ViewGroup.MarginLayoutParams MargParams4 = (ViewGroup.MarginLayoutParams) OffersSpecSpin.getLayoutParams();
            MargParams4.setMargins(padding3, padding4, padding3, 0);
            OffersSpecSpin.setLayoutParams(MargParams4);

            ViewGroup.MarginLayoutParams MargParams5 = (ViewGroup.MarginLayoutParams) OffersSortSpin.getLayoutParams();
            MargParams5.setMargins(padding3, padding4, padding3, 0);
            OffersSortSpin.setLayoutParams(MargParams5);

            ViewGroup.MarginLayoutParams MargParams6 = (ViewGroup.MarginLayoutParams) OffersCitytxt.getLayoutParams();
            MargParams6.setMargins(padding0, padding0, padding0, 0);
            OffersCitytxt.setLayoutParams(MargParams6);

            ViewGroup.MarginLayoutParams MargParams7 = (ViewGroup.MarginLayoutParams) OffersSpectxt.getLayoutParams();
            MargParams7.setMargins(padding0, padding0, padding0, 0);
            OffersSpectxt.setLayoutParams(MargParams7);

            ViewGroup.MarginLayoutParams MargParams8 = (ViewGroup.MarginLayoutParams) OffersSorttxt.getLayoutParams();
            MargParams8.setMargins(padding0, padding0, padding0, 0);
            OffersSorttxt.setLayoutParams(MargParams8);

            // Apply stores the three positions, scrolls to the top, clears all paging state and
            // the shown rows, then runs LoadOrders for page 1 with the new filters.
            alert.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor ed = uInfo.edit();
                    ed.putInt("SrchOrderCity", OffersCitySpin.getSelectedItemPosition());
                    ed.putInt("SrchOrderSpec", OffersSpecSpin.getSelectedItemPosition());
                    ed.putInt("SrchOrderSort", OffersSortSpin.getSelectedItemPosition());
                    ed.apply();

                    ScrollOrders.fullScroll(ScrollView.FOCUS_UP);

                    HaveMoreOrders = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    // CheckLoadOrders is set false so the scroll listener stays idle until
                    // LoadOrders has shown the new first page and sets it back.
                    CheckLoadOrders = false;

                    OrdersContPage.removeAllViews();

                    new LoadOrders().execute();
                }
            });

            // Reset stores 0 for city, category and sort, i.e. all cities, all categories and
            // newest first, and reloads page 1 the same way as Apply.
            alert.setNegativeButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor ed = uInfo.edit();
                    ed.putInt("SrchOrderCity", 0);
                    ed.putInt("SrchOrderSpec", 0);
                    ed.putInt("SrchOrderSort", 0);
                    ed.apply();

                    ScrollOrders.fullScroll(ScrollView.FOCUS_UP);

                    HaveMoreOrders = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadOrders = false;

                    OrdersContPage.removeAllViews();

                    new LoadOrders().execute();
                }
            });

            alert.show();

        } else if (item.getItemId() == R.id.servicessearch) {
            AlertDialog.Builder alert = new AlertDialog.Builder(orders.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            alert.setTitle("Поиск");

            LinearLayout lila = new LinearLayout(orders.this);
            lila.setOrientation(LinearLayout.VERTICAL);
            lila.setFocusable(true);
            lila.setFocusableInTouchMode(true);

            EditText SearchForm = new EditText(orders.this);
            SearchForm.setSingleLine(true);
            SearchForm.setHint("Поиск...");
            SearchForm.setBackgroundResource(R.drawable.borderform);
            int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            SearchForm.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
            SearchForm.setTextSize(15);
            // The field opens with the stored query, so the current search is visible and can be
            // edited.
            SearchForm.setText(uInfo.getString("SrchOrderText", ""));

            lila.addView(SearchForm);

            alert.setView(lila);

            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) SearchForm.getLayoutParams();
            int padding_in_px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int padding_in_px3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            MargParams.setMargins(padding_in_px2, padding_in_px3, padding_in_px2, 0);
            SearchForm.setLayoutParams(MargParams);

            alert.setPositiveButton("Искать", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Queries under 3 characters are stored as an empty string, so a short query
                    // clears the text search instead of being sent, e.g. "ab" has the same effect
                    // as Reset.
                    if (SearchForm.getText().toString().length() < 3) {
                        SharedPreferences.Editor ed = uInfo.edit();
                        ed.putString("SrchOrderText", "");
                        ed.apply();
                    } else {
                        SharedPreferences.Editor ed = uInfo.edit();
                        ed.putString("SrchOrderText", SearchForm.getText().toString());
                        ed.apply();
                    }

                    ScrollOrders.fullScroll(ScrollView.FOCUS_UP);

                    HaveMoreOrders = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadOrders = false;

                    OrdersContPage.removeAllViews();

                    new LoadOrders().execute();
                }
            });

            alert.setNegativeButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor ed = uInfo.edit();
                    ed.putString("SrchOrderText", "");
                    ed.apply();

                    ScrollOrders.fullScroll(ScrollView.FOCUS_UP);

                    HaveMoreOrders = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadOrders = false;

                    OrdersContPage.removeAllViews();

                    new LoadOrders().execute();
                }
            });

            alert.show();
        }

        return true;
    }

    /**
     * True when an active network is connected or still connecting. getActiveNetworkInfo() returns
     * null when there is no active network, which counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Validates the optional budget: an empty string is accepted as no budget, otherwise the text
     * must parse as an int of at least 0. E.g. "1500" passes, "-5" fails the sign test, "12a"
     * fails to parse, and "99999999999" overflows int, throws NumberFormatException and fails. A
     * null argument is not handled by the catch.
     */
    public static boolean isNumeric(String str) {
        try {
            if(str.equals("")) {
                return true;
            } else {
                int d = Integer.parseInt(str);
                return d >= 0;
            }
        }
        catch(NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Back first closes an open drawer; only a press with the drawer closed leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs when the user returns from another screen: item 1 is marked again as this screen and
     * the header is redrawn from the current preferences, which the other screens may have
     * changed. The order list itself is not reloaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(false);
        navigationView.getMenu().getItem(1).setChecked(true);
        navigationView.getMenu().getItem(2).setChecked(false);

        headerview = navigationView.getHeaderView(0);
        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            startActivity(getIntent());
            return;
        }
        // For a signed-in user the session is re-read; if it was cleared meanwhile the ids drop to
        // 0, and the header below is filled from whatever values are stored.
        if(MyUserID>0) {
            uInfo = orders.this.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            if(uInfo.getInt("UserID",0)>0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            } else {
                MyUserID = 0;
                UserType = 0;
            }

            navigationView = findViewById(R.id.nav_view);
            LinearLayout PhotoHeadBorder = headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView pht = (ImageView) headerview.findViewById(R.id.UserPhotoHead);

            // Unlike onCreate, this redraw does not check connectivity before asking Picasso for
            // the photo.
            if (uInfo.getInt("UserPhotoID",0)>0) {
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto","")).placeholder(R.drawable.nophoto).into(pht);
            } else {
                pht.setImageResource(R.drawable.nophoto);
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText(uInfo.getString("UserNick", ""));

            TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText(uInfo.getString("UserName", ""));

            if (uInfo.getInt("NewMessages", 0) > 0) {
                ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                navmessageico.setImageResource(R.drawable.newmessage);
                TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                navmessagetext.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                navmessagetext.setTextSize(11);
            }

            if (uInfo.getInt("NewEvents", 0) > 0) {
                ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                naveventico.setImageResource(R.drawable.newevents);
                TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                naveventtext.setTextColor(Color.parseColor("#203f4c"));
                naveventtext.setTextSize(11);
            }

            // The shortcut listeners are set again here, with the same behaviour as in onCreate's
            // offline branch.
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
                    Intent intent = new Intent(orders.this, messages.class);
                    startActivity(intent);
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
                    Intent intent = new Intent(orders.this, events.class);
                    startActivity(intent);
                }
            });
        } else {
            // A guest's header loses the user bar, guarded by the same null checks as in onCreate.
            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
            if(MainNavigBody != null && UserBarNav != null) {
                MainNavigBody.removeView(UserBarNav);
            }
        }
    }

    /**
     * Request code and permission list used by verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks for read and write storage permission under request code 1 when write permission is not
     * granted; when it is, nothing happens. The request is asynchronous, so the method returns
     * before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Request code 1 is the gallery pick started from the add-image dialogs, with the picked Uri
     * in the result. Code 0 decodes selectedImage through grabImage and deletes imgCamFile
     * afterwards, so both must be set before that request is launched. In either case an upload
     * starts only when a bitmap was decoded and the device is online; a cancelled pick does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    thumbnailBitmap = grabImage(selectedImage);
                    if (thumbnailBitmap != null) {
                        if (isOnline() == true) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (imgCamFile.exists()) imgCamFile.delete();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    selectedImage = intent.getData();
                    try {
                        // On an IOException thumbnailBitmap keeps the null the picker buttons set
                        // before launching, so only the error toast appears and no upload starts.
                        thumbnailBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                    if (thumbnailBitmap != null) {
                        if (isOnline() == true) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Decodes the full-size image at the given Uri through the content resolver. Any exception
     * yields null, which onActivityResult treats as no image. notifyChange first signals
     * registered observers of that Uri.
     */
    public Bitmap grabImage(Uri selectedImage) {
        getContentResolver().notifyChange(selectedImage, null);

        ContentResolver cr = getContentResolver();
        Bitmap bitmap = null;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * First request of the screen: posts the app version, plus the stored id and password when
     * signed in, to version.php. A one-character reply either opens the update screen ("2") or
     * clears the session and opens sign-in ("0"). A longer reply is JSON that may add cities and
     * then takes the guest path (status 1) or carries the current profile; every JSON path except
     * a forced sign-out ends by starting LoadOrders.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * The spinner is created with the task so that onPreExecute adds, and onPostExecute
         * removes, the same instance.
         */
        ProgressBar LoadProgress = new ProgressBar(orders.this);
        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);

            // The spinner is centred and removed only on the JSON paths of onPostExecute.
            OrdersContPage.setGravity(Gravity.CENTER_HORIZONTAL);
            OrdersContPage.addView(LoadProgress);

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MargParams.setMargins(0, MargValue, 0, MargValue);
            LoadProgress.setLayoutParams(MargParams);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String URL = SettingsController.linkServer + "api/AndroidAPI/version.php";

                String data = "";

                int responseCode;

                // A signed-in request carries the id and the URL-encoded password; a guest sends
                // only the version.
                if (uInfo.getInt("UserID", 0) > 0) {
                    data = "myid="+uInfo.getInt("UserID",0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&version=" + SettingsModel.getVersion();
                } else {
                    data = "version=" + SettingsModel.getVersion();
                }

                URL url = new URL(URL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                // Form-encoded POST: Content-Length is the body's byte count, and the body is
                // written as UTF-8. The same request and read pattern is used by every task below
                // except the photo upload.
                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                ucon.getOutputStream().write(data.getBytes("UTF-8"));
                ucon.connect();

                responseCode = ucon.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Only a 200 reply is read; any other status, or an exception anywhere above,
                // leaves resultString null for onPostExecute.
                if (responseCode == 200) {
                    InputStream is = ucon.getInputStream();
                    // Reads in 8 KB chunks until end of stream, then decodes all bytes at once, so
                    // a multi-byte UTF-8 character split across two chunks is still decoded
                    // correctly.
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
                ucon.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (resultString != null) {
                // A reply of length 1 is a status code; other single characters change nothing and
                // leave the spinner in place.
                if (resultString.length() == 1) {
                    if (resultString.equals("2")) {
                        Intent intent = new Intent(orders.this, update.class);
                        startActivity(intent);
                    } else if (resultString.equals("0")) {
                        // Forced sign-out: zeroes the session, profile and unread counters and the
                        // service and offer search keys, then opens sign-in. This screen's order
                        // draft and SrchOrder* filters are kept.
                        SharedPreferences.Editor ed = uInfo.edit();
                        ed.putInt("NewEvents", 0);
                        ed.putInt("OLDEvents", 0);
                        ed.putInt("NewMessages", 0);
                        ed.putInt("OLDMessages", 0);
                        ed.putInt("UserID", 0);
                        ed.putString("UserName", "");
                        ed.putString("UserNick", "");
                        ed.putString("UserEmail", "");
                        ed.putString("UserPhone", "");
                        ed.putInt("UserType", 0);
                        ed.putString("LastDate", "");
                        ed.putInt("UserCity", 0);
                        ed.putString("UserCityName", "");
                        ed.putString("UserPass", "");
                        ed.putString("UserPhoto", "");
                        ed.putInt("UserPhotoID", 0);
                        ed.putString("UserSpec", "0");
                        ed.putString("UserAbout", "");
                        ed.putString("UserService", "");
                        ed.putString("UserAdress", "");
                        ed.putString("UserLat", "");
                        ed.putString("UserLong", "");
                        ed.putString("UserShowPhone", "");
                        ed.putString("UserGetMessage", "");
                        // The previous service-search city is kept under OldSrchServCity when it
                        // is above 1, before SrchServCity is set to 0.
                        if(uInfo.getInt("SrchServCity",0)>1) ed.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        ed.putInt("SrchServCity", 0);
                        ed.putInt("SrchServSpec", 0);
                        ed.putInt("SrchServType", 0);
                        ed.putInt("SrchServSort", 0);
                        ed.putString("SrchServText", "");
                        ed.putInt("SrchOffersCity", 0);
                        ed.putInt("SrchOffersSpec", 0);
                        ed.putInt("SrchOffersType", 0);
                        ed.putInt("SrchOffersSort", 0);
                        ed.putString("SrchOffersText", "");
                        ed.putString("NewOffersName", "");
                        ed.putString("NewOffersText", "");
                        ed.putInt("NewOffersCity", 0);
                        ed.putInt("NewOffersTime", 0);
                        ed.putInt("NewOffersComments",1);
                        ed.putInt("NewOfferCheck", 1);
                        ed.putInt("NeedWriteProfile",0);
                        ed.apply();
                        Intent intent = new Intent(orders.this, signin.class);
                        startActivity(intent);
                    }
                } else {
                    try {
                        // Removed before parsing, so the spinner is gone even when the JSON is
                        // malformed and the catch starts LoadOrders, which adds its own.
                        OrdersContPage.removeView(LoadProgress);

                        JSONObject json = new JSONObject(resultString);

                        // new_city_list may be absent, empty or the text "null". Otherwise it is a
                        // JSON array held as a string, whose objects' char and name are joined
                        // with a space and appended to both lists at once, keeping them
                        // index-aligned.
                        if(json.has("new_city_list") && !json.getString("new_city_list").equals("") && !json.getString("new_city_list").equals("null")) {
                            JSONArray arrCityList = new JSONArray(json.getString("new_city_list"));

                            if(arrCityList.length()>0) {
                                for (int i = 0; i < arrCityList.length(); i++) {
                                    JSONObject plobject = arrCityList.getJSONObject(i);
                                    CityNames.add(plobject.getString("char") + " " + plobject.getString("name"));
                                    CityNamesSearch.add(plobject.getString("char") + " " + plobject.getString("name"));
                                }
                            }
                        }

                        // status 1 takes the guest path: the user bar is removed from the header
                        // and the list loads. The second removeView finds nothing left to remove.
                        if (json.getInt("status") == 1) {
                            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                            if(MainNavigBody != null && UserBarNav != null) {
                                MainNavigBody.removeView(UserBarNav);
                            }

                            OrdersContPage.removeView(LoadProgress);

                            new LoadOrders().execute();
                        } else {
                            // Otherwise the reply carries the full profile. Optional fields can
                            // arrive as the text "null" and are replaced by defaults: "" for text,
                            // "0" for UserSpec, 0 for UserPhotoID. getString throws JSONException
                            // for a missing key, which ends in the catch below.
                            int Banned = json.getInt("Banned");
                            int UserID = json.getInt("UserID");
                            String UserName = json.getString("UserName");
                            String UserNick = json.getString("UserNick");
                            String UserEmail = json.getString("UserEmail");

                            String UserPhone = "";
                            if (json.getString("UserPhone") != null) {
                                if(!json.getString("UserPhone").equals("null")) UserPhone = json.getString("UserPhone");
                            }

                            String UserLastDate = json.getString("UserLastDate");
                            int UserCity = json.getInt("UserCity");
                            String UserCityName = json.getString("UserCityName");
                            int UserType = json.getInt("UserType");
                            String UserPhoto = "";
                            if (json.getString("UserPhoto") != null) {
                                if(!json.getString("UserPhoto").equals("null")) UserPhoto = json.getString("UserPhoto");
                            }
                            int UserPhotoID = 0;
                            if (json.getString("UserPhotoID") != null) {
                                if(!json.getString("UserPhotoID").equals("null")) UserPhotoID = json.getInt("UserPhotoID");
                            }
                            String ShowPhone = json.getString("ShowPhone");
                            String GetMessage = json.getString("GetMessage");
                            int NewEvents = json.getInt("NewEvents");
                            int NewMessages = json.getInt("NewMessages");
                            String UserSpec = "0";
                            if (json.getString("UserSpec") != null) {
                                if(!json.getString("UserSpec").equals("null")) UserSpec = json.getString("UserSpec");
                            }
                            String UserAbout = "";
                            if (json.getString("UserAbout") != null) {
                                if(!json.getString("UserAbout").equals("null")) UserAbout = json.getString("UserAbout");
                            }
                            String UserService = "";
                            if (json.getString("UserService") != null) {
                                if(!json.getString("UserService").equals("null")) UserService = json.getString("UserService");
                            }
                            String UserAdress = "";
                            if (json.getString("UserAdress") != null) {
                                if(!json.getString("UserAdress").equals("null")) UserAdress = json.getString("UserAdress");
                            }
                            String UserLat = "";
                            if (json.getString("UserLat") != null) {
                                if(!json.getString("UserLat").equals("null")) UserLat = json.getString("UserLat");
                            }
                            String UserLong = "";
                            if (json.getString("UserLong") != null) {
                                if(!json.getString("UserLong").equals("null")) UserLong = json.getString("UserLong");
                            }
                            int NewOfferCheck = json.getInt("NewOfferCheck");

                            // Banned 0 and 5 keep the session and store the fresh profile; any
                            // other value gets the same forced sign-out as a "0" reply.
                            if (Banned == 0 || Banned == 5) {
                                SharedPreferences.Editor ed = uInfo.edit();
                                // A zero unread count also resets the matching OLD* key; a
                                // non-zero count updates only the New* key.
                                if (NewEvents == 0) {
                                    ed.putInt("NewEvents", 0);
                                    ed.putInt("OLDEvents", 0);
                                } else {
                                    ed.putInt("NewEvents", NewEvents);
                                }
                                if (NewMessages == 0) {
                                    ed.putInt("NewMessages", 0);
                                    ed.putInt("OLDMessages", 0);
                                } else {
                                    ed.putInt("NewMessages", NewMessages);
                                }
                                ed.putInt("UserID", UserID);
                                ed.putString("UserName", UserName);
                                ed.putString("UserNick", UserNick);
                                ed.putString("UserEmail", UserEmail);
                                ed.putString("UserPhone", UserPhone);
                                ed.putString("LastDate", UserLastDate);
                                ed.putInt("UserType", UserType);
                                ed.putString("LastDate", UserLastDate);
                                ed.putInt("UserCity", UserCity);
                                ed.putString("UserCityName", UserCityName);
                                ed.putString("UserPhoto", UserPhoto);
                                ed.putInt("UserPhotoID", UserPhotoID);
                                ed.putString("UserSpec", UserSpec);
                                ed.putString("UserAbout", UserAbout);
                                ed.putString("UserService", UserService);
                                ed.putString("UserAdress", UserAdress);
                                ed.putString("UserLat", UserLat);
                                ed.putString("UserLong", UserLong);
                                ed.putInt("NewOfferCheck", NewOfferCheck);
                                ed.putString("UserShowPhone", ShowPhone);
                                ed.putString("UserGetMessage", GetMessage);
                                ed.apply();

                                TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
                                // The header subtitle becomes "name, city", e.g. a stored name and
                                // the city name from the reply joined by a comma.
                                UserAboutHead.setText(uInfo.getString("UserName", "") + ", " + UserCityName);

                                if (uInfo.getInt("NewMessages", 0) > 0) {
                                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                                    navmessageico.setImageResource(R.drawable.newmessage);
                                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                                    navmessagetext.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                                    navmessagetext.setTextSize(11);
                                }

                                if (uInfo.getInt("NewEvents", 0) > 0) {
                                    ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                                    naveventico.setImageResource(R.drawable.newevents);
                                    TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                                    naveventtext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                                    naveventtext.setTextSize(11);
                                }

                                GridLayout tomessagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                                GridLayout toeventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                                // These listeners open messages and events directly; unlike the
                                // ones set in onCreate's offline branch and in onRestart, they
                                // neither uncheck the menu nor close the drawer.
                                tomessagesnav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(orders.this, messages.class);
                                        startActivity(intent);
                                    }
                                });

                                toeventsnav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(orders.this, events.class);
                                        startActivity(intent);
                                    }
                                });

                                new LoadOrders().execute();
                            } else {
                                SharedPreferences.Editor ed = uInfo.edit();
                                ed.putInt("NewEvents", 0);
                                ed.putInt("OLDEvents", 0);
                                ed.putInt("NewMessages", 0);
                                ed.putInt("OLDMessages", 0);
                                ed.putInt("UserID", 0);
                                ed.putString("UserName", "");
                                ed.putString("UserNick", "");
                                ed.putString("UserEmail", "");
                                ed.putString("UserPhone", "");
                                ed.putInt("UserType", 0);
                                ed.putString("LastDate", "");
                                ed.putInt("UserCity", 0);
                                ed.putString("UserCityName", "");
                                ed.putString("UserPass", "");
                                ed.putString("UserPhoto", "");
                                ed.putInt("UserPhotoID", 0);
                                ed.putString("UserSpec", "0");
                                ed.putString("UserAbout", "");
                                ed.putString("UserService", "");
                                ed.putString("UserAdress", "");
                                ed.putString("UserLat", "");
                                ed.putString("UserLong", "");
                                ed.putString("UserShowPhone", "");
                                ed.putString("UserGetMessage", "");
                                if(uInfo.getInt("SrchServCity",0)>1) ed.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                                ed.putInt("SrchServCity", 0);
                                ed.putInt("SrchServSpec", 0);
                                ed.putInt("SrchServType", 0);
                                ed.putInt("SrchServSort", 0);
                                ed.putString("SrchServText", "");
                                ed.putInt("SrchOffersCity", 0);
                                ed.putInt("SrchOffersSpec", 0);
                                ed.putInt("SrchOffersType", 0);
                                ed.putInt("SrchOffersSort", 0);
                                ed.putString("SrchOffersText", "");
                                ed.putString("NewOffersName", "");
                                ed.putString("NewOffersText", "");
                                ed.putInt("NewOffersCity", 0);
                                ed.putInt("NewOffersTime", 0);
                                ed.putInt("NewOffersComments",1);
                                ed.putInt("NewOfferCheck", 1);
                                ed.putInt("NeedWriteProfile",0);
                                ed.apply();
                                Intent intent = new Intent(orders.this, signin.class);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON still loads the list after the error toast.
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                        new LoadOrders().execute();
                    }
                }
            }
        }
    }

    /**
     * Loads page 1 with the current filters and replaces all paging state. Replies: "0" is an
     * error, "1" means no orders, "2" restarts the activity, anything else is a JSON object with
     * entries Order0, Order1 and so on. Thumbnails are filled by a posted message after the rows
     * are attached.
     */
    class LoadOrders extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(orders.this);

        int OrderCity = 0;
        int OrderSpec = 0;
        int OrderSort = 0;
        /**
         * OrderStatus is fixed at 1 and sent as orderstatus with every page request.
         */
        int OrderStatus = 1;
        String SearchText = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OrdersContPage.addView(LoadProgress);

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MargParams.setMargins(0, MargValue, 0, 0);
            LoadProgress.setLayoutParams(MargParams);

            // The user id and filters are read on the UI thread before the request, so
            // doInBackground uses the values stored by the dialog that started this load.
            MyUserID = uInfo.getInt("UserID", 0);

            OrderCity = uInfo.getInt("SrchOrderCity", 0);
            OrderSpec = uInfo.getInt("SrchOrderSpec", 0);
            OrderSort = uInfo.getInt("SrchOrderSort", 0);
            SearchText = uInfo.getString("SrchOrderText", "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Waits one second before the request, so the spinner shows for at least that
                // long.
                TimeUnit.SECONDS.sleep(1);

                String URL = SettingsController.linkServer + "api/AndroidAPI/orders/orders.php";

                // The password and search text are URL-encoded; the numeric filters are sent as
                // plain integers.
                String data = "myid="+MyUserID+"&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&ordercity=" + Integer.toString(OrderCity)+"&orderspec=" + Integer.toString(OrderSpec)+"&ordersort=" + Integer.toString(OrderSort)+"&orderstatus=" + Integer.toString(OrderStatus)+"&searchtext=" + URLEncoder.encode(SearchText, "UTF-8");

                int responseCode;
                URL url = new URL(URL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                ucon.getOutputStream().write(data.getBytes("UTF-8"));
                ucon.connect();

                responseCode = ucon.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == 200) {
                    InputStream is = ucon.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
                ucon.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Created with the task object on the UI thread, so messages run on the main looper. The
         * message posted at the end of onPostExecute runs after the page is attached, when
         * findViewById can reach each thumbnail by the id kept in ArrIDPost.
         */
        Handler myHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 0) {
                    // On page 1 the view ids equal the array positions, e.g. 30 rows give ids 0 to
                    // 29. A stored photo name of "0" means no photo and gets the small placeholder
                    // as background; other names load from photos/ on the server.
                    if (MaxselNumLoad > 0) {
                        for (int i = 0; i<MaxselNumLoad; i++) {
                            ImageView postimg = (ImageView) findViewById(ArrIDPost[i]);
                            if (postimg != null) {
                                if (ArrPostContLoad[i].equals("0")) {
                                    postimg.setBackgroundResource(R.drawable.nophotosmall);
                                } else {
                                    Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(postimg);
                                }
                            }
                        }
                    }
                }
            }
        };

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (resultString != null) {
                // For "0" CheckLoadOrders is set back so the listener is not blocked, but
                // HaveMoreOrders stays false, so no further page is requested.
                if (resultString.equals("0")) {
                    OrdersContPage.removeView(LoadProgress);
                    CheckLoadOrders = true;
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else if (resultString.equals("1")) {
                    // The empty message sits in a full-width row with 15 dp above and below;
                    // CheckLoadOrders is set afterwards for the same reason as the error case.
                    LinearLayout layoutlinear = new LinearLayout(orders.this);
                    layoutlinear.setOrientation(LinearLayout.HORIZONTAL);
                    layoutlinear.setGravity(Gravity.LEFT);

                    LinearLayout layoutitem = new LinearLayout(orders.this);
                    layoutitem.setOrientation(LinearLayout.HORIZONTAL);
                    layoutitem.setGravity(Gravity.CENTER_HORIZONTAL);

                    TextView message = new TextView(orders.this);
                    message.setTextColor(Color.parseColor("#95a8ac"));
                    message.setTextSize(15);
                    message.setGravity(Gravity.CENTER_HORIZONTAL);

                    message.setText("Нет заказов!");

                    layoutitem.addView(message);
                    layoutlinear.addView(layoutitem);
                    OrdersContPage.addView(layoutlinear);
                    OrdersContPage.removeView(LoadProgress);

                    ViewGroup.LayoutParams params = layoutlinear.getLayoutParams();
                    params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutlinear.setLayoutParams(params);

                    ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) layoutlinear.getLayoutParams();
                    int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                    MargParams.setMargins(0, MargValue, 0, MargValue);
                    layoutlinear.setLayoutParams(MargParams);

                    ViewGroup.LayoutParams params2 = layoutitem.getLayoutParams();
                    params2.width =  ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutitem.setLayoutParams(params2);

                    ViewGroup.MarginLayoutParams MargParams2 = (ViewGroup.MarginLayoutParams) layoutitem.getLayoutParams();
                    int MargValue2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                    MargParams2.setMargins(0, MargValue2, 0, MargValue2);
                    layoutitem.setLayoutParams(MargParams2);

                    CheckLoadOrders = true;
                } else if (resultString.equals("2")) {
                    // finish() followed by startActivity(getIntent()) rebuilds the screen from
                    // scratch, which runs CheckVersion again.
                    finish();
                    startActivity(getIntent());
                } else {
                    try {
                        JSONObject json = new JSONObject(resultString);
                        // The number of keys is the row count, since the object holds only OrderN
                        // entries, read in index order from Order0.
                        int CountOrders = json.length();

                        // Page 1 resets the counters and allocates fresh 60-slot arrays; a single
                        // page fills at most 30 slots.
                        MaxselNumLoad = 0;
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        ArrPostContLoad = new String[60];
                        ArrIDPost = new int[60];
                        PostsPageNow = 1;

                        // 31 entries mean that another page is available
                        if(CountOrders==31) {
                            CountOrders = 30;
                            HaveMoreOrders = true;
                        }

                        LinearLayout layoutOfferCont2 = new LinearLayout(orders.this);
                        layoutOfferCont2.setOrientation(LinearLayout.VERTICAL);

                        // Each entry is itself a JSON string, hence the second parse. getString
                        // and getInt throw on a missing field, which sends the whole page to the
                        // catch, and none of the rows built so far is shown.
                        for(int i = 0; i < CountOrders; i++) {
                            JSONObject json_order = new JSONObject(json.getString("Order"+i));
                            int OrderID = json_order.getInt("order_id");
                            // user_name is read and discarded; a missing user_name still aborts
                            // the page.
                            json_order.getString("user_name");
                            String OrderName = json_order.getString("order_name");
                            String OrderImg = json_order.getString("user_photo");
                            int UserID = json_order.getInt("user_id");
                            String OrderPrice = json_order.getString("order_price");
                            int OrderCity = json_order.getInt("order_city");
                            String OrderTime = json_order.getString("OrderDate");


                            LinearLayout layoutOfferCont = new LinearLayout(orders.this);
                            layoutOfferCont.setBackgroundColor(Color.parseColor("#d8e3f0"));
                            layoutOfferCont.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout layoutMainOffer = new LinearLayout(orders.this);
                            layoutMainOffer.setBackgroundColor(Color.rgb(255,255,255));
                            layoutMainOffer.setOrientation(LinearLayout.HORIZONTAL);
                            layoutMainOffer.setGravity(Gravity.TOP);
                            final int finalOrderID = OrderID;
                            final int finalUserID = UserID;
                            layoutMainOffer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent fullorder= new Intent(orders.this,FullOrder.class);
                                    fullorder.putExtra("SelectOrder", finalOrderID);
                                    fullorder.putExtra("OrderUserID", finalUserID);
                                    startActivity(fullorder);
                                }
                            });

                            LinearLayout layoutTextOffer = new LinearLayout(orders.this);
                            layoutTextOffer.setOrientation(LinearLayout.VERTICAL);

                            TextView layoutTextOffer1 = new TextView(orders.this);
                            layoutTextOffer1.setTextColor(Color.parseColor("#206fae"));
                            layoutTextOffer1.setTextSize(15);
                            layoutTextOffer1.setText(OrderName);

                            TextView layoutTextOffer2 = new TextView(orders.this);
                            layoutTextOffer2.setTextSize(12);
                            layoutTextOffer2.setTextColor(Color.parseColor("#515151"));
                            // A price of "0" is shown as "no budget"; any other value is shown
                            // with the rouble suffix.
                            if(OrderPrice.equals("0")) {
                                layoutTextOffer2.setText("Бюджет не указан.");
                            } else {
                                layoutTextOffer2.setText("Бюджет: "+OrderPrice+" руб. (условный)");
                            }

                            TextView layoutTextOffer3 = new TextView(orders.this);
                            layoutTextOffer3.setTextColor(Color.parseColor("#a2a2a2"));
                            layoutTextOffer3.setTextSize(12);

                            String LocMarg = "";

                            // order_city indexes CityNames through the shared numbering. The line
                            // is cut when longer than 35 characters to its first 33 plus "..",
                            // e.g. a 40-character line becomes 35.
                            LocMarg = OrderTime + ", " + CityNames.get(OrderCity);

                            if(LocMarg.length() > 35) {
                                LocMarg = LocMarg.substring(0,33)+"..";
                            }

                            layoutTextOffer3.setText(LocMarg);

                            ImageView layoutPhotoOffer = new ImageView(orders.this);

                            // The thumbnail's view id is its row position on this page, e.g. the
                            // third row gets id 2, and the id and photo name are stored at that
                            // same position for the handler. An empty photo name is stored as "0".
                            layoutPhotoOffer.setId(selNumPostLoad);
                            ArrIDPost[selNumPostLoad] = layoutPhotoOffer.getId();

                            if(OrderImg.equals("")) {
                                ArrPostContLoad[selNumPostLoad] = "0";
                            } else {
                                ArrPostContLoad[selNumPostLoad] = OrderImg;
                            }

                            selNumPostLoad++;

                            MaxselNumLoad++;

                            layoutMainOffer.addView(layoutPhotoOffer);

                            layoutTextOffer.addView(layoutTextOffer1);

                            layoutTextOffer.addView(layoutTextOffer2);

                            layoutTextOffer.addView(layoutTextOffer3);

                            layoutMainOffer.addView(layoutTextOffer);
                            layoutOfferCont.addView(layoutMainOffer);
                            layoutOfferCont2.addView(layoutOfferCont);


                            ViewGroup.LayoutParams params2 = layoutOfferCont.getLayoutParams();
                            params2.width =  ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutOfferCont.setLayoutParams(params2);

                            ViewGroup.MarginLayoutParams MargParams1 = (ViewGroup.MarginLayoutParams) layoutOfferCont.getLayoutParams();
                            int MargValue1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            int MargValue2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            // Only the last row gets a bottom margin, and only when no further
                            // page follows; while more pages exist, the first row of the next page
                            // supplies the gap with its top margin.
                            if(HaveMoreOrders==false && i+1==CountOrders) {
                                MargParams1.setMargins(0, MargValue1, 0, MargValue1);
                            } else {
                                MargParams1.setMargins(0, MargValue1, 0, 0);
                            }
                            layoutOfferCont.setLayoutParams(MargParams1);


                            ViewGroup.LayoutParams MargParams2 = (ViewGroup.LayoutParams) layoutMainOffer.getLayoutParams();
                            MargParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutMainOffer.setLayoutParams(MargParams2);

                            ViewGroup.LayoutParams params3 = layoutPhotoOffer.getLayoutParams();
                            // 65 dp square thumbnail with 10 dp margins left, top and bottom.
                            params3.height = params3.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            layoutPhotoOffer.setLayoutParams(params3);

                            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) layoutPhotoOffer.getLayoutParams();
                            int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            MargParams.setMargins(MargValue, MargValue, 0, MargValue);
                            layoutPhotoOffer.setLayoutParams(MargParams);


                            ViewGroup.LayoutParams MargParams3 = (ViewGroup.LayoutParams) layoutTextOffer.getLayoutParams();
                            MargParams3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutTextOffer.setLayoutParams(MargParams3);

                            ViewGroup.MarginLayoutParams MargParams4 = (ViewGroup.MarginLayoutParams) layoutTextOffer1.getLayoutParams();
                            int MargValue4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            int MargValue5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            MargParams4.setMargins(MargValue5, MargValue4, MargValue5, 0);
                            layoutTextOffer1.setLayoutParams(MargParams4);

                            ViewGroup.MarginLayoutParams MargParams5 = (ViewGroup.MarginLayoutParams) layoutTextOffer2.getLayoutParams();
                            int MargValue6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            MargParams5.setMargins(MargValue6, (MargValue6 / 2), MargValue6, 0);
                            layoutTextOffer2.setLayoutParams(MargParams5);

                            ViewGroup.MarginLayoutParams MargParams6 = (ViewGroup.MarginLayoutParams) layoutTextOffer3.getLayoutParams();
                            int MargValue7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            MargParams6.setMargins(MargValue7, (MargValue7 / 2), MargValue7, MargValue7);
                            layoutTextOffer3.setLayoutParams(MargParams6);
                        }

                        // Loading is released again and the rows are attached in one container
                        // before the spinner is removed.
                        CheckLoadOrders = true;

                        OrdersContPage.addView(layoutOfferCont2);
                        OrdersContPage.removeView(LoadProgress);

                        // Posted rather than run inline, so the image loads start after this
                        // method has returned and the rows are in the view tree.
                        myHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A failed request (null reply) removes the spinner and releases loading;
                // HaveMoreOrders stays false, so scrolling requests nothing.
                OrdersContPage.removeView(LoadProgress);
                CheckLoadOrders = true;
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the next page from loadorders.php and appends it below the rows already shown.
     * onPreExecute claims the page by clearing HaveMoreOrders and incrementing PostsPageNow, and a
     * failed request undoes both, so the next scroll retries the same page.
     */
    class ScrollLoadOrders extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(orders.this);

        int OrderCity = 0;
        int OrderSpec = 0;
        int OrderSort = 0;
        int OrderStatus = 1;
        String SearchText = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OrdersContPage.addView(LoadProgress);

            HaveMoreOrders = false;
            // Incremented before the request, so pagenum is 2 for the first scroll load after page
            // 1.
            PostsPageNow++;

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MargParams.setMargins(0, MargValue, 0, MargValue);
            LoadProgress.setLayoutParams(MargParams);

            // Scrolls down so the spinner just appended at the bottom of the list is visible.
            ScrollOrders.fullScroll(View.FOCUS_DOWN);

            MyUserID = uInfo.getInt("UserID", 0);

            OrderCity = uInfo.getInt("SrchOrderCity", 0);
            OrderSpec = uInfo.getInt("SrchOrderSpec", 0);
            OrderSort = uInfo.getInt("SrchOrderSort", 0);
            SearchText = uInfo.getString("SrchOrderText", "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                TimeUnit.SECONDS.sleep(1);

                String URL = SettingsController.linkServer + "api/AndroidAPI/orders/loadorders.php";

                // Same fields as LoadOrders plus pagenum, sent to a separate endpoint.
                String data = "myid="+MyUserID+"&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&ordercity=" + Integer.toString(OrderCity)+"&orderspec=" + Integer.toString(OrderSpec)+"&ordersort=" + Integer.toString(OrderSort)+"&orderstatus=" + Integer.toString(OrderStatus)+"&searchtext=" + URLEncoder.encode(SearchText, "UTF-8")+"&pagenum=" + PostsPageNow;

                int responseCode;
                URL url = new URL(URL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                ucon.getOutputStream().write(data.getBytes("UTF-8"));
                ucon.connect();

                responseCode = ucon.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == 200) {
                    InputStream is = ucon.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
                ucon.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Pairs view ids with array slots for the page just added: i runs over the ids of this
         * page and k over the slots from 0. E.g. after a 30-row first page, a 30-row second page
         * has MaxselNumLoad 60 and selNumPostLoad 30, so i goes 30 to 59 while k goes 0 to 29, and
         * ArrIDPost[k] holds id 30 plus k.
         */
        Handler myHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 0) {
                    if (MaxselNumLoad > 0) {
                        for (int i = MaxselNumLoad-selNumPostLoad, k=0; i<MaxselNumLoad; i++, k++) {
                            ImageView postimg = (ImageView) findViewById(ArrIDPost[k]);
                            if (postimg != null) {
                                if (ArrPostContLoad[k].equals("0")) {
                                    postimg.setBackgroundResource(R.drawable.nophotosmall);
                                } else {
                                    Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[k]).placeholder(R.drawable.nophotosmall).into(postimg);
                                }
                            }
                        }
                    }
                }
            }
        };

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (resultString != null) {
                // A "0" or "1" reply only removes the spinner; CheckLoadOrders and HaveMoreOrders
                // both stay false, so scrolling starts no further loads until a filter change or a
                // restart resets the list.
                if (resultString.equals("0")) {
                    OrdersContPage.removeView(LoadProgress);
                } else if (resultString.equals("1")) {
                    OrdersContPage.removeView(LoadProgress);
                } else if (resultString.equals("2")) {
                    finish();
                    startActivity(getIntent());
                } else {
                    try {
                        JSONObject json = new JSONObject(resultString);
                        int CountOrders = json.length();

                        // Only the per-page arrays and selNumPostLoad are reset; MaxselNumLoad
                        // keeps counting across pages and supplies the next view id.
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        ArrPostContLoad = new String[60];
                        ArrIDPost = new int[60];

                        // 31 entries mean that another page is available
                        if(CountOrders==31) {
                            CountOrders = 30;
                            HaveMoreOrders = true;
                        }

                        LinearLayout layoutOfferCont2 = new LinearLayout(orders.this);
                        layoutOfferCont2.setOrientation(LinearLayout.VERTICAL);

                        for(int i = 0; i < CountOrders; i++) {
                            JSONObject json_order = new JSONObject(json.getString("Order"+i));
                            int OrderID = json_order.getInt("order_id");
                            json_order.getString("user_name");
                            String OrderName = json_order.getString("order_name");
                            String OrderImg = json_order.getString("user_photo");
                            int UserID = json_order.getInt("user_id");
                            String OrderPrice = json_order.getString("order_price");
                            int OrderCity = json_order.getInt("order_city");
                            String OrderTime = json_order.getString("OrderDate");


                            // Внешний слой информации

                            LinearLayout layoutOfferCont = new LinearLayout(orders.this);
                            layoutOfferCont.setBackgroundColor(Color.parseColor("#d8e3f0"));
                            layoutOfferCont.setOrientation(LinearLayout.HORIZONTAL);

                            // Начальный слой информации

                            LinearLayout layoutMainOffer = new LinearLayout(orders.this);
                            layoutMainOffer.setBackgroundColor(Color.rgb(255,255,255));
                            layoutMainOffer.setOrientation(LinearLayout.HORIZONTAL);
                            layoutMainOffer.setGravity(Gravity.TOP);
                            final int finalOrderID = OrderID;
                            final int finalUserID = UserID;
                            layoutMainOffer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent fullorder= new Intent(orders.this,FullOrder.class);
                                    fullorder.putExtra("SelectOrder", finalOrderID);
                                    fullorder.putExtra("OrderUserID", finalUserID);
                                    startActivity(fullorder);
                                }
                            });

                            // Слой текста

                            LinearLayout layoutTextOffer = new LinearLayout(orders.this);
                            layoutTextOffer.setOrientation(LinearLayout.VERTICAL);

                            // 1 поле

                            TextView layoutTextOffer1 = new TextView(orders.this);
                            layoutTextOffer1.setTextColor(Color.parseColor("#206fae"));
                            layoutTextOffer1.setTextSize(15);
                            layoutTextOffer1.setText(OrderName);

                            // 2 поле

                            TextView layoutTextOffer2 = new TextView(orders.this);
                            layoutTextOffer2.setTextSize(12);
                            layoutTextOffer2.setTextColor(Color.parseColor("#515151"));
                            if(OrderPrice.equals("0")) {
                                layoutTextOffer2.setText("Бюджет не указан.");
                            } else {
                                layoutTextOffer2.setText("Бюджет: "+OrderPrice+" руб. (условный)");
                            }

                            // 3 поле

                            TextView layoutTextOffer3 = new TextView(orders.this);
                            layoutTextOffer3.setTextColor(Color.parseColor("#a2a2a2"));
                            layoutTextOffer3.setTextSize(12);

                            String LocMarg = "";

                            // Same city lookup and 35-character cut as in LoadOrders.
                            LocMarg = OrderTime + ", " + CityNames.get(OrderCity);

                            if(LocMarg.length() > 35) {
                                LocMarg = LocMarg.substring(0,33)+"..";
                            }

                            layoutTextOffer3.setText(LocMarg);

                            // разбираемся с фотографией

                            ImageView layoutPhotoOffer = new ImageView(orders.this);

                            // Ids continue from the running total, e.g. the first row of page 2
                            // after a 30-row page gets id 30, so they do not collide with the ids
                            // of earlier pages; the arrays are still indexed from 0 within this
                            // page.
                            layoutPhotoOffer.setId(MaxselNumLoad);
                            ArrIDPost[selNumPostLoad] = layoutPhotoOffer.getId();

                            if(OrderImg.equals("")) {
                                ArrPostContLoad[selNumPostLoad] = "0";
                            } else {
                                ArrPostContLoad[selNumPostLoad] = OrderImg;
                            }

                            selNumPostLoad++;
                            MaxselNumLoad++;

                            layoutMainOffer.addView(layoutPhotoOffer);

                            layoutTextOffer.addView(layoutTextOffer1);

                            layoutTextOffer.addView(layoutTextOffer2);

                            layoutTextOffer.addView(layoutTextOffer3);

                            layoutMainOffer.addView(layoutTextOffer);
                            layoutOfferCont.addView(layoutMainOffer);
                            layoutOfferCont2.addView(layoutOfferCont);


                            ViewGroup.LayoutParams params2 = layoutOfferCont.getLayoutParams();
                            params2.width =  ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutOfferCont.setLayoutParams(params2);

                            ViewGroup.MarginLayoutParams MargParams1 = (ViewGroup.MarginLayoutParams) layoutOfferCont.getLayoutParams();
                            int MargValue1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            int MargValue2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            if(HaveMoreOrders==false && i+1==CountOrders) {
                                MargParams1.setMargins(0, MargValue1, 0, MargValue1);
                            } else {
                                MargParams1.setMargins(0, MargValue1, 0, 0);
                            }
                            layoutOfferCont.setLayoutParams(MargParams1);


                            ViewGroup.LayoutParams MargParams2 = (ViewGroup.LayoutParams) layoutMainOffer.getLayoutParams();
                            MargParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutMainOffer.setLayoutParams(MargParams2);

                            ViewGroup.LayoutParams params3 = layoutPhotoOffer.getLayoutParams();
                            params3.height = params3.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            layoutPhotoOffer.setLayoutParams(params3);

                            ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) layoutPhotoOffer.getLayoutParams();
                            int MargValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            MargParams.setMargins(MargValue, MargValue, 0, MargValue);
                            layoutPhotoOffer.setLayoutParams(MargParams);


                            ViewGroup.LayoutParams MargParams3 = (ViewGroup.LayoutParams) layoutTextOffer.getLayoutParams();
                            MargParams3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutTextOffer.setLayoutParams(MargParams3);

                            ViewGroup.MarginLayoutParams MargParams4 = (ViewGroup.MarginLayoutParams) layoutTextOffer1.getLayoutParams();
                            int MargValue4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            int MargValue5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            MargParams4.setMargins(MargValue5, MargValue4, MargValue5, 0);
                            layoutTextOffer1.setLayoutParams(MargParams4);

                            ViewGroup.MarginLayoutParams MargParams5 = (ViewGroup.MarginLayoutParams) layoutTextOffer2.getLayoutParams();
                            int MargValue6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            MargParams5.setMargins(MargValue6, (MargValue6 / 2), MargValue6, 0);
                            layoutTextOffer2.setLayoutParams(MargParams5);

                            ViewGroup.MarginLayoutParams MargParams6 = (ViewGroup.MarginLayoutParams) layoutTextOffer3.getLayoutParams();
                            int MargValue7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            MargParams6.setMargins(MargValue7, (MargValue7 / 2), MargValue7, MargValue7);
                            layoutTextOffer3.setLayoutParams(MargParams6);
                        }

                        // The new page's rows are attached as one block under the earlier pages
                        // before the spinner is removed.
                        CheckLoadOrders = true;

                        OrdersContPage.addView(layoutOfferCont2);
                        OrdersContPage.removeView(LoadProgress);

                        myHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A failed request takes the page back and restores both flags, so the next scroll
                // to the bottom requests the same page again.
                OrdersContPage.removeView(LoadProgress);
                PostsPageNow--;
                HaveMoreOrders = true;
                CheckLoadOrders = true;
            }
        }
    }

    /**
     * Creates the order (OrderPageType 1) from the copied form fields. A positive numeric reply is
     * the new order id: the draft is cleared and a dialog offers to pick an image or skip to the
     * order's page. A "0", non-positive or non-numeric reply shows an error; a failed request
     * writes the fields back as the draft so the form reopens filled.
     */
    class SendNewOrder extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * Modal progress dialog shown during the request and dismissed at the start of
         * onPostExecute on every path.
         */
        ProgressDialog LoadProgress = new ProgressDialog(orders.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                String URL = SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php";

                // NewOrderPrice is appended as typed; the form's isNumeric check limited it to
                // digits or empty before this point.
                String data = "myid="+MyUserID+"&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&OrderName=" + URLEncoder.encode(NewOrderName, "UTF-8")+"&OrderText=" + URLEncoder.encode(NewOrderText, "UTF-8")+"&OrderCity=" + Integer.toString(NewOrderCity)+"&OrderSpec=" + Integer.toString(NewOrderSpec)+"&OrderPrice=" + NewOrderPrice+"&OrderPageType=" + Integer.toString(1);

                int responseCode;
                URL url = new URL(URL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                ucon.getOutputStream().write(data.getBytes("UTF-8"));
                ucon.connect();

                responseCode = ucon.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == 200) {
                    InputStream is = ucon.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
                ucon.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            LoadProgress.dismiss();

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // parseInt throws for a non-numeric reply, which ends in the catch with
                        // the error toast.
                        NewOrderID = Integer.parseInt(resultString);
                        if(NewOrderID > 0) {
                            // The draft is cleared only after a successful creation, so the next
                            // new-order form opens empty.
                            SharedPreferences.Editor ed = uInfo.edit();
                            ed.putString("NewOrderName", "");
                            ed.putString("NewOrderText", "");
                            ed.putInt("NewOrderCity", 0);
                            ed.putInt("NewOrderSpec", 0);
                            ed.putString("NewOrderPrice", "");
                            ed.apply();

                            AlertDialog.Builder alert = new AlertDialog.Builder(orders.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                            alert.setTitle("Добавление изображения");

                            ScrollView scroll = new ScrollView(orders.this);

                            LinearLayout lila = new LinearLayout(orders.this);
                            lila.setOrientation(LinearLayout.VERTICAL);

                            Button Button1 = new Button(orders.this);
                            Button1.setText("Загрузить");
                            Button1.setTextColor(Color.parseColor("#ffffff"));
                            Button1.setBackgroundColor(Color.parseColor("#448cc4"));
                            Button1.setGravity(Gravity.CENTER);

                            Button Button2 = new Button(orders.this);
                            Button2.setText("Пропустить");
                            Button2.setTextColor(Color.parseColor("#4b585b"));
                            Button2.setBackgroundColor(Color.parseColor("#eff4f9"));
                            Button2.setGravity(Gravity.CENTER);

                            lila.addView(Button1);
                            lila.addView(Button2);

                            scroll.addView(lila);

                            alert.setView(scroll);

                            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            int padding3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                            ViewGroup.MarginLayoutParams MargParams6 = (ViewGroup.MarginLayoutParams) Button1.getLayoutParams();
                            MargParams6.setMargins(padding3, padding, padding3, 0);
                            Button1.setLayoutParams(MargParams6);

                            ViewGroup.MarginLayoutParams MargParams7 = (ViewGroup.MarginLayoutParams) Button2.getLayoutParams();
                            MargParams7.setMargins(padding3, padding, padding3, padding2);
                            Button2.setLayoutParams(MargParams7);

                            AlertDialog alertShow = alert.show();

                            // Clears the bitmap and opens the gallery with request code 1; the
                            // pick is handled in onActivityResult, which starts SendNewPhotoReq
                            // for NewOrderID.
                            Button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertShow.dismiss();
                                    thumbnailBitmap = null;

                                    if (thumbnailBitmap == null) {
                                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, 1);
                                    }
                                }
                            });

                            // Skip opens the new order's page with the signed-in user as its
                            // owner.
                            Button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertShow.dismiss();

                                    Intent vieworder = new Intent(orders.this, FullOrder.class);
                                    vieworder.putExtra("SelectOrder", NewOrderID);
                                    vieworder.putExtra("OrderUserID", MyUserID);
                                    startActivity(vieworder);
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                SharedPreferences.Editor ed = uInfo.edit();
                ed.putString("NewOrderName", NewOrderName);
                ed.putString("NewOrderText", NewOrderText);
                ed.putInt("NewOrderCity", NewOrderCity);
                ed.putInt("NewOrderSpec", NewOrderSpec);
                ed.putString("NewOrderPrice", NewOrderPrice);
                ed.apply();
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts an edit to the same endpoint as creation, carrying NewOrderID, the order fields kept
     * since creation, DelPhotoID and SendTypeReq as OrderPageType. Success with type 5 reloads the
     * photo list, any other success opens the order, "0" shows an error, and a failed request only
     * closes the progress dialog.
     */
    class ReqEditOrder extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(orders.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                String URL = SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php";

                String data = "myid="+MyUserID+"&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&OrderID=" + Integer.toString(NewOrderID)+"&OrderName=" + URLEncoder.encode(NewOrderName, "UTF-8")+"&OrderText=" + URLEncoder.encode(NewOrderText, "UTF-8")+"&OrderCity=" + Integer.toString(NewOrderCity)+"&OrderSpec=" + Integer.toString(NewOrderSpec)+"&OrderPrice=" + NewOrderPrice+"&PhotoID=" + DelPhotoID+"&OrderPageType=" + Integer.toString(SendTypeReq);

                int responseCode;
                URL url = new URL(URL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                ucon.getOutputStream().write(data.getBytes("UTF-8"));
                ucon.connect();

                responseCode = ucon.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == 200) {
                    InputStream is = ucon.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
                ucon.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            LoadProgress.dismiss();

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else {
                    // Type 5 is the photo deletion from the LoadPhotos dialog; reloading shows the
                    // list without the deleted photo.
                    if(SendTypeReq==5) {
                        new LoadPhotos().execute();
                    } else {
                        Intent vieworder = new Intent(orders.this, FullOrder.class);
                        vieworder.putExtra("SelectOrder", NewOrderID);
                        vieworder.putExtra("OrderUserID", MyUserID);
                        startActivity(vieworder);
                    }
                }
            }
        }
    }

    /**
     * Fetches the photos of NewOrderID and shows a dialog listing each with a delete link, plus
     * upload and continue buttons while fewer than five photos exist, or only a continue button at
     * five. A "0" reply or malformed JSON opens the order page instead; "2" restarts the activity.
     */
    class LoadPhotos extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(orders.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                String URL = SettingsController.linkServer + "api/AndroidAPI/orders/loadphotos.php";

                String data = "myid="+MyUserID+"&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&OrderID=" + Integer.toString(NewOrderID);

                int responseCode;
                URL url = new URL(URL);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                ucon.getOutputStream().write(data.getBytes("UTF-8"));
                ucon.connect();

                responseCode = ucon.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == 200) {
                    InputStream is = ucon.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    is.close();

                    byte[] byteArray = baos.toByteArray();
                    resultString = new String(byteArray, "UTF-8");
                }
                ucon.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            LoadProgress.dismiss();

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();

                    Intent vieworder = new Intent(orders.this, FullOrder.class);
                    vieworder.putExtra("SelectOrder", NewOrderID);
                    vieworder.putExtra("OrderUserID", MyUserID);
                    startActivity(vieworder);
                } else if (resultString.equals("2")) {
                    finish();
                    startActivity(getIntent());
                } else {
                    try {
                        // Five slots, matching the limit of five photos per order that the buttons
                        // below apply.
                        int PhotoID[] = new int[5];
                        String PhotoCont[] = new String[5];
                        int CountPhotos = 0;

                        if(resultString.equals("1")) {
                            // the order has no photos yet
                        } else {
                            JSONObject json = new JSONObject(resultString);
                            // Entries are Photo0, Photo1 and so on; each is a JSON string parsed
                            // again for PhotoCont, the file name under photos/, and PhotoID, the
                            // id sent on deletion.
                            for(int i = 0; i < json.length(); i++) {
                                JSONObject json_photos = new JSONObject(json.getString("Photo" + i));
                                PhotoCont[i] = json_photos.getString("PhotoCont");
                                PhotoID[i] = json_photos.getInt("PhotoID");
                                CountPhotos++;
                            }
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(orders.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        alert.setTitle("Управление фотографиями");

                        ScrollView scroll = new ScrollView(orders.this);

                        LinearLayout lila = new LinearLayout(orders.this);
                        lila.setOrientation(LinearLayout.VERTICAL);

                        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int padding3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                        int padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                        if (CountPhotos>0) {
                            for(int i = 0; i < CountPhotos; i++) {
                                LinearLayout layoutlinear = new LinearLayout(orders.this);
                                layoutlinear.setOrientation(LinearLayout.HORIZONTAL);
                                layoutlinear.setGravity(Gravity.CENTER_VERTICAL);

                                ImageView photoview = new ImageView(orders.this);
                                photoview.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                // 40 dp square preview cropped to fill, with 10 dp side margins
                                // and the delete link beside it.
                                Picasso.get().load(SettingsController.linkServer + "photos/" + PhotoCont[i]).placeholder(R.drawable.nophotosmall).into(photoview);

                                TextView delete = new TextView(orders.this);
                                delete.setTextColor(Color.parseColor("#206fae"));
                                delete.setTextSize(14);
                                delete.setGravity(Gravity.CENTER_VERTICAL);
                                delete.setText("Удалить");


                                // The loop index is copied to a final local because the listener
                                // class can only capture effectively final variables; each link
                                // deletes the photo of its own row.
                                final int finalI = i;
                                delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (isOnline() == false) {
                                            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Closes the list through the field, then sends a
                                            // type-5 edit whose success calls LoadPhotos again, so
                                            // the dialog reappears without the deleted photo.
                                            alertShowphotolist.dismiss();
                                            SendTypeReq = 5;
                                            DelPhotoID = PhotoID[finalI];

                                            new ReqEditOrder().execute();
                                        }
                                    }
                                });


                                layoutlinear.addView(photoview);

                                layoutlinear.addView(delete);

                                lila.addView(layoutlinear);

                                ViewGroup.LayoutParams params = layoutlinear.getLayoutParams();
                                params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutlinear.setLayoutParams(params);

                                ViewGroup.MarginLayoutParams MargParams = (ViewGroup.MarginLayoutParams) layoutlinear.getLayoutParams();
                                MargParams.setMargins(0, padding2, padding3, 0);
                                layoutlinear.setLayoutParams(MargParams);

                                ViewGroup.LayoutParams params2 = photoview.getLayoutParams();
                                params2.height = params2.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                                photoview.setLayoutParams(params2);

                                ViewGroup.MarginLayoutParams MargParams2 = (ViewGroup.MarginLayoutParams) photoview.getLayoutParams();
                                MargParams2.setMargins(padding3, 0, padding3, 0);
                                photoview.setLayoutParams(MargParams2);

                                ViewGroup.MarginLayoutParams MargParams3 = (ViewGroup.MarginLayoutParams) delete.getLayoutParams();
                                MargParams3.setMargins(0, 0, 0, 0);
                                delete.setLayoutParams(MargParams3);
                            }
                        }

                        // Below five photos another upload is offered; at five only Continue is
                        // shown.
                        if(CountPhotos < 5) {
                            Button Button1 = new Button(orders.this);
                            Button1.setText("Загрузить изображение");
                            Button1.setTextColor(Color.parseColor("#ffffff"));
                            Button1.setBackgroundColor(Color.parseColor("#448cc4"));
                            Button1.setGravity(Gravity.CENTER);

                            Button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isOnline() == false) {
                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Clears the image state before opening the gallery; the
                                        // pick returns in onActivityResult with code 1 and, when
                                        // decoded, goes to SendNewPhotoReq, which reopens this
                                        // list on success.
                                        alertShowphotolist.dismiss();
                                        thumbnailBitmap = null;
                                        imgCamFile = null;
                                        selectedImage = null;
                                        if (thumbnailBitmap == null) {
                                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(intent, 1);
                                        }
                                    }
                                }
                            });

                            Button Button2 = new Button(orders.this);
                            Button2.setText("Продолжить");
                            Button2.setTextColor(Color.parseColor("#4b585b"));
                            Button2.setBackgroundColor(Color.parseColor("#eff4f9"));
                            Button2.setGravity(Gravity.CENTER);

                            Button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertShowphotolist.dismiss();

                                    Intent vieworder = new Intent(orders.this, FullOrder.class);
                                    vieworder.putExtra("SelectOrder", NewOrderID);
                                    vieworder.putExtra("OrderUserID", MyUserID);
                                    startActivity(vieworder);
                                }
                            });

                            lila.addView(Button1);
                            lila.addView(Button2);

                            ViewGroup.MarginLayoutParams MargParams6 = (ViewGroup.MarginLayoutParams) Button1.getLayoutParams();
                            MargParams6.setMargins(padding3, padding2, padding3, padding2);
                            Button1.setLayoutParams(MargParams6);

                            ViewGroup.MarginLayoutParams MargParams7 = (ViewGroup.MarginLayoutParams) Button2.getLayoutParams();
                            MargParams7.setMargins(padding3, 0, padding3, padding2);
                            Button2.setLayoutParams(MargParams7);
                        } else {
                            // At five photos Continue becomes the primary blue button.
                            Button Button2 = new Button(orders.this);
                            Button2.setText("Продолжить");
                            Button2.setTextColor(Color.parseColor("#ffffff"));
                            Button2.setBackgroundColor(Color.parseColor("#448cc4"));
                            Button2.setGravity(Gravity.CENTER);

                            Button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertShowphotolist.dismiss();

                                    Intent vieworder = new Intent(orders.this, FullOrder.class);
                                    vieworder.putExtra("SelectOrder", NewOrderID);
                                    vieworder.putExtra("OrderUserID", MyUserID);
                                    startActivity(vieworder);
                                }
                            });

                            lila.addView(Button2);

                            ViewGroup.MarginLayoutParams MargParams7 = (ViewGroup.MarginLayoutParams) Button2.getLayoutParams();
                            MargParams7.setMargins(padding3, 0, padding3, padding2);
                            Button2.setLayoutParams(MargParams7);
                        }

                        scroll.addView(lila);

                        alert.setView(scroll);

                        // Assigned before any listener above can run, since clicks arrive only
                        // once the dialog is on screen.
                        alertShowphotolist = alert.show();
                    } catch(JSONException e) {
                        // Malformed photo data still leads to the order page after the error
                        // toast.
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();

                        Intent vieworder = new Intent(orders.this, FullOrder.class);
                        vieworder.putExtra("SelectOrder", NewOrderID);
                        vieworder.putExtra("OrderUserID", MyUserID);
                        startActivity(vieworder);
                    }
                }
            }
        }
    }

    /**
     * Uploads thumbnailBitmap for NewOrderID as a multipart POST with OrderPageType 2, after
     * scaling it down and writing it as a JPEG in the app's private files directory. A reply other
     * than "0" reopens the photo list; "0" or a failed request shows an error and opens the order
     * page.
     */
    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(orders.this);
        int myProgress = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                HttpRequest maprequest = HttpRequest
                        .post(SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php")
                        .accept("multipart/form-data");


                // Id, password, request type and order id go as plain form parts ahead of the
                // file.
                maprequest.part("myid",MyUserID);
                maprequest.part("mypass",uInfo.getString("UserPass", ""));
                maprequest.part("OrderPageType",2);
                maprequest.part("OrderID",NewOrderID);


                // Landscape images are limited first by width to 1280 px, then by height to 1024
                // px; portrait and square ones first by height to 1024 px, then by width to 1280
                // px.
                int max_photo_size = 1280;
                int min_photo_size = 1024;

                int bit_width = thumbnailBitmap.getWidth();
                int bit_height = thumbnailBitmap.getHeight();
                int new_width= 0;
                int new_heigth = 0;

                // Each branch keeps the aspect ratio with integer division, e.g. 4000x3000 becomes
                // 1280x960, 3000x4000 becomes 768x1024, 1200x1100 becomes 1117x1024, and 800x600
                // stays as it is.
                if(bit_width>bit_height) {
                    if(bit_width > max_photo_size) {
                        new_heigth = bit_height*max_photo_size/bit_width;
                        new_width = max_photo_size;
                    } else if (bit_height > min_photo_size) {
                        new_width = bit_width*min_photo_size/bit_height;
                        new_heigth = min_photo_size;
                    } else {
                        new_width = bit_width;
                        new_heigth = bit_height;
                    }
                } else {
                    if(bit_height > min_photo_size) {
                        new_width = bit_width*min_photo_size/bit_height;
                        new_heigth = min_photo_size;
                    } else if (bit_width > max_photo_size) {
                        new_heigth = bit_height*max_photo_size/bit_width;
                        new_width = max_photo_size;
                    } else {
                        new_width = bit_width;
                        new_heigth = bit_height;
                    }
                }


                // Scaled without bilinear filtering; if the size is unchanged the source bitmap
                // may be reused.
                Bitmap thumnail = Bitmap.createScaledBitmap(thumbnailBitmap, new_width, new_heigth, false);

                // Every upload uses the same file name in the app's files directory; createNewFile
                // does nothing when the file already exists, and FileOutputStream then overwrites
                // it.
                String filename = "reservicytmp.jpg";

                String appPath = getFilesDir() + File.separator + filename;

                File photofile = new File(appPath);

                photofile.createNewFile();

                try{
                    OutputStream fOut = new FileOutputStream(photofile);

                    // JPEG at quality 100, i.e. the least compression Bitmap.compress offers for
                    // this format.
                    thumnail.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                    fOut.flush();
                    fOut.close();
                }
                catch (Exception e)
                {

                }

                // In this library part() copies the file into the request body as it is called, so
                // the temporary file can be deleted right after.
                maprequest.part("file", "temp.jpg", photofile);

                if(photofile.exists()) photofile.delete();

                myProgress++;
                publishProgress(myProgress);

                // code() finishes sending the request and returns the HTTP status; only a 200 body
                // is kept as resultString.
                if(maprequest.code()==200) {
                    resultString = maprequest.body();
                }
            } catch(Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            LoadProgress.dismiss();

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    Intent vieworder = new Intent(orders.this, FullOrder.class);
                    vieworder.putExtra("SelectOrder", NewOrderID);
                    vieworder.putExtra("OrderUserID", MyUserID);
                    startActivity(vieworder);
                } else {
                    new LoadPhotos().execute();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                Intent vieworder = new Intent(orders.this, FullOrder.class);
                vieworder.putExtra("SelectOrder", NewOrderID);
                vieworder.putExtra("OrderUserID", MyUserID);
                startActivity(vieworder);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Whatever value is published, the message jumps from 0% to a fixed 90% once the file
            // part has been written.
            LoadProgress.setMessage("Загрузка: 90%");
        }
    }
}
