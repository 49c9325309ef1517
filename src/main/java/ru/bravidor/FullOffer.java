/*
 * Shows one offer's page and the navigation around it. onCreate reads the signed-in user id from
 * the "UserInfo" preferences and the offer id and owner id from the launching intent, then sets up
 * the toolbar, the drawer header and the comment box. Offline, it builds a retry panel; online, it
 * starts a CheckVersion task. A scroll listener starts ScrollLoadComm near the bottom of the page,
 * but only while the HaveMoreComments and CheckLoadComm flags are both set. The menu handlers
 * build offer links from SettingsController.linkServer, and onActivityResult turns a picked image
 * into a bitmap for SendNewPhotoReq.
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
import android.content.res.Resources;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullOffer extends AppCompatActivity{

/**
 * State lives in plain fields that the click listeners, the dialogs and the task classes all
 * share. Each listener writes the fields a request needs and only then calls execute(), because
 * the tasks take no parameters. Keep that order when adding a new action: the values must be in
 * place before the task starts.
 */

    /**
     * Preferences file name; the user id, nick, name, photo and unread counters below are all read
     * from this one file.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    //Сохранение данных пользователя
    /**
     * Opened once in onCreate; the shown code only reads from it and never writes.
     */
    private SharedPreferences uInfo;
    //логин автора
    //Новые данные изменяемого предложения
    /**
     * FeedTextCont is set only after the feedback text passes the 10-character check and a kind
     * has been chosen in the spinner. So whenever SendNewFeedback is started from this page, the
     * field holds at least 10 characters.
     */
    String UserNick,NewOffersName,FeedTextCont,NewOffersText;
    //Мой ID
    //Тип пользователя
    //ID автора предложения
    /**
     * NewOffersCity is a position in CityNames, where position 0 is the prompt and is refused on
     * save. NewOffersSpec comes from the "UserSpec" preference string parsed as an int, not from
     * the OfferSpec in the reply.
     */
    /**
     * MyUserID is 0 when no user is stored, and every signed-in check below tests MyUserID>0.
     * SelectOffer and OfferUserID come from intent extras and default to 0 when missing.
     */
    int MyUserID=0,UserType=0,SelectOffer=0,OfferUserID,devType=0,NewOffersCity,NewOffersSpec;
    /**
     * An empty string means no offer photo is known; onConfigurationChanged reloads the image only
     * when this is non-empty.
     */
    //Если присутствует - ссылка на фото
    String PhotoOfferLink ="";
    //Включена ли возможность комментирования
    //partype - тип добавления; feedcontval - тип отзыва; FeedTextCont - текст отзыва
	/**
	 * A value of 1 enables both the new-comment block and the reply links on other users'
	 * comments; any other value hides both.
	 */
    //Число, указывающее, можно ли комментировать
	/**
	 * Set to 2 before an edit and 3 before a delete, together with SelCommIDforDo and
	 * EditCommTextVal, right before new SendComment().execute() is called with no arguments.
	 */
   //1-добавить комментарий; 2 - изменить; 3 - удалить комментарий
    //Номер комментария, с которым работаем (2,3)
    int CommentMyOffer=1,partype=0,feedcontval=0,ResComm=1,CommPageType=0,SelCommIDforDo=0;
    //Новый текст для комментирования
    String EditCommTextVal="";
    //ID фото и само фото
    int OfferPhotoID=0;
    /**
     * OfferPhotoBody holds the photo file name taken from the reply. When OfferPhotoID is above 0,
     * the name is added after SettingsController.linkServer and "photos/" to build PhotoOfferLink.
     * The id itself goes to ZoomPhoto under the key "SelectPhotoID".
     */
    String OfferPhotoBody ="";
    /**
     * Set to 3 by the upload task just before ReqEditOffer is started.
     */
    //Тип запроса на изменение предложения и необходимость загрузки фото
    int SendTypeReq=0;
    File imgCamFile = null;
    /**
     * Must hold a bitmap before SendNewPhotoReq runs: a null here throws inside doInBackground,
     * the catch swallows it, and nothing follows the upload.
     */
    Bitmap thumbnailBitmap = null;
    Uri selectedImage = null;
    /**
     * NeedLoadPhoto becomes true only through the upload button in the edit dialog, and always
     * together with SendTypeReq = 3. The plain save button also sets 3 but leaves this flag as it
     * was. SendTypeReq 5 is set only by the delete-photo link.
     */
	/**
	 * Becomes true when a page reply holds eleven entries.
	 */
    //имеются дополнительные комментарии
    /**
     * HaveMoreComments and CheckLoadComm must both be true for the scroll listener to start a
     * comment load.
     */
    boolean NeedLoadPhoto=false,HaveMoreComments=false;
	/**
	 * SelectCommID receives the user id of the author being replied to. MyUserID is compared with
	 * each comment's author id to choose the row's links, and a value of 0 or below suppresses
	 * reply links.
	 */
    //На кого пишу
    //Страница загрузки
    int SelectCommID,CommPageNow=1;
    //Счетчики и массивы для загрузки фото комментариев
    /**
     * selNumPostLoad is the next free slot in ArrIDPost and ArrPostContLoad, and it is also used
     * as the id of the comment photo view. MaxselNumLoad counts the filled slots. Both restart at
     * 0 each time the first page is parsed, so after ten rows each of them is 10.
     */
    int MaxselNumLoad=0,selNumPostLoad=0;
	/**
	 * Becomes true after a parsed page has been appended to CommPlace, or after a page failed to
	 * load so it can be requested again.
	 */
    /**
     * CheckLoadComm turns true once the comment section is settled. That happens when there are no
     * comments, when the payload is the "0" placeholder, or when every row has been built. A JSON
     * error inside the comment block leaves it unchanged.
     */
    /**
     * A boxed Boolean, so it is unboxed inside the scroll listener; it starts false, so no scroll
     * load can start until it is set true.
     */
    Boolean CheckLoadComm=false;

    View headerview;
    //Список городов
    List<String> CityNames;
    Toolbar toolbar;
    ActionBar actionBar;
    DrawerLayout drawer;
    //Блок, куда ляжет комментарий
    //Основной блок предложения
    LinearLayout newcomment, CommPlace, FullOfferCont, FullOfferPage;
    NavigationView navigationView;
	/**
	 * Reply links scroll ScrollFullOffer to the bottom so FormForComment is in view; newcomment is
	 * the block revealed after a load only when ResComm is 1.
	 */
    //Прокрутка страницы предложения
    ScrollView ScrollFullOffer;
    SettingsController SettingsModel;
    //Форма для ввода комментариев
    EditText FormForComment;

	/**
	 * Parallel arrays for the current page: slot i holds the avatar view id and the photo value of
	 * the i-th rendered comment. selNumPostLoad is the next free slot and restarts at 0 each page,
	 * while MaxselNumLoad keeps counting across pages so avatar ids do not repeat.
	 */
    /**
     * ArrPostContLoad holds the photo file name for the matching slot, or the string "0" when the
     * comment author has no photo. Every filled slot therefore has a non-empty value.
     */
    String[] ArrPostContLoad;
    /**
     * ArrIDPost gets 25 slots, while one page draws at most 10 rows, so the first page stays
     * inside the bounds. Slot i holds the view id of row i's photo, and that id is i itself.
     */
    int[] ArrIDPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fulloffer);
        toolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow goes through onBackPressed, so an open drawer is closed first instead of
        // the activity being left.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel=new SettingsController();
        CityNames=new ArrayList<>();
        // A heading entry goes at index 0, so each city's position here is one more than its index
        // in getCityListOld.
        CityNames.add("Город");
        CityNames.addAll(SettingsController.getCityListOld());
        MyUserID=uInfo.getInt("UserID",0);
        SelectOffer=getIntent().getIntExtra("SelectOffer",0);
        OfferUserID=getIntent().getIntExtra("OfferUserID",0);
        ScrollFullOffer=(ScrollView) findViewById(R.id.ScrollFullOffer);
        FullOfferPage=(LinearLayout) findViewById(R.id.FullOfferPage);
        FullOfferPage.setGravity(Gravity.CENTER_HORIZONTAL);
        FullOfferCont=(LinearLayout) findViewById(R.id.FullOfferCont);
        // The offer container starts hidden; nothing in onCreate makes it visible.
        FullOfferCont.setVisibility(View.GONE);
        CommPlace=(LinearLayout) findViewById(R.id.CommPlace);
        CommPlace.setGravity(Gravity.CENTER_HORIZONTAL);
        //Добавляем проверку нажатия на комментарий. В случае, если пользователь не залогинен - кидает на страницу входа
        FormForComment=(EditText) findViewById(R.id.FormForComment);
        // Focusing the comment field while signed out opens the sign-in screen instead of allowing
        // typing to be useful.
        FormForComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(MyUserID<=0){
                        Intent Signin= new Intent(FullOffer.this, signin.class);
                        startActivity(Signin);
                    }
                }
            }
        });
        // задаем ширину формы ввода комментария в соответствии с шириной экрана
        ViewGroup.LayoutParams paramsFormComment = FormForComment.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The field is the screen width minus 44dp. For example, at density 2.0 that is 88px, so a
        // 1080px-wide screen gives 992px. The float from applyDimension is truncated by the cast.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        paramsFormComment.width=displayMetrics.widthPixels-px;
        FormForComment.setLayoutParams(paramsFormComment);

        newcomment=(LinearLayout) findViewById(R.id.newcomment);
        newcomment.setVisibility(View.GONE);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        headerview = navigationView.getHeaderView(0);

        // The header photo loads only when online and a stored photo id is positive. Offline, the
        // placeholder image and a light blue border are shown instead.
        if(MyUserID>0) {
            LinearLayout PhotoHeadBorder = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhotoHead = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            if (this.isOnline()) {
                int PhotoID=uInfo.getInt("UserPhotoID",0);
                if(PhotoID>0){
                    // A white border is set before Picasso starts loading, and the placeholder
                    // shows until the server photo arrives.
                    PhotoHeadBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get()
                            .load(SettingsController.linkServer+"photos/"+uInfo.getString("UserPhoto",""))
                            .placeholder(R.drawable.nophoto)
                            .into(UserPhotoHead);
                }
            } else {
                UserPhotoHead.setImageResource(R.drawable.nophoto);
                PhotoHeadBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            TextView UserNameHead=(TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText(uInfo.getString("UserNick",""));
            //Добавляем подпись пользователя в профиль
            TextView UserAboutHead=(TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText(uInfo.getString("UserName",""));
        }

        // Offline branch: a spinner and a text line are added to the page as retry controls. Both
        // re-check connectivity; if online, they finish and restart this activity with the same
        // intent, so the offer and owner ids are read again.
        boolean online = this.isOnline();
        if (!online){

            ProgressBar rotation= new ProgressBar(FullOffer.this);
            rotation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isOnline()){
                        Toast toast = Toast.makeText(getApplicationContext(),"Нет соединения с интернетом!",Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        finish();
                        startActivity(getIntent());
                    }
                }
            });
            TextView textError= new TextView(FullOffer.this);
            textError.setTextColor(Color.parseColor("#206fae"));
            textError.setGravity(Gravity.CENTER_HORIZONTAL);
            textError.setText("Обновить страницу");
            textError.setTextSize(14);
            textError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isOnline()){
                        Toast toast = Toast.makeText(getApplicationContext(),"Нет соединения с интернетом!",Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        finish();
                        startActivity(getIntent());
                    }
                }
            });
            // The views must be added before getLayoutParams is read, because a new view has no
            // LayoutParams until addView gives it the parent's default ones.
            FullOfferPage.addView(rotation);
            FullOfferPage.addView(textError);

            // Задаем размеры индикатора, поле вокруг него, поле вокруг текста
            ViewGroup.LayoutParams paramRotation = rotation.getLayoutParams();
            // The spinner is 30dp square with a 20dp top margin. The text gets half that above it
            // and the full 20dp below it.
            int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            paramRotation.height=px2;
            paramRotation.width=px2;
            rotation.setLayoutParams(paramRotation);
            // The cast works because LinearLayout's default LayoutParams are margin params.
            ViewGroup.MarginLayoutParams paramRotarionMargin = (ViewGroup.MarginLayoutParams) rotation.getLayoutParams();
            int px3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            paramRotarionMargin.setMargins(0, px3, 0, 0);
            rotation.setLayoutParams(paramRotarionMargin);
            ViewGroup.MarginLayoutParams paramTextError = (ViewGroup.MarginLayoutParams) textError.getLayoutParams();
            // px3/2 is integer division. For example, at density 2.625, 20dp is 52px, giving a
            // 26px top margin.
            paramTextError.setMargins(0, px3/2, 0, px3);
            textError.setLayoutParams(paramTextError);

            Toast toast = Toast.makeText(getApplicationContext(),"Нет соединения с интернетом!",Toast.LENGTH_SHORT);
            toast.show();
        }
        if (!online || MyUserID > 0) {
            // In this method, unread counters and the messages and events links are set only for
            // a signed-in user, offline or online; offline, a guest's user bar is removed.
            if(MyUserID>0) {
                if (uInfo.getInt("NewMessages", 0) > 0) {
                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.navmessageico);
                    navmessageico.setImageResource(R.drawable.newmessage);
                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.navmessagetext);
                    // The count is read again from preferences; it matches the value tested just
                    // above.
                    navmessagetext.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize(11);
                }
                if (uInfo.getInt("NewEvents", 0) > 0) {
                    ImageView navmessageico = (ImageView) headerview.findViewById(R.id.naveventico);
                    navmessageico.setImageResource(R.drawable.newevents);
                    TextView navmessagetext = (TextView) headerview.findViewById(R.id.naveventtext);
                    navmessagetext.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                    navmessagetext.setTextColor(Color.parseColor("#203f4c"));
                    navmessagetext.setTextSize(11);
                }
                GridLayout messnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout eventnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);
                messnav.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent messages = new Intent(FullOffer.this, messages.class);
                        startActivity(messages);
                    }
                });
                eventnav.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent events = new Intent(FullOffer.this, events.class);
                        startActivity(events);
                    }
                });
            }else{
                // Signed out: the user bar is removed from the header. The null check keeps this
                // from failing on a header layout that lacks either view.
                LinearLayout MainNavigBody=(LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout UserBarNav=(LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if(MainNavigBody!=null&&UserBarNav!=null){
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        }
        if (online) {
            // Online path: CheckVersion runs and sets the header counters and links again.
            new CheckVersion().execute();
        }
        //тут добавляем прослушку события прокрутки списка
        ScrollFullOffer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Both flags must be set and the device online before any position math is done.
                if(HaveMoreComments&&CheckLoadComm){
                    if(isOnline()){
                        ScrollView v = (ScrollView) findViewById(R.id.ScrollFullOffer);
                        LinearLayout posts = (LinearLayout) findViewById(R.id.FullOfferPage);
                        int scrollY = v.getScrollY();
                        int visibleHeight = v.getHeight();
                        // This is how far the page bottom sits below the visible area. For
                        // example, a bottom of 3000, a view height of 1800 and scrollY 1200 give
                        // 0, which triggers a load.
                        int lastButtomDelta = posts.getBottom()-(visibleHeight+scrollY);
                        // The scrollY>10 check keeps a page shorter than the view, where the delta
                        // is negative even at scrollY 0, from loading on the first scroll event.
                        if(lastButtomDelta<=0&&scrollY>10){ // находимся в нижней части списка и список прокручен
                            // The flag is cleared before the task starts, so later scroll events
                            // during the load cannot start a second ScrollLoadComm; it has to be
                            // set true again for the next page.
                            CheckLoadComm=false;
                            new ScrollLoadComm().execute();
                        }
                    }
                }
            }
        });

        // The profile row opens the user's own profile with their id and nick, or opens sign-in
        // when signed out.
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);
        UserToProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawers();
                if(MyUserID>0) {
                    Intent intentSel = new Intent(FullOffer.this, profile.class);
                    intentSel.putExtra("SelectUser", MyUserID);
                    intentSel.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                    startActivity(intentSel);
                }else{
                    Intent Signin= new Intent(FullOffer.this, signin.class);
                    startActivity(Signin);
                }
            }
        });

        navigationView.inflateMenu(R.menu.menu_clients);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // This needs menu_clients to have at least three items, or getItem throws.
                        // All of them are unchecked so no item stays highlighted after navigating.
                        navigationView.getMenu().getItem(0).setChecked(false);
                        navigationView.getMenu().getItem(1).setChecked(false);
                        navigationView.getMenu().getItem(2).setChecked(false);
                        drawer.closeDrawers();
                        toolbar.getMenu().clear();
                        // Only the services and orders items start an activity; any other item
                        // just closes the drawer.
                        switch (menuItem.getItemId()) {
                            case R.id.services:{
                                Intent SerMain = new Intent(FullOffer.this, main.class);
                                startActivity(SerMain);
                                break;
                            }
                            case R.id.orders:{
                                Intent SerOrders = new Intent(FullOffer.this, orders.class);
                                startActivity(SerOrders);
                                break;
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * Returns true when an active network exists and is connected or still connecting, so a
     * connecting network already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams paramsFormComment = FormForComment.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        paramsFormComment.width=displayMetrics.widthPixels-px;
        FormForComment.setLayoutParams(paramsFormComment);

        if(!PhotoOfferLink.equals("")){
            ImageView OfferImage=(ImageView) findViewById(R.id.OfferImage);
            // The cached copy is dropped so the image is fetched and cropped again, rather than
            // reused from Picasso's memory cache.
            Picasso.get().invalidate(PhotoOfferLink);
            Picasso.get()
                    .load(PhotoOfferLink)
                    .transform(new CropSquareTransformation())
                    .into(OfferImage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The owner menu needs both ids positive as well as equal; otherwise a signed-out user (0)
        // opening an offer with a missing owner extra (0) would match.
        if(MyUserID==OfferUserID&&MyUserID>0&&OfferUserID>0){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.myoffer, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.profservice, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shareButton: {
                Intent ii = new Intent(Intent.ACTION_SEND);
                ii.setType("text/plain");
                String smess, stype;
                // UserType 2 selects the first wording. The field starts at 0, which selects the
                // second.
                if(UserType==2) {
                    smess = "Предложение мастера " + UserNick + " в системе ServiceApp: " + SettingsController.linkServer + "offers/" + Integer.toString(SelectOffer);
                    stype = "Интересное предложение мастера в системе serviceapp.example";
                } else {
                    smess = "Предложение сервиса " + UserNick + " в системе ServiceApp: " + SettingsController.linkServer + "offers/" + Integer.toString(SelectOffer);
                    stype = "Интересное предложение сервиса в системе serviceapp.example";
                }
                ii.putExtra(Intent.EXTRA_SUBJECT, stype);
                ii.putExtra(Intent.EXTRA_TEXT, smess);
                startActivity(Intent.createChooser(ii, "Поделиться ссылкой"));
                break;
            }
            case R.id.copylink: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the same offer URL that the share and open-in-browser items use.
                clipboard.setText(SettingsController.linkServer + "offers/" + Integer.toString(SelectOffer));
                Toast toast = Toast.makeText(getApplicationContext(),"Скопировано", Toast.LENGTH_SHORT);
                toast.show();
                break;
            }
            case R.id.openinbrowser: {
                Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer + "offers/" + Integer.toString(SelectOffer)));
                startActivity(openlink);
                break;
            }
            case R.id.reportprofile: {
                // A complaint email whose subject carries the offer number, so it can be matched
                // to the offer.
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType("text/plain");
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@serviceapp.example"});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на предложение #" + Integer.toString(SelectOffer));
                sendMail.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                startActivity(sendMail);
                break;
            }
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Both storage permissions are requested together, though only the write permission is checked
     * before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Static, so any activity can call it. It returns right away, and the user's answer arrives
     * later through the activity's permission-result callback under request code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Проверяем наличие разрешений доступа к хранилищу
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Если права отсутствуют, запрашиваем права доступа
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 decodes the Uri already held in selectedImage and then deletes imgCamFile. Code 1
        // takes the Uri from the returned intent.
        switch(requestCode) {
            case 0:
                if (resultCode==RESULT_OK) {
                    thumbnailBitmap = grabImage(selectedImage);
                    if(thumbnailBitmap!=null) {
                        // An upload starts only with a decoded bitmap and a connection; offline, a
                        // toast is shown and the bitmap stays in the field.
                        if(isOnline()) new SendNewPhotoReq().execute();
                        else {
                            Toast toast = Toast.makeText(getApplicationContext(),"Для работы приложения необходимо подключение к интернету!",Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    // The file is deleted once the bitmap is in memory, whether or not an upload
                    // was started.
                    if (imgCamFile.exists()) imgCamFile.delete();
                }
                break;
            case 1:
                if(resultCode==RESULT_OK) {
                    selectedImage = data.getData();
                    try {
                        thumbnailBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    } catch (IOException e) {
                    }
                    if (thumbnailBitmap != null) {
                        // Same rule as code 0: no bitmap, no upload; no connection, a toast
                        // instead.
                        if(isOnline()) new SendNewPhotoReq().execute();
                        else {
                            Toast toast = Toast.makeText(getApplicationContext(),"Для работы приложения необходимо подключение к интернету!",Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Notifies observers of the Uri, then decodes it. Any exception gives null, which the caller
     * treats as nothing to send.
     */
    public Bitmap grabImage(Uri shoot) {
        this.getContentResolver().notifyChange(shoot, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, shoot);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is only closed. Otherwise the first three drawer items are unchecked and
        // the normal back action leaves the activity.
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

        headerview = navigationView.getHeaderView(0);

        if (MyUserID == 0 && uInfo.getInt("UserID", 0) > 0) {
            // Signed in meanwhile: the guest header has lost its user bar, so the screen opens anew.
            finish();
            startActivity(getIntent());
            return;
        }
        if(MyUserID > 0) {
            uInfo = getSharedPreferences("UserInfo",MODE_PRIVATE);
            if (uInfo.getInt("UserID", 0) > 0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            }else{
                MyUserID = 0;
                UserType = 0;
            }

            navigationView = findViewById(R.id.nav_view);

            LinearLayout UserPhotoBorder = (LinearLayout)headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhoto = (ImageView)headerview.findViewById(R.id.UserPhotoHead);
            if(uInfo.getInt("UserPhotoID", 0) > 0){
                UserPhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhoto);

            }else {
                UserPhoto.setImageResource(R.drawable.nophoto);
                UserPhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            ((TextView)headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", ""));
            ((TextView)headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", ""));

            if(uInfo.getInt("NewMessages", 0) > 0){
                ((ImageView)headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                ((TextView)headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +" +Integer.toString(uInfo.getInt("NewMessages", 0)));
                ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
            }

            if(uInfo.getInt("NewEvents", 0) > 0){
                ((ImageView)headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                ((TextView)headerview.findViewById(R.id.naveventtext)).setText("Уведомления +" +Integer.toString(uInfo.getInt("NewEvents", 0)));
                ((TextView)headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                ((TextView)headerview.findViewById(R.id.naveventtext)).setTextSize(11);
            }

            GridLayout ToMessages = (GridLayout)headerview.findViewById(R.id.tomessagesnav);
            GridLayout ToEvents = (GridLayout)headerview.findViewById(R.id.toeventsnav);

            ToMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(FullOffer.this, messages.class);
                    FullOffer.this.startActivity(myIntent);
                }
            });

            ToEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(FullOffer.this, events.class);
                    FullOffer.this.startActivity(myIntent);
                }
            });

        }else{
            LinearLayout MainNavigBody = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);
            if(MainNavigBody != null) {
                if(UserBarNav != null) {
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        }
    }

    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OldEvents = 0;
        int OldMessages = 0;

        protected void onPreExecute(){
            super.onPreExecute();

            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String link;
            String urlParameters;
            try {
                link = SettingsController.linkServer + "api/AndroidAPI/version.php";
                if(uInfo.getInt("UserID", 0) > 0){
                    urlParameters =
                            "myid=" + uInfo.getInt("UserID", 0)
                                    + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                                    + "&version=" + SettingsModel.getVersion();
                }else{
                    urlParameters = "version=" + SettingsModel.getVersion();
                }
            }catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            HttpURLConnection con = null;
            try {
                URL url = new URL(link);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));

                con.connect();
                int responseCode = con.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    byte[] b = new byte[1024 * 8];
                    int bytesRead = -1;
                    while ( ( bytesRead = is.read( b ) ) != -1 ) {
                        baos.write( b, 0, bytesRead );
                    }
                    byte[] bytes = baos.toByteArray();
                    resultString = new String( bytes, "UTF-8" );
                }
            }catch (Exception e) {
                // network errors leave resultString null
            } finally {
                if (con != null) con.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(resultString != null) {
                if(resultString.length() == 1){
                    if(resultString.equals("2")){
                        Intent myIntent = new Intent(FullOffer.this, update.class);
                        FullOffer.this.startActivity(myIntent);
                    }else if(resultString.equals("0")){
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
                        if(uInfo.getInt("SrchServCity", 0) > 1) {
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
                        Intent myIntent = new Intent(FullOffer.this, signin.class);
                        FullOffer.this.startActivity(myIntent);
                    }
                }else {
                    try {
                        final JSONObject obj = new JSONObject(resultString);

                        if(obj.has("new_city_list")){

                            if(!obj.getString("new_city_list").equals("") && !obj.getString("new_city_list").equals("null")){
                                JSONArray NewCityListArray = new JSONArray(obj.getString("new_city_list"));
                                if(NewCityListArray.length() > 0){
                                    for (int i = 0; i < NewCityListArray.length(); i++) {
                                        JSONObject NCObj = NewCityListArray.getJSONObject(i);

                                        CityNames.add(NCObj.getString("char") + " " + NCObj.getString("name"));
                                    }
                                }
                            }
                        }

                        if (obj.getInt("status") == 1) {

                            LinearLayout MainNavigBody = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);
                            if(MainNavigBody != null) {
                                if(UserBarNav != null) {
                                    MainNavigBody.removeView(UserBarNav);
                                }
                            }

                            new GetOfferInfo().execute();

                        }else{
                            int bunned = obj.getInt("Banned");
                            int UserID = obj.getInt("UserID");
                            String UserName = obj.getString("UserName");
                            String UserNick = obj.getString("UserNick");
                            String UserEmail = obj.getString("UserEmail");
                            String UserPhone = "";
                            if(obj.getString("UserPhone") != null){
                                if(!obj.getString("UserPhone").equals("null")) {
                                    UserPhone = obj.getString("UserPhone");
                                }
                            }
                            String LastDate = obj.getString("UserLastDate");
                            int UserCity = obj.getInt("UserCity");
                            String UserCityName = obj.getString("UserCityName");
                            int UserType = obj.getInt("UserType");
                            String UserPhoto = "";
                            if(obj.getString("UserPhoto") != null){
                                if(!obj.getString("UserPhoto").equals("null")) {
                                    UserPhoto = obj.getString("UserPhoto");
                                }
                            }
                            int UserPhotoID = 0;
                            if(obj.getString("UserPhotoID") != null){
                                if(!obj.getString("UserPhotoID").equals("null")) {
                                    UserPhotoID = obj.getInt("UserPhotoID");
                                }
                            }
                            String ShowPhone = obj.getString("ShowPhone");
                            String GetMessage = obj.getString("GetMessage");
                            Integer NewEvents = obj.getInt("NewEvents");
                            Integer NewMessages = obj.getInt("NewMessages");
                            String UserSpec = "0";
                            if(obj.getString("UserSpec") != null){
                                if(!obj.getString("UserSpec").equals("null")) {
                                    UserSpec = obj.getString("UserSpec");
                                }
                            }
                            String UserAbout = "";
                            if(obj.getString("UserAbout") != null){
                                if(!obj.getString("UserAbout").equals("null")) {
                                    UserAbout = obj.getString("UserAbout");
                                }
                            }
                            String UserService = "";
                            if(obj.getString("UserService") != null){
                                if(!obj.getString("UserService").equals("null")) {
                                    UserService = obj.getString("UserService");
                                }
                            }
                            String UserAdress = "";
                            if(obj.getString("UserAdress") != null){
                                if(!obj.getString("UserAdress").equals("null")) {
                                    UserAdress = obj.getString("UserAdress");
                                }
                            }
                            String UserLat = "";
                            if(obj.getString("UserLat") != null){
                                if(!obj.getString("UserLat").equals("null")) {
                                    UserLat = obj.getString("UserLat");
                                }
                            }
                            String UserLong = "";
                            if(obj.getString("UserLong") != null){
                                if(!obj.getString("UserLong").equals("null")) {
                                    UserLong = obj.getString("UserLong");
                                }
                            }
                            int NewOfferCheck = obj.getInt("NewOfferCheck");

                            if(bunned == 0 || bunned == 5){
                                SharedPreferences.Editor editor = uInfo.edit();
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
                                editor.putInt("UserPhotoID", UserPhotoID);
                                editor.putString("UserSpec", UserSpec);
                                editor.putString("UserAbout", UserAbout);
                                editor.putString("UserService", UserService);
                                editor.putString("UserAdress", UserAdress);
                                editor.putString("UserLat", UserLat);
                                editor.putString("UserLong", UserLong);
                                editor.putInt("NewOfferCheck", NewOfferCheck);
                                editor.putString("UserShowPhone", ShowPhone);
                                editor.putString("UserGetMessage", GetMessage);
                                editor.apply();

                                ((TextView)headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", "") + ", " + UserCityName);

                                if(uInfo.getInt("NewMessages", 0) > 0){
                                    ((ImageView)headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                                    ((TextView)headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +" +Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                                    ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
                                }

                                if(uInfo.getInt("NewEvents", 0) > 0){
                                    ((ImageView)headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                                    ((TextView)headerview.findViewById(R.id.naveventtext)).setText("Уведомления +" +Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    ((TextView)headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                                    ((TextView)headerview.findViewById(R.id.naveventtext)).setTextSize(11);
                                }

                                GridLayout ToMessages = (GridLayout)headerview.findViewById(R.id.tomessagesnav);
                                GridLayout ToEvents = (GridLayout)headerview.findViewById(R.id.toeventsnav);

                                ToMessages.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent myIntent = new Intent(FullOffer.this, messages.class);
                                        FullOffer.this.startActivity(myIntent);
                                    }
                                });

                                ToEvents.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent myIntent = new Intent(FullOffer.this, events.class);
                                        FullOffer.this.startActivity(myIntent);
                                    }
                                });

                                new GetOfferInfo().execute();
                            }else {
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
                                if(uInfo.getInt("SrchServCity", 0) > 1) {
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
                                Intent myIntent = new Intent(FullOffer.this, signin.class);
                                FullOffer.this.startActivity(myIntent);
                            }
                        }
                    }catch (final JSONException e) {
                        new GetOfferInfo().execute();
                    }
                }
            }
            else {
                new GetOfferInfo().execute();
            }
        }
    }

    class SendNewFeedback extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);

        protected void onPreExecute(){
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String link;
            String urlParameters;
            try {
                link = SettingsController.linkServer + "api/AndroidAPI/users/newfeedback.php";
                urlParameters =
                        "myid=" + MyUserID
                                + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                                + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8")
                                + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8")
                                + "&myphoto=" + uInfo.getString("UserPhoto", "")
                                + "&parentid=" + Integer.toString(SelectOffer)
                                + "&userid=" + OfferUserID
                                + "&feedtext=" + (FeedTextCont != null ? URLEncoder.encode(FeedTextCont, "UTF-8") : FeedTextCont)
                                + "&feedcont=" + Integer.toString(feedcontval)
                                + "&partype=" + Integer.toString(partype);
            }catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            HttpURLConnection con = null;
            try {
                URL url = new URL(link);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));

                con.connect();
                int responseCode = con.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream is = con.getInputStream();
                    byte[] b = new byte[1024 * 8];
                    int bytesRead = -1;
                    while ( ( bytesRead = is.read( b ) ) != -1 ) {
                        baos.write( b, 0, bytesRead );
                    }
                    byte[] bytes = baos.toByteArray();
                    resultString = new String( bytes, "UTF-8" );
                }
            }catch (Exception e) {
                // network errors leave resultString null
            } finally {
                if (con != null) con.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if(resultString != null) {
                if(resultString.equals("0")){
                    Intent intent = new Intent(FullOffer.this, main.class);
                    FullOffer.this.startActivity(intent);
                }else if(resultString.equals("1")){
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                }else if(resultString.equals("2")){
                    Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                }else if(resultString.equals("3")){
                    Toast.makeText(getApplicationContext(), "Вы уже оставляли недавно отзыв этому пользователю!", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Отзыв успешно опубликован!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    class SendComment extends AsyncTask<Void, Void, Void> {

        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);
        String CommText = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
            if (CommPageType == 1) {
                CommText = FormForComment.getText().toString();
            } else if (CommPageType == 2) {
                CommText = EditCommTextVal;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String postUrl = "";
            String postData = "";
            try {
                postUrl = SettingsController.linkServer + "api/AndroidAPI/services/addcommoffer.php";
                if (CommPageType == 1) {
                    postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8")
                            + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8")
                            + "&mytype=" + uInfo.getInt("UserType", 0)
                            + "&myphoto=" + URLEncoder.encode(uInfo.getString("UserPhoto", ""), "UTF-8")
                            + "&offerid=" + SelectOffer + "&commuser=" + SelectCommID
                            + "&commtext=" + URLEncoder.encode(CommText, "UTF-8") + "&CommPageType=1";
                } else if (CommPageType == 2) {
                    postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&commtext=" + URLEncoder.encode(CommText, "UTF-8") + "&SelCommID=" + SelCommIDforDo + "&CommPageType=2";
                } else if (CommPageType == 3) {
                    postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&offerid=" + SelectOffer + "&SelCommID=" + SelCommIDforDo + "&CommPageType=3";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(postUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                // отправляем POST
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();

                // как только код отличен от 200 считаем, что ошибка
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = 0;
                    while ((bytesRead = responseStream.read(buffer)) != -1) {
                        bo.write(buffer, 0, bytesRead);
                    }
                    byte[] b = bo.toByteArray();
                    resultString = new String(b, "UTF-8");
                }
            } catch (Exception ex) {
            } finally {
                if (conn != null) conn.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            LoadProgress.dismiss();
            if (resultString != null) {
                if (resultString.equals("0")) {
                    Intent intent = new Intent(FullOffer.this, main.class);
                    startActivity(intent);
                } else if (resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (resultString.equals("2")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    if (CommPageType == 1) {
                        if (CheckLoadComm == true && HaveMoreComments == false) {
                            FormForComment.setText("");
                            SelectCommID = 0;
                            Locale rus = new Locale("ru", "RU");
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", rus);
                            Calendar cal = new GregorianCalendar();
                            Long date = cal.getTimeInMillis();
                            String fin = sdf.format(date);
                            //Комментарий
                            final LinearLayout CommElem = new LinearLayout(FullOffer.this);
                            CommElem.setOrientation(LinearLayout.VERTICAL);
                                //Коммент
                                final LinearLayout CommDesc = new LinearLayout(FullOffer.this);
                                CommDesc.setBackgroundColor(Color.parseColor("#cad7e2"));
                                CommDesc.setOrientation(LinearLayout.HORIZONTAL);
                                    //Комментарий
                                    final LinearLayout Comment = new LinearLayout(FullOffer.this);
                                    Comment.setBackgroundColor(Color.parseColor("#ffffff"));
                                    Comment.setOrientation(LinearLayout.HORIZONTAL);
                                        //Блок фото пользователя
                                        final LinearLayout CommUser = new LinearLayout(FullOffer.this);
                                        CommUser.setBackgroundColor(Color.parseColor("#ffffff"));
                                        CommUser.setOrientation(LinearLayout.VERTICAL);
                                        CommUser.setGravity(Gravity.TOP);

                                            //Описание
                                            final LinearLayout CommInfo = new LinearLayout(FullOffer.this);
                                            CommInfo.setOrientation(LinearLayout.VERTICAL);
                                                //Имя пользователя
                                                TextView CommName = new TextView(FullOffer.this);
                                                CommName.setTextColor(Color.parseColor("#206fae"));
                                                CommName.setTextSize(15);
                                                CommName.setText(uInfo.getString("UserName", ""));
                                                CommName.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        //Переходим на страницу пользователя
                                                        Intent profilepage = new Intent(FullOffer.this, profile.class);
                                                        profilepage.putExtra("SelectUser", MyUserID);
                                                        profilepage.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                                                        startActivity(profilepage);
                                                    }
                                                });
                                                //Описание
                                                TextView CommDescEl = new TextView(FullOffer.this);
                                                CommDescEl.setTextSize(15);
                                                CommDescEl.setTextColor(Color.parseColor("#2e2e2e"));
                                                CommDescEl.setTextIsSelectable(true);
                                                CommDescEl.setText(CommText);
                                                //Кнопки + время
                                                final LinearLayout CommDo = new LinearLayout(FullOffer.this);
                                                CommDo.setOrientation(LinearLayout.HORIZONTAL);
                                                    //Время
                                                    TextView CommDate = new TextView(FullOffer.this);
                                                    CommDate.setTextColor(Color.parseColor("#a2a2a2"));
                                                    CommDate.setTextSize(14);
                                                    CommDate.setText(fin);
                                                    //Кнопка - фото
                                                    ImageView CommImg = new ImageView(FullOffer.this);
                                                    if (uInfo.getString("UserPhoto", "").equals("")) {
                                                        CommImg.setBackgroundResource(R.drawable.nophotosmall);
                                                    } else {
                                                        Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                                                                .placeholder(R.drawable.nophotosmall).into(CommImg);
                                                    }
                                                    CommImg.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            //Переходим на страницу пользователя
                                                            Intent profilepage = new Intent(FullOffer.this, profile.class);
                                                            profilepage.putExtra("SelectUser", MyUserID);
                                                            profilepage.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                                                            startActivity(profilepage);
                                                        }
                                                    });
                                                    //Кнопка - изменить
                                                    TextView CommEdit = new TextView(FullOffer.this);
                                                    CommEdit.setTextColor(Color.parseColor("#206fae"));
                                                    CommEdit.setTextSize(14);
                                                    CommEdit.setText("Изменить");
                                                    CommEdit.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            //Меняем
                                                            AlertDialog.Builder myCommDialog = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            myCommDialog.setTitle("Изменить комментарий");

                                                            ScrollView CommScrollView = new ScrollView(FullOffer.this);
                                                            final LinearLayout CommBlock = new LinearLayout(FullOffer.this);
                                                            CommBlock.setOrientation(LinearLayout.VERTICAL);
                                                            CommBlock.setFocusable(true);
                                                            CommBlock.setFocusableInTouchMode(true);
                                                                //Комментарий
                                                                final EditText CommForm = new EditText(FullOffer.this);
                                                                CommForm.setSingleLine(true);
                                                                CommForm.setTextSize(15);
                                                                CommForm.setBackgroundResource(R.drawable.borderform);
                                                                int dim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                                CommForm.setPadding(dim, dim, dim, dim);
                                                                CommForm.setHint("Текст комментария..");
                                                                CommForm.setText(CommText);
                                                                EditCommTextVal = CommText;
                                                                CommBlock.addView(CommForm);
                                                            CommScrollView.addView(CommBlock);
                                                            myCommDialog.setView(CommScrollView);
                                                                ViewGroup.MarginLayoutParams Ocslp1 = (ViewGroup.MarginLayoutParams) CommForm.getLayoutParams();
                                                                int Polsl1MarginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());;
                                                                int Polsl1MatginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());;
                                                                int Polsl1MarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                                Ocslp1.setMargins(Polsl1MarginLeft, Polsl1MatginTop, Polsl1MarginRight, 0);
                                                                CommForm.setLayoutParams(Ocslp1);

                                                            myCommDialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    if(CommForm.getText().toString().length() < 3) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        if(!CommForm.getText().toString().equals(CommText)) {
                                                                            //Делаем изменение
                                                                            try {
                                                                                EditCommTextVal = CommForm.getText().toString();
                                                                                SelCommIDforDo = Integer.parseInt(resultString);
                                                                                CommPageType = 2;
                                                                                SendComment SendCommentEdit = new SendComment();
                                                                                SendCommentEdit.execute();
                                                                            } catch (Exception ex) {

                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            myCommDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                        //Cancel Alert
                                                                }
                                                            });

                                                            myCommDialog.show();
                                                        }
                                                    });
                                                    //Кнопка - удалить
                                                    TextView CommDel = new TextView(FullOffer.this);
                                                    CommDel.setTextColor(Color.parseColor("#bc0f0f"));
                                                    CommDel.setTextSize(14);
                                                    CommDel.setText("Удалить");
                                                    CommDel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            AlertDialog.Builder myCommDialog = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            myCommDialog.setTitle("Удалить комментарий");
                                                            myCommDialog.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                                            myCommDialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                        //Удаляем комментарий
                                                                        try {
                                                                            SelCommIDforDo = Integer.parseInt(resultString);
                                                                            CommPageType = 3;
                                                                            SendComment SendCommentEdit = new SendComment();
                                                                            SendCommentEdit.execute();
                                                                        } catch (Exception ex) {

                                                                        }
                                                                }
                                                            });
                                                            myCommDialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    //Cancel Alert
                                                                }
                                                            });
                                                            myCommDialog.show();
                                                        }
                                                    });
                                                CommDo.addView(CommDate);
                                                CommDo.addView(CommEdit);
                                                CommDo.addView(CommDel);

                                            CommInfo.addView(CommName);
                                            CommInfo.addView(CommDescEl);
                                            CommInfo.addView(CommDo);

                                        CommUser.addView(CommImg);
                                    Comment.addView(CommUser);
                                    Comment.addView(CommInfo);
                                CommDesc.addView(Comment);
                                CommElem.addView(CommDesc);
                            //Настраиваем стили
                            ViewGroup.LayoutParams lp = CommDesc.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            CommDesc.setLayoutParams(lp);
                            ViewGroup.MarginLayoutParams oclp = (ViewGroup.MarginLayoutParams) CommDesc.getLayoutParams();
                            int CommDescMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            oclp.setMargins(0, CommDescMargin, 0, 0);
                            CommDesc.setLayoutParams(oclp);
                            ViewGroup.LayoutParams lp2 = Comment.getLayoutParams();
                            lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            Comment.setLayoutParams(lp2);
                            ViewGroup.MarginLayoutParams oclp2 = (ViewGroup.MarginLayoutParams) Comment.getLayoutParams();
                            int CommentMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            oclp2.setMargins(CommentMargin, CommentMargin, CommentMargin, CommentMargin);
                            Comment.setLayoutParams(oclp2);
                            ViewGroup.LayoutParams lp3 = CommUser.getLayoutParams();
                            int CommUserWH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());;
                            lp3.height = lp3.width = CommUserWH;
                            CommUser.setLayoutParams(lp3);
                            int CommUserMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());;
                            ViewGroup.MarginLayoutParams oclp3 = (ViewGroup.MarginLayoutParams) CommUser.getLayoutParams();
                            oclp3.setMargins(0, CommUserMargin, 0, CommUserMargin);
                            CommUser.setLayoutParams(oclp3);
                            ViewGroup.LayoutParams lp4 = CommImg.getLayoutParams();
                            int FStuWH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            lp4.height = lp4.width = FStuWH;
                            CommImg.setLayoutParams(lp4);
                            ViewGroup.MarginLayoutParams oclp4 = (ViewGroup.MarginLayoutParams) CommImg.getLayoutParams();
                            oclp4.setMargins(CommUserMargin, 0, 0, 0);
                            CommImg.setLayoutParams(oclp4);
                            ViewGroup.LayoutParams lp5 = CommInfo.getLayoutParams();
                            lp5.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            CommInfo.setLayoutParams(lp5);
                            ViewGroup.MarginLayoutParams oclp6 = (ViewGroup.MarginLayoutParams) CommName.getLayoutParams();
                            int CommNameMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            oclp6.setMargins(CommNameMargin, CommUserMargin, CommNameMargin, 0);
                            CommName.setLayoutParams(oclp6);
                            ViewGroup.MarginLayoutParams oclp7 = (ViewGroup.MarginLayoutParams) CommDescEl.getLayoutParams();
                            int CommDescElMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            oclp7.setMargins(CommDescElMargin, CommDescElMargin/2, CommDescElMargin, 0);
                            CommDescEl.setLayoutParams(oclp7);
                            ViewGroup.MarginLayoutParams oclp8 = (ViewGroup.MarginLayoutParams) CommDo.getLayoutParams();
                            oclp8.setMargins(CommDescElMargin, CommDescElMargin/2, CommDescElMargin, CommDescElMargin);
                            CommDo.setLayoutParams(oclp8);
                            ViewGroup.MarginLayoutParams oclp9 = (ViewGroup.MarginLayoutParams) CommEdit.getLayoutParams();
                            oclp9.setMargins(CommDescMargin*2, 0, 0, 0);
                            CommEdit.setLayoutParams(oclp9);
                            ViewGroup.MarginLayoutParams oclp10 = (ViewGroup.MarginLayoutParams) CommDel.getLayoutParams();
                            oclp10.setMargins(CommDescMargin*2, 0, 0, 0);
                            CommDel.setLayoutParams(oclp10);
                            //Вставляем комментарий
                            CheckLoadComm = true;
                            CommPlace.addView(CommElem);
                        } else {
                            finish();
                            startActivity(getIntent());
                        }
                    } else {
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
        }

    }

    class CloseOffer extends AsyncTask<Void, Void, Void> {

        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String postUrl = "";
            String postData = "";
            try {
                postUrl = SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php";
                postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&OfferID=" + Integer.toString(SelectOffer) + "&OfferPageType=4";
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(postUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                // отправляем POST
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();

                // как только код отличен от 200 считаем, что ошибка
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = 0;
                    while ((bytesRead = responseStream.read(buffer)) != -1) {
                        bo.write(buffer, 0, bytesRead);
                    }
                    byte[] b = bo.toByteArray();
                    resultString = new String(b, "UTF-8");
                }
            } catch (Exception ex) {
            } finally {
                if (conn != null) conn.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            LoadProgress.dismiss();
            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    /* Отправка изменений объявления */
    class ReqEditOffer extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String par_post;
            try {
                /* Передаваемы POST параметры */
                par_post = "myid="+MyUserID+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+
                        "&OfferID="+Integer.toString(SelectOffer)+"&OfferName="+URLEncoder.encode(NewOffersName, "UTF-8")+
                        "&OfferText="+URLEncoder.encode(NewOffersText, "UTF-8")+"&OfferCity="+Integer.toString(NewOffersCity)+
                        "&OfferSpec="+Integer.toString(NewOffersSpec)+"&CommentOffer="+Integer.toString(CommentMyOffer)+
                        "&OfferPageType="+Integer.toString(SendTypeReq);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection conn_open = null;
            try {
                /* Сам адрес с которого мы получаем данные */
                URL url_open = new URL(SettingsController.linkServer+"api/AndroidAPI/services/"+"newoffer.php");
                conn_open = (HttpURLConnection) url_open.openConnection();
                conn_open.setRequestMethod("POST");
                conn_open.setDoOutput(true);
                conn_open.setDoInput(true);
                conn_open.setRequestProperty("Content-Length", "" + Integer.toString(par_post.getBytes().length));
                OutputStream os = conn_open.getOutputStream();
                os.write(par_post.getBytes("UTF-8"));
                conn_open.connect();


                int responceCode = conn_open.getResponseCode();
                ByteArrayOutputStream buffer_open = new ByteArrayOutputStream();
                if (responceCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn_open.getInputStream();
                    byte[] data = new byte[8192]; // 8kB
                    int count = 0;
                    while ((count = is.read(data)) != -1) {
                        buffer_open.write(data, 0, count);
                    }
                    byte[] bytes = buffer_open.toByteArray();
                    resultString = new String(bytes, "UTF-8");
                }
            } catch (Exception e) {

            } finally {
                if (conn_open != null) conn_open.disconnect();
            }
        return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(),
                            "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0438\u0441\u0442\u0435\u043c\u044b!", Toast.LENGTH_SHORT).show();
                } else if (NeedLoadPhoto) {
                    NeedLoadPhoto = false;
                    //выбираем фото из галереи
                    if (thumbnailBitmap == null) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 1);
                    }
                } else {
                    //перезапускаем экран
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    /* Загрузка комментариев при скроле */
    class ScrollLoadComm extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        ProgressBar LoadProgress = new ProgressBar(FullOffer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(ResComm == 1)
            {newcomment.setVisibility(View.GONE);}//скрываем комментировать

            CommPlace.addView(LoadProgress);

            HaveMoreComments = false; /* сбрасываем наличие еще */
            CommPageNow=CommPageNow+1; /* загружаем следующую */

            //задаем размеры прогресс бару
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            final int sizeBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            params.height = sizeBar;
            params.width = sizeBar;
            LoadProgress.setLayoutParams(params);

            //задаем отрисовку с отступами
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            final int MarginSoCB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            margin.setMargins(0,MarginSoCB,0,MarginSoCB);
            LoadProgress.setLayoutParams(margin);

            //скролим
            ScrollFullOffer.fullScroll(View.FOCUS_DOWN);

        }

        @Override
        protected Void doInBackground(Void... params) {

            String par_post;
            try {
                TimeUnit.SECONDS.sleep(1);
                /* Передаваемы POST параметры */
                par_post = "myid="+MyUserID+"&mypass="+URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")+
                        "&offerid="+Integer.toString(SelectOffer)+"&pagenum="+Integer.toString(CommPageNow);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection conn_open = null;
            try {
                /* Сам адрес с которого мы получаем данные */
                URL url_open = new URL(SettingsController.linkServer+"api/AndroidAPI/services/"+"loadcomm.php");
                conn_open = (HttpURLConnection) url_open.openConnection();
                conn_open.setRequestMethod("POST");
                conn_open.setDoOutput(true);
                conn_open.setDoInput(true);
                conn_open.setRequestProperty("Content-Length", "" + Integer.toString(par_post.getBytes().length));
                OutputStream os = conn_open.getOutputStream();
                os.write(par_post.getBytes("UTF-8"));
                conn_open.connect();


                int responceCode = conn_open.getResponseCode();
                ByteArrayOutputStream buffer_open = new ByteArrayOutputStream();
                if (responceCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn_open.getInputStream();
                    byte[] data = new byte[8192]; // 8kB
                    int count = 0;
                    while ((count = is.read(data)) != -1) {
                        buffer_open.write(data, 0, count);
                    }
                    byte[] bytes = buffer_open.toByteArray();
                    resultString = new String(bytes, "UTF-8");
                }
            } catch (Exception e) {

            } finally {
                if (conn_open != null) conn_open.disconnect();
            }
        return null;
        }

        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                  case 0:
                      /* Все заполняем*/
                      if(MaxselNumLoad>0) /* не ноль есть заполненные  */
                      {
                          int cikl=0;
                          for (int selNum = (MaxselNumLoad-selNumPostLoad); selNum < MaxselNumLoad; selNum++) {
                              ImageView foto = (ImageView) findViewById(ArrIDPost[cikl]);
                              if (foto != null) {
                                  if((ArrPostContLoad[cikl]).equals("0"))
                                  {foto.setBackgroundResource(R.drawable.nophotosmall);}
                                  else
                                  {Picasso.get()
                                          .load(SettingsController.linkServer+"photos/"+ArrPostContLoad[cikl])
                                          .placeholder(R.drawable.nophotosmall)
                                          .into(foto);
                                  }
                              }

                              cikl = cikl +1;
                          }

                      }
                    break;
                }
            }
        };//handler

