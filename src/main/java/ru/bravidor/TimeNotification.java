package ru.bravidor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeNotification extends BroadcastReceiver {

    private SharedPreferences uInfo;               // объект для хранения локальных данных

    public static final String APP_PREFERENCES = "UserInfo";           // имя файла локальных данных

    //    имя канала уведомлений  про сервисы ---------------------------------------------------------------------------------------------------
    public static final String CHANNEL_ID = "channel_no_sound";         // id канала для обычных уведомлений

    public static final String CHANNEL_ID_SOUND = "channel_sound";         // id канала для уведомлений со звуком


// - переменная для сборки сообщения на главном экране
    NotificationCompat.Builder builderPost;

//  - переменная для управления сообщением уведомления
    NotificationManager notificationManagerPost;


//  -   переменная для хранения настроек (класс-контроллер)
    SettingsController SettingsModel;

//  - метод проверки состояния интернет соединения
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


//   переменная для хранения типа уведомлений
    int typeNotice = 0;

//  переменная для хранения - можно ли проигрывать звук уведомления
    boolean playSound = false;

// ID канала уведомлений, который будет применяться у разных оповещений (по умолчанию выставлен канал без звука)
    String noticaID = CHANNEL_ID;

    @Override
    public void onReceive(final Context context, final Intent intent) {

//  - подготовка к работе переменной для хранения локальных данных
        uInfo = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

//  - подготовка к работе переменной для хранения настроек системы
        SettingsModel = new SettingsController();

//   проверка времени, если до 9 утра - уведомления только без звука
        Date dateRightNow = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH", Locale.US);
        int Hour = Integer.parseInt(dateFormat.format(dateRightNow));
        if (Hour <9) {
                // ограничения по звуку на ночное время
            typeNotice = Notification.DEFAULT_LIGHTS;
        } else {
           // все параметры разрешены
            typeNotice = -1;
        }

        if (typeNotice != Notification.DEFAULT_LIGHTS) {
            playSound = true;
            noticaID = CHANNEL_ID_SOUND;
        }

//  - проверяем, залогинен ли клиент, если нет - то показываем уведомление о приглашении поработать с сервисами (через 1 сутки)
//  - если да - проверяем версию приложения (через 3 мин)
        if (uInfo.getInt("UserID", 0) > 0) {
            //       переустанавливаем следующий алярм на проверку версии приложения через 3 мин (180000 мсек)
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 180000, alarmIntent);

            if (isOnline(context)) {
                new CheckVersion().execute(context);
            }
        } else {
            //  подготавливаем все, что нужно для вывода уведомления
            PendingIntent pendingIntent = PendingIntent.getActivity(context,  0, new Intent(context, main.class), 0);

            Resources res = context.getResources();

            builderPost = new NotificationCompat.Builder(context, noticaID)
                    // большая картинка
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.event))
                    // заголовок уведомления
                    .setContentTitle("braviDor App")
                    //маленькое всплывающее уведомление и текст в шторке
                    .setContentText("Найдите выгодный сервис по ремонту техники.")
                    //  картинка в строке уведомлений
                    .setSmallIcon(R.drawable.event)
                    .setDefaults(typeNotice)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // создаем канал уведомлений для Andoid 8+
            notificationManagerPost = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannelIfNeeded(notificationManagerPost, playSound);

             // вызываем уведомление
            notificationManagerPost.notify(333, builderPost.build());


            //       переустанавливаем следующий алярм на 1 сутки (86400000 мсек)

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
           alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000, alarmIntent);
        }

    }

    public static void createChannelIfNeeded(NotificationManager manager, boolean playSound) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (!playSound) {
                // канал с оповещением без звука
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Без звука", NotificationManager.IMPORTANCE_LOW); // уровень важности, чтобы сообщение не "напрягало"
                notificationChannel.setDescription("Без звука");
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(false);
                manager.createNotificationChannel(notificationChannel);
            }
            else {
                // канал с оповещением со звуком и вибрацией
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_SOUND, "Со звуком", NotificationManager.IMPORTANCE_HIGH); // уровень важности, чтобы сообщение "напрягало"
                notificationChannel.setDescription("Уведомления со звуком");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                manager.createNotificationChannel(notificationChannel);
            }
        }

    }

