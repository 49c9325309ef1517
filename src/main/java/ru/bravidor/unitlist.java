/*
 * Lists one user's offers or orders in a scrolling fragment, thirty rows per server reply, and
 * lets that user post a new offer or order and attach photos to it. onCreateView reads
 * UserUnitType, SelectUserID and UserPageType from the arguments, builds the city lists and wires
 * the add button. When online it starts CheckVersion, which always hands over to LoadUnits for the
 * first page. A scroll listener starts ScrollLoadUnits for later pages while HaveMorePost and
 * CheckLoadUnits are both true. Posting runs SendNewOffer or SendNewOrder, then the image picker,
 * onActivityResult and SendNewPhotoReq; order photos are listed by LoadPhotos and removed through
 * ReqEditOrder. The inner AsyncTasks pass data through the fragment's fields rather than
 * parameters, so each field must be set before the task that reads it is started.
 */
package ru.bravidor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

/**
 * Screen state lives in package-private fields shared with the inner AsyncTask classes, which read
 * them on worker threads and in their UI-thread callbacks. Every task builds its progress widget
 * from getActivity() in a field initializer, so a task must be created while the fragment is
 * attached.
 */
public class unitlist
    extends Fragment {
    public static final String APP_PREFERENCES = "UserInfo"; // Название настроек
    private SharedPreferences uInfo; // Переменная для хранения информации о пользователя
    /**
     * The inflated offers layout. onCreateView returns it, and the scroll listener and the photo
     * handlers find the scroll view, the list container and the avatar views through it by id.
     */
    View rootView;
    /**
     * Created in onCreateView and used here only for getVersion(), which CheckVersion sends to the
     * server; the server address and the base city list come from static members of
     * SettingsController.
     */
    SettingsController SettingsModel;
    /**
     * Vertical list container from the layout. Every loader appends its progress bar and then one
     * block of rows, so pages pile up in load order; the refresh handlers empty it with
     * removeAllViews before loading page one again.
     */
    LinearLayout OffersPageCont;
    ScrollView ScrollOffers;
    /**
     * Holds the photo-management dialog built by LoadPhotos. Its Delete, upload and Continue
     * listeners are created before builder.show() returns, so they reach the dialog through this
     * field, which is assigned once the dialog is shown and replaced on each LoadPhotos run.
     */
    AlertDialog alertShowphotolist;
    /**
     * Selects the kind of item: 1 means offers (offer form, Offer0.. JSON keys, FullOffer screen,
     * newoffer.php), 2 means orders (order form, Order0.. keys, FullOrder, neworder.php). It is
     * also sent to the server as UserUnitType; a missing argument gives 0.
     */
    int UserUnitType = 0;
    /**
     * Id of the user whose items are listed, sent as userid; the add button works only when it
     * equals the signed-in MyUserID.
     */
    int SelectUserID = 0;
    /**
     * Page mode from the arguments: 1 makes the loaders send offstatus "1" and allows the add
     * button, 2 makes them send offstatus "0"; any other value keeps the default "1" and hides the
     * button.
     */
    int UserPageType = 0;
    /**
     * City labels for orders: index 0 is "Вся Россия" (all of Russia), followed by
     * SettingsController's list, and CheckVersion may append more. An order's order_city value and
     * the order form's spinner position both index this list directly.
     */
    List < String > CityNames;
    /**
     * City labels for offers with a placeholder, "Выберите город" (choose a city), at index 0, so
     * every city sits one position later than in CityNames. The offer spinner uses this list, and
     * the list rows add 1 to OfferCity before reading it.
     */
    List < String > CityNamesOffers;
    /**
     * Signed-in user id from preferences, 0 when signed out; sent as myid in every request and
     * passed as the owner id when a newly created item is opened.
     */
    int MyUserID;
    int MyUserType;
    /**
     * Snapshot of the offer form taken when Send passes validation; SendNewOffer reads these
     * fields on its worker thread, so they are set before execute() is called.
     */
    String NewOffersName;
    String NewOffersText;
    int NewOffersCity;
    int NewOffersSpec;
    int NewOffersTime;
    /**
     * 1 lets others comment on the new offer, 0 forbids it; kept equal to the dialog's switch and
     * sent as CommentOffer.
     */
    int CommentMyOffer = 1;
    /**
     * Id returned by the server for the offer or order just created. SendNewPhotoReq, LoadPhotos,
     * ReqEditOrder and every FullOffer or FullOrder intent opened after creation read it, so it
     * holds an order id as well as an offer id.
     */
    int NewOfferID = 0;
    /**
     * Id of the order photo chosen for deletion in the LoadPhotos dialog; ReqEditOrder sends it as
     * PhotoID.
     */
    int DelPhotoID = 0;
    /**
     * Snapshot of the order form, set in the Send handler before SendNewOrder starts; ReqEditOrder
     * sends the same fields again.
     */
    String NewOrderName;
    String NewOrderText;
    int NewOrderCity;
    int NewOrderSpec;
    /**
     * Sent by ReqEditOrder as OrderPageType. The Delete link sets it to 5, and a successful reply
     * with value 5 makes ReqEditOrder reopen the photo list instead of the order screen.
     */
    int SendTypeReq = 0;
    /**
     * Budget text exactly as typed; isNumeric has already accepted it, so it is empty or parses as
     * a non-negative int. It is appended to request bodies without URL encoding.
     */
    String NewOrderPrice;
    /**
     * Parallel per-row arrays, sized 60 by the loaders: the photo file name ("0" when the row has
     * none) and the avatar view id. myHandler reads them to start Picasso loads; they are filled
     * only when UserUnitType is neither 1 nor 2.
     */
    String[] ArrPostContLoad;
    /**
     * Off-screen ImageView that is never added to a layout; the first row of the first page loads
     * the listed user's photo into it, and the rows take its drawable so one photo serves every
     * row.
     */
    ImageView PhotoUnitUser = null;
    int[] ArrIDPost;
    /**
     * True when the most recent page reply held exactly 31 entries, meaning another page exists.
     * ScrollLoadUnits clears it before each request, so a page with 30 or fewer entries ends
     * paging.
     */
    boolean HaveMorePost = false;
    /**
     * Page number sent to loaduserunits.php as pagenum; LoadUnits sets it to 1 and ScrollLoadUnits
     * adds 1 before each request, so the first scroll load asks for page 2.
     */
    int PostsPageNow = 1;
    /**
     * Rows registered in the photo arrays across all pages loaded since the last LoadUnits.
     */
    int MaxselNumLoad = 0;
    /**
     * Rows registered in the photo arrays for the current page only; ScrollLoadUnits resets it per
     * page while MaxselNumLoad keeps the running total.
     */
    int selNumPostLoad = 0;
    /**
     * Guards against overlapping page loads: false before the first page is shown and while a
     * scroll load runs, true once a page has been drawn. The scroll listener needs it true and
     * sets it false before starting ScrollLoadUnits.
     */
    Boolean CheckLoadUnits = false;
    /**
     * Builds the screen and starts the first load. getArguments() must not be null, since the
     * three ints are read from it without a check; a missing key yields 0. Returns the inflated
     * view after wiring the add button, the offline retry controls and the scroll listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        rootView = inflater.inflate(
            R.layout.offers, container, false);

        // Missing arguments read as 0 through getInt, which hides the add button and sends 0 as
        // userid and UserUnitType.
        UserUnitType = getArguments().getInt("UserUnitType");
        SelectUserID = getArguments().getInt("SelectUserID");
        UserPageType = getArguments().getInt("UserPageType");
            CityNames = new ArrayList < > ();
        CityNames.add("Вся Россия");
        // SettingsController's static list follows the fixed first entries; CheckVersion appends
        // the same server-sent cities to both lists, so the offset of one between them stays
        // constant.
        CityNames.addAll(SettingsController.getCityListOld());
        CityNamesOffers = new ArrayList < > ();
        CityNamesOffers.add("Выберите город");
        CityNamesOffers.add("Вся Россия");
        CityNamesOffers.addAll(SettingsController.getCityListOld());
        setHasOptionsMenu(true);

        OffersPageCont = (LinearLayout) rootView.findViewById(R.id.OffersPageCont);
        OffersPageCont.setGravity(Gravity.CENTER_HORIZONTAL);

        ScrollOffers = (ScrollView) rootView.findViewById(R.id.ScrollOffers);
        // Created once per onCreateView and never shown; it is the shared target for the listed
        // user's photo, with the small placeholder set as its background.
        PhotoUnitUser = new ImageView(getActivity());
        PhotoUnitUser.setBackgroundResource(R.drawable.nophotosmall);

        // Получаем информацию о пользователе
        uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();
        // Id and type are read once here; LoadUnits and ScrollLoadUnits read UserID from
        // preferences again before each request.
        MyUserID = uInfo.getInt("UserID", 0);
        MyUserType = uInfo.getInt("UserType", 0);

        FloatingActionButton fb = (FloatingActionButton) rootView.findViewById(R.id.addnewoffers);
        // The add button works only for a signed-in user on page type 1 of an offers list
        // (UserUnitType 1), and then only on that user's own page; every other case hides it.
        if (MyUserID > 0 && UserUnitType == 1 && UserPageType == 1) {
            if (SelectUserID != MyUserID) {
                fb.hide();
            } else {

                // Click flow: refuse when the posting flag is 0, otherwise build the offer or
                // order dialog in code, restoring any saved draft. The dialog's Send button
                // validates and starts the network task; its Cancel button saves the draft.
                fb.setOnClickListener(new View.OnClickListener() {
                    @Override

                    public void onClick(View view) {
                        // NewOfferCheck must be non-zero to open the form; a missing key reads as
                        // 0 and is refused too. SendNewOffer writes 0 after a successful post and
                        // this class writes no other value, so after a post the button shows the
                        // three-day message instead of the form.
                        if (uInfo.getInt("NewOfferCheck", 0) == 0) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Предложения размещаются не чаще чем раз в 3 дня!", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            if (UserUnitType == 1) {
                                // The offer dialog is assembled from views created here rather
                                // than a layout file; values saved by Cancel under the NewOffers*
                                // keys are put back into the fields.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

                                builder.setTitle("Новая акция или предложение");

                                // The form is wrapped in a ScrollView so it can scroll when it is
                                // taller than the dialog.
                                final ScrollView scrollView = new ScrollView(getActivity());
                                final LinearLayout layout = new LinearLayout(getActivity());
                                layout.setOrientation(LinearLayout.VERTICAL);
                                // A focusable-in-touch-mode parent can take focus ahead of the
                                // first EditText, so the dialog can open without focusing the name
                                // field.
                                layout.setFocusable(true);
                                layout.setFocusableInTouchMode(true);
                                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                                final TextView OffersNameCaption = new TextView(getActivity());
                                OffersNameCaption.setTextColor(Color.parseColor("#95a8ac"));
                                OffersNameCaption.setTextSize(14);
                                OffersNameCaption.setGravity(Gravity.LEFT);
                                OffersNameCaption.setText("Название предложения:");
                                final EditText OffersName = new EditText(getActivity());
                                OffersName.setSingleLine(true);
                                OffersName.setHint("Название..");
                                OffersName.setBackgroundResource(R.drawable.borderform);
                                // 8 dp in pixels for the input padding; applyDimension multiplies
                                // by the display density, so 8 dp at density 2.75 gives 22.0 and
                                // the cast keeps 22.
                                int Fint = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                    getResources().getDisplayMetrics());
                                OffersName.setPadding(Fint, Fint, Fint, Fint);
                                OffersName.setTextSize(15);
                                // Restores a draft name saved by Cancel, or an empty field when
                                // there is none.
                                OffersName.setText(uInfo.getString("NewOffersName", ""));
                                // Текст
                                final TextView OffersTextCaption = new TextView(getActivity());
                                OffersTextCaption.setTextColor(Color.parseColor("#95a8ac"));
                                OffersTextCaption.setTextSize(14);
                                OffersTextCaption.setGravity(Gravity.LEFT);
                                OffersTextCaption.setText("Текст предложения:");
                                final EditText OffersText = new EditText(getActivity());
                                // Text class with the multi-line flag gives a keyboard with a
                                // newline key; with IME_FLAG_NO_ENTER_ACTION below, Enter inserts
                                // a line break rather than triggering an editor action.
                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                OffersText.setSingleLine(false);
                                OffersText.setTextSize(15);
                                OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                int HeightText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                                    getResources().getDisplayMetrics());
                                // A 60 dp minimum height keeps the text box several lines tall
                                // even when it is empty.
                                OffersText.setMinimumHeight(HeightText);
                                OffersText.setHint("Текст..");
                                OffersText.setBackgroundResource(R.drawable.borderform);
                                OffersText.setPadding(Fint, Fint, Fint, Fint);
                                OffersText.setText(uInfo.getString("NewOffersText", ""));

                                // Город
                                final TextView SpecCaption = new TextView(getActivity());
                                SpecCaption.setTextColor(Color.parseColor("#95a8ac"));
                                SpecCaption.setTextSize(14);
                                SpecCaption.setGravity(Gravity.LEFT);
                                SpecCaption.setText("Местоположение:");
                                final Spinner spinCity = new Spinner(getActivity());
                                spinCity.setBackgroundResource(R.drawable.borderspinner);
                                // Spinner over CityNamesOffers, so position 0 is the "choose a
                                // city" placeholder that Send refuses; the chosen position is sent
                                // as OfferCity unchanged.
                                ArrayAdapter < String > adapterCity = new ArrayAdapter < String > (getActivity(),
                                    R.layout.spinner, CityNamesOffers);

                                adapterCity.setDropDownViewResource(R.layout.spinneropen);
                                spinCity.setAdapter(adapterCity);

                                // A saved position is restored only when positive; 0 is the
                                // placeholder, which the spinner shows by default anyway.
                                if (uInfo.getInt("NewOffersCity", 0) > 0) {
                                    spinCity.setSelection(uInfo.getInt("NewOffersCity", 0));
                                }

                                // Время
                                final TextView SpecialityCaption = new TextView(getActivity());
                                SpecialityCaption.setTextColor(Color.parseColor("#95a8ac"));
                                SpecialityCaption.setTextSize(14);
                                SpecialityCaption.setGravity(Gravity.LEFT);
                                SpecialityCaption.setText("Действует:");
                                final Spinner OffersTimeSpin = new Spinner(getActivity());
                                OffersTimeSpin.setBackgroundResource(R.drawable.borderspinner);
                                // Validity choices; their position, 1 to 13, is sent as OfferTime,
                                // and position 0, "Срок действия" (validity period), is the
                                // placeholder that Send rejects.
                                List < String > dataOfferstime = new ArrayList < > ();
                                dataOfferstime.add("Срок действия");
                                dataOfferstime.add("Час");
                                dataOfferstime.add("День");
                                dataOfferstime.add("3 дня");
                                dataOfferstime.add("5 дней");
                                dataOfferstime.add("Неделю");
                                dataOfferstime.add("2 Недели");
                                dataOfferstime.add("3 Недели");
                                dataOfferstime.add("Месяц");
                                dataOfferstime.add("3 месяца");
                                dataOfferstime.add("5 месяцев");
                                dataOfferstime.add("Пол года");
                                dataOfferstime.add("Год");
                                dataOfferstime.add("Всегда");
                                ArrayAdapter < String > adapterTime = new ArrayAdapter < String > (getActivity(),
                                    R.layout.spinner, dataOfferstime);

                                adapterTime.setDropDownViewResource(R.layout.spinneropen);
                                OffersTimeSpin.setAdapter(adapterTime);

                                // Same restore rule as the city: only a saved position above the
                                // placeholder is applied.
                                if (uInfo.getInt("NewOffersTime", 0) > 0) {
                                    OffersTimeSpin.setSelection(uInfo.getInt("NewOffersTime", 0));
                                }

                                // Row holding the "allow comments" caption on the left and the
                                // switch, pushed to the right inside a RelativeLayout.
                                final LinearLayout CheckboxOfferLay = new LinearLayout(getActivity());
                                CheckboxOfferLay.setOrientation(LinearLayout.HORIZONTAL);
                                CheckboxOfferLay.setGravity(Gravity.CENTER_VERTICAL);

                                TextView CaptionCheckboxOfferLay = new TextView(getActivity());
                                CaptionCheckboxOfferLay.setTextColor(Color.parseColor("#95a8ac"));
                                CaptionCheckboxOfferLay.setTextSize(14);
                                CaptionCheckboxOfferLay.setGravity(Gravity.LEFT);
                                CaptionCheckboxOfferLay.setText("Разрешить комментировать:");

                                RelativeLayout SwitchContainer = new RelativeLayout(getActivity());
                                SwitchContainer.setGravity(Gravity.RIGHT);

                                // Switch labelled OFF and ON; its starting state comes from the
                                // stored NewOffersComments flag below.
                                SwitchCompat CommentOfferCheck = new SwitchCompat(getActivity());
                                CommentOfferCheck.setTextOff("OFF");
                                CommentOfferCheck.setTextOn("ON");
                                CommentOfferCheck.setGravity(Gravity.CENTER_VERTICAL);

                                // The switch state comes from the stored flag, and CommentMyOffer
                                // is set to match; the listener then follows each toggle.
                                if (uInfo.getInt("NewOffersComments", 0) == 1) {
                                    CommentOfferCheck.setChecked(true);
                                } else {
                                    CommentOfferCheck.setChecked(false);
                                }
                                CommentMyOffer = CommentOfferCheck.isChecked() ? 1 : 0;

                                // Each toggle is written to preferences at once, so a cancelled or
                                // reopened dialog starts from the last choice, and CommentMyOffer
                                // follows so SendNewOffer sends it.
                                CommentOfferCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            SharedPreferences.Editor ei = uInfo.edit();
                                            ei.putInt("NewOffersComments", 1);
                                            CommentMyOffer = 1;
                                            ei.apply();
                                        } else {
                                            SharedPreferences.Editor ei = uInfo.edit();
                                            ei.putInt("NewOffersComments", 0);
                                            CommentMyOffer = 0;
                                            ei.apply();
                                        }
                                    }
                                });

                                // The switch goes into the right-aligned container and the
                                // container after the caption, giving caption left and switch
                                // right.
                                SwitchContainer.addView(CommentOfferCheck);
                                CheckboxOfferLay.addView(CaptionCheckboxOfferLay);
                                CheckboxOfferLay.addView(SwitchContainer);

                                final Button SendOffer = new Button(getActivity());
                                SendOffer.setText("Отправить");
                                SendOffer.setTextColor(Color.parseColor("#ffffff"));
                                SendOffer.setBackgroundColor(Color.parseColor("#448cc4"));
                                SendOffer.setGravity(Gravity.CENTER);

                                final Button CancelSendOffer = new Button(getActivity());
                                CancelSendOffer.setText("Отмена");
                                CancelSendOffer.setTextColor(Color.parseColor("#4b585b"));
                                CancelSendOffer.setBackgroundColor(Color.parseColor("#eff4f9"));
                                CancelSendOffer.setGravity(Gravity.CENTER);

                                // Children are added in display order before any layout params are
                                // read: only after addView does each child carry
                                // LinearLayout.LayoutParams, which the MarginLayoutParams casts
                                // below rely on.
                                layout.addView(OffersNameCaption);
                                layout.addView(OffersName);
                                layout.addView(OffersTextCaption);
                                layout.addView(OffersText);
                                layout.addView(SpecCaption);
                                layout.addView(spinCity);
                                layout.addView(SpecialityCaption);
                                layout.addView(OffersTimeSpin);
                                layout.addView(CheckboxOfferLay);
                                layout.addView(SendOffer);
                                layout.addView(CancelSendOffer);
                                // A ScrollView takes a single child, so every form row lives in
                                // this one vertical layout.
                                scrollView.addView(layout);

                                builder.setView(scrollView);
                                // offer15 and offer15dp hold the same 15 dp value; captions use
                                // offer15 for the top margin and offer15dp for the sides.
                                int offer15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    getResources().getDisplayMetrics());
                                int offer15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    getResources().getDisplayMetrics());
                                int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                    getResources().getDisplayMetrics());
                                int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics());
                                // Параметры Captions
                                ViewGroup.MarginLayoutParams paramsCaptions = (ViewGroup.MarginLayoutParams) OffersNameCaption.getLayoutParams();
                                paramsCaptions.setMargins(offer15dp, offer15, offer15dp, 0);
                                OffersNameCaption.setLayoutParams(paramsCaptions);

                                ViewGroup.MarginLayoutParams OffersTextCaptionParam = (ViewGroup.MarginLayoutParams) OffersTextCaption.getLayoutParams();
                                OffersTextCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                OffersTextCaption.setLayoutParams(OffersTextCaptionParam);

                                ViewGroup.MarginLayoutParams SpecCaptionParam = (ViewGroup.MarginLayoutParams) SpecCaption.getLayoutParams();
                                SpecCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                SpecCaption.setLayoutParams(SpecCaptionParam);

                                ViewGroup.MarginLayoutParams SpecialityCaptionParam = (ViewGroup.MarginLayoutParams) SpecialityCaption.getLayoutParams();
                                SpecialityCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                SpecialityCaption.setLayoutParams(SpecialityCaptionParam);

                                // Параметры Inputs
                                ViewGroup.MarginLayoutParams nameLayoutParams = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                                nameLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                OffersName.setLayoutParams(nameLayoutParams);

                                ViewGroup.MarginLayoutParams messageLayoutParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                messageLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                OffersText.setLayoutParams(messageLayoutParams);

                                ViewGroup.MarginLayoutParams SpecLayoutParams = (ViewGroup.MarginLayoutParams) spinCity.getLayoutParams();
                                SpecLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                spinCity.setLayoutParams(SpecLayoutParams);

                                ViewGroup.MarginLayoutParams timeLayoutParams = (ViewGroup.MarginLayoutParams) OffersTimeSpin.getLayoutParams();
                                timeLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                OffersTimeSpin.setLayoutParams(timeLayoutParams);

                                // The row spans the dialog width so the right-aligned switch
                                // reaches the right edge; the same params object is then cast to
                                // set its margins.
                                ViewGroup.LayoutParams CheckHorizontal = CheckboxOfferLay.getLayoutParams();
                                CheckHorizontal.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                CheckHorizontal.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                CheckboxOfferLay.setLayoutParams(CheckHorizontal);

                                ViewGroup.MarginLayoutParams paramsHorizontal = (ViewGroup.MarginLayoutParams) CheckboxOfferLay.getLayoutParams();
                                paramsHorizontal.setMargins(offer15dp, offer15, offer10, 0);
                                CheckboxOfferLay.setLayoutParams(paramsHorizontal);

                                // Full width for the switch container lets its RIGHT gravity move
                                // the switch to the edge.
                                ViewGroup.LayoutParams SwitchParams = SwitchContainer.getLayoutParams();
                                SwitchParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                SwitchParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                SwitchContainer.setLayoutParams(SwitchParams);

                                // The switch sits in a RelativeLayout, whose
                                // RelativeLayout.LayoutParams are also MarginLayoutParams; a 1 dp
                                // top margin nudges it down to line up with the caption.
                                ViewGroup.MarginLayoutParams Switchparams100 = (ViewGroup.MarginLayoutParams) CommentOfferCheck.getLayoutParams();
                                Switchparams100.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                                    getResources().getDisplayMetrics()), 0, 0);
                                CommentOfferCheck.setLayoutParams(Switchparams100);

                                // Button
                                ViewGroup.MarginLayoutParams ParamsButtSend = (ViewGroup.MarginLayoutParams) SendOffer.getLayoutParams();
                                // Send and Cancel sit 10 dp from the sides; Cancel also gets 15 dp
                                // below it to close off the form.
                                ParamsButtSend.setMargins(offer10, offer15, offer10, 0);
                                SendOffer.setLayoutParams(ParamsButtSend);

                                ViewGroup.MarginLayoutParams ParamsButtCancel = (ViewGroup.MarginLayoutParams) CancelSendOffer.getLayoutParams();
                                ParamsButtCancel.setMargins(offer10, offer15, offer10, offer15);
                                CancelSendOffer.setLayoutParams(ParamsButtCancel);


                                // The dialog is shown before the button listeners are set because
                                // they close it through alertShow, which exists only once
                                // builder.show() has returned.
                                final AlertDialog alertShow = builder.show();

                                SendOffer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {
                                        // Checks run in this order and the first failure shows a
                                        // toast with the dialog left open: name at least 7
                                        // characters, text at least 25, a city other than the
                                        // placeholder, a validity other than the placeholder. A
                                        // 6-character name is refused before the text is looked
                                        // at.
                                        if (OffersName.getText().toString().length() < 7) {
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Введено некорректное название!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            if (OffersText.getText().toString().length() < 25) {
                                                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                    "Слишком короткое описание!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {
                                                if (spinCity.getSelectedItemPosition() == 0) {
                                                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                        "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    if (OffersTimeSpin.getSelectedItemPosition() == 0) {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                            "Необходимо выбрать срок действия!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    } else {
                                                        // Only when every check passes is the dialog closed
                                                        // and the form copied into the NewOffers fields that
                                                        // SendNewOffer reads.
                                                        alertShow.dismiss();

                                                        NewOffersName = OffersName.getText().toString();
                                                        NewOffersText = OffersText.getText().toString();
                                                        NewOffersCity = spinCity.getSelectedItemPosition();
                                                        // UserSpec is stored as text and must parse as an
                                                        // int; an empty or non-numeric value throws
                                                        // NumberFormatException here, in the click handler,
                                                        // before any request is started.
                                                        NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                        NewOffersTime = OffersTimeSpin.getSelectedItemPosition();

                                                        new SendNewOffer().execute();

                                                    }
                                                }
                                            }
                                        }
                                    }

                                });

                                CancelSendOffer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {

                                        // Cancel keeps the typed offer as a draft under the
                                        // NewOffers* keys so the next dialog restores it; the
                                        // comment switch is not saved here because its own
                                        // listener already stored it.
                                        SharedPreferences.Editor RegisterInfo = uInfo.edit();
                                        RegisterInfo.putString("NewOffersName", OffersName.getText().toString());
                                        RegisterInfo.putString("NewOffersText", OffersText.getText().toString());
                                        RegisterInfo.putInt("NewOffersCity", spinCity.getSelectedItemPosition());
                                        RegisterInfo.putInt("NewOffersTime", OffersTimeSpin.getSelectedItemPosition());
                                        RegisterInfo.apply();

                                        alertShow.dismiss();
                                    }

                                });
                            }
                            else if (UserUnitType == 2) {
                                // Order form: same pattern as the offer form, with a category
                                // spinner and an optional budget instead of validity and comments,
                                // and drafts under the NewOrder* keys.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

                                builder.setTitle("Новый заказ");

                                final ScrollView scrollView = new ScrollView(getActivity());
                                final LinearLayout layout = new LinearLayout(getActivity());
                                layout.setOrientation(LinearLayout.VERTICAL);
                                layout.setFocusable(true);
                                layout.setFocusableInTouchMode(true);
                                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                                final TextView OffersNameCaption = new TextView(getActivity());
                                OffersNameCaption.setTextColor(Color.parseColor("#95a8ac"));
                                OffersNameCaption.setTextSize(14);
                                OffersNameCaption.setGravity(Gravity.LEFT);
                                OffersNameCaption.setText("Название заказа:");
                                final EditText OffersName = new EditText(getActivity());
                                OffersName.setSingleLine(true);
                                OffersName.setHint("Название..");
                                OffersName.setBackgroundResource(R.drawable.borderform);
                                int Fint = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                    getResources().getDisplayMetrics());
                                OffersName.setPadding(Fint, Fint, Fint, Fint);
                                OffersName.setTextSize(15);
                                // Order drafts use their own NewOrder* keys, so an unfinished
                                // offer and an unfinished order are kept apart.
                                OffersName.setText(uInfo.getString("NewOrderName", ""));
                                // Текст
                                final TextView OffersTextCaption = new TextView(getActivity());
                                OffersTextCaption.setTextColor(Color.parseColor("#95a8ac"));
                                OffersTextCaption.setTextSize(14);
                                OffersTextCaption.setGravity(Gravity.LEFT);
                                OffersTextCaption.setText("Текст заказа:");
                                final EditText OffersText = new EditText(getActivity());
                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                OffersText.setSingleLine(false);
                                OffersText.setTextSize(15);
                                OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                int HeightText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                                    getResources().getDisplayMetrics());
                                OffersText.setMinimumHeight(HeightText);
                                OffersText.setHint("Текст..");
                                OffersText.setBackgroundResource(R.drawable.borderform);
                                OffersText.setPadding(Fint, Fint, Fint, Fint);
                                OffersText.setText(uInfo.getString("NewOrderText", ""));

                                // Город
                                final TextView SpecCaption = new TextView(getActivity());
                                SpecCaption.setTextColor(Color.parseColor("#95a8ac"));
                                SpecCaption.setTextSize(14);
                                SpecCaption.setGravity(Gravity.LEFT);
                                SpecCaption.setText("Местоположение:");
                                final Spinner spinCity = new Spinner(getActivity());
                                spinCity.setBackgroundResource(R.drawable.borderspinner);
                                // This spinner uses CityNames, so position 0 is "Вся Россия"
                                // rather than a placeholder; the Send check below still refuses
                                // position 0.
                                ArrayAdapter < String > adapterCity = new ArrayAdapter < String > (getActivity(),
                                    R.layout.spinner, CityNames);

                                adapterCity.setDropDownViewResource(R.layout.spinneropen);
                                spinCity.setAdapter(adapterCity);

                                // A saved draft city wins; otherwise UserCity from preferences is
                                // used as a position in CityNames.
                                if (uInfo.getInt("NewOrderCity", 0) > 0) {
                                    spinCity.setSelection(uInfo.getInt("NewOrderCity", 0));
                                } else {
                                    spinCity.setSelection(uInfo.getInt("UserCity", 0));
                                }

                                // Категория
                                final TextView CatCaption = new TextView(getActivity());
                                CatCaption.setTextColor(Color.parseColor("#95a8ac"));
                                CatCaption.setTextSize(14);
                                CatCaption.setGravity(Gravity.LEFT);
                                CatCaption.setText("Категория:");
                                final Spinner OffersSpecSpin = new Spinner(getActivity());
                                OffersSpecSpin.setBackgroundResource(R.drawable.borderspinner);
                                // Category choices; the chosen position is sent as OrderSpec, and
                                // position 0, the "Категория" (category) caption, is refused by
                                // Send.
                                List < String > dataVid = new ArrayList < > ();
                                dataVid.add("Категория");
                                dataVid.add("Бытовая техника и электроника");
                                dataVid.add("Сантехника");
                                dataVid.add("Транспорт");

                                ArrayAdapter < String > adapterVid = new ArrayAdapter < String > (getActivity(),
                                    R.layout.spinner, dataVid);

                                adapterVid.setDropDownViewResource(R.layout.spinneropen);
                                OffersSpecSpin.setAdapter(adapterVid);

                                if (uInfo.getInt("NewOrderSpec", 0) > 0) {
                                    OffersSpecSpin.setSelection(uInfo.getInt("NewOrderSpec", 0));
                                }


                                // Бюджет
                                final TextView OffersBrandCaption = new TextView(getActivity());
                                OffersBrandCaption.setTextColor(Color.parseColor("#95a8ac"));
                                OffersBrandCaption.setTextSize(14);
                                OffersBrandCaption.setGravity(Gravity.LEFT);
                                OffersBrandCaption.setText("Бюджет: (условный)");
                                // Budget field; empty means no budget, and Send accepts only empty
                                // text or a non-negative integer.
                                final EditText OrderPrice = new EditText(getActivity());
                                OrderPrice.setSingleLine(true);
                                OrderPrice.setBackgroundResource(R.drawable.borderform);
                                // FintBrand is the same 8 dp padding as Fint.
                                int FintBrand = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                    getResources().getDisplayMetrics());
                                OrderPrice.setPadding(FintBrand, FintBrand, FintBrand, FintBrand);
                                OrderPrice.setTextSize(15);
                                OrderPrice.setText(uInfo.getString("NewOrderPrice", ""));

                                final Button SendOffer = new Button(getActivity());
                                SendOffer.setText("Отправить");
                                SendOffer.setTextColor(Color.parseColor("#ffffff"));
                                SendOffer.setBackgroundColor(Color.parseColor("#448cc4"));
                                SendOffer.setGravity(Gravity.CENTER);

                                final Button CancelSendOffer = new Button(getActivity());
                                CancelSendOffer.setText("Отмена");
                                CancelSendOffer.setTextColor(Color.parseColor("#4b585b"));
                                CancelSendOffer.setBackgroundColor(Color.parseColor("#eff4f9"));
                                CancelSendOffer.setGravity(Gravity.CENTER);

                                // Same ordering rule as the offer form: every child is added
                                // first, then its layout params are adjusted.
                                layout.addView(OffersNameCaption);
                                layout.addView(OffersName);
                                layout.addView(OffersTextCaption);
                                layout.addView(OffersText);
                                layout.addView(SpecCaption);
                                layout.addView(spinCity);
                                layout.addView(CatCaption);
                                layout.addView(OffersSpecSpin);
                                layout.addView(OffersBrandCaption);
                                layout.addView(OrderPrice);
                                layout.addView(SendOffer);
                                layout.addView(CancelSendOffer);
                                scrollView.addView(layout);

                                builder.setView(scrollView);
                                int offer15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    getResources().getDisplayMetrics());
                                int offer15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    getResources().getDisplayMetrics());
                                int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                    getResources().getDisplayMetrics());
                                int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics());
                                // Параметры Captions
                                ViewGroup.MarginLayoutParams paramsCaptions = (ViewGroup.MarginLayoutParams) OffersNameCaption.getLayoutParams();
                                paramsCaptions.setMargins(offer15dp, offer15, offer15dp, 0);
                                OffersNameCaption.setLayoutParams(paramsCaptions);

                                ViewGroup.MarginLayoutParams OffersTextCaptionParam = (ViewGroup.MarginLayoutParams) OffersTextCaption.getLayoutParams();
                                OffersTextCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                OffersTextCaption.setLayoutParams(OffersTextCaptionParam);

                                ViewGroup.MarginLayoutParams SpecCaptionParam = (ViewGroup.MarginLayoutParams) SpecCaption.getLayoutParams();
                                SpecCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                SpecCaption.setLayoutParams(SpecCaptionParam);

                                ViewGroup.MarginLayoutParams CatCaptionParam = (ViewGroup.MarginLayoutParams) CatCaption.getLayoutParams();
                                CatCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                CatCaption.setLayoutParams(CatCaptionParam);

                                ViewGroup.MarginLayoutParams OffersBrandCaptionParam = (ViewGroup.MarginLayoutParams) OffersBrandCaption.getLayoutParams();
                                OffersBrandCaptionParam.setMargins(offer15dp, offer15, offer15dp, 0);
                                OffersBrandCaption.setLayoutParams(OffersBrandCaptionParam);

                                // Параметры Inputs
                                ViewGroup.MarginLayoutParams nameLayoutParams = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                                nameLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                OffersName.setLayoutParams(nameLayoutParams);

                                ViewGroup.MarginLayoutParams messageLayoutParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                messageLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                OffersText.setLayoutParams(messageLayoutParams);

                                ViewGroup.MarginLayoutParams SpecLayoutParams = (ViewGroup.MarginLayoutParams) spinCity.getLayoutParams();
                                SpecLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                spinCity.setLayoutParams(SpecLayoutParams);

                                ViewGroup.MarginLayoutParams SpecOrderParam = (ViewGroup.MarginLayoutParams) OffersSpecSpin.getLayoutParams();
                                SpecOrderParam.setMargins(offer10, offer5, offer10, 0);
                                OffersSpecSpin.setLayoutParams(SpecOrderParam);

                                ViewGroup.MarginLayoutParams BrandLayoutParams = (ViewGroup.MarginLayoutParams) OrderPrice.getLayoutParams();
                                BrandLayoutParams.setMargins(offer10, offer5, offer10, 0);
                                OrderPrice.setLayoutParams(BrandLayoutParams);

                                // Button
                                ViewGroup.MarginLayoutParams ParamsButtSend = (ViewGroup.MarginLayoutParams) SendOffer.getLayoutParams();
                                ParamsButtSend.setMargins(offer10, offer15, offer10, 0);
                                SendOffer.setLayoutParams(ParamsButtSend);

                                ViewGroup.MarginLayoutParams ParamsButtCancel = (ViewGroup.MarginLayoutParams) CancelSendOffer.getLayoutParams();
                                ParamsButtCancel.setMargins(offer10, offer15, offer10, offer15);
                                CancelSendOffer.setLayoutParams(ParamsButtCancel);


                                final AlertDialog alertShow = builder.show();

                                SendOffer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {
                                        // Same check order as the offer form, with the category
                                        // check and then isNumeric on the budget in place of the
                                        // validity check. "1500" and "" pass; "-10" and "15 000"
                                        // are refused with the budget toast.
                                        if (OffersName.getText().toString().length() < 7) {
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Введено некорректное название!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            if (OffersText.getText().toString().length() < 25) {
                                                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                    "Слишком короткое описание!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {
                                                if (spinCity.getSelectedItemPosition() == 0) {
                                                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                        "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    if (OffersSpecSpin.getSelectedItemPosition() == 0) {
                                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                            "Необходимо выбрать категорию!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    } else {
                                                        if (!isNumeric(OrderPrice.getText().toString())) {
                                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                                "Указан неверныйы бюджет! Укажите сумму или оставьте поле пустым!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else {
                                                            alertShow.dismiss();

                                                            NewOrderName = OffersName.getText().toString();
                                                            NewOrderText = OffersText.getText().toString();
                                                            NewOrderCity = spinCity.getSelectedItemPosition();
                                                            NewOrderSpec = OffersSpecSpin.getSelectedItemPosition();
                                                            // NewOrderPrice keeps the raw text, so an empty
                                                            // budget is sent as an empty OrderPrice value.
                                                            NewOrderPrice = OrderPrice.getText().toString();

                                                            new SendNewOrder().execute();

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                });

                                CancelSendOffer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {

                                        // Cancel stores the order draft, budget text included,
                                        // under the NewOrder* keys read when the dialog is built.
                                        SharedPreferences.Editor RegisterInfo = uInfo.edit();
                                        RegisterInfo.putString("NewOrderName", OffersName.getText().toString());
                                        RegisterInfo.putString("NewOrderText", OffersText.getText().toString());
                                        RegisterInfo.putInt("NewOrderCity", spinCity.getSelectedItemPosition());
                                        RegisterInfo.putInt("NewOrderSpec", OffersSpecSpin.getSelectedItemPosition());
                                        RegisterInfo.putString("NewOrderPrice", OrderPrice.getText().toString());
                                        RegisterInfo.apply();

                                        alertShow.dismiss();

                                    }

                                });
                            }
                        }
                    }

                });
            }

        } else {
            // Hidden for signed-out users and for any list other than offers on page type 1.
            fb.hide();
        }

        // Проверка интернет соединения
        if (!isOnline()) {
            // The spinning bar doubles as a retry button here and keeps spinning until a retry
            // clears the list.
            final ProgressBar progBarLoadUnits = new ProgressBar(getActivity());
            progBarLoadUnits.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(
                        View v) {
                        if (!isOnline()) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // A retry restores every paging field to its starting value and
                            // empties the list before LoadUnits runs. It calls LoadUnits directly,
                            // so CheckVersion and its city update are not run on this path.
                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadUnits = false;
                            // removeAllViews drops the retry bar and link, leaving LoadUnits's own
                            // progress bar as the list's only child.
                            OffersPageCont.removeAllViews();

                            new LoadUnits().execute();
                        }
                    }
                }

            );

            final TextView TextRefreshPage = new TextView(getActivity());
            TextRefreshPage.setTextColor(Color.parseColor("#206fae"));
            TextRefreshPage.setGravity(Gravity.CENTER_HORIZONTAL);
            TextRefreshPage.setText("Обновить страницу");
            TextRefreshPage.setTextSize(14);
            TextRefreshPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(
                        View view) {

                        // Same steps as the progress bar's listener, so tapping the text or the
                        // spinner behaves alike.
                        if (!isOnline()) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadUnits = false;
                            OffersPageCont.removeAllViews();

                            new LoadUnits().execute();
                        }
                    }
                }

            );

            // Retry controls go into the list container so the next successful retry clears them
            // with removeAllViews.
            OffersPageCont.addView(progBarLoadUnits);
            OffersPageCont.addView(TextRefreshPage);
            int offer30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
            // After addView the bar has LinearLayout params; width and height are fixed to 30 dp
            // to keep the indeterminate bar small.
            ViewGroup.LayoutParams paramsSize = progBarLoadUnits.getLayoutParams();
            paramsSize.width = offer30;
            paramsSize.height = offer30;

            progBarLoadUnits.setLayoutParams(paramsSize);

            ViewGroup.MarginLayoutParams paramsb = (ViewGroup.MarginLayoutParams) progBarLoadUnits.getLayoutParams();
            int offer20d = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
            paramsb.setMargins(0, offer20d, 0, 0);
            progBarLoadUnits.setLayoutParams(paramsb);

            ViewGroup.MarginLayoutParams paramsd = (ViewGroup.MarginLayoutParams) TextRefreshPage.getLayoutParams();
            // The link sits half of 20 dp below the bar and 20 dp above what follows; at density 3
            // offer20d is 60 px, giving a 30 px top margin.
            paramsd.setMargins(0, offer20d / 2, 0, offer20d);
            TextRefreshPage.setLayoutParams(paramsd);

            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Online path: CheckVersion runs first and starts LoadUnits when it finishes, so the
            // first page always follows the version request.
            new CheckVersion().execute();
        }

        // Подгрузка следующей страницы при прокрутке до конца списка
        ScrollOffers.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // A new page is requested only when the last reply announced more, no load is in
                // flight and there is a connection.
                if (HaveMorePost && CheckLoadUnits && isOnline()) {
                    ScrollView s = (ScrollView) rootView.findViewById(R.id.ScrollOffers);
                    LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.OffersPageCont);
                    // The container's bottom edge minus the scroll view's height and scroll offset
                    // is the content still below the visible area. Bottom 3000, height 1200 and
                    // scrollY 1800 give 0, so the next page loads; scrollY 1700 leaves 100 and
                    // nothing happens.
                    int scrollViewHeight = s.getHeight();
                    int linearLayoutHeight = ll.getBottom();
                    int scrollY = (int) s.getScrollY();
                    // scrollY > 10 stops a list too short to scroll, where the difference is
                    // already zero or negative at offset 0, from loading the next page without any
                    // scrolling.
                    if ((linearLayoutHeight - (scrollViewHeight + scrollY)) <= 0 && scrollY > 10) {
                        // Clearing the flag before execute() stops the stream of scroll events
                        // that follows from starting more requests; ScrollLoadUnits sets it true
                        // again after it adds its rows.
                        CheckLoadUnits = false;

                        new ScrollLoadUnits().execute();
                    }
                }

            }
        });

        return rootView;
    }


    /**
     * Runs before the first list load. It sends the user id, password and app version, and appends
     * any cities from "new_city_list" to CityNames and CityNamesOffers. It then always starts
     * LoadUnits, even when the request fails.
     */
    class CheckVersion extends AsyncTask < Void, Void, Void > {

        /**
         * Raw reply body; stays null when building the request fails, when the status is not 200
         * or when any exception is thrown during the exchange.
         */
        String resultString = null;
        int OldEvents = 0;
        int OldMessages = 0;

        /**
         * Built when the task is constructed, so the fragment must be attached at that moment; the
         * same holds for every task in this class.
         */
        ProgressBar LoadProgress = new ProgressBar(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);

            // The progress bar is appended below any existing content; its size and margin are set
            // after addView because LinearLayout.LayoutParams exist only then.
            OffersPageCont.addView(LoadProgress);
            int offer30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
            ViewGroup.LayoutParams paramsSize = LoadProgress.getLayoutParams();
            paramsSize.width = offer30;
            paramsSize.height = offer30;

            LoadProgress.setLayoutParams(paramsSize);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int offer20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
            params.setMargins(0, offer20, 0, 0);
            LoadProgress.setLayoutParams(params);

        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {
                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/version.php";

                // A signed-in user also sends the id and URL-encoded password; otherwise only the
                // app version goes to version.php.
                if (uInfo.getInt("UserID", 0) > 0) {

                    data = "myid=" + uInfo.getInt("UserID", 0) +
                        "&mypass=" +
                        URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") +
                        "&version=" +
                        SettingsModel.getVersion();

                } else {
                    data = "version=" +
                        SettingsModel.getVersion();

                }

            } catch (Exception ex) {
                // An exception while building the body ends the background work with no request;
                // onPostExecute still runs, finds resultString null and starts LoadUnits.
                ex.printStackTrace();
                return null;
            }
            HttpURLConnection connection = null;
            try {
                urlF = new URL(url);
                // POST with a form-style body; setDoOutput must be true before getOutputStream,
                // which otherwise refuses to open the stream.
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                // The body is written as UTF-8, the default charset on Android, so the byte count
                // in the header above matches what is written.
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                // getResponseCode waits for the server's status; any status other than 200 leaves
                // resultString null.
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    // The body is read in 8 KB chunks into memory until read returns -1 and
                    // decoded as UTF-8 in one go, so a multi-byte character split across chunks
                    // still decodes correctly.
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                // The connection is released in finally whether reading succeeded or threw;
                // exceptions in the exchange are dropped and show up only as a null result.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A body of exactly one character is taken as a bare status and skipped; longer bodies
            // are parsed as a JSON object.
            if (resultString != null) {
                if (resultString.length() != 1) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(resultString);

                        // new_city_list holds a JSON array encoded as a string, so it is read with
                        // getString and parsed a second time; an empty string or the text "null"
                        // means no new cities.
                        if (jsonRootObject.has("new_city_list")) {
                            if (!jsonRootObject.getString("new_city_list").equals("")) {
                                if (!jsonRootObject.getString("new_city_list").equals("null")) {
                                    JSONArray jsonArray = new JSONArray(jsonRootObject.getString("new_city_list"));
                                    if (jsonArray.length() > 0) {
                                        JSONObject jsonObject;
                                        // Each entry's char and name are joined with a space to
                                        // form the label, so char "X" and name "Y" become "X Y".
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            jsonObject = jsonArray.getJSONObject(i);
                                            // Both CityNames and CityNamesOffers are extended.
                                            CityNames.add(jsonObject.getString("char") + ' ' + jsonObject.getString("name"));
                                            CityNamesOffers.add(jsonObject.getString("char") + ' ' + jsonObject.getString("name"));

                                        }

                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {}

                }

            }
            // The progress bar is removed and LoadUnits started on every path, including a null
            // reply or a JSON error, which the empty catch above ignores.
            OffersPageCont.removeView(LoadProgress);
            new LoadUnits().execute();
        }
    }

    /**
     * Loads the first page of the list from userunits.php, resets the per-page arrays and
     * PostsPageNow, and appends one block of rows to OffersPageCont. Replies are handled as: null
     * or "0" gives an error toast, "1" an empty-list message, "2" restarts the host activity, and
     * anything else is read as a JSON object whose entries are rows.
     */
    class LoadUnits
        extends AsyncTask < Void, Void, Void > {

        String resultString = null;
        /**
         * Default offstatus, kept when UserPageType is neither 1 nor 2.
         */
        String StatusUnits = "1";

        ProgressBar LoadProgress = new ProgressBar(getActivity());

        /**
         * The Handler is created with the task on the UI thread, so handleMessage runs there too;
         * onPostExecute posts message 0 after the rows are in the view tree, which lets
         * findViewById reach the avatar views by the ids stored in ArrIDPost.
         */
        Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    // Photo loading through the arrays applies only when UserUnitType is neither 1
                    // nor 2; offer and order rows get their avatars from PhotoUnitUser while they
                    // are built.
                    if (UserUnitType != 1 && UserUnitType != 2) {
                        if (MaxselNumLoad > 0) {
                            for (int SiNumber = 0; SiNumber < MaxselNumLoad; SiNumber++) {

                                ImageView ViewPostImage = (ImageView) rootView.findViewById(ArrIDPost[SiNumber]);

                                // Получаем картинку поста
                                if (ViewPostImage != null) {
                                    // "0" marks a row without a photo; any other value is a file
                                    // name under the server's photos/ path.
                                    if (ArrPostContLoad[SiNumber].equals("0")) {
                                        ViewPostImage.setBackgroundResource(R.drawable.nophotosmall);
                                    } else {

                                        // Picasso loads asynchronously into the row's view and
                                        // shows nophotosmall until the file arrives.
                                        Picasso.get()
                                            .load(SettingsController.linkServer + "photos/" + ArrPostContLoad[SiNumber]).placeholder(R.drawable.nophotosmall).into(ViewPostImage);
                                    }
                                }
                            }
                        }

                    }
                    break;
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress bar goes at the end of the current content and is removed in
            // onPostExecute once rows or a message take its place.
            OffersPageCont.addView(LoadProgress);

            int offer30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
            ViewGroup.LayoutParams paramsSize = LoadProgress.getLayoutParams();
            paramsSize.width = offer30;
            paramsSize.height = offer30;

            LoadProgress.setLayoutParams(paramsSize);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();

            int offer20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
            params.setMargins(0, offer20, 0, 0);
            LoadProgress.setLayoutParams(params);
            // Получаем информацию о пользователе
            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // MyUserID is refreshed from preferences before each first-page request, so the id
            // sent is the current one.
            MyUserID = uInfo.getInt("UserID", 0);

            // offstatus is "1" for page type 1 and "0" for page type 2.
            if (UserPageType == 1) {
                StatusUnits = "1";
            } else {
                if (UserPageType == 2)
                    StatusUnits = "0";
            }

        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {

                // The worker sleeps one second before building the request; an
                // InterruptedException here lands in the catch below and ends the task with a null
                // result.
                TimeUnit.SECONDS.sleep(1);

                // Получаем информацию о пользователе
                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/users/userunits.php";

                // Every value except the password is a plain integer or the fixed status text, so
                // only the password needs URL encoding.
                data = "myid=" + Integer.toString(MyUserID) +
                    "&mypass=" +
                    URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                    "&userid=" +
                    Integer.toString(SelectUserID) +
                    "&UserUnitType=" +
                    Integer.toString(UserUnitType) +
                    "&offstatus=" +
                    StatusUnits;

            } catch (Exception ex) {
                ex.printStackTrace();
                // With no request built resultString stays null, and onPostExecute shows the error
                // toast and re-enables paging.
                return null;
            }
            HttpURLConnection connection = null;
            try {
                urlF = new URL(url);
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A detached fragment has no activity, so the reply is dropped entirely; neither the
            // progress bar nor CheckLoadUnits is touched.
            if (getActivity() != null) {
                if (resultString != null && !resultString.equals("0")) {

                        // "1" shows a centred "Ничего не найдено!" (nothing found) line;
                        // CheckLoadUnits becomes true but HaveMorePost stays false, so scrolling
                        // never requests another page.
                        if (resultString.equals("1")) {

                            // The message is wrapped in two full-width rows so CENTER_HORIZONTAL
                            // centres it across the list.
                            LinearLayout MainLayUnits = new LinearLayout(getActivity());
                            MainLayUnits.setOrientation(LinearLayout.HORIZONTAL);
                            MainLayUnits.setGravity(Gravity.LEFT);

                            LinearLayout LineInProfile = new LinearLayout(getActivity());
                            LineInProfile.setOrientation(LinearLayout.HORIZONTAL);
                            LineInProfile.setGravity(Gravity.CENTER_HORIZONTAL);

                            // Текст
                            TextView OffersProfText = new TextView(getActivity());
                            OffersProfText.setTextColor(Color.parseColor("#95a8ac"));
                            OffersProfText.setTextSize(15);
                            OffersProfText.setGravity(Gravity.CENTER_HORIZONTAL);

                            OffersProfText.setText("Ничего не найдено!");
                            LineInProfile.addView(OffersProfText);

                            MainLayUnits.addView(LineInProfile);

                            OffersPageCont.addView(MainLayUnits);
                            OffersPageCont.removeView(LoadProgress);
                            // Параметры

                            ViewGroup.LayoutParams paramsLayMainUnits = MainLayUnits.getLayoutParams();
                            paramsLayMainUnits.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            MainLayUnits.setLayoutParams(paramsLayMainUnits);

                            ViewGroup.MarginLayoutParams paramsLayMainUnits2 = (ViewGroup.MarginLayoutParams) MainLayUnits.getLayoutParams();

                            int offer15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                            // 15 dp above and below the empty-list message.
                            paramsLayMainUnits2.setMargins(0, offer15, 0, offer15);
                            MainLayUnits.setLayoutParams(paramsLayMainUnits2);

                            paramsLayMainUnits = LineInProfile.getLayoutParams();
                            paramsLayMainUnits.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            LineInProfile.setLayoutParams(paramsLayMainUnits);

                            paramsLayMainUnits2 = (ViewGroup.MarginLayoutParams) LineInProfile.getLayoutParams();

                            int offer2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                                getResources().getDisplayMetrics());
                            paramsLayMainUnits2.setMargins(0, offer2, 0, offer2);
                            LineInProfile.setLayoutParams(paramsLayMainUnits2);

                            CheckLoadUnits = true;

                        } else {
                            // "2" closes the host activity and starts it again with the intent it
                            // was launched with.
                            if (resultString.equals("2")) {
                                getActivity().finish();
                                startActivity(getActivity().getIntent());

                            } else {
                                try {
                                    JSONObject jsonRootObject = new JSONObject(resultString);
                                    // The number of top-level keys is the number of rows. Exactly
                                    // 31 means more pages: only the first 30, Offer0 to Offer29,
                                    // are drawn and HaveMorePost is set; any other count is drawn
                                    // in full and leaves HaveMorePost as it was.
                                    int jsonArrayCount = jsonRootObject.length();
                                    // A first page starts fresh: counters back to 0, new 60-slot
                                    // arrays and PostsPageNow 1, so the next ScrollLoadUnits asks
                                    // for page 2.
                                    MaxselNumLoad = 0;
                                    selNumPostLoad = 0;
                                    ArrPostContLoad = null;
                                    ArrIDPost = null;
                                    ArrPostContLoad = new String[60];
                                    ArrIDPost = new int[60];
                                    PostsPageNow = 1;

                                    if (jsonArrayCount == 31) {
                                        jsonArrayCount = 30;
                                        HaveMorePost = true;
                                    }

                                    // All rows of the page go into one vertical block, added to
                                    // OffersPageCont in a single call after the loop.
                                    LinearLayout MainLayUnits = new LinearLayout(getActivity());
                                    MainLayUnits.setOrientation(LinearLayout.VERTICAL);

                                    if (UserUnitType == 1) {
                                        for (int OfNumber = 0; OfNumber < jsonArrayCount; OfNumber++) {
                                            // Each row is stored as a string under "Offer" plus
                                            // its index and is parsed again as its own object; a
                                            // missing key throws JSONException and the whole page
                                            // falls to the error toast.
                                            JSONObject jsonObject = new JSONObject(jsonRootObject.getString("Offer" + OfNumber));

                                            // Id and owner are copied into finals so the click
                                            // listener below can capture them.
                                            final int SelectOfferID = jsonObject.getInt("OfferID");
                                            String OfferName = jsonObject.getString("UserName");
                                            final String OfferText = jsonObject.getString("OfferName");
                                            final String OfferPhoto = jsonObject.getString("UserPhoto");
                                            final int SelOfferUserID = jsonObject.getInt("OfferUserID");
                                            final int OfferUserType = jsonObject.getInt("UserType");
                                            final int OfferCity = jsonObject.getInt("OfferCity");
                                            final String OfferDate = jsonObject.getString("OfferDate");

                                            // Слой для блока постов
                                            final LinearLayout BoxLayPost = new LinearLayout(getActivity());
                                            BoxLayPost.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                            BoxLayPost.setOrientation(LinearLayout.HORIZONTAL);

                                            LinearLayout BoxLayPostAll = new LinearLayout(getActivity());
                                            BoxLayPostAll.setBackgroundColor(Color.rgb(255, 255, 255));
                                            BoxLayPostAll.setOrientation(LinearLayout.HORIZONTAL);
                                            // Tapping a row opens FullOffer with the offer id and
                                            // its owner's id as extras.
                                            BoxLayPostAll.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                    View view) {
                                                    Intent myIntent = new Intent(getActivity(), FullOffer.class);
                                                    myIntent.putExtra("SelectOffer", SelectOfferID);
                                                    myIntent.putExtra("OfferUserID", SelOfferUserID);
                                                    startActivity(myIntent);
                                                }
                                            });

                                            // Название предложения и автор
                                            LinearLayout MastNameCont = new LinearLayout(getActivity());
                                            MastNameCont.setOrientation(LinearLayout.VERTICAL);

                                            TextView MastName = new TextView(getActivity());
                                            MastName.setTextColor(Color.parseColor("#206fae"));
                                            MastName.setTextSize(15);
                                            MastName.setText(OfferText);

                                            TextView OffersText = new TextView(getActivity());
                                            OffersText.setTextSize(12);
                                            // Owner type 2 is labelled "Мастер" (master); every
                                            // other type "Сервис" (service).
                                            if (OfferUserType == 2) {
                                                OffersText.setText("Мастер: " + OfferName);
                                            } else {
                                                OffersText.setText("Сервис: " + OfferName);
                                            }

                                            TextView OffersDate = new TextView(getActivity());
                                            OffersDate.setTextColor(Color.parseColor("#a2a2a2"));
                                            OffersDate.setTextSize(12);

                                            // OfferCity counts from the first real city while
                                            // CityNamesOffers keeps its placeholder at 0, hence
                                            // the +1: OfferCity 0 reads index 1, "Вся Россия", the
                                            // same label as CityNames index 0.
                                            String OfferCitySpec = OfferDate + ", " + CityNamesOffers.get(OfferCity + 1);

                                            // Lines longer than 35 characters are cut to 33 plus
                                            // "..", exactly 35: a 40-character date and city line
                                            // keeps characters 0 to 32.
                                            if (OfferCitySpec.length() > 35) {
                                                OfferCitySpec = OfferCitySpec.substring(0, 33) + "..";
                                            }

                                            OffersDate.setText(OfferCitySpec);

                                            final ImageView MastAvat = new ImageView(getActivity());

                                            if (UserUnitType == 1 || UserUnitType == 2) {
                                                // Row 0 starts loading the user's photo into the
                                                // shared PhotoUnitUser; every row, row 0 included,
                                                // then takes the drawable PhotoUnitUser holds at
                                                // that moment.
                                                if (OfNumber == 0) {
                                                    // Фото пользователя загружается один раз и используется для всех записей
                                                    if (OfferPhoto.equals("")) {
                                                        // With no photo name the shared view keeps only its
                                                        // placeholder background.
                                                        PhotoUnitUser.setBackgroundResource(R.drawable.nophotosmall);
                                                    } else {
                                                        Picasso.get().load(SettingsController.linkServer + "photos/" + OfferPhoto).placeholder(R.drawable.nophotosmall).into(PhotoUnitUser);
                                                    }
                                                    MastAvat.setImageDrawable(PhotoUnitUser.getDrawable());
                                                } else if (PhotoUnitUser == null) {
                                                    MastAvat.setBackgroundResource(R.drawable.nophotosmall);
                                                } else {
                                                    Drawable drawPhoto = PhotoUnitUser.getDrawable();

                                                    MastAvat.setImageDrawable(drawPhoto);
                                                }
                                            } else {
                                                MastAvat.setId(selNumPostLoad);
                                                ArrIDPost[selNumPostLoad] = MastAvat.getId();

                                                if (OfferPhoto.equals("")) {
                                                    ArrPostContLoad[selNumPostLoad] = "0";
                                                } else {
                                                    ArrPostContLoad[selNumPostLoad] = OfferPhoto;
                                                }

                                                selNumPostLoad += 1;
                                                MaxselNumLoad += 1;
                                            }

                                            // Добавляем
                                            BoxLayPostAll.addView(MastAvat);
                                            MastNameCont.addView(MastName);
                                            MastNameCont.addView(OffersText);
                                            MastNameCont.addView(OffersDate);
                                            BoxLayPostAll.addView(MastNameCont);
                                            BoxLayPost.addView(BoxLayPostAll);
                                            MainLayUnits.addView(BoxLayPost);

                                            // Параметры
                                            ViewGroup.LayoutParams params = BoxLayPost.getLayoutParams();
                                            params.width = LayoutParams.MATCH_PARENT;
                                            BoxLayPost.setLayoutParams(params);

                                            ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) BoxLayPost.getLayoutParams();

                                            int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                                getResources().getDisplayMetrics());
                                            int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                                getResources().getDisplayMetrics());
                                            // The last row of the page gets a 10 dp bottom margin
                                            // only when no page follows; while HaveMorePost is
                                            // true the next block supplies the spacing. With 12
                                            // rows and no more pages, row 11 gets it.
                                            if (HaveMorePost == false && OfNumber + 1 == jsonArrayCount) {
                                                params3.setMargins(0, offer10, 0, offer10);
                                            } else {
                                                params3.setMargins(0, offer10, 0, 0);
                                            }

                                            BoxLayPost.setLayoutParams(params3);

                                            ViewGroup.LayoutParams params5 = BoxLayPostAll.getLayoutParams();
                                            params5.width = LayoutParams.MATCH_PARENT;
                                            BoxLayPostAll.setLayoutParams(params5);

                                            // Avatars are 65 dp squares with 10 dp margins on the
                                            // left, top and bottom.
                                            ViewGroup.LayoutParams params6 = MastAvat.getLayoutParams();
                                            int offer65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
                                                getResources().getDisplayMetrics());
                                            params6.width = offer65;
                                            params6.height = offer65;
                                            MastAvat.setLayoutParams(params6);

                                            ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) MastAvat.getLayoutParams();
                                            params4.setMargins(offer10, offer10, 0, offer10);
                                            MastAvat.setLayoutParams(params4);

                                            ViewGroup.LayoutParams params7 = MastNameCont.getLayoutParams();
                                            params7.width = LayoutParams.MATCH_PARENT;
                                            MastNameCont.setLayoutParams(params7);

                                            // Title, owner line and date line share an 8 dp side
                                            // inset; the owner and date lines use half of it on
                                            // top, and the date line closes with 8 dp below.
                                            ViewGroup.MarginLayoutParams params8 =
                                                (ViewGroup.MarginLayoutParams) MastName.getLayoutParams();

                                            int offer7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                                getResources().getDisplayMetrics());
                                            int offer8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                getResources().getDisplayMetrics());
                                            params8.setMargins(offer8, offer7, offer8, 0);
                                            MastName.setLayoutParams(params8);

                                            ViewGroup.MarginLayoutParams params41 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                            params41.setMargins(offer8, offer8 / 2, offer8, 0);
                                            OffersText.setLayoutParams(params41);

                                            ViewGroup.MarginLayoutParams params51 = (ViewGroup.MarginLayoutParams) OffersDate.getLayoutParams();
                                            params51.setMargins(offer8, offer8 / 2, offer8, offer8);
                                            OffersDate.setLayoutParams(params51);

                                        }
                                    } else {
                                        // Orders are read from keys "Order0" upward with
                                        // snake_case fields; rows match the offer rows apart from
                                        // the budget line and the FullOrder target.
                                        if (UserUnitType == 2) {
                                            for (int OfNumber = 0; OfNumber < jsonArrayCount; OfNumber++) {
                                                JSONObject jsonObject = new JSONObject(jsonRootObject.getString("Order" + OfNumber));

                                                final int Selectorder_id = jsonObject.getInt("order_id");
                                                final String user_name = jsonObject.getString("user_name");
                                                final String order_name = jsonObject.getString("order_name");
                                                final String user_photo = jsonObject.getString("user_photo");
                                                final int Selectuser_id = jsonObject.getInt("user_id");
                                                final String order_price = jsonObject.getString("order_price");
                                                final int order_city = jsonObject.getInt("order_city");
                                                // OrderDate is the one camelCase key among the order
                                                // fields.
                                                final String order_date = jsonObject.getString("OrderDate");

                                                // Слой для блока постов
                                                final LinearLayout BoxLayPost = new LinearLayout(getActivity());
                                                BoxLayPost.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                                BoxLayPost.setOrientation(LinearLayout.HORIZONTAL);

                                                LinearLayout BoxLayPostAll = new LinearLayout(getActivity());
                                                BoxLayPostAll.setBackgroundColor(Color.rgb(255, 255, 255));
                                                BoxLayPostAll.setOrientation(LinearLayout.HORIZONTAL);
                                                BoxLayPostAll.setGravity(Gravity.TOP);
                                                // Tapping opens FullOrder with the order id and its
                                                // owner's id as extras.
                                                BoxLayPostAll.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                        View view) {
                                                        Intent myIntent = new Intent(getActivity(), FullOrder.class);
                                                        myIntent.putExtra("SelectOrder", Selectorder_id);
                                                        myIntent.putExtra("OrderUserID", Selectuser_id);
                                                        startActivity(myIntent);
                                                    }
                                                });

                                                // Название заказа и бюджет
                                                LinearLayout MastNameCont = new LinearLayout(getActivity());
                                                MastNameCont.setOrientation(LinearLayout.VERTICAL);

                                                TextView MastName = new TextView(getActivity());
                                                MastName.setTextColor(Color.parseColor("#206fae"));
                                                MastName.setTextSize(15);
                                                MastName.setText(order_name);

                                                TextView OffersText = new TextView(getActivity());
                                                OffersText.setTextSize(12);
                                                OffersText.setTextColor(Color.parseColor("#515151"));

                                                // A price of exactly "0" reads "Бюджет не указан."
                                                // (no budget given); any other value is shown in
                                                // roubles with the "(условный)" (approximate) note.
                                                if (order_price.equals("0")) {
                                                    OffersText.setText("Бюджет не указан.");
                                                } else {
                                                    OffersText.setText("Бюджет: " + order_price + " руб. (условный)");
                                                }

                                                TextView OffersDate = new TextView(getActivity());
                                                OffersDate.setTextColor(Color.parseColor("#a2a2a2"));
                                                OffersDate.setTextSize(12);

                                                // order_city indexes CityNames with no offset, since
                                                // that list has no placeholder; 0 gives "Вся
                                                // Россия".
                                                String OfferCitySpec = order_date + ", " + CityNames.get(order_city);

                                                if (OfferCitySpec.length() > 35) {
                                                    OfferCitySpec = OfferCitySpec.substring(0, 33) + "..";
                                                }

                                                OffersDate.setText(OfferCitySpec);

                                                final ImageView MastAvat = new ImageView(getActivity());

                                                if (UserUnitType == 1 || UserUnitType == 2) {
                                                    // Same shared-photo rule as the offer rows: row 0
                                                    // starts the load and every row takes
                                                    // PhotoUnitUser's current drawable.
                                                    if (OfNumber == 0) {
                                                        // Фото пользователя загружается один раз и используется для всех записей
                                                        if (user_photo.equals("")) {
                                                            PhotoUnitUser.setBackgroundResource(R.drawable.nophotosmall);
                                                        } else {
                                                            Picasso.get().load(SettingsController.linkServer + "photos/" + user_photo).placeholder(R.drawable.nophotosmall).into(PhotoUnitUser);
                                                        }
                                                        MastAvat.setImageDrawable(PhotoUnitUser.getDrawable());
                                                    } else if (PhotoUnitUser == null) {
                                                        MastAvat.setBackgroundResource(R.drawable.nophotosmall);
                                                    } else {
                                                        Drawable drawPhoto = PhotoUnitUser.getDrawable();

                                                        MastAvat.setImageDrawable(drawPhoto);
                                                    }
                                                } else {
                                                    MastAvat.setId(selNumPostLoad);
                                                    ArrIDPost[selNumPostLoad] = MastAvat.getId();

                                                    if (user_photo.equals("")) {
                                                        ArrPostContLoad[selNumPostLoad] = "0";
                                                    } else {
                                                        ArrPostContLoad[selNumPostLoad] = user_photo;
                                                    }

                                                    selNumPostLoad += 1;
                                                    MaxselNumLoad += 1;
                                                }

                                                // Добавляем
                                                BoxLayPostAll.addView(MastAvat);
                                                MastNameCont.addView(MastName);
                                                MastNameCont.addView(OffersText);
                                                MastNameCont.addView(OffersDate);
                                                BoxLayPostAll.addView(MastNameCont);
                                                BoxLayPost.addView(BoxLayPostAll);
                                                MainLayUnits.addView(BoxLayPost);

                                                // Параметры
                                                ViewGroup.LayoutParams params = BoxLayPost.getLayoutParams();
                                                params.width = LayoutParams.MATCH_PARENT;
                                                BoxLayPost.setLayoutParams(params);

                                                ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) BoxLayPost.getLayoutParams();

                                                int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                                    getResources().getDisplayMetrics());
                                                int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                                    getResources().getDisplayMetrics());
                                                if (HaveMorePost == false && OfNumber + 1 == jsonArrayCount) {
                                                    params3.setMargins(0, offer10, 0, offer10);
                                                } else {
                                                    params3.setMargins(0, offer10, 0, 0);
                                                }

                                                BoxLayPost.setLayoutParams(params3);

                                                ViewGroup.LayoutParams params5 = BoxLayPostAll.getLayoutParams();
                                                params5.width = LayoutParams.MATCH_PARENT;
                                                BoxLayPostAll.setLayoutParams(params5);

                                                ViewGroup.LayoutParams params6 = MastAvat.getLayoutParams();
                                                int offer65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
                                                    getResources().getDisplayMetrics());
                                                params6.width = offer65;
                                                params6.height = offer65;
                                                MastAvat.setLayoutParams(params6);

                                                ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) MastAvat.getLayoutParams();
                                                params4.setMargins(offer10, offer10, 0, offer10);
                                                MastAvat.setLayoutParams(params4);

                                                ViewGroup.LayoutParams params7 = MastNameCont.getLayoutParams();
                                                params7.width = LayoutParams.MATCH_PARENT;
                                                MastNameCont.setLayoutParams(params7);

                                                ViewGroup.MarginLayoutParams params8 =
                                                    (ViewGroup.MarginLayoutParams) MastName.getLayoutParams();

                                                int offer7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                                    getResources().getDisplayMetrics());
                                                int offer8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                    getResources().getDisplayMetrics());
                                                params8.setMargins(offer8, offer7, offer8, 0);
                                                MastName.setLayoutParams(params8);

                                                ViewGroup.MarginLayoutParams params41 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                params41.setMargins(offer8, offer8 / 2, offer8, 0);
                                                OffersText.setLayoutParams(params41);

                                                ViewGroup.MarginLayoutParams params51 = (ViewGroup.MarginLayoutParams) OffersDate.getLayoutParams();
                                                params51.setMargins(offer8, offer8 / 2, offer8, offer8);
                                                OffersDate.setLayoutParams(params51);

                                            }
                                        }
                                    }
                                    // The progress bar is removed after the block is added, and
                                    // paging is enabled in the same callback, so no scroll load
                                    // can start before this page's rows exist.
                                    CheckLoadUnits = true;
                                    OffersPageCont.addView(MainLayUnits);
                                    OffersPageCont.removeView(LoadProgress);

                                    // The photo pass through myHandler runs only for lists whose
                                    // UserUnitType is neither 1 nor 2.
                                    if (UserUnitType != 1 && UserUnitType != 2) {
                                        myHandler.sendEmptyMessage(0);
                                    }

                                } catch (JSONException e) {
                                    // A malformed reply shows "Ошибка системы!" (system error);
                                    // CheckLoadUnits and the progress bar are left as they were on
                                    // this path.
                                    Toast toast = Toast.makeText(getActivity()
                                        .getApplicationContext(),
                                        "Ошибка системы!", Toast.LENGTH_SHORT);
                                    toast.show();

                                }
                            }
                        }
                } else {
                    // No reply or "0": paging is unblocked, the progress bar removed and the same
                    // error toast shown.
                    CheckLoadUnits = true;
                    OffersPageCont.removeView(LoadProgress);
                    Toast toast = Toast.makeText(getActivity()
                        .getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * Loads the page after PostsPageNow from loaduserunits.php and appends it below the earlier
     * blocks, reading replies in the same formats as LoadUnits. It keeps MaxselNumLoad across
     * pages, clears HaveMorePost before asking, and reuses the photo already in PhotoUnitUser
     * instead of loading it again.
     */
    class ScrollLoadUnits
        extends AsyncTask < Void, Void, Void > {

        String resultString = null;
        String StatusUnits = "1";

        ProgressBar LoadProgress = new ProgressBar(getActivity());

        /**
         * Walks the rows of the newest page: SiNumber runs from MaxselNumLoad minus selNumPostLoad
         * up to MaxselNumLoad, while i indexes the per-page arrays from 0. With 45 rows in total
         * and 15 on this page, SiNumber goes 30 to 44 and i 0 to 14.
         */
        Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    if (UserUnitType != 1 && UserUnitType != 2) {
                        if (MaxselNumLoad > 0) {
                            int CheckMinus = MaxselNumLoad - selNumPostLoad;

                            int i = 0;
                            for (int SiNumber = CheckMinus; SiNumber < MaxselNumLoad; SiNumber++) {

                                ImageView ViewPostImage = (ImageView) rootView.findViewById(ArrIDPost[i]);

                                // Получаем картинку поста
                                if (ViewPostImage != null) {
                                    if (ArrPostContLoad[i].equals("0")) {
                                        ViewPostImage.setBackgroundResource(R.drawable.nophotosmall);
                                    } else {

                                        // Same Picasso load as the first page, with nophotosmall
                                        // shown until the file arrives.
                                        Picasso.get()
                                            .load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(ViewPostImage);
                                    }
                                }
                                i++;
                            }
                        }

                    }
                    break;
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // HaveMorePost is cleared before the request so only this page's reply can set it
            // again; a failed or short reply leaves paging stopped.
            OffersPageCont.addView(LoadProgress);
            HaveMorePost = false;

            // The page number moves on before the request: after the first page it becomes 2.
            PostsPageNow += 1;

            int offer30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
            ViewGroup.LayoutParams paramsSize = LoadProgress.getLayoutParams();
            paramsSize.width = offer30;
            paramsSize.height = offer30;

            LoadProgress.setLayoutParams(paramsSize);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();

            int offer20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
            params.setMargins(0, offer20, 0, offer20);
            LoadProgress.setLayoutParams(params);
            // Scrolls to the bottom so the newly appended progress bar is in view.
            ScrollOffers.fullScroll(ScrollView.FOCUS_DOWN);
            // Получаем информацию о пользователе
            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            MyUserID = uInfo.getInt("UserID", 0);

            if (UserPageType == 1) {
                StatusUnits = "1";
            } else {
                if (UserPageType == 2)
                    StatusUnits = "0";
            }

        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {

                // Same one-second pause as LoadUnits; an interruption ends the task with a null
                // reply.
                TimeUnit.SECONDS.sleep(1);

                // Получаем информацию о пользователе
                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/users/loaduserunits.php";

                // Same body as LoadUnits plus pagenum, the page number advanced in onPreExecute.
                data = "myid=" + Integer.toString(MyUserID) +
                    "&mypass=" +
                    URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                    "&userid=" +
                    Integer.toString(SelectUserID) +
                    "&UserUnitType=" +
                    Integer.toString(UserUnitType) +
                    "&offstatus=" +
                    StatusUnits +
                    "&pagenum=" +
                    PostsPageNow;

            } catch (Exception ex) {
                // A body that cannot be built leaves resultString null, which removes the progress
                // bar without any message.
                ex.printStackTrace();
                return null;

            }
            HttpURLConnection connection = null;
            try {
                urlF = new URL(url);
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);

                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                if (resultString != null && !resultString.equals("0")) {

                        // "1" means no further rows: the progress bar goes, and with HaveMorePost
                        // already false no more pages are requested.
                        if (resultString.equals("1")) {
                            OffersPageCont.removeView(LoadProgress);
                        } else {
                            if (resultString.equals("2")) {
                                getActivity().finish();
                                startActivity(getActivity().getIntent());

                            } else {
                                try {
                                    JSONObject jsonRootObject = new JSONObject(resultString);
                                    int jsonArrayCount = jsonRootObject.length();
                                    // Only the per-page counter and arrays are reset;
                                    // MaxselNumLoad keeps the running total across pages.
                                    selNumPostLoad = 0;
                                    ArrPostContLoad = null;
                                    ArrIDPost = null;

                                    ArrPostContLoad = new String[60];
                                    ArrIDPost = new int[60];

                                    // Same 31-means-more rule as the first page: 30 rows are drawn
                                    // and HaveMorePost set, so the next scroll to the end loads
                                    // another page.
                                    if (jsonArrayCount == 31) {
                                        jsonArrayCount = 30;
                                        HaveMorePost = true;
                                    }

                                    LinearLayout MainLayUnits = new LinearLayout(getActivity());
                                    MainLayUnits.setOrientation(LinearLayout.VERTICAL);

                                    if (UserUnitType == 1) {
                                        for (int OfNumber = 0; OfNumber < jsonArrayCount; OfNumber++) {
                                            // Each page's rows are keyed from "Offer0" again, so
                                            // page numbering lives only in pagenum.
                                            JSONObject jsonObject = new JSONObject(jsonRootObject.getString("Offer" + OfNumber));

                                            final int SelectOfferID = jsonObject.getInt("OfferID");
                                            String OfferName = jsonObject.getString("UserName");
                                            final String OfferText = jsonObject.getString("OfferName");
                                            final String OfferPhoto = jsonObject.getString("UserPhoto");
                                            final int SelOfferUserID = jsonObject.getInt("OfferUserID");
                                            final int OfferUserType = jsonObject.getInt("UserType");
                                            final int OfferCity = jsonObject.getInt("OfferCity");
                                            final String OfferDate = jsonObject.getString("OfferDate");

                                            // Слой для блока постов
                                            final LinearLayout BoxLayPost = new LinearLayout(getActivity());
                                            BoxLayPost.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                            BoxLayPost.setOrientation(LinearLayout.HORIZONTAL);

                                            LinearLayout BoxLayPostAll = new LinearLayout(getActivity());
                                            BoxLayPostAll.setBackgroundColor(Color.rgb(255, 255, 255));
                                            BoxLayPostAll.setOrientation(LinearLayout.HORIZONTAL);
                                            BoxLayPostAll.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                    View view) {
                                                    Intent myIntent = new Intent(getActivity(), FullOffer.class);
                                                    myIntent.putExtra("SelectOffer", SelectOfferID);
                                                    myIntent.putExtra("OfferUserID", SelOfferUserID);
                                                    startActivity(myIntent);
                                                }
                                            });

                                            // Название предложения и автор
                                            LinearLayout MastNameCont = new LinearLayout(getActivity());
                                            MastNameCont.setOrientation(LinearLayout.VERTICAL);

                                            TextView MastName = new TextView(getActivity());
                                            MastName.setTextColor(Color.parseColor("#206fae"));
                                            MastName.setTextSize(15);
                                            MastName.setText(OfferText);

                                            TextView OffersText = new TextView(getActivity());
                                            OffersText.setTextSize(12);
                                            if (OfferUserType == 2) {
                                                OffersText.setText("Мастер: " + OfferName);
                                            } else {
                                                OffersText.setText("Сервис: " + OfferName);
                                            }

                                            TextView OffersDate = new TextView(getActivity());
                                            OffersDate.setTextColor(Color.parseColor("#a2a2a2"));
                                            OffersDate.setTextSize(12);

                                            // Same +1 offset into CityNamesOffers as the first
                                            // page.
                                            String OfferCitySpec = OfferDate + ", " + CityNamesOffers.get(OfferCity + 1);

                                            if (OfferCitySpec.length() > 35) {
                                                OfferCitySpec = OfferCitySpec.substring(0, 33) + "..";
                                            }

                                            OffersDate.setText(OfferCitySpec);

                                            final ImageView MastAvat = new ImageView(getActivity());

                                            // Scroll pages never start a photo load; each row
                                            // copies whatever drawable the shared PhotoUnitUser
                                            // holds, using the placeholder background only if that
                                            // view is null.
                                            if (UserUnitType == 1 || UserUnitType == 2) {
                                                if (PhotoUnitUser == null) {
                                                    MastAvat.setBackgroundResource(R.drawable.nophotosmall);

                                                } else {

                                                    Drawable drawPhoto = PhotoUnitUser.getDrawable();

                                                    MastAvat.setImageDrawable(drawPhoto);
                                                }
                                            } else {
                                                MastAvat.setId(MaxselNumLoad);
                                                ArrIDPost[selNumPostLoad] = MastAvat.getId();

                                                if (OfferPhoto.equals("")) {
                                                    ArrPostContLoad[selNumPostLoad] = "0";
                                                } else {
                                                    ArrPostContLoad[selNumPostLoad] = OfferPhoto;
                                                }

                                                selNumPostLoad += 1;
                                                MaxselNumLoad += 1;
                                            }

                                            // Добавляем
                                            BoxLayPostAll.addView(MastAvat);
                                            MastNameCont.addView(MastName);
                                            MastNameCont.addView(OffersText);
                                            MastNameCont.addView(OffersDate);
                                            BoxLayPostAll.addView(MastNameCont);
                                            BoxLayPost.addView(BoxLayPostAll);
                                            MainLayUnits.addView(BoxLayPost);

                                            // Параметры
                                            ViewGroup.LayoutParams params = BoxLayPost.getLayoutParams();
                                            params.width = LayoutParams.MATCH_PARENT;
                                            BoxLayPost.setLayoutParams(params);

                                            ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) BoxLayPost.getLayoutParams();

                                            int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                                getResources().getDisplayMetrics());
                                            int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                                getResources().getDisplayMetrics());
                                            // Same last-row rule: the bottom margin is added only
                                            // when this page announced no further page.
                                            if (HaveMorePost == false && OfNumber + 1 == jsonArrayCount) {
                                                params3.setMargins(0, offer10, 0, offer10);
                                            } else {
                                                params3.setMargins(0, offer10, 0, 0);
                                            }

                                            BoxLayPost.setLayoutParams(params3);

                                            ViewGroup.LayoutParams params5 = BoxLayPostAll.getLayoutParams();
                                            params5.width = LayoutParams.MATCH_PARENT;
                                            BoxLayPostAll.setLayoutParams(params5);

                                            ViewGroup.LayoutParams params6 = MastAvat.getLayoutParams();
                                            int offer65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
                                                getResources().getDisplayMetrics());
                                            params6.width = offer65;
                                            params6.height = offer65;
                                            MastAvat.setLayoutParams(params6);

                                            ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) MastAvat.getLayoutParams();
                                            params4.setMargins(offer10, offer10, 0, offer10);
                                            MastAvat.setLayoutParams(params4);

                                            ViewGroup.LayoutParams params7 = MastNameCont.getLayoutParams();
                                            params7.width = LayoutParams.MATCH_PARENT;
                                            MastNameCont.setLayoutParams(params7);

                                            ViewGroup.MarginLayoutParams params8 =
                                                (ViewGroup.MarginLayoutParams) MastName.getLayoutParams();

                                            int offer7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                                getResources().getDisplayMetrics());
                                            int offer8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                getResources().getDisplayMetrics());
                                            params8.setMargins(offer8, offer7, offer8, 0);
                                            MastName.setLayoutParams(params8);

                                            ViewGroup.MarginLayoutParams params41 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                            params41.setMargins(offer8, offer8 / 2, offer8, 0);
                                            OffersText.setLayoutParams(params41);

                                            ViewGroup.MarginLayoutParams params51 = (ViewGroup.MarginLayoutParams) OffersDate.getLayoutParams();
                                            params51.setMargins(offer8, offer8 / 2, offer8, offer8);
                                            OffersDate.setLayoutParams(params51);

                                        }
                                    } else {
                                        if (UserUnitType == 2) {
                                            for (int OfNumber = 0; OfNumber < jsonArrayCount; OfNumber++) {
                                                // Order keys restart at "Order0" on each page.
                                                JSONObject jsonObject = new JSONObject(jsonRootObject.getString("Order" + OfNumber));

                                                final int Selectorder_id = jsonObject.getInt("order_id");
                                                final String user_name = jsonObject.getString("user_name");
                                                final String order_name = jsonObject.getString("order_name");
                                                final String user_photo = jsonObject.getString("user_photo");
                                                final int Selectuser_id = jsonObject.getInt("user_id");
                                                final String order_price = jsonObject.getString("order_price");
                                                final int order_city = jsonObject.getInt("order_city");
                                                final String order_date = jsonObject.getString("OrderDate");

                                                // Слой для блока постов
                                                final LinearLayout BoxLayPost = new LinearLayout(getActivity());
                                                BoxLayPost.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                                BoxLayPost.setOrientation(LinearLayout.HORIZONTAL);

                                                LinearLayout BoxLayPostAll = new LinearLayout(getActivity());
                                                BoxLayPostAll.setBackgroundColor(Color.rgb(255, 255, 255));
                                                BoxLayPostAll.setOrientation(LinearLayout.HORIZONTAL);
                                                BoxLayPostAll.setGravity(Gravity.TOP);
                                                BoxLayPostAll.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                        View view) {
                                                        Intent myIntent = new Intent(getActivity(), FullOrder.class);
                                                        myIntent.putExtra("SelectOrder", Selectorder_id);
                                                        myIntent.putExtra("OrderUserID", Selectuser_id);
                                                        startActivity(myIntent);
                                                    }
                                                });

                                                // Название заказа и бюджет
                                                LinearLayout MastNameCont = new LinearLayout(getActivity());
                                                MastNameCont.setOrientation(LinearLayout.VERTICAL);

                                                TextView MastName = new TextView(getActivity());
                                                MastName.setTextColor(Color.parseColor("#206fae"));
                                                MastName.setTextSize(15);
                                                MastName.setText(order_name);

                                                TextView OffersText = new TextView(getActivity());
                                                OffersText.setTextSize(12);
                                                OffersText.setTextColor(Color.parseColor("#515151"));

                                                if (order_price.equals("0")) {
                                                    OffersText.setText("Бюджет не указан.");
                                                } else {
                                                    OffersText.setText("Бюджет: " + order_price + " руб. (условный)");
                                                }

                                                TextView OffersDate = new TextView(getActivity());
                                                OffersDate.setTextColor(Color.parseColor("#a2a2a2"));
                                                OffersDate.setTextSize(12);

                                                // order_city indexes CityNames directly, as on the
                                                // first page.
                                                String OfferCitySpec = order_date + ", " + CityNames.get(order_city);

                                                if (OfferCitySpec.length() > 35) {
                                                    OfferCitySpec = OfferCitySpec.substring(0, 33) + "..";
                                                }

                                                OffersDate.setText(OfferCitySpec);

                                                final ImageView MastAvat = new ImageView(getActivity());

                                                if (UserUnitType == 1 || UserUnitType == 2) {
                                                    if (PhotoUnitUser == null) {
                                                        MastAvat.setBackgroundResource(R.drawable.nophotosmall);
                                                    } else {
                                                        Drawable drawPhoto = PhotoUnitUser.getDrawable();

                                                        MastAvat.setImageDrawable(drawPhoto);
                                                    }
                                                } else {
                                                    MastAvat.setId(MaxselNumLoad);
                                                    ArrIDPost[selNumPostLoad] = MastAvat.getId();

                                                    if (user_photo.equals("")) {
                                                        ArrPostContLoad[selNumPostLoad] = "0";
                                                    } else {
                                                        ArrPostContLoad[selNumPostLoad] = user_photo;
                                                    }

                                                    selNumPostLoad += 1;
                                                    MaxselNumLoad += 1;
                                                }

                                                // Добавляем
                                                BoxLayPostAll.addView(MastAvat);
                                                MastNameCont.addView(MastName);
                                                MastNameCont.addView(OffersText);
                                                MastNameCont.addView(OffersDate);
                                                BoxLayPostAll.addView(MastNameCont);
                                                BoxLayPost.addView(BoxLayPostAll);
                                                MainLayUnits.addView(BoxLayPost);

                                                // Параметры
                                                ViewGroup.LayoutParams params = BoxLayPost.getLayoutParams();
                                                params.width = LayoutParams.MATCH_PARENT;
                                                BoxLayPost.setLayoutParams(params);

                                                ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) BoxLayPost.getLayoutParams();

                                                int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                                    getResources().getDisplayMetrics());
                                                int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                                    getResources().getDisplayMetrics());
                                                if (HaveMorePost == false && OfNumber + 1 == jsonArrayCount) {
                                                    params3.setMargins(0, offer10, 0, offer10);
                                                } else {
                                                    params3.setMargins(0, offer10, 0, 0);
                                                }

                                                BoxLayPost.setLayoutParams(params3);

                                                ViewGroup.LayoutParams params5 = BoxLayPostAll.getLayoutParams();
                                                params5.width = LayoutParams.MATCH_PARENT;
                                                BoxLayPostAll.setLayoutParams(params5);

                                                ViewGroup.LayoutParams params6 = MastAvat.getLayoutParams();
                                                int offer65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
                                                    getResources().getDisplayMetrics());
                                                params6.width = offer65;
                                                params6.height = offer65;
                                                MastAvat.setLayoutParams(params6);

                                                ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) MastAvat.getLayoutParams();
                                                params4.setMargins(offer10, offer10, 0, offer10);
                                                MastAvat.setLayoutParams(params4);

                                                ViewGroup.LayoutParams params7 = MastNameCont.getLayoutParams();
                                                params7.width = LayoutParams.MATCH_PARENT;
                                                MastNameCont.setLayoutParams(params7);

                                                ViewGroup.MarginLayoutParams params8 =
                                                    (ViewGroup.MarginLayoutParams) MastName.getLayoutParams();

                                                int offer7 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                                    getResources().getDisplayMetrics());
                                                int offer8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                                    getResources().getDisplayMetrics());
                                                params8.setMargins(offer8, offer7, offer8, 0);
                                                MastName.setLayoutParams(params8);

                                                ViewGroup.MarginLayoutParams params41 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                params41.setMargins(offer8, offer8 / 2, offer8, 0);
                                                OffersText.setLayoutParams(params41);

                                                ViewGroup.MarginLayoutParams params51 = (ViewGroup.MarginLayoutParams) OffersDate.getLayoutParams();
                                                params51.setMargins(offer8, offer8 / 2, offer8, offer8);
                                                OffersDate.setLayoutParams(params51);
                                            }
                                        }
                                    }
                                    // Paging is re-enabled once the page is in place;
                                    // HaveMorePost, set above for a 31-entry reply, decides
                                    // whether the next scroll loads anything.
                                    CheckLoadUnits = true;
                                    OffersPageCont.addView(MainLayUnits);
                                    OffersPageCont.removeView(LoadProgress);

                                    if (UserUnitType != 1 && UserUnitType != 2) {
                                        myHandler.sendEmptyMessage(0);
                                    }

                                } catch (JSONException e) {

                                    // A malformed page shows the error toast; the progress bar
                                    // stays and CheckLoadUnits stays false, so paging stays off.
                                    Toast toast = Toast.makeText(getActivity()
                                        .getApplicationContext(),
                                        "Ошибка системы!", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        }
                } else {
                    // With no reply or "0" the progress bar is removed silently; CheckLoadUnits
                    // and HaveMorePost stay false, so paging stays off until the list is loaded
                    // again.
                    OffersPageCont.removeView(LoadProgress);
                }
            }
        }
    }

    // При проверки соединения с интернетом
    public boolean isOnline() {

        // Returns false when the fragment has no activity. Otherwise it asks ConnectivityManager
        // for the active network; no active network gives null, and a network that is still
        // connecting already counts as online.
        if (getActivity() != null) {
            ConnectivityManager m = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = m.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts the offer form fields to newoffer.php under a modal progress dialog. A positive
     * numeric reply becomes NewOfferID, clears the draft and offers to add a picture; "0", "a" and
     * non-numeric replies show toasts.
     */
    class SendNewOffer
        extends AsyncTask < Void, Void, Void > {
        String resultString = null;
        /**
         * Built with the activity when the task is constructed; shown in onPreExecute and
         * dismissed at the start of onPostExecute on every path.
         */
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {

                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php";

                // The password, name and text are URL-encoded; the other fields are integers.
                // OfferPageType 1 marks the request as a creation; the photo upload sends 2.
                data = "myid=" + Integer.toString(MyUserID) +
                    "&mypass=" +
                    URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                    "&OfferName=" +
                    URLEncoder.encode(NewOffersName, "UTF-8") +
                    "&OfferText=" +
                    URLEncoder.encode(NewOffersText, "UTF-8") +
                    "&OfferCity=" +
                    Integer.toString(NewOffersCity) +
                    "&OfferSpec=" +
                    Integer.toString(NewOffersSpec) +
                    "&OfferTime=" +
                    Integer.toString(NewOffersTime) +
                    "&CommentOffer=" +
                    Integer.toString(CommentMyOffer) +
                    "&OfferPageType=" +
                    1;

            } catch (Exception ex) {
                // Failure to encode the body ends the task with a null result, which onPostExecute
                // ignores apart from closing the progress dialog.
                ex.printStackTrace();
                return null;
            }
            HttpURLConnection connection = null;
            try {
                // Same POST pattern as the list tasks: any exception or non-200 status leaves
                // resultString null.
                urlF = new URL(url);
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog closes first on every path, including when the fragment has been detached
            // since the request began.
            LoadProgress.dismiss();

            // A null reply, from a failed exchange, only closes the progress dialog; no message is
            // shown.
            if (getActivity() != null) {
                if (resultString != null) {
                    // "0" is a generic error; "a" repeats the once-per-three-days message;
                    // anything else must parse as the new offer id.
                    if (resultString.equals("0")) {

                        Toast toast = Toast.makeText(getActivity()
                            .getApplicationContext(),
                            "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();

                    } else {
                        if (resultString.equals("a")) {
                            Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(),
                                "Предложения размещаются не чаще чем раз в 3 дня!", Toast.LENGTH_SHORT);
                            toast.show();
                        }else {
                            try {
                            // A reply that is not an int throws NumberFormatException, caught
                            // below and shown as "Ошибка системы!".
                            NewOfferID = Integer.parseInt(resultString);

                            if (NewOfferID > 0) {

                                // On success the draft is wiped, the comment switch default goes
                                // back to on, and NewOfferCheck becomes 0, which makes the add
                                // button show the three-day message instead of the form.
                                SharedPreferences.Editor RegisterInfo = uInfo.edit();
                                RegisterInfo.putString("NewOffersName", "");
                                RegisterInfo.putString("NewOffersText", "");
                                RegisterInfo.putInt("NewOffersCity", 0);
                                RegisterInfo.putInt("NewOffersSpec", 0);
                                RegisterInfo.putInt("NewOffersTime", 0);
                                RegisterInfo.putInt("NewOffersComments", 1);
                                RegisterInfo.putInt("NewOfferCheck", 0);
                                RegisterInfo.apply();

                                // Second dialog: "Загрузить" (upload) picks an image for the new
                                // offer, "Пропустить" (skip) goes straight to it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

                                builder.setTitle("Добавление изображения");

                                final ScrollView scrollView = new ScrollView(getActivity());
                                final LinearLayout layout = new LinearLayout(getActivity());
                                layout.setOrientation(LinearLayout.VERTICAL);

                                final Button uploadButton = new Button(getActivity());
                                uploadButton.setText("Загрузить");
                                uploadButton.setTextColor(Color.parseColor("#ffffff"));
                                uploadButton.setBackgroundColor(Color.parseColor("#448cc4"));
                                uploadButton.setGravity(Gravity.CENTER);

                                final Button CancelSendOffer = new Button(getActivity());
                                CancelSendOffer.setText("Пропустить");
                                CancelSendOffer.setTextColor(Color.parseColor("#4b585b"));
                                CancelSendOffer.setBackgroundColor(Color.parseColor("#eff4f9"));
                                CancelSendOffer.setGravity(Gravity.CENTER);

                                layout.addView(uploadButton);
                                layout.addView(CancelSendOffer);

                                scrollView.addView(layout);

                                builder.setView(scrollView);

                                // Same 15 dp and 10 dp spacing as the forms; offer15dp is the Skip
                                // button's bottom margin.
                                int offer15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    getResources().getDisplayMetrics());
                                int offer15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                    getResources().getDisplayMetrics());
                                int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                    getResources().getDisplayMetrics());

                                // Button
                                ViewGroup.MarginLayoutParams ButtonLayoutParams = (ViewGroup.MarginLayoutParams) uploadButton.getLayoutParams();
                                ButtonLayoutParams.setMargins(offer10, offer15, offer10, 0);
                                uploadButton.setLayoutParams(ButtonLayoutParams);

                                ViewGroup.MarginLayoutParams ParamsButtCancel = (ViewGroup.MarginLayoutParams) CancelSendOffer.getLayoutParams();
                                ParamsButtCancel.setMargins(offer10, offer15, offer10, offer15dp);
                                CancelSendOffer.setLayoutParams(ParamsButtCancel);

                                // Shown before the listeners are set because both close it through
                                // alertShow.
                                final AlertDialog alertShow = builder.show();
                                uploadButton.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View view) {
                                        alertShow.dismiss();

                                        // The gallery opens only when no bitmap is cached from an
                                        // earlier pick; the result arrives in onActivityResult
                                        // with request code 1, which uploads it through
                                        // SendNewPhotoReq.
                                        if (thumbnailBitmap == null) {
                                            Intent i = new Intent(
                                                Intent.ACTION_PICK,
                                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(i, 1);
                                        }

                                    }
                                });

                                CancelSendOffer.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View view) {
                                        alertShow.dismiss();
                                        // Skip opens the new offer in FullOffer with the signed-in
                                        // user as owner.
                                        Intent myIntent2 = new Intent(getActivity(), FullOffer.class);
                                        myIntent2.putExtra("SelectOffer", NewOfferID);
                                        myIntent2.putExtra("OfferUserID", MyUserID);
                                        startActivity(myIntent2);
                                    }
                                });
                            } else {
                                Toast toast = Toast.makeText(getActivity()
                                    .getApplicationContext(),
                                    "Ошибка системы!", Toast.LENGTH_SHORT);
                                // An id of 0 or below counts as a failure.
                                toast.show();
                            }
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        }
                    }
                }

            }

        }
    }

    /**
     * Posts the order form to neworder.php with OrderPageType 1. On a positive numeric reply it
     * stores the id in NewOfferID, clears the NewOrder* draft and offers a picture upload, with
     * skip opening FullOrder; "0" and non-numeric replies show the error toast.
     */
    class SendNewOrder
        extends AsyncTask < Void, Void, Void > {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {

                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php";

                // OrderPrice is appended raw; isNumeric limited it to empty text or a non-negative
                // int.
                data = "myid=" + Integer.toString(MyUserID) +
                    "&mypass=" +
                    URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                    "&OrderName=" +
                    URLEncoder.encode(NewOrderName, "UTF-8") +
                    "&OrderText=" +
                    URLEncoder.encode(NewOrderText, "UTF-8") +
                    "&OrderCity=" +
                    Integer.toString(NewOrderCity) +
                    "&OrderSpec=" +
                    Integer.toString(NewOrderSpec) +
                    "&OrderPrice=" +
                    NewOrderPrice +
                    "&OrderPageType=" +
                    1;

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            HttpURLConnection connection = null;
            try {
                urlF = new URL(url);
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if (resultString != null) {
                // "0" is the only error reply recognised here; anything else is parsed as the new
                // order id.
                if (resultString.equals("0")) {

                    Toast toast = Toast.makeText(getActivity()
                        .getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();

                } else {
                    try {
                        // The new order's id is kept in NewOfferID, which the photo tasks and
                        // FullOrder intents read for orders as well.
                        NewOfferID = Integer.parseInt(resultString);

                        if (NewOfferID > 0) {

                            // Clears the order draft so the next order form starts empty.
                            SharedPreferences.Editor RegisterInfo = uInfo.edit();
                            RegisterInfo.putString("NewOrderName", "");
                            RegisterInfo.putString("NewOrderText", "");
                            RegisterInfo.putInt("NewOrderCity", 0);
                            RegisterInfo.putInt("NewOrderSpec", 0);
                            RegisterInfo.putString("NewOrderPrice", "");
                            RegisterInfo.apply();

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

                            builder.setTitle("Добавление изображения");

                            final ScrollView scrollView = new ScrollView(getActivity());
                            final LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);

                            final Button uploadButton = new Button(getActivity());
                            uploadButton.setText("Загрузить");
                            uploadButton.setTextColor(Color.parseColor("#ffffff"));
                            uploadButton.setBackgroundColor(Color.parseColor("#448cc4"));
                            uploadButton.setGravity(Gravity.CENTER);

                            final Button CancelSendOffer = new Button(getActivity());
                            CancelSendOffer.setText("Пропустить");
                            CancelSendOffer.setTextColor(Color.parseColor("#4b585b"));
                            CancelSendOffer.setBackgroundColor(Color.parseColor("#eff4f9"));
                            CancelSendOffer.setGravity(Gravity.CENTER);

                            layout.addView(uploadButton);
                            layout.addView(CancelSendOffer);

                            scrollView.addView(layout);

                            builder.setView(scrollView);

                            int offer15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                            int offer15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                            int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                getResources().getDisplayMetrics());

                            // Button
                            ViewGroup.MarginLayoutParams ButtonLayoutParams = (ViewGroup.MarginLayoutParams) uploadButton.getLayoutParams();
                            ButtonLayoutParams.setMargins(offer10, offer15, offer10, 0);
                            uploadButton.setLayoutParams(ButtonLayoutParams);

                            ViewGroup.MarginLayoutParams ParamsButtCancel = (ViewGroup.MarginLayoutParams) CancelSendOffer.getLayoutParams();
                            ParamsButtCancel.setMargins(offer10, offer15, offer10, offer15dp);
                            CancelSendOffer.setLayoutParams(ParamsButtCancel);

                            final AlertDialog alertShow = builder.show();
                            uploadButton.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View view) {
                                    alertShow.dismiss();

                                    // Same gallery hand-off as for offers; SendNewPhotoReq picks
                                    // neworder.php because UserUnitType is 2.
                                    if (thumbnailBitmap == null) {
                                        Intent i = new Intent(
                                            Intent.ACTION_PICK,
                                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(i, 1);
                                    }

                                }
                            });

                            CancelSendOffer.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View view) {
                                    alertShow.dismiss();
                                    // Skip opens FullOrder for the new order.
                                    Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                                    myIntent2.putExtra("SelectOrder", NewOfferID);
                                    myIntent2.putExtra("OrderUserID", MyUserID);
                                    startActivity(myIntent2);
                                }
                            });
                        } else {
                            // An id of 0 or below counts as a failure.
                            Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getActivity()
                            .getApplicationContext(),
                            "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }

        }
    }

    /**
     * Sends an order update to neworder.php: order id, form fields, PhotoID and OrderPageType
     * taken from SendTypeReq. The Delete link in the LoadPhotos dialog starts it with SendTypeReq
     * 5 and DelPhotoID set; on a reply other than "0" that value reopens the photo list, while
     * other values open FullOrder.
     */
    class ReqEditOrder
        extends AsyncTask < Void, Void, Void > {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {

                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php";

                // String.valueOf turns a null name or text into the four letters null instead of
                // throwing, so the body can be built even when this fragment never submitted an
                // order form.
                data = "myid=" + Integer.toString(MyUserID) +
                    "&mypass=" +
                    URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                    "&OrderID=" +
                    Integer.toString(NewOfferID) +
                    "&OrderName=" +
                    URLEncoder.encode(String.valueOf(NewOrderName), "UTF-8") +
                    "&OrderText=" +
                    URLEncoder.encode(String.valueOf(NewOrderText), "UTF-8") +
                    "&OrderCity=" +
                    Integer.toString(NewOrderCity) +
                    "&OrderSpec=" +
                    Integer.toString(NewOrderSpec) +
                    "&OrderPrice=" +
                    NewOrderPrice +
                    "&PhotoID=" +
                    DelPhotoID +
                    "&OrderPageType=" +
                    Integer.toString(SendTypeReq);

            } catch (Exception ex) {
                ex.printStackTrace();
                // Failure to build the body leaves resultString null; onPostExecute then only
                // closes the progress dialog, so neither the photo list nor the order screen is
                // opened.
                return null;
            }
            HttpURLConnection connection = null;
            try {
                urlF = new URL(url);
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if (resultString != null) {
                // "0" shows the error and opens nothing, leaving the user on the current screen.
                if (resultString.equals("0")) {

                    Toast toast = Toast.makeText(getActivity()
                        .getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();

                } else {

                    // With SendTypeReq 5 the photo list is fetched and rebuilt after the deletion;
                    // any other type lands on the order screen.
                    if (SendTypeReq == 5) {
                        new LoadPhotos().execute();
                    } else {
                        Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                        myIntent2.putExtra("SelectOrder", NewOfferID);
                        myIntent2.putExtra("OrderUserID", MyUserID);
                        startActivity(myIntent2);
                    }

                }
            }

        }
    }

    /**
     * Fetches the new order's photos from loadphotos.php and shows them in a dialog with a Delete
     * link per photo, an upload button while fewer than five are attached, and Continue, which
     * opens FullOrder.
     */
    class LoadPhotos
        extends AsyncTask < Void, Void, Void > {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void...params) {
            String data = null;
            String url = null;
            URL urlF;
            byte[] b;
            int buf_size = 1024 * 8;
            try {

                // создаем адрес
                url = SettingsController.linkServer + "api/AndroidAPI/orders/loadphotos.php";

                // Only the credentials and the order id are sent.
                data = "myid=" + Integer.toString(MyUserID) +
                    "&mypass=" +
                    URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                    "&OrderID=" +
                    Integer.toString(NewOfferID);

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            HttpURLConnection connection = null;
            try {
                urlF = new URL(url);
                connection = (HttpURLConnection) urlF.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes("UTF-8"));
                output.close();

                connection.connect();
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[buf_size];
                    int len;
                    InputStream is = connection.getInputStream();
                    while ((len = is.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    is.close();

                    b = bout.toByteArray();
                    resultString = new String(b, "UTF-8");

                }

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if (resultString != null) {
                // "0" shows the error toast and still opens the order; "2" restarts the host
                // activity; "1" means no photos and gives an empty list; anything else is a JSON
                // object with keys "Photo0" upward.
                if (resultString.equals("0")) {

                    Toast toast = Toast.makeText(getActivity()
                        .getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                    // Even on an error reply the flow ends on the order's screen.
                    Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                    myIntent2.putExtra("SelectOrder", NewOfferID);
                    myIntent2.putExtra("OrderUserID", MyUserID);
                    startActivity(myIntent2);
                } else {
                    if (resultString.equals("2")) {
                        getActivity().finish();
                        startActivity(getActivity().getIntent());

                    } else {
                        try {

                            // Five slots, matching the count at which the upload button is no
                            // longer offered.
                            String[] PhotoCont = new String[5];
                            int[] ArrPhotoID = new int[5];
                            int Countphoto = 0;

                            if (!resultString.equals("1")) {

                                JSONObject jsonRootObject = new JSONObject(resultString);
                                // Keys Photo0 to PhotoN-1 are read in order, N being the number of
                                // top-level keys.
                                int jsonArrayCount = jsonRootObject.length();

                                for (int OfNumber = 0; OfNumber < jsonArrayCount; OfNumber++) {
                                    JSONObject jsonObject = new JSONObject(jsonRootObject.getString("Photo" + OfNumber));

                                    PhotoCont[OfNumber] = jsonObject.getString("PhotoCont");
                                    ArrPhotoID[OfNumber] = jsonObject.getInt("PhotoID");
                                    Countphoto++;
                                }

                            }

                            // The dialog is rebuilt from scratch on each LoadPhotos run, so added
                            // or deleted photos appear without any extra bookkeeping.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

                            builder.setTitle("Управление фотографиями");

                            final ScrollView scrollView = new ScrollView(getActivity());

                            final LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            // offer15 and offer15dp carry the same pixel value.
                            int offer15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                            int offer15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                            int offer10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                getResources().getDisplayMetrics());
                            int offer5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                getResources().getDisplayMetrics());

                            // One row per photo: a 40 dp centre-cropped thumbnail loaded by
                            // Picasso and a "Удалить" (delete) link.
                            if (Countphoto > 0) {

                                for (int i = 0; i < Countphoto; i++) {

                                    LinearLayout photoline = new LinearLayout(getActivity());
                                    photoline.setOrientation(LinearLayout.HORIZONTAL);
                                    photoline.setGravity(Gravity.CENTER_VERTICAL);
                                    final ImageView photoBox = new ImageView(getActivity());

                                    photoBox.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    Picasso.get().load(SettingsController.linkServer + "photos/" + PhotoCont[i]).placeholder(R.drawable.nophotosmall).into(photoBox);
                                    // The loop index is copied into an effectively final local so
                                    // the Delete listener captures this row's index.
                                    int offerUS = i;

                                    final TextView Delimg = new TextView(getActivity());
                                    Delimg.setTextColor(Color.parseColor("#206fae"));
                                    Delimg.setTextSize(14);
                                    Delimg.setGravity(Gravity.CENTER_VERTICAL);
                                    Delimg.setText("Удалить");
                                    Delimg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(
                                            View view) {

                                            // Delete needs a connection; offline it shows a toast
                                            // and leaves the dialog open.
                                            if (!isOnline()) {
                                                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {
                                                // Delete closes the dialog, marks the request as
                                                // type 5 and names the photo; ReqEditOrder then
                                                // reloads this list on success, so the dialog comes
                                                // back without that photo.
                                                alertShowphotolist.dismiss();

                                                SendTypeReq = 5;
                                                DelPhotoID = ArrPhotoID[offerUS];
                                                new ReqEditOrder().execute();

                                            }
                                        }
                                    });

                                    photoline.addView(photoBox);
                                    photoline.addView(Delimg);

                                    layout.addView(photoline);
                                    ViewGroup.LayoutParams Params = photoline.getLayoutParams();
                                    Params.width = LayoutParams.MATCH_PARENT;
                                    photoline.setLayoutParams(Params);

                                    ViewGroup.MarginLayoutParams params24 = (ViewGroup.MarginLayoutParams) photoline.getLayoutParams();
                                    // 15 dp between photo rows and a 10 dp right inset.
                                    params24.setMargins(0, offer15, offer10, 0);
                                    photoline.setLayoutParams(params24);

                                    ViewGroup.LayoutParams paramsZap = photoBox.getLayoutParams();
                                    int offerSizephoto = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                        getResources().getDisplayMetrics());
                                    paramsZap.height = offerSizephoto;
                                    paramsZap.width = offerSizephoto;
                                    photoBox.setLayoutParams(paramsZap);

                                    ViewGroup.MarginLayoutParams params23 = (ViewGroup.MarginLayoutParams) photoBox.getLayoutParams();
                                    params23.setMargins(offer10, 0, offer10, 0);
                                    photoBox.setLayoutParams(params23);

                                    ViewGroup.MarginLayoutParams params25 = (ViewGroup.MarginLayoutParams) Delimg.getLayoutParams();
                                    params25.setMargins(0, 0, 0, 0);
                                    Delimg.setLayoutParams(params25);
                                }

                            }

                            // Under five photos an upload button and a grey Continue are offered;
                            // at five only a blue Continue remains.
                            if (Countphoto < 5) {
                                final Button uploadButton = new Button(getActivity());
                                uploadButton.setText("Загрузить изображение");
                                uploadButton.setTextColor(Color.parseColor("#ffffff"));
                                uploadButton.setBackgroundColor(Color.parseColor("#448cc4"));
                                uploadButton.setGravity(Gravity.CENTER);
                                uploadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {
                                        // Upload also needs a connection; offline the dialog stays
                                        // open with a toast.
                                        if (!isOnline()) {
                                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            alertShowphotolist.dismiss();
                                            // Clearing the cached bitmap and image fields lets the
                                            // picker open, since the check below and the other
                                            // pick buttons start the gallery only when
                                            // thumbnailBitmap is null; the new pick returns
                                            // through onActivityResult and SendNewPhotoReq.
                                            thumbnailBitmap = null;
                                            imgCamFile = null;
                                            selectedImage = null;
                                            if (thumbnailBitmap == null) {
                                                Intent i = new Intent(
                                                    Intent.ACTION_PICK,
                                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                startActivityForResult(i, 1);
                                            }
                                        }
                                    }
                                });

                                final Button CancelReg = new Button(getActivity());
                                // "Продолжить" (continue) ends photo management and opens the
                                // order.
                                CancelReg.setText("Продолжить");
                                CancelReg.setTextColor(Color.parseColor("#4b585b"));
                                CancelReg.setBackgroundColor(Color.parseColor("#eff4f9"));
                                CancelReg.setGravity(Gravity.CENTER);
                                CancelReg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {
                                        alertShowphotolist.dismiss();

                                        Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                                        myIntent2.putExtra("SelectOrder", NewOfferID);
                                        myIntent2.putExtra("OrderUserID", MyUserID);
                                        startActivity(myIntent2);
                                    }
                                });

                                layout.addView(uploadButton);
                                layout.addView(CancelReg);

                                ViewGroup.MarginLayoutParams params32 = (ViewGroup.MarginLayoutParams) uploadButton.getLayoutParams();
                                params32.setMargins(offer10, offer15, offer10, offer15);
                                uploadButton.setLayoutParams(params32);

                                ViewGroup.MarginLayoutParams params35 = (ViewGroup.MarginLayoutParams) CancelReg.getLayoutParams();
                                params35.setMargins(offer10, 0, offer10, offer15);
                                CancelReg.setLayoutParams(params35);

                            } else {
                                // At the five-photo limit Continue becomes the blue primary
                                // button.
                                final Button CancelReg = new Button(getActivity());
                                CancelReg.setText("Продолжить");
                                CancelReg.setTextColor(Color.parseColor("#ffffff"));
                                CancelReg.setBackgroundColor(Color.parseColor("#448cc4"));
                                CancelReg.setGravity(Gravity.CENTER);
                                CancelReg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        View view) {
                                        alertShowphotolist.dismiss();

                                        Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                                        myIntent2.putExtra("SelectOrder", NewOfferID);
                                        myIntent2.putExtra("OrderUserID", MyUserID);
                                        startActivity(myIntent2);
                                    }
                                });

                                layout.addView(CancelReg);

                                ViewGroup.MarginLayoutParams params35 = (ViewGroup.MarginLayoutParams) CancelReg.getLayoutParams();
                                params35.setMargins(offer10, 0, offer10, offer15);
                                CancelReg.setLayoutParams(params35);
                            }

                            scrollView.addView(layout);

                            builder.setView(scrollView);

                            // The dialog is stored so the Delete, upload and Continue listeners
                            // created above can close it.
                            alertShowphotolist = builder.show();

                        } catch (JSONException e) {
                            // A reply that is not valid JSON shows the error toast and opens the
                            // order screen anyway.
                            Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                            Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                            myIntent2.putExtra("SelectOrder", NewOfferID);
                            myIntent2.putExtra("OrderUserID", MyUserID);
                            startActivity(myIntent2);

                        }
                    }
                }
            }

        }
    }

    /**
     * Uploads thumbnailBitmap as a multipart request for NewOfferID to the offer or order endpoint
     * chosen by UserUnitType. The picture is scaled to fit 1280 by 1024, written to a temporary
     * JPEG, attached, and the file deleted; afterwards offers open FullOffer and orders reopen the
     * photo list.
     */
    class SendNewPhotoReq
        extends AsyncTask < Void, Integer, Void > {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());

        int myProgress = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The message starts at 0% and is changed once, by onProgressUpdate.
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void...params) {
            try {

                // UserUnitType 1 targets newoffer.php and 2 targets neworder.php; any other value
                // passes an empty URL.
                HttpRequest request = HttpRequest
                    .post(UserUnitType == 1 ? SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php" :
                        UserUnitType == 2 ? SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php" : "");

                // Sets the Accept header; each part() call below adds one field to the multipart
                // body.
                request.accept("multipart/form-data");
                request.part("myid", MyUserID);
                // The password goes as a plain form part; multipart fields need no URL encoding.
                request.part("mypass", uInfo.getString("UserPass", ""));
                // OfferPageType 2 marks a photo request, and OfferID carries NewOfferID for orders
                // as well as offers.
                request.part("OfferPageType", 2);
                request.part("OfferID", NewOfferID);

                // Уменьшаем изображение до 1280x1024 с сохранением пропорций
                int newW = 1280;
                int newH = 1024;

                // thumbnailBitmap must be non-null here; onActivityResult starts this task only
                // after a bitmap was decoded.
                int wthumb = thumbnailBitmap.getWidth();
                int hthumb = thumbnailBitmap.getHeight();

                // Width is checked first for landscape images, keeping the aspect ratio with
                // integer division. 2560x1440 becomes 1280x720; 1200x1100 passes the width check
                // but its height exceeds 1024, giving 1117x1024 because 1200*1024/1100 truncates
                // to 1117.
                if (wthumb > hthumb) {

                    if (wthumb > newW) {
                        int hNewWH = ((hthumb * newW) / wthumb);

                        wthumb = newW;
                        hthumb = hNewWH;
                    } else {
                        if (hthumb > newH) {
                            int wnewNewH = ((wthumb * newH) / hthumb);

                            wthumb = wnewNewH;
                            hthumb = newH;
                        }
                    }

                } else {
                    // Portrait and square images have their height limited first: 1000x2000
                    // becomes 512x1024, 2000x2000 becomes 1024x1024, and 1024x1024 is left as is.
                    if (hthumb > newH) {
                        int wnewNewH = ((wthumb * newH) / hthumb);

                        wthumb = wnewNewH;
                        hthumb = newH;

                    } else {
                        if (wthumb > newW) {
                            int hnewW = ((hthumb * newW) / wthumb);

                            hthumb = hnewW;
                            wthumb = newW;
                        }
                    }

                }

                Bitmap myBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, wthumb, hthumb, false);

                // The JPEG is staged in the app's private files directory under a fixed name, so
                // each upload overwrites the previous one.
                String PathTemp = getActivity().getFilesDir() + File.separator + "reservicytmp.jpg";
                File f = new File(PathTemp);
                // createNewFile creates the file only if it is absent; an existing file from an
                // earlier upload is overwritten by the stream below.
                f.createNewFile();

                try {
                    OutputStream outStream = new FileOutputStream(f);
                    // JPEG at quality 100; errors while writing are ignored, and the part below
                    // then reads whatever the file holds.
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                }

                // The temporary file is attached as the "file" part under the name temp.jpg and
                // deleted straight after being added to the request.
                request.part("file", "temp.jpg", new File(PathTemp));
                if (f.exists()) {
                    f.delete();
                }
                // Progress is published once, which onProgressUpdate turns into a fixed "90%"
                // message.
                myProgress++;
                publishProgress(myProgress);
                // code() completes the request and reads the status; the body is kept only for
                // 200, so any other status leaves resultString null and onPostExecute does nothing
                // beyond closing the dialog.
                if (request.code() == 200) {

                    resultString = request.body();

                }

            } catch (final Exception ex) {
                // Any exception during scaling, staging or sending is reported as "0".
                resultString = "0";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            // A detached fragment gets nothing after the dialog closes.
            if (getActivity() != null) {
                if (resultString != null) {
                    // For offers both outcomes open the new offer in FullOffer, with an error
                    // toast first when the reply was "0".
                    if (UserUnitType == 1) {

                        if (resultString.equals("0")) {

                            Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                            Intent myIntent2 = new Intent(getActivity(), FullOffer.class);
                            myIntent2.putExtra("SelectOffer", NewOfferID);
                            myIntent2.putExtra("OfferUserID", MyUserID);
                            startActivity(myIntent2);

                        } else {
                            Intent myIntent2 = new Intent(getActivity(), FullOffer.class);
                            myIntent2.putExtra("SelectOffer", NewOfferID);
                            myIntent2.putExtra("OfferUserID", MyUserID);
                            startActivity(myIntent2);

                        }

                    } else {
                        // For orders a "0" reply shows the error and opens FullOrder; any other
                        // reply reopens the photo list so the new picture appears.
                        if (UserUnitType == 2) {
                            if (resultString.equals("0")) {

                                Toast toast = Toast.makeText(getActivity()
                                    .getApplicationContext(),
                                    "Ошибка системы!", Toast.LENGTH_SHORT);
                                toast.show();
                                // The order branch passes the same extras as the other FullOrder intents.
                                Intent myIntent2 = new Intent(getActivity(), FullOrder.class);
                                myIntent2.putExtra("SelectOrder", NewOfferID);
                                myIntent2.putExtra("OrderUserID", MyUserID);
                                startActivity(myIntent2);

                            } else {
                                new LoadPhotos().execute();
                            }

                        }
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer...values) {
            super.onProgressUpdate(values);
            // The value passed in is ignored; the message jumps straight from 0% to 90% and the
            // dialog closes when the upload ends.
            LoadProgress.setMessage("Загрузка: 90%");
        }
    }

    // Проверка введенных данных: пустая строка или неотрицательное число
    public static boolean isNumeric(String s) {
        // Empty text counts as valid, meaning no budget; otherwise the text must parse as a
        // non-negative int. "150" and "0" pass, "-5" fails the sign check, "abc" and "99999999999"
        // throw NumberFormatException and fail. A null argument throws NullPointerException, which
        // is not caught here.
        try {
            if(s.equals("")) return true;
            if (Integer.parseInt(s)<0) return false;
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    // Разрешение на доступ к СD (Чтение и запись)
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together under request code 1; the user's answer goes
     * to the activity's permission callback.
     */
    private static String[] PERMISSIONS_STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Проверки разрешения на доступ к СД
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the write permission is checked; when it is missing the prompt asks for both.
        // requestPermissions returns at once, before the user answers.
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
     * Image-selection state shared by the pick buttons, onActivityResult and SendNewPhotoReq; a
     * non-null thumbnailBitmap stops the pick buttons from opening the gallery until something
     * resets it.
     */
    File imgCamFile = null;
    Bitmap thumbnailBitmap = null;
    Uri selectedImage = null;

    // Метод для получения результата после обработки изображения из камеры или галереи телефона
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Request code 1 is the gallery pick; request code 0 reads the image from selectedImage
        // and afterwards deletes imgCamFile, so both fields must be set before an activity is
        // started with code 0. Any other code, or a result other than RESULT_OK, is ignored.
        switch (requestCode) {
        case 1:
            // RESULT_OK is a static Activity constant, read here through the instance.
            if (resultCode == getActivity().RESULT_OK) {

                // The picker returns the chosen image's content Uri as the intent data.
                selectedImage = imageReturnedIntent.getData();

                try {
                    // The whole image is decoded at full size; an IOException leaves
                    // thumbnailBitmap at its earlier value, null after a pick button cleared it,
                    // so nothing is uploaded.
                    thumbnailBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                } catch (IOException e) {
                }

                if (thumbnailBitmap != null) {

                    // Uploading needs a connection; offline the bitmap stays cached and a toast
                    // says the app needs internet.
                    if (isOnline()) {
                        new SendNewPhotoReq().execute();

                    } else {
                        Toast toastinet = Toast.makeText(getActivity().getApplicationContext(),
                            "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                        toastinet.show();
                    }

                }

            }
            break;
        case 0:
            if (resultCode == getActivity().RESULT_OK) {

                // grabImage returns null on any decoding failure, in which case nothing is
                // uploaded.
                thumbnailBitmap = grabImage(selectedImage);

                if (thumbnailBitmap != null) {

                    if (isOnline()) {
                        new SendNewPhotoReq().execute();

                    } else {
                        Toast toastinet = Toast.makeText(getActivity().getApplicationContext(),
                            "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                        toastinet.show();
                    }
                }

                // The file is deleted whether or not the upload started, since SendNewPhotoReq
                // writes its own temporary JPEG from the bitmap.
                if (imgCamFile.exists()) {
                    imgCamFile.delete();
                }

            }

            break;
        }
    }

    // Загружаем изображение по Uri
    public Bitmap grabImage(Uri selectedImage) {
        // Notifies observers that the Uri changed, then decodes it through a fresh
        // ContentResolver; any exception while decoding yields null.
        ContentResolver cr = getActivity().getContentResolver();
        cr.notifyChange(selectedImage, null);

        ContentResolver cr1 = getActivity().getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr1, selectedImage);

        } catch (Exception e) {}

        return bitmap;
    }
}