/*
 * Shows one offer screen with a paged list of comments built entirely in code. ScrollLoadComm
 * reads a reply string in onPostExecute and then does one of three things: it hides its spinner,
 * restarts the activity, or parses a JSON page of up to ten comments into nested LinearLayouts
 * appended to CommPlace. Each comment row gets the author, text and date, plus links chosen by
 * comparing MyUserID with the author and checking ResComm. Edit and delete links write their
 * target into the shared fields SelCommIDforDo, EditCommTextVal and CommPageType before starting
 * SendComment. GetOfferInfo holds the offer header views, looked up when the task is created.
 */
	/**
	 * Renders one page of comments from resultString. Null or "0" and "1" drop the spinner and
	 * reveal the new-comment block when ResComm is 1, and null or a parse error lets the page load
	 * again. "2" restarts the activity, and any other value is parsed as a JSON page.
	 */
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if(resultString != null && !resultString.equals("0")) {
				if(resultString.equals("1")) {
					CommPlace.removeView(LoadProgress);
					if(ResComm == 1) { newcomment.setVisibility(View.VISIBLE); }
				} else if(resultString.equals("2")) {
					finish();
					startActivity(getIntent());
				} else {
					try {
						JSONObject jsonMain = new JSONObject(resultString);
						int countcomm = jsonMain.length();
						
						// Each page starts at slot 0 in fresh arrays of 25, more than the ten
						// comments a page can render, so slot indices stay within capacity.
						selNumPostLoad = 0;
						
						ArrPostContLoad = null;
						ArrIDPost = null;
						
						ArrPostContLoad = new String[25];
						ArrIDPost = new int[25];
						
						// An eleventh entry only signals that more comments are available
						if(countcomm == 11) { countcomm = 10; HaveMoreComments = true; }
						
						LinearLayout CommPlaceLoad = new LinearLayout(FullOffer.this);
						CommPlaceLoad.setOrientation(LinearLayout.VERTICAL);
						
						// Entries are read by the keys Comm0 to Comm(countcomm-1), so with eleven
						// entries the key Comm10 is never read. A missing key or field throws
						// JSONException and drops the whole page, including rows already built,
						// because CommPlaceLoad is attached only after the loop.
						for(int numload1 = 0; numload1 < countcomm; numload1++ ) {
							JSONObject jsonPostComm = new JSONObject(jsonMain.getString("Comm"+numload1));
							
							int CommID = jsonPostComm.getInt("CommID");
							
							String CommText = jsonPostComm.getString("CommText");
							
							// nick, userName and userId are captured by the click listeners, so
							// each row's links keep their own comment's values after the loop
							// moves on.
							final String nick = jsonPostComm.getString("CommNick");
							
							final String userName = jsonPostComm.getString("CommName");
							final int userId = jsonPostComm.getInt("CommUserID");
							
							String UserPhoto = jsonPostComm.getString("CommPhoto");
							String CommDate = jsonPostComm.getString("CommDate");
							int Editable = jsonPostComm.getInt("Editable");
							
							LinearLayout FullCommBodyWrap = new LinearLayout(FullOffer.this);
							FullCommBodyWrap.setBackgroundColor(Color.parseColor("#cad7e2"));
							FullCommBodyWrap.setOrientation(LinearLayout.HORIZONTAL);
								
							LinearLayout FullCommBody = new LinearLayout(FullOffer.this);
							FullCommBody.setBackgroundColor(Color.parseColor("#ffffff"));
							FullCommBody.setOrientation(LinearLayout.HORIZONTAL);
							
							LinearLayout UserIconBlock = new LinearLayout(FullOffer.this);
							UserIconBlock.setBackgroundColor(Color.parseColor("#ffffff"));
							UserIconBlock.setOrientation(LinearLayout.VERTICAL);
							UserIconBlock.setGravity(Gravity.TOP);
								
							LinearLayout MiniContentBlock = new LinearLayout(FullOffer.this);
							MiniContentBlock.setOrientation(LinearLayout.VERTICAL);
							
							TextView CommUserName = new TextView(FullOffer.this);
							CommUserName.setTextColor(Color.parseColor("#206fae"));
							CommUserName.setTextSize(15);
							CommUserName.setText(userName);
							// The name and the avatar both open the profile screen with the
							// author's id and nick.
							CommUserName.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(FullOffer.this, profile.class);
									
									intent.putExtra("SelectUser", userId);
									intent.putExtra("SelectUserNick", nick);
									
									startActivity(intent);
								}
							});
							
							TextView CommTextTV = new TextView(FullOffer.this);
							CommTextTV.setTextSize(15);
							CommTextTV.setTextColor(Color.parseColor("#2e2e2e"));
							CommTextTV.setTextIsSelectable(true);
							
							CommTextTV.setText(CommText);
							
							LinearLayout ContentUnder = new LinearLayout(FullOffer.this);
							ContentUnder.setOrientation(LinearLayout.HORIZONTAL);
							
							TextView CommDateTV = new TextView(FullOffer.this);
							CommDateTV.setTextColor(Color.parseColor("#a2a2a2"));
							CommDateTV.setTextSize(14);
							
							CommDateTV.setText(CommDate);
							
							ImageView CommAvatar = new ImageView(FullOffer.this);
							
							// The avatar id is the running counter MaxselNumLoad. For example,
							// after a first page of ten, the third comment of the second page gets
							// id 12. The same id is stored in ArrIDPost, paired with the photo
							// value in the same slot.
							CommAvatar.setId(MaxselNumLoad);
							
							ArrIDPost[selNumPostLoad] = CommAvatar.getId();
							// An author with no photo value is recorded as the marker "0" in the
							// photo array.
							if(UserPhoto.equals("")) {
								ArrPostContLoad[selNumPostLoad] = "0";
							} else {
								ArrPostContLoad[selNumPostLoad] = UserPhoto;
							}
							selNumPostLoad++;
							MaxselNumLoad++;
							
							CommAvatar.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(FullOffer.this, profile.class);
									
									intent.putExtra("SelectUser", userId);
									intent.putExtra("SelectUserNick", nick);
									
									startActivity(intent);
								}
							});
							
							UserIconBlock.addView(CommAvatar);
							FullCommBody.addView(UserIconBlock);
							
							MiniContentBlock.addView(CommUserName);
							MiniContentBlock.addView(CommTextTV);
							ContentUnder.addView(CommDateTV);
								
							// The four link views start null, and only those matching the row's
							// case are created. The addView block and the margin block below
							// repeat exactly the same conditions, so changing one condition
							// without the others would pass a null view to addView or
							// getLayoutParams.
							TextView EditComm = null, DeleteComm = null, AnswerComm = null, ComplComm = null;
							// Own comments get edit and delete links only when the reply marks
							// them with Editable equal to 1. Other users' comments get a complaint
							// link, plus a reply link when MyUserID is above 0 and ResComm is 1.
							if(MyUserID == userId) {
								if(Editable == 1) {
									EditComm = new TextView(FullOffer.this);
									EditComm.setTextColor(Color.parseColor("#206fae"));
									EditComm.setTextSize(14);
									EditComm.setText("Изменить");
									EditComm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder CommEditForm = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
											CommEditForm.setTitle("Изменить комментарий");
											
											ScrollView CommFormScroll = new ScrollView(FullOffer.this);
											LinearLayout CommFormWrap = new LinearLayout(FullOffer.this);
											CommFormWrap.setOrientation(LinearLayout.VERTICAL);
											
											CommFormWrap.setFocusable(true);
											CommFormWrap.setFocusableInTouchMode(true);
											
											final EditText CommFormEdit = new EditText(FullOffer.this);
											
											CommFormEdit.setSingleLine(true);
											CommFormEdit.setTextSize(15);
											CommFormEdit.setBackgroundResource(R.drawable.borderform);
											// applyDimension converts density-independent units to
											// pixels; for example, 8 dp at a density of 2.0
											// becomes 16 px.
											int formpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
											CommFormEdit.setPadding(formpad, formpad, formpad, formpad);
											CommFormEdit.setHint("Текст комментария..");
											CommFormEdit.setText(CommText);
											// EditCommTextVal is primed with the current text when
											// the dialog opens and overwritten only when a changed
											// text is saved.
											EditCommTextVal = CommText;
											
											CommFormWrap.addView(CommFormEdit);
											
											CommFormScroll.addView(CommFormWrap);
											
											CommEditForm.setView(CommFormScroll);
											
											// getLayoutParams returns params here only because
											// CommFormEdit was already added to CommFormWrap.
											// Moving that addView below this line would leave
											// nothing to cast.
											ViewGroup.MarginLayoutParams formLayoutParams = (ViewGroup.MarginLayoutParams) CommFormEdit.getLayoutParams();
											
											int margbut = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
											int margtop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
											
											formLayoutParams.setMargins(margbut, margtop, margbut, 0);
											
											CommFormEdit.setLayoutParams(formLayoutParams);
											
											CommEditForm.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Save rejects text shorter than 3 characters with a
													// toast, for example "ok", and does nothing when the
													// text equals the original. Otherwise it records the
													// new text, the comment id and mode 2, then starts
													// SendComment.
													if(CommFormEdit.getText().toString().length() < 3) { Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show(); } else { if(!CommFormEdit.getText().toString().equals(CommText)) {
														EditCommTextVal = CommFormEdit.getText().toString();
														SelCommIDforDo = CommID;
														CommPageType = 2;
														new SendComment().execute();
													} }
													
												}
											});
											CommEditForm.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
												}
											});
											
											CommEditForm.show();
										}
									});
									
									DeleteComm = new TextView(FullOffer.this);
									DeleteComm.setTextColor(Color.parseColor("#bc0f0f"));
									DeleteComm.setTextSize(14);
									DeleteComm.setText("Удалить");
									DeleteComm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder CommDeleteForm = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
											CommDeleteForm.setTitle("Удалить комментарий");
											CommDeleteForm.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
											CommDeleteForm.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Deletion goes through a confirmation dialog; only
													// its positive button sets the target id and mode 3
													// and starts SendComment.
													SelCommIDforDo = CommID;
													CommPageType = 3;
													new SendComment().execute();
												}
											});
											CommDeleteForm.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
												}
											});
											
											CommDeleteForm.show();
										}
									});
								}
							} else {
								if(MyUserID > 0 && ResComm == 1) {
									AnswerComm = new TextView(FullOffer.this);
									AnswerComm.setTextColor(Color.parseColor("#206fae"));
									AnswerComm.setTextSize(14);
									AnswerComm.setText("Ответить");
									AnswerComm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The form is prefilled with the author's name
											// followed by a comma and a space, and the author's
											// user id is kept in SelectCommID.
											SelectCommID = userId;
											
											FormForComment.setText(userName+", ");
											
											// The view is scrolled to the bottom before the form
											// takes focus, and showSoftInput then opens the
											// keyboard for it.
											ScrollFullOffer.fullScroll(ScrollView.FOCUS_DOWN);
		
											FormForComment.requestFocus(0);
											
											InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
											im.showSoftInput(FormForComment, 0);
										}
									});
								}
								ComplComm = new TextView(FullOffer.this);
								ComplComm.setTextColor(Color.parseColor("#bc0f0f"));
								ComplComm.setTextSize(14);
								ComplComm.setText("Жалоба");
								// A final copy of the id is captured for the complaint subject,
								// which ends with the comment number.
								final int CommID3 = CommID;
								ComplComm.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The complaint is handed to an app that handles
										// ACTION_SEND, with the recipient, a subject naming the
										// comment and a prompt text prefilled.
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("text/plain");
										intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@service.example" });
										intent.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #"+Integer.toString(CommID3));
										intent.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
										startActivity(intent);
									}
								});
							}
							
							int rmarbut = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
							
							// Links are added after the date, so they line up to its right in the
							// horizontal ContentUnder row.
							if(MyUserID == userId) {
								if(Editable == 1) { ContentUnder.addView(EditComm); ContentUnder.addView(DeleteComm); }
							} else {
								if(MyUserID > 0 && ResComm == 1) { ContentUnder.addView(AnswerComm); }
								ContentUnder.addView(ComplComm);
							}
							
							MiniContentBlock.addView(ContentUnder);
							FullCommBody.addView(MiniContentBlock);
							
							FullCommBodyWrap.addView(FullCommBody);
							CommPlaceLoad.addView(FullCommBodyWrap);
							
							// Margins are applied only after each view has been attached, because
							// getLayoutParams returns the parent's LinearLayout params only once a
							// view has a parent. Every cast to MarginLayoutParams below relies on
							// that order.
							ViewGroup.LayoutParams BodyOfferWrapLP = FullCommBodyWrap.getLayoutParams(); BodyOfferWrapLP.width = LinearLayout.LayoutParams.MATCH_PARENT; FullCommBodyWrap.setLayoutParams(BodyOfferWrapLP);
							ViewGroup.MarginLayoutParams BodyOfferWrapMLP = (ViewGroup.MarginLayoutParams)FullCommBodyWrap.getLayoutParams();
							
							int bordercomm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
							BodyOfferWrapMLP.setMargins(0, bordercomm, 0, 0);
							FullCommBodyWrap.setLayoutParams(BodyOfferWrapMLP);
							
							ViewGroup.LayoutParams BodyOfferMainLP = FullCommBody.getLayoutParams(); BodyOfferMainLP.width = LinearLayout.LayoutParams.MATCH_PARENT; FullCommBody.setLayoutParams(BodyOfferMainLP);
							ViewGroup.MarginLayoutParams BodyOfferMainMLP = (ViewGroup.MarginLayoutParams)FullCommBody.getLayoutParams();
							
							int foffer1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
							
							BodyOfferMainMLP.setMargins(foffer1, foffer1, foffer1, foffer1);
							FullCommBody.setLayoutParams(BodyOfferMainMLP);
							
							// The icon column is 65 dp square with 7 dp above and below it, and
							// the 60 dp avatar inside it is inset 7 dp from the left.
							ViewGroup.LayoutParams BlockIconLP = UserIconBlock.getLayoutParams(); BlockIconLP.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
							BlockIconLP.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
							UserIconBlock.setLayoutParams(BlockIconLP);
							
							ViewGroup.MarginLayoutParams BlockIconMLP = (ViewGroup.MarginLayoutParams)UserIconBlock.getLayoutParams();
							
							int usericon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
							BlockIconMLP.setMargins(0, usericon, 0, usericon);
							
							UserIconBlock.setLayoutParams(BlockIconMLP);
							
							ViewGroup.LayoutParams BlockIconLP2 = CommAvatar.getLayoutParams();
							BlockIconLP2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
							BlockIconLP2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
							CommAvatar.setLayoutParams(BlockIconLP2);
							
							ViewGroup.MarginLayoutParams BlockIconMLP2 = (ViewGroup.MarginLayoutParams)CommAvatar.getLayoutParams();
							
							BlockIconMLP2.setMargins(usericon, 0, 0, 0);
							
							CommAvatar.setLayoutParams(BlockIconMLP2);
							
							ViewGroup.LayoutParams MiniContentBlockLP = MiniContentBlock.getLayoutParams(); MiniContentBlockLP.width = LinearLayout.LayoutParams.MATCH_PARENT; MiniContentBlock.setLayoutParams(MiniContentBlockLP);
							
							ViewGroup.MarginLayoutParams CommUserNameMLP = (ViewGroup.MarginLayoutParams)CommUserName.getLayoutParams();
									
							int text2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
							
							CommUserNameMLP.setMargins(text2, usericon, text2, 0);
							CommUserName.setLayoutParams(CommUserNameMLP);
							
							ViewGroup.MarginLayoutParams CommTextTVMLP = (ViewGroup.MarginLayoutParams)CommTextTV.getLayoutParams();
							
							int text1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
							
							// text1/2 halves the pixel value; for example, 16 px at density 2.0
							// gives an 8 px gap between the name and the text.
							CommTextTVMLP.setMargins(text1, text1/2, text1, 0);
							CommTextTV.setLayoutParams(CommTextTVMLP);
							
							ViewGroup.MarginLayoutParams CommDateTVMLP = (ViewGroup.MarginLayoutParams)ContentUnder.getLayoutParams();
							
							CommDateTVMLP.setMargins(text1, text1/2, text1, text1);
							ContentUnder.setLayoutParams(CommDateTVMLP);
							
							if(MyUserID == userId) {
								if(Editable == 1) {
									ViewGroup.MarginLayoutParams EditCommMLP = (ViewGroup.MarginLayoutParams)EditComm.getLayoutParams();
									
									// Each link sits rmarbut*2 pixels, that is 10 dp, to the right
									// of the view before it.
									EditCommMLP.setMargins(rmarbut*2, 0, 0, 0);
									EditComm.setLayoutParams(EditCommMLP);
									
									ViewGroup.MarginLayoutParams DeleteCommMLP = (ViewGroup.MarginLayoutParams)DeleteComm.getLayoutParams();
									
									DeleteCommMLP.setMargins(rmarbut*2, 0, 0, 0);
									DeleteComm.setLayoutParams(DeleteCommMLP);
								}
							} else {
								if(MyUserID > 0 && ResComm == 1) {
									ViewGroup.MarginLayoutParams AnswerCommMLP = (ViewGroup.MarginLayoutParams)AnswerComm.getLayoutParams();
									AnswerCommMLP.setMargins(rmarbut*2, 0, 0, 0);
									AnswerComm.setLayoutParams(AnswerCommMLP);
								}
								
								ViewGroup.MarginLayoutParams ComplCommMLP = (ViewGroup.MarginLayoutParams)ComplComm.getLayoutParams();
								ComplCommMLP.setMargins(rmarbut*2, 0, 0, 0);
								ComplComm.setLayoutParams(ComplCommMLP);
							}
						}
						
						// The page is appended below earlier pages instead of replacing them, so
						// successive loads stack up in CommPlace.
						CheckLoadComm = true;
						CommPlace.addView(CommPlaceLoad);
						
						// Message 0 is sent only after a page has parsed and been attached.
						myHandler.sendEmptyMessage(0);
						
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
						CommPageNow--;
						HaveMoreComments = true;
						CheckLoadComm = true;
					}
					
					// These steps run whether parsing succeeded or threw JSONException, so the
					// spinner is removed once any non-special reply has been handled.
					CommPlace.removeView(LoadProgress);
					if(ResComm == 1) {
						newcomment.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Null and "0" replies end the load the same way as "1"; after a null one the
				// page number and load flags are restored so the page can be requested again.
				CommPlace.removeView(LoadProgress);
				if(ResComm == 1) {
					newcomment.setVisibility(View.VISIBLE);
				}
				if(resultString == null) {
					CommPageNow--;
					HaveMoreComments = true;
					CheckLoadComm = true;
				}
			}
		}
    }

	/**
	 * The view fields are initialised when a GetOfferInfo is constructed, so it must be created
	 * after the activity's layout is set. Before that, findViewById returns null for each of them.
	 */
    /**
     * Loads the page. The view fields are looked up with findViewById when the task object is
     * built, so the task must be created after the activity's content view is set, or every lookup
     * returns null. LoadProgress is a new ProgressBar held by the task; onPostExecute removes it
     * from FullOfferPage once a reply other than a status code arrives. All the shown work runs in
     * onPostExecute on the UI thread, which is why it changes views and activity fields directly.
     */
    class GetOfferInfo extends AsyncTask<Void, Void, Void> {
        /**
         * resultString stays null until it is assigned elsewhere in the task. While it is null,
         * onPostExecute does nothing, so the page keeps its loading state. The strings "0" and "1"
         * are status codes; any other value is parsed as the offer JSON.
         */
        String resultString = null;
        //ProgressBar для загрузки
        ProgressBar LoadProgress = new ProgressBar(FullOffer.this);
        //Текстовые поля
        TextView OfferDateView = (TextView) findViewById(R.id.OfferDate);
        TextView OfferNameView = (TextView) findViewById(R.id.OfferName);
        ImageView OfferImage = (ImageView) findViewById(R.id.OfferImage);
        TextView OfferTextView = (TextView) findViewById(R.id.OfferText);
        ImageView UserPhotoIcoView = (ImageView) findViewById(R.id.UserPhotoIco);
        TextView ServiceNameView = (TextView) findViewById(R.id.ServiceName);
        TextView TypeText = (TextView) findViewById(R.id.TypeText);
        TextView SpecText = (TextView) findViewById(R.id.SpecText);
        TextView CityText = (TextView) findViewById(R.id.CityText);
        /**
         * endDateBody is the strip behind the end-date text. Its background is set to one colour
         * for an active offer and another for a finished one, further down.
         */
        LinearLayout endDateBody = (LinearLayout) findViewById(R.id.endDateBody);
        TextView OfferEndView = (TextView) findViewById(R.id.OfferEnd);
        /**
         * SettingOffer is the action area under the offer, and SettOfferLinks holds EditOffer and
         * CloseOffer. Depending on who is looking, EditOffer is removed, CloseOffer is given a new
         * label and action, or SettingOffer is hidden as a whole.
         */
        LinearLayout SettingOffer = (LinearLayout) findViewById(R.id.SettingOffer);
        LinearLayout SettOfferLinks = (LinearLayout) findViewById(R.id.SettOfferLinks);
        TextView EditOffer = (TextView) findViewById(R.id.EditOffer);
        TextView CloseOffer = (TextView) findViewById(R.id.CloseOffer);
        /**
         * SendNewComm gets a click listener only when ResComm is not 0. Otherwise the whole
         * newcomment row is removed from the page, so the button is never shown without a handler.
         */
        ImageView SendNewComm = (ImageView) findViewById(R.id.SendNewComm);

        Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {
                // ---привяжем полученную картинку к виджету на форме
                if (msg.what == 0) {
                    if(MaxselNumLoad > 0) {
                        for (int i = 0; i < MaxselNumLoad; i++) {
                            ImageView PostImag = FullOffer.this.findViewById(ArrIDPost[i]);
                            if (PostImag != null) {
                                if (ArrPostContLoad[i].equals("0")) {
                                    PostImag.setBackgroundResource(R.drawable.nophotosmall);


                                } else {

                                    Picasso.get()
                                            .load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i])
                                            .placeholder(R.drawable.nophotosmall)
                                            .into(PostImag);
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

            FullOfferPage.addView(LoadProgress);

            Resources r = getResources();

            float px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30,
                    r.getDisplayMetrics()
            );

            float px2 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30,
                    r.getDisplayMetrics()
            );


            ViewGroup.LayoutParams layoutParamsProg = LoadProgress.getLayoutParams();
            layoutParamsProg.height = (int) px;
            layoutParamsProg.width = (int) px2;

            LoadProgress.setLayoutParams(layoutParamsProg);

            float top = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20,
                    r.getDisplayMetrics()
            );

            ViewGroup.MarginLayoutParams margp = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            margp.setMargins(0, (int) top, 0, 0);
            LoadProgress.setLayoutParams(margp);


            DisplayMetrics metrics = getResources().getDisplayMetrics();

            if (metrics.widthPixels > metrics.heightPixels) {
                devType = 1;
            } else {
                devType = 2;
            }

        }


        @Override
        protected Void doInBackground(Void... params) {

            String link;
            String request;
            try {
                link = SettingsController.linkServer+"api/AndroidAPI/services/fulloffer.php";

                request = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&offerid=" + SelectOffer;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection myusrConnect = null;
            try {
                // создаем соединение
                URL myurl = new URL(link);
                myusrConnect = (HttpURLConnection) myurl.openConnection();
                myusrConnect.setRequestMethod("POST");
                myusrConnect.setDoOutput(true);
                myusrConnect.setDoInput(true);
                myusrConnect.setRequestProperty("Content-Length", ""
                        + Integer.toString(request.getBytes().length));

                // отправка POST-запроса
                OutputStream os1 = myusrConnect.getOutputStream();
                os1.write(request.getBytes("UTF-8"));
                myusrConnect.connect();
                int HttpResult = myusrConnect.getResponseCode();
                // читаем ответ, если все прошло удачно
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    // обрабатываем ответ
                    InputStream is = myusrConnect.getInputStream();
                    int bytesRead = 0;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    buffer = baos.toByteArray();
                    resultString = new String(buffer, "UTF-8");
                }


            } catch (Exception e) {
                // в случае ошибки вернем null
                return null;
            } finally {
                if (myusrConnect != null) myusrConnect.disconnect();
            }


            return null;
        }

/*
 * Builds a full offer page from a JSON reply and wires up every action a viewer can take on it.
 * GetOfferInfo.onPostExecute parses the reply and fills views found in the activity layout. It
 * then picks a set of controls by comparing OfferUserID with MyUserID and by reading OfferStatus,
 * Editable and GetFeedback. Dialogs built in code collect input, copy it into activity fields such
 * as feedcontval, NewOffersName, SendTypeReq or CommPageType, and then start another task with no
 * arguments, so those fields carry the request. The first page of comments is drawn as rows, and
 * each row's photo name is recorded before myHandler gets message 0.
 */
        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);
            // Status replies are checked before any JSON parsing. "0" shows a system error toast
            // and "1" a toast saying the master or service is blocked. In both cases this method
            // never makes FullOfferCont or newcomment visible, and the progress bar is not
            // removed.
            if(resultString != null) {
                if (resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }else{
                    if (resultString.equals("1")) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Мастер или сервис был заблокирован!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Each getInt and getString below throws JSONException if its key is
                        // missing or has the wrong type. That jumps to the outer catch, which
                        // shows nothing, and the rest of the setup is skipped. Views changed
                        // before that point keep their new state.
                        try {
                            // The containers are made visible before the reply is parsed. A reply
                            // that is not valid JSON therefore still shows the empty containers,
                            // only with no data filled in.
                            FullOfferPage.removeView(LoadProgress);
                            FullOfferCont.setVisibility(View.VISIBLE);
                            newcomment.setVisibility(View.VISIBLE);

                            final JSONObject json = new JSONObject(resultString);
                            // The OfferID value is thrown away. The call only makes parsing stop
                            // early, through JSONException, when the key is absent.
                            json.getInt("OfferID");
                            final String FinUserNick = json.getString("UserNick");
                            final String UserName = json.getString("UserName");
                            // OfferUserID is kept in a field because the profile, rating and zoom
                            // listeners created below read it later, when they are clicked.
                            OfferUserID = json.getInt("UserID");
                            final String UserPhoto = json.getString("UserPhoto");
                            // The local UserType hides the field of the same name and is used for
                            // the label below. The later assignment to FullOffer.this.UserType is
                            // what keeps the value for the rest of the activity.
                            int UserType = json.getInt("UserType");
                            final String OfferName = json.getString("OfferName");
                            final String OfferText = json.getString("OfferText");
                            // OfferPhotoBody and OfferPhotoID are stored in fields because the
                            // edit dialog reads OfferPhotoID when it opens. It uses the id to
                            // choose between showing a delete link and showing an upload button.
                            OfferPhotoBody = json.getString("OfferPhotoBody");
                            OfferPhotoID = json.getInt("OfferPhotoID");
                            final int OfferCity = json.getInt("OfferCity");
                            String OfferCityName = json.getString("OfferCityName");
                            int OfferSpec = json.getInt("OfferSpec");
                            // ResComm is written before the comment rows are built. Each row uses
                            // it to decide whether to offer a reply link, and the last block uses
                            // it to choose between the input row and a notice.
                            ResComm = json.getInt("ResComm");
                            int CommNum = json.getInt("CommNum");
                            int OfferStatus = json.getInt("OfferStatus");
                            String OfferDate = json.getString("OfferDate");
                            String EndOffer = json.getString("EndOffer");
                            int Editable = json.getInt("Editable");
                            int GetFeedback = json.getInt("GetFeedback");
                            // CommCont carries the first page of comments as a nested JSON string,
                            // or "0" when there is nothing to draw.
                            String CommCont = json.getString("CommCont");
                            FullOffer.this.UserType = UserType;
                            UserNick = FinUserNick;

                            OfferDateView.setText(OfferDate);
                            OfferNameView.setText(OfferName);
                            OfferTextView.setText(OfferText);

                            // With a photo, Picasso loads it through CropSquareTransformation into
                            // OfferImage, and the text gets a 13dp top margin so it sits below the
                            // image. Tapping the image opens ZoomPhoto with OfferPhotoID.
                            if (OfferPhotoID > 0) {
                                // PhotoOfferLink is set only in this branch. When the offer has no
                                // photo it keeps its initial empty value.
                                PhotoOfferLink = SettingsController.linkServer + "photos/" + OfferPhotoBody;
                                Picasso.get().load(PhotoOfferLink).transform(new CropSquareTransformation()).into(OfferImage);

                                //Фото есть - добавляем отступ сверху у текста
                                ViewGroup.MarginLayoutParams mlpComm = (ViewGroup.MarginLayoutParams) OfferTextView.getLayoutParams();
                                // applyDimension returns pixels as a float, and the cast cuts off
                                // the fraction. At a screen density of 1.5, 13dp gives 19.5, which
                                // becomes 19 px, and 10dp gives exactly 15 px.
                                int doptopmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                mlpComm.setMargins(sidemargin, doptopmargin, sidemargin, 0);
                                OfferTextView.setLayoutParams(mlpComm);

                                OfferImage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        Intent intent = new Intent(FullOffer.this, ZoomPhoto.class);
                                        intent.putExtra("SelectPhotoID", OfferPhotoID);
                                        startActivity(intent);
                                        return;
                                    }
                                });
                            } else {
                                // Without a photo, the image view is taken out of FullOfferCont
                                // and the text top margin is set to 0. This leaves no blank gap
                                // where the image would have been.
                                FullOfferCont.removeView(OfferImage);

                                ViewGroup.MarginLayoutParams mlpComm = (ViewGroup.MarginLayoutParams) OfferTextView.getLayoutParams();
                                int doptopmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                mlpComm.setMargins(sidemargin, 0, sidemargin, 0);
                                OfferTextView.setLayoutParams(mlpComm);
                            }

                            //вставка типа пользователя
                            if (UserType == 1) {
                                TypeText.setText("Пользователь");
                            } else {
                                if (UserType == 2) {
                                    TypeText.setText("Мастер");
                                } else {
                                    if (UserType == 3) {
                                        TypeText.setText("Сервис");
                                    }
                                }
                            }

                            //вставка специализации
                            if (OfferSpec == 1) {
                                SpecText.setText("Бытовая техника и электроника");
                            } else {
                                if (OfferSpec == 2) {
                                    SpecText.setText("Сантехника");
                                } else {
                                    if (OfferSpec == 3) {
                                        SpecText.setText("Транспорт");
                                    }
                                }
                            }

                            //вставка адреса
                            CityText.setText(OfferCityName);

                            //Загрузка фото
                            if (!UserPhoto.equals("")) {
                                Picasso.get().load(SettingsController.linkServer + "photos/" + UserPhoto)
                                        .placeholder(R.drawable.nophotosmall)
                                        .into(UserPhotoIcoView);
                            } else {
                                UserPhotoIcoView.setImageResource(R.drawable.nophotosmall);
                            }


                            // Four inputs choose the controls. On a finished offer (OfferStatus
                            // not 1), a visitor sees nothing if GetFeedback is 0, otherwise a
                            // green link to the author's ratings. On an active offer, a visitor
                            // gets "Оставить отзыв" if GetFeedback is 0, otherwise the same
                            // ratings link. The author of an active offer gets close, plus edit
                            // when Editable is 1. The author of a finished offer sees the area
                            // hidden. A logged-out viewer has MyUserID 0 and lands in the visitor
                            // branch unless OfferUserID is also 0.
                            if (OfferUserID != MyUserID) {
                                if (OfferStatus != 1) {
                                    if (GetFeedback == 0) {
                                        SettingOffer.setVisibility(View.GONE);
                                    } else {
                                        // EditOffer is removed from its parent rather than hidden,
                                        // and CloseOffer is reused as the only remaining link. It
                                        // gets a new text, colour and click action.
                                        SettOfferLinks.removeView(EditOffer);
                                        CloseOffer.setText("Ваш отзыв опубликован");
                                        CloseOffer.setTextColor(Color.parseColor("#249524"));
                                        CloseOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                // FinUserNick is final so the listener can capture
                                                // it. The ratings screen receives the author's id
                                                // and nick under the same extra keys that the
                                                // profile screen uses.
                                                Intent intent = new Intent(FullOffer.this, rating.class);
                                                intent.putExtra("SelectUser", OfferUserID);
                                                intent.putExtra("SelectUserNick", FinUserNick);
                                                startActivity(intent);
                                                return;
                                            }
                                        });
                                    }
                                } else {
                                    if (GetFeedback == 0) {
                                        SettOfferLinks.removeView(EditOffer);
                                        CloseOffer.setText("Оставить отзыв");
                                        CloseOffer.setTextColor(Color.parseColor("#206fae"));
                                        //При нажатии на кнопку - добавляем отзыв
                                        CloseOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                // Connectivity is checked when the link is clicked,
                                                // not when the page loads, so a page loaded online
                                                // can still refuse to open the dialog later. A
                                                // logged-out viewer (MyUserID 0) is sent to signin
                                                // instead of seeing the form.
                                                if (!isOnline()) {
                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                            "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    if (MyUserID > 0) {
                                                        //При нажатии открываем диалоговое окно
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                        builder.setTitle("Новый отзыв");

                                                        // The form is wrapped in a ScrollView, so its fields
                                                        // can scroll when the dialog is shorter than its
                                                        // content.
                                                        ScrollView scroll = new ScrollView(FullOffer.this);

                                                        LinearLayout dialogLayout = new LinearLayout(FullOffer.this);
                                                        dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                                        dialogLayout.setFocusable(true);
                                                        dialogLayout.setFocusableInTouchMode(true);

                                                        TextView textfeedname = new TextView(FullOffer.this);
                                                        textfeedname.setTextColor(Color.parseColor("#95a8ac"));
                                                        textfeedname.setTextSize(14);
                                                        textfeedname.setGravity(Gravity.LEFT);
                                                        textfeedname.setText("Текст отзыва:");


                                                        //Текст отзыва
                                                        final EditText OffersText = new EditText(FullOffer.this);
                                                        // Multi-line text input combined with
                                                        // IME_FLAG_NO_ENTER_ACTION makes the Enter key
                                                        // insert a new line instead of acting as an action
                                                        // key on the soft keyboard.
                                                        OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                        OffersText.setSingleLine(false);
                                                        OffersText.setTextSize(14);
                                                        OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                        OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                        OffersText.setHint("Текст отзыва..");
                                                        OffersText.setBackgroundResource(R.drawable.borderform);
                                                        int doppadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                        OffersText.setPadding(doppadd, doppadd, doppadd, doppadd);


                                                        TextView typefeedname = new TextView(FullOffer.this);
                                                        typefeedname.setTextColor(Color.parseColor("#95a8ac"));
                                                        typefeedname.setTextSize(14);
                                                        typefeedname.setGravity(Gravity.LEFT);
                                                        typefeedname.setText("Вид отзыва:");

                                                        //Спинер, вид отзыва
                                                        final Spinner SpinTypeFeed = new Spinner(FullOffer.this);
                                                        SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                        // Position 0 is the prompt "Вид отзыва" and is
                                                        // refused on send. So feedcontval ends up 1 for a
                                                        // good review and 2 for a bad one, following the
                                                        // order of this list.
                                                        List<String> list = new ArrayList<String>();
                                                        list.add("Вид отзыва");
                                                        list.add("Хороший");
                                                        list.add("Плохой");
                                                        ArrayAdapter<String> dataAdapterSkulls = new ArrayAdapter<String>(FullOffer.this,
                                                                R.layout.spinner, list);
                                                        dataAdapterSkulls.setDropDownViewResource(R.layout.spinneropen);
                                                        SpinTypeFeed.setAdapter(dataAdapterSkulls);


                                                        //Добавляем элементы
                                                        dialogLayout.addView(textfeedname);
                                                        dialogLayout.addView(OffersText);
                                                        dialogLayout.addView(typefeedname);
                                                        dialogLayout.addView(SpinTypeFeed);
                                                        scroll.addView(dialogLayout);
                                                        builder.setView(scroll);

                                                        //Установка отступов
                                                        ViewGroup.MarginLayoutParams mlpCont1 = (ViewGroup.MarginLayoutParams) textfeedname.getLayoutParams();
                                                        // At a density of 2.0, these give 30 px for the top
                                                        // and outer side margins, 20 px for the inner sides
                                                        // and 10 px for the small gap between a label and
                                                        // its field.
                                                        int generalmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                        int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                        int sidemargin1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                        int sidemargin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                        mlpCont1.setMargins(sidemargin1, generalmargin, sidemargin1, 0);
                                                        textfeedname.setLayoutParams(mlpCont1);
                                                        mlpCont1 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                        mlpCont1.setMargins(sidemargin, sidemargin2, sidemargin, 0);
                                                        OffersText.setLayoutParams(mlpCont1);
                                                        mlpCont1 = (ViewGroup.MarginLayoutParams) typefeedname.getLayoutParams();
                                                        mlpCont1.setMargins(sidemargin1, sidemargin, sidemargin1, 0);
                                                        typefeedname.setLayoutParams(mlpCont1);
                                                        mlpCont1 = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                        mlpCont1.setMargins(sidemargin, sidemargin2, sidemargin, 0);
                                                        SpinTypeFeed.setLayoutParams(mlpCont1);

                                                        //Положительный ответ
                                                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The checks run in order: first a text shorter than
                                                                // 10 characters, then an unchosen kind. For
                                                                // "Отлично!!" (9 characters) only the first toast
                                                                // appears and nothing is sent. Only when both checks
                                                                // pass are partype set to 1, feedcontval and
                                                                // FeedTextCont written, and SendNewFeedback started.
                                                                if (OffersText.getText().toString().length() < 10) {
                                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                                            "Слишком короткий отзыв!", Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                } else {
                                                                    // getSelectedItemPosition is read twice, once for
                                                                    // the check and once for the value. Both reads
                                                                    // happen inside the same click, so they agree.
                                                                    if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Выберите вид отзыва!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        //Тип отзыва
                                                                        partype = 1;

                                                                        //Вид отзыва
                                                                        feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                                        FeedTextCont = OffersText.getText().toString();
                                                                        new SendNewFeedback().execute();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                        // The empty negative handler still gives the dialog
                                                        // a cancel button. Pressing it only closes the
                                                        // dialog.
                                                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                                        builder.show();
                                                    } else {
                                                        Intent intent = new Intent(FullOffer.this, signin.class);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        SettOfferLinks.removeView(EditOffer);
                                        CloseOffer.setText("Ваш отзыв опубликован");
                                        CloseOffer.setTextColor(Color.parseColor("#249524"));
                                        CloseOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                Intent intent = new Intent(FullOffer.this, rating.class);
                                                intent.putExtra("SelectUser", OfferUserID);
                                                intent.putExtra("SelectUserNick", FinUserNick);
                                                startActivity(intent);
                                                return;
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (OfferStatus == 1) {
                                    if (Editable == 1) {
                                        // The edit dialog is rebuilt on every click. It is
                                        // prefilled from the final OfferName, OfferText and
                                        // OfferCity captured when the page loaded, not from values
                                        // saved in an earlier edit.
                                        EditOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                builder.setTitle("Изменить предложение");

                                                ScrollView scroll = new ScrollView(FullOffer.this);

                                                LinearLayout dialogLayout = new LinearLayout(FullOffer.this);
                                                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                                dialogLayout.setFocusable(true);
                                                dialogLayout.setFocusableInTouchMode(true);

                                                //Объявляем spinCity здесь, чтобы можно было использовать во вне
                                                final Spinner spinCity;

                                                //Название предложения
                                                TextView textfeedname = new TextView(FullOffer.this);
                                                textfeedname.setTextColor(Color.parseColor("#95a8ac"));
                                                textfeedname.setTextSize(14);
                                                textfeedname.setGravity(Gravity.LEFT);
                                                textfeedname.setText("Название предложения:");

                                                final EditText OffersName = new EditText(FullOffer.this);
                                                OffersName.setSingleLine(true);
                                                OffersName.setHint("Название..");
                                                OffersName.setBackgroundResource(R.drawable.borderform);
                                                int doppadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                OffersName.setPadding(doppadd, doppadd, doppadd, doppadd);
                                                OffersName.setTextSize(15);
                                                OffersName.setText(OfferName);


                                                TextView textfeedname1 = new TextView(FullOffer.this);
                                                textfeedname1.setTextColor(Color.parseColor("#95a8ac"));
                                                textfeedname1.setTextSize(14);
                                                textfeedname1.setGravity(Gravity.LEFT);
                                                textfeedname1.setText("Текст предложения:");

                                                final EditText OffersText = new EditText(FullOffer.this);
                                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                OffersText.setSingleLine(false);
                                                OffersText.setTextSize(15);
                                                OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                OffersText.setHint("Текст..");
                                                OffersText.setBackgroundResource(R.drawable.borderform);
                                                OffersText.setPadding(doppadd, doppadd, doppadd, doppadd);
                                                OffersText.setText(OfferText);

                                                //Спинер, выбор местоположения
                                                TextView textspec = new TextView(FullOffer.this);
                                                textspec.setTextColor(Color.parseColor("#95a8ac"));
                                                textspec.setTextSize(14);
                                                textspec.setGravity(Gravity.LEFT);
                                                textspec.setText("Местоположение:");

                                                // spinCity was declared final before this assignment
                                                // so the save, delete and upload listeners below can
                                                // capture it. Position 0 of CityNames is the prompt.
                                                // OfferCity is used directly as the position, which
                                                // assumes city ids match list indexes. With
                                                // OfferCity 0 the prompt stays selected, and saving
                                                // is refused until a city is picked.
                                                spinCity = new Spinner(FullOffer.this);
                                                spinCity.setBackgroundResource(R.drawable.borderspinner);
                                                // CityNames must be non-null and already filled by
                                                // the time of this click, because the adapter is
                                                // given the list itself.
                                                ArrayAdapter<String> dataAdapterCity = new ArrayAdapter<String>(FullOffer.this,
                                                        R.layout.spinner, CityNames);
                                                dataAdapterCity.setDropDownViewResource(R.layout.spinneropen);
                                                spinCity.setAdapter(dataAdapterCity);
                                                if (OfferCity > 0) {
                                                    spinCity.setSelection(OfferCity);
                                                }

                                                //Для работы переключателем
                                                LinearLayout SwitchRow = new LinearLayout(FullOffer.this);
                                                SwitchRow.setOrientation(LinearLayout.HORIZONTAL);
                                                SwitchRow.setGravity(Gravity.CENTER_VERTICAL);

                                                TextView textswitch = new TextView(FullOffer.this);
                                                textswitch.setTextColor(Color.parseColor("#95a8ac"));
                                                textswitch.setTextSize(14);
                                                textswitch.setGravity(Gravity.LEFT);
                                                textswitch.setText("Разрешить комментировать:");

                                                RelativeLayout SwitchHolder = new RelativeLayout(FullOffer.this);
                                                SwitchHolder.setGravity(Gravity.RIGHT);

                                                final SwitchCompat CommentsSwitch = new SwitchCompat(FullOffer.this);
                                                CommentsSwitch.setTextOff("OFF");
                                                CommentsSwitch.setTextOn("ON");
                                                CommentsSwitch.setGravity(Gravity.CENTER_VERTICAL);
                                                // The switch starts from ResComm, and CommentMyOffer
                                                // is reset to match. So if the dialog is closed
                                                // after toggling without saving, the next opening
                                                // shows the stored state again. While the dialog is
                                                // open, the listener keeps CommentMyOffer at 1 or 0.
                                                if (ResComm == 1) {
                                                    CommentsSwitch.setChecked(true);
                                                    CommentMyOffer = 1;
                                                } else {
                                                    CommentsSwitch.setChecked(false);
                                                    CommentMyOffer = 0;
                                                }

                                                CommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the switch button is on
                                                        if (isChecked) {
                                                            CommentMyOffer = 1;
                                                        } else {
                                                            CommentMyOffer = 0;
                                                        }
                                                    }
                                                });
                                                SwitchHolder.addView(CommentsSwitch);

                                                SwitchRow.addView(textswitch);
                                                SwitchRow.addView(SwitchHolder);

                                                dialogLayout.addView(textfeedname);
                                                dialogLayout.addView(OffersName);

                                                dialogLayout.addView(textfeedname1);
                                                dialogLayout.addView(OffersText);

                                                dialogLayout.addView(textspec);
                                                dialogLayout.addView(spinCity);
                                                dialogLayout.addView(SwitchRow);

                                                int generalmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int nosidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                int nosidemargin1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                                                //Проверяем, есть ли фото у предложения
                                                final TextView textdelete = new TextView(FullOffer.this);
                                                // The delete link and the upload button are both
                                                // created whichever branch runs, so their listeners
                                                // can be attached after show() without null checks.
                                                // Only the one added to the layout can ever be
                                                // clicked.
                                                final Button LoadPhotoIco = new Button(FullOffer.this);
                                                // With a photo, the dialog shows a small thumbnail
                                                // and a "Удалить" link. Without one, it shows a
                                                // full-width upload button in the same place.
                                                if (OfferPhotoID > 0) {
                                                    LinearLayout mynested = new LinearLayout(FullOffer.this);
                                                    mynested.setOrientation(LinearLayout.HORIZONTAL);
                                                    mynested.setGravity(Gravity.CENTER_VERTICAL);

                                                    ImageView UserPhotoIco = new ImageView(FullOffer.this);
                                                    UserPhotoIco.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    // The thumbnail reuses the drawable already shown in
                                                    // OfferImage, so the 40dp preview needs no second
                                                    // download.
                                                    UserPhotoIco.setImageDrawable(OfferImage.getDrawable());

                                                    textdelete.setTextColor(Color.parseColor("#206fae"));
                                                    textdelete.setTextSize(14);
                                                    textdelete.setGravity(Gravity.CENTER_VERTICAL);
                                                    textdelete.setText("Удалить");

                                                    mynested.addView(UserPhotoIco);
                                                    mynested.addView(textdelete);
                                                    dialogLayout.addView(mynested);

                                                    //Установка отступов
                                                    mynested.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                    // The row's params are read only after it has been
                                                    // added to dialogLayout. The row is stretched to
                                                    // full width, with 10dp on the right and 15dp above
                                                    // and below.
                                                    mynested.setLayoutParams(mynested.getLayoutParams());
                                                    ViewGroup.MarginLayoutParams mlpCont1 = (ViewGroup.MarginLayoutParams) mynested.getLayoutParams();
                                                    mlpCont1.setMargins(0, generalmargin, nosidemargin, generalmargin);
                                                    mynested.setLayoutParams(mlpCont1);

                                                    // The thumbnail is fixed at 40dp by 40dp, and
                                                    // CENTER_CROP fills that square without distortion.
                                                    UserPhotoIco.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, getResources().getDisplayMetrics());
                                                    UserPhotoIco.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, getResources().getDisplayMetrics());
                                                    UserPhotoIco.setLayoutParams(UserPhotoIco.getLayoutParams());
                                                    mlpCont1 = (ViewGroup.MarginLayoutParams) UserPhotoIco.getLayoutParams();
                                                    mlpCont1.setMargins(nosidemargin, 0, nosidemargin, 0);
                                                    UserPhotoIco.setLayoutParams(mlpCont1);

                                                    mlpCont1 = (ViewGroup.MarginLayoutParams) textdelete.getLayoutParams();
                                                    mlpCont1.setMargins(0, 0, 0, 0);
                                                    textdelete.setLayoutParams(mlpCont1);

                                                } else {
                                                    //Если фото нет
                                                    LoadPhotoIco.setText("Загрузить изображение");
                                                    // When the offer has no photo, this button stands
                                                    // where the thumbnail would be. Pressing it saves
                                                    // the current field values with NeedLoadPhoto set.
                                                    LoadPhotoIco.setTextColor(Color.parseColor("#ffffff"));
                                                    LoadPhotoIco.setBackgroundColor(Color.parseColor("#448cc4"));
                                                    LoadPhotoIco.setGravity(Gravity.CENTER);

                                                    dialogLayout.addView(LoadPhotoIco);
                                                    ViewGroup.MarginLayoutParams mlpCont1 = (ViewGroup.MarginLayoutParams) LoadPhotoIco.getLayoutParams();
                                                    mlpCont1.setMargins(nosidemargin, generalmargin, nosidemargin, generalmargin);
                                                    LoadPhotoIco.setLayoutParams(mlpCont1);
                                                }


                                                scroll.addView(dialogLayout);
                                                builder.setView(scroll);

                                                //Установка отступов
                                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) textfeedname.getLayoutParams();
                                                mlp.setMargins(sidemargin, generalmargin, sidemargin, 0);
                                                textfeedname.setLayoutParams(mlp);

                                                ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams) textfeedname1.getLayoutParams();
                                                mlp3.setMargins(sidemargin, generalmargin, sidemargin, 0);
                                                textfeedname1.setLayoutParams(mlp3);

                                                ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams) textspec.getLayoutParams();
                                                mlp1.setMargins(sidemargin, generalmargin, sidemargin, 0);
                                                textspec.setLayoutParams(mlp1);

                                                ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                                                mlp2.setMargins(nosidemargin, nosidemargin1, nosidemargin, 0);
                                                OffersName.setLayoutParams(mlp2);

                                                mlp2 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                mlp2.setMargins(nosidemargin, nosidemargin1, nosidemargin, 0);
                                                OffersText.setLayoutParams(mlp2);

                                                mlp2 = (ViewGroup.MarginLayoutParams) spinCity.getLayoutParams();
                                                mlp2.setMargins(nosidemargin, nosidemargin1, nosidemargin, 0);
                                                spinCity.setLayoutParams(mlp2);

                                                //Установка отступов
                                                SwitchRow.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                SwitchRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                SwitchRow.setLayoutParams(SwitchRow.getLayoutParams());
                                                ViewGroup.MarginLayoutParams mlp5 = (ViewGroup.MarginLayoutParams) SwitchRow.getLayoutParams();
                                                mlp5.setMargins(sidemargin, generalmargin, nosidemargin, 0);
                                                SwitchRow.setLayoutParams(mlp5);

                                                SwitchHolder.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                SwitchHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                SwitchHolder.setLayoutParams(SwitchHolder.getLayoutParams());

                                                ViewGroup.MarginLayoutParams mlp6 = (ViewGroup.MarginLayoutParams) CommentsSwitch.getLayoutParams();
                                                int doptopmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                                mlp6.setMargins(0, doptopmargin, 0, 0);
                                                CommentsSwitch.setLayoutParams(mlp6);

                                                // Saving runs four checks in turn: online, a name of
                                                // at least 7 characters, a text of at least 25, and
                                                // a city other than position 0. For a 6-character
                                                // name such as "Ремонт", only the name toast
                                                // appears. When all four pass, the edited values go
                                                // into the NewOffers fields and ReqEditOffer starts
                                                // with SendTypeReq 3.
                                                builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (!isOnline()) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else {
                                                            //Варианты поведения
                                                            if (OffersName.getText().toString().length() < 7) {
                                                                Toast toast = Toast.makeText(getApplicationContext(),
                                                                        "Введено некорректное название!", Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            } else {
                                                                if (OffersText.getText().toString().length() < 25) {
                                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                                            "Слишком короткое описание!", Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                } else {
                                                                    if (spinCity.getSelectedItemPosition() == 0) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        NewOffersName = OffersName.getText().toString();
                                                                        NewOffersText = OffersText.getText().toString();
                                                                        NewOffersCity = spinCity.getSelectedItemPosition();
                                                                        // The specialisation sent with the edit comes from
                                                                        // the user's stored "UserSpec" preference, not from
                                                                        // the OfferSpec read from the reply.
                                                                        NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                                        SendTypeReq = 3;
                                                                        new ReqEditOffer().execute();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                                // builder.show() returns the AlertDialog, which is
                                                // kept here. The delete link and the upload button
                                                // are not dialog buttons, so they must close the
                                                // dialog themselves before starting the request.
                                                final AlertDialog alertShow = builder.show();
                                                textdelete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!isOnline()) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        }else{

                                                            // The delete path runs no name, text or city checks.
                                                            // It copies whatever the fields hold and sets
                                                            // SendTypeReq to 5.
                                                            alertShow.dismiss();
                                                            NewOffersName = OffersName.getText().toString();
                                                            NewOffersText = OffersText.getText().toString();
                                                            NewOffersCity = spinCity.getSelectedItemPosition();
                                                            NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                            SendTypeReq = 5;
                                                            new ReqEditOffer().execute();
                                                        }
                                                    }
                                                });
                                                LoadPhotoIco.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!isOnline()) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        }else {

                                                            // Upload uses SendTypeReq 3, the same as a plain
                                                            // save, and differs only in NeedLoadPhoto being
                                                            // true. Code that reads SendTypeReq alone cannot
                                                            // tell the two apart.
                                                            alertShow.dismiss();
                                                            NewOffersName = OffersName.getText().toString();
                                                            NewOffersText = OffersText.getText().toString();
                                                            NewOffersCity = spinCity.getSelectedItemPosition();
                                                            NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                            NeedLoadPhoto = true;
                                                            SendTypeReq = 3;
                                                            new ReqEditOffer().execute();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // An offer that is active but not editable keeps only the
                                        // close link for its author.
                                        SettOfferLinks.removeView(EditOffer);
                                    }

                                    // Closing asks for confirmation, with a warning that it cannot
                                    // be undone. Only the positive button starts CloseOffer. The
                                    // online check runs before the dialog appears, not when the
                                    // user confirms.
                                    CloseOffer.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View view) {
                                            if (!isOnline()) {
                                                Toast toast = Toast.makeText(getApplicationContext(),
                                                        "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                dialog.setTitle("Закрыть предложение");
                                                dialog.setMessage("Вы уверены? Восстановить предложение будет невозможно.");
                                                dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        new CloseOffer().execute();
                                                        return;
                                                    }
                                                });
                                                dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        return;
                                                    }
                                                });
                                                dialog.show();
                                                return;
                                            }
                                        }
                                    });
                                } else {
                                    // The author of a finished offer has no actions available, so
                                    // the whole area is hidden.
                                    SettingOffer.setVisibility(View.GONE);
                                }
                            }

                            // The avatar and the name both open the author's profile. UserNick is
                            // read from the field at click time, and by then it holds the loaded
                            // nick.
                            UserPhotoIcoView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                    intent.putExtra("SelectUser", OfferUserID);
                                    intent.putExtra("SelectUserNick", UserNick);
                                    startActivity(intent);
                                    return;
                                }
                            });

                            ServiceNameView.setText(UserName);

                            ServiceNameView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                    intent.putExtra("SelectUser", OfferUserID);
                                    intent.putExtra("SelectUserNick", UserNick);
                                    startActivity(intent);
                                    return;
                                }
                            });

                            // An EndOffer of "0" means the offer has no end date. Any other string
                            // is shown as it is, after "Действует до: ". A finished offer always
                            // shows "Завершено", whatever EndOffer holds.
                            if (OfferStatus == 1) {
                                if (EndOffer.equals("0")) {
                                    OfferEndView.setText("Действует всегда");
                                } else {
                                    OfferEndView.setText("Действует до: " + EndOffer);
                                }
                                endDateBody.setBackgroundColor(Color.parseColor("#b1e2b1"));
                            } else {
                                OfferEndView.setText("Завершено");
                                endDateBody.setBackgroundColor(Color.parseColor("#efddda"));
                            }

                            // Rows are built only when CommNum is not zero and CommCont is not
                            // "0". In either empty case, CheckLoadComm is just set. CommNum is
                            // also used later to choose the wording of the disabled-comments
                            // notice.
                            if(CommNum == 0) {
                                CheckLoadComm = true;
                            }else{

                                if (CommCont.equals("0")) {
                                    CheckLoadComm = true;
                                } else {
                                    try {
                                        // CommCont is an object whose entries are keyed "Comm0",
                                        // "Comm1" and so on. Each value is itself a JSON string
                                        // that is parsed again. length() counts the entries.
                                        final JSONObject jsonComm = new JSONObject(CommCont);
                                        int resultsjson = jsonComm.length();
                                        // State from any earlier parse is cleared here, paging
                                        // goes back to page 1, and fresh 25-slot arrays are
                                        // created. A reload therefore never mixes old photo slots
                                        // with new rows.
                                        MaxselNumLoad = 0;
                                        selNumPostLoad = 0;
                                        ArrPostContLoad = null;
                                        ArrIDPost = null;
                                        ArrPostContLoad = new String[25];
                                        ArrIDPost = new int[25];
                                        CommPageNow = 1;
                                        //11 комментариев - значит есть еще, показываем 10
                                        if (resultsjson == 11) {
                                            // An eleventh entry means another page exists. With 11
                                            // entries, Comm0 to Comm10, resultsjson becomes 10, so
                                            // Comm0 to Comm9 are drawn and HaveMoreComments
                                            // becomes true. With 7 entries, all 7 are drawn and
                                            // the flag is not touched here.
                                            resultsjson = 10;
                                            HaveMoreComments = true;
                                        }

                                        // All rows go into one vertical menuPost, which is
                                        // attached to CommPlace only after the loop. A JSON error
                                        // midway therefore adds none of this page's rows.
                                        LinearLayout menuPost = new LinearLayout(FullOffer.this);
                                        menuPost.setOrientation(LinearLayout.VERTICAL);

                                        for (int i = 0; i < resultsjson; i++) {
                                            // Every entry must carry all the keys read below. One
                                            // missing key sends the whole comment block into the
                                            // catch that shows the system error toast.
                                            final JSONObject json1 = new JSONObject(jsonComm.getString("Comm" + i));
                                            final int CommIDResFin = json1.getInt("CommID");
                                            final String finalCommTextRes = json1.getString("CommText");
                                            final String SelectServiceNick = json1.getString("CommNick");
                                            final String SelectServiceName = json1.getString("CommName");
                                            final int SelectServiceID = json1.getInt("CommUserID");
                                            final String CommPhoto = json1.getString("CommPhoto");
                                            final String CommDate = json1.getString("CommDate");
                                            final int Editable1 = json1.getInt("Editable");

                                            // Each row is a grey InnerWri wrapped around a white
                                            // InnerWriWhite, which holds a photo column and a text
                                            // column. The 1dp margin set later on the white layer
                                            // lets the grey show through as a thin border.
                                            final ImageView UserPhotoIco1 = new ImageView(FullOffer.this);
                                            LinearLayout InnerWri = new LinearLayout(FullOffer.this);
                                            InnerWri.setBackgroundColor(Color.parseColor("#cad7e2"));
                                            InnerWri.setOrientation(LinearLayout.HORIZONTAL);

                                            LinearLayout InnerWriWhite = new LinearLayout(FullOffer.this);
                                            InnerWriWhite.setBackgroundColor(Color.parseColor("#ffffff"));
                                            InnerWriWhite.setOrientation(LinearLayout.HORIZONTAL);

                                            //Фото
                                            LinearLayout PhotoBlock = new LinearLayout(FullOffer.this);
                                            PhotoBlock.setBackgroundColor(Color.parseColor("#ffffff"));
                                            PhotoBlock.setOrientation(LinearLayout.VERTICAL);
                                            PhotoBlock.setGravity(Gravity.TOP);

                                            //Текст и имя
                                            LinearLayout NewInnerWriCom = new LinearLayout(FullOffer.this);
                                            NewInnerWriCom.setOrientation(LinearLayout.VERTICAL);

                                            final TextView UserNameView1 = new TextView(FullOffer.this);
                                            UserNameView1.setTextColor(Color.parseColor("#206fae"));
                                            UserNameView1.setTextSize(15);
                                            UserNameView1.setText(SelectServiceName);

                                            // The name and the photo both open the commenter's
                                            // profile. They use the row's own captured id and
                                            // nick, not the offer author's.
                                            UserNameView1.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                                    intent.putExtra("SelectUser", SelectServiceID);
                                                    intent.putExtra("SelectUserNick", SelectServiceNick);
                                                    startActivity(intent);
                                                    return;
                                                }
                                            });

                                            final TextView CommText1 = new TextView(FullOffer.this);
                                            CommText1.setTextSize(15);
                                            CommText1.setTextColor(Color.parseColor("#2e2e2e"));
                                            // The comment text is selectable, so the reader can
                                            // copy it.
                                            CommText1.setTextIsSelectable(true);
                                            CommText1.setText(finalCommTextRes);

                                            LinearLayout ActionsBlock = new LinearLayout(FullOffer.this);
                                            ActionsBlock.setOrientation(LinearLayout.HORIZONTAL);
                                            final TextView dateView = new TextView(FullOffer.this);
                                            dateView.setTextColor(Color.parseColor("#a2a2a2"));
                                            dateView.setTextSize(14);
                                            dateView.setText(CommDate);

                                            // The photo view's id is its slot index, so the first
                                            // row's photo has id 0, the second 1, and so on.
                                            // ArrIDPost records that id and ArrPostContLoad the
                                            // matching photo name or "0". For example, rows whose
                                            // photos are "" and "a.jpg" fill slots 0 and 1 with
                                            // "0" and "a.jpg".
                                            UserPhotoIco1.setId(selNumPostLoad);

                                            ArrIDPost[selNumPostLoad] = UserPhotoIco1.getId();
                                            if (CommPhoto.equals("")) {
                                                ArrPostContLoad[selNumPostLoad] = "0";
                                            } else {
                                                ArrPostContLoad[selNumPostLoad] = CommPhoto;
                                            }
                                            // The two counters always move together. After the
                                            // loop, MaxselNumLoad and selNumPostLoad both equal
                                            // the number of rows drawn.
                                            selNumPostLoad = selNumPostLoad + 1;
                                            MaxselNumLoad = MaxselNumLoad + 1;


                                            UserPhotoIco1.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                                    intent.putExtra("SelectUser", SelectServiceID);
                                                    intent.putExtra("SelectUserNick", SelectServiceNick);
                                                    startActivity(intent);
                                                    return;
                                                }
                                            });


                                            //Добавить иконку
                                            PhotoBlock.addView(UserPhotoIco1);

                                            //Вставка
                                            InnerWriWhite.addView(PhotoBlock);

                                            NewInnerWriCom.addView(UserNameView1);
                                            NewInnerWriCom.addView(CommText1);

                                            ActionsBlock.addView(dateView);

                                            // The four action views start as null and are created
                                            // only in the branch that needs them. The margin pass
                                            // after the layout code repeats the same conditions to
                                            // know which of them exist.
                                            TextView CommentEdit = null;
                                            TextView CommentDelete = null;
                                            TextView CommentRe = null;
                                            TextView CommentComplaint = null;

                                            //Если это мои комментарии - добавляем кнопку изменения
                                            if (MyUserID == SelectServiceID) {
                                                // A commenter sees edit and delete on their own
                                                // comment only when the server marks it Editable.
                                                // Otherwise their own row shows only the date. A
                                                // logged-out viewer has MyUserID 0, which matches
                                                // only a commenter id of 0, so they get the other
                                                // branch.
                                                if (Editable1 == 1) {
                                                    CommentEdit = new TextView(FullOffer.this);
                                                    CommentEdit.setTextColor(Color.parseColor("#206fae"));
                                                    CommentEdit.setTextSize(14);
                                                    CommentEdit.setText("Изменить");

                                                    CommentEdit.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            builder.setTitle("Изменить комментарий");

                                                            ScrollView scroll = new ScrollView(FullOffer.this);

                                                            LinearLayout dialogLayout = new LinearLayout(FullOffer.this);
                                                            dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                                            dialogLayout.setFocusable(true);
                                                            dialogLayout.setFocusableInTouchMode(true);


                                                            //Поле для изменения комментария
                                                            final EditText commformedit = new EditText(FullOffer.this);
                                                            // The edit field is single-line, unlike the offer
                                                            // and feedback texts, so a line break typed in the
                                                            // original comment is not kept as a separate line
                                                            // while editing.
                                                            commformedit.setSingleLine(true);
                                                            commformedit.setTextSize(15);
                                                            commformedit.setBackgroundResource(R.drawable.borderform);
                                                            int doppadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                            commformedit.setPadding(doppadd, doppadd, doppadd, doppadd);
                                                            commformedit.setHint("Текст комментария..");
                                                            commformedit.setText(finalCommTextRes);

                                                            // EditCommTextVal is filled with the current text as
                                                            // soon as the dialog opens, so it holds the old text
                                                            // even if the dialog is then cancelled.
                                                            EditCommTextVal = finalCommTextRes;

                                                            dialogLayout.addView(commformedit);
                                                            scroll.addView(dialogLayout);
                                                            builder.setView(scroll);

                                                            //Установка отступов
                                                            ViewGroup.MarginLayoutParams mlpCont = (ViewGroup.MarginLayoutParams) commformedit.getLayoutParams();
                                                            int sidemarginEdit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                            int topmarginEdit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                            mlpCont.setMargins(sidemarginEdit, topmarginEdit, sidemarginEdit, 0);
                                                            commformedit.setLayoutParams(mlpCont);


                                                            //Положительный ответ
                                                            builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Saving needs at least 3 characters and an actual
                                                                    // change. An unchanged text closes the dialog
                                                                    // without a request. Only when both hold are the new
                                                                    // text, the comment id and CommPageType 2 stored for
                                                                    // SendComment.
                                                                    if (commformedit.getText().toString().length() < 3) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        if (!commformedit.getText().toString().equals(finalCommTextRes)) {
                                                                            EditCommTextVal = commformedit.getText().toString();
                                                                            SelCommIDforDo = CommIDResFin;
                                                                            CommPageType = 2;
                                                                            new SendComment().execute();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            });
                                                            builder.show();
                                                        }
                                                    });

                                                    CommentDelete = new TextView(FullOffer.this);
                                                    CommentDelete.setTextColor(Color.parseColor("#bc0f0f"));
                                                    CommentDelete.setTextSize(14);
                                                    CommentDelete.setText("Удалить");

                                                    CommentDelete.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            builder.setTitle("Удалить комментарий");
                                                            builder.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");

                                                            builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Confirming a delete stores the row's comment id
                                                                    // and CommPageType 3 before SendComment starts.
                                                                    // EditCommTextVal keeps whatever it last held.
                                                                    SelCommIDforDo = CommIDResFin;
                                                                    CommPageType = 3;
                                                                    new SendComment().execute();
                                                                }
                                                            });
                                                            builder.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            });
                                                            builder.show();
                                                        }
                                                    });

                                                    ActionsBlock.addView(CommentEdit);
                                                    ActionsBlock.addView(CommentDelete);
                                                }//Закрываем условие, что имеется возможность изменения статуса редактирование
                                            } else {
                                                //Если это чужой коммент
                                                // Добавляем возможность отвечать, если он включен
                                                if ((MyUserID > 0) && (ResComm == 1)) {

                                                    // Other people's comments get a reply link only for
                                                    // a logged-in viewer on an offer that still accepts
                                                    // comments. The complaint link below is added for
                                                    // everyone, logged in or not.
                                                    CommentRe = new TextView(FullOffer.this);
                                                    CommentRe.setTextColor(Color.parseColor("#206fae"));
                                                    CommentRe.setTextSize(14);
                                                    CommentRe.setText("Ответить");

                                                    CommentRe.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // SelectCommID is set to the commenter's user id,
                                                            // not to the comment id. The input is prefilled with
                                                            // the commenter's name and ", ". The page then
                                                            // scrolls to the bottom, the field takes focus, and
                                                            // the soft keyboard is asked to show for it.
                                                            SelectCommID = SelectServiceID;
                                                            FormForComment.setText(SelectServiceName + ", ");
                                                            ScrollFullOffer.fullScroll(View.FOCUS_DOWN);
                                                            FormForComment.requestFocus(0);
                                                            InputMethodManager imgr1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imgr1.showSoftInput(FormForComment, 0);
                                                        }
                                                    });

                                                    ActionsBlock.addView(CommentRe);
                                                }

                                                // The complaint link is red, matching the delete
                                                // link on one's own comments.
                                                CommentComplaint = new TextView(FullOffer.this);
                                                CommentComplaint.setTextColor(Color.parseColor("#bc0f0f"));
                                                CommentComplaint.setTextSize(14);
                                                CommentComplaint.setText("Жалоба");

                                                CommentComplaint.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The complaint opens whichever app handles
                                                        // ACTION_SEND, with a fixed recipient and a ready
                                                        // subject. The subject carries the comment id, so
                                                        // comment 42 gives "Жалоба на комментарий #42". This
                                                        // screen sends nothing by itself.
                                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                                        intent.setType("text/plain");
                                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #"+ Integer.toString(CommIDResFin));
                                                        intent.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                                                        startActivity(intent);
                                                    }
                                                });

                                                ActionsBlock.addView(CommentComplaint);
                                            }

                                            NewInnerWriCom.addView(ActionsBlock);

                                            InnerWriWhite.addView(NewInnerWriCom);
                                            InnerWri.addView(InnerWriWhite);

                                            menuPost.addView(InnerWri);

                                            //Отступы
                                            ViewGroup.LayoutParams lp1 = InnerWri.getLayoutParams();
                                            // Sizes and margins are set after each view has been
                                            // attached to its parent, because the params exist
                                            // only then. Each row sits 5dp below the one before
                                            // it.
                                            lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            InnerWri.setLayoutParams(lp1);
                                            ViewGroup.MarginLayoutParams mlpPost = (ViewGroup.MarginLayoutParams) InnerWri.getLayoutParams();
                                            int topmarginPost = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                            mlpPost.setMargins(0, topmarginPost, 0, 0);
                                            InnerWri.setLayoutParams(mlpPost);

                                            //Устанавливаем размеры
                                            ViewGroup.LayoutParams lp12 = InnerWriWhite.getLayoutParams();
                                            lp12.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            InnerWriWhite.setLayoutParams(lp12);

                                            //Отступы
                                            ViewGroup.MarginLayoutParams mlpPost2 = (ViewGroup.MarginLayoutParams) InnerWriWhite.getLayoutParams();
                                            // The 1dp margin on the white layer is what exposes
                                            // the grey background of InnerWri on all four sides.
                                            int onemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                            mlpPost2.setMargins(onemargin, onemargin, onemargin, onemargin);
                                            InnerWriWhite.setLayoutParams(mlpPost2);

                                            // The photo column is a 65dp square with 7dp above and
                                            // below it. It holds a 60dp square image set 7dp in
                                            // from the left.
                                            ViewGroup.LayoutParams lp13 = PhotoBlock.getLayoutParams();
                                            lp13.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                            lp13.height = lp13.width;
                                            PhotoBlock.setLayoutParams(lp13);

                                            ViewGroup.MarginLayoutParams mlpCont2 = (ViewGroup.MarginLayoutParams) PhotoBlock.getLayoutParams();
                                            int topmarginPost2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                            mlpCont2.setMargins(0, topmarginPost2, 0, topmarginPost2);
                                            PhotoBlock.setLayoutParams(mlpCont2);

                                            //Размеры
                                            ViewGroup.LayoutParams lp3 = UserPhotoIco1.getLayoutParams();
                                            lp3.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                            lp3.height = lp3.width;
                                            UserPhotoIco1.setLayoutParams(lp3);

                                            //Размеры image
                                            mlpCont2 = (ViewGroup.MarginLayoutParams) UserPhotoIco1.getLayoutParams();
                                            mlpCont2.setMargins(topmarginPost2, 0, 0, 0);
                                            UserPhotoIco1.setLayoutParams(mlpCont2);

                                            //Кусок вида
                                            ViewGroup.LayoutParams lp121 = NewInnerWriCom.getLayoutParams();
                                            lp121.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            NewInnerWriCom.setLayoutParams(lp121);

                                            ViewGroup.MarginLayoutParams mlpCont11 = (ViewGroup.MarginLayoutParams) UserNameView1.getLayoutParams();
                                            int leftmarginPost = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            mlpCont11.setMargins(leftmarginPost, topmarginPost2, leftmarginPost, 0);
                                            UserNameView1.setLayoutParams(mlpCont11);

                                            mlpCont11 = (ViewGroup.MarginLayoutParams) CommText1.getLayoutParams();
                                            int leftmarginPost2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            // The text and the action line each sit half the 8dp
                                            // side spacing below the element above them. At a
                                            // density of 2.0 that means 16 px on the sides and 8
                                            // px on top, and the action line also gets 16 px
                                            // below.
                                            mlpCont11.setMargins(leftmarginPost2, leftmarginPost2 / 2, leftmarginPost2, 0);
                                            CommText1.setLayoutParams(mlpCont11);


                                            mlpCont11 = (ViewGroup.MarginLayoutParams) ActionsBlock.getLayoutParams();
                                            mlpCont11.setMargins(leftmarginPost2, leftmarginPost2 / 2, leftmarginPost2, leftmarginPost2);
                                            ActionsBlock.setLayoutParams(mlpCont11);


                                            // This pass must test exactly the conditions used when
                                            // the action views were created, and MyUserID and
                                            // ResComm must not change in between. If the two ever
                                            // differ, getLayoutParams is called on a view that is
                                            // still null.
                                            if (MyUserID == SelectServiceID) {
                                                if (Editable1 == 1) {
                                                    //Дополнительные элементы
                                                    ViewGroup.MarginLayoutParams mlpCont3 = (ViewGroup.MarginLayoutParams) CommentEdit.getLayoutParams();
                                                    // Action links are spaced at twice the 5dp row gap,
                                                    // so each one sits 10dp after the item before it.
                                                    int leftmarginPost3 = topmarginPost * 2;
                                                    mlpCont3.setMargins(leftmarginPost3, 0, 0, 0);
                                                    CommentEdit.setLayoutParams(mlpCont3);

                                                    //Дополнительные элементы
                                                    mlpCont3 = (ViewGroup.MarginLayoutParams) CommentDelete.getLayoutParams();
                                                    mlpCont3.setMargins(leftmarginPost3, 0, 0, 0);
                                                    CommentDelete.setLayoutParams(mlpCont3);
                                                }
                                            } else {
                                                if ((MyUserID > 0) && (ResComm == 1)) {
                                                    //Дополнительные элементы
                                                    ViewGroup.MarginLayoutParams mlpCont3 = (ViewGroup.MarginLayoutParams) CommentRe.getLayoutParams();
                                                    mlpCont3.setMargins(topmarginPost * 2, 0, 0, 0);
                                                    CommentRe.setLayoutParams(mlpCont3);
                                                }

                                                ViewGroup.MarginLayoutParams mlpCont3 = (ViewGroup.MarginLayoutParams) CommentComplaint.getLayoutParams();
                                                mlpCont3.setMargins(topmarginPost * 2, 0, 0, 0);
                                                CommentComplaint.setLayoutParams(mlpCont3);
                                            }

                                        }

                                        // CheckLoadComm is set and the rows are attached before
                                        // message 0 is sent to myHandler. Whatever handles that
                                        // message finds the arrays filled and the views in place.
                                        CheckLoadComm = true;
                                        CommPlace.addView(menuPost);
                                        myHandler.sendEmptyMessage(0);
                                    }catch (JSONException e) {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                "Ошибка системы!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }

                                }


                            }
                            //Если комментирование отключено
                            if(ResComm == 0) {
                                // When ResComm is 0, the comment input row is removed and a grey,
                                // centred notice is added to FullOfferPage. CommNum 0 gives the
                                // "cannot be commented" wording, and any other count gives "can no
                                // longer be commented". Rows already drawn stay visible.
                                TextView textempty = new TextView(FullOffer.this);
                                if(CommNum == 0) {
                                    textempty.setText("Данное предложение нельзя комментировать.");
                                }else{
                                    textempty.setText("Данное предложение больше нельзя комментировать.");
                                }
                                textempty.setTextSize(14);
                                textempty.setTextColor(Color.parseColor("#8a8c8a"));
                                textempty.setGravity(Gravity.CENTER_HORIZONTAL);
                                FullOfferPage.addView(textempty);
                                // newcomment was made visible at the start of the method, so it
                                // has to be removed from FullOfferPage here to hide the input when
                                // comments are off.
                                FullOfferPage.removeView(newcomment);

                                // The notice gets 10dp above and below it. Its params are read
                                // only after it has been added to FullOfferPage.
                                ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) textempty.getLayoutParams();
                                int generalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                mlp2.setMargins(0, generalMargin, 0, generalMargin);
                                textempty.setLayoutParams(mlp2);

                            }else{
                                // Sending a comment requires a logged-in viewer; otherwise signin
                                // opens. A text shorter than 3 characters is refused; otherwise
                                // CommPageType 1 marks the request as a new comment.
                                SendNewComm.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        if (MyUserID > 0) {
                                           if (FormForComment.getText().toString().length() < 3) {
                                                Toast toast1 = Toast.makeText(getApplicationContext(),
                                                        "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                toast1.show();
                                            } else {
                                                // CommPageType is the only field set here. The text
                                                // itself stays in FormForComment, so that field must
                                                // still hold the text when SendComment runs.
                                                CommPageType = 1;
                                                new SendComment().execute();
                                            }
                                        }else{
                                            Intent intent = new Intent(FullOffer.this, signin.class);
                                            startActivity(intent);
                                        }

                                    }
                                });
                            }



                        }catch (JSONException e){}
                    }

                }
            }

        }

    }

