package ru.bravidor;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FullOffer extends AppCompatActivity {
    LinearLayout FullOfferPage;


    int MyUserID = 0;
    int SelectOffer = 0;
    int devType = 0;
    int MaxselNumLoad = 0;
    String ArrPostContLoad[];
    int ArrIDPost[];
    private SharedPreferences uInfo;


    class GetOfferInfo extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(FullOffer.this);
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

            try {
                HttpURLConnection myusrConnect = null;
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
            }


            return null;
        }
    }
}
