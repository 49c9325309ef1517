/*
 * Shows a map screen in one of two modes, chosen by the "AdPageType" intent extra. In mode 1 the
 * user taps a point, it is reverse-geocoded, and the address and coordinates are posted to the
 * server. In mode 2 the map only centers on a passed latitude/longitude and drops a titled pin.
 * onCreate checks connectivity first: offline, it swaps the page for a tap-to-retry spinner;
 * online, it asks the MapView for the map, and onMapReady does all map setup, including the
 * location-permission request whose result restarts the activity. A tap fills the write* fields,
 * which the inner AsyncTask reads to build its POST body; on a "33" reply it saves them to the
 * "UserInfo" preferences and opens editprofile.
 */
package ru.bravidor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class adresinmap extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * Sent unchanged as the edittype form field of every request built by SendEditProfile.
     */
    String EditDoType = "10";

    /**
     * Loaded from the "UserID" preference in onPreExecute just before each request; it stays 0
     * when that key is absent.
     */
    int MyUserID = 0;
    /**
     * writeAdress, writeLat and writeLong are set by onMapClick, read by SendEditProfile for the
     * request body, and copied into preferences when the server replies "33".
     */
    String writeAdress = "";
    String writeLat = "";
    String writeLong = "";
    /**
     * Filled from the "UserPass" preference in onPreExecute, but only while it is still empty; it
     * is sent URL-encoded as the oldpass field.
     */
    String writeOldPass = "";

    /**
     * Read once in onCreate and 0 when the extra is missing; any value other than 1 takes the
     * fixed-pin branch in onMapReady, and onMapClick ignores taps.
     */
    int AdPageType = 0;
    //1 - корректировка адреса, 2 - просто получить адрес

    String AdLat = "";
    /**
     * AdLat, AdLong and AdTitle are read from extras only when AdPageType is 2; onMapReady passes
     * the two coordinates to Double.parseDouble, so they must be numeric strings.
     */
    String AdLong = "";
    String AdTitle = "";

    /**
     * Hosts the map; the activity forwards its own lifecycle calls to it below, starting with
     * onCreate in onCreate.
     */
    MapView mMapView;
    private Toolbar toolbar;

    /**
     * Name of the private preferences file that holds the stored user id, password, address and
     * coordinates.
     */
    public static final String APP_PREFERENCES = "UserInfo";
    private SharedPreferences uInfo;

    /**
     * Request code used for every location-permission request here; onRequestPermissionsResult
     * does not compare it.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adresinmap);

        uInfo = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        AdPageType = getIntent().getIntExtra("AdPageType", 0);
        if (AdPageType == 2) {
            AdLat = getIntent().getStringExtra("AdLat");
            AdLong = getIntent().getStringExtra("AdLong");
            AdTitle = getIntent().getStringExtra("AdTitle");
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);                   // Setting toolbar as the ActionBar with setSupportActionBar() call
        // Enables the up arrow; the listener below makes it behave exactly like the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMapView = (MapView) findViewById(R.id.map);
        // The MapView gets the saved state before any other map call, including getMapAsync
        // further down.
        mMapView.onCreate(savedInstanceState);

        LinearLayout MapPageCont = (LinearLayout) findViewById(R.id.MapPageCont);
        // Offline, the whole container is cleared, so the map is never requested; the spinner and
        // the caption added below both act as a retry control.
        if (!isOnline()) {
            MapPageCont.removeAllViews();
            MapPageCont.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar bar = new ProgressBar(this);
            bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Restarting with the same intent keeps every extra, including AdPageType
                        // and the mode 2 coordinates, and runs the connectivity check in onCreate
                        // again.
                        finish();
                        startActivity(getIntent());
                    }
                }
            });

            TextView textView = new TextView(this);
            textView.setTextColor(Color.parseColor("#206fae"));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText("Обновить страницу");
            textView.setTextSize(14);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isOnline()) {
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                        startActivity(getIntent());
                    }
                }
            });

            MapPageCont.addView(bar);
            MapPageCont.addView(textView);

            // 30 dp converted to pixels for the spinner's square size; for example, at a density
            // of 2.0 this gives 60 px.
            int widthPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());
            int heightPix = widthPix;
            // The views already have LinearLayout layout params because addView ran above, which
            // is why sizing comes after adding; those params extend MarginLayoutParams, so the
            // casts below succeed.
            ViewGroup.LayoutParams linLayParams = bar.getLayoutParams();
            linLayParams.width = widthPix;
            linLayParams.height = heightPix;
            bar.setLayoutParams(linLayParams);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
            // A 20 dp margin: the spinner gets it on top, the caption gets half above and all of
            // it below (at density 2.0 that is 40 px, then 20 and 40 px).
            int leftMarginPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
            int topMarginPix = leftMarginPix;
            mlp.setMargins(0, topMarginPix, 0, 0);
            bar.setLayoutParams(mlp);

            ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            mlp2.setMargins(0, topMarginPix / 2, 0, topMarginPix);
            textView.setLayoutParams(mlp2);

            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        } else {
            // onMapReady is called back with the map; in mode 1 the toast asks the user to mark
            // where they are.
            mMapView.getMapAsync(this);
            if (AdPageType == 1) Toast.makeText(getApplicationContext(), "Укажите место, где вы находитесь.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; on a grant the activity restarts so onMapReady runs
        // again and finds the permission. A denial changes nothing, so the map stays without the
        // location layer or the tap listener.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //местоположение разрешено: открываем карту заново
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Returns true when there is an active network that is connected or connecting, and false when
     * there is no active network at all.
     */
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        int permissionCheck;
        // Asks only when neither fine nor coarse location is granted, since either one is enough
        // for the branch below; it makes two separate requests, fine then coarse, under the same
        // code.
        permissionCheck = ContextCompat.checkSelfPermission(adresinmap.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(adresinmap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(adresinmap.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            ActivityCompat.requestPermissions(adresinmap.this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, MY_PERMISSION_ACCESS_COARSE_LOCATION);
        } else {
            // With location access, the my-location layer and its button are enabled and taps are
            // routed to onMapClick; the tap listener is set only here, so taps do nothing until
            // permission is granted.
            UiSettings mapSettings;
            mapSettings = mMap.getUiSettings();
            mapSettings.setMyLocationButtonEnabled(true);
            mMap.setMyLocationEnabled(true);

            mMap.setOnMapClickListener(this);

            // In mode 1 the camera goes to the saved address when the preferences hold one,
            // otherwise to the device's last known fix.
            if (AdPageType == 1) {
                Location myLocation = getLastKnownLocation();
                if (myLocation != null) {
                    // All three saved values must be non-empty; if parsing them throws, the catch
                    // centers on the device fix instead and draws no pin.
                    if (!uInfo.getString("UserAdress", "").equals("") && !uInfo.getString("UserLat", "").equals("") && !uInfo.getString("UserLong", "").equals("")) {
                        try {
                            LatLng adress = new LatLng(Double.parseDouble(uInfo.getString("UserLat", "")), Double.parseDouble(uInfo.getString("UserLong", "")));
                            CameraPosition oldPos = new CameraPosition.Builder().target(adress).zoom(17).bearing(0).tilt(0).build();
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(oldPos));

                            // The pin bitmap is scaled to 24 by 30 dp; for example, at density 3.0
                            // that is 72 by 90 px.
                            int widthPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, this.getResources().getDisplayMetrics());
                            int heightPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.servicespin);
                            Bitmap scaled = Bitmap.createScaledBitmap(icon, (int)(widthPix), (int)(heightPix), true);
                            BitmapDescriptor smallMarker = BitmapDescriptorFactory.fromBitmap(scaled);

                            // The pin marks the saved coordinates and is titled with the saved
                            // address, so tapping it shows that text.
                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(Double.parseDouble(uInfo.getString("UserLat", "")), Double.parseDouble(uInfo.getString("UserLong", ""))))
                                    .title(uInfo.getString("UserAdress", ""))
                                    .icon(smallMarker));
                        } catch (Exception e) {
                            LatLng myLocationt = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                            CameraPosition myPos = new CameraPosition.Builder().target(myLocationt).zoom(17).bearing(0).tilt(0).build();
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(myPos));
                        }
                    } else {
                        LatLng myLocationt = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        CameraPosition myPos = new CameraPosition.Builder().target(myLocationt).zoom(17).bearing(0).tilt(0).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(myPos));
                    }
                } else {
                    // With no device fix, the saved pin is drawn but the camera is not moved to
                    // it.
                    if (!uInfo.getString("UserAdress", "").equals("") && !uInfo.getString("UserLat", "").equals("") && !uInfo.getString("UserLong", "").equals("")) {
                        try {
                            int widthPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, this.getResources().getDisplayMetrics());
                            int heightPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.servicespin);
                            Bitmap scaled = Bitmap.createScaledBitmap(icon, (int)(widthPix), (int)(heightPix), true);
                            BitmapDescriptor smallMarker = BitmapDescriptorFactory.fromBitmap(scaled);

                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(Double.parseDouble(uInfo.getString("UserLat", "")), Double.parseDouble(uInfo.getString("UserLong", ""))))
                                    .title(uInfo.getString("UserAdress", ""))
                                    .icon(smallMarker));
                        } catch (Exception e) {
                            LatLng myLocationt = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                            CameraPosition myPos = new CameraPosition.Builder().target(myLocationt).zoom(17).bearing(0).tilt(0).build();
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(myPos));
                        }
                    }
                }
            } else {
                // Any mode other than 1 centers on the coordinates passed in the intent at zoom 17
                // and marks them with the same scaled pin, titled AdTitle.
                LatLng adress = new LatLng(Double.parseDouble(AdLat), Double.parseDouble(AdLong));
                CameraPosition oldPos = new CameraPosition.Builder().target(adress).zoom(17).bearing(0).tilt(0).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(oldPos));

                int widthPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, this.getResources().getDisplayMetrics());
                int heightPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics());

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.servicespin);
                Bitmap scaled = Bitmap.createScaledBitmap(icon, (int)(widthPix), (int)(heightPix), true);
                BitmapDescriptor smallMarker = BitmapDescriptorFactory.fromBitmap(scaled);

                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(AdLat), Double.parseDouble(AdLong)))
                        .title(AdTitle)
                        .icon(smallMarker));
            }
        }
    }

    /**
     * Looks at every enabled provider's cached fix and returns the one with the smallest accuracy
     * radius (a GPS fix of 8 m beats a network fix of 40 m); it returns null when no provider has
     * a cached fix. A missing permission triggers a request, but the loop still goes on.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            int permissionCheck;
            permissionCheck = ContextCompat.checkSelfPermission(adresinmap.this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(adresinmap.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(adresinmap.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Keep the most accurate fix among all enabled providers
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onResume() {
        // The map is resumed before the activity's own onResume and paused after the activity's
        // onPause.
        mMapView.onResume();
        super.onResume();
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
     * Only mode 1 reacts to taps; in mode 2 the map is view-only.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (AdPageType == 1) {
            Double latitude = point.latitude;
            Double longitude = point.longitude;

            // Double.toString never yields an empty string, so the check below depends in practice
            // on the geocoded address, for example "55.75" and "37.62".
            writeLat = Double.toString(latitude);
            writeLong = Double.toString(longitude);

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            List<Address> addressList = null;
            try {
                // Asks for one address at the tapped point; an IOException, or an empty list,
                // leaves writeAdress as it was.
                addressList = geocoder.getFromLocation(latitude, longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    writeAdress = addressList.get(0).getAddressLine(0);
                }
            } catch (IOException e) {}

            // With all three values present the request is sent; otherwise an error toast is shown
            // and editprofile is opened with the same flag used on success.
            if (!writeLat.equals("") && !writeLong.equals("") && !writeAdress.equals("")) {
                new adresinmap.SendEditProfile().execute();
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы", Toast.LENGTH_SHORT).show();

                Intent uIntent = new Intent(adresinmap.this, editprofile.class);
                uIntent.putExtra("UpdatedAddressOnMap", 1);
                startActivity(uIntent);
            }
        }
    }

    /**
     * Sends the tapped address to the server: onPreExecute runs on the UI thread to show the
     * dialog and load the credentials, doInBackground posts the form, and onPostExecute dismisses
     * the dialog and acts on the reply body.
     */
    class SendEditProfile extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * Created when the task is constructed, which happens in onMapClick on the UI thread.
         */
        ProgressDialog LoadProgress = new ProgressDialog(adresinmap.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
            if (writeOldPass.equals("")) writeOldPass = uInfo.getString("UserPass", "");
            MyUserID = uInfo.getInt("UserID", 0);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(SettingsController.linkServer + "api/AndroidAPI/users/editprofile.php");
                // A form-encoded body in which the address and password are URL-encoded; the
                // coordinates need no encoding because Double.toString produces only digits, '.',
                // '-' and 'E'.
                String line1 = "myid=" + MyUserID + "&edittype=" + EditDoType + "&oldpass=" + URLEncoder.encode(writeOldPass, "UTF-8") + "&useradress=" + URLEncoder.encode(writeAdress, "UTF-8") + "&userlat=" + writeLat + "&userlong=" + writeLong;
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Every part of the body is ASCII, so the length from the default charset equals
                // the length of the UTF-8 bytes written below.
                conn.setRequestProperty("Content-Length", "" + Integer.toString(line1.getBytes().length));

                OutputStream os = conn.getOutputStream();
                os.write(line1.getBytes("UTF-8"));
                conn.connect();
                int responseCode=conn.getResponseCode();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteBuffer;
                // Only a 200 reply is read; any other status, or any exception, leaves
                // resultString null, which onPostExecute reports with an error toast.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    byteBuffer = new byte[8192];
                    int len = 0;
                    // Copies the reply in 8 KB chunks until read returns -1, then decodes the
                    // whole body as UTF-8.
                    while((len = is.read(byteBuffer)) != -1) {
                        baos.write(byteBuffer, 0, len);
                    }
                    byteBuffer = baos.toByteArray();
                    resultString = new String(byteBuffer, "UTF-8");
                }
            } catch (Exception e) {} finally {
                // Runs on every path, including when an exception was swallowed.
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();
            if (resultString != null) {
                // Replies "0" and "1" both go back, and "33" saves the address and opens
                // editprofile; any other body only closes the dialog.
                if (resultString.equals("0")) {
                    onBackPressed();
                } else if (resultString.equals("1")) {
                    onBackPressed();
                } else if (resultString.equals("33")) {
                    // These are the same keys onMapReady reads, so on the next mode 1 visit the
                    // camera opens on this address; apply writes them asynchronously.
                    SharedPreferences.Editor editor = uInfo.edit();
                    editor.putString("UserAdress", writeAdress);
                    editor.putString("UserLat", writeLat);
                    editor.putString("UserLong", writeLong);
                    editor.apply();

                    Intent uIntent = new Intent(adresinmap.this, editprofile.class);
                    uIntent.putExtra("UpdatedAddressOnMap", 1);
                    startActivity(uIntent);
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка системы", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