// класс для проверки версии приложения на сервере БД
    class CheckVersion extends AsyncTask<Context, Context, Context> {

        String resultString = null;  // переменная для хранения ответа с сервера

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Context doInBackground(Context... params) {
            String link = ""; // линк для связи с сервером
            String data = "";

            try {
                // подготовка параметров
                // ------------------------------------------------------------------------
                uInfo = params[0].getSharedPreferences(APP_PREFERENCES,
                        Context.MODE_PRIVATE);


                //  связь API через ссылку
                link = SettingsController.linkServer + "api/AndroidAPI/version.php";

                //  строка с параметрами
                if (uInfo.getInt("UserID", 0) > 0) {

                    data = "myid=" + uInfo.getInt("UserID", 0) +
                            "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") +
                            "&version=" + SettingsModel.getVersion();
                }
                else
                {
                    data = "version=" + SettingsModel.getVersion();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return params[0];
            }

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
                }

            } catch (Exception e) {

            } finally {
                if (conn != null) conn.disconnect();
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(Context context) {

            // обработка полученной строки resultString
            if (resultString != null) {

                //  записываем контекст
                Context contextUI = context.getApplicationContext();

                if (resultString.length() == 1) {

                    // сообщение с сервера - последняя версия НЕ найдена
                    if (resultString.equals("2")) {

                        Intent intent = new Intent(contextUI, update.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(contextUI, 0, intent, 0);

                        Resources res = contextUI.getResources();
                        // добавляем еще уведомление про обновление версии приложения
                        builderPost = new NotificationCompat.Builder(contextUI, noticaID)
                                // большая картинка
                                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.event))
                                // заголовок уведомления
                                .setContentTitle("braviDor App")
                                //маленькое всплывающее уведомление и текст в шторке
                                .setContentText("Обновите ваше приложение braviDor.")
                                //  картинка в строке уведомлений
                                .setSmallIcon(R.drawable.event)
                                .setDefaults(typeNotice)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                        // создаем канал уведомлений для Andoid 8+
                        notificationManagerPost = (NotificationManager)contextUI.getSystemService(Context.NOTIFICATION_SERVICE);
                        createChannelIfNeeded(notificationManagerPost, playSound);

                        // вызываем уведомление
                        notificationManagerPost.notify(333, builderPost.build());

                    } else if (resultString.equals("0")) {
                        // не залогинен
                        Intent intent  = new Intent(contextUI, main.class);

                        PendingIntent pendingIntent = PendingIntent.getActivity(contextUI,  0, intent, 0);

                        Resources res = contextUI.getResources();

                        builderPost = new NotificationCompat.Builder(contextUI, noticaID)
                                // большая картинка
                                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.event))
                                // заголовок уведомления
                                .setContentTitle("braviDor App")
                                //маленькое всплывающее уведомление и текст в шторке
                                .setContentText("Найдите выгодный сервис по ремонту техники.")
                                //  картинка в строке уведомлений
                                .setSmallIcon(R.drawable.event)
                                .setDefaults(typeNotice)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                        // создаем канал уведомлений для Andoid 8+
                        notificationManagerPost = (NotificationManager)contextUI.getSystemService(Context.NOTIFICATION_SERVICE);
                        createChannelIfNeeded(notificationManagerPost, playSound);

                        // вызываем уведомление
                        notificationManagerPost.notify(333, builderPost.build());
                    }

                }
                else  { // пришел большой ответ,а не просто цифра

                    // парсинг данных с сервера о статусе возможности активации аккаунта и так далее...
                    try {

                        JSONObject jsonObject = new JSONObject(resultString);

                        // чтение массива данных
                        int statusJSON = jsonObject.getInt("status");

                        // проверка статуса полученной информации
                        if (statusJSON != 1) {

                            // ------------------------------------  СОБЫТИЯ С СЕРВЕРА ----------------------------------------------

                            int inBanned = jsonObject.getInt("Banned");

                            // данные о новых событиях и новых сообщениях в текущей сессии пользователя
                            int outNewEvents = jsonObject.getInt("NewEvents"); // новые события
                            int outNewMessages = jsonObject.getInt("NewMessages"); // новые сообщения

                            if (inBanned == 0 || inBanned == 5) {

                                uInfo = contextUI.getSharedPreferences(APP_PREFERENCES,Context.MODE_PRIVATE);


                                // ------- ПОЛУЧИЛИ ИНФУ С СЕРВЕРА ---------
                                int oldNewEvents = uInfo.getInt("OLDEvents", 0); // старое значение - количество новых событий
                                int oldNewMessages = uInfo.getInt("OLDMessages", 0); // старое значение - количество новых сообщений

                                // записываем полученные данные
                                SharedPreferences.Editor ed = uInfo.edit();

                                if (outNewEvents == 0)
                                {
                                    // событий нет, считаем, что все встречено
                                    ed.putInt("NewEvents", 0);
                                    ed.putInt("OLDEvents", 0);
                                } else {
                                    //  есть новое событие
                                    // проверка, отличается приходящее событие или прошлое значение
                                    if (outNewEvents != oldNewEvents) {
                                        // новое событие пришло впервые
                                        ed.putInt("NewEvents", outNewEvents);
                                        ed.putInt("OLDEvents", outNewEvents);
                                        // создание уведомления
                                        Intent intent  = new Intent(contextUI, events.class);

                                        PendingIntent pendingIntent = PendingIntent.getActivity(contextUI,  0, intent, 0);

                                        Resources res = contextUI.getResources();

                                        builderPost = new NotificationCompat.Builder(contextUI, noticaID)
                                                // большая картинка
                                                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.event))
                                                // заголовок уведомления
                                                .setContentTitle("Новое событие в braviDor App")
                                                //маленькое всплывающее уведомление и текст в шторке
                                                .setContentText("У вас появилось новое событие в braviDor App.")
                                                //  картинка в строке уведомлений
                                                .setSmallIcon(R.drawable.event)
                                                .setDefaults(typeNotice)
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true);

                                        // создаем канал уведомлений для Andoid 8+
                                        notificationManagerPost = (NotificationManager)contextUI.getSystemService(Context.NOTIFICATION_SERVICE);
                                        createChannelIfNeeded(notificationManagerPost, playSound);

                                        // вызываем уведомление
                                        notificationManagerPost.notify(333, builderPost.build());
                                    }
                                }


                                if (outNewMessages == 0)
                                {
                                    // сообщений нет, считаем, что все встречено
                                    ed.putInt("OLDMessages", 0);
                                    ed.putInt("NewMessages", 0);
                                } else {
                                    //   есть новое сообщение
                                    // проверка, отличается приходящее сообщение или прошлое значение
                                    if (outNewMessages != oldNewMessages) {
                                        // новое сообщение пришло впервые
                                        ed.putInt("NewMessages", outNewMessages);
                                        ed.putInt("OLDMessages", outNewMessages);
                                        // создание уведомления
                                        Intent intent  = new Intent(contextUI, messages.class);

                                        PendingIntent pendingIntent = PendingIntent.getActivity(contextUI,  0, intent, 0);

                                        Resources res = contextUI.getResources();

                                        builderPost = new NotificationCompat.Builder(contextUI, noticaID)
                                                // большая картинка
                                                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.event))
                                                // заголовок уведомления
                                                .setContentTitle("Новое сообщение в braviDor App")
                                                //маленькое всплывающее уведомление и текст в шторке
                                                .setContentText("Вам пришло новое сообщение в braviDor App.")
                                                //  картинка в строке уведомлений
                                                .setSmallIcon(R.drawable.event)
                                                .setDefaults(typeNotice)
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true);

                                        // создаем канал уведомлений для Andoid 8+
                                        notificationManagerPost = (NotificationManager)contextUI.getSystemService(Context.NOTIFICATION_SERVICE);
                                        createChannelIfNeeded(notificationManagerPost, playSound);

                                        // вызываем уведомление
                                        notificationManagerPost.notify(555, builderPost.build());
                                    }
                                }


