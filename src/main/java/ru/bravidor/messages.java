/*
 * Runs the messaging screen in one of two modes chosen by the SelectUserID intent extra: a paged
 * list of conversations, or a single dialog with one user plus an input form. onCreate fills the
 * navigation header from the UserInfo preferences. When online, it starts CheckVersion, which
 * checks the stored session with the server and only then sets MailPageType and starts LoadMail
 * for the first page. A single scroll listener starts ScrollLoadMail for further pages, at the
 * bottom in list mode and at the top in dialog mode, gated by CheckLoadMail, HaveMoreMess and
 * ReadyToTopScroll. SendMessage posts a new message, clears the dialog or changes the blacklist
 * through the same server script LoadMail reads from. The loading tasks share the paging counters
 * and the ArrIDPost and ArrPostContLoad arrays as activity fields, rewriting them from
 * onPostExecute on the UI thread.
 */
package ru.bravidor;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class messages extends AppCompatActivity
{
    /**
     * Signed-in user id, copied from the UserInfo preferences in onCreate; 0 means nobody is
     * signed in. Rendering compares it with each message's sender and recipient ids to decide
     * which side is the other party, how bubbles are aligned and which rows count as unread for
     * this user.
     */
    int MyUserID = 0;
    /**
     * Copied from preferences together with MyUserID, and reset to 0 by onRestart when the stored
     * id is gone.
     */
    int UserType = 0;
    public static final String APP_PREFERENCES = "UserInfo"; //файл для хранения настроек приложения
    /**
     * Opened in onCreate before any task is started. Each task reads UserID and UserPass from it
     * at request time, so a sign-out written by another screen takes effect on the next request.
     */
    private SharedPreferences uInfo;

    /**
     * Supplies the server base address linkServer, used for every request and every photo URL, and
     * the app version that CheckVersion sends.
     */
    SettingsController SettingsModel;

    /**
     * Looked up only in dialog mode and stays null in list mode, which is why
     * onConfigurationChanged resizes it only when SelectUserID is above 0.
     */
    EditText FormForMessage;

    /**
     * Any value above 0 switches the whole screen to dialog mode: toolbar back arrow, input form,
     * MailPageType 2 loads and paging from the top.
     */
    int SelectUserID = 0; //Активный ID в переписке - контрагент
    String SelectUserNick = ""; //Активный Ник в переписке - контрагент

    /**
     * Set true when a page comes back with 31 entries. ScrollLoadMail sets it false in
     * onPreExecute, so no second page request can start until the running one sees another full
     * page.
     */
    boolean HaveMoreMess=false; //Есть еще постов на сервере?
    /**
     * Page number sent as pagenum. LoadMail resets it to 1 and ScrollLoadMail increments it before
     * each request, so the first scroll load asks for page 2.
     */
    int PostsPageNow = 1; //Номер загруженной страницы
    /**
     * Running count of conversation avatars registered in list mode over all pages. It gives every
     * avatar view a unique id, so after a full first page the page 2 ids start at 30.
     */
    int MaxselNumLoad = 0; //Общее кол-во подгруженных в систему постов
    /**
     * Number of entries in the current ArrIDPost batch: avatars of the latest page in list mode,
     * or unread incoming rows in dialog mode, where the count keeps growing as older pages arrive.
     */
    int selNumPostLoad = 0; //Кол-во постов, которое подгружено на данный момент
    /**
     * Shared by LoadMail, ScrollLoadMail and SendMessage. LoadMail and SendMessage read it in
     * doInBackground, and ScrollLoadMail keeps a copy taken when it is created. It must
     * be set before execute() and must not change while a task runs, or the request and its
     * rendering will follow different modes.
     */
    int MailPageType = 1; //Тип запроса: 1 - список переписок, 2 - диалог, 3 - отправка, 4 - очистка, 5 - черный список
    String NewTextMessage = ""; //Текст нового сообщения

    /**
     * mail_id of the first entry LoadMail renders in a dialog, or 0 when the server reports an
     * empty dialog; SendMessage sends it as CheckDialog with each new message.
     */
    int HaveDialog = 0;

    /**
     * Built once from the first incoming message. Each incoming avatar first takes the drawable
     * this image view holds and then loads its own image through Picasso.
     */
    ImageView PhotoMailUser=null;
    /**
     * Gate for further loads. The scroll listener acts only while it is true; it is set false when
     * ScrollLoadMail starts and true once a page is rendered. SendMessage appends a sent message
     * in place only when it is true, and otherwise restarts the screen.
     */
    Boolean CheckLoadMail=false;
    /**
     * Top-of-dialog state: 0 ignores the top, 1 lets reaching the top load an older page, 2 (set
     * after sending a message) makes reaching the top restart the activity. The task handlers set
     * it to 1 half a second after a dialog page is shown.
     */
    int ReadyToTopScroll=0;

    DrawerLayout drawer; //Метод управления бургером
    NavigationView navigationView;  //Навигация
    View headerview; //Шапка навигации
    private Toolbar toolbar; //Тулбар - верхняя строка
    ActionBar actionBar;
    /**
     * Holds everything the screen renders: the spinner, the page lists and locally sent messages.
     * The retry handlers empty it before loading again.
     */
    LinearLayout MailPageCont;
    ScrollView ScrollMail;
    /**
     * Avatar file names, filled in the same order as ArrIDPost. "0" stands for "no photo". Both
     * arrays start with 60 entries; older dialog pages grow ArrIDPost when it is full.
     */
    String[] ArrPostContLoad; //Массив для загрузки картинок
    /**
     * View ids matched by index with ArrPostContLoad in list mode, where they mark avatar images
     * loaded after the rows are attached. In dialog mode they mark unread incoming message rows
     * whose background SendMessage resets after a send.
     */
    int[] ArrIDPost; //Массив ID для загрузки картинок

    /**
     * Kept only in dialog mode. LoadMail inflates the messtrue or messfalse menu into it once the
     * blacklist state is known, so the toolbar actions appear only after the first dialog load.
     */
    Menu TopBarMeny;

    //Функция запуска
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        toolbar = (Toolbar) findViewById(R.id.toolbar); //Настройка тулбара
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar(); //Настройка панели

        ScrollMail=(ScrollView)findViewById(R.id.ScrollMail);

        // A positive SelectUserID extra opens one dialog; anything else, including a missing extra
        // read as 0, opens the conversation list.
        if(getIntent().getIntExtra("SelectUserID", 0)>0)
        {
            SelectUserID = getIntent().getIntExtra("SelectUserID", 0);
            SelectUserNick = getIntent().getStringExtra("SelectUserNick");
            // An empty nick keeps the generic messages title on the toolbar.
            if(SelectUserNick.equals("")){actionBar.setTitle("Сообщения");}
            else {actionBar.setTitle(SelectUserNick);}

            FormForMessage=(EditText)findViewById(R.id.FormForMessage);
            ViewGroup.LayoutParams MessText = FormForMessage.getLayoutParams();
            // The input field is sized from the screen width minus 44dp. Example: a screen 1080px
            // wide at density 3 turns 44dp into 132px, so the field gets 948px.
            DisplayMetrics Validator = getResources().getDisplayMetrics();
            int Base = 44;
            int BaseDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Base, getResources().getDisplayMetrics());
            MessText.width = Validator.widthPixels-BaseDP;
            FormForMessage.setLayoutParams(MessText);
        }
        else
        {
            // List mode has no input: the form container is removed from the MailPlace frame, so
            // later lookups of R.id.newmessage in this mode find nothing.
            actionBar.setTitle("Сообщения");
            FrameLayout FormMess = (FrameLayout) findViewById(R.id.MailPlace);
            LinearLayout SendMessCont = (LinearLayout) findViewById(R.id.newmessage);
            FormMess.removeView(SendMessCont);
        }

        // In dialog mode the toolbar icon acts as a back arrow that runs onBackPressed instead of
        // opening the drawer.
        if(SelectUserID>0)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        MailPageCont=(LinearLayout)findViewById(R.id.MailPageCont);
        MailPageCont.setGravity(Gravity.CENTER_HORIZONTAL);

        //Если не указан ID пользователя - перебрасываем на авторизацию
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE); //Подключаем файл для чтения
        SettingsModel = new SettingsController();
        // Without a stored user id the sign-in screen is opened, but this activity keeps running
        // with MyUserID 0.
        if(uInfo.getInt("UserID", 0)>0){MyUserID = uInfo.getInt("UserID", 0);UserType = uInfo.getInt("UserType", 0);}
        else{Intent intent = new Intent(messages.this, signin.class);startActivity(intent);}

        //Управление открытием меню и потаскиванием
        drawer = findViewById(R.id.drawer_layout);
        // The drawer toggle is wired only in list mode, where the toolbar icon opens the
        // navigation drawer.
        if(SelectUserID<=0)
        {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view); //Подключаем навигацию для работы
        // The header view holds the photo, names, counters and shortcut buttons, filled here and
        // again by CheckVersion and onRestart.
        headerview = navigationView.getHeaderView(0); //Подключение кода к шапке навигации, по id

        //Запись данных по текущему пользователю в инфо-блок
        if(MyUserID>0)
        {
            LinearLayout PhotoBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView MyPhoto = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // The photo is loaded through Picasso only when online and a photo id is stored.
            // Offline, the placeholder is set and the border turns light blue; online without a
            // photo, the layout's own image and border stay.
            if(isOnline()==true)
            {
                if(uInfo.getInt("UserPhotoID", 0)>0)
                {
                    PhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get().load(SettingsModel.linkServer+"photos/"+uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(MyPhoto); //Загрузка изображения через Пикассо
                }
            }
            else{MyPhoto.setImageResource(R.drawable.nophoto);PhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));}
            ((TextView) headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", "")); //Ник пользователя
            ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", "")); //Имя пользователя
        }

        //Загрузка типа страницы
        if(isOnline()==true)
        {
            // Online start: CheckVersion checks the session first, and only its success paths
            // start LoadMail, so no mail is requested before the server accepts the stored
            // credentials.
            new CheckVersion().execute();
        }
        else
        {
            //Добавляем кнопку обновления страницы
            MailPageCont.removeAllViews();

            // Offline start: the container gets a spinner and a text line that both retry the load
            // when tapped.
            ProgressBar ActionBar = new ProgressBar(messages.this);
            ActionBar.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    // Retry resets the paging state to what a fresh start has (page 1, no arrays,
                    // no further pages, loads gated) and empties the container before starting
                    // CheckVersion again; without the reset a reload would append to the old rows
                    // and counters.
                    if(isOnline()==false){Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();}
                    else {ScrollMail.fullScroll(View.FOCUS_UP);HaveMoreMess=false;PostsPageNow = 1;MaxselNumLoad = 0;selNumPostLoad = 0;ArrPostContLoad = null;ArrIDPost = null;CheckLoadMail = false;MailPageCont.removeAllViews();new CheckVersion().execute();}

                }
            });
            TextView ActionText = new TextView(messages.this);
            ActionText.setTextColor(Color.parseColor("#206fae"));
            ActionText.setGravity(Gravity.CENTER_HORIZONTAL);
            ActionText.setText("Обновить страницу");
            ActionText.setTextSize(14);

            ActionText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    if(isOnline()==false){Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();}
                    else {ScrollMail.fullScroll(View.FOCUS_UP);HaveMoreMess=false;PostsPageNow = 1;MaxselNumLoad = 0;selNumPostLoad = 0;ArrPostContLoad = null;ArrIDPost = null;CheckLoadMail = false;MailPageCont.removeAllViews();new CheckVersion().execute();}

                }
            });
            MailPageCont.addView(ActionBar);
            MailPageCont.addView(ActionText);

            // The spinner gets a 30dp square size and a 20dp top margin; the text gets half that
            // above and the full 20dp below. Layout params exist only after addView, which is why
            // the sizing follows the adds.
            ViewGroup.LayoutParams PosterImgValidator = ActionBar.getLayoutParams();
            PosterImgValidator.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            PosterImgValidator.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            ActionBar.setLayoutParams(PosterImgValidator);

            ViewGroup.MarginLayoutParams Margin = (ViewGroup.MarginLayoutParams)ActionBar.getLayoutParams();
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            Margin.setMargins(0,margin,0,0);
            ActionBar.setLayoutParams(Margin);

            ViewGroup.MarginLayoutParams Margin2 = (ViewGroup.MarginLayoutParams)ActionText.getLayoutParams();
            Margin2.setMargins(0,margin/2,0,margin);
            ActionText.setLayoutParams(Margin2);

            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();

            // Offline, the counters and shortcut buttons are filled here from stored preferences,
            // because CheckVersion, which does this on the online path, is not started.
            if(MyUserID>0)
            {
                //Загружаем счетчики - Сообщения
                if(uInfo.getInt("NewMessages", 0)>0)
                {
                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                    ((TextView) headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                    ((TextView) headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                    ((TextView) headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
                }
                //Загружаем счетчики - События
                if(uInfo.getInt("NewEvents", 0)>0)
                {
                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                    ((TextView) headerview.findViewById(R.id.naveventtext)).setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                    ((TextView) headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                    ((TextView) headerview.findViewById(R.id.naveventtext)).setTextSize(11);
                }

                //Настройка навигации
                //Кнопка перехода в сообщения
                GridLayout MessInMenu = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout EventInMenu = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                MessInMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        // In dialog mode the messages shortcut opens a fresh list screen; in list
                        // mode it only closes an open drawer and scrolls back to the top.
                        if(SelectUserID>0)
                        {
                            if (drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.START)){drawer.closeDrawer(GravityCompat.START);}
                            Intent intent = new Intent(messages.this, messages.class);startActivity(intent);
                        }
                        else {if (drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.START)){drawer.closeDrawer(GravityCompat.START);ScrollMail.fullScroll(View.FOCUS_UP);}}
                    }
                });
                EventInMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(messages.this, events.class);startActivity(intent);
                    }
                });
            }
            else
            {
                // Without a signed-in user the user bar is removed from the header; the null
                // checks cover a header where it is already gone.
                LinearLayout UserBarNavBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if(UserBarNavBody!=null && UserBarNav!=null){UserBarNavBody.removeView(UserBarNav);}
            }
        }

        // One listener drives all paging. It ignores scrolling unless more pages exist, no load is
        // running and the device is online, then picks the trigger for the current mode.
        ScrollMail.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if(HaveMoreMess==true && CheckLoadMail==true && isOnline()==true)
                {
                    // These locals shadow the fields with the same views looked up again.
                    ScrollView ScrollMail=(ScrollView) findViewById(R.id.ScrollMail);
                    LinearLayout MailPageCont=(LinearLayout)findViewById(R.id.MailPageCont);
                    int scrollY = ScrollMail.getScrollY();

                    if(SelectUserID>0)
                    {
                        // Within 15px of the top with ReadyToTopScroll 1, an older dialog page is
                        // requested; both gates are cleared first so the burst of scroll events
                        // that follows cannot start a second request. With ReadyToTopScroll 2, set
                        // after a local send, reaching the top restarts the activity instead, so
                        // the dialog is rebuilt from the server.
                        if(scrollY<=15 && ReadyToTopScroll==1)
                        {
                            CheckLoadMail=false;ReadyToTopScroll=0;
                            MailPageType=2;
                            new ScrollLoadMail().execute();
                        }
                        else if(scrollY<=15 && ReadyToTopScroll==2){ReadyToTopScroll=0;finish();startActivity(getIntent());}
                    }
                    else
                    {
                        // Bottom check: content bottom minus viewport height plus scrollY reaches
                        // 0 or less at the end of the list. Example: height 1000, bottom 2500,
                        // scrollY 1500 gives 0, so the next page loads. Requiring scrollY above 10
                        // keeps a list that was never scrolled from triggering.
                        int scrollViewHeight = ScrollMail.getHeight();
                        int scrollViewContentHeight = MailPageCont.getBottom();
                        if (scrollViewContentHeight - (scrollViewHeight + scrollY) <= 0 && scrollY>10)
                        {
                            CheckLoadMail=false;
                            MailPageType=1;
                            new ScrollLoadMail().execute();
                        }
                    }
                }
            }
        });

        //Открытие профиля по нажатию на фото
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        // Tapping the header photo area opens the user's own profile when signed in, otherwise the
        // sign-in screen.
        UserToProfile.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                drawer.closeDrawers();
                if(MyUserID>0){Intent intent = new Intent(messages.this, profile.class);intent.putExtra("SelectUser", MyUserID);intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));startActivity(intent);}
                else{Intent intent = new Intent(messages.this, signin.class);startActivity(intent);}
            }
        });

        navigationView.inflateMenu(R.menu.menu_clients);
        //Обработчика нажатий на менюшку
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                // Clears the checked state of the first three drawer items, so menu_clients must
                // have at least three items.
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);

                drawer.closeDrawers();
                // Removes any toolbar actions, such as the dialog menu, before switching screens.
                toolbar.getMenu().clear();

                switch (menuItem.getItemId())
                {
                    case R.id.services:
                    {
                        Intent intent = new Intent(messages.this, main.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.orders:
                    {
                        Intent intent = new Intent(messages.this, orders.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.about:
                    {
                        Intent intent = new Intent(messages.this, about.class);
                        startActivity(intent);
                    }
                    break;
                }
                return true;
            }
        });
    }

    //Проверка соединения с интернетом
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo NetworkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online; with no active network the result
        // is false and callers show the no-connection toast.
        return NetworkInfo != null && NetworkInfo.isConnectedOrConnecting();
    }

    //При смене конфигурации - перезаписываем ширину поля ввода
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rotation changes the screen width, so the input is resized by the same width-minus-44dp
        // rule as onCreate; only dialog mode has the field.
        if(SelectUserID>0)
        {
            ViewGroup.LayoutParams MessText = FormForMessage.getLayoutParams();
            DisplayMetrics Validator = getResources().getDisplayMetrics();
            int Base = 44;
            int BaseDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Base, getResources().getDisplayMetrics());
            MessText.width = Validator.widthPixels - BaseDP;
            FormForMessage.setLayoutParams(MessText);
        }
    }

    //Создание ToolBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated here; the reference is kept so LoadMail can fill it after the dialog
        // response. Returning true lets the toolbar show the items once they are added.
        if(SelectUserID>0){TopBarMeny=menu;}//Присваиваем меню в тулбаре заголовую переменную для изменения
        return true;
    }

    //Обработка нажатий в Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(SelectUserID>0)
        {
            switch (item.getItemId())
            {
                // Opens an email client with a complaint subject naming the other user's nick.
                case R.id.reportmail:
                {
                    //Открываем почтовый клиент для написания жалобы
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на сообщения "+SelectUserNick);
                    intent.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                    startActivity(intent);
                }
                break;
                case R.id.delmails:
                {
                    // Clearing the dialog asks for confirmation first; only the positive button
                    // sets type 4 and runs SendMessage, whose success path restarts the screen.
                    if(isOnline()==false){Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();}
                    else
                    {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(messages.this, R.style.Theme_AppCompat_Light_Dialog_Alert); //Создание диалога
                        builder2.setTitle("Очистить переписку"); //Заголовок сообщения
                        builder2.setMessage("Вы уверены? Восстановить сообщения будет невозможно."); //текст сообщения
                        //если выбран положительный ответ
                        builder2.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {MailPageType=4;new SendMessage().execute();}
                        });
                        //если выбран отрицательный ответ
                        builder2.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){}
                        });
                        builder2.show();
                    }
                }
                break;
                case R.id.toblacklist:
                {
                    if(isOnline()==false){Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();}
                    else
                    {
                        // Both blacklist items send the same type 5 request. SendMessage restarts
                        // the screen on success, and the rebuilt screen inflates messtrue or
                        // messfalse from the new banlist.
                        MailPageType=5;
                        new SendMessage().execute();
                    }
                }
                break;
                case R.id.unblacklist:
                {
                    if(isOnline()==false){Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();}
                    else
                    {
                        MailPageType=5;
                        new SendMessage().execute();
                    }
                }
                break;
            }
        }

        return true;
    }

    //Обработчик нажатий на кнопку Назад
    @Override
    public void onBackPressed()
    {
        // An open drawer is closed first; otherwise the normal back action runs, and in dialog
        // mode the first three drawer items are unchecked before it.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if(drawer.isDrawerOpen(GravityCompat.START)) {drawer.closeDrawer(GravityCompat.START);}
        else
        {
            if(SelectUserID>0)
            {
                //Выкл нажатие у всех кнопок меню
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);

                super.onBackPressed();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        //Записываем новую информацию - перезаход пользователя
        headerview = navigationView.getHeaderView(0); //Подключение кода к шапке навигации, по id
        // Restart re-reads preferences because another screen may have signed out or changed the
        // profile while this one was stopped. The refresh runs only if a user was signed in
        // before; a cleared id sets MyUserID to 0, but the header is still filled from the cleared
        // values.
        if(MyUserID>0)
        {
            uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE); //Подключаем файл для чтения

            if(uInfo.getInt("UserID", 0)>0){MyUserID = uInfo.getInt("UserID", 0);UserType = uInfo.getInt("UserType", 0);}
            else{MyUserID = 0;UserType = 0;}

            navigationView = (NavigationView) findViewById(R.id.nav_view); //Подключаем навигацию для работы

            //Записываем информацию о пользователе в блок
            LinearLayout PhotoBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView MyPhoto = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // Unlike onCreate, this path loads the photo without an online check.
            if(uInfo.getInt("UserPhotoID", 0)>0)
            {
                PhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsModel.linkServer+"photos/"+uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(MyPhoto); //Загрузка изображения через Пикассо
            }
            else{MyPhoto.setImageResource(R.drawable.nophoto);PhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));}
            ((TextView) headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", "")); //Ник пользователя
            ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", "")); //Имя пользователя

            //Загружаем счетчики - Сообщения
            if(uInfo.getInt("NewMessages", 0)>0)
            {
                ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                ((TextView) headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                ((TextView) headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                ((TextView) headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
            }
            //Загружаем счетчики - События
            if(uInfo.getInt("NewEvents", 0)>0)
            {
                ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                ((TextView) headerview.findViewById(R.id.naveventtext)).setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                ((TextView) headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                ((TextView) headerview.findViewById(R.id.naveventtext)).setTextSize(11);
            }

            //Настройка навигации
            //Кнопка перехода в сообщения
            GridLayout MessInMenu = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
            GridLayout EventInMenu = (GridLayout) headerview.findViewById(R.id.toeventsnav);
            MessInMenu.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    if(SelectUserID>0)
                    {
                        if (drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.START)){drawer.closeDrawer(GravityCompat.START);}
                        Intent intent = new Intent(messages.this, messages.class);startActivity(intent);
                    }
                    else {if (drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.START)){drawer.closeDrawer(GravityCompat.START);ScrollMail.fullScroll(View.FOCUS_UP);}}
                }
            });
            EventInMenu.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(messages.this, events.class);startActivity(intent);
                }
            });
        }
        else
        {
            LinearLayout UserBarNavBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
            if(UserBarNavBody!=null && UserBarNav!=null){UserBarNavBody.removeView(UserBarNav);}
        }
    }

    //Фоновая сессия загрузки данных
    class LoadMail extends AsyncTask<Void, Void, Void>
    {
        /**
         * LoadMail loads the first page for the current MailPageType and builds it into
         * MailPageCont: conversation rows in mode 1, or message bubbles, the blacklist menu and
         * the send button in mode 2. resultString stays null on a non-200 status or an exception,
         * and onPostExecute treats null like the code 0.
         */
        String resultString = null;

        /**
         * Created with the task object on the UI thread and removed from the container once the
         * rows are shown.
         */
        ProgressBar LoadProgress = new ProgressBar(messages.this);

        //Предзагрузка
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The spinner is appended below whatever the container already holds.
            MailPageCont.addView(LoadProgress);

            ViewGroup.LayoutParams PosterImgValidator = LoadProgress.getLayoutParams();
            PosterImgValidator.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            PosterImgValidator.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(PosterImgValidator);

            ViewGroup.MarginLayoutParams Margin = (ViewGroup.MarginLayoutParams)LoadProgress.getLayoutParams();
            Margin.setMargins(0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),0,0);
            LoadProgress.setLayoutParams(Margin);
        }

        //Фоновая операция
        @Override
        protected Void doInBackground(Void... params)
        {
            HttpURLConnection connection = null;
            try
            {
                // Waits one second before connecting, so every first load shows the spinner for at
                // least that long.
                TimeUnit.SECONDS.sleep(1);

                //Настройка входящего потока
                URL url = new URL(SettingsModel.linkServer+"api/AndroidAPI/users/mail.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // Form body: credentials plus MailPageType, and in mode 2 the other user's id. The
                // password is URL-encoded so characters such as & or = cannot split the fields.
                String postParameters = "";
                if(MailPageType==1) {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&MailPageType="+Integer.toString(MailPageType); }
                else if(MailPageType==2) {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&MailPageType="+Integer.toString(MailPageType)+"&SelectUserID="+Integer.toString(SelectUserID); }
                byte[] postData = postParameters.getBytes(StandardCharsets.UTF_8);

                // Content-Length is the UTF-8 byte count of the body. Example:
                // myid=5&mypass=abc&MailPageType=1 is 32 bytes.
                connection.setRequestProperty("Content-Length", ""+Integer.toString(postData.length));
                OutputStream wr = connection.getOutputStream();
                wr.write(postData);

                //Подключаемся к потоку
                connection.connect();

                // getOutputStream has already opened the connection, so the connect call above has
                // no further effect; getResponseCode completes the request and returns the status.
                int statusCode = connection.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();

                // Any status other than 200 leaves resultString null.
                if (statusCode !=  200) {}
                else
                {
                    InputStream inputStream = connection.getInputStream();

                    // считываем сюда
                    byte[] byteBuffer = new byte[8192];

                    // The body is read in 8KB chunks until the stream ends.
                    int byteRead;
                    // считываем байты из входящего потока в буфер  byteBuffer
                    while ((byteRead = inputStream.read(byteBuffer)) != -1)
                    {
                        bo.write(byteBuffer, 0, byteRead);
                    }

                    // преобразуем все содержимое в байтах в
                    // массив байтов для
                    // дальнейшего преобразования
                    // в строку
                    byte[] byteResult = bo.toByteArray();

                    // формируем строку с кодировкой UTF-8
                    String OutputResult = new String(byteResult, "UTF-8");

                    // The body is decoded once from all collected bytes, so a UTF-8 character
                    // split across two chunks still decodes correctly.
                    resultString = OutputResult;
                }
            }
            catch (Exception e)
            {
                // Network errors print the trace and leave resultString null; the finally block
                // still closes the connection.
                e.printStackTrace();
                return null;
            }
            finally
            {
                if(connection!=null){connection.disconnect();}
            }

            return null;
        }

        //По завершению операции
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Reply codes: null or 0 is an error, 1 is an empty result, 2 restarts the activity,
            // anything else is JSON.
            if(resultString!=null && (!resultString.equals("0")))
            {
                if(resultString.equals("1"))
                {
                    // In list mode, 1 means no conversations: a centered notice replaces the
                    // spinner.
                    if(MailPageType==1)
                    {
                        //Нет сообщений!
                        LinearLayout MessList = new LinearLayout(messages.this);
                        MessList.setOrientation(LinearLayout.HORIZONTAL);
                        MessList.setGravity(Gravity.LEFT);
                        LinearLayout MessList2 = new LinearLayout(messages.this);
                        MessList2.setOrientation(LinearLayout.HORIZONTAL);
                        MessList2.setGravity(Gravity.CENTER_HORIZONTAL);
                        TextView MessTitle2 = new TextView(messages.this);
                        MessTitle2.setTextColor(Color.parseColor("#95a8ac"));
                        MessTitle2.setTextSize(15);
                        MessTitle2.setGravity(Gravity.CENTER_HORIZONTAL);
                        MessTitle2.setText("Нет сообщений!");
                        MessList2.addView(MessTitle2);
                        MessList.addView(MessList2);

                        MailPageCont.addView(MessList);
                        MailPageCont.removeView(LoadProgress);

                        ViewGroup.LayoutParams Width = MessList.getLayoutParams();
                        Width.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        MessList.setLayoutParams(Width);
                        ViewGroup.MarginLayoutParams Margin = (ViewGroup.MarginLayoutParams)MessList.getLayoutParams();
                        Margin.setMargins(0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
                        MessList.setLayoutParams(Margin);

                        ViewGroup.LayoutParams Width2 = MessList2.getLayoutParams();
                        Width2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        MessList2.setLayoutParams(Width2);
                        ViewGroup.MarginLayoutParams Margin3 = (ViewGroup.MarginLayoutParams)MessList2.getLayoutParams();
                        Margin3.setMargins(0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()),0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                        MessList2.setLayoutParams(Margin3);

                        // Loads are re-enabled, though with HaveMoreMess false the scroll listener
                        // still starts none.
                        CheckLoadMail=true;
                    }
                    else
                    {
                        // In dialog mode a 1 is reported as a system error.
                        CheckLoadMail=true;
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }
                else if(resultString.equals("2"))
                {
                    // Code 2 rebuilds the screen from its own intent, so the list or dialog loads
                    // again from scratch.
                    finish();
                    startActivity(getIntent());
                }
                else
                {
                    try
                    {
                        if(MailPageType==1)
                        {
                            //Экран переписки - выводит все каналы общения
                            JSONObject Info = new JSONObject(resultString);

                            // A first list load starts every counter over. The list reply is an
                            // object whose keys Mail0, Mail1 and so on each hold another JSON
                            // object as a string. Arrays of 60 hold one page of at most 30
                            // avatars.
                            MaxselNumLoad=0;
                            selNumPostLoad=0;
                            ArrPostContLoad=null;ArrIDPost=null;
                            ArrPostContLoad = new String[60];ArrIDPost = new int[60];

                            // Info.length counts every key, so the reply must hold only Mail
                            // entries. Pages hold 30 rows; a 31st entry only signals another page
                            // and is not rendered. Example: 31 keys give HaveMoreMess true and 30
                            // rows, 12 keys give 12 rows and no paging.
                            int loadpostsvar=Info.length();
                            PostsPageNow=1;
                            if(loadpostsvar==31){HaveMoreMess=true; loadpostsvar=30;}

                            LinearLayout MessList = new LinearLayout(messages.this);
                            MessList.setBackgroundColor(Color.parseColor("#f2f5f9"));
                            MessList.setOrientation(LinearLayout.VERTICAL);

                            TextView NewMessage = null;
                            for (int k = 0; k < loadpostsvar; k++)
                            {
                                // Each entry is a string that is parsed again into its own object.
                                JSONObject Pages = new JSONObject(Info.getString("Mail"+k));
                                // Values read and thrown away still make getInt throw when a key
                                // is missing or not a number, so every entry must carry IdMail,
                                // HideFrom and HideTo.
                                Pages.getInt("IdMail");
                                int IdFrom=Pages.getInt("IdFrom");
                                String NickFrom=Pages.getString("NickFrom");
                                String PhotoFrom=Pages.getString("PhotoFrom");
                                int IdTo=Pages.getInt("IdTo");
                                String NickTo=Pages.getString("NickTo");
                                String PhotoTo=Pages.getString("PhotoTo");
                                String LastText=Pages.getString("LastText");
                                Pages.getInt("HideFrom");
                                Pages.getInt("HideTo");
                                int LastGet=Pages.getInt("LastGet");
                                String LastDate=Pages.getString("LastDate");

                                LinearLayout Message = new LinearLayout(messages.this);
                                Message.setBackgroundColor(Color.parseColor("#e4e9f2"));
                                Message.setOrientation(LinearLayout.HORIZONTAL);
                                Message.setGravity(Gravity.CENTER_VERTICAL);

                                // The row shows the other party: the sender, unless this user sent
                                // the last message, in which case the recipient's id, nick and
                                // photo are used.
                                int lastmess = IdFrom;
                                String ContragentNick=NickFrom;
                                String Photo=PhotoFrom;
                                if(IdFrom==MyUserID){lastmess = IdTo;ContragentNick=NickTo;Photo=PhotoTo;}

                                final int PostID=lastmess;
                                final String PostNick=ContragentNick;
                                // Tapping a row opens this screen again in dialog mode for that
                                // user.
                                Message.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, messages.class);
                                        intent.putExtra("SelectUserID", PostID);
                                        intent.putExtra("SelectUserNick", PostNick);
                                        startActivity(intent);
                                    }
                                });

                                LinearLayout MessPhoto = new LinearLayout(messages.this);
                                // A last message addressed to this user with LastGet 0 gives the
                                // photo and text blocks the unread background.
                                if(IdTo==MyUserID && LastGet==0) {MessPhoto.setBackgroundColor(Color.parseColor("#eaeff7"));}
                                else{MessPhoto.setBackgroundColor(Color.parseColor("#f2f5f9"));}
                                MessPhoto.setOrientation(LinearLayout.HORIZONTAL);
                                MessPhoto.setGravity(Gravity.CENTER_VERTICAL);

                                LinearLayout MessText = new LinearLayout(messages.this);
                                if(IdTo==MyUserID && LastGet==0) {MessText.setBackgroundColor(Color.parseColor("#eaeff7"));}
                                else{MessText.setBackgroundColor(Color.parseColor("#f2f5f9"));}
                                MessText.setOrientation(LinearLayout.VERTICAL);
                                MessText.setGravity(Gravity.CENTER_VERTICAL);

                                LinearLayout MessDate = new LinearLayout(messages.this);
                                MessDate.setOrientation(LinearLayout.HORIZONTAL);
                                MessDate.setGravity(Gravity.CENTER_VERTICAL);

                                //Аватар пользователя этого сообщения
                                ImageView PhotoMail = new ImageView(messages.this);
                                // Avatar ids are the row index on this page, 0 to 29. The image
                                // itself is loaded later by the handler, after the rows are
                                // attached, through the same index into ArrPostContLoad.
                                PhotoMail.setId(selNumPostLoad);
                                ArrIDPost[selNumPostLoad]=PhotoMail.getId();

                                final int ProfileID=lastmess;
                                final String ProfileNick=ContragentNick;
                                PhotoMail.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, profile.class);
                                        intent.putExtra("SelectUser", ProfileID);
                                        intent.putExtra("SelectUserNick", ProfileNick);
                                        startActivity(intent);
                                    }
                                });

                                // An empty photo name is stored as 0, which the handler turns into
                                // the nophotosmall background.
                                if(Photo.equals("")){ArrPostContLoad[selNumPostLoad] = "0";}
                                else {ArrPostContLoad[selNumPostLoad]=Photo;}

                                selNumPostLoad++;MaxselNumLoad++;

                                TextView NickContr = new TextView(messages.this);
                                NickContr.setTextColor(Color.parseColor("#206fae"));
                                NickContr.setTextSize(15);
                                NickContr.setText(ContragentNick);

                                final int ProfileID2=lastmess;
                                final String ProfileNick2=ContragentNick;
                                NickContr.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, profile.class);
                                        intent.putExtra("SelectUser", ProfileID2);
                                        intent.putExtra("SelectUserNick", ProfileNick2);
                                        startActivity(intent);
                                    }
                                });

                                TextView TextMail = new TextView(messages.this);
                                TextMail.setTextSize(13);
                                TextMail.setTextColor(Color.parseColor("#515151"));

                                // This user's own last message gets a prefix whose first two
                                // characters are underlined and greyed.
                                if(IdFrom==MyUserID)
                                {
                                    String NewMess = "Вы: "+LastText;
                                    // Previews over 41 characters are cut to 39 plus two dots,
                                    // giving 41. Example: a 50-character preview keeps characters
                                    // 0 to 38 and ends with two dots.
                                    if(NewMess.length()>41){NewMess = NewMess.substring(0, 39);NewMess+="..";}

                                    final SpannableString s = new SpannableString(NewMess);
                                    s.setSpan(new UnderlineSpan(), 0, 2, 0);
                                    s.setSpan(new ForegroundColorSpan(Color.parseColor("#7c7c7c")), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                    TextMail.setText(s);
                                }
                                else
                                {
                                    String NewMess = LastText;
                                    if(NewMess.length()>41){NewMess = NewMess.substring(0, 39);NewMess+="..";}
                                    TextMail.setText(NewMess);
                                }

                                TextView DataMail = new TextView(messages.this);
                                DataMail.setTextColor(Color.parseColor("#8a8c8a"));
                                DataMail.setTextSize(13);
                                DataMail.setText(LastDate);

                                MessPhoto.addView(PhotoMail);
                                MessText.addView(NickContr);
                                MessText.addView(TextMail);
                                MessDate.addView(DataMail);

                                // When this user sent the last message and it is still unread, a
                                // grey label follows the date. NewMessage is reused across rows
                                // and is set in this same iteration before its margin is set
                                // below.
                                if(IdTo!=MyUserID && LastGet==0){NewMessage = new TextView(messages.this);NewMessage.setTextColor(Color.parseColor("#8a8c8a"));NewMessage.setTextSize(13);NewMessage.setText("Не прочинато");MessDate.addView(NewMessage);}

                                MessText.addView(MessDate);
                                MessPhoto.addView(MessText);
                                Message.addView(MessPhoto);

                                MessList.addView(Message);

                                // Layout params are created by addView, so every size and margin
                                // is set only after the view has a parent; the casts hold because
                                // LinearLayout params extend MarginLayoutParams.
                                ViewGroup.LayoutParams Width = Message.getLayoutParams();
                                Width.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                Message.setLayoutParams(Width);
                                ViewGroup.MarginLayoutParams Margin = (ViewGroup.MarginLayoutParams)Message.getLayoutParams();
                                int base = 10;
                                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                Margin.setMargins(margin,0,margin,0);
                                Message.setLayoutParams(Margin);

                                ViewGroup.LayoutParams Width2 = MessPhoto.getLayoutParams();
                                Width2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessPhoto.setLayoutParams(Width2);
                                // Rows after the first get a 1dp top gap; a single-row list gets a
                                // 1dp bottom gap instead.
                                if(k>0)
                                {
                                    ViewGroup.MarginLayoutParams Margin2 = (ViewGroup.MarginLayoutParams)MessPhoto.getLayoutParams();
                                    int base2 = 1;
                                    int margin2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base2, getResources().getDisplayMetrics());
                                    Margin2.setMargins(0,margin2,0,0);
                                    MessPhoto.setLayoutParams(Margin2);
                                }
                                else if(k==0 && loadpostsvar==1)
                                {
                                    ViewGroup.MarginLayoutParams Margin2 = (ViewGroup.MarginLayoutParams)MessPhoto.getLayoutParams();
                                    int base2 = 1;
                                    int margin2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base2, getResources().getDisplayMetrics());
                                    Margin2.setMargins(0,0,0,margin2);
                                    MessPhoto.setLayoutParams(Margin2);
                                }

                                ViewGroup.LayoutParams Width3 = MessText.getLayoutParams();
                                Width3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessText.setLayoutParams(Width3);

                                // Avatars are 65dp square with 10dp above and below.
                                ViewGroup.LayoutParams PosterImgValidator = PhotoMail.getLayoutParams();
                                PosterImgValidator.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                PosterImgValidator.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                PhotoMail.setLayoutParams(PosterImgValidator);

                                ViewGroup.MarginLayoutParams Margin3 = (ViewGroup.MarginLayoutParams)PhotoMail.getLayoutParams();
                                int base3 = 10;
                                int margin3 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base3, getResources().getDisplayMetrics());
                                Margin3.setMargins(0,margin3,0,margin3);
                                PhotoMail.setLayoutParams(Margin3);

                                ViewGroup.MarginLayoutParams Margin4 = (ViewGroup.MarginLayoutParams)NickContr.getLayoutParams();
                                int base4 = 10;
                                int margin4 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base4, getResources().getDisplayMetrics());
                                Margin4.setMargins(margin4,0,0,0);
                                NickContr.setLayoutParams(Margin4);

                                ViewGroup.MarginLayoutParams Margin5 = (ViewGroup.MarginLayoutParams)TextMail.getLayoutParams();
                                int base5 = 10;
                                int margin5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base5, getResources().getDisplayMetrics());
                                Margin5.setMargins(margin5,margin5/2,0,0);
                                TextMail.setLayoutParams(Margin5);

                                ViewGroup.LayoutParams Width6 = MessDate.getLayoutParams();
                                Width6.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessDate.setLayoutParams(Width6);
                                ViewGroup.MarginLayoutParams Margin6 = (ViewGroup.MarginLayoutParams)MessDate.getLayoutParams();
                                int base6 = 10;
                                int margin6 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base6, getResources().getDisplayMetrics());
                                Margin6.setMargins(margin6,margin6/2,margin6,0);
                                MessDate.setLayoutParams(Margin6);

                                if(IdTo!=MyUserID && LastGet==0)
                                {
                                    ViewGroup.MarginLayoutParams Margin7 = (ViewGroup.MarginLayoutParams)NewMessage.getLayoutParams();
                                    int base7 = 10;
                                    int margin7 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base7, getResources().getDisplayMetrics());
                                    Margin7.setMargins(margin7,0,0,0);
                                    NewMessage.setLayoutParams(Margin7);
                                }
                            }

                            // Order matters: the rows must be attached before handler message 0
                            // runs, because it finds the avatars with findViewById.
                            CheckLoadMail=true;
                            MailPageCont.addView(MessList);
                            MailPageCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                        }
                        else
                        {
                            //Экран диалога - выводит все сообщения пользователя
                            JSONObject Info = new JSONObject(resultString);
                            // The dialog reply has two parts: maillist, either the string 1 for an
                            // empty dialog or an object of Mail entries, and banlist.
                            String MailList = Info.getString("maillist");
                            if(MailList.equals("1")){HaveDialog=0;}
                            else
                            {
                                JSONObject Mails = new JSONObject(MailList);
                                int loadpostsvar=Mails.length();

                                // Only the unread-row array is reset here; ArrPostContLoad is not
                                // used in dialog mode.
                                selNumPostLoad=0;
                                ArrIDPost = new int[60];
                                PostsPageNow=1;

                                if(loadpostsvar==31){HaveMoreMess=true; loadpostsvar=30;}
                                FrameLayout MessPostListMain = (FrameLayout) findViewById(R.id.MailPlace);

                                ScrollMail.setBackgroundColor(Color.parseColor("#e2e9ef"));
                                MessPostListMain.setBackgroundColor(Color.parseColor("#e2e9ef"));

                                LinearLayout MessList = new LinearLayout(messages.this);
                                MessList.setBackgroundColor(Color.parseColor("#e2e9ef"));
                                MessList.setOrientation(LinearLayout.VERTICAL);

                                // Entries are added from the highest index down to Mail0, so Mail0
                                // ends up at the bottom of the list, next to the input form.
                                int lastpost=loadpostsvar-1;
                                int FirstMailID=0; //Передается на сервер как CheckDialog
                                TextView NewMessage = null;

                                for (int k = lastpost; k >=0 ; k--)
                                {
                                    JSONObject Pages = new JSONObject(Mails.getString("Mail"+k));
                                    int IdFrom=Pages.getInt("id_from");
                                    String NickFrom=Pages.getString("nick_from");
                                    String PhotoFrom=Pages.getString("photo_from");
                                    int IdTo=Pages.getInt("id_to");
                                    String NickTo=Pages.getString("nick_to");
                                    String PhotoTo=Pages.getString("photo_to");
                                    String MailText=Pages.getString("mail_text");
                                    Pages.getInt("hide_from");
                                    Pages.getInt("hide_to");
                                    int MailGet=Pages.getInt("mail_get");
                                    String MailDate;

                                    // For this user's read messages, get_date is shown unless it
                                    // is the string 0, in which case mail_date is used; every
                                    // other message shows mail_date.
                                    if(IdFrom==MyUserID && MailGet==1)
                                    {
                                        if(Pages.getString("get_date").equals(""+0+"")){MailDate=Pages.getString("mail_date");}
                                        else{MailDate=Pages.getString("get_date");}
                                    }
                                    else{MailDate=Pages.getString("mail_date");}

                                    // FirstMailID takes the mail_id of the first entry rendered,
                                    // the one with the highest index, which ends up at the top.
                                    if(FirstMailID==0){FirstMailID=Pages.getInt("mail_id");}

                                    LinearLayout Message = new LinearLayout(messages.this);
                                    // Unread incoming messages get a darker background and their
                                    // row id is recorded, so a later send can reset them. At most
                                    // 30 rows are marked here, within the 60 slots.
                                    if(IdTo==MyUserID && MailGet==0) {Message.setBackgroundColor(Color.parseColor("#d3dde5"));Message.setId(selNumPostLoad);ArrIDPost[selNumPostLoad]=Message.getId();selNumPostLoad++;}
                                    else{Message.setBackgroundColor(Color.parseColor("#e2e9ef"));}
                                    Message.setOrientation(LinearLayout.HORIZONTAL);
                                    // Incoming bubbles align left and this user's own bubbles
                                    // right.
                                    if(IdTo==MyUserID){Message.setGravity(Gravity.LEFT);}
                                    else{Message.setGravity(Gravity.RIGHT);}

                                    int lastmess = IdFrom;
                                    String ContragentNick=NickFrom;
                                    String Photo=PhotoFrom;
                                    if(IdFrom==MyUserID){lastmess = IdTo;ContragentNick=NickTo;Photo=PhotoTo;}

                                    final String finalMailText = MailText;
                                    // A long press copies the message text to the clipboard.
                                    Message.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setText(finalMailText);
                                            Toast.makeText(getApplicationContext(), "Текст скопирован.", Toast.LENGTH_SHORT).show();
                                            return true;
                                        }
                                    });

                                    LinearLayout MessageCont = new LinearLayout(messages.this);
                                    MessageCont.setOrientation(LinearLayout.HORIZONTAL);
                                    MessageCont.setGravity(Gravity.TOP);

                                    LinearLayout MessagePlace = new LinearLayout(messages.this);

                                    if(IdTo==MyUserID)
                                    {MessagePlace.setBackgroundColor(Color.rgb(255, 255, 255));}
                                    else
                                    {MessagePlace.setBackgroundColor(Color.parseColor("#c8dff4"));}

                                    MessagePlace.setOrientation(LinearLayout.VERTICAL);
                                    MessagePlace.setPadding(13,13,13,13);
                                    int minheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                                    MessagePlace.setMinimumHeight(minheight);
                                    MessagePlace.setGravity(Gravity.TOP);

                                    LinearLayout MessDate = new LinearLayout(messages.this);
                                    MessDate.setOrientation(LinearLayout.HORIZONTAL);
                                    MessDate.setGravity(Gravity.CENTER_VERTICAL);

                                    //Аватар пользователя этого сообщения

                                    ImageView PhotoMail = null;
                                    // Only incoming messages get an avatar, which opens the
                                    // sender's profile when tapped. Each avatar first takes
                                    // whatever drawable the shared PhotoMailUser holds at that
                                    // moment, then starts its own Picasso load, or gets the
                                    // nophotosmall background when the photo name is empty.
                                    if(IdFrom!=MyUserID)
                                    {
                                        PhotoMail = new ImageView(messages.this);

                                        final int ProfileID=lastmess;
                                        final String ProfileNick=ContragentNick;
                                        PhotoMail.setOnClickListener(new View.OnClickListener(){
                                            @Override
                                            public void onClick(View view)
                                            {
                                                Intent intent = new Intent(messages.this, profile.class);
                                                intent.putExtra("SelectUser", ProfileID);
                                                intent.putExtra("SelectUserNick", ProfileNick);
                                                startActivity(intent);
                                            }
                                        });

                                        if(PhotoMailUser==null)
                                        {
                                            PhotoMailUser = new ImageView(messages.this);
                                            if(Photo.equals("")){PhotoMailUser.setBackgroundResource(R.drawable.nophotosmall);}
                                            else {Picasso.get().load(SettingsModel.linkServer + "photos/" + Photo).placeholder(R.drawable.nophotosmall).into(PhotoMailUser); }

                                            PhotoMail.setImageDrawable(PhotoMailUser.getDrawable());
                                        }
                                        else {PhotoMail.setImageDrawable(PhotoMailUser.getDrawable());}
                                        if(Photo.equals("")){PhotoMail.setBackgroundResource(R.drawable.nophotosmall);}
                                        else {Picasso.get().load(SettingsModel.linkServer + "photos/" + Photo).placeholder(R.drawable.nophotosmall).into(PhotoMail); }
                                    }
                                    // The white messtome icon sits beside incoming bubbles only;
                                    // for own messages the view is created but never added.
                                    ImageView ReadingApp = new ImageView(messages.this);
                                    if(IdFrom!=MyUserID)
                                    {
                                        ReadingApp.setImageResource(R.drawable.messtome);
                                        ReadingApp.setColorFilter(Color.parseColor("#ffffff"));
                                    }

                                    TextView TextMail = new TextView(messages.this);
                                    TextMail.setTextSize(16);
                                    TextMail.setTextColor(Color.parseColor("#434343"));
                                    TextMail.setText(MailText);

                                    TextView DataMail = new TextView(messages.this);
                                    DataMail.setTextColor(Color.parseColor("#737473"));
                                    DataMail.setTextSize(14);
                                    // Own messages that were read show a read prefix before the
                                    // date; own unread ones get the unread label below instead.
                                    if(IdTo!=MyUserID && MailGet==1){DataMail.setText("Прочитано: "+MailDate);}
                                    else{DataMail.setText(MailDate);}

                                    if(IdFrom!=MyUserID)
                                    {
                                        MessageCont.addView(PhotoMail);
                                        MessageCont.addView(ReadingApp);
                                    }

                                    MessagePlace.addView(TextMail);
                                    MessDate.addView(DataMail);

                                    if(IdTo!=MyUserID && MailGet==0){NewMessage = new TextView(messages.this);NewMessage.setTextColor(Color.parseColor("#737473"));NewMessage.setTextSize(14);NewMessage.setText("Не прочинато");MessDate.addView(NewMessage);}

                                    MessagePlace.addView(MessDate);
                                    MessageCont.addView(MessagePlace);
                                    Message.addView(MessageCont);
                                    MessList.addView(Message);

                                    ViewGroup.LayoutParams Width = Message.getLayoutParams();
                                    Width.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    Message.setLayoutParams(Width);

                                    ViewGroup.LayoutParams Width3 = MessageCont.getLayoutParams();
                                    Width3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    MessageCont.setLayoutParams(Width3);
                                    ViewGroup.MarginLayoutParams Margin3 = (ViewGroup.MarginLayoutParams)MessageCont.getLayoutParams();
                                    int base3 = 10;
                                    int margin3 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base3, getResources().getDisplayMetrics());
                                    // Vertical gaps: the top bubble (k equal to lastpost) gets
                                    // 20dp above, the bottom bubble (k 0) 20dp below, the others
                                    // 10dp. A single message has k 0 equal to lastpost and gets
                                    // 20dp on both sides.
                                    if(k==0)
                                    {
                                        if(k==lastpost){Margin3.setMargins(margin3,margin3*2,margin3,margin3*2);}
                                        else {Margin3.setMargins(margin3,margin3,margin3,margin3*2);}
                                    }
                                    else
                                    {
                                        if(k==lastpost) {Margin3.setMargins(margin3,margin3*2,margin3,margin3);}
                                        else {Margin3.setMargins(margin3,margin3,margin3,margin3);}
                                    }

                                    MessageCont.setLayoutParams(Margin3);

                                    if(IdFrom!=MyUserID)
                                    {
                                        // The avatar uses minheight, the same 50dp as the bubble's
                                        // minimum height.
                                        ViewGroup.LayoutParams PosterImgValidator = PhotoMail.getLayoutParams();
                                        PosterImgValidator.height = minheight;
                                        PosterImgValidator.width = minheight;
                                        PhotoMail.setLayoutParams(PosterImgValidator);
                                    }

                                    if(IdFrom!=MyUserID)
                                    {
                                        ViewGroup.LayoutParams PosterImgValidator2 = ReadingApp.getLayoutParams();
                                        PosterImgValidator2.width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                        PosterImgValidator2.height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                                        ReadingApp.setLayoutParams(PosterImgValidator2);

                                        ViewGroup.MarginLayoutParams MarginApp = (ViewGroup.MarginLayoutParams)ReadingApp.getLayoutParams();
                                        int marginApp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                                        if(IdFrom!=MyUserID){MarginApp.setMargins(marginApp/3,marginApp,0,0);}
                                        else{MarginApp.setMargins(0,marginApp,0,0);}
                                        ReadingApp.setLayoutParams(MarginApp);
                                    }

                                    ViewGroup.LayoutParams Width5 = MessagePlace.getLayoutParams();
                                    Width5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    MessagePlace.setLayoutParams(Width5);

                                    ViewGroup.LayoutParams Width4 = MessDate.getLayoutParams();
                                    Width4.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    MessDate.setLayoutParams(Width4);
                                    ViewGroup.MarginLayoutParams Margin5 = (ViewGroup.MarginLayoutParams)MessDate.getLayoutParams();
                                    int base5 = 5;
                                    int margin5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base5, getResources().getDisplayMetrics());
                                    Margin5.setMargins(0,margin5,0,0);
                                    MessDate.setLayoutParams(Margin5);

                                    if(IdTo!=MyUserID && MailGet==0)
                                    {
                                        ViewGroup.MarginLayoutParams Margin7 = (ViewGroup.MarginLayoutParams)NewMessage.getLayoutParams();
                                        Margin7.setMargins(margin5,0,0,0);
                                        NewMessage.setLayoutParams(Margin7);
                                    }
                                }

                                CheckLoadMail=true;
                                MailPageCont.addView(MessList);
                                // HaveDialog is set only after every entry rendered without a JSON
                                // error.
                                HaveDialog=FirstMailID;

                                //Отступ снизу под поле ввода сообщения
                                final boolean[] checknewcommload = {false};
                                // Once, before a draw, the scroll view gets bottom padding equal
                                // to the input form's height, so the last bubble is not hidden
                                // under the form. The one-element array is a flag the anonymous
                                // listener can change; the listener stays registered but does
                                // nothing after the first pass.
                                final LinearLayout SendMessCont = (LinearLayout) findViewById(R.id.newmessage);
                                SendMessCont.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener()
                                        {
                                            @Override
                                            public boolean onPreDraw()
                                            {
                                                if(!checknewcommload[0])
                                                {
                                                    ScrollMail.setPadding(0, 0, 0, SendMessCont.getHeight());
                                                    checknewcommload[0] = true;
                                                }
                                                return true;
                                            }
                                        });
                            }

                            //Черный список - меню и кнопка отправки
                            String BanList = Info.getString("banlist");
                            // banlist 0 means no block either way: the messtrue menu is shown and
                            // the send button posts the message.
                            ImageView SendNewMess = (ImageView) findViewById(R.id.SendNewMess);
                            if(BanList.equals("0"))
                            {
                                getMenuInflater().inflate(R.menu.messtrue, TopBarMeny);
                                SendNewMess.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if(MyUserID>0)
                                        {
                                            // An empty input is rejected here with a toast; the
                                            // server's own code 1 covers the same case.
                                            if(FormForMessage.getText().toString().length()<1){Toast.makeText(getApplicationContext(), "Слишком короткое сообщение!", Toast.LENGTH_SHORT).show();}
                                            else
                                            {
                                                // MailPageType must be 3 and NewTextMessage filled
                                                // before execute, because SendMessage reads both in
                                                // doInBackground.
                                                MailPageType=3;
                                                NewTextMessage=FormForMessage.getText().toString();
                                                new SendMessage().execute();
                                            }
                                        }
                                        else{Intent intent = new Intent(messages.this, signin.class);startActivity(intent);}
                                    }
                                });
                            }
                            else
                            {
                                // Otherwise banlist holds Black0, Black1 and so on; IBlocked
                                // becomes 1 when any entry's my_id is this user. Either way the
                                // send button only shows a toast: blocked by this user with the
                                // messfalse menu, or blocked by the other user with messtrue.
                                JSONObject Black = new JSONObject(BanList);
                                int blacklength = Black.length();
                                int IBlocked = 0;
                                for (int b = 0; b < blacklength; b++)
                                {
                                    JSONObject BlackItem = new JSONObject(Black.getString("Black"+b));
                                    int BlackMyID = BlackItem.getInt("my_id");
                                    BlackItem.getInt("user_id");
                                    if(BlackMyID==MyUserID){IBlocked=1;}
                                }

                                if(IBlocked==1)
                                {
                                    getMenuInflater().inflate(R.menu.messfalse, TopBarMeny);
                                    SendNewMess.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View view)
                                        {
                                            if(MyUserID>0){Toast.makeText(getApplicationContext(), "Пользователь у вас в черном списке.", Toast.LENGTH_SHORT).show();}
                                            else{Intent intent = new Intent(messages.this, signin.class);startActivity(intent);}
                                        }
                                    });
                                }
                                else
                                {
                                    getMenuInflater().inflate(R.menu.messtrue, TopBarMeny);
                                    SendNewMess.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View view)
                                        {
                                            if(MyUserID>0){Toast.makeText(getApplicationContext(), "Пользователь добавил вас в черный список.", Toast.LENGTH_SHORT).show();}
                                            else{Intent intent = new Intent(messages.this, signin.class);startActivity(intent);}
                                        }
                                    });
                                }
                            }

                            MailPageCont.removeView(LoadProgress);
                            // Scrolling to the bottom is requested only when the dialog has
                            // messages.
                            if(!MailList.equals("1")){myHandler.sendEmptyMessage(1);}
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed reply, or an entry missing a required key, shows the error
                        // toast.
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
            else
            {
                // A null or 0 reply re-enables loads and shows the error toast.
                CheckLoadMail=true;
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }

        //Обработчик поток
        Handler myHandler = new Handler()
        {
            // The handler is built with the no-argument constructor while the task is created on
            // the UI thread, so its messages run on the main thread. Message 0 loads list avatars;
            // message 1 scrolls a dialog to the bottom.
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                    {
                        if(MaxselNumLoad>0)
                        {
                            // After a first load MaxselNumLoad equals the page's avatar count, so
                            // every registered avatar is visited; a view that is not found is
                            // skipped.
                            for(int l=0;l<MaxselNumLoad;l++)
                            {
                                ImageView MyLoadPost = (ImageView) findViewById(ArrIDPost[l]);
                                if(MyLoadPost!=null)
                                {
                                    if(ArrPostContLoad[l].equals("0")) {MyLoadPost.setBackgroundResource(R.drawable.nophotosmall);}
                                    else{Picasso.get().load(SettingsModel.linkServer+"photos/"+ArrPostContLoad[l]).placeholder(R.drawable.nophotosmall).into(MyLoadPost);}
                                }
                            }
                        }
                    }
                    break;
                    case 1:
                    {
                        // Posting defers the scroll until the new content is laid out.
                        // ReadyToTopScroll stays 0 until 500ms later, so scroll events fired while
                        // the dialog is still near the top cannot start an older-page load.
                        ScrollMail.post(new Runnable() {
                            @Override
                            public void run() {
                                ScrollMail.fullScroll(ScrollView.FOCUS_DOWN);

                                //Разрешаем догрузку сверху через полсекунды
                                postDelayed(new Runnable(){ public void run() { ReadyToTopScroll=1; } }, 500);
                            }
                        });
                    }
                    break;
                }
            }

        };
    }

    //Фоновая сессия догрузки данных
    class ScrollLoadMail extends AsyncTask<Void, Void, Void>
    {
        /**
         * ScrollLoadMail loads page PostsPageNow from loadmail.php. In list mode it appends up to
         * 30 more conversations at the bottom; in dialog mode it inserts older messages at the top
         * while keeping the visible ones in place.
         */
        String resultString = null;

        /**
         * doInBackground and onPostExecute use this copy; onPreExecute still reads MailPageType,
         * which holds the same value at that point.
         */
        int LoadPageType = MailPageType;

        ProgressBar LoadProgress = new ProgressBar(messages.this);

        //Обработчик поток
        Handler myHandler = new Handler()
        {
            // Message 0 loads avatars of the newest list page; message 1 only re-arms top loading.
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                    {
                        if(MaxselNumLoad>0)
                        {
                            int l2=0;
                            // Only the newest page is walked: l runs over the last selNumPostLoad
                            // positions of the running total, while l2 indexes the fresh arrays
                            // from 0. Example: after page 2, MaxselNumLoad 60 and selNumPostLoad
                            // 30 give l 30 to 59 and l2 0 to 29.
                            for(int l=MaxselNumLoad-selNumPostLoad;l<MaxselNumLoad;l++)
                            {
                                ImageView MyLoadPost = (ImageView) findViewById(ArrIDPost[l2]);
                                if(MyLoadPost!=null)
                                {
                                    if(ArrPostContLoad[l2].equals("0")) {MyLoadPost.setBackgroundResource(R.drawable.nophotosmall);}
                                    else{Picasso.get().load(SettingsModel.linkServer+"photos/"+ArrPostContLoad[l2]).placeholder(R.drawable.nophotosmall).into(MyLoadPost);}
                                }
                                l2++;
                            }
                        }
                    }
                    break;
                    case 1:
                    {
                        // No scroll here: the pre-draw listener has already set the position. Only
                        // the 500ms re-arm of top loading runs.
                        ScrollMail.post(new Runnable() {
                            @Override
                            public void run() {
                                //Разрешаем догрузку сверху через полсекунды
                                postDelayed(new Runnable(){ public void run() { ReadyToTopScroll=1; } }, 500);
                            }
                        });
                    }
                    break;
                }
            }

        };

        //Предзагрузка
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The spinner goes where the new rows will appear: appended in list mode, inserted at
            // index 0 in dialog mode.
            if(MailPageType==1) {MailPageCont.addView(LoadProgress);}
            else {MailPageCont.addView(LoadProgress,0);}

            // Clearing HaveMoreMess and advancing the page before the request keeps repeated
            // scroll events from asking for the same page twice. Example: after the first load
            // PostsPageNow is 1, so this request asks for page 2.
            HaveMoreMess=false;PostsPageNow++;

            ViewGroup.LayoutParams PosterImgValidator = LoadProgress.getLayoutParams();
            PosterImgValidator.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            PosterImgValidator.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(PosterImgValidator);

            ViewGroup.MarginLayoutParams Margin = (ViewGroup.MarginLayoutParams)LoadProgress.getLayoutParams();
            int base = 20;
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
            // List mode spaces the spinner 20dp above and below; dialog mode only above.
            if(MailPageType==1){Margin.setMargins(0,margin,0,margin);}
            else{Margin.setMargins(0,margin,0,0);}
            LoadProgress.setLayoutParams(Margin);

            // Scrolls to the spinner: to the bottom in list mode, to the top in dialog mode.
            if(MailPageType==1){ScrollMail.fullScroll(ScrollView.FOCUS_DOWN);}
            else{ScrollMail.fullScroll(View.FOCUS_UP);}
        }

        //Фоновая операция
        @Override
        protected Void doInBackground(Void... params)
        {
            HttpURLConnection connection = null;
            try
            {
                // Waits one second before connecting, so each page load shows the spinner for at
                // least that long.
                TimeUnit.SECONDS.sleep(1);

                //Настройка входящего потока
                URL url = new URL(SettingsModel.linkServer+"api/AndroidAPI/users/loadmail.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                String postParameters = "";
                // Same fields as the first load plus pagenum.
                if(LoadPageType==1) {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&MailPageType="+Integer.toString(LoadPageType)+"&pagenum="+PostsPageNow; }
                else if(LoadPageType==2) {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&MailPageType="+Integer.toString(LoadPageType)+"&SelectUserID="+Integer.toString(SelectUserID)+"&pagenum="+PostsPageNow; }
                byte[] postData = postParameters.getBytes(StandardCharsets.UTF_8);

                connection.setRequestProperty("Content-Length", ""+Integer.toString(postData.length));
                OutputStream wr = connection.getOutputStream();
                wr.write(postData);

                //Подключаемся к потоку
                connection.connect();

                int statusCode = connection.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();

                if (statusCode !=  200) {}
                else
                {
                    InputStream inputStream = connection.getInputStream();

                    // считываем сюда
                    byte[] byteBuffer = new byte[8192];

                    int byteRead;
                    // считываем байты из входящего потока в буфер  byteBuffer
                    while ((byteRead = inputStream.read(byteBuffer)) != -1)
                    {
                        bo.write(byteBuffer, 0, byteRead);
                    }

                    // преобразуем все содержимое в байтах в
                    // массив байтов для
                    // дальнейшего преобразования
                    // в строку
                    byte[] byteResult = bo.toByteArray();

                    // формируем строку с кодировкой UTF-8
                    String OutputResult = new String(byteResult, "UTF-8");

                    resultString = OutputResult;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                if(connection!=null){connection.disconnect();}
            }

            return null;
        }

        //По завершению операции
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if(resultString!=null && (!resultString.equals("0")))
            {
                // Code 1 means no more pages: the spinner goes, and HaveMoreMess and CheckLoadMail
                // both stay false, so no further scroll load starts on this screen.
                if(resultString.equals("1"))
                {
                    MailPageCont.removeView(LoadProgress);
                }
                else if(resultString.equals("2"))
                {
                    finish();
                    startActivity(getIntent());
                }
                else
                {
                    try
                    {
                        if(LoadPageType==1)
                        {
                            //Экран переписки - выводит все каналы общения
                            JSONObject Info = new JSONObject(resultString);

                            // Each list page gets fresh arrays while MaxselNumLoad keeps counting,
                            // so avatar ids stay unique across pages.
                            selNumPostLoad=0;
                            ArrPostContLoad=null;ArrIDPost=null;
                            ArrPostContLoad = new String[60];ArrIDPost = new int[60];

                            int loadpostsvar=Info.length();
                            // Same 31-entry page rule as the first load.
                            if(loadpostsvar==31){HaveMoreMess=true; loadpostsvar=30;}

                            LinearLayout MessList = new LinearLayout(messages.this);
                            MessList.setBackgroundColor(Color.parseColor("#ffffff"));
                            MessList.setOrientation(LinearLayout.VERTICAL);

                            TextView NewMessage = null;
                            for (int k = 0; k < loadpostsvar; k++)
                            {
                                JSONObject Pages = new JSONObject(Info.getString("Mail"+k));
                                Pages.getInt("IdMail");
                                int IdFrom=Pages.getInt("IdFrom");
                                String NickFrom=Pages.getString("NickFrom");
                                String PhotoFrom=Pages.getString("PhotoFrom");
                                int IdTo=Pages.getInt("IdTo");
                                String NickTo=Pages.getString("NickTo");
                                String PhotoTo=Pages.getString("PhotoTo");
                                String LastText=Pages.getString("LastText");
                                Pages.getInt("HideFrom");
                                Pages.getInt("HideTo");
                                int LastGet=Pages.getInt("LastGet");
                                String LastDate=Pages.getString("LastDate");

                                // Rows of later pages use a white base and a lighter row
                                // background than the first page.
                                LinearLayout Message = new LinearLayout(messages.this);
                                Message.setBackgroundColor(Color.parseColor("#eaeff7"));
                                Message.setOrientation(LinearLayout.HORIZONTAL);
                                Message.setGravity(Gravity.CENTER_VERTICAL);

                                int lastmess = IdFrom;
                                String ContragentNick=NickFrom;
                                String Photo=PhotoFrom;
                                if(IdFrom==MyUserID){lastmess = IdTo;ContragentNick=NickTo;Photo=PhotoTo;}

                                final int PostID=lastmess;
                                final String PostNick=ContragentNick;
                                Message.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, messages.class);
                                        intent.putExtra("SelectUserID", PostID);
                                        intent.putExtra("SelectUserNick", PostNick);
                                        startActivity(intent);
                                    }
                                });

                                LinearLayout MessPhoto = new LinearLayout(messages.this);
                                if(IdTo==MyUserID && LastGet==0) {MessPhoto.setBackgroundColor(Color.parseColor("#eaeff7"));}
                                else{MessPhoto.setBackgroundColor(Color.rgb(255, 255, 255));}
                                MessPhoto.setOrientation(LinearLayout.HORIZONTAL);
                                MessPhoto.setGravity(Gravity.CENTER_VERTICAL);

                                LinearLayout MessText = new LinearLayout(messages.this);
                                if(IdTo==MyUserID && LastGet==0) {MessText.setBackgroundColor(Color.parseColor("#eaeff7"));}
                                else{MessText.setBackgroundColor(Color.rgb(255, 255, 255));}
                                MessText.setOrientation(LinearLayout.VERTICAL);
                                MessText.setGravity(Gravity.CENTER_VERTICAL);

                                LinearLayout MessDate = new LinearLayout(messages.this);
                                MessDate.setOrientation(LinearLayout.HORIZONTAL);
                                MessDate.setGravity(Gravity.CENTER_VERTICAL);

                                //Аватар пользователя этого сообщения
                                ImageView PhotoMail = new ImageView(messages.this);
                                // The view id is the running total, while its slot in ArrIDPost is
                                // the page-local index. Example: on page 2 the first avatar gets
                                // id 30 and is stored in slot 0.
                                PhotoMail.setId(MaxselNumLoad);
                                ArrIDPost[selNumPostLoad]=PhotoMail.getId();

                                final int ProfileID=lastmess;
                                final String ProfileNick=ContragentNick;
                                PhotoMail.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, profile.class);
                                        intent.putExtra("SelectUser", ProfileID);
                                        intent.putExtra("SelectUserNick", ProfileNick);
                                        startActivity(intent);
                                    }
                                });

                                if(Photo.equals("")){ArrPostContLoad[selNumPostLoad] = "0";}
                                else {ArrPostContLoad[selNumPostLoad]=Photo;}
                                selNumPostLoad++;MaxselNumLoad++;

                                TextView NickContr = new TextView(messages.this);
                                NickContr.setTextColor(Color.parseColor("#206fae"));
                                NickContr.setTextSize(15);
                                NickContr.setText(ContragentNick);

                                final int ProfileID2=lastmess;
                                final String ProfileNick2=ContragentNick;
                                NickContr.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, profile.class);
                                        intent.putExtra("SelectUser", ProfileID2);
                                        intent.putExtra("SelectUserNick", ProfileNick2);
                                        startActivity(intent);
                                    }
                                });

                                TextView TextMail = new TextView(messages.this);
                                TextMail.setTextSize(13);
                                TextMail.setTextColor(Color.parseColor("#515151"));

                                if(IdFrom==MyUserID)
                                {
                                    String NewMess = "Вы: "+LastText;
                                    if(NewMess.length()>41){NewMess = NewMess.substring(0, 39);NewMess+="..";}

                                    final SpannableString s = new SpannableString(NewMess);
                                    s.setSpan(new UnderlineSpan(), 0, 2, 0);
                                    s.setSpan(new ForegroundColorSpan(Color.parseColor("#7c7c7c")), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                    TextMail.setText(s);
                                }
                                else
                                {
                                    String NewMess = LastText;
                                    if(NewMess.length()>41){NewMess = NewMess.substring(0, 39);NewMess+="..";}
                                    TextMail.setText(NewMess);
                                }

                                TextView DataMail = new TextView(messages.this);
                                DataMail.setTextColor(Color.parseColor("#8a8c8a"));
                                DataMail.setTextSize(13);
                                DataMail.setText(LastDate);

                                MessPhoto.addView(PhotoMail);
                                MessText.addView(NickContr);
                                MessText.addView(TextMail);
                                MessDate.addView(DataMail);

                                if(IdTo!=MyUserID && LastGet==0){NewMessage = new TextView(messages.this);NewMessage.setTextColor(Color.parseColor("#8a8c8a"));NewMessage.setTextSize(13);NewMessage.setText("Не прочинато");MessDate.addView(NewMessage);}

                                MessText.addView(MessDate);
                                MessPhoto.addView(MessText);
                                Message.addView(MessPhoto);

                                MessList.addView(Message);

                                ViewGroup.LayoutParams Width = Message.getLayoutParams();
                                Width.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                Message.setLayoutParams(Width);
                                ViewGroup.MarginLayoutParams Margin = (ViewGroup.MarginLayoutParams)Message.getLayoutParams();
                                int base = 10;
                                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                Margin.setMargins(margin,0,margin,0);
                                Message.setLayoutParams(Margin);

                                ViewGroup.LayoutParams Width2 = MessPhoto.getLayoutParams();
                                Width2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessPhoto.setLayoutParams(Width2);
                                // Every row gets a 1dp top gap, the first one too, because it
                                // follows rows of the previous page.
                                ViewGroup.MarginLayoutParams Margin2 = (ViewGroup.MarginLayoutParams)MessPhoto.getLayoutParams();
                                int base2 = 1;
                                int margin2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base2, getResources().getDisplayMetrics());
                                Margin2.setMargins(0,margin2,0,0);
                                MessPhoto.setLayoutParams(Margin2);

                                ViewGroup.LayoutParams Width3 = MessText.getLayoutParams();
                                Width3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessText.setLayoutParams(Width3);

                                ViewGroup.LayoutParams PosterImgValidator = PhotoMail.getLayoutParams();
                                PosterImgValidator.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                PosterImgValidator.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                PhotoMail.setLayoutParams(PosterImgValidator);

                                ViewGroup.MarginLayoutParams Margin3 = (ViewGroup.MarginLayoutParams)PhotoMail.getLayoutParams();
                                margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                Margin3.setMargins(0,margin,0,margin);
                                PhotoMail.setLayoutParams(Margin3);

                                ViewGroup.MarginLayoutParams Margin4 = (ViewGroup.MarginLayoutParams)NickContr.getLayoutParams();
                                int margin4 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                Margin4.setMargins(margin4,0,0,0);
                                NickContr.setLayoutParams(Margin4);

                                ViewGroup.MarginLayoutParams Margin5 = (ViewGroup.MarginLayoutParams)TextMail.getLayoutParams();
                                int margin5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                Margin5.setMargins(margin5,margin5/2,0,0);
                                TextMail.setLayoutParams(Margin5);

                                ViewGroup.LayoutParams Width6 = MessDate.getLayoutParams();
                                Width6.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessDate.setLayoutParams(Width6);
                                ViewGroup.MarginLayoutParams Margin6 = (ViewGroup.MarginLayoutParams)MessDate.getLayoutParams();
                                int margin6 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                Margin6.setMargins(margin6,margin6/2,margin6,0);
                                MessDate.setLayoutParams(Margin6);

                                if(IdTo!=MyUserID && LastGet==0)
                                {
                                    ViewGroup.MarginLayoutParams Margin7 = (ViewGroup.MarginLayoutParams)NewMessage.getLayoutParams();
                                    int margin7 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, getResources().getDisplayMetrics());
                                    Margin7.setMargins(margin7,0,0,0);
                                    NewMessage.setLayoutParams(Margin7);
                                }
                            }

                            CheckLoadMail=true;
                            // The page is appended below the earlier pages, the spinner removed,
                            // then the avatars loaded.
                            MailPageCont.addView(MessList);
                            MailPageCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                        }
                        else
                        {
                            //Экран диалога - выводит все сообщения пользователя
                            JSONObject Info = new JSONObject(resultString);
                            // Older dialog pages come back as the Mail object itself, without the
                            // maillist and banlist wrapper of the first load.
                            int loadpostsvar=Info.length();

                            if(loadpostsvar==31){HaveMoreMess=true; loadpostsvar=30;}
                            FrameLayout MessPostListMain = (FrameLayout) findViewById(R.id.MailPlace);

                            ScrollMail.setBackgroundColor(Color.parseColor("#e2e9ef"));
                            MessPostListMain.setBackgroundColor(Color.parseColor("#e2e9ef"));

                            final LinearLayout MessList = new LinearLayout(messages.this);
                            MessList.setBackgroundColor(Color.parseColor("#e2e9ef"));
                            MessList.setOrientation(LinearLayout.VERTICAL);

                            int lastpost=loadpostsvar-1;
                            TextView NewMessage = null;
                            for (int k = lastpost; k >=0 ; k--)
                            {
                                JSONObject Pages = new JSONObject(Info.getString("Mail"+k));
                                int IdFrom=Pages.getInt("id_from");
                                String NickFrom=Pages.getString("nick_from");
                                String PhotoFrom=Pages.getString("photo_from");
                                int IdTo=Pages.getInt("id_to");
                                String NickTo=Pages.getString("nick_to");
                                String PhotoTo=Pages.getString("photo_to");
                                String MailText=Pages.getString("mail_text");
                                Pages.getInt("hide_from");
                                Pages.getInt("hide_to");
                                int MailGet=Pages.getInt("mail_get");
                                String MailDate;

                                if(IdFrom==MyUserID && MailGet==1)
                                {
                                    if(Pages.getString("get_date").equals(""+0+"")){MailDate=Pages.getString("mail_date");}
                                    else{MailDate=Pages.getString("get_date");}
                                }
                                else{MailDate=Pages.getString("mail_date");}

                                LinearLayout Message = new LinearLayout(messages.this);
                                // Unread rows keep counting across older pages, so the array
                                // doubles when full. Example: with all 60 slots used, the 61st
                                // unread row grows it to 120.
                                if(IdTo==MyUserID && MailGet==0 && selNumPostLoad>=ArrIDPost.length){ArrIDPost=Arrays.copyOf(ArrIDPost, ArrIDPost.length*2);}
                                if(IdTo==MyUserID && MailGet==0) {Message.setBackgroundColor(Color.parseColor("#d3dde5"));Message.setId(selNumPostLoad);ArrIDPost[selNumPostLoad]=Message.getId();selNumPostLoad++;}
                                else{Message.setBackgroundColor(Color.parseColor("#e2e9ef"));}
                                Message.setOrientation(LinearLayout.HORIZONTAL);
                                if(IdTo==MyUserID){Message.setGravity(Gravity.LEFT);}
                                else{Message.setGravity(Gravity.RIGHT);}

                                int lastmess = IdFrom;
                                String ContragentNick=NickFrom;
                                String Photo=PhotoFrom;
                                if(IdFrom==MyUserID){lastmess = IdTo;ContragentNick=NickTo;Photo=PhotoTo;}

                                final String finalMailText = MailText;
                                Message.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(finalMailText);
                                        Toast.makeText(getApplicationContext(), "Текст скопирован.", Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                });

                                LinearLayout MessageCont = new LinearLayout(messages.this);
                                MessageCont.setOrientation(LinearLayout.HORIZONTAL);
                                MessageCont.setGravity(Gravity.TOP);

                                LinearLayout MessagePlace = new LinearLayout(messages.this);

                                if(IdTo==MyUserID)
                                {MessagePlace.setBackgroundColor(Color.rgb(255, 255, 255));}
                                else
                                {MessagePlace.setBackgroundColor(Color.parseColor("#c8dff4"));}

                                MessagePlace.setOrientation(LinearLayout.VERTICAL);
                                MessagePlace.setPadding(13,13,13,13);
                                int minheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                                MessagePlace.setMinimumHeight(minheight);
                                MessagePlace.setGravity(Gravity.TOP);

                                LinearLayout MessDate = new LinearLayout(messages.this);
                                MessDate.setOrientation(LinearLayout.HORIZONTAL);
                                MessDate.setGravity(Gravity.CENTER_VERTICAL);

                                //Аватар пользователя этого сообщения

                                ImageView PhotoMail = null;
                                if(IdFrom!=MyUserID)
                                {
                                    PhotoMail = new ImageView(messages.this);

                                    final int ProfileID=lastmess;
                                    final String ProfileNick=ContragentNick;
                                    PhotoMail.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View view)
                                        {
                                            Intent intent = new Intent(messages.this, profile.class);
                                            intent.putExtra("SelectUser", ProfileID);
                                            intent.putExtra("SelectUserNick", ProfileNick);
                                            startActivity(intent);
                                        }
                                    });

                                    if(PhotoMailUser==null)
                                    {
                                        PhotoMailUser = new ImageView(messages.this);
                                        if(Photo.equals("")){PhotoMailUser.setBackgroundResource(R.drawable.nophotosmall);}
                                        else {Picasso.get().load(SettingsModel.linkServer + "photos/" + Photo).placeholder(R.drawable.nophotosmall).into(PhotoMailUser); }

                                        PhotoMail.setImageDrawable(PhotoMailUser.getDrawable());
                                    }
                                    else {PhotoMail.setImageDrawable(PhotoMailUser.getDrawable());}
                                    if(Photo.equals("")){PhotoMail.setBackgroundResource(R.drawable.nophotosmall);}
                                    else {Picasso.get().load(SettingsModel.linkServer + "photos/" + Photo).placeholder(R.drawable.nophotosmall).into(PhotoMail); }
                                }
                                ImageView ReadingApp = new ImageView(messages.this);
                                if(IdFrom!=MyUserID)
                                {
                                    ReadingApp.setImageResource(R.drawable.messtome);
                                    ReadingApp.setColorFilter(Color.parseColor("#ffffff"));
                                }

                                TextView TextMail = new TextView(messages.this);
                                TextMail.setTextSize(16);
                                TextMail.setTextColor(Color.parseColor("#434343"));
                                TextMail.setText(MailText);

                                TextView DataMail = new TextView(messages.this);
                                DataMail.setTextColor(Color.parseColor("#737473"));
                                DataMail.setTextSize(14);
                                if(IdTo!=MyUserID && MailGet==1){DataMail.setText("Прочитано: "+MailDate);}
                                else{DataMail.setText(MailDate);}

                                if(IdFrom!=MyUserID)
                                {
                                    MessageCont.addView(PhotoMail);
                                    MessageCont.addView(ReadingApp);
                                }

                                MessagePlace.addView(TextMail);
                                MessDate.addView(DataMail);

                                if(IdTo!=MyUserID && MailGet==0){NewMessage = new TextView(messages.this);NewMessage.setTextColor(Color.parseColor("#737473"));NewMessage.setTextSize(14);NewMessage.setText("Не прочинато");MessDate.addView(NewMessage);}

                                MessagePlace.addView(MessDate);
                                MessageCont.addView(MessagePlace);
                                Message.addView(MessageCont);
                                MessList.addView(Message);

                                ViewGroup.LayoutParams Width = Message.getLayoutParams();
                                Width.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                Message.setLayoutParams(Width);

                                ViewGroup.LayoutParams Width3 = MessageCont.getLayoutParams();
                                Width3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                MessageCont.setLayoutParams(Width3);
                                ViewGroup.MarginLayoutParams Margin3 = (ViewGroup.MarginLayoutParams)MessageCont.getLayoutParams();
                                int base4 = 10;
                                int margin4 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base4, getResources().getDisplayMetrics());
                                // The bottom entry of an older page gets no bottom gap since it
                                // sits right above the messages already shown; the top entry gets
                                // 20dp above.
                                if(k==0)
                                {
                                    if(k==lastpost){Margin3.setMargins(margin4,margin4*2,margin4,0);}
                                    else {Margin3.setMargins(margin4,margin4,margin4,0);}
                                }
                                else
                                {
                                    if(k==lastpost) {Margin3.setMargins(margin4,margin4*2,margin4,margin4);}
                                    else {Margin3.setMargins(margin4,margin4,margin4,margin4);}
                                }

                                MessageCont.setLayoutParams(Margin3);

                                if(IdFrom!=MyUserID)
                                {
                                    ViewGroup.LayoutParams PosterImgValidator = PhotoMail.getLayoutParams();
                                    PosterImgValidator.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                                    PosterImgValidator.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                                    PhotoMail.setLayoutParams(PosterImgValidator);
                                }

                                if(IdFrom!=MyUserID)
                                {
                                    ViewGroup.LayoutParams PosterImgValidator2 = ReadingApp.getLayoutParams();
                                    PosterImgValidator2.width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                    PosterImgValidator2.height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                                    ReadingApp.setLayoutParams(PosterImgValidator2);

                                    ViewGroup.MarginLayoutParams MarginApp = (ViewGroup.MarginLayoutParams)ReadingApp.getLayoutParams();
                                    int marginApp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                                    if(IdFrom!=MyUserID){MarginApp.setMargins(marginApp/3,marginApp,0,0);}
                                    else{MarginApp.setMargins(0,marginApp,0,0);}
                                    ReadingApp.setLayoutParams(MarginApp);
                                }

                                ViewGroup.LayoutParams Width5 = MessagePlace.getLayoutParams();
                                Width5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                MessagePlace.setLayoutParams(Width5);

                                ViewGroup.LayoutParams Width4 = MessDate.getLayoutParams();
                                Width4.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                MessDate.setLayoutParams(Width4);
                                ViewGroup.MarginLayoutParams Margin5 = (ViewGroup.MarginLayoutParams)MessDate.getLayoutParams();
                                int base5 = 5;
                                int margin5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base5, getResources().getDisplayMetrics());
                                Margin5.setMargins(0,margin5,0,0);
                                MessDate.setLayoutParams(Margin5);

                                if(IdTo!=MyUserID && MailGet==0)
                                {
                                    ViewGroup.MarginLayoutParams Margin7 = (ViewGroup.MarginLayoutParams)NewMessage.getLayoutParams();
                                    int base7 = 5;
                                    int margin7 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base7, getResources().getDisplayMetrics());
                                    Margin7.setMargins(margin7,0,0,0);
                                    NewMessage.setLayoutParams(Margin7);
                                }
                            }

                            CheckLoadMail=true;
                            // The older block goes to index 0, above the spinner, which is then
                            // removed.
                            MailPageCont.addView(MessList,0);
                            MailPageCont.removeView(LoadProgress);

                            // Before the next draw, the scroll position moves down by the new
                            // block's height, so the messages the user was reading stay where they
                            // were. Example: a 2400px block scrolls to y 2400. The listener
                            // removes itself after the first pass.
                            final boolean[] checktodownload = {false};
                            MessList.getViewTreeObserver().addOnPreDrawListener(
                                    new ViewTreeObserver.OnPreDrawListener()
                                    {
                                        @Override
                                        public boolean onPreDraw()
                                        {
                                            if(!checktodownload[0])
                                            {
                                                ScrollMail.scrollTo(0, (int)MessList.getHeight());
                                                checktodownload[0] = true;
                                                MessList.getViewTreeObserver().removeOnPreDrawListener(this);
                                            }
                                            return true;
                                        }
                                    });

                            // Re-arms top loading after 500ms.
                            myHandler.sendEmptyMessage(1);
                        }
                    }
                    catch (JSONException e)
                    {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
            else
            {
                // A null or 0 reply only removes the spinner; CheckLoadMail stays false, so the
                // scroll listener starts no further loads.
                MailPageCont.removeView(LoadProgress);
            }
        }

    }

    //Фоновая сессия проверки версии
    class CheckVersion extends AsyncTask<Void, Void, Void>
    {
        /**
         * CheckVersion sends the app version and, when signed in, the stored credentials. The
         * reply decides whether to open the update screen, sign out, or refresh the stored profile
         * and start LoadMail.
         */
        String resultString = null;

        int OldEvents=0;
        int OldMessages=0;

        //Предзагрузка
        protected void onPreExecute()
        {
            super.onPreExecute();

            OldEvents=uInfo.getInt("NewEvents", 0);
            OldMessages=uInfo.getInt("NewMessages", 0);
        }

        //Фоновая операция
        @Override
        protected Void doInBackground(Void... params)
        {
            HttpURLConnection connection = null;
            try
            {
                //Настройка входящего потока
                URL url = new URL(SettingsModel.linkServer+"api/AndroidAPI/version.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                String postParameters = "";
                // Signed-in users send id, password and version; everyone else sends only the
                // version.
                if(uInfo.getInt("UserID", 0)>0) {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8")+"&version="+SettingsModel.getVersion();}
                else{postParameters = "version="+SettingsModel.getVersion();}
                byte[] postData = postParameters.getBytes(StandardCharsets.UTF_8);

                connection.setRequestProperty("Content-Length", ""+Integer.toString(postData.length));
                OutputStream wr = connection.getOutputStream();
                wr.write(postData);

                //Подключаемся к потоку
                connection.connect();

                int statusCode = connection.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();

                if (statusCode !=  200) {}
                else
                {
                    InputStream inputStream = connection.getInputStream();

                    // считываем сюда
                    byte[] byteBuffer = new byte[8192];

                    int byteRead;
                    // считываем байты из входящего потока в буфер  byteBuffer
                    while ((byteRead = inputStream.read(byteBuffer)) != -1)
                    {
                        bo.write(byteBuffer, 0, byteRead);
                    }

                    // преобразуем все содержимое в байтах в
                    // массив байтов для
                    // дальнейшего преобразования
                    // в строку
                    byte[] byteResult = bo.toByteArray();

                    // формируем строку с кодировкой UTF-8
                    String OutputResult = new String(byteResult, "UTF-8");

                    resultString = OutputResult;
                }
            }
            catch (Exception e)
            {
                // A failure here leaves resultString null, so nothing loads and onPostExecute
                // shows an error message.
                return null;
            }
            finally
            {
                if(connection!=null){connection.disconnect();}
            }

            return null;
        }

        //По завершению операции
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // A null reply, from a failed or non-200 request, shows only the error toast and loads
            // nothing.
            if(resultString!=null)
            {
                //Односимвольный ответ - код обновления или выхода
                if(resultString.length()==1)
                {
                    // A one-character reply is a code: 2 opens the update screen, 0 wipes the
                    // stored session and opens sign-in; any other single character does nothing,
                    // so no mail is loaded.
                    if(resultString.equals("2"))
                    {
                        Intent intent = new Intent(messages.this, update.class);startActivity(intent);
                    }
                    else if(resultString.equals("0"))
                    {
                        // Session wipe: account fields, counters, search filters and offer drafts
                        // go back to their defaults.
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

                        //Запоминаем прошлый город перед выходом
                        if(uInfo.getInt("SrchServCity", 0)>1){editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));}

                        // The last search city was kept under OldSrchServCity just above, but only
                        // when it was above 1, before being reset here.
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

                        // apply writes the preferences in the background; reads through uInfo see
                        // the new values at once.
                        editor.apply();

                        Intent intent = new Intent(messages.this, signin.class);
                        startActivity(intent);
                    }
                }
                else
                {
                    // Longer replies are parsed as JSON; a malformed reply or a missing key shows
                    // the error toast and loads nothing.
                    try
                    {
                        //Считываем массив
                        JSONObject Data = new JSONObject(resultString);
                        // status 1 removes the user bar from the header and starts the first mail
                        // load for the current mode, without refreshing the stored profile.
                        if(Data.getInt("status")==1)
                        {
                            LinearLayout UserBarNavBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                            if(UserBarNavBody!=null && UserBarNav!=null){UserBarNavBody.removeView(UserBarNav);}

                            if(SelectUserID>0)
                            {
                                MailPageType=2;
                                new LoadMail().execute();
                            }
                            else
                            {
                                MailPageType=1;
                                new LoadMail().execute();
                            }
                        }
                        else
                        {
                            // Any other status carries the full profile. Banned 0 or 5 keeps the
                            // session: profile and counters are stored, the header and shortcuts
                            // refreshed and the first mail load started. Any other Banned value
                            // wipes the session and opens sign-in without loading mail.
                            final int Banned = Data.getInt("Banned");

                            final int UserID = Data.getInt("UserID");
                            final String UserName = Data.getString("UserName");
                            final String UserNick = Data.getString("UserNick");
                            final String UserEmail = Data.getString("UserEmail");
                            String UserPhone = Data.getString("UserPhone");
                            // org.json returns a JSON null as the string null, so such fields
                            // become empty, or 0 for UserSpec.
                            if(UserPhone==null || UserPhone.equals("null")){UserPhone=""; }
                            final String LastDate = Data.getString("UserLastDate");
                            final int UserCity = Data.getInt("UserCity");
                            final String UserCityName = Data.getString("UserCityName");
                            final int UserType = Data.getInt("UserType");
                            String UserPhoto = Data.getString("UserPhoto");
                            if(UserPhoto==null || UserPhoto.equals("null")){UserPhoto=""; }
                            // UserPhotoID is read as a string first, so a JSON null does not make
                            // getInt throw; the int then stays 0.
                            String UserPhotoID = Data.getString("UserPhotoID");
                            int UserPhotoIDInt = 0;
                            if(UserPhotoID==null || UserPhotoID.equals("null")){UserPhotoID=""; }
                            else {UserPhotoIDInt=Data.getInt("UserPhotoID");}
                            final String UserShowPhone = Data.getString("ShowPhone");
                            final String UserGetMessage = Data.getString("GetMessage");
                            int NewEvents = Data.getInt("NewEvents");
                            int NewMessages = Data.getInt("NewMessages");
                            String UserSpec = Data.getString("UserSpec");
                            if(UserSpec==null || UserSpec.equals("null")){UserSpec="0"; }
                            String UserAbout = Data.getString("UserAbout");
                            if(UserAbout==null || UserAbout.equals("null")){UserAbout=""; }
                            String UserService = Data.getString("UserService");
                            if(UserService==null || UserService.equals("null")){UserService=""; }
                            String UserAdress = Data.getString("UserAdress");
                            if(UserAdress==null || UserAdress.equals("null")){UserAdress=""; }
                            String UserLat = Data.getString("UserLat");
                            if(UserLat==null || UserLat.equals("null")){UserLat=""; }
                            String UserLong = Data.getString("UserLong");
                            if(UserLong==null || UserLong.equals("null")){UserLong=""; }

                            int UserNewOfferCheck = Data.getInt("NewOfferCheck");

                            //Проверяем записи для бана
                            if(Banned==0 || Banned==5)
                            {
                                //Записываем новую информацию
                                SharedPreferences.Editor editor = uInfo.edit();
                                //Записываем общие данные
                                if(NewEvents==0){editor.putInt("NewEvents", 0);editor.putInt("OLDEvents", 0);}else{editor.putInt("NewEvents", NewEvents);}
                                // A counter that arrives as 0 also resets its OLD counterpart; a
                                // non-zero counter leaves the OLD value as it was.
                                if(NewMessages==0){editor.putInt("NewMessages", 0);editor.putInt("OLDMessages", 0);}else{editor.putInt("NewMessages", NewMessages);}

                                editor.putInt("UserID", UserID);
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
                                editor.putInt("UserPhotoID", UserPhotoIDInt);
                                editor.putString("UserSpec", UserSpec);
                                editor.putString("UserAbout", UserAbout);
                                editor.putString("UserService", UserService);
                                editor.putString("UserAdress", UserAdress);
                                editor.putString("UserLat", UserLat);
                                editor.putString("UserLong", UserLong);
                                editor.putInt("NewOfferCheck", UserNewOfferCheck);

                                editor.putString("UserShowPhone", UserShowPhone);
                                editor.putString("UserGetMessage", UserGetMessage);

                                editor.apply();

                                //Записываем данные
                                ((TextView) headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", "")+", "+UserCityName); //Имя пользователя

                                //Загружаем счетчики - Сообщения
                                if(uInfo.getInt("NewMessages", 0)>0)
                                {
                                    ((ImageView) headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                                    ((TextView) headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    ((TextView) headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                                    ((TextView) headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
                                }
                                //Загружаем счетчики - События
                                if(uInfo.getInt("NewEvents", 0)>0)
                                {
                                    ((ImageView) headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                                    ((TextView) headerview.findViewById(R.id.naveventtext)).setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    ((TextView) headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                                    ((TextView) headerview.findViewById(R.id.naveventtext)).setTextSize(11);
                                }

                                //Настройка навигации
                                //Кнопка перехода в сообщения
                                GridLayout MessInMenu = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                                GridLayout EventInMenu = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                                // On the online path the shortcut handlers are set here, after the
                                // profile is saved.
                                MessInMenu.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if(SelectUserID>0)
                                        {
                                            if (drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.START)){drawer.closeDrawer(GravityCompat.START);}
                                            Intent intent = new Intent(messages.this, messages.class);startActivity(intent);
                                        }
                                        else {if (drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.START)){drawer.closeDrawer(GravityCompat.START);ScrollMail.fullScroll(View.FOCUS_UP);}}
                                    }
                                });
                                EventInMenu.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Intent intent = new Intent(messages.this, events.class);startActivity(intent);
                                    }
                                });

                                // The first mail load starts only after the profile is saved, with
                                // MailPageType chosen by mode.
                                if(SelectUserID>0)
                                {
                                    MailPageType=2;
                                    new LoadMail().execute();
                                }
                                else
                                {
                                    MailPageType=1;
                                    new LoadMail().execute();
                                }
                            }
                            else
                            {
                                //Записываем пустые настройки
                                SharedPreferences.Editor editor = uInfo.edit();
                                // Same wipe as the one-character 0 reply.
                                editor.putInt("NewEvents", 0);editor.putInt("OLDEvents", 0);editor.putInt("NewMessages", 0);editor.putInt("OLDMessages", 0);
                                editor.putInt("UserID", 0);editor.putString("UserName", "");editor.putString("UserNick", "");editor.putString("UserEmail", "");editor.putString("UserPhone", "");
                                editor.putInt("UserType", 0);editor.putString("LastDate", "");editor.putInt("UserCity", 0);editor.putString("UserCityName", "");editor.putString("UserPass", "");
                                editor.putString("UserPhoto", "");editor.putInt("UserPhotoID", 0);editor.putString("UserSpec", "0");editor.putString("UserAbout", "");editor.putString("UserService", "");editor.putString("UserAdress", "");editor.putString("UserLat", "");editor.putString("UserLong", "");
                                editor.putString("UserShowPhone", "");editor.putString("UserGetMessage", "");

                                //Запоминаем прошлый город перед выходом
                                if(uInfo.getInt("SrchServCity", 0)>1){editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));}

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

                                Intent intent = new Intent(messages.this, signin.class);
                                startActivity(intent);
                            }
                        }
                    }
                    catch (JSONException e){Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();}
                }
            }
            else {Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();}
        }
    }

    //Фоновая отправка сообщения и действий с перепиской
    class SendMessage extends AsyncTask<Void, Void, Void>
    {
        /**
         * SendMessage posts one action to mail.php behind a progress dialog: type 3 sends
         * NewTextMessage, 4 clears the dialog, 5 changes the blacklist. A type 3 success appends
         * the message locally when the dialog is loaded; every other success restarts the
         * activity. resultString stays null on failure.
         */
        String resultString = null;

        //Загрузчик
        ProgressDialog LoadProgress = new ProgressDialog(messages.this);

        //Предзагрузка
        protected void onPreExecute()
        {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        //Фоновая операция
        @Override
        protected Void doInBackground(Void... params)
        {
            // Same endpoint as LoadMail; MailPageType tells the server which action is meant, and
            // types 4 and 5 send only the credentials, the type and the other user's id.
            HttpURLConnection connection = null;
            try
            {
                //Настройка входящего потока
                URL url = new URL(SettingsModel.linkServer+"api/AndroidAPI/users/mail.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                String postParameters = "";
                // The password, nick and message text are URL-encoded; the photo is sent raw.
                if(MailPageType==3) {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&MailPageType="+Integer.toString(MailPageType)+"&SelectUserID="+Integer.toString(SelectUserID)+"&mynick="+URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8")+"&myphoto="+uInfo.getString("UserPhoto", "")+"&messtext="+URLEncoder.encode(NewTextMessage, "UTF-8")+"&CheckDialog="+HaveDialog; }
                else {postParameters = "myid=" +uInfo.getInt("UserID", 0)+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+"&MailPageType="+Integer.toString(MailPageType)+"&SelectUserID="+Integer.toString(SelectUserID); }
                byte[] postData = postParameters.getBytes(StandardCharsets.UTF_8);

                connection.setRequestProperty("Content-Length", ""+Integer.toString(postData.length));
                OutputStream wr = connection.getOutputStream();
                wr.write(postData);

                //Подключаемся к потоку
                connection.connect();

                int statusCode = connection.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();

                if (statusCode !=  200) {}
                else
                {
                    InputStream inputStream = connection.getInputStream();

                    // считываем сюда
                    byte[] byteBuffer = new byte[8192];

                    int byteRead;
                    // считываем байты из входящего потока в буфер  byteBuffer
                    while ((byteRead = inputStream.read(byteBuffer)) != -1)
                    {
                        bo.write(byteBuffer, 0, byteRead);
                    }

                    // преобразуем все содержимое в байтах в
                    // массив байтов для
                    // дальнейшего преобразования
                    // в строку
                    byte[] byteResult = bo.toByteArray();

                    // формируем строку с кодировкой UTF-8
                    String OutputResult = new String(byteResult, "UTF-8");

                    resultString = OutputResult;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                if(connection!=null){connection.disconnect();}
            }

            return null;
        }

        //По завершению операции
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The progress dialog is dismissed before the reply is checked; a null reply then does
            // nothing more.
            LoadProgress.dismiss();

            // Codes 0, 1, 3 and 4 show toasts and change nothing; 2 restarts the screen; any other
            // reply counts as success.
            if(resultString!=null)
            {
                //Обрабатываем ответ сервера в зависимости от результата
                if(resultString.equals("0")) {Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();}
                else if(resultString.equals("1")) {Toast.makeText(getApplicationContext(), "Слишком короткое сообщение!", Toast.LENGTH_SHORT).show();}
                else if(resultString.equals("2")){finish();startActivity(getIntent());}
                else if(resultString.equals("3")) {Toast.makeText(getApplicationContext(), "Пользователь у вас в черном списке.", Toast.LENGTH_SHORT).show();}
                else if(resultString.equals("4")) {Toast.makeText(getApplicationContext(), "Пользователь добавил вас в черный список.", Toast.LENGTH_SHORT).show();}
                else
                {
                    if(MailPageType==3)
                    {
                        // The local append needs a finished load; otherwise the screen restarts to
                        // show the message from the server.
                        if(CheckLoadMail==true)
                        {
                            // Rows recorded as unread incoming are set back to the normal
                            // background after a send.
                            if(selNumPostLoad>0)
                            {
                                for (int l=0;l<selNumPostLoad;l++)
                                {
                                    LinearLayout Mess = (LinearLayout) findViewById(ArrIDPost[l]);
                                    if(Mess!=null) {Mess.setBackgroundColor(Color.parseColor("#e2e9ef"));}
                                }
                            }

                            // The input is cleared only on this success path, so a send that fails
                            // keeps the typed text.
                            FormForMessage.setText("");

                            LinearLayout MessageCont = new LinearLayout(messages.this);
                            MessageCont.setBackgroundColor(Color.parseColor("#e2e9ef"));
                            MessageCont.setOrientation(LinearLayout.VERTICAL);

                            //Получение информации о времени
                            Locale locale = new Locale("ru", "RU");
                            // The bubble shows the device's current time as HH:mm, for example
                            // 14:05, not a time from the server.
                            SimpleDateFormat justTime = new SimpleDateFormat("HH:mm", locale);
                            GregorianCalendar calendar = new GregorianCalendar();
                            long timeInMillis = calendar.getTimeInMillis();

                            String StringTime = justTime.format(timeInMillis);

                            LinearLayout Message = new LinearLayout(messages.this);
                            Message.setBackgroundColor(Color.parseColor("#e2e9ef"));
                            Message.setGravity(Gravity.RIGHT);

                            //Копирование текста сообщения по долгому нажатию
                            final String finalMailText = NewTextMessage;
                            Message.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(finalMailText);
                                    Toast.makeText(getApplicationContext(), "Текст скопирован.", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            });

                            LinearLayout MessageCont2 = new LinearLayout(messages.this);
                            MessageCont2.setOrientation(LinearLayout.HORIZONTAL);
                            MessageCont2.setGravity(Gravity.TOP);


                            LinearLayout MessagePlace = new LinearLayout(messages.this);
                            MessagePlace.setBackgroundColor(Color.parseColor("#c8dff4"));
                            MessagePlace.setOrientation(LinearLayout.VERTICAL);
                            MessagePlace.setPadding(13,13,13,13);
                            int minheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                            MessagePlace.setMinimumHeight(minheight);
                            MessagePlace.setGravity(Gravity.TOP);

                            LinearLayout MessDate = new LinearLayout(messages.this);
                            MessDate.setOrientation(LinearLayout.HORIZONTAL);
                            MessDate.setGravity(Gravity.CENTER_VERTICAL);

                            TextView TextMail = new TextView(messages.this);
                            TextMail.setTextSize(16);
                            TextMail.setTextColor(Color.parseColor("#434343"));
                            TextMail.setText(NewTextMessage);

                            TextView DataMail = new TextView(messages.this);
                            DataMail.setTextColor(Color.parseColor("#737473"));
                            DataMail.setTextSize(14);
                            DataMail.setText(StringTime);

                            // A message just sent always carries the unread label.
                            TextView NoRead = new TextView(messages.this);
                            NoRead.setTextColor(Color.parseColor("#737473"));
                            NoRead.setTextSize(14);
                            NoRead.setText("Не прочинато");

                            MessagePlace.addView(TextMail);
                            MessDate.addView(DataMail);
                            MessDate.addView(NoRead);

                            MessagePlace.addView(MessDate);
                            MessageCont2.addView(MessagePlace);
                            Message.addView(MessageCont2);
                            MessageCont.addView(Message);

                            ViewGroup.LayoutParams Width = Message.getLayoutParams();
                            Width.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            Message.setLayoutParams(Width);

                            ViewGroup.LayoutParams Width3 = MessageCont2.getLayoutParams();
                            Width3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            MessageCont2.setLayoutParams(Width3);
                            ViewGroup.MarginLayoutParams Margin3 = (ViewGroup.MarginLayoutParams)MessageCont2.getLayoutParams();
                            int base3 = 10;
                            int margin3 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base3, getResources().getDisplayMetrics());
                            // The new bubble gets 20dp below, 10dp at the sides and none above.
                            Margin3.setMargins(margin3,0,margin3,margin3*2);
                            MessageCont2.setLayoutParams(Margin3);

                            ViewGroup.LayoutParams Width5 = MessagePlace.getLayoutParams();
                            Width5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            MessagePlace.setLayoutParams(Width5);

                            ViewGroup.LayoutParams Width4 = MessDate.getLayoutParams();
                            Width4.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            MessDate.setLayoutParams(Width4);
                            ViewGroup.MarginLayoutParams Margin5 = (ViewGroup.MarginLayoutParams)MessDate.getLayoutParams();
                            int base5 = 5;
                            int margin5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base5, getResources().getDisplayMetrics());
                            Margin5.setMargins(0,margin5,0,0);
                            MessDate.setLayoutParams(Margin5);

                            ViewGroup.MarginLayoutParams Margin7 = (ViewGroup.MarginLayoutParams)NoRead.getLayoutParams();
                            Margin7.setMargins(margin5,0,0,0);
                            NoRead.setLayoutParams(Margin7);

                            // ReadyToTopScroll 2 makes reaching the top reload the whole screen
                            // instead of loading an older page.
                            CheckLoadMail=true;
                            ReadyToTopScroll=2;

                            // The bubble is appended after all existing content.
                            MailPageCont.addView(MessageCont);

                            // Handler message 0 posts a scroll to the bottom, so it runs after the
                            // new bubble is laid out.
                            myHandler.sendEmptyMessage(0);
                        }
                        else
                        {
                            finish();
                            startActivity(getIntent());
                        }
                    }
                    else
                    {
                        // Clear and blacklist successes restart the screen so it rebuilds from the
                        // server.
                        finish();
                        startActivity(getIntent());
                    }

                }
            }
        }

        //Обработчик поток
        Handler myHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                    {
                        ScrollMail.post(new Runnable() {
                            @Override
                            public void run() {
                                ScrollMail.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                    break;
                }
            }

        };
    }

}
