package ru.bravidor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoomPhoto extends Activity {
    TouchImageView FullItemIMG;


    int SelectPhotoID; // переменная для хранения переданного значения ID фотки

    //      объект для хранения локальных данных
    private SharedPreferences uInfo;

    public static final String APP_PREFERENCES = "UserInfo"; // файл локальных данных
    int devType = 0; // тип устройства (1 - ширина экрана больше высоты, 2 - иначе)
    // переменная для хранения ссылки на внешнюю картинку
    String FullPhotoOfferLink = "";

    // обработчик создания формы
    @Override
    protected void onCreate (Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);

        // объект для получения данных из строки в основной программе

        Intent intent = getIntent();

        // сохранение ID фото из строки в основной программе
        SelectPhotoID = intent.getIntExtra("SelectPhotoID", 0);


        FullItemIMG = new TouchImageView(ZoomPhoto.this);

        // залили фоном чёрный цвет
        FullItemIMG.setBackgroundColor(Color.parseColor("#000000"));


        if(!isOnline()){
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            new DoReqFullItem().execute();
        }

        setContentView(FullItemIMG);
    }


    //  - метод проверки состояния интернет соединения
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) return true;
        else return false;
    }


    // процедура трансформации (масштабирования) картинки через Picasso =========================================================

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {

            DisplayMetrics dm = getResources().getDisplayMetrics();

            int scaleSizeW = 0;
            int scaleSizeH = 0;
            if (devType == 1) {
                float aspect = 0;                 // Вычислим соотношение сторон

                aspect = (float) source.getWidth() / (float) source.getHeight();


                if (source.getWidth() > source.getHeight())
                    scaleSizeW = (int) (aspect * dm.heightPixels);
                else
                    scaleSizeW = (int) (dm.heightPixels / (1 / aspect));

                scaleSizeH = dm.heightPixels;

            } else {
                float aspect = 0;                 // Вычислим соотношение сторон

                aspect = (float) source.getWidth() / (float) source.getHeight();

                if (source.getWidth() > source.getHeight())
                    scaleSizeH = (int) (dm.widthPixels / aspect);
                else
                    scaleSizeH = (int) ((1 / aspect) * dm.widthPixels);
                scaleSizeW = dm.widthPixels;

            }


            Bitmap result = Bitmap.createScaledBitmap(source, scaleSizeW, scaleSizeH, false);

            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square()";
        }
    }


    //                                                       длительная операция
    class DoReqFullItem extends AsyncTask<Void, Void, Void> {

        String resultString = null;  // переменная для хранения ответа с сервера

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (dm.widthPixels > dm.heightPixels)
                devType = 1;
            else devType = 2;
        }

        @Override
        protected Void doInBackground(Void... Params) {
            String link = ""; // линк для связи
            String data = ""; // строка данных для передачи на сервер

            try {
                // подготовка параметров
                // ------------------------------------------------------------------------
                uInfo = ZoomPhoto.this.getSharedPreferences(APP_PREFERENCES,
                        Context.MODE_PRIVATE);

                //  связь с сервером через ссылку
                link = SettingsController.linkServer + "api/AndroidAPI/users/zoomphoto.php";

                //  строка с параметрами, которые будут передаваться на сервер после соединения
                data = "SelectPhotoID=" + SelectPhotoID;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // пошла работа с сервером

            HttpURLConnection conn = null;
            try {

//  -  передача параметров на связь с сервером
                URL url = new URL(link); // передача линка на подключение в объект для соединения

                conn = (HttpURLConnection) url.openConnection(); // открытие соединения по url адресу

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                conn.getOutputStream().write(data.getBytes("UTF-8")); // запись параметров в тело запроса
                conn.connect();


//   ----  чтение данных, пришедших на клиент от сервера - ответ сервера
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    byte[] response = os.toByteArray();
                    // --------  все, что пришло пока в переменной
                    resultString = new String(response, "UTF-8");   // запись ответа в переменную resultString
                    return null;
                }

            } catch (Exception e) {
                resultString = "0";
            } finally {
                if (conn != null) conn.disconnect();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // обработка полученной строки resultString
            if (resultString != null) {

                if (resultString.equals("0")) {
                    // что-то пошло не так
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Ошибка приложения!", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // не список то парсим JSON-объект

                    try {

                        JSONObject jsonObject = new JSONObject(resultString);

                        // загрузили ссылку
                        FullPhotoOfferLink = SettingsController.linkServer + "photos/" + jsonObject.getString("PhotoLink");

                        // загружаем картинку в элемент формы через библиотеку Picasso
                        Picasso.get()
                                .load(FullPhotoOfferLink)
                                .placeholder(R.drawable.zoombg)
                                .into(FullItemIMG);

                    } catch (JSONException e) {
                    }
                }


            }
        }


    }




}
