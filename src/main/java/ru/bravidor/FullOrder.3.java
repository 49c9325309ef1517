package ru.bravidor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FullOrder extends AppCompatActivity {

    // Хранилище настроек
    private SharedPreferences uInfo;

    // Переменные
    int MyUserID = 0, SelectOrder = 0, partype = 0, feedcontval = 0, FeedBacktoUserID = 0, SelCommIDforDo= 0;
    String FeedTextCont;

    // Класс на выборку исполнителя по заявке
    class SelArtist extends AsyncTask<Void, Void, Void> {

        // Переменная для индикатора загрузки
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        // Переменая для хранения результата запроса
        String resultString = null;

        // Код выполняемый до запроса на сервер
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        // Код запроса на сервер
        @Override
        protected Void doInBackground(Void... params) {
            // Переменная для хранения параметров создаваемого запроса
            String urlString = null, postString = null;
            HttpURLConnection urlConnection;

            // Подготовка строки запроса
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/orders/selartist.php";
                postString = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "") + "&myname=" + uInfo.getString("UserName", "") + "&mynick=" + uInfo.getString("UserNick", "") + "&myphoto=" + uInfo.getString("UserPhoto", "")+ "&orderid=" + Integer.toString(SelectOrder) + "&commid=" + Integer.toString(SelCommIDforDo);
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Сам запрос на сервер
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                urlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (statusCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buf = new byte[8192];
                    int count;
                    while((count = inputStream.read(buf)) != -1) {
                        bos.write(buf,0,count);
                    }
                    byte[] data = bos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }

            }catch(Exception e) {
            }

            // Ответ от сервера сохранён в resultString
            return null;
        }

        // Код выполняемый после запроса на сервер. Здесь обрабатываем результат ответа от сервера
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Отключаем индикатор загрузки
            LoadProgress.dismiss();

            SelCommIDforDo = 0;

            if(resultString == null) {

            }
            else {
                if (resultString.equals("0")) {
                    Intent intent = new Intent(FullOrder.this, main.class);
                    startActivity(intent);
                }
                else if (resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Исполнитель успешно выбран!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            }

        }
    }

    // Класс на закрытие заявки
    class CloseOrder extends AsyncTask<Void, Void, Void> {

        // Переменная для индикатора загрузки
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        // Переменая для хранения результата запроса
        String resultString = null;

        // Код выполняемый до запроса на сервер
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        // Код запроса на сервер
        @Override
        protected Void doInBackground(Void... params) {
            // Переменная для хранения параметров создаваемого запроса
            String urlString = null, postString = null;
            HttpURLConnection urlConnection;

            // Подготовка строки запроса
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/orders/neworder.php";
                postString = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "") + "&OrderID=" + Integer.toString(SelectOrder) + "&OrderPageType=4";
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Сам запрос на сервер
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                urlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (statusCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buf = new byte[8192];
                    int count;
                    while((count = inputStream.read(buf)) != -1) {
                        bos.write(buf,0,count);
                    }
                    byte[] data = bos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }

            }catch(Exception e) {
            }

            // Ответ от сервера сохранён в resultString
            return null;
        }

        // Код выполняемый после запроса на сервер. Здесь обрабатываем результат ответа от сервера
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Отключаем индикатор загрузки
            LoadProgress.dismiss();

            if(resultString == null) {

            }
            else {

                if (resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            }

        }
    }

    // Класс на отправку нового отзыва
    class SendNewFeedback extends AsyncTask<Void, Void, Void> {

        // Переменная для индикатора загрузки
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        // Переменая для хранения результата запроса
        String resultString = null;

        // Код выполняемый до запроса на сервер
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        // Код запроса на сервер
        @Override
        protected Void doInBackground(Void... params) {
            // Переменная для хранения параметров создаваемого запроса
            String urlString = null, postString = null;
            HttpURLConnection urlConnection;

            // Подготовка строки запроса
            try {
                urlString = SettingsController.linkServer + "api/AndroidAPI/users/newfeedback.php";
                postString = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "") + "&myname=" + uInfo.getString("UserName", "") + "&mynick=" + uInfo.getString("UserNick", "") + "&myphoto=" + uInfo.getString("UserPhoto", "")+ "&parentid=" + Integer.toString(SelectOrder)+ "&userid=" + FeedBacktoUserID + "&feedtext=" + (FeedTextCont == null ? null : URLEncoder.encode(FeedTextCont, "UTF-8")) + "&feedcont=" + Integer.toString(feedcontval) + "&partype=" + Integer.toString(partype);
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }

            // Сам запрос на сервер
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                urlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (statusCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buf = new byte[8192];
                    int count;
                    while((count = inputStream.read(buf)) != -1) {
                        bos.write(buf,0,count);
                    }
                    byte[] data = bos.toByteArray();
                    resultString = new String(data, "UTF-8");
                }

            }catch(Exception e) {
            }

            // Ответ от сервера сохранён в resultString
            return null;
        }

        // Код выполняемый после запроса на сервер. Здесь обрабатываем результат ответа от сервера
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Отключаем индикатор загрузки
            LoadProgress.dismiss();

            if(resultString == null) {

            }
            else {

                if (resultString.equals("0")) {
                    Intent intent = new Intent(FullOrder.this, main.class);
                    startActivity(intent);
                }
                else if (resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (resultString.equals("2")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Слишком короткий отзыв!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (resultString.equals("3")) {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Вы уже оставляли недавно отзыв этому пользователю!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(),  "Отзыв успешно опубликован!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            }

        }
    }

}