//....................................................................................................
                                ed.apply();
                            } else {
                                // пользователь НЕ активен !!!
                                // --------------- данные для записи в файл локальных данных
                                // получаем объект
                                uInfo = contextUI.getSharedPreferences(APP_PREFERENCES,Context.MODE_PRIVATE);

                                SharedPreferences.Editor ed = uInfo.edit();

                                ed.putInt("NewEvents", 0); // новое количество "событий"
                                ed.putInt("OLDEvents", 0); // старое количество "событий"
                                ed.putInt("NewMessages", 0); // новое количество "сообщений"
                                ed.putInt("OLDMessages", 0); // старое количество "сообщений"
                                ed.putInt("UserID", 0);  // записываем ID пользователя
                                ed.putString("UserName", "");
                                ed.putString("UserNick", "");
                                ed.putString("UserEmail", "");
                                ed.putString("UserPhone", "");
                                ed.putInt("UserType", 0);
                                ed.putString("LastDate", "");
                                ed.putInt("UserCity", 0);
                                ed.putString("UserCityName", "");
                                ed.putString("UserPass", "");
                                ed.putString("UserPhoto", "");
                                ed.putInt("UserPhotoID", 0);
                                ed.putString("UserSpec", "0");
                                ed.putString("UserAbout", "");
                                ed.putString("UserService", "");
                                ed.putString("UserAdress", "");
                                ed.putString("UserLat", "");
                                ed.putString("UserLong", "");
                                ed.putString("UserShowPhone", "");
                                ed.putString("UserGetMessage", "");

                                // дополнительно фильтр поиска серивисов/исполнителей (если в фильтре что-то уже было, а потом перешли на режим клиента - пока не будет использоваться

                                // сохраняем старое значение фильтра поиска перед переключением в режим клиента
                                if (uInfo.getInt("SrchServCity",0) > 1) {
                                    // сохраняем старое значение фильтра
                                    ed.putInt("OldSrchServCity", uInfo.getInt("SrchServCity",0));
                                }

                                ed.putInt("SrchServCity", 0); // записываем город
                                ed.putInt("SrchServSpec", 0);  // специализация
                                ed.putInt("SrchServType", 0);  // тип аккаунта
                                ed.putInt("SrchServSort", 0);  // тип сортировки списка сервисов
                                ed.putString("SrchServText", "");

                                // дополнительно фильтр поиска заказов (если в фильтре что-то уже было, а потом перешли из режима клиента в режим исполнителя
                                ed.putInt("SrchOffersCity", 0); // записываем город
                                ed.putInt("SrchOffersSpec", 0);  // специализация
                                ed.putInt("SrchOffersType", 0);  // тип аккаунта
                                ed.putInt("SrchOffersSort", 0);  // тип сортировки списка заявок клиентов
                                ed.putString("SrchOffersText", "");

                                // дополнительно черновик заказа (если уже был записан и после того перешли в режим исполнителя)
                                ed.putString("NewOffersName", "");
                                ed.putString("NewOffersText", "");
                                ed.putInt("NewOffersCity", 0);
                                ed.putInt("NewOffersTime", 0);
                                // дополнительно для элементов форм "Новый заказ"
                                ed.putInt("NewOffersComments", 1);
                                ed.putInt("NewOfferCheck", 1);

                                ed.putInt("NeedWriteProfile", 0);

                                // -------------------
                                ed.apply();

                            }
                        }
                    }
                    catch (JSONException e) {
                    }

                }

            }


        }
    }




}
