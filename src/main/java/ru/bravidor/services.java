/*
 * Shows a paged, filterable list of service cards fetched from a server, inside a fragment with a
 * scroll view. onCreateView either starts LoadServicesList for the first page or, when offline,
 * shows a refresh control. A scroll listener then starts ScrollLoadServices for each further page.
 * The two options-menu dialogs save filters into the "UserInfo" preferences, clear the shared
 * paging fields and the list container, and reload from page one. Both tasks read the filters on
 * the UI thread and POST them in the background. They then build one card per JSON entry and post
 * a handler message that fills each card's photo, using view ids kept in ArrIDPost and file names
 * kept in ArrPostContLoad.
 */
package ru.bravidor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are paging state shared by the dialogs, the scroll listener and both tasks.
 * Every reload sets them back the same way before a new LoadServicesList runs: scroll to top,
 * clear flags and counters, drop the arrays, empty the container.
 */
public class services extends Fragment {

    /**
     * Name of the preferences file that holds both the signed-in user data (UserID, UserPass,
     * UserCity) and the saved search filters (SrchServCity, SrchServSpec, SrchServType,
     * SrchServSort, SrchServText, OldSrchServCity) read by both tasks.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    private SharedPreferences uInfo;
    /**
     * Read from "UserID" with default 0. A value above 0 is treated as signed in, which hides the
     * add button and lets the city fallback use UserCity.
     */
    int MyUserID;
    ScrollView ScrollServices;
    LinearLayout ServicesPageCont;
    /**
     * Set only when a page reply has 31 entries. The scroll listener loads another page only while
     * this is true, and ScrollLoadServices clears it before each request, so a reply with 30 or
     * fewer entries ends paging.
     */
    boolean HaveMorePost = false;
    /**
     * Page number sent as pagenum by ScrollLoadServices, which increments it before sending, so
     * the first scroll load asks for page 2.
     */
    int PostsPageNow = 1;
    /**
     * Running count of cards shown across all pages. ScrollLoadServices uses it as the next photo
     * view id, and both handlers use it as the end of their photo loop.
     */
    int MaxselNumLoad = 0;
    /**
     * Number of cards in the page being built, which is also the next free slot in ArrPostContLoad
     * and ArrIDPost. Reset to 0 at the start of every page.
     */
    int selNumPostLoad = 0;
    /**
     * Per page, the photo file name of each card in card order, or "0" when the card has no photo,
     * which the handler turns into the placeholder drawable.
     */
    String [] ArrPostContLoad;
    /**
     * Per page, the view id given to each card's photo ImageView, in the same order as
     * ArrPostContLoad, so the handler can find the view again after the cards are attached.
     */
    int [] ArrIDPost;
    /**
     * Keeps the scroll listener from starting a page load while a load is running or before page
     * one is handled. It is cleared by every reset and set true once a reply has been handled.
     */
    Boolean CheckLoadPageInfo = false;
    View rootView;
    /**
     * Choices for the location spinner and the lookup table for card cities. Entry 0 is the 50 km
     * nearby choice, entry 1 is the whole-country choice, and main.CityNames follows from entry 2.
     */
    List<String> CityNames;

