/*
 * Shows a paged list of offers fetched from the server, lets a signed-in user post a new offer
 * with an optional image, and lets any user set filters and a search text. onCreateView builds the
 * screen and starts LoadOffers, and scrolling to the bottom starts ScrollLoadOffers for the next
 * page. The new-offer form submits through SendNewOffer, whose success dialog can open a gallery
 * pick that onActivityResult passes to SendNewPhotoReq. Filters, search text and the unsent offer
 * draft live in the UserInfo preferences, which each task rereads before building its request. The
 * paging fields below are shared by both load tasks and are reset together before every full
 * reload.
 */
package ru.bravidor;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class offers extends Fragment {
    /**
     * Inflated once in onCreateView; the avatar handlers of both load tasks look image views up
     * through it by id, so it must stay the view shown on screen.
     */
    View rootView;
    public static final String APP_PREFERENCES = "UserInfo";
    /**
     * UserInfo preferences, holding the login data, the filter and search choices and the offer
     * draft; several handlers reassign it from the activity before reading.
     */
    private SharedPreferences uInfo;
    /**
     * Read from UserInfo when the view is built. MyUserID 0 means nobody is signed in, and
     * MyUserType 1 hides the add button; both load tasks reread MyUserID before each request.
     */
    int MyUserID, MyUserType;
    /**
     * Container for the list blocks, progress spinners and messages; a full reload empties it with
     * removeAllViews, while scroll loading only appends to it.
     */
    LinearLayout OffersPageCont;
    ScrollView ScrollOffers;
    /**
     * CityNames feeds the filter spinner with the all-Russia entry at position 0. CityNamesOffers
     * puts a placeholder at 0 first, so each city sits one position later there; list rows depend
     * on that shift when they read it with OfferCity + 1.
     */
    List<String> CityNames, CityNamesOffers;
    /**
     * 1 allows comments on the offer being created and 0 forbids them; the switch listener sets it
     * and SendNewOffer sends it as CommentOffer.
     */
    int CommentMyOffer = 1;
    /**
     * Copied from the form only after all checks pass, so SendNewOffer's background thread reads
     * stable values rather than the widgets.
     */
    String NewOffersName, NewOffersText;
    /**
     * NewOfferID stays 0 until SendNewOffer parses a positive id from the server; the image upload
     * and the FullOffer intents then use it.
     */
    int NewOffersCity, NewOffersSpec, NewOffersTime, NewOfferID = 0;
    /**
     * Temporary file deleted after a request-code-0 result; it is only checked and deleted, never
     * written, by the shown code.
     */
    File imgCamFile = null;
    /**
     * Decoded image waiting for upload; SendNewPhotoReq scales and sends it, and the image dialog
     * only starts a gallery pick while it is null.
     */
    Bitmap thumbnailBitmap = null;
    Uri selectedImage = null;
    /**
     * True only after a page came back with 31 entries; the scroll listener starts a further page
     * only while it is set.
     */
    boolean HaveMorePost = false;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together by verifyStoragePermissions under request
     * code REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * PostsPageNow is the page number sent as pagenum. MaxselNumLoad counts every avatar view made
     * since the last full load, while selNumPostLoad counts those of the current page and is the
     * next free slot in the two arrays below.
     */
    int PostsPageNow = 1, MaxselNumLoad = 0, selNumPostLoad = 0;
    /**
     * View ids of the current page's avatar ImageViews, slot for slot with ArrPostContLoad; each
     * page allocates 60 slots and fills at most 30.
     */
    int[] ArrIDPost;
    /**
     * Photo file names for the avatars, with "0" standing for a row that has no photo so the
     * handler shows the built-in placeholder.
     */
    String[] ArrPostContLoad;
    /**
     * False while a load is running or before the first one ends; the scroll listener requires it,
     * which keeps scroll events from starting parallel page loads.
     */
    Boolean CheckLoadOffers = false;
    /**
     * Builds the screen: the two city lists, the add button whose behaviour depends on the stored
     * user, the first load or an offline placeholder with a retry, and the scroll listener for
     * endless loading. The inflated view is kept in rootView for later id lookups.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.offers, container, false);

        // Filter list: position 0 is all of Russia and positions 1..n are main.CityNames in order,
        // so the stored SrchOffersCity position lines up with this list.
        CityNames = new ArrayList<String>();
        CityNames.add("Вся Россия");
        CityNames.addAll(main.CityNames);

        // Form list with a choose-a-city placeholder at 0 that the send check rejects, so a sent
        // OfferCity is at least 1, where 1 is all of Russia.
        CityNamesOffers = new ArrayList<String>();
        CityNamesOffers.add("Выберите город");
        CityNamesOffers.add("Вся Россия");
        CityNamesOffers.addAll(main.CityNames);

        // Needed so the fragment receives onCreateOptionsMenu and onOptionsItemSelected calls.
        setHasOptionsMenu(true);
        OffersPageCont = (LinearLayout) rootView.findViewById(R.id.OffersPageCont);
        OffersPageCont.setGravity(Gravity.CENTER_HORIZONTAL);
        ScrollOffers = (ScrollView) rootView.findViewById(R.id.ScrollOffers);

        uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        MyUserID = uInfo.getInt("UserID", 0);
        MyUserType = uInfo.getInt("UserType", 0);

        final FloatingActionButton addnewpostbtn = (FloatingActionButton) rootView.findViewById(R.id.addnewoffers);
        // Three cases: a signed-out user (id 0) gets a button that opens signin, user type 1 gets
        // no button, and every other signed-in user gets the new-offer form.
        if (MyUserID > 0) {
            if (MyUserType == 1) {
                addnewpostbtn.hide();
            } else {
                addnewpostbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the stored NewOfferCheck value is 0, including when nothing was
                        // ever stored, only the once-in-3-days toast is shown; any other value
                        // opens the form. SendNewOffer writes 0 after a successful post.
                        boolean NewOfferCheck = false;
                        if (uInfo.getInt("NewOfferCheck", 0) == 0) {
                            NewOfferCheck = true;
                        }

                        if (NewOfferCheck) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "Предложения размещаются не чаще чем раз в 3 дня!", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            // The whole form is built in code; the name, text, city and term
                            // fields are pre-filled from the draft that the Cancel button saves,
                            // so a cancelled form reopens with the same content.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle("Новая акция или предложение");
                            ScrollView inputScroll = new ScrollView(getActivity());

                            final LinearLayout input = new LinearLayout(getActivity());
                            input.setOrientation(LinearLayout.VERTICAL);
                            input.setFocusable(true);
                            input.setFocusableInTouchMode(true);

                            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

// форма названия предложения
                            TextView OffersNameLabel = new TextView(getActivity());
                            OffersNameLabel.setTextColor(Color.parseColor("#95a8ac"));
                            OffersNameLabel.setTextSize(14);
                            OffersNameLabel.setGravity(Gravity.LEFT);
                            OffersNameLabel.setText("Название предложения:");

                            final EditText OffersName = new EditText(getActivity());
                            OffersName.setSingleLine(true);
                            OffersName.setHint("Название..");
                            OffersName.setBackgroundResource(R.drawable.borderform);
                            // applyDimension with DIP multiplies by the display density, so 8
                            // becomes 16 pixels on a density-2.0 screen; the same padding is
                            // reused for the text field.
                            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            OffersName.setPadding(padding, padding, padding, padding);
                            OffersName.setTextSize(15);
                            // Restores the draft name, or an empty field when no draft was saved.
                            OffersName.setText(uInfo.getString("NewOffersName", ""));

                            final TextView OffersTextLabel = new TextView(getActivity());
                            OffersTextLabel.setTextColor(Color.parseColor("#95a8ac"));
                            OffersTextLabel.setTextSize(14);
                            OffersTextLabel.setGravity(Gravity.LEFT);
                            OffersTextLabel.setText("Текст предложения:");

                            final EditText OffersText = new EditText(getActivity());
                            // Multi-line input; IME_FLAG_NO_ENTER_ACTION keeps the Enter key
                            // inserting line breaks instead of firing an editor action.
                            OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            OffersText.setSingleLine(false);
                            OffersText.setTextSize(15);
                            OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                            OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                            OffersText.setHint("Текст..");
                            OffersText.setBackgroundResource(R.drawable.borderform);
                            OffersText.setPadding(padding, padding, padding, padding);
                            OffersText.setText(uInfo.getString("NewOffersText", ""));

                            TextView SpinnerCityText = new TextView(getActivity());
                            SpinnerCityText.setTextColor(Color.parseColor("#95a8ac"));
                            SpinnerCityText.setTextSize(14);
                            SpinnerCityText.setGravity(Gravity.LEFT);
                            SpinnerCityText.setText("Местоположение:");

                            final Spinner SpinnerCity = new Spinner(getActivity());
                            SpinnerCity.setBackgroundResource(R.drawable.borderspinner);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, CityNamesOffers);
                            adapter.setDropDownViewResource(R.layout.spinneropen);
                            SpinnerCity.setAdapter(adapter);
                            // Only a positive saved position is applied, so a saved 0 keeps the
                            // placeholder; the position indexes CityNamesOffers, not CityNames.
                            if (uInfo.getInt("NewOffersCity", 0) > 0) {
                                SpinnerCity.setSelection(uInfo.getInt("NewOffersCity", 0));
                            }

                            TextView SpinnerTimeText = new TextView(getActivity());
                            SpinnerTimeText.setTextColor(Color.parseColor("#95a8ac"));
                            SpinnerTimeText.setTextSize(14);
                            SpinnerTimeText.setGravity(Gravity.LEFT);
                            SpinnerTimeText.setText("Действует:");

                            final Spinner SpinnerTime = new Spinner(getActivity());
                            SpinnerTime.setBackgroundResource(R.drawable.borderspinner);
                            // Position 0 is a placeholder that the send check rejects; the chosen
                            // position itself, 1 to 13, is sent as OfferTime, so reordering or
                            // inserting entries changes the value sent.
                            List<String> OffersTimes = new ArrayList<String>();
                            OffersTimes.add("Срок действия");
                            OffersTimes.add("Час");
                            OffersTimes.add("День");
                            OffersTimes.add("3 дня");
                            OffersTimes.add("5 дней");
                            OffersTimes.add("Неделю");
                            OffersTimes.add("2 Недели");
                            OffersTimes.add("3 Недели");
                            OffersTimes.add("Месяц");
                            OffersTimes.add("3 месяца");
                            OffersTimes.add("5 месяцев");
                            OffersTimes.add("Пол года");
                            OffersTimes.add("Год");
                            OffersTimes.add("Всегда");
                            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner, OffersTimes);
                            adapter2.setDropDownViewResource(R.layout.spinneropen);
                            SpinnerTime.setAdapter(adapter2);
                            // Restores the saved term position the same way, skipping 0.
                            if (uInfo.getInt("NewOffersTime", 0) > 0) {
                                SpinnerTime.setSelection(uInfo.getInt("NewOffersTime", 0));
                            }

                            LinearLayout CommentOfferLayout = new LinearLayout(getActivity());
                            CommentOfferLayout.setOrientation(LinearLayout.HORIZONTAL);
                            CommentOfferLayout.setGravity(Gravity.CENTER_VERTICAL);

                            TextView CommentOfferLabel = new TextView(getActivity());
                            CommentOfferLabel.setTextColor(Color.parseColor("#95a8ac"));
                            CommentOfferLabel.setTextSize(14);
                            CommentOfferLabel.setGravity(Gravity.LEFT);
                            CommentOfferLabel.setText("Разрешить комментировать:");

                            RelativeLayout CommentOfferSwitchLayout = new RelativeLayout(getActivity());
                            CommentOfferSwitchLayout.setGravity(Gravity.RIGHT);

                            final SwitchCompat CommentOfferSwitch = new SwitchCompat(getActivity());
                            CommentOfferSwitch.setTextOff("OFF");
                            CommentOfferSwitch.setTextOn("ON");
                            CommentOfferSwitch.setGravity(Gravity.CENTER_VERTICAL);
                            // Only a stored 1 turns the switch on, so with nothing stored it
                            // starts off; after a successful post SendNewOffer stores 1, so the
                            // next form starts on.
                            if (uInfo.getInt("NewOffersComments", 0) == 1) {
                                CommentOfferSwitch.setChecked(true);
                            } else {
                                CommentOfferSwitch.setChecked(false);
                            }
                            // Syncs CommentMyOffer with the restored switch state, so sending
                            // without touching the switch still sends what the switch shows.
                            CommentMyOffer = CommentOfferSwitch.isChecked() ? 1 : 0;
                            // Each toggle is written to preferences at once, unlike the other
                            // fields, which only Cancel saves.
                            CommentOfferSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        SharedPreferences.Editor editor = uInfo.edit();
                                        editor.putInt("NewOffersComments", 1);
                                        CommentMyOffer = 1;
                                        editor.apply();
                                    } else {
                                        SharedPreferences.Editor editor = uInfo.edit();
                                        editor.putInt("NewOffersComments", 0);
                                        CommentMyOffer = 0;
                                        editor.apply();
                                    }
                                }
                            });

                            // The switch sits in a RelativeLayout with right gravity so it lines
                            // up at the right edge next to its label.
                            CommentOfferSwitchLayout.addView(CommentOfferSwitch);

                            CommentOfferLayout.addView(CommentOfferLabel);
                            CommentOfferLayout.addView(CommentOfferSwitchLayout);

                            Button SendButton = new Button(getActivity());
                            SendButton.setText("Отправить");
                            SendButton.setTextColor(Color.parseColor("#ffffff"));
                            SendButton.setBackgroundColor(Color.parseColor("#448cc4"));
                            SendButton.setGravity(Gravity.CENTER);

                            Button CloseButton = new Button(getActivity());
                            CloseButton.setText("Отмена");
                            CloseButton.setTextColor(Color.parseColor("#4b585b"));
                            CloseButton.setBackgroundColor(Color.parseColor("#eff4f9"));
                            CloseButton.setGravity(Gravity.CENTER);

                            // The views are added to the column before their layout params are
                            // read below; until a view has a parent, getLayoutParams returns null
                            // and the MarginLayoutParams casts could not be applied.
                            input.addView(OffersNameLabel);
                            input.addView(OffersName);
                            input.addView(OffersTextLabel);
                            input.addView(OffersText);
                            input.addView(SpinnerCityText);
                            input.addView(SpinnerCity);
                            input.addView(SpinnerTimeText);
                            input.addView(SpinnerTime);
                            input.addView(CommentOfferLayout);
                            input.addView(SendButton);
                            input.addView(CloseButton);
                            // The column sits inside a ScrollView so the lower fields and buttons
                            // stay reachable when the screen or the keyboard leaves little room.
                            inputScroll.addView(input);
                            builder.setView(inputScroll);

                            // Labels get 15dp top and side margins; inputs get 10dp sides and 5dp
                            // top, so each input sits close under its label.
                            int FormMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            int FormMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            int FormMarginSideInput = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            int FormMarginTopInput = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                            // Children of a LinearLayout carry LinearLayout.LayoutParams, which
                            // extend MarginLayoutParams, so this cast holds for every view added
                            // to the column.
                            ViewGroup.MarginLayoutParams SpyIDMargin = (ViewGroup.MarginLayoutParams) OffersNameLabel.getLayoutParams();
                            SpyIDMargin.setMargins(FormMarginSide, FormMarginTop, FormMarginSide, 0);
                            OffersNameLabel.setLayoutParams(SpyIDMargin);

                            ViewGroup.MarginLayoutParams SpyTimeMargin = (ViewGroup.MarginLayoutParams) OffersTextLabel.getLayoutParams();
                            SpyTimeMargin.setMargins(FormMarginSide, FormMarginTop, FormMarginSide, 0);
                            OffersTextLabel.setLayoutParams(SpyTimeMargin);

                            ViewGroup.MarginLayoutParams SpyNameMargin = (ViewGroup.MarginLayoutParams) SpinnerCityText.getLayoutParams();
                            SpyNameMargin.setMargins(FormMarginSide, FormMarginTop, FormMarginSide, 0);
                            SpinnerCityText.setLayoutParams(SpyNameMargin);

                            ViewGroup.MarginLayoutParams SpyTypeMargin = (ViewGroup.MarginLayoutParams) SpinnerTimeText.getLayoutParams();
                            SpyTypeMargin.setMargins(FormMarginSide, FormMarginTop, FormMarginSide, 0);
                            SpinnerTimeText.setLayoutParams(SpyTypeMargin);

                            ViewGroup.MarginLayoutParams SpyIDInputMargin = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                            SpyIDInputMargin.setMargins(FormMarginSideInput, FormMarginTopInput, FormMarginSideInput, 0);
                            OffersName.setLayoutParams(SpyIDInputMargin);

                            ViewGroup.MarginLayoutParams SpyTextInputMargin = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                            SpyTextInputMargin.setMargins(FormMarginSideInput, FormMarginTopInput, FormMarginSideInput, 0);
                            OffersText.setLayoutParams(SpyTextInputMargin);

                            ViewGroup.MarginLayoutParams SpyNameInputMargin = (ViewGroup.MarginLayoutParams) SpinnerCity.getLayoutParams();
                            SpyNameInputMargin.setMargins(FormMarginSideInput, FormMarginTopInput, FormMarginSideInput, 0);
                            SpinnerCity.setLayoutParams(SpyNameInputMargin);

                            ViewGroup.MarginLayoutParams SpyTypeInputMargin = (ViewGroup.MarginLayoutParams) SpinnerTime.getLayoutParams();
                            SpyTypeInputMargin.setMargins(FormMarginSideInput, FormMarginTopInput, FormMarginSideInput, 0);
                            SpinnerTime.setLayoutParams(SpyTypeInputMargin);

                            // The row is made full width so the RelativeLayout inside it has room
                            // to push the switch to the right edge.
                            ViewGroup.LayoutParams CommentOfferLayoutParams = CommentOfferLayout.getLayoutParams();
                            CommentOfferLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            CommentOfferLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            CommentOfferLayout.setLayoutParams(CommentOfferLayoutParams);
                            ViewGroup.MarginLayoutParams CommentOfferLayoutMargin = (ViewGroup.MarginLayoutParams) CommentOfferLayout.getLayoutParams();
                            CommentOfferLayoutMargin.setMargins(FormMarginSide, FormMarginTop, FormMarginSideInput, 0);
                            CommentOfferLayout.setLayoutParams(CommentOfferLayoutMargin);

                            ViewGroup.LayoutParams SpyNotifyLayoutParams = CommentOfferSwitchLayout.getLayoutParams();
                            SpyNotifyLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            SpyNotifyLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            CommentOfferSwitchLayout.setLayoutParams(SpyNotifyLayoutParams);

                            // The switch's parent is a RelativeLayout, whose params also extend
                            // MarginLayoutParams; the 1dp top margin only nudges it vertically.
                            ViewGroup.MarginLayoutParams SpyNotifyMargin = (ViewGroup.MarginLayoutParams) CommentOfferSwitch.getLayoutParams();
                            int FormMarginNotify = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            SpyNotifyMargin.setMargins(0, FormMarginNotify, 0, 0);
                            CommentOfferSwitch.setLayoutParams(SpyNotifyMargin);

                            int ButMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            int ButMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            ViewGroup.MarginLayoutParams SendButtonMargin = (ViewGroup.MarginLayoutParams) SendButton.getLayoutParams();
                            SendButtonMargin.setMargins(ButMarginSide, ButMarginTop, ButMarginSide, 0);
                            SendButton.setLayoutParams(SendButtonMargin);

                            ViewGroup.MarginLayoutParams CloseButtonMargin = (ViewGroup.MarginLayoutParams) CloseButton.getLayoutParams();
                            // Only Cancel gets a bottom margin, so the column ends with 15dp of
                            // space below the last button.
                            CloseButtonMargin.setMargins(ButMarginSide, ButMarginTop, ButMarginSide, FormMarginTop);
                            CloseButton.setLayoutParams(CloseButtonMargin);

                            // show() returns the dialog, kept so both button listeners can dismiss
                            // it; the builder has no buttons of its own.
                            final AlertDialog alertShow = builder.show();

                            // Checks the fields in order and stops at the first failure with a
                            // single toast: name of at least 7 characters, text of at least 25, a
                            // city other than the placeholder, a term other than the placeholder.
                            // A 6-character name shows only the name message even if the text is
                            // empty.
                            SendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    boolean CheckOK = true;
                                    if (OffersName.getText().toString().length() < 7) {
                                        CheckOK = false;
                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Введено некорректное название!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else if (OffersText.getText().toString().length() < 25) {
                                        CheckOK = false;
                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Слишком короткое описание!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else if (SpinnerCity.getSelectedItemPosition() == 0) {
                                        CheckOK = false;
                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else if (SpinnerTime.getSelectedItemPosition() == 0) {
                                        CheckOK = false;
                                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                                "Необходимо выбрать срок действия!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }

                                    // On success the dialog closes before the request starts, and
                                    // the inputs are copied into fields that the background thread
                                    // reads.
                                    if (CheckOK) {
                                        alertShow.dismiss();
                                        NewOffersName = OffersName.getText().toString();
                                        NewOffersText = OffersText.getText().toString();
                                        NewOffersCity = SpinnerCity.getSelectedItemPosition();
                                        // UserSpec is stored as a string and must hold an integer;
                                        // on an empty or non-numeric value parseInt throws and the
                                        // click ends before the task starts, with the dialog
                                        // already dismissed.
                                        NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                        NewOffersTime = SpinnerTime.getSelectedItemPosition();

                                        // The draft is not saved or cleared here; it is cleared
                                        // only when SendNewOffer receives a positive offer id.
                                        new SendNewOffer().execute();
                                    }
                                }
                            });

                            // Cancel saves name, text, city and term as the draft before closing;
                            // the comment choice was already saved by the switch.
                            CloseButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    SharedPreferences.Editor editor = uInfo.edit();
                                    editor.putString("NewOffersName", OffersName.getText().toString());
                                    editor.putString("NewOffersText", OffersText.getText().toString());
                                    editor.putInt("NewOffersCity", SpinnerCity.getSelectedItemPosition());
                                    editor.putInt("NewOffersTime", SpinnerTime.getSelectedItemPosition());
                                    editor.apply();
                                    alertShow.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Signed-out users get the sign-in screen instead of the form.
            addnewpostbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signin_system = new Intent(getActivity(), signin.class);
                    startActivity(signin_system);
                }
            });
        }

        // Offline start: instead of the list, a spinner and a refresh text are shown, both of
        // which retry; nothing loads until a tap finds a network.
        if (isOnline() == false) {
            ProgressBar LoadProgress = new ProgressBar(getActivity());
            // The tap checks the connection again. When online it runs the standard full reload:
            // scroll to the top, clear the paging state and avatar arrays, block scroll loading,
            // empty the container and start LoadOffers.
            LoadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline() == false) {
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
                        CheckLoadOffers = false;
                        OffersPageCont.removeAllViews();
                        new LoadOffers().execute();
                    }
                }
            });

            TextView NetErrorText = new TextView(getActivity());
            NetErrorText.setTextColor(Color.parseColor("#206fae"));
            NetErrorText.setGravity(Gravity.CENTER_HORIZONTAL);
            NetErrorText.setText("Обновить страницу");
            NetErrorText.setTextSize(14);
            // Same retry and full-reload steps as the spinner's tap handler.
            NetErrorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline() == false) {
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
                        CheckLoadOffers = false;
                        OffersPageCont.removeAllViews();
                        new LoadOffers().execute();
                    }
                }
            });

            OffersPageCont.addView(LoadProgress);
            OffersPageCont.addView(NetErrorText);

            // Read after the spinner was added to the container, so the params exist; the spinner
            // is sized to 30dp square.
            ViewGroup.LayoutParams LoadParamsIcon = LoadProgress.getLayoutParams();
            LoadParamsIcon.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadParamsIcon.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(LoadParamsIcon);

            ViewGroup.MarginLayoutParams LoadMarginIcon = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int LoadIconMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            LoadMarginIcon.setMargins(0, LoadIconMarginTop, 0, 0);
            LoadProgress.setLayoutParams(LoadMarginIcon);

            ViewGroup.MarginLayoutParams LoadMarginText = (ViewGroup.MarginLayoutParams) NetErrorText.getLayoutParams();
            int LoadMarginTextTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // The text gets a 10dp top margin and the spinner's 20dp value as its bottom margin.
            LoadMarginText.setMargins(0, LoadMarginTextTop, 0, LoadIconMarginTop);
            NetErrorText.setLayoutParams(LoadMarginText);

            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Online start loads the first page directly; the container is empty at this point, so
            // no reset is needed.
            new LoadOffers().execute();
        }

        // Endless scrolling: the listener fires on every scroll change but starts a load only
        // while more pages exist, no load is running and the network is up.
        ScrollOffers.getViewTreeObserver().addOnScrollChangedListener(new
                ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (HaveMorePost && CheckLoadOffers && isOnline()) {
                            ScrollView scroller = (ScrollView) rootView.findViewById(R.id.ScrollOffers);
                            LinearLayout view = (LinearLayout) rootView.findViewById(R.id.OffersPageCont);

                            int scrollY = scroller.getScrollY();
                            // delta is how far the content's bottom lies below the visible bottom;
                            // 0 or less means the end is reached. With content bottom 2000, view
                            // height 800 and scrollY 1200, delta is 0 and a page loads.
                            int delta = view.getBottom() - (scroller.getHeight() + scrollY);

                            if (delta <= 0) {
                                // Requiring more than 10 pixels of scroll keeps a list that fits
                                // without scrolling, where scrollY is 0, from loading pages on its
                                // own.
                                if (scrollY > 10) {
                                    // Cleared before the task starts so further scroll events
                                    // during the request start no second task; the task sets it
                                    // true again when it finishes.
                                    CheckLoadOffers = false;
                                    new ScrollLoadOffers().execute();
                                }
                            }
                        }
                    }
                });

        return rootView;
    }

    /**
     * Returns false while the fragment is not attached to an activity or when there is no active
     * network; a network that is still connecting counts as online.
     */
    public boolean isOnline() {
        boolean isOnline = false;
        if (getActivity() != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return isOnline;
    }

    /**
     * Inflates the menu that supplies the parameters and search items handled below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searchservices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the parameters item and the search item; each builds a dialog whose buttons save
     * preferences and run a full reload. Returns true for every item, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.servicesparam) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle("Параметры");

            final LinearLayout ServiceSearchForm = new LinearLayout(getActivity());
            ServiceSearchForm.setOrientation(LinearLayout.VERTICAL);
            ServiceSearchForm.setFocusable(true);
            ServiceSearchForm.setFocusableInTouchMode(true);

            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

// форма города
            final Spinner SearchServCity = new Spinner(getActivity());
            SearchServCity.setBackgroundResource(R.drawable.borderspinner);
            // Spinner positions are CityNames positions, where 0 is all of Russia.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, CityNames);
            adapter.setDropDownViewResource(R.layout.spinneropen);
            SearchServCity.setAdapter(adapter);
            // Saved filter positions are restored only when positive, since 0 is already the
            // default selection.
            if (uInfo.getInt("SrchOffersCity", 0) > 0) {
                SearchServCity.setSelection(uInfo.getInt("SrchOffersCity", 0));
            }

// форма спецов
            final Spinner SearchServSpec = new Spinner(getActivity());
            SearchServSpec.setBackgroundResource(R.drawable.borderspinner);
            // The chosen position is stored as SrchOffersSpec and sent as offspec; the order of
            // these entries therefore fixes the values sent.
            List<String> SpecNames = new ArrayList<String>();
            SpecNames.add("Все специализации");
            SpecNames.add("Бытовая техника и электроника");
            SpecNames.add("Сантехника");
            SpecNames.add("Транспорт");
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner, SpecNames);
            adapter2.setDropDownViewResource(R.layout.spinneropen);
            SearchServSpec.setAdapter(adapter2);
            if (uInfo.getInt("SrchOffersSpec", 0) > 0) {
                SearchServSpec.setSelection(uInfo.getInt("SrchOffersSpec", 0));
            }

            final Spinner SearchType = new Spinner(getActivity());
            SearchType.setBackgroundResource(R.drawable.borderspinner);
            // The chosen position is stored as SrchOffersType and sent as offtype.
            List<String> SearchTypes = new ArrayList<String>();
            SearchTypes.add("Все");
            SearchTypes.add("Мастера");
            SearchTypes.add("Сервисы");
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), R.layout.spinner, SearchTypes);
            adapter3.setDropDownViewResource(R.layout.spinneropen);
            SearchType.setAdapter(adapter3);
            if (uInfo.getInt("SrchOffersType", 0) > 0) {
                SearchType.setSelection(uInfo.getInt("SrchOffersType", 0));
            }

            final Spinner SearchSort = new Spinner(getActivity());
            SearchSort.setBackgroundResource(R.drawable.borderspinner);
            // The load tasks treat positions 2 and 3 as end-date sorting and show the end date in
            // each row; positions 0 and 1 show the plain date.
            List<String> SearchSorts = new ArrayList<String>();
            SearchSorts.add("по дате: новые");
            SearchSorts.add("по дате: старые");
            SearchSorts.add("по завершению: скорое");
            SearchSorts.add("по завершению: долгое");
            ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(getActivity(), R.layout.spinner, SearchSorts);
            adapter4.setDropDownViewResource(R.layout.spinneropen);
            SearchSort.setAdapter(adapter4);
            if (uInfo.getInt("SrchOffersSort", 0) > 0) {
                SearchSort.setSelection(uInfo.getInt("SrchOffersSort", 0));
            }

            TextView SearchCityText = new TextView(getActivity());
            SearchCityText.setTextColor(Color.parseColor("#95a8ac"));
            SearchCityText.setTextSize(14);
            SearchCityText.setGravity(Gravity.LEFT);
            SearchCityText.setText("Местоположение:");

            TextView SearchSpecText = new TextView(getActivity());
            SearchSpecText.setTextColor(Color.parseColor("#95a8ac"));
            SearchSpecText.setTextSize(14);
            SearchSpecText.setGravity(Gravity.LEFT);
            SearchSpecText.setText("Специализация:");

            TextView SearchTypeText = new TextView(getActivity());
            SearchTypeText.setTextColor(Color.parseColor("#95a8ac"));
            SearchTypeText.setTextSize(14);
            SearchTypeText.setGravity(Gravity.LEFT);
            SearchTypeText.setText("Тип:");

            TextView SearchSortText = new TextView(getActivity());
            SearchSortText.setTextColor(Color.parseColor("#95a8ac"));
            SearchSortText.setTextSize(14);
            SearchSortText.setGravity(Gravity.LEFT);
            SearchSortText.setText("Сортировка:");

            ServiceSearchForm.addView(SearchCityText);
            ServiceSearchForm.addView(SearchServCity);
            ServiceSearchForm.addView(SearchSpecText);
            ServiceSearchForm.addView(SearchServSpec);
            ServiceSearchForm.addView(SearchTypeText);
            ServiceSearchForm.addView(SearchType);
            ServiceSearchForm.addView(SearchSortText);
            ServiceSearchForm.addView(SearchSort);

            builder.setView(ServiceSearchForm);
            int FormMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int FormMarginInfo = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            int FormMarginTopInput = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int FormMarginTopInfo = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            // Margins are read after all views were added to the form, so each child has
            // LinearLayout params to cast.
            ViewGroup.MarginLayoutParams SpinnerCityMargin = (ViewGroup.MarginLayoutParams) SearchServCity.getLayoutParams();
            SpinnerCityMargin.setMargins(FormMarginSide, FormMarginTopInput, FormMarginSide, 0);
            SearchServCity.setLayoutParams(SpinnerCityMargin);

            ViewGroup.MarginLayoutParams SpinnerSpecMargin = (ViewGroup.MarginLayoutParams) SearchServSpec.getLayoutParams();
            SpinnerSpecMargin.setMargins(FormMarginSide, FormMarginTopInput, FormMarginSide, 0);
            SearchServSpec.setLayoutParams(SpinnerSpecMargin);

            ViewGroup.MarginLayoutParams SpinnerTypeMargin = (ViewGroup.MarginLayoutParams) SearchType.getLayoutParams();
            SpinnerTypeMargin.setMargins(FormMarginSide, FormMarginTopInput, FormMarginSide, 0);
            SearchType.setLayoutParams(SpinnerTypeMargin);

            ViewGroup.MarginLayoutParams SpinnerSortMargin = (ViewGroup.MarginLayoutParams) SearchSort.getLayoutParams();
            SpinnerSortMargin.setMargins(FormMarginSide, FormMarginTopInput, FormMarginSide, 0);
            SearchSort.setLayoutParams(SpinnerSortMargin);

            ViewGroup.MarginLayoutParams CityTextMargin = (ViewGroup.MarginLayoutParams) SearchCityText.getLayoutParams();
            CityTextMargin.setMargins(FormMarginInfo, FormMarginTopInfo, FormMarginInfo, 0);
            SearchCityText.setLayoutParams(CityTextMargin);

            ViewGroup.MarginLayoutParams SpecTextMargin = (ViewGroup.MarginLayoutParams) SearchSpecText.getLayoutParams();
            SpecTextMargin.setMargins(FormMarginInfo, FormMarginTopInfo, FormMarginInfo, 0);
            SearchSpecText.setLayoutParams(SpecTextMargin);

            ViewGroup.MarginLayoutParams TypeTextMargin = (ViewGroup.MarginLayoutParams) SearchTypeText.getLayoutParams();
            TypeTextMargin.setMargins(FormMarginInfo, FormMarginTopInfo, FormMarginInfo, 0);
            SearchTypeText.setLayoutParams(TypeTextMargin);

            ViewGroup.MarginLayoutParams SortTextMargin = (ViewGroup.MarginLayoutParams) SearchSortText.getLayoutParams();
            SortTextMargin.setMargins(FormMarginInfo, FormMarginTopInfo, FormMarginInfo, 0);
            SearchSortText.setLayoutParams(SortTextMargin);

            // Apply stores all four positions and then does a full reload, so the list restarts at
            // page 1 under the new filters.
            builder.setPositiveButton("Применить",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = uInfo.edit();
                            editor.putInt("SrchOffersCity", SearchServCity.getSelectedItemPosition());
                            editor.putInt("SrchOffersSpec", SearchServSpec.getSelectedItemPosition());
                            editor.putInt("SrchOffersType", SearchType.getSelectedItemPosition());
                            editor.putInt("SrchOffersSort", SearchSort.getSelectedItemPosition());
                            editor.apply();

                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadOffers = false;
                            OffersPageCont.removeAllViews();
                            new LoadOffers().execute();
                        }
                    });

            // Reset stores 0 for all four filters and reloads; the city 0 is sent as 255 by the
            // load tasks.
            builder.setNegativeButton("Сбросить",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = uInfo.edit();
                            editor.putInt("SrchOffersCity", 0);
                            editor.putInt("SrchOffersSpec", 0);
                            editor.putInt("SrchOffersType", 0);
                            editor.putInt("SrchOffersSort", 0);
                            editor.apply();

                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadOffers = false;
                            OffersPageCont.removeAllViews();
                            new LoadOffers().execute();
                        }
                    });

            builder.show();
        } else if (item.getItemId() == R.id.servicessearch) {
            // Search dialog: one text field pre-filled with the current search text.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle("Поиск");

            final LinearLayout SearchForm = new LinearLayout(getActivity());
            SearchForm.setOrientation(LinearLayout.VERTICAL);
            SearchForm.setFocusable(true);
            SearchForm.setFocusableInTouchMode(true);

            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

// форма текста поиска
            final EditText SearchText = new EditText(getActivity());
            SearchText.setSingleLine(true);
            SearchText.setHint("Поиск...");
            SearchText.setBackgroundResource(R.drawable.borderform);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            SearchText.setPadding(padding, padding, padding, padding);
            SearchText.setTextSize(15);
            // Shows the text now in use, or an empty field when no search is set.
            SearchText.setText(uInfo.getString("SrchOffersText", ""));

            SearchForm.addView(SearchText);

            builder.setView(SearchForm);
            ViewGroup.MarginLayoutParams SearchTextMargin = (ViewGroup.MarginLayoutParams) SearchText.getLayoutParams();
            int SearchTextMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int SearchTextMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            SearchTextMargin.setMargins(SearchTextMarginSide, SearchTextMarginTop, SearchTextMarginSide, 0);
            SearchText.setLayoutParams(SearchTextMargin);

            builder.setPositiveButton("Искать",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A text shorter than 3 characters is stored as empty, which clears
                            // the search; "ab" gives an empty searchtext, "abc" is kept.
                            if (SearchText.getText().toString().length() < 3) {
                                SharedPreferences.Editor editor = uInfo.edit();
                                editor.putString("SrchOffersText", "");
                                editor.apply();
                            } else {
                                SharedPreferences.Editor editor = uInfo.edit();
                                editor.putString("SrchOffersText", SearchText.getText().toString());
                                editor.apply();
                            }
                            // Same full reload as the parameters dialog, so results restart from
                            // page 1.
                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadOffers = false;
                            OffersPageCont.removeAllViews();
                            new LoadOffers().execute();
                        }
                    });

            // Clears only the search text; the four filters keep their values.
            builder.setNegativeButton("Сбросить",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = uInfo.edit();
                            editor.putString("SrchOffersText", "");
                            editor.apply();
                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadOffers = false;
                            OffersPageCont.removeAllViews();
                            new LoadOffers().execute();
                        }
                    });

            builder.show();
        }
        return true;
    }

    /**
     * Checks only the write permission; when it is missing, both read and write are requested, and
     * the answer arrives in the activity's permission callback with code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Request code 1 is the gallery pick started by the image dialog; code 0 decodes selectedImage
     * and deletes imgCamFile. -1 is Activity.RESULT_OK, so cancelled picks and other codes do
     * nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == -1) {
                    // grabImage returns null on any decode failure, and then no upload starts.
                    thumbnailBitmap = grabImage(selectedImage);
                    if (thumbnailBitmap != null) {
                        if (isOnline()) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    // The temporary file is removed whether or not decoding and upload went ahead.
                    if (imgCamFile.exists()) {
                        imgCamFile.delete();
                    }
                }
                break;

            case 1:
                if (resultCode == -1) {
                    // The gallery returns a content uri, which is kept in selectedImage.
                    selectedImage = data.getData();
                    try {
                        // On an IOException a toast is shown and thumbnailBitmap keeps the value
                        // it already had.
                        thumbnailBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                    }
                    catch (IOException e) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // The upload starts only with a decoded image and a network; offline, only a
                    // toast is shown and the image is kept.
                    if (thumbnailBitmap != null) {
                        if (isOnline()) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Notifies observers of the uri, then decodes the full-size bitmap through MediaStore; any
     * exception is swallowed and null is returned.
     */
    public Bitmap grabImage(Uri ImageUri) {
        getActivity().getContentResolver().notifyChange(ImageUri, null);
        ContentResolver cr = getActivity().getContentResolver();
        Bitmap bitmap = null;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap(cr, ImageUri);
        }
        catch (Exception e)
        {
        }
        return bitmap;
    }

    /**
     * Uploads thumbnailBitmap for the new offer as a multipart request and then opens that offer
     * in FullOffer. The progress dialog shows 0% at start and 90% once the image part is written.
     */
    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> {
        String resultString = null;
        /**
         * Created when the task object is made, so the task must be built while the fragment is
         * attached to an activity.
         */
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());
        int myProgress = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Same endpoint as the text post, but OfferPageType is 2 here and the offer is
                // named by NewOfferID; login id and password are sent as parts.
                HttpRequest request = HttpRequest.post(SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php");
                request.accept("multipart/form-data");
                request.part("myid", MyUserID);
                request.part("mypass", uInfo.getString("UserPass", ""));
                request.part("OfferPageType", 2);
                request.part("OfferID", NewOfferID);

                int height = thumbnailBitmap.getHeight();
                int width = thumbnailBitmap.getWidth();

                // Keeps the aspect ratio and checks the longer side first. 2560x1440 is landscape
                // and wider than 1280, so height becomes 1440*1280/2560 = 720 and width 1280. A
                // 1000x3000 portrait gets width 1000*1024/3000 = 341 and height 1024.
                int newHeight = 1024;
                int newWidth = 1280;
                if (width > height) {
                    if (width > newWidth) { height = height * newWidth / width; width = newWidth; }
                    else if (height > newHeight) { width = width * newHeight / height; height = newHeight; }
                } else {
                    if (height > newHeight) { width = width * newHeight / height; height = newHeight; }
                    else if (width > newWidth) { height = height * newWidth / width; width = newWidth; }
                }

                // Scaled even when the size is unchanged; filter false picks nearest-neighbour
                // sampling.
                Bitmap resImg = Bitmap.createScaledBitmap(thumbnailBitmap, width, height, false);

                // One fixed file name in the app's files directory, overwritten on every upload.
                String filePath = getActivity().getFilesDir() + File.separator + "reservicytmp.jpg";
                File imageFile = new File(filePath);
                imageFile.createNewFile();
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    // JPEG at quality 100; a write failure is swallowed and the part below is
                    // built from whatever the file then holds.
                    resImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                }

                // The HttpRequest part call copies the file into the request body right away,
                // which is why the file can be deleted on the next lines.
                request.part("file", "temp.jpg", new File(filePath));
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                // One progress step; onProgressUpdate ignores the value and always shows 90%.
                myProgress++;
                publishProgress(myProgress);

                // code() finishes the request and returns the status; only a 200 stores the body,
                // otherwise resultString stays null and onPostExecute only closes the dialog.
                int HttpResult = request.code();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    resultString = request.body();
                }
            } catch (Exception e) {
                // Any exception, including file or network errors, is reported as "0".
                resultString = "0";
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();
            if (getActivity() != null) {
                if (resultString != null) {
                    if (resultString.equals("0")) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                        Intent OpenMyIntent = new Intent(getActivity(), FullOffer.class);
                        OpenMyIntent.putExtra("SelectOffer", NewOfferID);
                        OpenMyIntent.putExtra("OfferUserID", MyUserID);
                        startActivity(OpenMyIntent);
                    } else {
                        Intent OpenMyIntent = new Intent(getActivity(), FullOffer.class);
                        OpenMyIntent.putExtra("SelectOffer", NewOfferID);
                        OpenMyIntent.putExtra("OfferUserID", MyUserID);
                        startActivity(OpenMyIntent);
                    }
                }
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            LoadProgress.setMessage("Загрузка: 90%");
        }
    }

    /**
     * Posts the validated form fields as a form-encoded request. A positive numeric reply becomes
     * NewOfferID, clears the draft and opens the image dialog; "a" means the rate limit and "0"
     * means failure.
     */
    class SendNewOffer extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            String SendLink = "";
            String SendData = "";
            try {
                SendLink = SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php";
                // Free text and the password are URL-encoded as UTF-8; OfferPageType is 1 here and
                // 2 in the photo upload to the same endpoint.
                SendData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                        "&OfferName=" + URLEncoder.encode(NewOffersName, "UTF-8") +
                        "&OfferText=" + URLEncoder.encode(NewOffersText, "UTF-8") +
                        "&OfferCity=" + Integer.toString(NewOffersCity) +
                        "&OfferSpec=" + Integer.toString(NewOffersSpec) +
                        "&OfferTime=" + Integer.toString(NewOffersTime) +
                        "&CommentOffer=" + Integer.toString(CommentMyOffer) +
                        "&OfferPageType=" + 1;
            } catch (Exception e) {
                // An encoding failure returns with resultString null, so onPostExecute only closes
                // the dialog.
                e.printStackTrace();
                return null;
            }
            try {
                URL url = new URL(SendLink);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // The URL-encoded body is plain ASCII, so the default-charset length matches the
                // UTF-8 bytes written next.
                connection.setRequestProperty("Content-Length", "" + Integer.toString(SendData.getBytes().length));
                connection.getOutputStream().write(SendData.getBytes("UTF-8"));
                connection.connect();
                // The body is read in 8 KB chunks only on HTTP 200; other codes leave resultString
                // null.
                int HttpResult = connection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    byte[] response = result.toByteArray();
                    resultString = new String(response, "UTF-8");
                }
                connection.disconnect();
            } catch (Exception e) {
                // Network and stream errors become "0", which shows the error toast.
                resultString = "0";
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();
            if (getActivity() != null) {
                if (resultString != null) {
                    // Server replies handled: "0" is an error, "a" shows the once-in-3-days toast,
                    // anything else must parse as the new offer id.
                    if (resultString.equals("0")) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (resultString.equals("a")){
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                "Предложения размещаются не чаще чем раз в 3 дня!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        try {
                            // A non-numeric body throws and lands in the catch below with the
                            // error toast; 0 or a negative id shows the same toast.
                            NewOfferID = Integer.parseInt(resultString);
                            if (NewOfferID > 0) {
                                // Clears the draft, sets the comment default back to 1 and stores
                                // NewOfferCheck 0, which makes the add button show the rate-limit
                                // toast on its next tap.
                                SharedPreferences.Editor editor = uInfo.edit();
                                editor.putString("NewOffersName", "");
                                editor.putString("NewOffersText", "");
                                editor.putInt("NewOffersCity", 0);
                                editor.putInt("NewOffersSpec", 0);
                                editor.putInt("NewOffersTime", 0);
                                editor.putInt("NewOffersComments", 1);
                                editor.putInt("NewOfferCheck", 0);
                                editor.apply();
                                // Second step after posting: Upload picks an image from the
                                // gallery, Skip opens the new offer right away.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                                builder.setTitle("Добавление изображения");
                                ScrollView inputScroll = new ScrollView(getActivity());

                                final LinearLayout input = new LinearLayout(getActivity());
                                input.setOrientation(LinearLayout.VERTICAL);

                                Button PhotoSrcGalleryButton = new Button(getActivity());
                                PhotoSrcGalleryButton.setText("Загрузить");
                                PhotoSrcGalleryButton.setTextColor(Color.parseColor("#ffffff"));
                                PhotoSrcGalleryButton.setBackgroundColor(Color.parseColor("#448cc4"));
                                PhotoSrcGalleryButton.setGravity(Gravity.CENTER);

                                Button PassImgButton = new Button(getActivity());
                                PassImgButton.setText("Пропустить");
                                PassImgButton.setTextColor(Color.parseColor("#4b585b"));
                                PassImgButton.setBackgroundColor(Color.parseColor("#eff4f9"));
                                PassImgButton.setGravity(Gravity.CENTER);

                                input.addView(PhotoSrcGalleryButton);
                                input.addView(PassImgButton);
                                inputScroll.addView(input);
                                builder.setView(inputScroll);

                                // Both buttons get 15dp top and 10dp side margins; only Skip also
                                // gets a 15dp bottom margin.
                                int topmarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                int bottommarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                int sidemarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                                ViewGroup.MarginLayoutParams PhotoSrcMarginParam = (ViewGroup.MarginLayoutParams) PhotoSrcGalleryButton.getLayoutParams();
                                PhotoSrcMarginParam.setMargins(sidemarginpix, topmarginpix, sidemarginpix, 0);
                                PhotoSrcGalleryButton.setLayoutParams(PhotoSrcMarginParam);

                                ViewGroup.MarginLayoutParams PassImgBtnMarginParam = (ViewGroup.MarginLayoutParams) PassImgButton.getLayoutParams();
                                PassImgBtnMarginParam.setMargins(sidemarginpix, topmarginpix, sidemarginpix, bottommarginpix);
                                PassImgButton.setLayoutParams(PassImgBtnMarginParam);

                                // Kept so both buttons can dismiss the dialog; there are no
                                // builder buttons.
                                final AlertDialog alertShow = builder.show();

                                // Dismisses and starts the gallery pick with request code 1,
                                // handled in onActivityResult; when a bitmap is already held, the
                                // dialog just closes.
                                PhotoSrcGalleryButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        alertShow.dismiss();
                                        if (thumbnailBitmap == null) {
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(intent, 1);
                                        }
                                    }
                                });

                                // Opens the new offer with the user's own id as its owner.
                                PassImgButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        alertShow.dismiss();
                                        Intent OpenMyIntent = new Intent(getActivity(), FullOffer.class);
                                        OpenMyIntent.putExtra("SelectOffer", NewOfferID);
                                        OpenMyIntent.putExtra("OfferUserID", MyUserID);
                                        startActivity(OpenMyIntent);
                                    }
                                });
                            } else {
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                        "Ошибка системы!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the next page from loadoffers.php and appends it under the pages already shown.
     * Avatars are bound afterwards by the handler, using the page-local arrays and ids that
     * continue from earlier pages.
     */
    class ScrollLoadOffers extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OffersCity = 0, OffersSpec = 0, OffersType = 0, OffersSort = 0, OffersStatus = 1;
        String SearchText = "";

        ProgressBar LoadProgress = new ProgressBar(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner goes at the end of the list; HaveMorePost is cleared and the page number
            // advanced before the request, and both are restored if the request fails.
            OffersPageCont.addView(LoadProgress);
            HaveMorePost = false;

            PostsPageNow++;
            ViewGroup.LayoutParams LoadParamsIcon = LoadProgress.getLayoutParams();
            LoadParamsIcon.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadParamsIcon.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(LoadParamsIcon);

            ViewGroup.MarginLayoutParams LoadMarginIcon = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int LoadIconMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            LoadMarginIcon.setMargins(0, LoadIconMarginTop, 0, LoadIconMarginTop);
            LoadProgress.setLayoutParams(LoadMarginIcon);

            // Scrolls to the bottom so the new spinner is visible.
            ScrollOffers.fullScroll(ScrollView.FOCUS_DOWN);

            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            MyUserID = uInfo.getInt("UserID", 0);

            // A stored city position of 0 is sent as 255; any other position is sent unchanged.
            if (uInfo.getInt("SrchOffersCity", 0) == 0) {
                OffersCity = 255;
            } else {
                OffersCity = uInfo.getInt("SrchOffersCity", 0);
            }
            // Filters and search text are read on the UI thread into task fields before the
            // background step runs.
            OffersSpec = uInfo.getInt("SrchOffersSpec", 0);
            OffersType = uInfo.getInt("SrchOffersType", 0);
            OffersSort = uInfo.getInt("SrchOffersSort", 0);
            SearchText = uInfo.getString("SrchOffersText", "");
        }
        @Override
        protected Void doInBackground(Void... params) {
            String SendLink = "";
            String SendData = "";
            try {
                // Waits one second before the request; an interruption lands in the catch, and the
                // null result makes onPostExecute restore the paging state.
                TimeUnit.SECONDS.sleep(1);
                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                SendLink = SettingsController.linkServer + "api/AndroidAPI/services/loadoffers.php";
                // Same fields as LoadOffers plus pagenum, the page number advanced in
                // onPreExecute.
                SendData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                        "&offcity=" + Integer.toString(OffersCity) +
                        "&offspec=" + Integer.toString(OffersSpec) +
                        "&offtype=" + Integer.toString(OffersType) +
                        "&offsort=" + Integer.toString(OffersSort) +
                        "&offstatus=" + Integer.toString(OffersStatus) +
                        "&searchtext=" + URLEncoder.encode(SearchText, "UTF-8") +
                        "&pagenum=" + PostsPageNow;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Network errors are swallowed and leave resultString null, which onPostExecute treats
            // like "0".
            try {
                URL url = new URL(SendLink);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(SendData.getBytes().length));
                connection.getOutputStream().write(SendData.getBytes("UTF-8"));
                connection.connect();
                int HttpResult = connection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    byte[] response = result.toByteArray();
                    resultString = new String(response, "UTF-8");
                }
                connection.disconnect();
            } catch (Exception e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                // A null or "0" reply goes to the final branch: the spinner is removed, the page
                // number is stepped back and both flags are set again, so the next scroll retries
                // the same page.
                if (resultString != null && !resultString.equals("0")) {
                    // "1": only the spinner is removed; HaveMorePost and CheckLoadOffers stay
                    // false, so no further scroll loads run until a full reload.
                    if (resultString.equals("1")) {
                        OffersPageCont.removeView(LoadProgress);
                    } else if (resultString.equals("2")) {
                        // "2": the hosting activity is finished and started again with its own
                        // intent.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    } else {
                        try {
                            JSONObject arr = new JSONObject(resultString);
                            int ArrLenght = arr.length();
                            // Only the page-local slot counter and arrays are reset; MaxselNumLoad
                            // is kept so the new view ids continue after those of earlier pages.
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];

                            // With exactly 31 entries only 30 are shown and HaveMorePost is set;
                            // with fewer, all are shown and the flag stays false, which ends
                            // scroll loading.
                            if (ArrLenght == 31) {
                                ArrLenght = 30;
                                HaveMorePost = true;
                            }

                            final LinearLayout NewsLine = new LinearLayout(getActivity());
                            NewsLine.setOrientation(LinearLayout.VERTICAL);

                            for (int x = 0; x < ArrLenght; x++) {
                                // Keys run Offer0, Offer1 and so on; each value is itself a JSON
                                // string that is parsed a second time.
                                JSONObject NewsObj = new JSONObject(arr.getString("Offer" + x));

                                final int SelectOfferID = NewsObj.getInt("OfferID");
                                String OfferUserName = NewsObj.getString("UserName");
                                String OfferName = NewsObj.getString("OfferName");
                                String UserPhoto = NewsObj.getString("UserPhoto");
                                final int SelOfferUserID = NewsObj.getInt("OfferUserID");
                                int OfferUserType = NewsObj.getInt("UserType");
                                int OfferCity = NewsObj.getInt("OfferCity");
                                String OfferDate = NewsObj.getString("OfferDate");

                                LinearLayout NewsElementLine = new LinearLayout(getActivity());
                                NewsElementLine.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                NewsElementLine.setOrientation(LinearLayout.HORIZONTAL);

                                LinearLayout NewsElement = new LinearLayout(getActivity());
                                NewsElement.setBackgroundColor(Color.rgb(255,255,255));
                                NewsElement.setOrientation(LinearLayout.HORIZONTAL);
                                // Each row captures its own offer id and owner id and opens
                                // FullOffer with them on tap.
                                NewsElement.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent OpenMyIntent = new Intent(getActivity(), FullOffer.class);
                                        OpenMyIntent.putExtra("SelectOffer", SelectOfferID);
                                        OpenMyIntent.putExtra("OfferUserID", SelOfferUserID);
                                        startActivity(OpenMyIntent);
                                    }
                                });

                                LinearLayout NewsElementLay = new LinearLayout(getActivity());
                                NewsElementLay.setOrientation(LinearLayout.VERTICAL);

                                TextView ServiceNameText = new TextView(getActivity());
                                ServiceNameText.setTextColor(Color.parseColor("#206fae"));
                                ServiceNameText.setTextSize(15);
                                ServiceNameText.setText(OfferName);

                                TextView UserNameText = new TextView(getActivity());
                                UserNameText.setTextSize(12);
                                UserNameText.setTextColor(Color.parseColor("#515151"));
                                // User type 2 is labelled as a master; every other type is
                                // labelled as a service.
                                if (OfferUserType == 2) {
                                    UserNameText.setText("Мастер: " + OfferUserName);
                                } else {
                                    UserNameText.setText("Сервис: " + OfferUserName);
                                }


                                TextView OfferInfoText = new TextView(getActivity());
                                OfferInfoText.setTextColor(Color.parseColor("#a2a2a2"));
                                OfferInfoText.setTextSize(12);
                                String InfoText = "";
                                // Sort positions 2 and 3 show "until" the date, or "always" when
                                // the date is "0"; positions 0 and 1 show the plain date. The city
                                // name is CityNamesOffers at OfferCity + 1, so OfferCity 0 gives
                                // the all-Russia entry and 3 gives main.CityNames entry 2.
                                if (OffersSort > 1) {
                                    if (OfferDate.equals("0")) {
                                        InfoText = "всегда, " + CityNamesOffers.get(OfferCity + 1);
                                    } else {
                                        InfoText = "до: " + OfferDate + ", " + CityNamesOffers.get(OfferCity + 1);
                                    }
                                } else {
                                    InfoText = OfferDate + ", " + CityNamesOffers.get(OfferCity + 1);
                                }
                                // Text over 35 characters is cut to 33 plus "..", 35 in all;
                                // exactly 35 characters stay unchanged.
                                if (InfoText.length() > 35) {
                                    InfoText = InfoText.substring(0, 33);
                                    InfoText = InfoText + "..";
                                }
                                OfferInfoText.setText(InfoText);

                                final ImageView NewsImage = new ImageView(getActivity());
                                // The id comes from the running counter, while the slot is
                                // page-local: on a second page of 30, ids 30 to 59 go into slots 0
                                // to 29.
                                NewsImage.setId(MaxselNumLoad);
                                ArrIDPost[selNumPostLoad] = NewsImage.getId();
                                // An empty photo name is stored as "0" so the handler shows the
                                // placeholder drawable.
                                if (UserPhoto.equals("")) {
                                    ArrPostContLoad[selNumPostLoad] = "0";
                                } else {
                                    ArrPostContLoad[selNumPostLoad] = UserPhoto;
                                }
                                selNumPostLoad++;
                                MaxselNumLoad++;

                                NewsElement.addView(NewsImage);
                                NewsElementLay.addView(ServiceNameText);
                                NewsElementLay.addView(UserNameText);
                                NewsElementLay.addView(OfferInfoText);

                                NewsElement.addView(NewsElementLay);

                                NewsElementLine.addView(NewsElement);
                                NewsLine.addView(NewsElementLine);

                                // Read after the row was added to the page block, so its params
                                // exist as LinearLayout params.
                                ViewGroup.LayoutParams NewsElementLineParams = NewsElementLine.getLayoutParams();
                                NewsElementLineParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                NewsElementLine.setLayoutParams(NewsElementLineParams);
                                ViewGroup.MarginLayoutParams NewsElementLineMargin = (ViewGroup.MarginLayoutParams) NewsElementLine.getLayoutParams();
                                int NewsElemMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                int NewsElemTopMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                // Only the last row of the last page gets a bottom margin, closing
                                // the list.
                                if (!HaveMorePost && x + 1 == ArrLenght) {
                                    NewsElementLineMargin.setMargins(0, NewsElemMarginpix, 0, NewsElemMarginpix);
                                } else {
                                    NewsElementLineMargin.setMargins(0, NewsElemMarginpix, 0, 0);
                                }
                                NewsElementLine.setLayoutParams(NewsElementLineMargin);

                                ViewGroup.LayoutParams NewsElementParams = NewsElement.getLayoutParams();
                                NewsElementParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                NewsElement.setLayoutParams(NewsElementParams);

                                // Avatar box of 65dp square with 10dp margins left, top and
                                // bottom.
                                ViewGroup.LayoutParams NewsImgParams = NewsImage.getLayoutParams();
                                NewsImgParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                NewsImgParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                NewsImage.setLayoutParams(NewsImgParams);
                                ViewGroup.MarginLayoutParams NewsImgMargin = (ViewGroup.MarginLayoutParams) NewsImage.getLayoutParams();
                                int LeftMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                NewsImgMargin.setMargins(LeftMarginpix, LeftMarginpix, 0, LeftMarginpix);
                                NewsImage.setLayoutParams(NewsImgMargin);

                                ViewGroup.LayoutParams NewsElementLayParams = NewsElementLay.getLayoutParams();
                                NewsElementLayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                NewsElementLay.setLayoutParams(NewsElementLayParams);
                                ViewGroup.MarginLayoutParams NewsElementLayMargin = (ViewGroup.MarginLayoutParams) ServiceNameText.getLayoutParams();
                                int NewsMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                int NewsSideMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                NewsElementLayMargin.setMargins(NewsSideMarginpix, NewsMarginpix, NewsSideMarginpix, 0);
                                ServiceNameText.setLayoutParams(NewsElementLayMargin);

                                ViewGroup.MarginLayoutParams UserNameTextMargin = (ViewGroup.MarginLayoutParams) UserNameText.getLayoutParams();
                                int TextMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                UserNameTextMargin.setMargins(TextMarginpix, TextMarginpix / 2, TextMarginpix, 0);
                                UserNameText.setLayoutParams(UserNameTextMargin);

                                ViewGroup.MarginLayoutParams OfferInfoTextMargin = (ViewGroup.MarginLayoutParams) OfferInfoText.getLayoutParams();
                                int InfoTextMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                OfferInfoTextMargin.setMargins(InfoTextMarginpix, InfoTextMarginpix / 2, InfoTextMarginpix, InfoTextMarginpix);
                                OfferInfoText.setLayoutParams(OfferInfoTextMargin);
                            }
                            // Scroll loading is enabled again, the page block is attached and the
                            // spinner removed; the message is sent last so the handler runs on a
                            // later loop pass and finds the avatars already in the view tree.
                            CheckLoadOffers = true;
                            OffersPageCont.addView(NewsLine);
                            OffersPageCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                        } catch (JSONException e) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } else {
                    OffersPageCont.removeView(LoadProgress);
                    PostsPageNow--;
                    HaveMorePost = true;
                    CheckLoadOffers = true;
                }
            }
        }

        /**
         * Binds the avatars of the page just appended. start is MaxselNumLoad minus the page size,
         * and start2 walks the page slots; with 60 and 30, i runs 30 to 59 while start2 runs 0 to
         * 29.
         */
        Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (MaxselNumLoad > 0) {
                            int start = MaxselNumLoad - selNumPostLoad;
                            int start2 = 0;
                            for (int i = start; i < MaxselNumLoad; i++) {
                                // findViewById returns the first view in the tree with that id; a
                                // missing view is skipped and its slot still counts.
                                final ImageView OfferAvatar = rootView.findViewById(ArrIDPost[start2]);
                                if (OfferAvatar != null) {
                                    if (ArrPostContLoad[start2].equals("0")) {
                                        OfferAvatar.setBackgroundResource(R.drawable.nophotosmall);
                                    } else {
                                        // Picasso fetches photos/ plus the file name from the
                                        // server and shows the placeholder until it arrives.
                                        Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[start2]).placeholder(R.drawable.nophotosmall).into(OfferAvatar);
                                    }
                                }
                                start2++;
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Loads the first page from offers.php into the emptied container, shows a nothing-found
     * message or falls back to unfiltered results when the reply is "1", and restarts paging state
     * on success.
     */
    class LoadOffers extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OffersCity = 0, OffersSpec = 0, OffersType = 0, OffersSort = 0, OffersStatus = 1;
        String SearchText = "";

        ProgressBar LoadProgress = new ProgressBar(getActivity());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner goes into the container, which callers empty before starting this task.
            OffersPageCont.addView(LoadProgress);
            ViewGroup.LayoutParams LoadParamsIcon = LoadProgress.getLayoutParams();
            LoadParamsIcon.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadParamsIcon.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(LoadParamsIcon);

            ViewGroup.MarginLayoutParams LoadMarginIcon = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int LoadIconMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            LoadMarginIcon.setMargins(0, LoadIconMarginTop, 0, 0);
            LoadProgress.setLayoutParams(LoadMarginIcon);

            // Snapshots the user id, filters and search text on the UI thread for the background
            // request.
            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            MyUserID = uInfo.getInt("UserID", 0);
            if (uInfo.getInt("SrchOffersCity", 0) == 0) {
                // A city position of 0 is sent as 255, as in the scroll task.
                OffersCity = 255;
            } else {
                OffersCity = uInfo.getInt("SrchOffersCity", 0);
            }
            OffersSpec = uInfo.getInt("SrchOffersSpec", 0);
            OffersType = uInfo.getInt("SrchOffersType", 0);
            OffersSort = uInfo.getInt("SrchOffersSort", 0);
            SearchText = uInfo.getString("SrchOffersText", "");
        }
        @Override
        protected Void doInBackground(Void... params) {
            String SendLink = "";
            String SendData = "";
            try {
                // One-second wait, as in the scroll task; an interruption ends with resultString
                // null, handled as a failure.
                TimeUnit.SECONDS.sleep(1);
                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                // No pagenum is sent for this first-page request.
                SendLink = SettingsController.linkServer + "api/AndroidAPI/services/offers.php";
                SendData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") +
                        "&offcity=" + Integer.toString(OffersCity) +
                        "&offspec=" + Integer.toString(OffersSpec) +
                        "&offtype=" + Integer.toString(OffersType) +
                        "&offsort=" + Integer.toString(OffersSort) +
                        "&offstatus=" + Integer.toString(OffersStatus) +
                        "&searchtext=" + URLEncoder.encode(SearchText, "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                URL url = new URL(SendLink);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(SendData.getBytes().length));
                connection.getOutputStream().write(SendData.getBytes("UTF-8"));
                connection.connect();
                int HttpResult = connection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    byte[] response = result.toByteArray();
                    resultString = new String(response, "UTF-8");
                }
                connection.disconnect();
            } catch (Exception e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                if (resultString != null && !resultString.equals("0")) {
                    if (resultString.equals("1")) {
                        // A "1" reply with only the city filter set (type 0, spec 0, empty text;
                        // sort not checked) shows a no-offers-in-your-city toast, resets all
                        // filters and reloads. The reload sends city 255, and if that also returns
                        // "1" the city condition fails and nothing-found is shown, so there is at
                        // most one automatic retry.
                        if ((uInfo.getInt("SrchOffersType", 0) == 0) &&
                                (uInfo.getInt("SrchOffersCity", 0) > 0) &&
                                (uInfo.getInt("SrchOffersSpec", 0) == 0) &&
                                (uInfo.getString("SrchOffersText", "").equals(""))) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "В вашем городе нет предложений!", Toast.LENGTH_SHORT);
                            toast.show();
                            SharedPreferences.Editor editor = uInfo.edit();
                            editor.putInt("SrchOffersCity", 0);
                            editor.putInt("SrchOffersSpec", 0);
                            editor.putInt("SrchOffersType", 0);
                            editor.putInt("SrchOffersSort", 0);
                            editor.apply();
                            ScrollOffers.fullScroll(ScrollView.FOCUS_UP);

                            // The standard full-reload reset before starting a fresh LoadOffers.
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            CheckLoadOffers = false;
                            OffersPageCont.removeAllViews();
                            new LoadOffers().execute();
                        } else {
                            // Builds a centred nothing-found message in place of the list.
                            final LinearLayout LoadError = new LinearLayout(getActivity());
                            LoadError.setOrientation(LinearLayout.HORIZONTAL);
                            LoadError.setGravity(Gravity.LEFT);

                            LinearLayout LoadErrorLay = new LinearLayout(getActivity());
                            LoadErrorLay.setOrientation(LinearLayout.HORIZONTAL);
                            LoadErrorLay.setGravity(Gravity.CENTER_HORIZONTAL);

                            TextView LoadErrorText = new TextView(getActivity());
                            LoadErrorText.setTextColor(Color.parseColor("#95a8ac"));
                            LoadErrorText.setTextSize(15);
                            LoadErrorText.setGravity(Gravity.CENTER_HORIZONTAL);
                            LoadErrorText.setText("Ничего не найдено!");

                            LoadErrorLay.addView(LoadErrorText);
                            LoadError.addView(LoadErrorLay);

                            OffersPageCont.addView(LoadError);
                            OffersPageCont.removeView(LoadProgress);

                            ViewGroup.LayoutParams LoadErrorParams = LoadError.getLayoutParams();
                            LoadErrorParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            LoadError.setLayoutParams(LoadErrorParams);
                            ViewGroup.MarginLayoutParams LoadErrorMargin = (ViewGroup.MarginLayoutParams) LoadError.getLayoutParams();
                            int TopMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            LoadErrorMargin.setMargins(0, TopMarginpix, 0, TopMarginpix);
                            LoadError.setLayoutParams(LoadErrorMargin);

                            ViewGroup.LayoutParams LoadErrorLayParams = LoadErrorLay.getLayoutParams();
                            LoadErrorLayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            LoadErrorLay.setLayoutParams(LoadErrorLayParams);
                            ViewGroup.MarginLayoutParams LoadErrorLayMargin = (ViewGroup.MarginLayoutParams) LoadErrorLay.getLayoutParams();
                            int TxtMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                            LoadErrorLayMargin.setMargins(0, TxtMarginpix, 0, TxtMarginpix);
                            LoadErrorLay.setLayoutParams(LoadErrorLayMargin);

                            // CheckLoadOffers is set true, but HaveMorePost stays false, so
                            // scrolling starts no page load.
                            CheckLoadOffers = true;
                        }
                    } else if (resultString.equals("2")) {
                        // "2": the hosting activity is finished and restarted with its own intent,
                        // as in the scroll task.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    } else {
                        try {
                            JSONObject arr = new JSONObject(resultString);
                            int ArrLenght = arr.length();
                            // Full counter reset: avatar ids restart at 0 and the page number at 1
                            // for a fresh first page.
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];
                            PostsPageNow = 1;

                            // 31 entries mean more pages: only 30 rows are built and scroll
                            // loading is enabled.
                            if (ArrLenght == 31) {
                                ArrLenght = 30;
                                HaveMorePost = true;
                            }

                            final LinearLayout NewsLine = new LinearLayout(getActivity());
                            NewsLine.setOrientation(LinearLayout.VERTICAL);

                            for (int x = 0; x < ArrLenght; x++) {
                                // Each "Offer" plus index value is a JSON string parsed again into
                                // the row's fields.
                                JSONObject NewsObj = new JSONObject(arr.getString("Offer" + x));

                                final int SelectOfferID = NewsObj.getInt("OfferID");
                                String OfferUserName = NewsObj.getString("UserName");
                                String OfferName = NewsObj.getString("OfferName");
                                String UserPhoto = NewsObj.getString("UserPhoto");
                                final int SelOfferUserID = NewsObj.getInt("OfferUserID");
                                int OfferUserType = NewsObj.getInt("UserType");
                                int OfferCity = NewsObj.getInt("OfferCity");
                                String OfferDate = NewsObj.getString("OfferDate");

                                LinearLayout NewsElementLine = new LinearLayout(getActivity());
                                NewsElementLine.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                NewsElementLine.setOrientation(LinearLayout.HORIZONTAL);

                                LinearLayout NewsElement = new LinearLayout(getActivity());
                                NewsElement.setBackgroundColor(Color.rgb(255,255,255));
                                NewsElement.setOrientation(LinearLayout.HORIZONTAL);
                                NewsElement.setGravity(Gravity.TOP);
                                // The tap opens FullOffer with the offer id and owner id captured
                                // for this row.
                                NewsElement.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent OpenMyIntent = new Intent(getActivity(), FullOffer.class);
                                        OpenMyIntent.putExtra("SelectOffer", SelectOfferID);
                                        OpenMyIntent.putExtra("OfferUserID", SelOfferUserID);
                                        startActivity(OpenMyIntent);
                                    }
                                });

                                LinearLayout NewsElementLay = new LinearLayout(getActivity());
                                NewsElementLay.setOrientation(LinearLayout.VERTICAL);

                                TextView ServiceNameText = new TextView(getActivity());
                                ServiceNameText.setTextColor(Color.parseColor("#206fae"));
                                ServiceNameText.setTextSize(15);
                                ServiceNameText.setText(OfferName);

                                TextView UserNameText = new TextView(getActivity());
                                UserNameText.setTextSize(12);
                                UserNameText.setTextColor(Color.parseColor("#515151"));
                                if (OfferUserType == 2) {
                                    UserNameText.setText("Мастер: " + OfferUserName);
                                } else {
                                    UserNameText.setText("Сервис: " + OfferUserName);
                                }


                                TextView OfferInfoText = new TextView(getActivity());
                                OfferInfoText.setTextColor(Color.parseColor("#a2a2a2"));
                                OfferInfoText.setTextSize(12);
                                String InfoText = "";
                                // End-date sorts (positions 2 and 3) show "until" or "always"; the
                                // city uses the +1 shift into CityNamesOffers.
                                if (OffersSort > 1) {
                                    if (OfferDate.equals("0")) {
                                        InfoText = "всегда, " + CityNamesOffers.get(OfferCity + 1);
                                    } else {
                                        InfoText = "до: " + OfferDate + ", " + CityNamesOffers.get(OfferCity + 1);
                                    }
                                } else {
                                    InfoText = OfferDate + ", " + CityNamesOffers.get(OfferCity + 1);
                                }
                                // Cut to 33 characters plus "..", so the info line never exceeds
                                // 35 characters.
                                if (InfoText.length() > 35) {
                                    InfoText = InfoText.substring(0, 33);
                                    InfoText = InfoText + "..";
                                }
                                OfferInfoText.setText(InfoText);

                                final ImageView NewsImage = new ImageView(getActivity());
                                // Here the id equals the slot, since both counters start at 0 for
                                // this first page.
                                NewsImage.setId(selNumPostLoad);
                                ArrIDPost[selNumPostLoad] = NewsImage.getId();
                                if (UserPhoto.equals("")) {
                                    ArrPostContLoad[selNumPostLoad] = "0";
                                } else {
                                    ArrPostContLoad[selNumPostLoad] = UserPhoto;
                                }

                                selNumPostLoad++;
                                MaxselNumLoad++;

                                NewsElement.addView(NewsImage);
                                NewsElementLay.addView(ServiceNameText);
                                NewsElementLay.addView(UserNameText);
                                NewsElementLay.addView(OfferInfoText);
                                NewsElement.addView(NewsElementLay);

                                NewsElementLine.addView(NewsElement);
                                NewsLine.addView(NewsElementLine);

                                ViewGroup.LayoutParams NewsElementLineParams = NewsElementLine.getLayoutParams();
                                NewsElementLineParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                NewsElementLine.setLayoutParams(NewsElementLineParams);
                                ViewGroup.MarginLayoutParams NewsElementLineMargin = (ViewGroup.MarginLayoutParams) NewsElementLine.getLayoutParams();
                                int NewsElemMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                int NewsElemTopMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                // Bottom margin only on the last row when no further page exists.
                                if (!HaveMorePost && x + 1 == ArrLenght) {
                                    NewsElementLineMargin.setMargins(0, NewsElemMarginpix, 0, NewsElemMarginpix);
                                } else {
                                    NewsElementLineMargin.setMargins(0, NewsElemMarginpix, 0, 0);
                                }
                                NewsElementLine.setLayoutParams(NewsElementLineMargin);

                                ViewGroup.LayoutParams NewsElementParams = NewsElement.getLayoutParams();
                                NewsElementParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                NewsElement.setLayoutParams(NewsElementParams);

                                ViewGroup.LayoutParams NewsImgParams = NewsImage.getLayoutParams();
                                NewsImgParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                NewsImgParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                NewsImage.setLayoutParams(NewsImgParams);
                                ViewGroup.MarginLayoutParams NewsImgMargin = (ViewGroup.MarginLayoutParams) NewsImage.getLayoutParams();
                                int LeftMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                NewsImgMargin.setMargins(LeftMarginpix, LeftMarginpix, 0, LeftMarginpix);
                                NewsImage.setLayoutParams(NewsImgMargin);

                                ViewGroup.LayoutParams NewsElementLayParams = NewsElementLay.getLayoutParams();
                                NewsElementLayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                NewsElementLay.setLayoutParams(NewsElementLayParams);
                                ViewGroup.MarginLayoutParams NewsElementLayMargin = (ViewGroup.MarginLayoutParams) ServiceNameText.getLayoutParams();
                                int NewsMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                int NewsSideMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                NewsElementLayMargin.setMargins(NewsSideMarginpix, NewsMarginpix, NewsSideMarginpix, 0);
                                ServiceNameText.setLayoutParams(NewsElementLayMargin);

                                ViewGroup.MarginLayoutParams UserNameTextMargin = (ViewGroup.MarginLayoutParams) UserNameText.getLayoutParams();
                                int TextMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                UserNameTextMargin.setMargins(TextMarginpix, TextMarginpix / 2, TextMarginpix, 0);
                                UserNameText.setLayoutParams(UserNameTextMargin);

                                ViewGroup.MarginLayoutParams OfferInfoTextMargin = (ViewGroup.MarginLayoutParams) OfferInfoText.getLayoutParams();
                                int InfoTextMarginpix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                OfferInfoTextMargin.setMargins(InfoTextMarginpix, InfoTextMarginpix / 2, InfoTextMarginpix, InfoTextMarginpix);
                                OfferInfoText.setLayoutParams(OfferInfoTextMargin);
                            }
                            // Enables scroll loading, attaches the rows, removes the spinner and
                            // queues avatar binding for after the rows are in the tree.
                            CheckLoadOffers = true;
                            OffersPageCont.addView(NewsLine);
                            OffersPageCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                        } catch (JSONException e) {
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    "Ошибка системы!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } else {
                    // A null or "0" reply removes the spinner and shows an error; HaveMorePost
                    // stays as the caller left it, false after a reset, so no scroll loads follow.
                    OffersPageCont.removeView(LoadProgress);
                    CheckLoadOffers = true;
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
        /**
         * Binds every avatar from slot 0 to MaxselNumLoad, since after a first-page load the
         * arrays hold only this page.
         */
        Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (MaxselNumLoad > 0) {
                            for (int i = 0; i < MaxselNumLoad; i++) {
                                final ImageView OfferAvatar = rootView.findViewById(ArrIDPost[i]);
                                if (OfferAvatar != null) {
                                    if (ArrPostContLoad[i].equals("0")) {
                                        OfferAvatar.setBackgroundResource(R.drawable.nophotosmall);
                                    } else {
                                        Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(OfferAvatar);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        };
    }
}
