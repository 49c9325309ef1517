package ru.bravidor;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class FullOrder extends AppCompatActivity {

    private SharedPreferences uInfo;			// Кэш
    Bitmap thumbnailBitmap = null;
    LinearLayout newcomment;

    int MyUserID = 0;
    int SelectOrder = 0;                                        // Заказ на который смотрим
    boolean WasLoadPhotoOrEdit = false;                         //Была ли загрузка или редактировние

    boolean HaveMoreComments = false;
    int CommPageNow = 1;
    LinearLayout CommPlace;
    int MaxselNumLoad = 0;
    int selNumPostLoad = 0;                                     // Сколько постов успешно загрузилось
    int[] ArrIDPost;
    String[] ArrPostContLoad;

    ScrollView ScrollFullOrder;

    // Класс AsyncTask - загрузка фото
    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> {
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);
        String resultString = null;
        int myProgress = 0;

        //Действия перед выполнением
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Запрос на отправку (POST)
                HttpRequest jHttpRequest;
                jHttpRequest = HttpRequest.post(SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php");
                jHttpRequest.accept("multipart/form-data");

                //Прикладываем переменные
                jHttpRequest.part("myid", MyUserID);
                jHttpRequest.part("OrderPageType", 2);
                jHttpRequest.part("OrderID", SelectOrder);

                // Прикладываем переменные + файл
                int OpereWFile = thumbnailBitmap.getWidth();
                int OpereHFile = thumbnailBitmap.getHeight();
                if (OpereWFile > OpereHFile) //Горизонтально
                {
                    if (OpereWFile > 1280) //Делаем ширину 1280
                    {
                        OpereHFile = (OpereHFile * 1280) / OpereWFile;
                        OpereWFile = 1280;
                    } else if (OpereHFile > 1024) //Делаем высоту 1024
                    {
                        OpereWFile = (OpereWFile * 1024) / OpereHFile;
                        OpereHFile = 1024;
                    }
                } else //Вертикально
                {
                    if (OpereHFile > 1024) //Делаем высоту 1024
                    {
                        OpereWFile = (OpereWFile * 1024) / OpereHFile;
                        OpereHFile = 1024;
                    } else if (OpereWFile > 1280) //Делаем ширину 1280
                    {
                        OpereHFile = (OpereHFile * 1280) / OpereWFile;
                        OpereWFile = 1280;
                    }
                }

                Bitmap outputBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, OpereWFile, OpereHFile, false);

                OutputStream fos = null;
                File file = new File(getFilesDir() + File.separator + "reservicytmp.jpg");
                file.createNewFile();
                try {
                    fos = new FileOutputStream(file);
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                }

                jHttpRequest.part("file", "temp.jpg", file);
                if (file.exists())
                    file.delete();

                // Обновляем текущую прогрессии
                ++myProgress;
                publishProgress(myProgress);
                // Отправляем
                if (jHttpRequest.code() == 200) {
                    // Проверяем на ошибку
                    resultString = jHttpRequest.body();
                }
            } catch (Exception e) {

            }
            return null;
        }

        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            LoadProgress.setMessage("Загрузка: 90%");
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            //Убираем загрузку
            LoadProgress.dismiss();

            //Обрабатываем
            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                } else    //Перезагружаем фотографии
                {
                    WasLoadPhotoOrEdit = true;
                    new LoadPhotos().execute();
                }
            }
        }
    }

    class ScrollLoadComm extends AsyncTask<Void, Void, Void> {
        ProgressBar LoadProgress = new ProgressBar(FullOrder.this);
        String resultString = null;

        //Действия перед выполнением
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommPlace.addView(LoadProgress);
            HaveMoreComments = false;		//Убираем кнопку загрузки старых комов
            CommPageNow++;						//Новая страница загрузится
            newcomment.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = LoadProgress.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int speYCoord = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            marginParams.setMargins(0, speYCoord, 0, speYCoord);
            LoadProgress.setLayoutParams(marginParams);

            ScrollFullOrder.fullScroll(View.FOCUS_DOWN); 	//Scroll down
        }

        // Действия в фоне (в частности: тянем данные)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(1);
                String postUrl = SettingsController.linkServer + "api/AndroidAPI/orders/loadcomm.php";
                String postData = "myid=" + MyUserID
                        + "&mypass=" + uInfo.getString("UserPass", "")
                        + "&orderid=" + Integer.toString(SelectOrder)
                        + "&pagenum=" + Integer.toString(CommPageNow);

                try {
                    URL url = new URL(postUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                    conn.getOutputStream().write(postData.getBytes("UTF-8"));
                    conn.connect();

                    int code = conn.getResponseCode();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // Читаем ответ целиком и декодируем как UTF-8
                        InputStream ins = conn.getInputStream();
                        byte[] buf = new byte[8192];
                        int length;
                        while ((length = ins.read(buf)) != -1)
                            baos.write(buf, 0, length);
                        resultString = new String(baos.toByteArray(), "UTF-8");
                    }
                } catch (Exception e) {

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //Если ок
                if (msg.what == 0) {
                    //Грузим фотки
                    int OpenNum = 0;
                    if (MaxselNumLoad > 0)   //Если нужно постов больше 0
                    {
                        for (int i = MaxselNumLoad - selNumPostLoad; i < MaxselNumLoad; i++) {
                            ImageView opercommimg = findViewById(ArrIDPost[OpenNum]);
                            if (opercommimg != null) {
                                if (ArrPostContLoad[OpenNum].equals("0"))
                                    opercommimg.setBackgroundResource(R.drawable.nophotosmall);
                                else {
                                    Picasso.get()
                                            .load(SettingsController.linkServer + "photos/" + ArrPostContLoad[OpenNum])
                                            .placeholder(R.drawable.nophotosmall)
                                            .into(opercommimg);
                                }
                            }
                            ++OpenNum;
                        }
                    }
                }
            }
        };
    }
}