/*
 * Uploads an offer photo in the background and sizes images for display on this screen.
 * SendNewPhotoReq reads the shared fields MyUserID, SelectOffer and thumbnailBitmap. It scales the
 * bitmap to fit within 1280x1024 and saves it as a temporary JPEG. It then sends it as a multipart
 * POST and, once a body comes back, sets SendTypeReq to 3 and starts ReqEditOffer.
 * CropSquareTransformation is a Picasso transformation that reads devType to fit images to half
 * the screen width (devType 1) or to the full width, capped at half the screen height.
 */
    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> {
        String resultString = null;

        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);
        int myProgress = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            // resultString stays null on any exception or a non-200 code, which shows an error
            // toast.
            if (resultString != null) {
                // A "0" reply adds an error toast, but both branches go on to run ReqEditOffer
                // with SendTypeReq 3.
                if (resultString.equals("0")) {
                    Toast toast = android.widget.Toast.makeText(getApplicationContext(), "Ошибка системы!", android.widget.Toast.LENGTH_SHORT);
                    toast.show();

                    SendTypeReq = 3;
                    new ReqEditOffer().execute();
                } else {
                    //обновляем данные
                    SendTypeReq = 3;
                    new ReqEditOffer().execute();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // doInBackground publishes progress once, so the message goes straight from 0% to 90%.
            LoadProgress.setMessage("Загрузка: 90%");
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Отправляем на сервер multipart POST запрос с фотографией заказа
                HttpRequest request = HttpRequest.post(SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php");
                request.accept("multipart/form-data");

                request.part("myid", MyUserID);
                request.part("mypass", uInfo.getString("UserPass", ""));
                request.part("OfferPageType", 2);

                request.part("OfferID", SelectOffer);


                int ResizeMax = 1280;

                int tempWidth = thumbnailBitmap.getWidth();
                int tempHeight = thumbnailBitmap.getHeight();

                // ограничиваем размер изображения 1280x1024 с сохранением пропорций
                if (tempWidth > tempHeight) {
                    if (tempWidth > ResizeMax) {
                        tempHeight = (int) ((tempHeight * ResizeMax) / tempWidth);
                        tempWidth = ResizeMax;
                    } else {
                        if (tempHeight > 1024) {
                            tempWidth = (int) ((tempWidth * 1024) / tempHeight);
                            tempHeight = 1024;
                        }
                    }
                } else {
                    if (tempHeight > 1024) {
                        tempWidth = (int) ((tempWidth * 1024) / tempHeight);
                        tempHeight = 1024;
                    } else {
                        if (tempWidth > ResizeMax) {
                            tempHeight = (int) ((tempHeight * ResizeMax) / tempWidth);
                            tempWidth = ResizeMax;
                        }
                    }
                }

                // Scales without filtering. A bitmap already inside the limits is passed with its
                // own size.
                Bitmap bitmap = Bitmap.createScaledBitmap(thumbnailBitmap, tempWidth, tempHeight, false);

                // A fixed name in the app's files directory, so each upload overwrites the
                // previous temporary file.
                String filePath = getFilesDir() + File.separator + "reservicytmp.jpg";
                File f = new File(filePath);
                f.createNewFile();
                OutputStream os = null;
                try {
                    //write the bytes in file
                    os = new FileOutputStream(f);
                    // Quality 100 keeps the most detail at the cost of a larger upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();

                } catch (Exception e) {
                    if (os != null)
                        os.close();
                    throw e;
                }


                request.part("file", "temp.jpg", new File(filePath));
                if (f.exists()) {
                    f.delete();
                }
                // инкремируем прогресс
                publishProgress(++myProgress);

                if (request.code() == 200) {
                    resultString = request.body();
                }
            } catch (Exception ex) {
            }

            return null;
        }

    }


    public class CropSquareTransformation implements Transformation
    {
        @Override public Bitmap transform(Bitmap source)
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // By the end, size holds the target height and TargetImgW the target width.
            int size = 0;
            int TargetImgW;
            if(devType == 1){
                int commonMarginDp = 40;
                int commonMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, commonMarginDp, getResources().getDisplayMetrics());
                size = metrics.widthPixels / 2 - commonMarginPixels;

                float widthImg = source.getWidth();
                float heightImg = source.getHeight();

                float ProportImg = widthImg / heightImg; //пропорция изображения

                TargetImgW = size;

                // Height follows the aspect ratio from the chosen width. With 970 px available
                // (1080 px wide, 40 dp = 110 px), 800x600 gives 970/1.333 = 727. 600x900 gives
                // 970*1.5 = 1455, which is above half of a 2000 px height. The height is then
                // capped at 1000 and the width recomputed as 1000/1.5 = 666.
                size = (int) ((widthImg > heightImg) ? (TargetImgW / ProportImg) : (TargetImgW * (heightImg / widthImg)));

                if(size > metrics.heightPixels / 2){
                    size = metrics.heightPixels / 2;
                    TargetImgW = (int) ((widthImg > heightImg) ? (size * ProportImg) : (size / (heightImg / widthImg)));
                }
            } else{
                int commonMarginDp = 40;
                int commonMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, commonMarginDp, getResources().getDisplayMetrics());
                size = metrics.widthPixels - commonMarginPixels;

                float widthImg = source.getWidth();
                float heightImg = source.getHeight();

                float ProportImg = widthImg / heightImg; //пропорция изображения

                TargetImgW = size;

                size = (int) ((widthImg > heightImg) ? (TargetImgW / ProportImg) : (TargetImgW * (heightImg / widthImg)));

                if(size > metrics.heightPixels / 2){
                    size = metrics.heightPixels / 2;
                    TargetImgW = (int) ((widthImg > heightImg) ? (size * ProportImg) : (size / (heightImg / widthImg)));
                }

            }

            // Filtering off gives nearest-neighbour scaling.
            Bitmap result = Bitmap.createScaledBitmap(source,TargetImgW,size, false);


            // Picasso expects a transformation to recycle the source whenever it returns a
            // different bitmap.
            if (result != source)
            {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override public String key()
        {
            // Picasso uses this key for caching. It is constant, so results made under different
            // devType values share one key.
            return "square()";
        }
    }

}
