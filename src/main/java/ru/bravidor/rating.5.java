package ru.bravidor;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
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

public class rating extends AppCompatActivity {

    LinearLayout UserRatingCont;

    int MaxselNumLoad = 0;
    int MyUserID = 0;
    int SelectUserID = 0;
    String[] ArrPostContLoad;
    int[] ArrIDPost;

    private SharedPreferences uInfo;


    // Класс для получения рейтинга пользователя
    class GetUserRating extends AsyncTask<Void, Void, Void> {

        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(rating.this);

        // Подгружает миниатюры постов по сообщению с what == 0
        Handler myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0){
                    if(MaxselNumLoad > 0) {
                        for (int i=0; i < MaxselNumLoad; i++) {
                            ImageView imgPost = (ImageView) findViewById(ArrIDPost[i]);
                            if (imgPost != null) {
                                if (ArrPostContLoad[i].equals("0")) {
                                    imgPost.setBackgroundResource(R.drawable.nophotosmall);
                                } else {
                                    Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[i]).placeholder(R.drawable.nophotosmall).into(imgPost);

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

            // Настраиваем идикатор загрузки
            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            UserRatingCont.addView(LoadProgress);

            ViewGroup.LayoutParams lpa = LoadProgress.getLayoutParams();
            lpa.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            lpa.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(lpa);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)LoadProgress.getLayoutParams();
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            lp.setMargins(0,margin,0,margin);
            LoadProgress.setLayoutParams(lp);

        }
        @Override
        protected Void doInBackground(Void... params) {
            String urlPath;
            String data;
            try {
                urlPath = SettingsController.linkServer + "api/AndroidAPI/users/rating.php";
                data = "myid="+MyUserID+"&mypass="+uInfo.getString("UserPass", "")+"&userid="+SelectUserID;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                URL url = new URL(urlPath);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                OutputStream os = connection.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                connection.connect();

                int responseCode = connection.getResponseCode();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                if(responseCode == HttpURLConnection.HTTP_OK){

                    InputStream inS = connection.getInputStream();
                    byte[] b = new byte[8192];
                    int l;
                    while ((l = inS.read(b)) != -1) {
                        buffer.write(b,0,l);
                    }


                    byte[] result = buffer.toByteArray();
                    resultString = new String(result, "UTF-8");

                }

            }catch (Exception e){ }

            return null;
        }
    }

}
