/*
 * Shows the signed-in user's notification feed as a scrolling list of cards, with paging, a
 * clear-all action and a navigation drawer. onCreate reads the stored session and, when online,
 * starts CheckVersion. CheckVersion posts the app version and credentials, then either opens the
 * update or sign-in screen, or saves the returned profile and starts LoadEvents. LoadEvents
 * fetches the first page, ScrollLoadEvents appends later pages when the scroll view reaches its
 * bottom, and EventsDelete clears everything and restarts the chain. All tasks share the
 * activity's paging fields (HaveMoreEvents, CheckLoadEvents, PostsPageNow and the photo counters
 * and arrays), so the reset blocks must clear them together before CheckVersion runs again.
 */
package ru.bravidor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose four AsyncTask subclasses are inner classes, so they read and write its fields
 * directly on the UI thread in onPreExecute and onPostExecute. doInBackground reads only the
 * preferences and PostsPageNow, and stores its outcome in the task's own resultString.
 */
public class events extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Preferences file opened in onCreate and reopened in onRestart. Every request reads UserID
     * and UserPass from it, CheckVersion writes the refreshed profile into it, and the drawer
     * header is drawn from it.
     */
    private SharedPreferences uInfo;
    /**
     * Container inside ScrollEvents. Each load first appends a spinner and then a whole block of
     * cards, so later pages stack below earlier ones; the reset paths clear it with
     * removeAllViews.
     */
    LinearLayout EventsPageCont;
    ScrollView ScrollEvents;
    /**
     * Clear-all button. It is hidden while LoadEvents runs and shown once the first page is built;
     * its click listener is attached at that point.
     */
    FloatingActionButton EventsRemove;
    ActionBar actionBar;
    DrawerLayout drawer;
    View headerview;
    NavigationView navigationView;
    /**
     * Stays 0 when no user is stored. It is compared with ParentAuthorId to pick the card text,
     * passed as the owner id for type 3 and 4 events, and it decides which parts of the drawer
     * header are set up.
     */
    int MyUserID = 0;
    int UserType = 0;
    SettingsController SettingsModel;
    /**
     * Set true only when a page comes back with 31 entries. The scroll listener requests a new
     * page only while this is true, and ScrollLoadEvents clears it before each request, so paging
     * continues only if the next response sets it again.
     */
    boolean HaveMoreEvents = false;
    /**
     * Page number sent as pagenum. LoadEvents sets it to 1, and ScrollLoadEvents increments it
     * before each request, so the first scroll-triggered request asks for page 2.
     */
    int PostsPageNow = 1;

    /**
     * View ids of the photo ImageViews created by the most recent load, indexed by selNumPostLoad.
     * Each load reallocates it with 60 slots, and it runs in parallel with ArrPostContLoad.
     */
    int[] ArrIDPost;
    /**
     * Photo file name for each entry in ArrIDPost, or the marker "0" when the event had no photo;
     * the handlers read it to choose between a placeholder and a network load.
     */
    String[] ArrPostContLoad;

    /**
     * Running count of photo views across every page loaded since the last full reset, and the
     * view id given to the next photo. Example: a first page with 30 photos uses ids 0 to 29, so
     * page 2 starts at id 30. Only LoadEvents and the reset blocks set it back to 0.
     */
    int MaxselNumLoad = 0;

    /**
     * Gate for the scroll listener. It is false while a load is in flight or has not finished yet,
     * and set true when LoadEvents or ScrollLoadEvents finishes with usable data, so scroll events
     * during a request cannot start a second one.
     */
    Boolean CheckLoadEvents = false;

    /**
     * Number of photos registered by the current page only. It is reset at the start of every
     * page, so MaxselNumLoad minus this value gives the id of the page's first photo.
     */
    int selNumPostLoad = 0;

    /**
     * Shared by onCreate and onRestart so both open the same preferences file.
     */
    public final static String APP_PREFERENCES = "UserInfo"; //Имя настроек

    /**
     * Asks the server to clear all notifications by posting EventPageType=2 to the events
     * endpoint, with a modal progress dialog shown meanwhile. On success it wipes the page and the
     * paging state and reruns CheckVersion, which reloads the now-empty list.
     */
    class EventsDelete extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * The dialog is created when the task object is built, which happens in the confirm
         * button's handler on the UI thread, as a dialog requires.
         */
        ProgressDialog LoadProgress = new ProgressDialog(events.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url;
            String apiUrl;
            HttpURLConnection httpURLConnection;
            String urlParameters;

            try {
                // Same endpoint as the first-page load; only the EventPageType value tells the
                // server to delete rather than list.
                apiUrl = SettingsController.linkServer + "api/AndroidAPI/users/events.php";
                url = new URL(apiUrl);

                // Form-encoded body with the stored user id (0 if none) and the URL-encoded stored
                // password; a failure here, such as a malformed URL, returns early with
                // resultString still null.
                urlParameters = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8");
                urlParameters += "&EventPageType=" + "2";
            } catch (Exception e) {
                e.printStackTrace();
                // A null resultString makes onPostExecute show the system-error toast.
                return null;
            }
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // POST with output enabled, so the parameters go in the request body rather than
                // the query string.
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                httpURLConnection.connect();

                // getResponseCode sends the request and waits for the status; only a 200 response
                // has its body read, so any other status leaves resultString null.
                int responseCode = httpURLConnection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                if (responseCode == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();

                    int length;
                    // Copies the body in 8192-byte chunks until read returns -1 at end of stream,
                    // then decodes the collected bytes as UTF-8.
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }

                    byte[] array = result.toByteArray();
                    resultString = new String(array, "UTF-8");
                }
                wr.close();
                httpURLConnection.disconnect();
                // Any exception during the connection or read, such as a timeout or lost network,
                // lands here and leaves resultString null.
                return null;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // Dismissed before any branch, so the dialog closes whatever the server answered.
            LoadProgress.dismiss();

            // Null or "0" is a failure and shows a toast; "2" restarts the activity; any other
            // body counts as a successful delete.
            if ((resultString != null) && (!resultString.equals("0"))) {
                if (resultString.equals("2")) {
                    // finish followed by startActivity(getIntent()) recreates this screen with the
                    // same intent, so the whole flow from onCreate runs again.
                    finish();
                    startActivity(getIntent());
                } else {
                    // Same reset as the offline refresh handlers in onCreate: the views are
                    // cleared and every paging field is zeroed before CheckVersion, so the next
                    // spinner and cards go into an empty container with ids starting at 0.
                    ScrollEvents.fullScroll(View.FOCUS_UP);
                    HaveMoreEvents = false;
                    PostsPageNow = 1;
                    MaxselNumLoad = 0;
                    selNumPostLoad = 0;
                    ArrPostContLoad = null;
                    ArrIDPost = null;
                    CheckLoadEvents = false;
                    EventsPageCont.removeAllViews();
                    new events.CheckVersion().execute();
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Loads the first page of notifications. onPreExecute appends a spinner and hides the clear
     * button, doInBackground waits one second and posts EventPageType=1, and onPostExecute turns
     * the answer into a placeholder row, a restart, or a block of cards.
     */
    class LoadEvents extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(events.this);

        /**
         * Created while the task is built on the UI thread, so its messages are handled on the
         * main looper. onPostExecute sends message 0 only after the cards are attached, so
         * findViewById can find each photo by the id stored in ArrIDPost; because LoadEvents
         * resets the counters, indices 0 to MaxselNumLoad-1 line up with the arrays.
         */
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        if (MaxselNumLoad > 0) {
                            for (int s = 0; s < MaxselNumLoad; s++) {
                                // Ids are small integers assigned by this code, and a null result
                                // is skipped so a missing view cannot throw.
                                ImageView PhotoView = findViewById(ArrIDPost[s]);
                                if (PhotoView != null) {
                                    // The "0" marker set during parsing selects the local
                                    // placeholder; any other name is loaded from the server's
                                    // photos path, with the same placeholder shown until the
                                    // download finishes.
                                    if (ArrPostContLoad[s].equals("0")) {
                                        PhotoView.setBackgroundResource(R.drawable.nophotosmall);
                                    } else {
                                        Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[s]).placeholder(R.drawable.nophotosmall).into(PhotoView);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner must be added first: its layout params exist only after addView gives it
            // LinearLayout params.
            EventsPageCont.addView(LoadProgress);
            ViewGroup.LayoutParams layoutParams = LoadProgress.getLayoutParams();
            // Converts 30 dp to pixels for the spinner's width and height, truncating toward zero;
            // on a screen with density 2.0 this gives 60 px.
            layoutParams.height = layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(layoutParams);
            // The cast holds because the LinearLayout parent supplies LinearLayout.LayoutParams, a
            // MarginLayoutParams subclass; 20 dp of top margin separates the spinner from the
            // content above.
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int margintop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            margin.setMargins(0, margintop, 0, 0);
            LoadProgress.setLayoutParams(margin);
            // The clear button stays hidden until the list exists, so it cannot be pressed
            // mid-load.
            if (EventsRemove.getVisibility() != View.GONE) {
                EventsRemove.hide();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url;
            String apiUrl;
            HttpURLConnection httpURLConnection;
            String urlParameters;

            try {
                // One-second pause before the request; an interruption is caught below and ends
                // the task with resultString null.
                TimeUnit.SECONDS.sleep(1);
                apiUrl = SettingsController.linkServer + "api/AndroidAPI/users/events.php";
                url = new URL(apiUrl);
                urlParameters = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8");
                // Type 1 asks the events endpoint for the first page of notifications.
                urlParameters += "&EventPageType=" + "1";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                httpURLConnection.connect();

                int responseCode = httpURLConnection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                if (responseCode == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();

                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }

                    byte[] array = result.toByteArray();
                    resultString = new String(array, "UTF-8");
                }
                wr.close();
                httpURLConnection.disconnect();
                return null;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            try {
                // Null or "0" shows the error toast; "1" means the user has no notifications; "2"
                // restarts the activity; any other body is parsed as a JSON object whose keys are
                // Event0, Event1 and so on.
                if ((resultString != null) && (!resultString.equals("0"))) {
                    if (resultString.equals("1")) {
                        // Builds a full-width row holding a centred grey message that says there
                        // are no notifications.
                        LinearLayout ZeroEvents = new LinearLayout(events.this);
                        ZeroEvents.setOrientation(LinearLayout.HORIZONTAL);
                        ZeroEvents.setGravity(Gravity.LEFT);

                        LinearLayout EventBorder = new LinearLayout(events.this);
                        EventBorder.setOrientation(LinearLayout.HORIZONTAL);
                        EventBorder.setGravity(Gravity.CENTER_HORIZONTAL);

                        TextView NoEvents = new TextView(events.this);
                        NoEvents.setTextColor(Color.parseColor("#95a8ac"));
                        NoEvents.setTextSize(15);
                        NoEvents.setGravity(Gravity.CENTER_HORIZONTAL);
                        NoEvents.setText("Нет уведомлений!");
                        EventBorder.addView(NoEvents);
                        ZeroEvents.addView(EventBorder);
                        EventsPageCont.addView(ZeroEvents);
                        // The spinner is removed once the placeholder row is in place.
                        EventsPageCont.removeView(LoadProgress);
                        // Width and margins are set after addView, since the row has no layout
                        // params until then; 15 dp above and below the row, 2 dp around the inner
                        // border.
                        ViewGroup.LayoutParams Param = ZeroEvents.getLayoutParams();
                        Param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        ZeroEvents.setLayoutParams(Param);
                        ViewGroup.MarginLayoutParams ZeroEventsmerg = (ViewGroup.MarginLayoutParams) ZeroEvents.getLayoutParams();
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        ZeroEventsmerg.setMargins(0, margin, 0, margin);
                        ZeroEvents.setLayoutParams(ZeroEventsmerg);

                        ViewGroup.LayoutParams EventBorderParam = EventBorder.getLayoutParams();
                        EventBorderParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        EventBorder.setLayoutParams(EventBorderParam);
                        ViewGroup.MarginLayoutParams EventBorderMarg = (ViewGroup.MarginLayoutParams) EventBorder.getLayoutParams();
                        int margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                        EventBorderMarg.setMargins(0, margin2, 0, margin2);
                        EventBorder.setLayoutParams(EventBorderMarg);
                        // Loading is marked finished, but HaveMoreEvents stays as it was (false
                        // after any reset), so the scroll listener does not request further pages.
                        CheckLoadEvents = true;
                    } else {
                        if (resultString.equals("2")) {
                            finish();
                            startActivity(getIntent());
                        } else {
                            // Each entry is read with getString and parsed again, so an entry may
                            // be either a JSON string or a nested object, whose text form parses
                            // back the same way.
                            JSONObject jsonObject = new JSONObject(resultString);
                            // count is the number of keys in the response, which is also the
                            // number of events the loop expects, named Event0 through
                            // Event(count-1).
                            int count = jsonObject.length();

                            // A first-page load restarts all photo bookkeeping, so view ids begin
                            // again at 0 and the arrays get 60 fresh slots, enough for the at most
                            // 30 entries a page renders.
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];
                            PostsPageNow = 1;

                            // Exactly 31 entries means one more page exists: only 30 are drawn and
                            // paging is enabled. Example: keys Event0 to Event30 give a loop over
                            // i = 0 to 29, and Event30 is never read. With fewer entries
                            // HaveMoreEvents keeps its current value.
                            if (count == 31) {
                                count = 30;
                                HaveMoreEvents = true;
                            }

                            LinearLayout MainEventView = new LinearLayout(events.this);
                            MainEventView.setOrientation(LinearLayout.VERTICAL);
                            for (int i = 0; i < count; i++) {
                                // A missing key or a wrong value type throws JSONException, which
                                // skips the rest of the loop; the cards built so far are never
                                // attached, because MainEventView is added only after the loop.
                                JSONObject userData = new JSONObject(jsonObject.getString("Event" + i));
                                int EventType = userData.getInt("EventType");
                                int IDown = userData.getInt("IDown");
                                final int ParentId = userData.getInt("ParentId");
                                final int ParentAuthorId = userData.getInt("ParentAuthorId");
                                String EventNick;
                                userData.getString("EvText");
                                EventNick = userData.getString("EventNick");
                                final String finalEventNick = EventNick;
                                String EventName = userData.getString("EventName");
                                String EventPhoto = userData.getString("EventPhoto");
                                String EvDate = userData.getString("EvDate");

                                LinearLayout EventLayout = new LinearLayout(events.this);
                                EventLayout.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                EventLayout.setOrientation(LinearLayout.HORIZONTAL);
                                EventLayout.setGravity(Gravity.CENTER_VERTICAL);

                                // Click routing by event type: type 1 with positive ids opens the
                                // offer, types 2 and 3 with a positive ParentId open the order,
                                // type 4 opens the user's own ratings, and type 5 with positive
                                // ids opens the order. Any other type, or missing ids, leaves the
                                // card without a click listener.
                                if ((EventType == 1) && (ParentId > 0) && (ParentAuthorId > 0)) {
                                    EventLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(events.this, FullOffer.class);
                                            intent.putExtra("SelectOffer", ParentId);
                                            intent.putExtra("OfferUserID", ParentAuthorId);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    if (((EventType == 2) || (EventType == 3)) && (ParentId > 0)) {
                                        EventLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The listener re-checks the captured type to pick
                                                // the order owner: for type 2 it is the event's
                                                // IDown user, for type 3 it is the current user.
                                                if (EventType == 2) {
                                                    Intent intent = new Intent(events.this, FullOrder.class);
                                                    intent.putExtra("SelectOrder", ParentId);
                                                    intent.putExtra("OrderUserID", IDown);
                                                    startActivity(intent);
                                                } else if (EventType == 3) {
                                                    Intent intent = new Intent(events.this, FullOrder.class);
                                                    intent.putExtra("SelectOrder", ParentId);
                                                    intent.putExtra("OrderUserID", MyUserID);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                    } else {
                                        if (EventType == 4) {
                                            EventLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The rating screen is opened for the current user,
                                                    // with the nick taken from preferences rather than
                                                    // from the event.
                                                    Intent intent = new Intent(events.this, rating.class);
                                                    intent.putExtra("SelectUser", MyUserID);
                                                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            if ((EventType == 5) && (ParentId > 0) && (ParentAuthorId > 0)) {
                                                EventLayout.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(events.this, FullOrder.class);
                                                        intent.putExtra("SelectOrder", ParentId);
                                                        // For type 5 the order owner is ParentAuthorId, the
                                                        // same id used to pick the card text below.
                                                        intent.putExtra("OrderUserID", ParentAuthorId);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }

                                // Card structure: EventLayout holds Card, which holds Photo and
                                // CartBody; CartBody holds CartHead (icon and name), then the
                                // text, then the date.
                                LinearLayout Card = new LinearLayout(events.this);
                                Card.setBackgroundColor(Color.rgb(255, 255, 255));
                                Card.setOrientation(LinearLayout.HORIZONTAL);
                                Card.setGravity(Gravity.TOP);

                                LinearLayout CartBody = new LinearLayout(events.this);
                                CartBody.setBackgroundColor(Color.rgb(255, 255, 255));
                                CartBody.setOrientation(LinearLayout.VERTICAL);
                                CartBody.setGravity(Gravity.LEFT);

                                LinearLayout CartHead = new LinearLayout(events.this);
                                CartHead.setBackgroundColor(Color.rgb(255, 255, 255));
                                CartHead.setOrientation(LinearLayout.HORIZONTAL);
                                CartHead.setGravity(Gravity.CENTER_VERTICAL);

                                ImageView Photo = new ImageView(events.this);
                                // Types 2 and 3 show a fixed information image with no id and no
                                // profile link, so they take no slot in the photo arrays.
                                if ((EventType == 2) || (EventType == 3)) {
                                    Photo.setImageResource(R.drawable.information);
                                } else {
                                    // The id is the running count before it is incremented.
                                    // Example: the third photo on a first page gets id 2, and its
                                    // id is stored at ArrIDPost[2].
                                    Photo.setId(MaxselNumLoad);
                                    ArrIDPost[selNumPostLoad] = Photo.getId();
                                    // Tapping the photo opens the profile of the user who caused
                                    // the event, with that user's nick.
                                    Photo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(events.this, profile.class);
                                            intent.putExtra("SelectUser", IDown);
                                            intent.putExtra("SelectUserNick", finalEventNick);
                                            startActivity(intent);
                                        }
                                    });
                                    // An empty photo name is stored as the "0" marker that the
                                    // handler maps to the placeholder image.
                                    if (EventPhoto.equals("")) {
                                        ArrPostContLoad[selNumPostLoad] = "0";
                                    } else {
                                        ArrPostContLoad[selNumPostLoad] = EventPhoto;
                                    }
                                    // Both counters advance together here; they drift apart only
                                    // when ScrollLoadEvents resets selNumPostLoad for a new page.
                                    selNumPostLoad++;
                                    MaxselNumLoad++;
                                }

                                ImageView EventIcon = new ImageView(events.this);
                                // Types 1 and 5 share the comment icon and types 2 and 3 share the
                                // info icon; any other type gets no icon.
                                if (EventType == 1) {
                                    EventIcon.setBackgroundResource(R.drawable.commico);
                                } else if (EventType == 2) {
                                    EventIcon.setBackgroundResource(R.drawable.infoico);
                                } else if (EventType == 3) {
                                    EventIcon.setBackgroundResource(R.drawable.infoico);
                                } else if (EventType == 4) {
                                    EventIcon.setBackgroundResource(R.drawable.feedico);
                                } else if (EventType == 5) {
                                    EventIcon.setBackgroundResource(R.drawable.commico);
                                }

                                // Names longer than 31 characters are cut to their first 29 plus
                                // "..", giving exactly 31. Example: a 40-character name becomes 29
                                // characters and "..". A name of exactly 31 characters is left
                                // unchanged.
                                if (EventName.length() > 31) {
                                    EventName = EventName.substring(0, 29) + "..";
                                }
                                TextView Name = new TextView(events.this);
                                Name.setTextColor(Color.parseColor("#206fae"));
                                Name.setTextSize(15);
                                // Types 2 and 3 show a fixed "information" heading instead of a
                                // user name, and the heading is not clickable.
                                if ((EventType == 2) || (EventType == 3)) {
                                    Name.setText("Информация");
                                } else {
                                    Name.setText(EventName);
                                    Name.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(events.this, profile.class);
                                            intent.putExtra("SelectUser", IDown);
                                            intent.putExtra("SelectUserNick", finalEventNick);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                TextView EventText = new TextView(events.this);
                                EventText.setTextSize(13);
                                EventText.setTextColor(Color.parseColor("#515151"));
                                // For types 1 and 5 the text depends on who owns the parent item:
                                // if it is the current user the text says the sender commented on
                                // their offer or order, otherwise it says they replied to the
                                // user's comment. Types 2 to 4 insert EventNick into the sentence,
                                // and an unknown type leaves the text empty.
                                if (EventType == 1) {
                                    if (ParentAuthorId == MyUserID) {
                                        EventText.setText("Прокомментировал ваше предложение.");
                                    } else {
                                        EventText.setText("Ответил на ваш комментарий.");
                                    }
                                } else if (EventType == 2) {
                                    EventText.setText("Пользователь " + EventNick + " выбрал вас в качестве исполнителя заказа. Пожалуйста, не забудьте оставить отзыв.");
                                } else if (EventType == 3) {
                                    EventText.setText("Вы выбрали пользователя " + EventNick + " в качестве исполнителя вашего заказа. Пожалуйста, не забудьте оставить отзыв.");
                                } else if (EventType == 4) {
                                    EventText.setText("Пользователь " + EventNick + " оставил вам новый отзыв.");
                                } else if (EventType == 5) {
                                    if (ParentAuthorId == MyUserID) {
                                        EventText.setText("Прокомментировал ваш заказ.");
                                    } else {
                                        EventText.setText("Ответил на ваш комментарий.");
                                    }
                                }

                                TextView EventTime = new TextView(events.this);
                                EventTime.setTextColor(Color.parseColor("#8a8c8a"));
                                EventTime.setTextSize(13);
                                EventTime.setText(EvDate);


                                // Children are added before their params are adjusted, since each
                                // view gets LinearLayout params only when added to its parent;
                                // MainEventView itself is attached to the page only after the
                                // loop.
                                Card.addView(Photo);
                                CartHead.addView(EventIcon);
                                CartHead.addView(Name);
                                CartBody.addView(CartHead);
                                CartBody.addView(EventText);
                                CartBody.addView(EventTime);
                                Card.addView(CartBody);
                                EventLayout.addView(Card);
                                MainEventView.addView(EventLayout);

                                ViewGroup.LayoutParams Param = EventLayout.getLayoutParams();
                                Param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                EventLayout.setLayoutParams(Param);
                                ViewGroup.MarginLayoutParams UserCard = (ViewGroup.MarginLayoutParams) EventLayout.getLayoutParams();
                                // 10 dp is the gap between cards and 5 dp is the spacing between
                                // lines inside a card.
                                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                int margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                // Every card gets a 10 dp top margin; the last card also gets a 10
                                // dp bottom margin, but only when no further page is expected,
                                // since otherwise another block is appended below it.
                                if (!HaveMoreEvents) {
                                    if ((i + 1) == count) {
                                        UserCard.setMargins(0, margin, 0, margin);
                                    } else {
                                        UserCard.setMargins(0, margin, 0, 0);
                                    }
                                } else {
                                    UserCard.setMargins(0, margin, 0, 0);
                                }
                                EventLayout.setLayoutParams(UserCard);

                                ViewGroup.LayoutParams CardPar = Card.getLayoutParams();
                                CardPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                Card.setLayoutParams(CardPar);

                                ViewGroup.LayoutParams BodyPar = CartBody.getLayoutParams();
                                BodyPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                CartBody.setLayoutParams(BodyPar);
                                ViewGroup.MarginLayoutParams BodyMarg = (ViewGroup.MarginLayoutParams) CartBody.getLayoutParams();
                                int margin4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                // The body is inset 10 dp on the left, top and right, and has no
                                // bottom margin; the date line below adds the bottom gap.
                                BodyMarg.setMargins(margin4, margin4, margin4, 0);
                                CartBody.setLayoutParams(BodyMarg);

                                ViewGroup.LayoutParams HeadPar = CartHead.getLayoutParams();
                                HeadPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                CartHead.setLayoutParams(HeadPar);

                                ViewGroup.LayoutParams Param2 = Photo.getLayoutParams();
                                // The photo is a 65 dp square with 10 dp margins on all sides
                                // except the right, where the body's own left margin supplies the
                                // space.
                                Param2.height = Param2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                Photo.setLayoutParams(Param2);
                                ViewGroup.MarginLayoutParams Mergin11 = (ViewGroup.MarginLayoutParams) Photo.getLayoutParams();
                                Mergin11.setMargins(margin4, margin4, 0, margin4);
                                Photo.setLayoutParams(Mergin11);

                                ViewGroup.LayoutParams Param88 = EventIcon.getLayoutParams();
                                // The icon keeps its drawable's natural size.
                                Param88.width = Param88.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                EventIcon.setLayoutParams(Param88);

                                ViewGroup.MarginLayoutParams Mergin4 = (ViewGroup.MarginLayoutParams) Name.getLayoutParams();
                                // 10 dp between the icon and the name.
                                Mergin4.setMargins(margin4, 0, 0, 0);
                                Name.setLayoutParams(Mergin4);

                                ViewGroup.MarginLayoutParams Mergin5 = (ViewGroup.MarginLayoutParams) EventText.getLayoutParams();
                                Mergin5.setMargins(0, margin2, 0, 0);
                                EventText.setLayoutParams(Mergin5);

                                ViewGroup.MarginLayoutParams Mergin2 = (ViewGroup.MarginLayoutParams) EventTime.getLayoutParams();
                                Mergin2.setMargins(0, margin2, 0, margin4);
                                EventTime.setLayoutParams(Mergin2);
                            }
                            // Order matters: the block is attached before the message is sent, and
                            // sendEmptyMessage only queues the message, so the handler runs after
                            // this method returns and finds the photo views in the hierarchy.
                            CheckLoadEvents = true;
                            EventsPageCont.addView(MainEventView);
                            EventsPageCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                            // The clear button appears after a successful first-page load, and its
                            // listener keeps this page's count.
                            EventsRemove.show();
                            final int finalNumEvents = count;
                            EventsRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // With zero events nothing happens; otherwise a confirmation
                                    // dialog is shown whose positive button starts EventsDelete
                                    // and whose negative button just closes the dialog.
                                    if (finalNumEvents > 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(events.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                        builder.setTitle("Очистить уведомления");
                                        builder.setMessage("Вы уверены? Восстановить уведомления будет невозможно.");
                                        builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                            public void onClick (DialogInterface dialog, int which){
                                                new EventsDelete().execute();
                                            }
                                        });
                                        builder.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                            public void onClick (DialogInterface dialog, int which){
                                                // Do nothing
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Null or "0" marks loading as finished and shows the system-error toast; the
                    // spinner added in onPreExecute is not removed on this path.
                    CheckLoadEvents = true;
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (JSONException e) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Appends the next page of notifications below the current list. It uses its own endpoint with
     * a pagenum parameter and keeps the running view ids, so photos on the new page continue the
     * numbering from earlier pages.
     */
    class ScrollLoadEvents extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(events.this);
        /**
         * The arrays hold only the current page, so i walks from 0 to selNumPostLoad-1 while s
         * only counts the iterations. Example: after a first page of 30 photos and a second of 28,
         * MaxselNumLoad is 58 and selNumPostLoad is 28, so s runs 30 to 57, i runs 0 to 27, and
         * ArrIDPost[0] holds id 30.
         */
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        if (MaxselNumLoad > 0) {
                            int i = 0;
                            for (int s = (MaxselNumLoad - selNumPostLoad); s < MaxselNumLoad; s++) {
                                ImageView PhotoView = findViewById(ArrIDPost[i]);
                                if (PhotoView != null) {
                                    if (ArrPostContLoad[i].equals("0")) {
                                        PhotoView.setBackgroundResource(R.drawable.nophotosmall);
                                    } else {
                                        Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(PhotoView);
                                    }
                                }
                                i++;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EventsPageCont.addView(LoadProgress);
            // Paging is switched off and the page number advanced on the UI thread before
            // doInBackground reads it; only a 31-entry answer turns paging back on.
            HaveMoreEvents = false;
            PostsPageNow++;
            ViewGroup.LayoutParams layoutParams = LoadProgress.getLayoutParams();
            layoutParams.height = layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int margintop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // The spinner gets 20 dp above and below, and the scroll view jumps to the bottom so
            // the spinner is visible.
            margin.setMargins(0, margintop, 0, margintop);
            LoadProgress.setLayoutParams(margin);
            ScrollEvents.fullScroll(View.FOCUS_DOWN);
        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url;
            String apiUrl;
            HttpURLConnection httpURLConnection;
            String urlParameters;

            try {
                TimeUnit.SECONDS.sleep(1);
                // Later pages come from a separate endpoint that takes a page number instead of an
                // EventPageType.
                apiUrl = SettingsController.linkServer + "api/AndroidAPI/users/" + "loadevents.php";
                url = new URL(apiUrl);

                urlParameters = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8");
                // PostsPageNow is 2 on the first scroll load, 3 on the next, and so on.
                urlParameters += "&pagenum=" + PostsPageNow;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                httpURLConnection.connect();

                int responseCode = httpURLConnection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                if (responseCode == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();

                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }

                    byte[] array = result.toByteArray();
                    resultString = new String(array, "UTF-8");
                }
                wr.close();
                httpURLConnection.disconnect();
                return null;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            try {
                // "1" means no more entries: the spinner is removed, and because HaveMoreEvents
                // and CheckLoadEvents both stay false, the scroll listener stops requesting pages.
                // "2" restarts the activity; other bodies are parsed as a page.
                if ((resultString != null) && (!resultString.equals("0"))) {
                    if (resultString.equals("1")) {
                        EventsPageCont.removeView(LoadProgress);
                        // Пустой результат
                    } else {
                        if (resultString.equals("2")) {
                            finish();
                            startActivity(getIntent());
                        } else {
                            JSONObject jsonObject = new JSONObject(resultString);
                            int count = jsonObject.length();

                            // Unlike LoadEvents, only the per-page state is reset; MaxselNumLoad
                            // and PostsPageNow carry over, so new photo ids continue after the
                            // previous pages' ids.
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];

                            // Same 31-entry rule as the first page: 30 are drawn, and
                            // HaveMoreEvents is set so the next scroll to the bottom fetches
                            // another page.
                            if (count == 31) {
                                count = 30;
                                HaveMoreEvents = true;
                            }

                            LinearLayout MainEventView = new LinearLayout(events.this);
                            MainEventView.setOrientation(LinearLayout.VERTICAL);
                            for (int i = 0; i < count; i++) {
                                // Entries are parsed exactly as in LoadEvents, and a failure again
                                // leaves the partly built block detached and shows the error
                                // toast.
                                JSONObject userData = new JSONObject(jsonObject.getString("Event" + i));
                                int EventType = userData.getInt("EventType");
                                final int IDown = userData.getInt("IDown");
                                final int ParentId = userData.getInt("ParentId");
                                final int ParentAuthorId = userData.getInt("ParentAuthorId");
                                String EventNick;
                                userData.getString("EvText");
                                EventNick = userData.getString("EventNick");
                                final String finalEventNick = EventNick;
                                String EventName = userData.getString("EventName");
                                String EventPhoto = userData.getString("EventPhoto");
                                String EvDate = userData.getString("EvDate");

                                LinearLayout EventLayout = new LinearLayout(events.this);
                                EventLayout.setBackgroundColor(Color.parseColor("#d8e3f0"));
                                EventLayout.setOrientation(LinearLayout.HORIZONTAL);
                                EventLayout.setGravity(Gravity.CENTER_VERTICAL);

                                // Click routing is the same as on the first page: by type and id,
                                // to the offer, the order, or the user's ratings.
                                if ((EventType == 1) && (ParentId > 0) && (ParentAuthorId > 0)) {
                                    EventLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(events.this, FullOffer.class);
                                            intent.putExtra("SelectOffer", ParentId);
                                            intent.putExtra("OfferUserID", ParentAuthorId);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    if (((EventType == 2) || (EventType == 3)) && (ParentId > 0)) {
                                        EventLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (EventType == 2) {
                                                    Intent intent = new Intent(events.this, FullOrder.class);
                                                    intent.putExtra("SelectOrder", ParentId);
                                                    intent.putExtra("OrderUserID", IDown);
                                                    startActivity(intent);
                                                } else if (EventType == 3) {
                                                    Intent intent = new Intent(events.this, FullOrder.class);
                                                    intent.putExtra("SelectOrder", ParentId);
                                                    intent.putExtra("OrderUserID", MyUserID);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                    } else {
                                        if (EventType == 4) {
                                            EventLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(events.this, rating.class);
                                                    intent.putExtra("SelectUser", MyUserID);
                                                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            if ((EventType == 5) && (ParentId > 0) && (ParentAuthorId > 0)) {
                                                EventLayout.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(events.this, FullOrder.class);
                                                        intent.putExtra("SelectOrder", ParentId);
                                                        intent.putExtra("OrderUserID", ParentAuthorId);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }

                                LinearLayout Card = new LinearLayout(events.this);
                                Card.setBackgroundColor(Color.rgb(255, 255, 255));
                                Card.setOrientation(LinearLayout.HORIZONTAL);
                                Card.setGravity(Gravity.TOP);

                                LinearLayout CartBody = new LinearLayout(events.this);
                                CartBody.setBackgroundColor(Color.rgb(255, 255, 255));
                                CartBody.setOrientation(LinearLayout.VERTICAL);
                                CartBody.setGravity(Gravity.LEFT);

                                LinearLayout CartHead = new LinearLayout(events.this);
                                CartHead.setBackgroundColor(Color.rgb(255, 255, 255));
                                CartHead.setOrientation(LinearLayout.HORIZONTAL);
                                CartHead.setGravity(Gravity.CENTER_VERTICAL);

                                ImageView Photo = new ImageView(events.this);
                                if ((EventType == 2) || (EventType == 3)) {
                                    Photo.setImageResource(R.drawable.information);
                                } else {
                                    // The photo id is the running total across pages, while the
                                    // array index restarts at 0 for this page.
                                    Photo.setId(MaxselNumLoad);
                                    ArrIDPost[selNumPostLoad] = Photo.getId();
                                    Photo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(events.this, profile.class);
                                            intent.putExtra("SelectUser", IDown);
                                            intent.putExtra("SelectUserNick", finalEventNick);
                                            startActivity(intent);
                                        }
                                    });
                                    if (EventPhoto.equals("")) {
                                        ArrPostContLoad[selNumPostLoad] = "0";
                                    } else {
                                        ArrPostContLoad[selNumPostLoad] = EventPhoto;
                                    }
                                    selNumPostLoad++;
                                    MaxselNumLoad++;
                                }

                                ImageView EventIcon = new ImageView(events.this);
                                if (EventType == 1) {
                                    EventIcon.setBackgroundResource(R.drawable.commico);
                                } else if (EventType == 2) {
                                    EventIcon.setBackgroundResource(R.drawable.infoico);
                                } else if (EventType == 3) {
                                    EventIcon.setBackgroundResource(R.drawable.infoico);
                                } else if (EventType == 4) {
                                    EventIcon.setBackgroundResource(R.drawable.feedico);
                                } else if (EventType == 5) {
                                    EventIcon.setBackgroundResource(R.drawable.commico);
                                }

                                // Same truncation rule: names over 31 characters become their
                                // first 29 plus "..".
                                if (EventName.length() > 31) {
                                    EventName = EventName.substring(0, 29) + "..";
                                }
                                TextView Name = new TextView(events.this);
                                Name.setTextColor(Color.parseColor("#206fae"));
                                Name.setTextSize(15);
                                if ((EventType == 2) || (EventType == 3)) {
                                    Name.setText("Информация");
                                } else {
                                    Name.setText(EventName);
                                    Name.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(events.this, profile.class);
                                            intent.putExtra("SelectUser", IDown);
                                            intent.putExtra("SelectUserNick", finalEventNick);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                TextView EventText = new TextView(events.this);
                                EventText.setTextSize(13);
                                EventText.setTextColor(Color.parseColor("#515151"));
                                // The text rules match LoadEvents: ownership of the parent item
                                // decides the wording for types 1 and 5.
                                if (EventType == 1) {
                                    if (ParentAuthorId == MyUserID) {
                                        EventText.setText("Прокомментировал ваше предложение.");
                                    } else {
                                        EventText.setText("Ответил на ваш комментарий.");
                                    }
                                } else if (EventType == 2) {
                                    EventText.setText("Пользователь " + EventNick + " выбрал вас в качестве исполнителя заказа. Пожалуйста, не забудьте оставить отзыв.");
                                } else if (EventType == 3) {
                                    EventText.setText("Вы выбрали пользователя " + EventNick + " в качестве исполнителя вашего заказа. Пожалуйста, не забудьте оставить отзыв.");
                                } else if (EventType == 4) {
                                    EventText.setText("Пользователь " + EventNick + " оставил вам новый отзыв.");
                                } else if (EventType == 5) {
                                    if (ParentAuthorId == MyUserID) {
                                        EventText.setText("Прокомментировал ваш заказ.");
                                    } else {
                                        EventText.setText("Ответил на ваш комментарий.");
                                    }
                                }

                                TextView EventTime = new TextView(events.this);
                                EventTime.setTextColor(Color.parseColor("#8a8c8a"));
                                EventTime.setTextSize(13);
                                EventTime.setText(EvDate);


                                Card.addView(Photo);
                                CartHead.addView(EventIcon);
                                CartHead.addView(Name);
                                CartBody.addView(CartHead);
                                CartBody.addView(EventText);
                                CartBody.addView(EventTime);
                                Card.addView(CartBody);
                                EventLayout.addView(Card);
                                MainEventView.addView(EventLayout);

                                ViewGroup.LayoutParams Param = EventLayout.getLayoutParams();
                                Param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                EventLayout.setLayoutParams(Param);
                                ViewGroup.MarginLayoutParams UserCard = (ViewGroup.MarginLayoutParams) EventLayout.getLayoutParams();
                                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                int margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                // The bottom margin is added to the last card only when this page
                                // says no further page exists.
                                if (!HaveMoreEvents) {
                                    if ((i + 1) == count) {
                                        UserCard.setMargins(0, margin, 0, margin);
                                    } else {
                                        UserCard.setMargins(0, margin, 0, 0);
                                    }
                                } else {
                                    UserCard.setMargins(0, margin, 0, 0);
                                }
                                EventLayout.setLayoutParams(UserCard);

                                ViewGroup.LayoutParams CardPar = Card.getLayoutParams();
                                CardPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                Card.setLayoutParams(CardPar);

                                ViewGroup.LayoutParams BodyPar = CartBody.getLayoutParams();
                                BodyPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                CartBody.setLayoutParams(BodyPar);
                                ViewGroup.MarginLayoutParams BodyMarg = (ViewGroup.MarginLayoutParams) CartBody.getLayoutParams();
                                int margin4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                BodyMarg.setMargins(margin4, margin4, margin4, 0);
                                CartBody.setLayoutParams(BodyMarg);

                                ViewGroup.LayoutParams HeadPar = CartHead.getLayoutParams();
                                HeadPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                CartHead.setLayoutParams(HeadPar);

                                ViewGroup.LayoutParams Param2 = Photo.getLayoutParams();
                                Param2.height = Param2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                Photo.setLayoutParams(Param2);
                                ViewGroup.MarginLayoutParams Mergin11 = (ViewGroup.MarginLayoutParams) Photo.getLayoutParams();
                                Mergin11.setMargins(margin4, margin4, 0, margin4);
                                Photo.setLayoutParams(Mergin11);

                                ViewGroup.LayoutParams Param88 = EventIcon.getLayoutParams();
                                Param88.width = Param88.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                EventIcon.setLayoutParams(Param88);

                                ViewGroup.MarginLayoutParams Mergin4 = (ViewGroup.MarginLayoutParams) Name.getLayoutParams();
                                Mergin4.setMargins(margin4, 0, 0, 0);
                                Name.setLayoutParams(Mergin4);

                                ViewGroup.MarginLayoutParams Mergin5 = (ViewGroup.MarginLayoutParams) EventText.getLayoutParams();
                                Mergin5.setMargins(0, margin2, 0, 0);
                                EventText.setLayoutParams(Mergin5);

                                ViewGroup.MarginLayoutParams Mergin2 = (ViewGroup.MarginLayoutParams) EventTime.getLayoutParams();
                                Mergin2.setMargins(0, margin2, 0, margin4);
                                EventTime.setLayoutParams(Mergin2);
                            }
                            // Same order as the first page: the block is attached and the spinner
                            // removed before the photo message is queued. The clear button is not
                            // touched here, so it keeps the first page's count.
                            CheckLoadEvents = true;
                            EventsPageCont.addView(MainEventView);
                            EventsPageCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                        }
                    }
                } else {
                    // Null or "0" just removes the spinner with no toast; both paging gates stay
                    // false, so no further page is requested from scrolling.
                    EventsPageCont.removeView(LoadProgress);
                }
            } catch (JSONException e) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Checks the app version and the stored session with the server before the list loads, and
     * refreshes the saved profile and drawer header from the answer; every successful path ends by
     * starting LoadEvents.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url;
            String apiUrl;
            HttpURLConnection httpURLConnection;
            String urlParameters;

            try {
                apiUrl = SettingsController.linkServer + "api/AndroidAPI/version.php";
                url = new URL(apiUrl);
                // With a stored user id the credentials are sent along with the version from
                // SettingsModel; without one only the version is sent.
                if (uInfo.getInt("UserID", 0) > 0) {
                    urlParameters = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") + "&version=" + SettingsModel.getVersion();
                } else {
                    urlParameters = "version=" + SettingsModel.getVersion();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                httpURLConnection.connect();

                int responseCode = httpURLConnection.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                if (responseCode == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();

                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }

                    byte[] array = result.toByteArray();
                    resultString = new String(array, "UTF-8");
                }
                wr.close();
                httpURLConnection.disconnect();
                return null;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // Decision table: null shows a toast; a one-character body "2" opens the update screen
            // and "0" signs the user out, while any other single character does nothing; longer
            // bodies are parsed as JSON.
            if (resultString != null) {
                if (resultString.length() == 1) {
                    if (resultString.equals("2")) {
                        Intent intent = new Intent(events.this, update.class);
                        startActivity(intent);
                    } else {
                        if (resultString.equals("0")) {
                            // Sign-out: session and profile keys, unread counters, search filters
                            // and new-offer drafts are reset, then the sign-in screen opens. apply
                            // writes in the background but updates the in-memory values at once.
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
                            // The previous service city is kept as OldSrchServCity only when it is
                            // greater than 1, so values of 0 or 1 never overwrite an earlier saved
                            // city.
                            if (uInfo.getInt("SrchServCity", 0) > 1) {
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
                            Intent intent = new Intent(events.this, signin.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(resultString);
                        // Status 1 removes the user bar from the drawer header and loads events
                        // straight away; any other status carries the full profile handled below.
                        int ResultID = jsonObject.getInt("status");
                        if (ResultID == 1) {
                            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout MainNavigation = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                            if ((MainNavigBody != null) && (MainNavigation != null)) {
                                MainNavigBody.removeView(MainNavigation);
                            }
                            new LoadEvents().execute();
                        } else {
                            int Banned = jsonObject.getInt("Banned");
                            int UserID = jsonObject.getInt("UserID");
                            String UserName = jsonObject.getString("UserName");
                            String UserNick = jsonObject.getString("UserNick");
                            String UserEmail = jsonObject.getString("UserEmail");
                            String UserPhone = "";
                            // JSON null reads back from getString as the text "null", which is
                            // replaced by an empty default; the same pattern repeats for the
                            // optional fields below.
                            if ((jsonObject.getString("UserPhone") != null) && (!jsonObject.getString("UserPhone").equals("null"))) {
                                UserPhone = jsonObject.getString("UserPhone");
                            }
                            String UserLastDate = jsonObject.getString("UserLastDate");
                            int UserCity = jsonObject.getInt("UserCity");
                            String UserCityName = jsonObject.getString("UserCityName");
                            int UserType = jsonObject.getInt("UserType");
                            String UserPhoto = "";
                            if ((jsonObject.getString("UserPhoto") != null) && (!jsonObject.getString("UserPhoto").equals("null"))) {
                                UserPhoto = jsonObject.getString("UserPhoto");
                            }
                            int UserPhotoID = 0;
                            // The photo id is checked as text first, so a JSON null leaves it at 0
                            // instead of throwing on getInt.
                            if ((jsonObject.getString("UserPhotoID") != null) && (!jsonObject.getString("UserPhotoID").equals("null"))) {
                                UserPhotoID = jsonObject.getInt("UserPhotoID");
                            }
                            String ShowPhone = jsonObject.getString("ShowPhone");
                            String GetMessage = jsonObject.getString("GetMessage");
                            jsonObject.getInt("NewEvents");
                            int NewMessages = jsonObject.getInt("NewMessages");
                            String UserSpec = "0";
                            if ((jsonObject.getString("UserSpec") != null) && (!jsonObject.getString("UserSpec").equals("null"))) {
                                UserSpec = jsonObject.getString("UserSpec");
                            }
                            String UserAbout = "";
                            if ((jsonObject.getString("UserAbout") != null) && (!jsonObject.getString("UserAbout").equals("null"))) {
                                UserAbout = jsonObject.getString("UserAbout");
                            }
                            String UserService = "";
                            if ((jsonObject.getString("UserService") != null) && (!jsonObject.getString("UserService").equals("null"))) {
                                UserService = jsonObject.getString("UserService");
                            }
                            String UserAdress = "";
                            if ((jsonObject.getString("UserAdress") != null) && (!jsonObject.getString("UserAdress").equals("null"))) {
                                UserAdress = jsonObject.getString("UserAdress");
                            }
                            String UserLat = "";
                            if ((jsonObject.getString("UserLat") != null) && (!jsonObject.getString("UserLat").equals("null"))) {
                                UserLat = jsonObject.getString("UserLat");
                            }
                            String UserLong = "";
                            if ((jsonObject.getString("UserLong") != null) && (!jsonObject.getString("UserLong").equals("null"))) {
                                UserLong = jsonObject.getString("UserLong");
                            }
                            int NewOfferCheck = jsonObject.getInt("NewOfferCheck");
                            // Banned values 0 and 5 keep the session and refresh the profile; any
                            // other value falls through to the sign-out branch.
                            if ((Banned == 0) || (Banned == 5)) {
                                SharedPreferences.Editor editor = uInfo.edit();
                                // The events counter is zeroed because the user is now on this
                                // screen. The message counter takes the server value, and
                                // OLDMessages is cleared only when there are no new messages.
                                editor.putInt("NewEvents", 0);
                                editor.putInt("OLDEvents", 0);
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
                                editor.putString("LastDate", UserLastDate);
                                editor.putInt("UserType", UserType);
                                editor.putString("LastDate", UserLastDate);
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

                                // The header line combines the saved name and city. Because apply
                                // has already updated the in-memory values, the reads below see
                                // the new counters, so the events badge block is skipped after
                                // NewEvents was set to 0 above.
                                TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
                                UserAboutHead.setText(uInfo.getString("UserName", "") + ", " + UserCityName);
                                if (uInfo.getInt("NewMessages", 0) > 0) {
                                    ImageView MessagesIco = (ImageView) headerview.findViewById(R.id.navmessageico);
                                    MessagesIco.setImageResource(R.drawable.newmessage);
                                    TextView MessagesText = (TextView) headerview.findViewById(R.id.navmessagetext);
                                    MessagesText.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    MessagesText.setTextColor(Color.parseColor("#203f4c"));
                                    MessagesText.setTextSize(11);
                                }
                                if (uInfo.getInt("NewEvents", 0) > 0) {
                                    ImageView EventsIco = (ImageView) headerview.findViewById(R.id.naveventico);
                                    EventsIco.setImageResource(R.drawable.newevents);
                                    TextView EventsText = (TextView) headerview.findViewById(R.id.naveventtext);
                                    EventsText.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    EventsText.setTextColor(Color.parseColor("#203f4c"));
                                    EventsText.setTextSize(11);
                                }

                                GridLayout Messagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                                GridLayout Eventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                                // The messages entry opens the messages screen, while the events
                                // entry, already the current screen, only closes the drawer and
                                // scrolls the list to the top.
                                Messagesnav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(events.this, messages.class);
                                        startActivity(intent);
                                    }
                                });
                                Eventsnav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if ((drawer.isDrawerOpen(GravityCompat.START)) && (drawer.isDrawerOpen(Gravity.START))) {
                                            drawer.closeDrawer(Gravity.START);
                                            ScrollEvents.fullScroll(View.FOCUS_UP);
                                        }
                                    }
                                });
                                // Events are loaded only after the profile has been saved and the
                                // header updated.
                                new LoadEvents().execute();
                            } else {
                                // Same sign-out reset as for a "0" answer, used when the account's
                                // Banned value is not 0 or 5.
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
                                if (uInfo.getInt("SrchServCity", 0) > 1) {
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
                                Intent intent = new Intent(events.this, signin.class);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Wires the views, checks that a user is stored, sets up the drawer and its header, then
     * either starts CheckVersion when online or builds an offline refresh panel. It also installs
     * the scroll-driven pager, the profile link and the menu handler, which apply in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events);

        // Вставка Контролов
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        EventsPageCont = (LinearLayout) findViewById(R.id.EventsPageCont);
        EventsPageCont.setGravity(Gravity.CENTER_HORIZONTAL);

        ScrollEvents = (ScrollView) findViewById(R.id.ScrollEvents);

        EventsRemove = (FloatingActionButton) findViewById(R.id.EventsRemove);

        // Preferences must be opened before the sign-in check and before any task runs, since
        // every request reads credentials from uInfo.
        uInfo = getSharedPreferences(events.APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        // Without a stored user the sign-in screen is started, but onCreate keeps running with
        // MyUserID at 0, which hides user-specific setup below.
        if (uInfo.getInt("UserID", 0) > 0) {
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType", 0);
        } else {
            Intent intent = new Intent(events.this, signin.class);
            startActivity(intent);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer button to the drawer; syncState makes the icon match the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        headerview = navigationView.getHeaderView(0);

        if (MyUserID > 0) {
            LinearLayout Border = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhoto = (ImageView) headerview.findViewById(R.id.UserPhotoHead);
            // Online with a stored photo id, the header photo is loaded from the server with a
            // white border; offline, a local placeholder is shown with a coloured border; online
            // without a photo the layout's defaults stay.
            if (isOnline()) {
                if (uInfo.getInt("UserPhotoID", 0) > 0) {
                    Border.setBackgroundColor(Color.parseColor("#ffffff"));
                    Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhoto);
                }
            } else {
                UserPhoto.setImageResource(R.drawable.nophoto);
                Border.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText(uInfo.getString("UserNick", ""));
            TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText(uInfo.getString("UserName", ""));
        }

        // Offline: the clear button is hidden and the list area is replaced by a spinner and a
        // "refresh page" link, both with the same handler. While still offline the handler only
        // repeats the toast; once online it resets the paging state and runs CheckVersion.
        if (!isOnline()) {
            // В лейаут уведомлений добавляем текст для обновления списка
            EventsRemove.hide();
            EventsPageCont.removeAllViews();
            final ProgressBar LoadProgress = new ProgressBar(events.this);
            LoadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isOnline()) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Same reset as after a successful clear: the views are emptied and the
                        // paging fields zeroed so the next load starts from page 1 and photo id 0.
                        ScrollEvents.fullScroll(View.FOCUS_UP);
                        HaveMoreEvents = false;
                        PostsPageNow = 1;
                        MaxselNumLoad = 0;
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        CheckLoadEvents = false;
                        EventsPageCont.removeAllViews();
                        new events.CheckVersion().execute();
                    }
                }
            });
            final TextView Refresh = new TextView(events.this);
            Refresh.setTextColor(Color.parseColor("#206fae"));
            Refresh.setGravity(Gravity.CENTER_HORIZONTAL);
            Refresh.setText("Обновить страницу");
            Refresh.setTextSize(14);
            Refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isOnline()) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        ScrollEvents.fullScroll(View.FOCUS_UP);
                        HaveMoreEvents = false;
                        PostsPageNow = 1;
                        MaxselNumLoad = 0;
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        CheckLoadEvents = false;
                        EventsPageCont.removeAllViews();
                        new events.CheckVersion().execute();
                    }
                }
            });

            EventsPageCont.addView(LoadProgress);
            EventsPageCont.addView(Refresh);
            // Params are adjusted only after both views are added: the spinner becomes a 30 dp
            // square with 20 dp above it, and the link gets 10 dp above and 20 dp below.
            ViewGroup.LayoutParams layoutParams = LoadProgress.getLayoutParams();
            layoutParams.height = layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int margintop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            margin.setMargins(0, margintop, 0, 0);
            LoadProgress.setLayoutParams(margin);
            ViewGroup.MarginLayoutParams margin3 = (ViewGroup.MarginLayoutParams) Refresh.getLayoutParams();
            int margintop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            int margintop4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            margin3.setMargins(0, margintop4, 0, margintop3);
            Refresh.setLayoutParams(margin3);

            Toast toast = Toast.makeText(getApplicationContext(),
                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
            toast.show();

            // With no server answer available, the header badges come from the counters cached in
            // preferences.
            if (MyUserID > 0) {
                if (uInfo.getInt("NewMessages", 0) > 0) {
                    ImageView MessagesIco = (ImageView) headerview.findViewById(R.id.navmessageico);
                    MessagesIco.setImageResource(R.drawable.newmessage);
                    TextView MessagesText = (TextView) headerview.findViewById(R.id.navmessagetext);
                    MessagesText.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                    MessagesText.setTextColor(Color.parseColor("#203f4c"));
                    MessagesText.setTextSize(11);
                }
                if (uInfo.getInt("NewEvents", 0) > 0) {
                    ImageView EventsIco = (ImageView) headerview.findViewById(R.id.naveventico);
                    EventsIco.setImageResource(R.drawable.newevents);
                    TextView EventsText = (TextView) headerview.findViewById(R.id.naveventtext);
                    EventsText.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                    EventsText.setTextColor(Color.parseColor("#203f4c"));
                    EventsText.setTextSize(11);
                }

                GridLayout Messagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
                GridLayout Eventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

                Messagesnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(events.this, messages.class);
                        startActivity(intent);
                    }
                });
                Eventsnav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((drawer.isDrawerOpen(GravityCompat.START)) && (drawer.isDrawerOpen(Gravity.START))) {
                            drawer.closeDrawer(Gravity.START);
                            ScrollEvents.fullScroll(View.FOCUS_UP);
                        }
                    }
                });
            } else {
                // With no signed-in user the user bar is removed from the header, if both views
                // exist.
                LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
                LinearLayout MainNavigation = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
                if ((MainNavigBody != null) && (MainNavigation != null)) {
                    MainNavigBody.removeView(MainNavigation);
                }
            }
        } else {
            // Online start: CheckVersion validates the session first and then chains to
            // LoadEvents.
            new CheckVersion().execute();
        }

        // Runs on every scroll change but requests a page only when more pages exist, no load is
        // in flight and the device is online. countryScrollY is the content's bottom minus the
        // viewport's bottom; for example, bottom 3000, height 1200 and scrollY 1800 give 0, which
        // triggers a load. scrollY > 10 keeps a list that fits on screen, where scrollY stays 0,
        // from triggering.
        ScrollEvents.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if ((HaveMoreEvents) && (CheckLoadEvents) && (isOnline())) {
                    ScrollView view = (ScrollView) findViewById(R.id.ScrollEvents);

                    LinearLayout viewCountry = (LinearLayout) findViewById(R.id.EventsPageCont);
                    int scrollY = view.getScrollY(); // For ScrollView
                    int countryScrollY = viewCountry.getBottom() - (view.getHeight() + scrollY);
                    if ((countryScrollY <= 0) && (scrollY > 10)) {
                        // The gate is closed before the task starts, so the many scroll events
                        // that follow cannot launch a second request.
                        CheckLoadEvents = false;
                        new events.ScrollLoadEvents().execute();
                    }
                }
            }
        });

        // The header's profile area closes the drawer and opens the user's own profile, or the
        // sign-in screen when no user is stored.
        LinearLayout UserToProfile = (LinearLayout) headerview.findViewById(R.id.UserToProfile);

        UserToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawers();
                if (MyUserID > 0) {
                    Intent intent = new Intent(events.this, profile.class);
                    intent.putExtra("SelectUser", MyUserID);
                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(events.this, signin.class);
                    startActivity(intent);
                }
            }
        });

        // The menu is inflated at runtime; the handler unchecks items 0 to 2, so the menu must
        // have at least three items. It then closes the drawer, clears the toolbar menu, opens the
        // chosen screen and always reports the selection as handled.
        navigationView.inflateMenu(R.menu.menu_clients);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);

                drawer.closeDrawers();
                toolbar.getMenu().clear();

                switch (menuItem.getItemId()) {
                    case R.id.services: {
                        Intent intent = new Intent(events.this, main.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.orders: {
                        Intent intent = new Intent(events.this, orders.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.about: {
                        Intent intent = new Intent(events.this, about.class);
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * True when an active network exists and is connected or connecting; with no active network
     * getActiveNetworkInfo returns null and the result is false.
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
     * Back first closes an open drawer and only otherwise performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When the activity becomes visible again after being stopped, the header is redrawn from
     * preferences so that values saved while it was stopped are shown. The notification list
     * itself is not reloaded here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The header is fetched again before any lookups; the check below uses the user id known
        // from the last check.
        headerview = navigationView.getHeaderView(0);
        if (MyUserID > 0) {
            // Preferences are reopened and the user id re-read; if the stored user is gone the id
            // drops to 0, but this pass still redraws the header.
            uInfo = getSharedPreferences(events.APP_PREFERENCES, Context.MODE_PRIVATE);
            if (uInfo.getInt("UserID", 0) > 0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            } else {
                MyUserID = 0;
                UserType = 0;
            }
            navigationView = (NavigationView) findViewById(R.id.nav_view);

            LinearLayout Border = (LinearLayout) headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhoto = (ImageView) headerview.findViewById(R.id.UserPhotoHead);

            // Unlike onCreate there is no connectivity check: a stored photo id always triggers a
            // network load, and otherwise the placeholder image and coloured border are shown.
            if (uInfo.getInt("UserPhotoID", 0) > 0) {
                Border.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhoto);
            } else {
                UserPhoto.setImageResource(R.drawable.nophoto);
                Border.setBackgroundColor(Color.parseColor("#9cdefa"));
            }

            TextView UserNameHead = (TextView) headerview.findViewById(R.id.UserNameHead);
            UserNameHead.setText(uInfo.getString("UserNick", ""));
            TextView UserAboutHead = (TextView) headerview.findViewById(R.id.UserAboutHead);
            UserAboutHead.setText(uInfo.getString("UserName", ""));

            // The badges are redrawn from the cached counters; a counter of 0 leaves its badge as
            // it was.
            if (uInfo.getInt("NewMessages", 0) > 0) {
                ImageView MessagesIco = (ImageView) headerview.findViewById(R.id.navmessageico);
                MessagesIco.setImageResource(R.drawable.newmessage);
                TextView MessagesText = (TextView) headerview.findViewById(R.id.navmessagetext);
                MessagesText.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                MessagesText.setTextColor(Color.parseColor("#203f4c"));
                MessagesText.setTextSize(11);
            }
            if (uInfo.getInt("NewEvents", 0) > 0) {
                ImageView EventsIco = (ImageView) headerview.findViewById(R.id.naveventico);
                EventsIco.setImageResource(R.drawable.newevents);
                TextView EventsText = (TextView) headerview.findViewById(R.id.naveventtext);
                EventsText.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                EventsText.setTextColor(Color.parseColor("#203f4c"));
                EventsText.setTextSize(11);
            }

            GridLayout Messagesnav = (GridLayout) headerview.findViewById(R.id.tomessagesnav);
            GridLayout Eventsnav = (GridLayout) headerview.findViewById(R.id.toeventsnav);

            Messagesnav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(events.this, messages.class);
                    startActivity(intent);
                }
            });
            // Same handlers as in onCreate: messages opens its screen, and the events entry just
            // closes the drawer and scrolls the list to the top.
            Eventsnav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((drawer.isDrawerOpen(GravityCompat.START)) && (drawer.isDrawerOpen(Gravity.START))) {
                        drawer.closeDrawer(Gravity.START);
                        ScrollEvents.fullScroll(View.FOCUS_UP);
                    }
                }
            });
        } else {
            // When no user was known, the user bar is removed from the header, matching the
            // signed-out setup in onCreate.
            LinearLayout MainNavigBody = (LinearLayout) headerview.findViewById(R.id.MainNavigBody);
            LinearLayout MainNavigation = (LinearLayout) headerview.findViewById(R.id.UserBarNav);
            if ((MainNavigBody != null) && (MainNavigation != null)) {
                MainNavigBody.removeView(MainNavigation);
            }
        }
    }
}
