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
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FullOffer extends AppCompatActivity{

    /**
     * Preferences file name; the user id, nick, name, photo and unread counters below are all read
     * from this one file.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    /**
     * Opened once in onCreate; the shown code only reads from it and never writes.
     */
    private SharedPreferences uInfo;
    String UserNick,NewOffersName,FeedTextCont,NewOffersText;
    /**
     * MyUserID is 0 when no user is stored, and every signed-in check below tests MyUserID>0.
     * SelectOffer and OfferUserID come from intent extras and default to 0 when missing.
     */
    int MyUserID=0,UserType=0,SelectOffer=0,OfferUserID,devType=0,NewOffersCity,NewOffersSpec;
    /**
     * An empty string means no offer photo is known; onConfigurationChanged reloads the image only
     * when this is non-empty.
     */
    String PhotoOfferLink ="";
    int CommentMyOffer=1,partype=0,feedcontval=0,ResComm=1,CommPageType=0,SelCommIDforDo=0;
    String EditCommTextVal="";
    int OfferPhotoID=0;
    String OfferPhotoBody ="";
    int SendTypeReq=0;
    File imgCamFile = null;
    Bitmap thumbnailBitmap = null;
    Uri selectedImage = null;
    /**
     * HaveMoreComments and CheckLoadComm must both be true for the scroll listener to start a
     * comment load.
     */
    boolean NeedLoadPhoto=false,HaveMoreComments=false;
    int SelectCommID,CommPageNow=1;
    int MaxselNumLoad=0,selNumPostLoad=0;
    /**
     * A boxed Boolean, so it is unboxed inside the scroll listener; it starts false, so no scroll
     * load can start until it is set true.
     */
    Boolean CheckLoadComm=false;

    View headerview;
    List<String> CityNames;
    Toolbar toolbar;
    ActionBar actionBar;
    DrawerLayout drawer;
    LinearLayout newcomment, CommPlace, FullOfferCont, FullOfferPage;
    NavigationView navigationView;
    ScrollView ScrollFullOffer;
    SettingsController SettingsModel;
    EditText FormForComment;

    String[] ArrPostContLoad;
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
        if (!this.isOnline()){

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

            // In this method, unread counters and the messages and events links are set only on
            // the offline path, and only for a signed-in user.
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
        } else {
            // Online path: CheckVersion runs, and none of the header counters or links above are
            // set in this method.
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
                sendMail.setType("plain/text");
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
}
