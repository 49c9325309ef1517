/*
 * Runs the sign-up screen: it builds a form with account-type and city spinners, fills the
 * navigation drawer header from the "UserInfo" preferences, and posts the form to the server's
 * registration endpoint. On creation it either shows the cached city list from
 * SettingsController.getCityListOld() right away when offline, or runs CheckVersion when online.
 * CheckVersion posts the app version and, depending on the reply, opens an update screen, wipes
 * the stored session, or appends server-supplied cities before attaching the city adapter.
 * DoSendReg checks the selections and starts SendRegData, which reads the form on the UI thread,
 * posts it in the background and turns the reply into a toast or a move to the sign-in screen. The
 * CheckStartLoadCont flag, shared by DoSendReg and SendRegData, keeps at most one registration
 * request running.
 */
package ru.bravidor;

import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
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

public class reg extends AppCompatActivity {
    /**
     * Instance used for linkServer in the policy and rules links and for getVersion() and
     * linkServer in both background tasks.
     */
    SettingsController SettingsModel;
    EditText FormForUserName, FormForName, FormForEmail, FormForPhone, FormForPass;
    Spinner SpinUserType, SpinUserCity;
    CheckBox AgreeTrue;
    /**
     * Items of the city spinner. Index 0 is a prompt, and the selected position itself is sent as
     * usercity, so the order in which entries are appended here and in CheckVersion fixes which
     * number each city is sent as.
     */
    List<String> CityNames;
    /**
     * True while no registration request is running. DoSendReg sets it false before starting
     * SendRegData, and SendRegData.onPostExecute sets it back, so taps during a request are
     * ignored.
     */
    boolean CheckStartLoadCont = true;
    public static final String APP_PREFERENCES = "UserInfo";
    /**
     * Private preferences holding the session (UserID, UserType, nick, photo, unread counters)
     * read to decide signed-in state and fill the drawer header.
     */
    private SharedPreferences uInfo;
    DrawerLayout drawer;
    View headerview;
    /**
     * 0 means signed out; any positive stored UserID means signed in, and most header logic
     * branches on this value.
     */
    int MyUserID = 0;
    int UserType = 0;
    NavigationView navigationView;
    Toolbar toolbar;
    /**
     * Builds the form and drawer in a fixed order: session ids first, since the header branches
     * below depend on MyUserID, then views, then either the offline city adapter or the
     * CheckVersion request.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg);
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();
        // A missing, zero or negative stored UserID counts as signed out, so both ids are reset to
        // 0 instead of copying the stored values.
        if ( uInfo.getInt("UserID",0) > 0 ){
            MyUserID = uInfo.getInt("UserID",0);
            UserType = uInfo.getInt("UserType",0);
        }
        else{
            MyUserID = 0;
            UserType = 0;
        }

        // A signed-in user is sent on to main, but finish() is not called, so the rest of onCreate
        // still runs and this screen stays on the back stack.
        if ( MyUserID > 0 ){
            Intent intent = new Intent( this, main.class);
            startActivity(intent);
        }

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar just installed by setSupportActionBar, and the
        // navigation click below routes the up arrow through onBackPressed so an open drawer
        // closes first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SpinUserType = (Spinner) findViewById(R.id.UserTypeSel);
        // Index 0 is a prompt, not a type. DoSendReg rejects it, and the chosen index (1 to 3) is
        // sent unchanged as usertype, so the order of these entries matters to the server.
        List<String> UserTypeNames = new ArrayList<>();
        UserTypeNames.add("Тип аккаунта");
        UserTypeNames.add("Клиент");
        UserTypeNames.add("Мастер");
        UserTypeNames.add("Сервис");
        ArrayAdapter<String> AddapterUserTypeNames = new ArrayAdapter<String>(this, R.layout.spinner, UserTypeNames);
        AddapterUserTypeNames.setDropDownViewResource(R.layout.spinneropen);
        // FormForName and FormForPhone are looked up before the listener is attached because the
        // listener changes their hints.
        FormForName = (EditText) findViewById(R.id.FormForName);
        FormForPhone = (EditText) findViewById(R.id.FormForPhone);
        SpinUserType.setAdapter(AddapterUserTypeNames);
        SpinUserType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Picks the name hint from the selection: position 3 gets its own hint, 1 or 2 the
                // plain name hint, and 0 the combined hint. Inside this callback
                // getSelectedItemPosition() equals position, so e.g. position 2 gives the plain
                // name hint.
                if (position==3){
                    FormForName.setHint("Название");
                } else if (SpinUserType.getSelectedItemPosition()>0){
                    FormForName.setHint("Имя");;
                }
                else{
                    FormForName.setHint("Имя или название");
                }
                // Positions 2 and 3 show the phone as a plain contact field, while 0 and 1 mark it
                // optional; only the hint changes, nothing here checks the phone.
                if (position>1){
                    FormForPhone.setHint("Контактный номер");
                } else{
                    FormForPhone.setHint("Контактный номер (не обязательно)");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        SpinUserCity = (Spinner) findViewById(R.id.UserCity);
        CityNames = new ArrayList<>();
        CityNames.add("Город");
        // Cached cities follow the prompt, so the first cached city is at position 1. When online,
        // CheckVersion appends more entries after these.
        CityNames.addAll(SettingsController.getCityListOld());
        FormForUserName = (EditText) findViewById(R.id.FormForUsername);
        FormForEmail = (EditText) findViewById(R.id.FormForEmail);
        FormForPass = (EditText) findViewById(R.id.FormForPass);
        AgreeTrue = (CheckBox) findViewById(R.id.AgreeTrue);
        TextView UserPol = (TextView) findViewById(R.id.UserPolic);
        UserPol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The policy and rules pages are opened in an external viewer at linkServer plus a
                // fixed path.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsModel.linkServer+"policy"));
                startActivity(browserIntent);
            }
        });
        TextView UserRul = (TextView) findViewById(R.id.UserRul);
        UserRul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsModel.linkServer+"rules"));
                startActivity(browserIntent);
            }
        });

        //Пользователь на сайте
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        headerview = navigationView.getHeaderView(0);
        // Header fill for a signed-in user. Online with UserPhotoID > 0 loads the photo through
        // Picasso with nophoto as placeholder; online without a photo leaves the layout defaults;
        // offline always shows nophoto.
        if ( MyUserID > 0 ){
            LinearLayout PhotoHeadBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhotoHead = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            if (isOnline()) {
                if ( uInfo.getInt("UserPhotoID",0)>0 ) {
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto","")).placeholder(R.drawable.nophoto).into(UserPhotoHead);
                }
            }else{
                UserPhotoHead.setImageResource(R.drawable.nophoto);
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText( uInfo.getString("UserNick","") );
            TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText( uInfo.getString("UserName","") );
        }

        //Проверка версии и загрузка городов для заказчика
        if (!isOnline()) {
            ArrayAdapter<String> CityAdapter = new ArrayAdapter<String>(this, R.layout.spinner, CityNames);
            CityAdapter.setDropDownViewResource(R.layout.spinneropen);
            SpinUserCity.setAdapter(CityAdapter);
            // Unread counters are only drawn in the offline branch here; they come from values
            // already stored under NewMessages and NewEvents.
            if ( MyUserID > 0 ) {
                if ( uInfo.getInt("NewMessages",0)>0 ) {
                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                    navmessageico.setImageResource(R.drawable.newmessage);
                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                    navmessagetext.setText("Сообщения +"+Integer.toString( uInfo.getInt("NewMessages",0) ) );
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize((float) 11);
                }
                if ( uInfo.getInt("NewEvents",0)>0 ) {
                    ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                    naveventico.setImageResource(R.drawable.newevents);
                    TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                    naveventtext.setText("Уведомления +"+Integer.toString( uInfo.getInt("NewEvents",0) ) );
                    naveventtext.setTextColor(Color.parseColor("#203f4c"));
                    naveventtext.setTextSize((float) 11);
                }
                //Верхнее меню
                GridLayout tomessages = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout toevents = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                tomessages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(reg.this, messages.class);
                        startActivity(intent);
                    }
                });

                toevents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(reg.this, events.class);
                        startActivity(intent);
                    }
                });
            }else{
                // A signed-out user gets no user bar; the null checks make this a no-op if either
                // view is absent or already removed.
                LinearLayout MainNavigBody1 = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if ( MainNavigBody1!=null && UserBarNav!=null) {
                    MainNavigBody1.removeView(UserBarNav);
                }
            }
        } else {
            // Online, CheckVersion decides the city list, the update or sign-out redirect, and may
            // also remove the user bar.
            new CheckVersion().execute();
        }
        // The header opens the user's profile when signed in, passing the id and stored nick, and
        // sign-in otherwise.
        LinearLayout usertoprofile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        usertoprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
                if ( MyUserID > 0 ) {
                    Intent intent = new Intent(reg.this, profile.class);
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick",""));
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(reg.this, signin.class);
                    startActivity(intent);
                }
            }
        });
        //Меню

        navigationView.inflateMenu(R.menu.menu_clients);
        // Each pick unchecks the first three items, which assumes menu_clients has at least three,
        // closes the drawer, clears the toolbar menu and opens the chosen screen; returning true
        // marks the event as handled.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        switch (menuItem.getItemId()) {
                            case R.id.services:
                                Intent intent = new Intent(reg.this, main.class);
                                startActivity(intent);
                                break;
                            case R.id.orders:
                                Intent intent1 = new Intent(reg.this, orders.class);
                                startActivity(intent1);
                                break;
                            case R.id.about:
                                Intent intent2 = new Intent(reg.this, about.class);
                                startActivity(intent2);
                                break;
                        }
                        return true;
                    }
                });
    }

    /**
     * True when an active network exists and is connected or connecting; getActiveNetworkInfo()
     * returns null with no network, which gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The first back press only closes an open drawer; otherwise the first three menu items are
     * unchecked before normal back handling.
     */
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else{
            navigationView.getMenu().getItem(0).setChecked(false);
            navigationView.getMenu().getItem(1).setChecked(false);
            navigationView.getMenu().getItem(2).setChecked(false);
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // The header is taken from the current navigationView before that field is looked up again
        // below.
        headerview = navigationView.getHeaderView(0);
        if ( MyUserID > 0 ) {
            // If the session was cleared meanwhile, the ids drop to 0 but the rest of this branch
            // still runs, drawing the header from the now empty stored values.
            if (uInfo.getInt("UserID", 0) > 0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            } else {
                MyUserID = 0;
                UserType = 0;
            }
            navigationView = findViewById(R.id.nav_view);
            LinearLayout PhotoHeadBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhotoHead = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // Unlike onCreate there is no online check here: the photo is requested whenever
            // UserPhotoID > 0, and nophoto is shown otherwise.
            if (uInfo.getInt("UserPhotoID", 0) > 0) {
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhotoHead);
            }else{
                UserPhotoHead.setImageResource(R.drawable.nophoto);
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText(uInfo.getString("UserNick", ""));
            TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText(uInfo.getString("UserName", ""));

            // Counters are redrawn only when positive; a zero count leaves whatever the header
            // already shows.
            if ( uInfo.getInt("NewMessages",0)>0 ) {
                ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                navmessageico.setImageResource(R.drawable.newmessage);
                TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                navmessagetext.setText("Сообщения +"+Integer.toString( uInfo.getInt("NewMessages",0) ) );
                navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                navmessagetext.setTextSize((float) 11);
            }
            if ( uInfo.getInt("NewEvents",0)>0 ) {
                ImageView naveventico = (ImageView) headerview.findViewById(R.id.naveventico);
                naveventico.setImageResource(R.drawable.newevents);
                TextView naveventtext = (TextView) headerview.findViewById(R.id.naveventtext);
                naveventtext.setText("Уведомления +"+Integer.toString( uInfo.getInt("NewEvents",0) ) );
                naveventtext.setTextColor(Color.parseColor("#203f4c"));
                naveventtext.setTextSize((float) 11);
            }
            //Верхнее меню
            GridLayout tomessages = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
            GridLayout toevents = (GridLayout) headerview.findViewById(R.id.toeventsnav);
            // The message and event shortcuts are re-bound on each restart, replacing the earlier
            // listeners.
            tomessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(reg.this, messages.class);
                    startActivity(intent);
                }
            });

            toevents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(reg.this, events.class);
                    startActivity(intent);
                }
            });
        }else{
            LinearLayout MainNavigBody1 = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
            if ( MainNavigBody1!=null && UserBarNav!=null) {
                MainNavigBody1.removeView(UserBarNav);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: connection, account type, city,
     * then the agreement box. Only when all pass is the flag cleared and SendRegData started.
     */
    public void DoSendReg(View v){
        if ( !isOnline() ){
            Toast toast = Toast.makeText(getApplicationContext(),"Нет соединения с интернетом!", Toast.LENGTH_SHORT);
            toast.show();
        } else{
            // When a request is already running the tap is ignored silently, with no toast.
            if ( CheckStartLoadCont ) {
                if (SpinUserType.getSelectedItemPosition()==0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Необходимо выбрать тип аккаунта!", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (SpinUserCity.getSelectedItemPosition() <= 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Необходимо выбрать город!", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (AgreeTrue.isChecked()) {
                    // The flag is cleared before execute() so a second tap before the task starts
                    // cannot queue a second request.
                    CheckStartLoadCont = false;
                    new SendRegData().execute();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Для регистрации необходимо согласиться с условиями пользовательского соглашения и правилами сайта!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }
    //Проверка версии и загрузка городов для заказчика
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        /**
         * Raw reply body; it stays null on any exception or non-200 status, and onPostExecute then
         * does nothing.
         */
        String resultString =null;
        int OldEvents = 0, OldMessages = 0;

        /**
         * Reads the stored counters on the UI thread before the background work starts.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }
         @Override
        protected Void doInBackground(Void... params) {
            String urlString =null;
            String params1 = null;
            // Building the URL and body can fail inside getVersion() or linkServer; on any
            // exception the task returns with resultString still null.
            try{
                urlString = SettingsModel.linkServer + "api/AndroidAPI/version.php";
                params1 = "version=" + SettingsModel.getVersion();
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Content-Length is set to the body's byte count before writing, as the server
                // reads the posted form by length.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(params1.getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                os.write(params1.getBytes("UTF-8"));
                // The body is written before getResponseCode(), which completes the request and
                // waits for the status.
                urlConnection.connect();
                int Code = urlConnection.getResponseCode();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Only a 200 reply is read; any other code leaves resultString null.
                if (Code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    // The body is copied in 8192-byte chunks until read() returns -1, then decoded
                    // as UTF-8.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    }
                    byte[] byteData = byteArrayOutputStream.toByteArray();
                    resultString = new String(byteData, "UTF-8");
                }
            }catch (Exception e){
            }finally {
                // The connection is always released, including after a swallowed exception.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        /**
         * The reply length chooses the branch: one character means a version verdict, anything
         * longer is parsed as JSON with the city list.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            if (resultString!=null) {
                // "2" opens the update screen and "0" clears the session and opens sign-in; any
                // other single character, e.g. "1", changes nothing and leaves the city spinner
                // without an adapter.
                if (resultString.length()==1){
                    //Проверка версии
                    if (this.resultString.equals("2")){
                        Intent intent = new Intent( reg.this, update.class);
                        startActivity(intent);
                    } else if (this.resultString.equals("0")) {
                        // Every session, counter and search key is reset in one apply(); note
                        // UserSpec becomes the string "0" and NewOffersComments and NewOfferCheck
                        // become 1, not 0.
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
                        // The last service-search city is kept in OldSrchServCity only when it is
                        // above 1, e.g. 5 is kept, while 0 or 1 leave the old value untouched.
                        if ( uInfo.getInt("SrchServCity",0)>1 )ed.putInt("OldSrchServCity", uInfo.getInt("SrchServCity",0));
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
                        ed.putInt("NewOffersComments", 1);
                        ed.putInt("NewOfferCheck", 1);
                        ed.putInt("NeedWriteProfile", 0);
                        ed.apply();
                        Intent intent = new Intent( reg.this, signin.class);
                        startActivity(intent);
                    }
                }else{
                    //Загрузить города
                    try {
                        // new_city_list holds a JSON array encoded as a string; an empty value or
                        // the text "null" is skipped, otherwise each entry is appended as its char
                        // and name joined by a space, after the cached cities.
                        JSONObject jsonLogin = new JSONObject(resultString);
                        JSONArray jArray = null;
                        if ( jsonLogin.has("new_city_list") ) {
                            if (!jsonLogin.getString("new_city_list").equals("")
                                    && !jsonLogin.getString("new_city_list").equals("null")
                            ) {
                                jArray = new JSONArray(jsonLogin.getString("new_city_list"));
                                if (jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject wMass = jArray.getJSONObject(i);
                                        CityNames.add(wMass.getString("char") + " " + wMass.getString("name"));
                                    }
                                }
                            }
                        }
                        // The adapter is attached even when no cities were added, so the spinner
                        // then shows only the prompt and cached entries.
                        ArrayAdapter<String> CityAdapter = new ArrayAdapter<String>(reg.this, R.layout.spinner, CityNames);
                        CityAdapter.setDropDownViewResource(R.layout.spinneropen);
                        SpinUserCity.setAdapter(CityAdapter);
                        // status 1 removes the user bar. If status is missing, getInt throws, but
                        // the adapter is already attached, so the catch below leaves it alone.
                        if ( jsonLogin.getInt("status") == 1 ) {
                            LinearLayout MainNavigBody1 = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                            if ( MainNavigBody1!=null && UserBarNav!=null) {
                                MainNavigBody1.removeView(UserBarNav);
                            }
                        }
                    } catch (JSONException e) {
                        // The catch attaches the cached list only if no adapter exists yet; e.g. a
                        // two-character non-JSON reply fails at the JSONObject constructor and
                        // lands here with the prompt and cached cities.
                        if (SpinUserCity.getAdapter() == null) {
                            ArrayAdapter<String> CityAdapter = new ArrayAdapter<String>(reg.this, R.layout.spinner, CityNames);
                            CityAdapter.setDropDownViewResource(R.layout.spinneropen);
                            SpinUserCity.setAdapter(CityAdapter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the form once: field values are copied on the UI thread, posted in the background, and
     * the reply code turned into a toast or a move to sign-in.
     */
    class SendRegData extends AsyncTask<Void, Void, Void> {
        String resultString =null;
        String UserLogin =null, UserName = null, UserEmail = null ,UserPass = null,UserPhone = null, UserCity = null, UserType = null;
        /**
         * The dialog is created with the task, which happens on the UI thread in DoSendReg, and is
         * shown in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog LoadProgress = new ProgressDialog(reg.this);

        /**
         * Views may only be read on the UI thread, so every field is copied into strings here
         * before doInBackground runs.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            UserLogin = FormForUserName.getText().toString();
            UserName = FormForName.getText().toString();
            UserEmail = FormForEmail.getText().toString();
            UserPass = FormForPass.getText().toString();
            UserPhone = FormForPhone.getText().toString();
            // City and type are sent as spinner positions, e.g. the third listed city with type
            // "Мастер" gives usercity=3 and usertype=2.
            UserCity = Integer.toString(SpinUserCity.getSelectedItemPosition());
            UserType = Integer.toString(SpinUserType.getSelectedItemPosition());
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            String urlString =null;
            String params1 = null;
            try{
                // If any URLEncoder call throws, the task returns with resultString null, which
                // onPostExecute reports as no server connection.
                urlString = SettingsModel.linkServer + "api/AndroidAPI/reg.php";
                // Form values are URL-encoded so that '&', '=' or '+' in user input cannot break the request body
                params1 = "login=" + URLEncoder.encode(UserLogin, "UTF-8") + "&pass=" + URLEncoder.encode(UserPass, "UTF-8") + "&name=" + URLEncoder.encode(UserName, "UTF-8") + "&email="+ URLEncoder.encode(UserEmail, "UTF-8") +"&usercity="+UserCity+ "&usertype="+UserType+"&userphone="+URLEncoder.encode(UserPhone, "UTF-8");
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Content-Length counts the bytes of the already encoded body, which holds only
                // ASCII after URL encoding.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(params1.getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                os.write(params1.getBytes("UTF-8"));
                urlConnection.connect();
                int Code = urlConnection.getResponseCode();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Only a 200 reply is read; other codes and any swallowed exception leave
                // resultString null.
                if (Code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    }
                    byte[] byteData = byteArrayOutputStream.toByteArray();
                    resultString = new String(byteData, "UTF-8");
                }
            }catch (Exception e){
            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        /**
         * The dialog is dismissed first in every outcome. Replies "0" to "5" each name one
         * rejected field or a duplicate account; any other non-null reply counts as success.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute( result );
            LoadProgress.dismiss();
            if (this.resultString!=null) {

                if (this.resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Введен некорректный логин!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (this.resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Введено некорректное имя!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (this.resultString.equals("2")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Введена некорректная электронная почта!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (this.resultString.equals("3")) {
                    // Reply "3" means the password was rejected; the toast says it needs at least
                    // 6 characters.
                    Toast toast = Toast.makeText(getApplicationContext(), "Пароль должен содержать не менее 6 символов!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (this.resultString.equals("4")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Введен некорректный контактный номер!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (this.resultString.equals("5")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Пользователь с таким логином, номером телефона или электронной почтой уже зарегистрирован!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else{
                    // On success the entered email is stored as UserOldEmail before sign-in opens.
                    // An empty 200 body also reaches this branch.
                    SharedPreferences.Editor ed = uInfo.edit();
                    ed.putString("UserOldEmail", UserEmail);
                    ed.apply();
                    Toast toast = Toast.makeText(getApplicationContext(), "Регистрация прошла успешно!", Toast.LENGTH_SHORT);
                    toast.show();
                    Intent intent = new Intent(reg.this, signin.class);
                    startActivity(intent);
                }
            } else {
                // A null reply covers network errors, exceptions and non-200 statuses alike.
                Toast toast = Toast.makeText(getApplicationContext(), "Нет соединения с сервером!", Toast.LENGTH_SHORT);
                toast.show();
            }
            // The flag is reset after every outcome, so the user can submit again after a
            // rejection or failure.
            CheckStartLoadCont = true;
        }
    }
}