    /**
     * Request code passed to requestPermissions in getLastKnownLocation.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    /**
     * Inflates the layout, wires the add button, starts the first load or shows the offline
     * refresh control, and registers the scroll listener before returning the inflated root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.services, container, false);

        // The two fixed entries must stay first. Saved SrchServCity values 0 and 1, the UserCity +
        // 1 fallback and the ServCity + 1 card lookup all rely on main.CityNames starting at
        // position 2.
        CityNames = new ArrayList<>();
        CityNames.add("Вблизи 50 км.");
        CityNames.add("Вся Россия");
        CityNames.addAll(main.CityNames);

        // Needed so that onCreateOptionsMenu below is called and the filter and search items
        // appear.
        setHasOptionsMenu(true);

        ServicesPageCont = (LinearLayout) rootView.findViewById(R.id.ServicesPageCont);
        ServicesPageCont.setGravity(Gravity.CENTER_HORIZONTAL);


        ScrollServices = (ScrollView) rootView.findViewById(R.id.ScrollServices);

        // The same preferences object is read again in each dialog and task so that they always
        // see the latest saved values.
        uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        MyUserID = uInfo.getInt("UserID", 0);

        FloatingActionButton addnewservice = (FloatingActionButton) rootView.findViewById(R.id.addnewservice);

        // Signed-in users (UserID above 0) get no add button. For guests the button stays visible
        // and opens the sign-in screen instead.
        if(MyUserID > 0){
            addnewservice.hide();
        }else{
            addnewservice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent OpenSignIn = new Intent(getActivity(), signin.class);
                    startActivity(OpenSignIn);
                }
            });
        }


        // Offline at start: no request is made. A spinning ProgressBar and a text line act
        // together as a refresh button, and a toast reports the missing connection.
        if(!isOnline()) {
            ProgressBar RefreshService = new ProgressBar(getActivity());
            RefreshService.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The connection is checked again at tap time. While still offline only the
                    // toast is shown and the placeholders stay in place.
                    if(!isOnline()){
                        Toast.makeText(getActivity().getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{
                        // Reset used before every reload. It scrolls to the top, clears the paging
                        // state so the scroll listener stays idle, and removes every child of the
                        // container, including these placeholders. Then it starts page one again.
                        ScrollServices.fullScroll(View.FOCUS_UP);
                        HaveMorePost = false;
                        PostsPageNow = 1;
                        MaxselNumLoad = 0;
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        CheckLoadPageInfo = false;
                        ServicesPageCont.removeAllViews();
                        new LoadServicesList().execute();
                    }
                }
            });

            TextView RefreshServiceText = new TextView(getActivity());
            RefreshServiceText.setTextColor(Color.parseColor("#206fae"));
            RefreshServiceText.setGravity(Gravity.CENTER_HORIZONTAL);
            RefreshServiceText.setText("Обновить страницу");
            RefreshServiceText.setTextSize(14);
            // Same handler as the ProgressBar, so either view can be tapped to retry.
            RefreshServiceText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getActivity().getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{
                        ScrollServices.fullScroll(View.FOCUS_UP);
                        HaveMorePost = false;
                        PostsPageNow = 1;
                        MaxselNumLoad = 0;
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        CheckLoadPageInfo = false;
                        ServicesPageCont.removeAllViews();
                        new LoadServicesList().execute();
                    }
                }
            });

            // Both views must be added before the sizing below, because layout params only exist
            // once a view has a parent.
            ServicesPageCont.addView(RefreshService);
            ServicesPageCont.addView(RefreshServiceText);

            // The bar becomes a 30 dp square with 20 dp of space above it. The cast to
            // MarginLayoutParams holds because the parent is a LinearLayout.
            ViewGroup.LayoutParams params = RefreshService.getLayoutParams();
            params.width = params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            RefreshService.setLayoutParams(params);
            ViewGroup.MarginLayoutParams MarginParSV6=(ViewGroup.MarginLayoutParams) RefreshService.getLayoutParams();
            int MarginSV6TopBot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MarginParSV6.setMargins(0, MarginSV6TopBot, 0, 0);
            RefreshService.setLayoutParams(MarginParSV6);

            // The text sits half that spacing (10 dp) below the bar and keeps a full 20 dp below
            // itself.
            ViewGroup.MarginLayoutParams MarginParSV7=(ViewGroup.MarginLayoutParams) RefreshServiceText.getLayoutParams();
            MarginParSV7.setMargins(0, MarginSV6TopBot/2, 0, MarginSV6TopBot);
            RefreshServiceText.setLayoutParams(MarginParSV7);


            Toast.makeText(getActivity().getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        }else{
            // Online at start: page one loads at once and shows its own progress bar.
            new LoadServicesList().execute();
        }


        // Infinite scroll. This fires on every scroll change, so the cheap flag checks come first,
        // and a load starts only when more pages exist, the last reply is handled and the device
        // is online.
        ScrollServices.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (HaveMorePost && CheckLoadPageInfo && isOnline()) {
                            // These are the same views as ScrollServices and ServicesPageCont,
                            // looked up again through rootView.
                            ScrollView CheckScroll = (ScrollView) rootView.findViewById(R.id.ScrollServices);
                            LinearLayout ServicesPageContScroll = (LinearLayout) rootView.findViewById(R.id.ServicesPageCont);
                            // Measures the distance from the bottom of the content to the bottom
                            // of the visible area. For example, a content bottom of 2000 px, a
                            // view height of 800 px and a scroll of 1200 px give diff 0, so the
                            // next page is requested.
                            int scrollY = CheckScroll.getScrollY();
                            int h = CheckScroll.getHeight();
                            int diff = (ServicesPageContScroll.getBottom() - (h + scrollY));
                            // scrollY above 10 keeps a list shorter than the screen, whose diff is
                            // already negative at scroll 0, from loading at once. The flag is
                            // cleared before the task starts, so the scroll events that follow
                            // cannot start a second task.
                            if (diff <= 0 && scrollY > 10)
                            {
                                CheckLoadPageInfo = false;
                                new ScrollLoadServices().execute();
                            }
                        }
                    }
                });

        return rootView;
    }

    /**
     * Returns true only when the fragment is attached and an active network is connected or
     * connecting. A detached fragment or no active network gives false.
     */
    public boolean isOnline(){
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which the check below
            // treats as offline.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.searchservices, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.servicesparam)
        {

            // Filter dialog with four spinners whose positions map straight to saved ints.
            // SrchServCity indexes CityNames, and the other three index the lists built here.
            AlertDialog.Builder DialogServicesSearchParam = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            DialogServicesSearchParam.setTitle("Параметры");

            LinearLayout DialServicesSearchParam = new LinearLayout(getActivity());
            DialServicesSearchParam.setOrientation(LinearLayout.VERTICAL);
            DialServicesSearchParam.setFocusable(true);
            DialServicesSearchParam.setFocusableInTouchMode(true);

            // Read again each time the dialog opens, so the spinners show the latest filters,
            // including a city that a task's fallback has written.
            uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            final Spinner WorkCity = new Spinner(getActivity());
            WorkCity.setBackgroundResource(R.drawable.borderspinner);
            ArrayAdapter<String> SpinCity = new ArrayAdapter<>(getActivity(), R.layout.spinner, CityNames);
            SpinCity.setDropDownViewResource(R.layout.spinneropen);
            WorkCity.setAdapter(SpinCity);
            // A position is restored only when it is above 0, since 0 is already the spinner's
            // default selection.
            if(uInfo.getInt("SrchServCity", 0) > 0) {
                WorkCity.setSelection(uInfo.getInt("SrchServCity", 0));
            }

            final Spinner WorkSpec = new Spinner(getActivity());
            WorkSpec.setBackgroundResource(R.drawable.borderspinner);
            // The selected position is sent to the server as servspec, so the list order matters
            // and position 0 means every specialization.
            List<String> SpecNames = new ArrayList<>();
            SpecNames.add("Все специализации");
            SpecNames.add("Бытовая техника и электроника");
            SpecNames.add("Сантехника");
            SpecNames.add("Транспорт");
            ArrayAdapter<String> SpinSpec = new ArrayAdapter<>(getActivity(), R.layout.spinner, SpecNames);
            SpinSpec.setDropDownViewResource(R.layout.spinneropen);
            WorkSpec.setAdapter(SpinSpec);
            if(uInfo.getInt("SrchServSpec", 0) > 0) {
                WorkSpec.setSelection(uInfo.getInt("SrchServSpec", 0));
            }

            final Spinner WorkType = new Spinner(getActivity());
            WorkType.setBackgroundResource(R.drawable.borderspinner);
            // The position is sent as servtype, and 0 means every type.
            List<String> TypeNames = new ArrayList<>();
            TypeNames.add("Все");
            TypeNames.add("Мастера");
            TypeNames.add("Сервисы");
            ArrayAdapter<String> SpinType = new ArrayAdapter<>(getActivity(), R.layout.spinner, TypeNames);
            SpinType.setDropDownViewResource(R.layout.spinneropen);
            WorkType.setAdapter(SpinType);
            if(uInfo.getInt("SrchServType", 0) > 0) {
                WorkType.setSelection(uInfo.getInt("SrchServType", 0));
            }

            final Spinner WorkSort = new Spinner(getActivity());
            WorkSort.setBackgroundResource(R.drawable.borderspinner);
            // The position is sent as servsort. The first entry, rating best-first, is 0 and is
            // therefore the default.
            List<String> SortNames = new ArrayList<>();
            SortNames.add("по рейтингу: хорошие");
            SortNames.add("по рейтингу: плохие");
            SortNames.add("по дате: новые");
            SortNames.add("по дате: старые");
            ArrayAdapter<String> SpinSort = new ArrayAdapter<>(getActivity(), R.layout.spinner, SortNames);
            SpinSort.setDropDownViewResource(R.layout.spinneropen);
            WorkSort.setAdapter(SpinSort);
            if(uInfo.getInt("SrchServSort", 0) > 0) {
                WorkSort.setSelection(uInfo.getInt("SrchServSort", 0));
            }

            TextView tccity = new TextView(getActivity());
            tccity.setTextColor(Color.parseColor("#95a8ac"));
            tccity.setTextSize(14);
            tccity.setGravity(Gravity.LEFT);
            tccity.setText("Местоположение:");

            TextView tcspec = new TextView(getActivity());
            tcspec.setTextColor(Color.parseColor("#95a8ac"));
            tcspec.setTextSize(14);
            tcspec.setGravity(Gravity.LEFT);
            tcspec.setText("Специализация:");

            TextView tctype = new TextView(getActivity());
            tctype.setTextColor(Color.parseColor("#95a8ac"));
            tctype.setTextSize(14);
            tctype.setGravity(Gravity.LEFT);
            tctype.setText("Тип:");

            TextView tctsort = new TextView(getActivity());
            tctsort.setTextColor(Color.parseColor("#95a8ac"));
            tctsort.setTextSize(14);
            tctsort.setGravity(Gravity.LEFT);
            tctsort.setText("Сортировка:");

            // Each filter gets a grey label directly above its spinner, in the order city,
            // specialization, type, sort.
            DialServicesSearchParam.addView(tccity);
            DialServicesSearchParam.addView(WorkCity);
            DialServicesSearchParam.addView(tcspec);
            DialServicesSearchParam.addView(WorkSpec);
            DialServicesSearchParam.addView(tctype);
            DialServicesSearchParam.addView(WorkType);
            DialServicesSearchParam.addView(tctsort);
            DialServicesSearchParam.addView(WorkSort);

            DialogServicesSearchParam.setView(DialServicesSearchParam);

            // Spinners get 10 dp side and 5 dp top margins, and labels get 15 dp on the sides and
            // on top. This way each label sits further from the spinner above it than from its own
            // spinner.
            int SideOutCPP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int SideInCPP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            int TopOutCPP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int TopInCPP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            // Margin params exist here only because every view was added to the LinearLayout
            // above. Moving these lines before the addView calls would give null params.
            ViewGroup.MarginLayoutParams MarginParCPP4=(ViewGroup.MarginLayoutParams) WorkCity.getLayoutParams();
            MarginParCPP4.setMargins(SideOutCPP, TopOutCPP, SideOutCPP, 0);
            WorkCity.setLayoutParams(MarginParCPP4);

            ViewGroup.MarginLayoutParams MarginParCPP5=(ViewGroup.MarginLayoutParams) WorkSpec.getLayoutParams();
            MarginParCPP5.setMargins(SideOutCPP, TopOutCPP, SideOutCPP, 0);
            WorkSpec.setLayoutParams(MarginParCPP5);

            ViewGroup.MarginLayoutParams MarginParCPP6=(ViewGroup.MarginLayoutParams) WorkType.getLayoutParams();
            MarginParCPP6.setMargins(SideOutCPP, TopOutCPP, SideOutCPP, 0);
            WorkType.setLayoutParams(MarginParCPP6);

            ViewGroup.MarginLayoutParams MarginParCPP7=(ViewGroup.MarginLayoutParams) WorkSort.getLayoutParams();
            MarginParCPP7.setMargins(SideOutCPP, TopOutCPP, SideOutCPP, 0);
            WorkSort.setLayoutParams(MarginParCPP7);

            ViewGroup.MarginLayoutParams MarginParCPP1=(ViewGroup.MarginLayoutParams) tccity.getLayoutParams();
            MarginParCPP1.setMargins(SideInCPP, TopInCPP, SideInCPP, 0);
            tccity.setLayoutParams(MarginParCPP1);

            ViewGroup.MarginLayoutParams MarginParCPP2=(ViewGroup.MarginLayoutParams) tcspec.getLayoutParams();
            MarginParCPP2.setMargins(SideInCPP, TopInCPP, SideInCPP, 0);
            tcspec.setLayoutParams(MarginParCPP2);

            ViewGroup.MarginLayoutParams MarginParCPP3=(ViewGroup.MarginLayoutParams) tctype.getLayoutParams();
            MarginParCPP3.setMargins(SideInCPP, TopInCPP, SideInCPP, 0);
            tctype.setLayoutParams(MarginParCPP3);

            ViewGroup.MarginLayoutParams MarginParCPP8=(ViewGroup.MarginLayoutParams) tctsort.getLayoutParams();
            MarginParCPP8.setMargins(SideInCPP, TopInCPP, SideInCPP, 0);
            tctsort.setLayoutParams(MarginParCPP8);

            // Apply. When the city changes away from a specific city, that city is kept in
            // OldSrchServCity so a later load without a location fix can fall back to it. Only
            // values above 1 count, because 0 and 1 are the two fixed entries.
            DialogServicesSearchParam.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor SrchServ = uInfo.edit();

                    if(uInfo.getInt("SrchServCity", 0) != WorkCity.getSelectedItemPosition() && uInfo.getInt("SrchServCity", 0) > 1){
                        SrchServ.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                    }

                    // Stored as raw spinner positions. For example, choosing the third name in
                    // main.CityNames stores 4.
                    SrchServ.putInt("SrchServCity", WorkCity.getSelectedItemPosition());
                    SrchServ.putInt("SrchServSpec", WorkSpec.getSelectedItemPosition());
                    SrchServ.putInt("SrchServType", WorkType.getSelectedItemPosition());
                    SrchServ.putInt("SrchServSort", WorkSort.getSelectedItemPosition());
                    // apply() updates the in-memory preferences at once. The LoadServicesList
                    // started below therefore already reads the new values in its onPreExecute,
                    // even before the disk write finishes.
                    SrchServ.apply();

                    // Same reset as the offline refresh. It must come after the save so that the
                    // new task sends the new filters.
                    ScrollServices.fullScroll(View.FOCUS_UP);
                    HaveMorePost = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadPageInfo = false;
                    ServicesPageCont.removeAllViews();
                    new LoadServicesList().execute();

                }
            });

            // Reset. A specific current city is kept in OldSrchServCity, then all four filters go
            // back to 0, so the next load first tries a location fix.
            DialogServicesSearchParam.setNegativeButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor SrchServReset = uInfo.edit();

                    if(uInfo.getInt("SrchServCity", 0) > 1){
                        SrchServReset.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                    }

                    SrchServReset.putInt("SrchServCity", 0);
                    SrchServReset.putInt("SrchServSpec", 0);
                    SrchServReset.putInt("SrchServType", 0);
                    SrchServReset.putInt("SrchServSort", 0);
                    SrchServReset.apply();

                    ScrollServices.fullScroll(View.FOCUS_UP);
                    HaveMorePost = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadPageInfo = false;
                    ServicesPageCont.removeAllViews();
                    new LoadServicesList().execute();
                }
            });

            // Dismissing the dialog any other way saves nothing and does not reload.
            DialogServicesSearchParam.show();


        }else if (item.getItemId() == R.id.servicessearch)
        {
            // Text search dialog: a single-line field prefilled with the saved SrchServText.
            AlertDialog.Builder DialogCardsProfileSearchText = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            DialogCardsProfileSearchText.setTitle("Поиск");

            LinearLayout DialCardsProfileSearchText = new LinearLayout(getActivity());
            DialCardsProfileSearchText.setOrientation(LinearLayout.VERTICAL);
            DialCardsProfileSearchText.setFocusable(true);
            DialCardsProfileSearchText.setFocusableInTouchMode(true);

            uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

            final EditText SearchForm = new EditText(getActivity());
            SearchForm.setSingleLine(true);
            SearchForm.setHint("Поиск...");
            SearchForm.setBackgroundResource(R.drawable.borderform);
            // 8 dp padding on all sides inside the field. The field gets 10 dp side and 15 dp top
            // margins below.
            int padd = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            SearchForm.setPadding(padd, padd, padd, padd);
            SearchForm.setTextSize(15);
            SearchForm.setText(uInfo.getString("SrchServText",""));
            DialCardsProfileSearchText.addView(SearchForm);

            DialogCardsProfileSearchText.setView(DialCardsProfileSearchText);

            ViewGroup.MarginLayoutParams MarginParCPP1=(ViewGroup.MarginLayoutParams) SearchForm.getLayoutParams();
            int SideOutCPP2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int TopInCPP2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            MarginParCPP1.setMargins(SideOutCPP2, TopInCPP2, SideOutCPP2, 0);
            SearchForm.setLayoutParams(MarginParCPP1);

            DialogCardsProfileSearchText.setPositiveButton("Искать", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Fewer than three characters clears the search instead of saving it: "ab"
                    // stores "" while "abc" stores "abc". Spaces are counted because the text is
                    // not trimmed.
                    if(SearchForm.getText().toString().length() < 3) {
                        SharedPreferences.Editor SrchServText = uInfo.edit();
                        SrchServText.putString("SrchServText", "");
                        SrchServText.apply();
                    }else{
                        SharedPreferences.Editor SrchServText = uInfo.edit();
                        SrchServText.putString("SrchServText", SearchForm.getText().toString());
                        SrchServText.apply();
                    }

                    ScrollServices.fullScroll(View.FOCUS_UP);
                    HaveMorePost = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadPageInfo = false;
                    ServicesPageCont.removeAllViews();
                    new LoadServicesList().execute();
                }
            });

            // Reset clears only the text and keeps the four spinner filters.
            DialogCardsProfileSearchText.setNegativeButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor SrchServText = uInfo.edit();
                    SrchServText.putString("SrchServText", "");
                    SrchServText.apply();

                    ScrollServices.fullScroll(View.FOCUS_UP);
                    HaveMorePost = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadPageInfo = false;
                    ServicesPageCont.removeAllViews();
                    new LoadServicesList().execute();
                }
            });

            DialogCardsProfileSearchText.show();
        }
        return true;
    }

    /**
     * Loads one further page for infinite scroll. It shows a progress bar at the bottom, POSTs the
     * current filters plus pagenum to loadsrvs.php, appends the returned cards below the earlier
     * pages and then loads their photos. It runs only after page one is handled, which the scroll
     * listener ensures through HaveMorePost and CheckLoadPageInfo.
     */
    class ScrollLoadServices extends AsyncTask<Void, Void, Void> {
        /**
         * Raw reply body. It stays null when the request throws or the status is not 200.
         */
        String resultString = null;
        int ServicesCity = 0;
        int ServicesSpec = 0;
        int ServicesType = 0;
        int ServicesSort = 0;
        /**
         * Filled only when the location branch in onPreExecute finds a fix. Otherwise both are
         * sent as empty strings.
         */
        String MyLatNow = "";
        String MyLongNow = "";
        String SearchText;

        /**
         * Created when the task is built, so the fragment must be attached at that point. The same
         * instance is added in onPreExecute and removed in onPostExecute.
         */
        ProgressBar LoadProgress = new ProgressBar(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ServicesPageCont.addView(LoadProgress);
            // Cleared here so that no other scroll load can start before this reply decides
            // whether yet another page exists.
            HaveMorePost = false;
            // For example, after page one PostsPageNow is 1, so this request sends pagenum=2, and
            // the one after that sends 3.
            PostsPageNow = PostsPageNow + 1;

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.width = params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams MarginParSV=(ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int MarginSVTopBot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MarginParSV.setMargins(0, MarginSVTopBot, 0, MarginSVTopBot);
            LoadProgress.setLayoutParams(MarginParSV);

            // Scrolls to the end so the newly added progress bar is visible below the last card.
            ScrollServices.fullScroll(View.FOCUS_DOWN);

            uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            MyUserID = uInfo.getInt("UserID", 0);


            // A saved 0 means "nearby": the best last-known fix is sent with servcity 254. Without
            // a fix, the code tries OldSrchServCity, then the signed-in user's UserCity + 1, then
            // 255 with 1 saved. Every fallback saves its choice, so later loads skip the location
            // lookup until the filter is reset to 0.
            if(uInfo.getInt("SrchServCity", 0) == 0) {
                Location location = getLastKnownLocation();
                if (location != null) {
                    MyLatNow = Double.toString(location.getLatitude());
                    MyLongNow = Double.toString(location.getLongitude());

                    // Coordinates are sent as Double.toString output, for example "55.75", next to
                    // servcity 254.
                    ServicesCity = 254;
                } else {
                    // A remembered specific city becomes the current filter, so the spinner and
                    // later loads use it directly.
                    if(uInfo.getInt("OldSrchServCity", 0) > 1){
                        ServicesCity = uInfo.getInt("OldSrchServCity", 0);

                        SharedPreferences.Editor SrchCityServ = uInfo.edit();
                        SrchCityServ.putInt("SrchServCity", ServicesCity);
                        SrchCityServ.apply();
                    }else{
                        // For a signed-in user, UserCity is shifted by one to a CityNames
                        // position, the same offset that cards apply to ServCity. For example,
                        // UserCity 4 stores and sends 5.
                        if(uInfo.getInt("UserID", 0) > 0){
                            ServicesCity = uInfo.getInt("UserCity", 0) + 1;

                            SharedPreferences.Editor SrchUserCityServ = uInfo.edit();
                            SrchUserCityServ.putInt("SrchServCity", ServicesCity);
                            SrchUserCityServ.apply();
                        }else{
                            // A guest with no fix and no remembered city sends 255 but stores 1,
                            // which matches what the branch below sends for a saved 1.
                            ServicesCity = 255;
                            SharedPreferences.Editor SrchCommonCityServ = uInfo.edit();
                            SrchCommonCityServ.putInt("SrchServCity", 1);
                            SrchCommonCityServ.apply();
                        }
                    }
                }
            }else{
                // A saved 1 is sent as 255. Any value above 1 is a CityNames position and is sent
                // unchanged, for example a saved 5 sends servcity=5.
                if(uInfo.getInt("SrchServCity", 0) > 1) {
                    ServicesCity = uInfo.getInt("SrchServCity", 0);
                }else{
                    ServicesCity = 255;
                }
            }

            // These three are spinner positions, read here on the UI thread and sent unchanged.
            ServicesSpec = uInfo.getInt("SrchServSpec", 0);
            ServicesType = uInfo.getInt("SrchServType", 0);
            ServicesSort = uInfo.getInt("SrchServSort", 0);
            SearchText = uInfo.getString("SrchServText", "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits one second before the request. An interruption lands in the catch below
                // and leaves resultString null.
                TimeUnit.SECONDS.sleep(1);

                // Fetched again here to read UserPass, which is not captured in onPreExecute.
                uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                URL url = new URL(SettingsController.linkServer+"api/AndroidAPI/services/loadsrvs.php");
                // Form-encoded body. The password and search text go through URLEncoder, while
                // numbers and coordinates are sent as plain toString output. pagenum is what
                // separates this request from the first-page request.
                String query = "myid=" + MyUserID + "&mypass=" +
                        URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&ServPageType=1&servcity=" +
                        Integer.toString(ServicesCity) + "&servspec=" +
                        Integer.toString(ServicesSpec) + "&servtype=" +
                        Integer.toString(ServicesType) + "&servsort=" +
                        Integer.toString(ServicesSort) + "&mylatnow=" + this.MyLatNow + "&mylongnow=" + this.MyLongNow + "&searchtext=" + URLEncoder.encode(this.SearchText, "UTF-8") + "&pagenum=" + PostsPageNow;
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // POST with both output and input enabled, so the body can be written and the
                // reply read on the same connection.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", ""+Integer.toString(query.getBytes().length));
                // Writing to the output stream opens the connection, so the explicit connect()
                // that follows has no further effect.
                urlConnection.getOutputStream().write(query.getBytes("UTF-8"));
                urlConnection.connect();
                // Only a 200 reply is read. Any other status leaves resultString null, which
                // onPostExecute treats like an empty reply.
                int responseCode = urlConnection.getResponseCode();
                final int bufferSize = 8 * 1024;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    // Reads in 8 KB chunks until end of stream and decodes the whole body as UTF-8
                    // at once, so a character split across two chunks still decodes correctly.
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byte[] data = byteArrayOutputStream.toByteArray();
                    resultString = new String (data, "UTF-8");
                    inputStream.close();
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused){
            super.onPostExecute(unused);

            if (getActivity() != null) {
                if(resultString != null){
                    if(resultString.equals("0")){
                        ServicesPageCont.removeView(LoadProgress);
                    }else if(resultString.equals("1")){
                        ServicesPageCont.removeView(LoadProgress);
                    }else{
                        if(resultString.equals("2")){
                            // Restarts the hosting activity by finishing it and starting its own
                            // intent again.
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        }else{
                            try {
                                JSONObject LoadServices = new JSONObject(resultString);
                                // The number of top-level keys is taken as the number of entries
                                // in the reply.
                                int ServiceCount = LoadServices.length();

                                // This page's entries start at slot 0 of fresh arrays, while
                                // MaxselNumLoad keeps counting. Ids therefore stay unique across
                                // pages, and slot k maps to id MaxselNumLoad - selNumPostLoad + k.
                                selNumPostLoad = 0;
                                ArrPostContLoad = null;
                                ArrIDPost = null;

                                // 60 slots each, more than the at most 30 cards a page fills.
                                ArrPostContLoad = new String[60];
                                ArrIDPost = new int[60];

                                // A reply of 31 entries is read as 30 cards plus a sign that
                                // another page exists. So only 30 are built and HaveMorePost is
                                // set; 30 or fewer entries leave it false.
                                if(ServiceCount == 31){
                                    ServiceCount = 30;
                                    HaveMorePost = true;
                                }

                                // All of this page's cards go into one vertical layout, which is
                                // attached to the container in a single step after the loop.
                                LinearLayout ServicesScroll = new LinearLayout(getActivity());
                                ServicesScroll.setOrientation(LinearLayout.VERTICAL);

                                for (int i = 0; i < ServiceCount; i++) {
                                    // Entries are keyed "Service0", "Service1" and so on, and each
                                    // value is itself a JSON string that is parsed again. A
                                    // missing key or field throws JSONException and abandons the
                                    // whole page.
                                    JSONObject UserServicesList = new JSONObject(LoadServices.getString("Service"+i));
                                    final int SelectServiceID = UserServicesList.getInt("ServID");
                                    String ServiceName = UserServicesList.getString("ServName");
                                    final String SelectServiceNick = UserServicesList.getString("ServNick");
                                    String ServicePhotoNow = UserServicesList.getString("ServPhoto");

                                    int ServicePhotoAlready = 0;

                                    // ServPhotoID may be absent or the literal "null". Both leave
                                    // ServicePhotoAlready at 0, which marks the card as having no
                                    // photo.
                                    if(UserServicesList.has("ServPhotoID")){
                                        if(UserServicesList.getString("ServPhotoID") != null && !UserServicesList.getString("ServPhotoID").equals("null")){
                                            ServicePhotoAlready = UserServicesList.getInt("ServPhotoID");
                                        }
                                    }

                                    // Shifted by one to a CityNames position. For example,
                                    // ServCity 3 reads entry 4, which is main.CityNames entry 2
                                    // after the two fixed entries.
                                    int ServiceCity = UserServicesList.getInt("ServCity") + 1;
                                    String ServiceAdress = UserServicesList.getString("ServAdress");
                                    int ServiceType = UserServicesList.getInt("ServType");
                                    int ServiceFeedGood = UserServicesList.getInt("GoodFeedbacks");
                                    int ServiceFeedBad = UserServicesList.getInt("BadFeedbacks");

                                    LinearLayout ServicesCardBlock = new LinearLayout(getActivity());
                                    ServicesCardBlock.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                    ServicesCardBlock.setOrientation(LinearLayout.HORIZONTAL);

                                    LinearLayout ServicesCardContainer = new LinearLayout(getActivity());
                                    ServicesCardContainer.setBackgroundColor(Color.rgb(255, 255, 255));
                                    ServicesCardContainer.setOrientation(LinearLayout.HORIZONTAL);
                                    // Tapping a card opens the profile screen with the card's
                                    // ServID as SelectUser and its ServNick as SelectUserNick.
                                    // Both are captured as final locals per card, so each listener
                                    // keeps its own values.
                                    ServicesCardContainer.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent UserByCards = new Intent(getActivity(), profile.class);
                                            UserByCards.putExtra("SelectUser", SelectServiceID);
                                            UserByCards.putExtra("SelectUserNick", SelectServiceNick);
                                            startActivity(UserByCards);
                                        }
                                    });

                                    LinearLayout ServiceItem = new LinearLayout(getActivity());
                                    ServiceItem.setOrientation(LinearLayout.VERTICAL);

                                    TextView ServiceItemName = new TextView(getActivity());
                                    ServiceItemName.setTextColor(Color.parseColor("#206fae"));
                                    ServiceItemName.setTextSize(15);
                                    ServiceItemName.setText(ServiceName);

                                    LinearLayout ServiceItemMainRat = new LinearLayout(getActivity());
                                    ServiceItemMainRat.setOrientation(LinearLayout.HORIZONTAL);
                                    ServiceItemMainRat.setGravity(Gravity.CENTER_VERTICAL);

                                    ImageView ServiceMainStar = new ImageView(getActivity());
                                    ServiceMainStar.setImageResource(R.drawable.star);

                                    TextView ServiceRating = new TextView(getActivity());
                                    ServiceRating.setTextSize(12);
                                    ServiceRating.setTextColor(Color.parseColor("#515151"));
                                    ServiceRating.setGravity(Gravity.CENTER_VERTICAL);

                                    // The shown rating is good minus bad feedback: 12 good and 5
                                    // bad show 7 in green, 0 shows grey and negatives show red.
                                    // ServType 1, 2 and 3 choose the label, and any other type
                                    // shows only the number.
                                    int SumFeedServ = ServiceFeedGood - ServiceFeedBad;
                                    String StatusServiceText = "";

                                    if(ServiceType == 1){
                                        StatusServiceText = "Рейтинг пользователя: ";
                                    }else if(ServiceType == 2){
                                        StatusServiceText = "Рейтинг мастера: ";
                                    }else if(ServiceType == 3){
                                        StatusServiceText = "Рейтинг сервиса: ";
                                    }

                                    if (SumFeedServ > 0){
                                        ServiceRating.setTextColor(Color.parseColor("#249524"));
                                    }else if(SumFeedServ < 0){
                                        ServiceRating.setTextColor(Color.parseColor("#942c2c"));
                                    }else{
                                        ServiceRating.setTextColor(Color.parseColor("#7b7b7b"));
                                    }

                                    ServiceRating.setText(StatusServiceText +""+ SumFeedServ);

                                    TextView ServiceLocation = new TextView(getActivity());
                                    ServiceLocation.setTextColor(Color.parseColor("#8f8f8f"));
                                    ServiceLocation.setTextSize(12);
                                    // City plus address is capped at 35 characters. Anything
                                    // longer keeps the first 33 and adds "..", so a 50-character
                                    // string becomes 33 + 2 = 35.
                                    String ServiceInfo = CityNames.get(ServiceCity) + ", " + ServiceAdress;

                                    if(ServiceInfo.length() > 35){
                                        ServiceInfo = ServiceInfo.substring(0, 33);
                                        ServiceInfo = ServiceInfo + "..";
                                    }

                                    ServiceLocation.setText(ServiceInfo);

                                    ImageView ServicePhoto = new ImageView(getActivity());
                                    // Ids continue from the cards of earlier pages, while the slot
                                    // index restarts at 0. For example, a second page of 30 cards
                                    // gets ids 30 to 59 in slots 0 to 29.
                                    ServicePhoto.setId(MaxselNumLoad);
                                    ArrIDPost[selNumPostLoad] = ServicePhoto.getId();

                                    // "0" tells the handler to use the placeholder drawable
                                    // instead of downloading, so any card without a valid photo id
                                    // gets no request.
                                    if(ServicePhotoAlready == 0) {
                                        ArrPostContLoad[selNumPostLoad] = "0";
                                    }else{
                                        ArrPostContLoad[selNumPostLoad] = ServicePhotoNow;
                                    }

                                    selNumPostLoad = selNumPostLoad + 1;
                                    MaxselNumLoad = MaxselNumLoad + 1;


                                    // Each card is a tinted block holding a white clickable
                                    // container. The container has the photo on the left and a
                                    // vertical column on the right with the name, a
                                    // star-and-rating row and the location.
                                    ServiceItemMainRat.addView(ServiceMainStar);
                                    ServiceItemMainRat.addView(ServiceRating);
                                    ServicesCardContainer.addView(ServicePhoto);
                                    ServiceItem.addView(ServiceItemName);
                                    ServiceItem.addView(ServiceItemMainRat);
                                    ServiceItem.addView(ServiceLocation);
                                    ServicesCardContainer.addView(ServiceItem);
                                    ServicesCardBlock.addView(ServicesCardContainer);
                                    ServicesScroll.addView(ServicesCardBlock);

                                    // Params are set only after each view has a parent. The block,
                                    // container and text column fill the width, and the photo is a
                                    // 65 dp square with 10 dp around it except on the right.
                                    ViewGroup.LayoutParams LPPAM1 = ServicesCardBlock.getLayoutParams();
                                    LPPAM1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    ServicesCardBlock.setLayoutParams(LPPAM1);

                                    ViewGroup.MarginLayoutParams MarginParSV2=(ViewGroup.MarginLayoutParams) ServicesCardBlock.getLayoutParams();
                                    int MarginSV2TopBot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    int MarginSV2SideInside = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                                    // Only the last card of a reply that ends paging gets a bottom
                                    // margin. When more pages follow, the next page's progress bar
                                    // and cards provide the spacing.
                                    if(!HaveMorePost && (i + 1) == ServiceCount){
                                        MarginParSV2.setMargins(0, MarginSV2TopBot, 0, MarginSV2TopBot);
                                    }else{
                                        MarginParSV2.setMargins(0, MarginSV2TopBot, 0, 0);
                                    }
                                    ServicesCardBlock.setLayoutParams(MarginParSV2);

                                    ViewGroup.LayoutParams LPPAM2 = ServicesCardContainer.getLayoutParams();
                                    LPPAM2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    ServicesCardContainer.setLayoutParams(LPPAM2);

                                    ViewGroup.LayoutParams params2 = ServicePhoto.getLayoutParams();
                                    params2.width = params2.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                    ServicePhoto.setLayoutParams(params2);

                                    ViewGroup.MarginLayoutParams MarginParSV3=(ViewGroup.MarginLayoutParams) ServicePhoto.getLayoutParams();
                                    int MarginSV3Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    MarginParSV3.setMargins(MarginSV3Side, MarginSV3Side, 0, MarginSV3Side);
                                    ServicePhoto.setLayoutParams(MarginParSV3);

                                    ViewGroup.LayoutParams LPPAM3 = ServiceItem.getLayoutParams();
                                    LPPAM3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    ServiceItem.setLayoutParams(LPPAM3);

                                    ViewGroup.MarginLayoutParams MarginParSV4=(ViewGroup.MarginLayoutParams) ServiceItemName.getLayoutParams();
                                    int MarginSV4Top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                    int MarginSV4Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                    MarginParSV4.setMargins(MarginSV4Side, MarginSV4Top, MarginSV4Side, 0);
                                    ServiceItemName.setLayoutParams(MarginParSV4);

                                    ViewGroup.LayoutParams LPPAM4 = ServiceItemMainRat.getLayoutParams();
                                    LPPAM4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    ServiceItemMainRat.setLayoutParams(LPPAM4);
                                    ViewGroup.MarginLayoutParams MarginParSV5=(ViewGroup.MarginLayoutParams) ServiceItemMainRat.getLayoutParams();
                                    int MarginSV5SideInside = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                    MarginParSV5.setMargins(MarginSV5SideInside, MarginSV5SideInside /2, MarginSV5SideInside, 0);
                                    ServiceItemMainRat.setLayoutParams(MarginParSV5);

                                    ViewGroup.LayoutParams params3 = ServiceMainStar.getLayoutParams();
                                    params3.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                                    params3.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                    ServiceMainStar.setLayoutParams(params3);

                                    ViewGroup.MarginLayoutParams MarginParSV6=(ViewGroup.MarginLayoutParams) ServiceRating.getLayoutParams();
                                    MarginParSV6.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()), 0, 0, 0);
                                    ServiceRating.setLayoutParams(MarginParSV6);

                                    ViewGroup.MarginLayoutParams MarginParSV7=(ViewGroup.MarginLayoutParams) ServiceLocation.getLayoutParams();
                                    int MarginSV7Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                    MarginParSV7.setMargins(MarginSV7Side, MarginSV7Side / 2, MarginSV7Side, MarginSV7Side);
                                    ServiceLocation.setLayoutParams(MarginParSV7);
                                }

                                // Re-enables the scroll listener. If HaveMorePost was set above,
                                // reaching the bottom again loads the next page.
                                CheckLoadPageInfo = true;
                                ServicesPageCont.addView(ServicesScroll);
                                ServicesPageCont.removeView(LoadProgress);

                                // Photo loading is deferred to a message so that it runs after
                                // this method has attached the new cards, because findViewById on
                                // rootView only finds views already in the tree.
                                myHandler.sendEmptyMessage(0);
                            } catch (JSONException e) {
                                // A malformed page shows an error toast and removes the progress
                                // bar. The listener is re-enabled, but HaveMorePost is still
                                // false, so no more pages load.
                                Toast.makeText(getActivity().getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                                ServicesPageCont.removeView(LoadProgress);
                                CheckLoadPageInfo = true;
                            }
                        }
                    }
                }else{
                    // A null reply only removes the progress bar, with no toast, and paging stops.
                    ServicesPageCont.removeView(LoadProgress);
                }
            }
        }

        /**
         * A no-argument Handler binds to the looper of the thread that builds the task, which is
         * the UI thread here, so handleMessage can touch views.
         */
        Handler myHandler = new Handler() {

            public void handleMessage(Message mesg) {

                // process incoming messages here
                switch (mesg.what) {
                    case 0:
                    {
                        if(MaxselNumLoad > 0) {
                            // Walks only this page's cards. For example, MaxselNumLoad 60 and
                            // selNumPostLoad 30 give ids 30 to 59, matched with array slots 0 to
                            // 29 through IDLoadNum.
                            int DotinkaLoad = 0;
                            DotinkaLoad = MaxselNumLoad - selNumPostLoad;
                            int IDLoadNum = 0;

                            for (int i = DotinkaLoad; i < MaxselNumLoad; i++) {
                                // Returns the first view with this id under rootView. A view that
                                // is no longer in the tree gives null and is skipped, but its slot
                                // is still counted.
                                ImageView FoundImage = (ImageView) rootView.findViewById(ArrIDPost[IDLoadNum]);
                                if (FoundImage != null) {
                                    if (ArrPostContLoad[IDLoadNum].equals("0")) {
                                        FoundImage.setBackgroundResource(R.drawable.nophotosmall);
                                    }else{
                                        // Picasso fetches the file from the server's photos path
                                        // and shows nophotosmall until the image arrives or if the
                                        // load fails.
                                        Picasso.get().load(SettingsController.linkServer+"photos/"+ArrPostContLoad[IDLoadNum]).placeholder(R.drawable.nophotosmall).into(FoundImage);
                                    }
                                }
                                IDLoadNum = IDLoadNum + 1;
                            }
                        }
                        break;
                    }
                }
                super.handleMessage(mesg);
            }
        };

    }

    /**
     * Loads the first page by POSTing the current filters to services.php. Depending on the reply
     * it shows cards, shows "nothing found", widens the search and reloads, or restarts the
     * activity. Every reload in this class runs a new instance of this task after the paging state
     * was cleared.
     */
    class LoadServicesList extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int ServicesCity = 0;
        int ServicesSpec = 0;
        int ServicesType = 0;
        int ServicesSort = 0;
        String MyLatNow = "";
        String MyLongNow = "";
        String SearchText;

        /**
         * Progress bar placed at the head of the emptied container, with a top margin only.
         */
        ProgressBar LoadProgress = new ProgressBar(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ServicesPageCont.addView(LoadProgress);

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.width = params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams MarginParSV1=(ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int MarginSV1TopBot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            MarginParSV1.setMargins(0, MarginSV1TopBot, 0, 0);
            LoadProgress.setLayoutParams(MarginParSV1);

            uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            MyUserID = uInfo.getInt("UserID", 0);

            // Same city rules as ScrollLoadServices.onPreExecute, so page one and later pages send
            // the same servcity. Because page one always runs first, the fallbacks usually write
            // SrchServCity here. For example, a guest with no fix sends 255 and stores 1.
            if(uInfo.getInt("SrchServCity", 0) == 0) {
                Location location = getLastKnownLocation();
                if (location != null) {
                    MyLatNow = Double.toString(location.getLatitude());
                    MyLongNow = Double.toString(location.getLongitude());

                    ServicesCity = 254;
                } else {
                    if(uInfo.getInt("OldSrchServCity", 0) > 1){
                        ServicesCity = uInfo.getInt("OldSrchServCity", 0);

                        SharedPreferences.Editor SrchCityServ = uInfo.edit();
                        SrchCityServ.putInt("SrchServCity", ServicesCity);
                        SrchCityServ.apply();
                    }else{
                        if(uInfo.getInt("UserID", 0) > 0){
                            ServicesCity = uInfo.getInt("UserCity", 0) + 1;

                            SharedPreferences.Editor SrchUserCityServ = uInfo.edit();
                            SrchUserCityServ.putInt("SrchServCity", ServicesCity);
                            SrchUserCityServ.apply();
                        }else{
                            ServicesCity = 255;
                            SharedPreferences.Editor SrchCommonCityServ = uInfo.edit();
                            SrchCommonCityServ.putInt("SrchServCity", 1);
                            SrchCommonCityServ.apply();
                        }
                    }
                }
            }else{
                if(uInfo.getInt("SrchServCity", 0) > 1) {
                    ServicesCity = uInfo.getInt("SrchServCity", 0);
                }else{
                    ServicesCity = 255;
                }
            }

            // Read at every load rather than kept in fields, so a filter change always reaches the
            // next request.
            ServicesSpec = uInfo.getInt("SrchServSpec", 0);
            ServicesType = uInfo.getInt("SrchServType", 0);
            ServicesSort = uInfo.getInt("SrchServSort", 0);
            SearchText = uInfo.getString("SrchServText", "");

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(1);

                uInfo= getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                // First-page endpoint. Later pages use loadsrvs.php with pagenum instead.
                URL url = new URL(SettingsController.linkServer+"api/AndroidAPI/services/services.php");
                String query = "myid=" + MyUserID + "&mypass=" +
                        URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&ServPageType=1&servcity=" +
                        Integer.toString(ServicesCity) + "&servspec=" +
                        Integer.toString(ServicesSpec) + "&servtype=" +
                        Integer.toString(ServicesType) + "&servsort=" +
                        Integer.toString(ServicesSort) + "&mylatnow=" + this.MyLatNow + "&mylongnow=" + this.MyLongNow + "&searchtext=" + URLEncoder.encode(this.SearchText, "UTF-8");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // The header is built from the same query string that is written below.
                urlConnection.setRequestProperty("Content-Length", ""+Integer.toString(query.getBytes().length));
                urlConnection.getOutputStream().write(query.getBytes("UTF-8"));
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                final int bufferSize = 8 * 1024;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Any status other than 200 leaves resultString null, which leads to the error
                // toast in onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byte[] data = byteArrayOutputStream.toByteArray();
                    resultString = new String (data, "UTF-8");
                    inputStream.close();
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void unused){
            super.onPostExecute(unused);

            if (getActivity() != null) {
                if(resultString != null && !resultString.equals("0")){
                    if(resultString.equals("1")){
                        // Widening rule: when only the location filter is set (nearby or a
                        // specific city, with no type, specialization or text), an empty result
                        // shows a toast and switches to city 1. Sort is not checked. Because a
                        // saved 1 fails this test, the reload it triggers cannot repeat the switch
                        // and ends in "nothing found" if still empty.
                        if (uInfo.getInt("SrchServType", 0) == 0 && (uInfo.getInt("SrchServCity", 0) == 0 || uInfo.getInt("SrchServCity", 0) > 1) && uInfo.getInt("SrchServSpec", 0) == 0 && uInfo.getString("SrchServText", "").equals("")) {
                            if(uInfo.getInt("SrchServCity", 0) == 0) {
                                Toast.makeText(getActivity().getApplicationContext(), "Рядом с вами нет сервисов.", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getActivity().getApplicationContext(), "В вашем городе сервисы не найдены.", Toast.LENGTH_SHORT).show();
                            }

                            // A specific city is kept in OldSrchServCity, so a later nearby search
                            // without a fix can fall back to it.
                            SharedPreferences.Editor SrchNewResultServ = uInfo.edit();
                            if(uInfo.getInt("SrchServCity", 0) > 1){
                                SrchNewResultServ.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                            }
                            SrchNewResultServ.putInt("SrchServCity", 1);
                            SrchNewResultServ.putInt("SrchServSpec", 0);
                            SrchNewResultServ.putInt("SrchServType", 0);
                            SrchNewResultServ.putInt("SrchServSort", 0);
                            SrchNewResultServ.apply();

                            // Clears the page and loads again with the widened filter.
                            // CheckLoadPageInfo stays false until that new task finishes.
                            ScrollServices.fullScroll(View.FOCUS_UP);
                            HaveMorePost = false;
                            PostsPageNow = 1;
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;

                            CheckLoadPageInfo = false;
                            ServicesPageCont.removeAllViews();
                            new LoadServicesList().execute();
                        }else {
                            // Any other empty result shows a centered "nothing found" line in
                            // place of the list. A full-width row holds a full-width inner row
                            // that centers the text.
                            LinearLayout NoSearchResult = new LinearLayout(getActivity());
                            NoSearchResult.setOrientation(LinearLayout.HORIZONTAL);
                            NoSearchResult.setGravity(Gravity.LEFT);

                            LinearLayout NoSearchResultPar = new LinearLayout(getActivity());
                            NoSearchResultPar.setOrientation(LinearLayout.HORIZONTAL);
                            NoSearchResultPar.setGravity(Gravity.CENTER_HORIZONTAL);

                            TextView NoSearchResultContent = new TextView(getActivity());
                            NoSearchResultContent.setTextColor(Color.parseColor("#95a8ac"));
                            NoSearchResultContent.setTextSize(15);
                            NoSearchResultContent.setGravity(Gravity.CENTER_HORIZONTAL);
                            NoSearchResultContent.setText("Ничего не найдено!");

                            NoSearchResultPar.addView(NoSearchResultContent);
                            NoSearchResult.addView(NoSearchResultPar);

                            ServicesPageCont.addView(NoSearchResult);
                            ServicesPageCont.removeView(LoadProgress);

                            // The outer row gets 15 dp above and below, and the inner row gets 2
                            // dp.
                            ViewGroup.LayoutParams LPPARAM1 = NoSearchResult.getLayoutParams();
                            LPPARAM1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            NoSearchResult.setLayoutParams(LPPARAM1);

                            ViewGroup.MarginLayoutParams MarginPara1=(ViewGroup.MarginLayoutParams) NoSearchResult.getLayoutParams();
                            int MarginParaCenter = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            MarginPara1.setMargins(0, MarginParaCenter, 0, MarginParaCenter);
                            NoSearchResult.setLayoutParams(MarginPara1);

                            ViewGroup.LayoutParams LPPARAM2 = NoSearchResultPar.getLayoutParams();
                            LPPARAM2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            NoSearchResultPar.setLayoutParams(LPPARAM2);

                            ViewGroup.MarginLayoutParams MarginParb1=(ViewGroup.MarginLayoutParams) NoSearchResultPar.getLayoutParams();
                            int MarginParb1Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                            MarginParb1.setMargins(0, MarginParb1Side, 0, MarginParb1Side);
                            NoSearchResultPar.setLayoutParams(MarginParb1);

                            // The listener is re-enabled, but HaveMorePost stays false, so nothing
                            // more loads.
                            CheckLoadPageInfo = true;
                        }
                    }else if(resultString.equals("2")){
                        // Finishes the hosting activity first and then starts it again with the
                        // same intent.
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }else{
                        try {
                            JSONObject LoadServices = new JSONObject(resultString);
                            int ServiceCount = LoadServices.length();

                            // Unlike the scroll task, the card total is reset too, so ids and
                            // slots both start at 0 and each id equals its slot.
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;

                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];

                            // Page counter reset, so the first scroll load sends pagenum=2.
                            PostsPageNow = 1;

                            // Same 31-entry rule as the scroll task: 31 entries become 30 cards
                            // plus HaveMorePost.
                            if(ServiceCount == 31){
                                ServiceCount = 30;
                                HaveMorePost = true;
                            }

                            LinearLayout ServicesScroll = new LinearLayout(getActivity());
                            ServicesScroll.setOrientation(LinearLayout.VERTICAL);

                            for (int i = 0; i < ServiceCount; i++) {
                                // The same "Service" + i keys as the scroll reply. Any missing
                                // field fails the whole page through the catch below.
                                JSONObject UserServicesList = new JSONObject(LoadServices.getString("Service"+i));
                                final int SelectServiceID = UserServicesList.getInt("ServID");
                                String ServiceName = UserServicesList.getString("ServName");
                                final String SelectServiceNick = UserServicesList.getString("ServNick");
                                String ServicePhotoNow = UserServicesList.getString("ServPhoto");

                                int ServicePhotoAlready = 0;

                                // Absent or "null" ServPhotoID leaves the card without a photo.
                                if(UserServicesList.has("ServPhotoID")){
                                    if(UserServicesList.getString("ServPhotoID") != null && !UserServicesList.getString("ServPhotoID").equals("null")){
                                        ServicePhotoAlready = UserServicesList.getInt("ServPhotoID");
                                    }
                                }

                                // Same +1 offset into CityNames as in the scroll task.
                                int ServiceCity = UserServicesList.getInt("ServCity") + 1;
                                String ServiceAdress = UserServicesList.getString("ServAdress");
                                int ServiceType = UserServicesList.getInt("ServType");
                                int ServiceFeedGood = UserServicesList.getInt("GoodFeedbacks");
                                int ServiceFeedBad = UserServicesList.getInt("BadFeedbacks");

                                // In nearby mode the first card's CityNames position is kept as
                                // OldSrchServCity. A later load that finds no fix then falls back
                                // to the city of the first listed card.
                                if(i == 0 && uInfo.getInt("SrchServCity", 0) == 0){
                                    SharedPreferences.Editor SrchNewResultServ = uInfo.edit();
                                    SrchNewResultServ.putInt("OldSrchServCity", ServiceCity);
                                    SrchNewResultServ.apply();
                                }

                                LinearLayout ServicesCardBlock = new LinearLayout(getActivity());
                                ServicesCardBlock.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                ServicesCardBlock.setOrientation(LinearLayout.HORIZONTAL);

                                LinearLayout ServicesCardContainer = new LinearLayout(getActivity());
                                ServicesCardContainer.setBackgroundColor(Color.rgb(255, 255, 255));
                                ServicesCardContainer.setOrientation(LinearLayout.HORIZONTAL);
                                // Opens the profile of this card's user with its id and nick,
                                // captured per card.
                                ServicesCardContainer.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent UserByCards = new Intent(getActivity(), profile.class);
                                        UserByCards.putExtra("SelectUser", SelectServiceID);
                                        UserByCards.putExtra("SelectUserNick", SelectServiceNick);
                                        startActivity(UserByCards);
                                    }
                                });

                                LinearLayout ServiceItem = new LinearLayout(getActivity());
                                ServiceItem.setOrientation(LinearLayout.VERTICAL);

                                TextView ServiceItemName = new TextView(getActivity());
                                ServiceItemName.setTextColor(Color.parseColor("#206fae"));
                                ServiceItemName.setTextSize(15);
                                ServiceItemName.setText(ServiceName);

                                LinearLayout ServiceItemMainRat = new LinearLayout(getActivity());
                                ServiceItemMainRat.setOrientation(LinearLayout.HORIZONTAL);
                                ServiceItemMainRat.setGravity(Gravity.CENTER_VERTICAL);

                                ImageView ServiceMainStar = new ImageView(getActivity());
                                ServiceMainStar.setImageResource(R.drawable.star);

                                TextView ServiceRating = new TextView(getActivity());
                                ServiceRating.setTextSize(12);
                                ServiceRating.setTextColor(Color.parseColor("#515151"));
                                ServiceRating.setGravity(Gravity.CENTER_VERTICAL);

                                // For example, 3 good and 8 bad show -5 in red under the label
                                // chosen by ServType.
                                int SumFeedServ = ServiceFeedGood - ServiceFeedBad;
                                String StatusServiceText = "";

                                if(ServiceType == 1){
                                    StatusServiceText = "Рейтинг пользователя: ";
                                }else if(ServiceType == 2){
                                    StatusServiceText = "Рейтинг мастера: ";
                                }else if(ServiceType == 3){
                                    StatusServiceText = "Рейтинг сервиса: ";
                                }

                                if (SumFeedServ > 0){
                                    ServiceRating.setTextColor(Color.parseColor("#249524"));
                                }else if(SumFeedServ < 0){
                                    ServiceRating.setTextColor(Color.parseColor("#942c2c"));
                                }else{
                                    ServiceRating.setTextColor(Color.parseColor("#7b7b7b"));
                                }

                                ServiceRating.setText(StatusServiceText +""+ SumFeedServ);

                                TextView ServiceLocation = new TextView(getActivity());
                                ServiceLocation.setTextColor(Color.parseColor("#8f8f8f"));
                                ServiceLocation.setTextSize(12);
                                String ServiceInfo = CityNames.get(ServiceCity) + ", " + ServiceAdress;

                                // Cut to 33 characters plus "..", so the line never exceeds 35
                                // characters.
                                if(ServiceInfo.length() > 35){
                                    ServiceInfo = ServiceInfo.substring(0, 33);
                                    ServiceInfo = ServiceInfo + "..";
                                }

                                ServiceLocation.setText(ServiceInfo);

                                ImageView ServicePhoto = new ImageView(getActivity());
                                // Here the id equals the slot: the first card gets id 0 in slot 0,
                                // and MaxselNumLoad ends equal to selNumPostLoad.
                                ServicePhoto.setId(selNumPostLoad);
                                ArrIDPost[selNumPostLoad] = ServicePhoto.getId();

                                // "0" makes the handler set the placeholder background without a
                                // download.
                                if(ServicePhotoAlready == 0) {
                                    ArrPostContLoad[selNumPostLoad] = "0";
                                }else{
                                    ArrPostContLoad[selNumPostLoad] = ServicePhotoNow;
                                }

                                selNumPostLoad = selNumPostLoad + 1;
                                MaxselNumLoad = MaxselNumLoad + 1;


                                // Same view tree as the scroll task's cards, so both pages look
                                // alike.
                                ServiceItemMainRat.addView(ServiceMainStar);
                                ServiceItemMainRat.addView(ServiceRating);
                                ServicesCardContainer.addView(ServicePhoto);
                                ServiceItem.addView(ServiceItemName);
                                ServiceItem.addView(ServiceItemMainRat);
                                ServiceItem.addView(ServiceLocation);
                                ServicesCardContainer.addView(ServiceItem);
                                ServicesCardBlock.addView(ServicesCardContainer);
                                ServicesScroll.addView(ServicesCardBlock);

                                // Block and container fill the width, and each card gets a 10 dp
                                // top margin.
                                ViewGroup.LayoutParams LPPAM1 = ServicesCardBlock.getLayoutParams();
                                LPPAM1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                ServicesCardBlock.setLayoutParams(LPPAM1);

                                ViewGroup.MarginLayoutParams MarginParSV2=(ViewGroup.MarginLayoutParams) ServicesCardBlock.getLayoutParams();
                                int MarginSV2TopBot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                int MarginSV2SideInside = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                                // Bottom margin only on the last card, and only when no further
                                // page is expected.
                                if(!HaveMorePost && (i + 1) == ServiceCount){
                                    MarginParSV2.setMargins(0, MarginSV2TopBot, 0, MarginSV2TopBot);
                                }else{
                                    MarginParSV2.setMargins(0, MarginSV2TopBot, 0, 0);
                                }
                                ServicesCardBlock.setLayoutParams(MarginParSV2);

                                ViewGroup.LayoutParams LPPAM2 = ServicesCardContainer.getLayoutParams();
                                LPPAM2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                ServicesCardContainer.setLayoutParams(LPPAM2);

                                // 65 dp square photo with 10 dp margins on the top, left and
                                // bottom.
                                ViewGroup.LayoutParams params2 = ServicePhoto.getLayoutParams();
                                params2.width = params2.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                ServicePhoto.setLayoutParams(params2);

                                ViewGroup.MarginLayoutParams MarginParSV3=(ViewGroup.MarginLayoutParams) ServicePhoto.getLayoutParams();
                                int MarginSV3Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                MarginParSV3.setMargins(MarginSV3Side, MarginSV3Side, 0, MarginSV3Side);
                                ServicePhoto.setLayoutParams(MarginParSV3);

                                ViewGroup.LayoutParams LPPAM3 = ServiceItem.getLayoutParams();
                                LPPAM3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                ServiceItem.setLayoutParams(LPPAM3);

                                ViewGroup.MarginLayoutParams MarginParSV4=(ViewGroup.MarginLayoutParams) ServiceItemName.getLayoutParams();
                                int MarginSV4Top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                int MarginSV4Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                MarginParSV4.setMargins(MarginSV4Side, MarginSV4Top, MarginSV4Side, 0);
                                ServiceItemName.setLayoutParams(MarginParSV4);

                                ViewGroup.LayoutParams LPPAM4 = ServiceItemMainRat.getLayoutParams();
                                LPPAM4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                ServiceItemMainRat.setLayoutParams(LPPAM4);
                                ViewGroup.MarginLayoutParams MarginParSV5=(ViewGroup.MarginLayoutParams) ServiceItemMainRat.getLayoutParams();
                                int MarginSV5SideInside = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                MarginParSV5.setMargins(MarginSV5SideInside, MarginSV5SideInside /2, MarginSV5SideInside, 0);
                                ServiceItemMainRat.setLayoutParams(MarginParSV5);

                                ViewGroup.LayoutParams params3 = ServiceMainStar.getLayoutParams();
                                params3.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                                params3.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                ServiceMainStar.setLayoutParams(params3);

                                ViewGroup.MarginLayoutParams MarginParSV6=(ViewGroup.MarginLayoutParams) ServiceRating.getLayoutParams();
                                MarginParSV6.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()), 0, 0, 0);
                                ServiceRating.setLayoutParams(MarginParSV6);

                                ViewGroup.MarginLayoutParams MarginParSV7=(ViewGroup.MarginLayoutParams) ServiceLocation.getLayoutParams();
                                int MarginSV7Side = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                MarginParSV7.setMargins(MarginSV7Side, MarginSV7Side / 2, MarginSV7Side, MarginSV7Side);
                                ServiceLocation.setLayoutParams(MarginParSV7);
                            }

                            // Set before attaching, so the scroll listener can start
                            // ScrollLoadServices once HaveMorePost is true.
                            CheckLoadPageInfo = true;
                            ServicesPageCont.addView(ServicesScroll);
                            ServicesPageCont.removeView(LoadProgress);

                            // Deferred until the cards are attached, so their photo views can be
                            // found by id.
                            myHandler.sendEmptyMessage(0);
                        } catch (JSONException e) {
                            // A malformed reply shows an error and re-enables the listener with
                            // HaveMorePost still false.
                            Toast.makeText(getActivity().getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                            ServicesPageCont.removeView(LoadProgress);
                            CheckLoadPageInfo = true;
                        }
                    }
                }else{
                    // Null or "0" reply: the listener is re-enabled, the bar removed and an error
                    // toast shown.
                    CheckLoadPageInfo = true;
                    ServicesPageCont.removeView(LoadProgress);
                    Toast.makeText(getActivity().getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Same looper binding as the scroll task's handler.
         */
        Handler myHandler = new Handler() {

            public void handleMessage(Message mesg) {

                // process incoming messages here
                switch (mesg.what) {
                    case 0:
                    {
                        // Covers every first-page card, since each id equals its slot. For
                        // example, 30 cards read ids 0 to 29 from slots 0 to 29.
                        for (int i = 0; i < MaxselNumLoad; i++) {
                            ImageView FoundImage = (ImageView) rootView.findViewById(ArrIDPost[i]);
                            if (FoundImage != null) {
                                // "0" gets the placeholder as background, and any other name is
                                // downloaded with the same placeholder shown meanwhile.
                                if (ArrPostContLoad[i].equals("0")) {
                                    FoundImage.setBackgroundResource(R.drawable.nophotosmall);
                                }else{
                                    Picasso.get().load(SettingsController.linkServer+"photos/"+ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(FoundImage);
                                }
                            }
                        }
                        break;
                    }
                }
                super.handleMessage(mesg);
            }
        };
    }


    /**
     * Returns the cached fix with the smallest accuracy radius among the enabled providers, or
     * null when none has one. No new fix is requested; only positions the system already holds are
     * read.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService("location");
        // true limits the list to enabled providers, so an empty list, for example with location
        // turned off, returns null at once.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // When neither location permission is granted, a runtime request for fine location is
            // shown. The request is asynchronous, so this call still goes on to read the provider.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
            // A provider with no cached fix yields null and is skipped.
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller accuracy value is a tighter radius in meters, so a 20 m fix replaces a 50
            // m one, and the first non-null fix is always taken.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
}
