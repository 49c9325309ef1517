/*
 * Shows service providers as map markers around the user or in a chosen city, with an options-menu
 * dialog for filtering by location, specialization and type. onCreateView either requests the map
 * asynchronously or, when offline, swaps the page for a reload control. onMapReady then checks
 * location permission, centers on the best last-known fix and starts LoadServicesList. That task
 * reads the saved filters from the "UserInfo" preferences, posts them to the server, parses the
 * JSON reply into ServicesList and ServicesID, and calls setUpMap to draw markers. The dialog
 * buttons rewrite the same preference keys, clear the map and rerun the task, so the preferences
 * link the dialog to the request.
 */
package ru.bravidor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class map extends Fragment implements OnMapReadyCallback {

    /**
     * Preferences file read by the filter dialog and by LoadServicesList; both must open the same
     * name, or saved filters would not reach the request.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    /**
     * Assigned in onOptionsItemSelected and again in LoadServicesList before each use; the dialog
     * button listeners read it later through this field.
     */
    private SharedPreferences uInfo;

    /**
     * Taken from the container in onCreateView and used for permission checks, so it is null until
     * the view has been created.
     */
    Context context;
    /**
     * Filled from "UserID" in LoadServicesList.onPreExecute and sent as myid by the same task's
     * doInBackground.
     */
    int MyUserID;

    /**
     * Request code passed with every location permission request made in this class.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    /**
     * Set only in onMapReady after the permission check passes; while null, the dialog buttons
     * only save preferences and skip redrawing.
     */
    GoogleMap GoogleMapCont = null;
    /**
     * True while a getMapAsync call is pending, so setUpMapIfNeeded from onResume does not start a
     * second request.
     */
    boolean MapRequested = false;
    /**
     * Limits the permission prompt from onMapReady to once per fragment instance.
     */
    boolean LocationPermissionAsked = false;
    MapView mMapView;

    /**
     * Rows from the last server reply, in the column order listed above setUpMap; row z matches
     * ServicesID[z].
     */
    String[][] ServicesList = null;
    /**
     * Server id of each row of ServicesList, same length and order, used to open a profile from a
     * tapped marker.
     */
    int[] ServicesID = null;

    /**
     * Spinner entries: position 0 is the 50 km nearby option, position 1 the all-country entry,
     * then main.CityNames, so a saved position n above 1 is main.CityNames[n - 2].
     */
    List<String> CityNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map, container, false);

        // Uses the container's context, so a null container would throw here.
        context = container.getContext();

        // Without this, onCreateOptionsMenu is never called and the filter menu does not appear.
        setHasOptionsMenu(true);

        CityNames = new ArrayList<>();
        CityNames.add("Вблизи 50 км.");
        CityNames.add("Вся Россия");
        // The two leading entries shift every city by two positions; saved SrchServCity values are
        // positions in this list, so the order must not change.
        CityNames.addAll(main.CityNames);

        LinearLayout MapPageCont = view.findViewById(R.id.MapPageCont);
        mMapView = view.findViewById(R.id.map);
        // MapView needs its own onCreate before getMapAsync and before the lifecycle calls
        // forwarded in onResume, onPause and the rest.
        mMapView.onCreate(savedInstanceState);

        // When offline, the map layout is replaced by a progress spinner and a reload link; the
        // map is not requested, so GoogleMapCont stays null until onResume sees a connection.
        if (!isOnline()) {
            MapPageCont.removeAllViews();
            MapPageCont.setGravity(Gravity.CENTER_HORIZONTAL);

            ProgressBar ProgressBar = new ProgressBar(getActivity());

            // Once online, a tap finishes and restarts the activity with its original intent,
            // rebuilding this fragment from scratch.
            ProgressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isOnline()) {
                        Toast.makeText(getActivity().getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                }
            });

            TextView ReloadPage = new TextView(getActivity());
            ReloadPage.setTextColor(Color.parseColor("#206fae"));
            ReloadPage.setGravity(Gravity.CENTER_HORIZONTAL);
            ReloadPage.setText("Обновить страницу");
            ReloadPage.setTextSize(14);
            ReloadPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isOnline()) {
                        Toast.makeText(getActivity().getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }

                }
            });

            MapPageCont.addView(ProgressBar);
            MapPageCont.addView(ReloadPage);

            // Layout params exist only after addView, so sizing has to follow the addView calls
            // above.
            ViewGroup.LayoutParams params = ProgressBar.getLayoutParams();
            // Converts 30 dp to pixels; on a display with density 2.0 this gives 60 px for both
            // sides.
            params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            ProgressBar.setLayoutParams(params);

            // The cast holds because the parent is a LinearLayout, whose child params extend
            // MarginLayoutParams.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ProgressBar.getLayoutParams();
            int lp_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            lp.setMargins(0, lp_margin, 0, 0);
            ProgressBar.setLayoutParams(lp);

            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) ReloadPage.getLayoutParams();
            // With the 20 dp margin, the link gets 10 dp above and 20 dp below.
            lp2.setMargins(0, lp_margin / 2, 0, lp_margin);
            ReloadPage.setLayoutParams(lp2);

            Toast.makeText(getActivity().getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        } else {
            // Set before the call so onResume, which runs after onCreateView, does not request the
            // map again.
            MapRequested = true;
            mMapView.getMapAsync(this);
        }

        return view;
    }

    /**
     * True only when an active network exists and is connected or connecting; a fragment without
     * an activity also reports offline.
     */
    public boolean isOnline() {
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only servicesparam opens the dialog, but every item is reported as handled because the
        // method returns true for all ids.
        int id = item.getItemId();

        if (id == R.id.servicesparam) {

            AlertDialog.Builder SearchSettings = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            SearchSettings.setTitle("Параметры");

            LinearLayout SearchServicesCont = new LinearLayout(getActivity());
            SearchServicesCont.setOrientation(LinearLayout.VERTICAL);
            SearchServicesCont.setFocusable(true);
            SearchServicesCont.setFocusableInTouchMode(true);

            // Loaded here because the Apply and Reset listeners below read and write it after the
            // dialog is shown.
            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

            final Spinner SearchCity = new Spinner(getActivity());
            SearchCity.setBackgroundResource(R.drawable.borderspinner);

            // Adapter over CityNames that greys out position 1 in the drop-down and makes it
            // unselectable there.
            ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(getActivity(), R.layout.spinner, CityNames) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if (position == 1) {
                        tv.setTextColor(Color.parseColor("#95a8ac"));
                    } else {
                        tv.setTextColor(Color.parseColor("#000000"));
                    }
                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    if (position == 1) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            adapterCity.setDropDownViewResource(R.layout.spinneropen);
            SearchCity.setAdapter(adapterCity);

            // Only positive saved values are applied, since 0 already matches the spinner's
            // default first entry.
            if (uInfo.getInt("SrchServCity", 0) > 0) SearchCity.setSelection(uInfo.getInt("SrchServCity", 0));

            final Spinner SearchSpec = new Spinner(getActivity());
            SearchSpec.setBackgroundResource(R.drawable.borderspinner);

            // The position of each entry is what gets saved and sent as servspec, so the order of
            // this list must stay stable.
            List<String> spec = new ArrayList<String>();
            spec.add("Все специализации");
            spec.add("Бытовая техника и электроника");
            spec.add("Сантехника");
            spec.add("Транспорт");
            ArrayAdapter<String> adapterSpec = new ArrayAdapter<String>(getActivity(), R.layout.spinner, spec);
            adapterSpec.setDropDownViewResource(R.layout.spinneropen);
            SearchSpec.setAdapter(adapterSpec);

            if (uInfo.getInt("SrchServSpec", 0) > 0) SearchSpec.setSelection(uInfo.getInt("SrchServSpec", 0));

            final Spinner SearchType = new Spinner(getActivity());
            SearchType.setBackgroundResource(R.drawable.borderspinner);

            // As with specializations, the selected position is saved and sent as servtype.
            List<String> type = new ArrayList<String>();
            type.add("Все");
            type.add("Мастера");
            type.add("Сервисы");

            ArrayAdapter<String> adapterType = new ArrayAdapter<String>(getActivity(), R.layout.spinner, type);
            adapterType.setDropDownViewResource(R.layout.spinneropen);
            SearchType.setAdapter(adapterType);

            if (uInfo.getInt("SrchServType", 0) > 0) SearchType.setSelection(uInfo.getInt("SrchServType", 0));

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

            SearchServicesCont.addView(SearchCityText);
            SearchServicesCont.addView(SearchCity);

            SearchServicesCont.addView(SearchSpecText);
            SearchServicesCont.addView(SearchSpec);

            SearchServicesCont.addView(SearchTypeText);
            SearchServicesCont.addView(SearchType);

            SearchSettings.setView(SearchServicesCont);

            // Pixel sizes for margins: 10 dp sides and 5 dp top for spinners, 15 dp sides and top
            // for labels.
            int SpinnerMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int TextMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            int SpinnerMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            int TextMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            // getLayoutParams is non-null here only because each view was already added to
            // SearchServicesCont.
            ViewGroup.MarginLayoutParams lpSearchCity = (ViewGroup.MarginLayoutParams) SearchCity.getLayoutParams();
            lpSearchCity.setMargins(SpinnerMarginSide, SpinnerMarginTop, SpinnerMarginSide, 0);
            SearchCity.setLayoutParams(lpSearchCity);

            ViewGroup.MarginLayoutParams lpSearchSpec = (ViewGroup.MarginLayoutParams) SearchSpec.getLayoutParams();
            lpSearchSpec.setMargins(SpinnerMarginSide, SpinnerMarginTop, SpinnerMarginSide, 0);
            SearchSpec.setLayoutParams(lpSearchSpec);

            ViewGroup.MarginLayoutParams lpSearchType = (ViewGroup.MarginLayoutParams) SearchType.getLayoutParams();
            lpSearchType.setMargins(SpinnerMarginSide, SpinnerMarginTop, SpinnerMarginSide, 0);
            SearchType.setLayoutParams(lpSearchType);

            ViewGroup.MarginLayoutParams lpSearchCityText = (ViewGroup.MarginLayoutParams) SearchCityText.getLayoutParams();
            lpSearchCityText.setMargins(TextMarginSide, TextMarginTop, TextMarginSide, 0);
            SearchCityText.setLayoutParams(lpSearchCityText);

            ViewGroup.MarginLayoutParams lpSearchSpecText = (ViewGroup.MarginLayoutParams) SearchSpecText.getLayoutParams();
            lpSearchSpecText.setMargins(TextMarginSide, TextMarginTop, TextMarginSide, 0);
            SearchSpecText.setLayoutParams(lpSearchSpecText);

            ViewGroup.MarginLayoutParams lpSearchTypeText = (ViewGroup.MarginLayoutParams) SearchTypeText.getLayoutParams();
            lpSearchTypeText.setMargins(TextMarginSide, TextMarginTop, TextMarginSide, 0);
            SearchTypeText.setLayoutParams(lpSearchTypeText);

            // Apply saves the three selections, then clears and recenters the map and reloads
            // markers with the new filters.
            SearchSettings.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences.Editor prefEditor = uInfo.edit();

                    // Keeps the previous concrete city (position above 1) when the choice changes,
                    // so LoadServicesList can fall back to it without a location fix; e.g. saved
                    // 5, new 0 stores OldSrchServCity 5.
                    if ((uInfo.getInt("SrchServCity", 0) != SearchCity.getSelectedItemPosition()) && (uInfo.getInt("SrchServCity", 0) > 1)) prefEditor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));

                    // Position 1 is saved as 0, the value that also means the nearby option.
                    if (SearchCity.getSelectedItemPosition() == 1) {
                        prefEditor.putInt("SrchServCity", 0);
                    } else {
                        prefEditor.putInt("SrchServCity", SearchCity.getSelectedItemPosition());
                    }

                    prefEditor.putInt("SrchServSpec", SearchSpec.getSelectedItemPosition());
                    prefEditor.putInt("SrchServType", SearchType.getSelectedItemPosition());
                    // apply updates the in-memory values at once, so the LoadServicesList started
                    // below already sees the new filters.
                    prefEditor.apply();

                    // With no ready map, the filters are saved for the next load but nothing is
                    // redrawn.
                    if (GoogleMapCont == null) return;
                    // Removes the old markers before the new load adds its own.
                    GoogleMapCont.clear();

                    Location location = getLastKnownLocation();
                    if (location != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // Zoom 17 at the user's fix, with bearing and tilt reset so the view is
                        // north-up and flat.
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).bearing(0).tilt(0).build();
                        GoogleMapCont.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }

                    new LoadServicesList().execute();
                }
            });

            // Reset remembers the current concrete city as OldSrchServCity, sets all three filters
            // to 0 and reloads just like Apply.
            SearchSettings.setNegativeButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences.Editor prefEditor = uInfo.edit();

                    if (uInfo.getInt("SrchServCity", 0) > 1) prefEditor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));

                    prefEditor.putInt("SrchServCity", 0);
                    prefEditor.putInt("SrchServSpec", 0);
                    prefEditor.putInt("SrchServType", 0);
                    prefEditor.apply();

                    if (GoogleMapCont == null) return;
                    GoogleMapCont.clear();

                    Location location = getLastKnownLocation();
                    if (location != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).bearing(0).tilt(0).build();
                        GoogleMapCont.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }

                    new LoadServicesList().execute();
                }
            });

            AlertDialog alert = SearchSettings.create();
            alert.show();

        }

        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Cleared first so that, if this call returns early without a map, a later onResume may
        // request the map again.
        MapRequested = false;
        // Continues only when fine or coarse location is granted; otherwise it prompts once and
        // returns, leaving GoogleMapCont null so a later onResume calls getMapAsync again and
        // rechecks.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!LocationPermissionAsked) {
                LocationPermissionAsked = true;
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }

            return;
        }

        // setMyLocationEnabled needs a location permission, which is why it comes after the check
        // above.
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        Location location = getLastKnownLocation();
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).bearing(0).tilt(0).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Assigned only after setup, so the dialog buttons treat the map as usable only once
        // permission was present.
        GoogleMapCont = map;

        // First marker load; later loads come from the dialog buttons.
        new LoadServicesList().execute();
    }

    /**
     * Asks each enabled provider for its cached fix and keeps the one with the smallest accuracy
     * radius, e.g. 8 m from one provider beats 40 m from another; null when no provider has a fix.
     * No updates are started, so the fix may be old.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only providers that are currently enabled.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // getAccuracy is an error radius in meters, so a smaller value is a better fix.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    //Название сервиса (0)
    //Широта (1)
    //Долгота (2)
    //Nick (3)
    private void setUpMap() {
        // Runs only when the last reply produced at least one row; GoogleMapCont is non-null here
        // because LoadServicesList is started only after the map is assigned or checked.
        if ((ServicesList != null) && (ServicesID != null) && (ServicesList.length > 0)) {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // The icon is decoded and scaled once and shared by all markers in this pass.
            Bitmap resizedbitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.servicespin), height, width, true);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(resizedbitmap);

            for (int x = 0; x < ServicesList.length; x++) {
                // Rows with an empty name or coordinate are skipped; a non-numeric coordinate
                // would make parseDouble throw NumberFormatException.
                if (ServicesList[x][0].equals("") || ServicesList[x][1].equals("") || ServicesList[x][2].equals("")) continue;

                GoogleMapCont.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(ServicesList[x][1]), Double.parseDouble(ServicesList[x][2]))).title(ServicesList[x][0]).icon(markerIcon));
                // Maps a tapped marker back to a row by its title, so when several rows share a
                // title the last matching row decides which profile opens.
                GoogleMapCont.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        int SelectedUser = 0;
                        String SelectedUserNick = "";
                        String MarkerTitle = "";
                        for (int y = 0; y < ServicesList.length; y++) {
                            if (marker.getTitle().equals(ServicesList[y][0])) {
                                SelectedUser = ServicesID[y];
                                SelectedUserNick = ServicesList[y][3];
                                MarkerTitle = ServicesList[y][0];
                            }
                        }

                        // SelectedUser stays 0 when no row title matches, and then no profile is
                        // opened.
                        if (SelectedUser > 0) {
                            Intent profile = new Intent(getActivity(), profile.class);
                            profile.putExtra("SelectUser", SelectedUser);
                            profile.putExtra("SelectUserNick", SelectedUserNick);
                            startActivity(profile);
                        }

                        // Returning true consumes the tap, so the map does not center on the
                        // marker or show its info window.
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        // MapView has to receive each lifecycle call from its host fragment.
        mMapView.onResume();
        super.onResume();
        // Covers reconnecting after an offline start and coming back from the permission prompt.
        if (isOnline()) setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // Requests only when no map is held and none is pending.
        if (GoogleMapCont == null && !MapRequested) {
            MapRequested = true;
            // Finds the MapView through the activity by the same id instead of using mMapView.
            MapView mapFragment = (MapView)getActivity().findViewById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Three-stage load: onPreExecute resolves the filters on the main thread, doInBackground posts
     * them and keeps the raw reply, and onPostExecute parses it and draws markers; the fields
     * carry values between stages.
     */
    class LoadServicesList extends AsyncTask<Void, Void, Void> {
        /**
         * Raw reply body; stays null when the request throws or the status is not 200.
         */
        String resultString = null;
        int ServicesCity = 0;
        int ServicesSpec = 0;
        int ServicesType = 0;
        /**
         * Left empty unless nearby mode found a fix; then sent as mylatnow and mylongnow.
         */
        String MyLatNow = "";
        String MyLongNow = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            MyUserID = uInfo.getInt("UserID", 0);

            // A saved 0 means nearby: with a fix, coordinates are sent with the city code 254;
            // without one, it falls back to the remembered city, then the user's city plus one,
            // then 19, and saves that choice so the dialog shows it.
            if (uInfo.getInt("SrchServCity", 0) == 0) {
                Location location = getLastKnownLocation();
                if (location != null) {
                    MyLatNow = Double.toString(location.getLatitude());
                    MyLongNow = Double.toString(location.getLongitude());
                    ServicesCity = 254;
                } else {
                    if (uInfo.getInt("OldSrchServCity", 0) > 1) {
                        ServicesCity = uInfo.getInt("OldSrchServCity", 0);
                        SharedPreferences.Editor prefEditor = uInfo.edit();
                        prefEditor.putInt("SrchServCity", ServicesCity);
                        prefEditor.apply();
                    } else {
                        if (uInfo.getInt("UserID", 0) > 0) {
                            // Adds one to the stored UserCity, e.g. UserCity 3 gives servcity 4.
                            ServicesCity = uInfo.getInt("UserCity", 0) + 1;
                            SharedPreferences.Editor prefEditor = uInfo.edit();
                            prefEditor.putInt("SrchServCity", ServicesCity);
                            prefEditor.apply();
                        } else {
                            ServicesCity = 19;
                            SharedPreferences.Editor prefEditor = uInfo.edit();
                            prefEditor.putInt("SrchServCity", ServicesCity);
                            prefEditor.apply();
                        }
                    }
                }
            } else {
                // Any saved value above 1 is sent unchanged; 1 or a negative value falls back like
                // the no-fix case.
                if (uInfo.getInt("SrchServCity", 0) > 1) {
                    ServicesCity = uInfo.getInt("SrchServCity", 0);
                } else {
                    if (uInfo.getInt("UserID", 0) > 0) {
                        ServicesCity = uInfo.getInt("UserCity", 0) + 1;
                        SharedPreferences.Editor prefEditor = uInfo.edit();
                        prefEditor.putInt("SrchServCity", ServicesCity);
                        prefEditor.apply();
                    } else {
                        ServicesCity = 19;
                        SharedPreferences.Editor prefEditor = uInfo.edit();
                        prefEditor.putInt("SrchServCity", ServicesCity);
                        prefEditor.apply();
                    }
                }
            }

            // Positions saved by the dialog, sent as they are.
            ServicesSpec = uInfo.getInt("SrchServSpec", 0);
            ServicesType = uInfo.getInt("SrchServType", 0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            try {
                // Waits one second before sending the request.
                TimeUnit.SECONDS.sleep(1);

                uInfo = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                URL url = new URL(SettingsController.linkServer + "api/AndroidAPI/services/services.php");

                // Form body; only the password is URL-encoded, the other values are integers or
                // Double.toString output that need no escaping.
                String param = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8") + "&ServPageType=2" + "&servcity=" + Integer.toString(ServicesCity) + "&servspec=" + Integer.toString(ServicesSpec) + "&servtype=" + Integer.toString(ServicesType) + "&mylatnow=" + MyLatNow + "&mylongnow=" + MyLongNow;

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(param.getBytes().length));
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(param.getBytes("UTF-8"));
                outputStream.close();

                conn.connect();

                // Any status other than 200 leaves resultString null, which onPostExecute reports
                // as an error.
                int responseCodes = conn.getResponseCode();
                if (responseCodes == 200) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    // Reads the whole body in 8 KB chunks before decoding it as UTF-8.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    byte[] bytes = byteArrayOutputStream.toByteArray();

                    resultString = new String(bytes, "UTF-8");
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the connection whether or not the request succeeded.
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // If the fragment was detached while the request ran, the result is dropped.
            if (getActivity() == null) return;

            // null, "0" and "34" are shown as a system error, "1" leaves the map unchanged, "2"
            // restarts the activity, and any other reply is parsed as JSON.
            if ((resultString == null) || (resultString.equals("0")) || (resultString.equals("34"))) {
                Toast.makeText(getActivity().getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            } else {
                if (resultString.equals("1")) {
                    ;
                } else {
                    if (resultString.equals("2")) {
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    } else {
                        try {
                            // Expects keys Service0 to ServiceN-1, with N equal to the number of
                            // keys, so any other key makes a Service index missing and getString
                            // throws JSONException.
                            JSONObject jsonMainObject = new JSONObject(resultString);
                            int ServicesCount = jsonMainObject.length();
                            // Arrays are replaced before parsing; setUpMap is reached only when
                            // every row parses.
                            ServicesList = new String[ServicesCount][4];
                            ServicesID = new int[ServicesCount];

                            for (int z = 0; z < ServicesCount; z++) {
                                // getString returns a nested object's text, so each entry may be
                                // an object or a string holding JSON; both are parsed the same
                                // way.
                                JSONObject jsonObject = new JSONObject(jsonMainObject.getString("Service" + z));

                                ServicesList[z][0] = jsonObject.getString("ServName");
                                ServicesList[z][1] = jsonObject.getString("ServLat");
                                ServicesList[z][2] = jsonObject.getString("ServLong");
                                ServicesList[z][3] = jsonObject.getString("ServNick");

                                // ServID must be numeric or getInt throws JSONException, which is
                                // shown as a system error.
                                ServicesID[z] = jsonObject.getInt("ServID");
                            }

                            setUpMap();
                        } catch (JSONException e2) {
                            Toast.makeText(getActivity().getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
