/*
 * Loads and shows one order. A GetOrderInfo task looks up the order screen's views when it is
 * constructed. Before it runs, it adds a small spinner and records the screen orientation. In the
 * background it posts the user id, the stored password and the selected order id to the full-order
 * endpoint, and keeps the UTF-8 reply in resultString. The activity fields carry shared state:
 * MyUserID and SelectOrder feed the request, and ArrIDPost, ArrPostContLoad and MaxselNumLoad pair
 * view ids with photo names for the Handler. The layout must be set before the task is
 * constructed, or its view lookups return null.
 */
package ru.bravidor;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FullOrder extends AppCompatActivity {
    /**
     * Read in doInBackground for "UserPass", so it must be assigned before the task executes.
     */
    private SharedPreferences uInfo;
    LinearLayout FullOrderPage;
    /**
     * Both default to 0 and are sent unchanged, so they need real values before the task runs.
     */
    int MyUserID = 0; int SelectOrder = 0;
    /**
     * Set in onPreExecute: 1 when the display is wider than tall, 2 otherwise.
     */
    int devType = 0;
    /**
     * Entry g is the photo file name for the ImageView with id ArrIDPost[g], and "0" means no
     * photo; both arrays need at least MaxselNumLoad entries.
     */
    String[] ArrPostContLoad;
    int ArrIDPost[];
    int MaxselNumLoad = 0;

    class GetOrderInfo extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        /**
         * Built with the activity as context when the task is constructed; it is attached to
         * FullOrderPage only in onPreExecute.
         */
        ProgressBar LoadProgress = new ProgressBar(FullOrder.this);

        // Самая головная инфа о заказе
        TextView OrderDateView = (TextView) findViewById(R.id.OrderDate);
        TextView OrderNameView = (TextView) findViewById(R.id.OrderName);
        TextView OrderTextView = (TextView) findViewById(R.id.OrderText);
        ImageView UserPhotoIcoView = (ImageView) findViewById(R.id.UserPhotoIco);
        TextView UserNameView = (TextView) findViewById(R.id.UserNameView);
        TextView PriceText = (TextView) findViewById(R.id.PriceText);
        TextView SpecText = (TextView) findViewById(R.id.SpecText);
        TextView CityText = (TextView) findViewById(R.id.CityText);
        LinearLayout endDateBody = (LinearLayout) findViewById(R.id.endDateBody);
        TextView OrderEndView = (TextView) findViewById(R.id.OrderEnd);

        // Управление заказом
        LinearLayout SettingOrder = (LinearLayout) findViewById(R.id.SettingOrder);
        LinearLayout SettOrderLinks = (LinearLayout) findViewById(R.id.SettOrderLinks);
        TextView EditOrder = (TextView) findViewById(R.id.EditOrder);
        TextView CloseOrder = (TextView) findViewById(R.id.CloseOrder);
        ImageView SendNewComm = (ImageView) findViewById(R.id.SendNewComm);

        LinearLayout FullOrderContInfo = (LinearLayout) findViewById(R.id.FullOrderContInfo);
        LinearLayout OrderPhotos = (LinearLayout) findViewById(R.id.OrderPhotos);

        /**
         * Acts only on what == 0 with a positive count. For example, with MaxselNumLoad 2 and
         * names {"0","a.jpg"}, the first view gets the nophotosmall background and the second
         * loads linkServer + "photos/a.jpg" with that placeholder.
         */
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && MaxselNumLoad > 0) {
                    for (int g = 0; g < MaxselNumLoad; g++) {
                        ImageView findImg = findViewById(ArrIDPost[g]);
                        // Ids not present in the current layout are skipped.
                        if(findImg != null) {
                            if(ArrPostContLoad[g].equals("0")) {
                                findImg.setBackgroundResource(R.drawable.nophotosmall);
                            } else {
                                Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[g]).placeholder(R.drawable.nophotosmall).into(findImg);
                            }
                        }
                    }
                }
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OrderPhotos.setVisibility(View.GONE);
            FullOrderPage.addView(LoadProgress);
            // Read after addView, which gives the spinner the parent's default params; before that
            // they would be null, and the MarginLayoutParams cast below depends on them.
            ViewGroup.LayoutParams lastParamsPanel = LoadProgress.getLayoutParams();
            // Converts 30dp to pixels for the current density, so at density 2.0 width and height
            // become 60px.
            lastParamsPanel.width = lastParamsPanel.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(lastParamsPanel);
            ViewGroup.MarginLayoutParams LoadPMarginParm = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            LoadPMarginParm.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0, 0);
            LoadProgress.setLayoutParams(LoadPMarginParm);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // A square screen counts as type 2.
            if(metrics.widthPixels > metrics.heightPixels) {
                devType = 1;
            } else {
                devType = 2;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpURLConnection urlConnection;
            String urlString;
            String postData;
            // If building the request fails, for example because uInfo is unset, the task returns
            // before any network work.
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/orders/fullorder.php";
                // An empty password is sent when none is stored.
                postData = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "");
                postData += "&orderid=" + SelectOrder;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                URL url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
                OutputStream os = urlConnection.getOutputStream();
                os.write(postData.getBytes("UTF-8"));

                urlConnection.connect();
                // Reading the response code sends the request and blocks until the server answers.
                int responseCode = urlConnection.getResponseCode();

                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Any status other than 200 leaves resultString null.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    InputStream is = urlConnection.getInputStream();
                    byte[] bbuffer = new byte[8192];
                    int bytesRead = 0;
                    // Collects the whole body in 8 KB chunks and decodes it once, so multibyte
                    // UTF-8 characters split across chunks still decode correctly.
                    while ((bytesRead = is.read(bbuffer)) != -1) {
                        bo.write(bbuffer, 0, bytesRead);
                    }
                    byte[] responseBRes = bo.toByteArray();
                    resultString = new String(responseBRes, "UTF-8");
                }
            } catch (Exception e) {
            }
            // The outcome is carried only in resultString, which stays null on any failure.
            return null;
        }
    }
}
