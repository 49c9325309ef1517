package ru.bravidor;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class rating extends AppCompatActivity {
    private SharedPreferences uInfo;
    int SelectUserID = 0; //id пользователя, который выбран для просмотра
    int MyUserID = 0; //id текущего пользователя
    boolean HaveMoreRating = false;
    int PostsPageNow = 1; //Загруженные публикации страниц (для пролистывания)
    LinearLayout UserRatingCont; //контейнер с рейтингом пользователя
    ScrollView ScrollRating;
    String[] ArrPostContLoad; //массив из контент каждой публикации (обложки)
    int[] ArrIDPost; //массив из ID обложек всех публикаций
    int MaxselNumLoad = 0; //Сколько всего публикаций выбрано (отклик)
    int selNumPostLoad = 0; //Выбранное колличество публикаций на одной странице (отклик)
    int partype = 6;
    String FeedTextCont;
    int SelFeedUserID = 0, feedcontval = 0, SelFeedbackID = 0;

    //Отправить изменения отзыва
    class EditFeedbackSend extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(rating.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = null;
            String postData = null;
            try {
                //Инициализация параметров подключения
                url = SettingsController.linkServer + "api/AndroidAPI/users/editfeedback.php";
                postData="myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "") + "&myname=" + uInfo.getString("UserName", "") + "&mynick=" + uInfo.getString("UserNick", "") + "&myphoto=" + uInfo.getString("UserPhoto", "") + "&parentid=" + Integer.toString(SelFeedbackID) + "&userid=" + Integer.toString(SelFeedUserID) + "&feedtext=" + URLEncoder.encode(String.valueOf(FeedTextCont), "UTF-8")  + "&feedcont=" + Integer.toString(feedcontval);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                //Подключение к файлу для выполнения запроса
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Загрузка полученных данных
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] responseBody = bos.toByteArray();
                    resultString = new String(responseBody, "UTF-8");
                }
            }catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LoadProgress.dismiss();

            SelFeedbackID = 0;
            feedcontval = 0;
            SelFeedUserID = 0;
            FeedTextCont = "";

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Intent MainActivQIntent = new Intent(rating.this, main.class);
                    startActivity(MainActivQIntent);
                }
                else if(resultString.equals("1")) {
                    //сообщение об ошибке
                    Toast message = Toast.makeText(getApplicationContext(),"Ошибка системы!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else if(resultString.equals("2")) {
                    //сообщение о том, что отзыв слишком короткий
                    Toast message = Toast.makeText(getApplicationContext(),"Слишком короткий отзыв!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else{
                    //сообщение об успешном изменении
                    Toast message = Toast.makeText(getApplicationContext(),"Отзыв успешно изменен!",Toast.LENGTH_SHORT);
                    message.show();
                    //Обновление страницы
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    //Отправить новый отзыв
    class SendNewFeedback extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(rating.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = null;
            String postData = null;
            try {
                //Инициализация параметров подключения
                url = SettingsController.linkServer + "api/AndroidAPI/users/newfeedback.php";
                postData="myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "") + "&myname=" + uInfo.getString("UserName", "") + "&mynick=" + uInfo.getString("UserNick", "") + "&myphoto=" + uInfo.getString("UserPhoto", "") + "&parentid=" + Integer.toString(SelFeedbackID) + "&userid=" + Integer.toString(SelFeedUserID) + "&feedtext=" + URLEncoder.encode(String.valueOf(FeedTextCont), "UTF-8") + "&feedcont=" + Integer.toString(feedcontval) + "&partype=" + Integer.toString(partype);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                //Подключение к файлу для выполнения запроса
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Загрузка полученных данных
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] responseBody = bos.toByteArray();
                    resultString = new String(responseBody, "UTF-8");
                }
            }catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LoadProgress.dismiss();

            SelFeedbackID = 0;
            feedcontval = 0;
            SelFeedUserID = 0;
            FeedTextCont = "";

            if (resultString != null) {
                if (resultString.equals("0")) {
                    Intent MainActivQIntent = new Intent(rating.this, main.class);
                    startActivity(MainActivQIntent);
                }
                else if(resultString.equals("1")) {
                    //сообщение об ошибке
                    Toast message = Toast.makeText(getApplicationContext(),"Ошибка системы!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else if(resultString.equals("2")) {
                    //сообщение о том, что отзыв слишком короткий
                    Toast message = Toast.makeText(getApplicationContext(),"Слишком короткий отзыв!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else if(resultString.equals("3")) {
                    //сообщение о том, что отзыв слишком недавно уже был отправлен
                    Toast message = Toast.makeText(getApplicationContext(),"Вы уже оставляли недавно отзыв этому пользователю!",Toast.LENGTH_SHORT);
                    message.show();
                }
                else{
                    //сообщение об успешном добавлении
                    Toast message = Toast.makeText(getApplicationContext(),"Отзыв успешно опубликован!",Toast.LENGTH_SHORT);
                    message.show();
                    //Обновление страницы
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    //Добавить публикаций на страницу рейтинга
    class ScrollRating extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        //Индикатор загрузки
        ProgressBar LoadProgress = new ProgressBar(rating.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //создание индикатора загрузки
            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            UserRatingCont.addView(LoadProgress);
            HaveMoreRating=false;
            PostsPageNow++;
            //подобрать новые размеры для индикатора
            float sizeViewDp = 30;
            int sizeViewPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeViewDp, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            params.height = sizeViewPx;
            params.width = sizeViewPx;
            LoadProgress.setLayoutParams(params);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int marginTopDp = 20;
            int marginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginTopDp, getResources().getDisplayMetrics());
            marginParams.setMargins(0, marginTopPx, 0, marginTopPx);
            LoadProgress.setLayoutParams(marginParams);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String url = null;
            String postData = null;
            try {
                //Инициализация параметров подключения
                url = SettingsController.linkServer + "api/AndroidAPI/users/loadrating.php";
                postData="myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass", "") + "&userid=" + SelectUserID + "&pagenum=" + PostsPageNow;
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                //Подключение к файлу для выполнения запроса
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.getBytes().length));
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Загрузка полученных данных
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    byte[] responseBody = bos.toByteArray();
                    resultString = new String(responseBody, "UTF-8");
                }
            }catch (Exception ex) {
            }
            return null;
        }

        Handler myHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch(msg.what){
                    case 0:
                        if(MaxselNumLoad>0) {
                            ImageView ImageCover;
                            int ArrI = 0;
                            //Заменить обложки публикаций для всех пополненных публикаций
                            for (int i = (MaxselNumLoad - selNumPostLoad); i < MaxselNumLoad; i++) {
                                ImageCover = findViewById(ArrIDPost[ArrI]);
                                if (ImageCover != null) {
                                    if (ArrPostContLoad[ArrI].equals("0"))
                                        ImageCover.setBackgroundResource(R.drawable.nophotosmall);
                                    else
                                        Picasso.get().load(SettingsController.linkServer + "photos/" + ArrPostContLoad[ArrI]).placeholder(R.drawable.nophotosmall).into(ImageCover);
                                }
                                ArrI++;
                            }
                        }
                        break;
                }
            }
        };
    }
}
