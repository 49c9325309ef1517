package ru.bravidor;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class FullOffer extends AppCompatActivity {

    private SharedPreferences uInfo;

    int MyUserID = 0;
    int SelectOffer = 0;
    int CommentMyOffer = 1;

    int ResComm = 1;

    int SendTypeReq = 0;

    Bitmap thumbnailBitmap = null;
    boolean NeedLoadPhoto = false;
    boolean HaveMoreComments = false;

    String NewOffersName;
    String NewOffersText;
    int NewOffersCity;
    int NewOffersSpec;

    ScrollView ScrollFullOffer;
    LinearLayout newcomment;

    int CommPageNow = 1;
    LinearLayout CommPlace;

    int[] ArrIDPost;
    String[] ArrPostContLoad;
    int MaxselNumLoad = 0;
    int selNumPostLoad = 0;

    /* Отправка изменений объявления */
    class ReqEditOffer extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String par_post;
            try {
                /* Передаваемы POST параметры */
                par_post = "myid="+MyUserID+"&mypass="+uInfo.getString("UserPass", "")+
                        "&OfferID="+Integer.toString(SelectOffer)+"&OfferName="+NewOffersName+
                        "&OfferText="+NewOffersText+"&OfferCity="+Integer.toString(NewOffersCity)+
                        "&OfferSpec="+Integer.toString(NewOffersSpec)+"&CommentOffer="+Integer.toString(CommentMyOffer)+
                        "&OfferPageType="+Integer.toString(SendTypeReq);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                /* Сам адрес с которого мы получаем данные */
                URL url_open = new URL(SettingsController.linkServer+"api/AndroidAPI/services/"+"newoffer.php");
                HttpURLConnection conn_open = (HttpURLConnection) url_open.openConnection();
                conn_open.setRequestMethod("POST");
                conn_open.setDoOutput(true);
                conn_open.setDoInput(true);
                conn_open.setRequestProperty("Content-Length", "" + Integer.toString(par_post.getBytes().length));
                OutputStream os = conn_open.getOutputStream();
                os.write(par_post.getBytes("UTF-8"));
                conn_open.connect();


                int responceCode = conn_open.getResponseCode();
                ByteArrayOutputStream buffer_open = new ByteArrayOutputStream();
                if (responceCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn_open.getInputStream();
                    byte[] data = new byte[8192]; // 8kB
                    int count = 0;
                    while ((count = is.read(data)) != -1) {
                        buffer_open.write(data, 0, count);
                    }
                    byte[] bytes = buffer_open.toByteArray();
                    resultString = new String(bytes, "UTF-8");
                }
            } catch (Exception e) {

            }
        return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(),
                            "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0438\u0441\u0442\u0435\u043c\u044b!", Toast.LENGTH_SHORT).show();
                } else if (NeedLoadPhoto) {
                    NeedLoadPhoto = false;
                    //выбираем фото из галереи
                    if (thumbnailBitmap == null) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 1);
                    }
                } else {
                    //перезапускаем экран
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    /* Загрузка комментариев при скроле */
    class ScrollLoadComm extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        ProgressBar LoadProgress = new ProgressBar(FullOffer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(ResComm == 1)
            {newcomment.setVisibility(View.GONE);}//скрываем комментировать

            CommPlace.addView(LoadProgress);

            HaveMoreComments = false; /* сбрасываем наличие еще */
            CommPageNow=CommPageNow+1; /* загружаем следующую */

            //задаем размеры прогресс бару
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            final int sizeBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            params.height = sizeBar;
            params.width = sizeBar;
            LoadProgress.setLayoutParams(params);

            //задаем отрисовку с отступами
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            final int MarginSoCB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            margin.setMargins(0,MarginSoCB,0,MarginSoCB);
            LoadProgress.setLayoutParams(margin);

            //скролим
            ScrollFullOffer.fullScroll(View.FOCUS_DOWN);

        }

        @Override
        protected Void doInBackground(Void... params) {

            String par_post;
            try {
                TimeUnit.SECONDS.sleep(1);
                /* Передаваемы POST параметры */
                par_post = "myid="+MyUserID+"&mypass="+uInfo.getString("UserPass", "")+
                        "&offerid="+Integer.toString(SelectOffer)+"&pagenum="+Integer.toString(CommPageNow);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                /* Сам адрес с которого мы получаем данные */
                URL url_open = new URL(SettingsController.linkServer+"api/AndroidAPI/services/"+"loadcomm.php");
                HttpURLConnection conn_open = (HttpURLConnection) url_open.openConnection();
                conn_open.setRequestMethod("POST");
                conn_open.setDoOutput(true);
                conn_open.setDoInput(true);
                conn_open.setRequestProperty("Content-Length", "" + Integer.toString(par_post.getBytes().length));
                OutputStream os = conn_open.getOutputStream();
                os.write(par_post.getBytes("UTF-8"));
                conn_open.connect();


                int responceCode = conn_open.getResponseCode();
                ByteArrayOutputStream buffer_open = new ByteArrayOutputStream();
                if (responceCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn_open.getInputStream();
                    byte[] data = new byte[8192]; // 8kB
                    int count = 0;
                    while ((count = is.read(data)) != -1) {
                        buffer_open.write(data, 0, count);
                    }
                    byte[] bytes = buffer_open.toByteArray();
                    resultString = new String(bytes, "UTF-8");
                }
            } catch (Exception e) {

            }
        return null;
        }

        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                  case 0:
                      /* Все заполняем*/
                      if(MaxselNumLoad>0) /* не ноль есть заполненные  */
                      {
                          int cikl=0;
                          for (int selNum = (MaxselNumLoad-selNumPostLoad); selNum < MaxselNumLoad; selNum++) {
                              ImageView foto = (ImageView) findViewById(ArrIDPost[cikl]);
                              if (foto != null) {
                                  if((ArrPostContLoad[cikl]).equals("0"))
                                  {foto.setBackgroundResource(R.drawable.nophotosmall);}
                                  else
                                  {Picasso.get()
                                          .load(SettingsController.linkServer+"photos/"+ArrPostContLoad[cikl])
                                          .placeholder(R.drawable.nophotosmall)
                                          .into(foto);
                                  }
                              }

                              cikl = cikl +1;
                          }

                      }
                    break;
                }
            }
        };//handler

    }
}
