/*
 * Serves as the sign-in screen. It skips straight to main when a user ID is already saved;
 * otherwise it lets the user type a login and password, open registration, or open the
 * password-restore page in a browser. All state lives in the "UserInfo" shared preferences, which
 * onCreate reads, both background tasks read and write, and later screens read. On start,
 * CheckVersion posts the app version, plus the saved credentials if any, and either opens the
 * update screen or wipes the saved session. SendLoginData posts the typed credentials, stores the
 * returned profile and routes to main or to profile editing.
 */
package ru.bravidor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class signin extends AppCompatActivity {

    /**
     * Guard against duplicate sign-in requests. DoSendSignin clears it before starting
     * SendLoginData, and only SendLoginData.onPostExecute sets it back to true, so taps while a
     * request is in flight do nothing.
     */
    boolean CheckStartLoadCont = true;

    /**
     * Saved user ID copied from preferences; 0 means nobody is signed in, and any positive value
     * counts as signed in.
     */
    int MyUserID = 0;

    /**
     * User type from preferences, reset to 0 together with MyUserID when no user is saved.
     */
    int UserType = 0;

    /**
     * Used only for getVersion(), whose result is sent to the version endpoint.
     */
    SettingsController SettingsModel;

    private SharedPreferences uInfo;
    /**
     * Name of the preferences file shared with the rest of the app; MODE_PRIVATE keeps it to this
     * app.
     */
    public static final String APP_PREFERENCES = "UserInfo";

    /**
     * Login and password inputs. They are bound in onCreate after the early return, so they are
     * set only when the form is actually shown; SendLoginData reads them on the UI thread.
     */
    EditText FormForLogin;
    EditText FormForPass;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       setContentView(R.layout.signin);

        // Preferences must be loaded before the saved-user check below and before either task
        // runs, since all of them read uInfo.
        uInfo = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);

        SettingsModel = new SettingsController();

        // A missing or non-positive UserID (default 0) counts as signed out and resets both fields
        // to 0, so a UserType is never kept without a user.
        if(uInfo.getInt("UserID", 0) > 0){
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType", 0);
        }else{
            MyUserID = 0;
            UserType = 0;
        };

        // Already signed in: open main, finish this activity and return, so no views are bound, no
        // alarm is rescheduled and no version check starts.
        if(MyUserID > 0){
            Intent intent = new Intent(signin.this, main.class);
            startActivity(intent);
            finish();
            return;
        }

        FormForPass = findViewById(R.id.FormForPass);
        FormForLogin = findViewById(R.id.FormForLogin);

        // Prefills the login box with the last used email when one was stored; an empty string
        // means none.
        if(!uInfo.getString("UserOldEmail", "").equals("")){
            FormForLogin.setText(uInfo.getString("UserOldEmail", ""));
        };

        TextView ForgotLink = findViewById(R.id.ForgotLink);
        ForgotLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The restore page is the server base address with "restore" appended, opened by
                // whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer + "restore"));
                startActivity(browserIntent);
            }
        });

        // Runs on every visit to the form; restartNotify picks the delay.
        this.restartNotify();

       // The version check is attempted only with a network; offline starts skip it without any
       // message.
       if (isOnline()) {
           new CheckVersion().execute();
       }

    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or when it
     * is neither connected nor connecting; a network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

    /**
     * Registration opens only while no positive UserID is stored. The method re-reads preferences
     * instead of relying on the fields set in onCreate.
     */
    public void GoToReg(View v) {

        if(uInfo.getInt("UserID", 0) > 0){
            MyUserID = uInfo.getInt("UserID", 0);
            UserType = uInfo.getInt("UserType", 0);
        }else{
            MyUserID = 0;
            UserType = 0;
        };

        if(MyUserID <= 0){
            Intent intent = new Intent(signin.this,  reg.class);
            startActivity(intent);
        }
    }

    /**
     * Handler for the sign-in button. Offline, it shows a toast and sends nothing; online, it
     * starts one SendLoginData unless one is already running.
     */
    public void DoSendSignin(View v) {

        if(!isOnline()){
            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        }else{
            if(CheckStartLoadCont == true){
                CheckStartLoadCont = false;
                // подключаемся к серверу
                new SendLoginData().execute();
            }
        }
    }

    /**
     * Schedules the TimeNotification broadcast once, replacing any earlier schedule.
     */
    private void restartNotify(){
        AlarmManager am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE); //получаем экземпляр менеджера
        Intent intt = new Intent(this, TimeNotification.class); //создаём интент с явным назначением отправки broadcast сообщения
        // Request code 0 and the same explicit intent give a PendingIntent that matches the one
        // from earlier calls, which is what lets cancel below remove it.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intt, 0); //создаём объект отложенного намерения
        // Cancelling first means repeated visits leave at most one pending alarm instead of
        // stacking them.
        am.cancel(pi); // убираем все ожидающие intent

        // With a signed-in user the broadcast fires after 10000 ms (10 seconds); otherwise it
        // fires after 24*60*60*1000 = 86,400,000 ms, one day. RTC_WAKEUP counts from wall-clock
        // time and can wake the device.
        if(MyUserID > 0){
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()  + (10000), pi);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()  + (24 * 60 * 60 * 1000), pi);
        };

    }

    /**
     * Background check of the app version and saved session against the server. The reply is
     * either a single-character code or a JSON object.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        /**
         * Raw response body. It stays null on any preparation error, connection error or non-200
         * reply, and onPostExecute then does nothing.
         */
        String resultString = null;

        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unread counters are read on the UI thread before the request.
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url;
            String PostLink;
            String PostData;

            try {

                PostLink = SettingsController.linkServer + "api/AndroidAPI/version.php";

                // With a saved user, the ID and stored password are sent along with the version;
                // otherwise only the version is sent. Fields are joined with "&" as a form body.
                if (uInfo.getInt("UserID", 0) > 0) {
                    PostData = "myid=" + uInfo.getInt("UserID", 0) +
                            "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") +
                            "&version=" + SettingsModel.getVersion();
                } else {
                    PostData = "version=" + SettingsModel.getVersion();
                };

            } catch (Exception e) {
                // Returning here leaves resultString null, so onPostExecute ignores the check.
                e.printStackTrace();

                return null;
            }

            HttpURLConnection urlConnection = null;
            try {
                // setup request
                url = new URL(PostLink);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Content-Length is the byte count of the body. Android's default charset is
                // UTF-8, so this count matches the UTF-8 bytes written next.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(PostData.getBytes().length));
                // getOutputStream opens the connection itself, so the connect call below has no
                // further effect.
                OutputStream out = urlConnection.getOutputStream();
                out.write(PostData.getBytes("UTF-8"));
                out.close();

                // send request
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Only a 200 reply is read; any other status leaves resultString null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // читаем ответ сервера
                    InputStream in = urlConnection.getInputStream();

                    // Reads the stream in 8192-byte chunks into a growing buffer and decodes the
                    // body as UTF-8 once at the end. This keeps a body of any length whole and
                    // avoids splitting multi-byte characters across chunks.
                    int next = -1;
                    byte[] buff = new byte[8192];
                    while ((next = in.read(buff)) != -1) {

                        baos.write(buff, 0, next);
                    }
                    in.close();

                    byte[] sitebytes = baos.toByteArray();
                    // и пишем в переменную
                    resultString = new String(sitebytes, "UTF-8");
                }
            } catch (Exception e) {
                // ошибка подключения
            } finally {
                // Disconnect runs on success and failure alike, releasing the connection.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null result (no usable reply) ends the check silently.
            if(resultString == null){
                // ошибка подключения
            }else{

                // разбираем ответ

                if(resultString.length() == 1){
                    // Code "2" opens the update screen on top of this one; this activity is not
                    // finished.
                    if(resultString.equals("2")){
                        Intent intent = new Intent(signin.this, update.class);
                        startActivity(intent);
                    }else if(resultString.equals("0")){ // Пользователь не найден

                        // Code "0" means the server rejected the saved user, so every session,
                        // profile, search and draft-offer key is reset to its signed-out default
                        // in one edit.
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

                        // Only a search city above 1 is remembered in OldSrchServCity. For
                        // example, SrchServCity 5 becomes OldSrchServCity 5 before being reset to
                        // 0, while 0 or 1 leaves OldSrchServCity as it was.
                        if(uInfo.getInt("SrchServCity", 0) > 1){
                            editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        };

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
                        // Comments and the offer check are reset to 1, unlike the other draft
                        // fields, which go to 0 or empty.
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);

                        editor.putInt("NeedWriteProfile", 0);

                        // apply updates the in-memory preferences at once, so the signin started
                        // next already sees UserID 0 and shows the form.
                        editor.apply();

                        // Starts a fresh sign-in screen; this instance is not finished.
                        Intent intent = new Intent(signin.this,  signin.class);
                        startActivity(intent);
                    };
                }else{

                    // Any longer reply is parsed as JSON and its integer "status" read, but the
                    // value is not acted on. A parse error or missing key is swallowed.
                    try {
                        JSONObject userInfo = new JSONObject(resultString);

                        userInfo.getInt("status");
                    }catch (JSONException e) {
                        // ошибка парсинга
                    }

                };

            };
        }
    }

    /**
     * Sends the typed login and password and, on success, stores the returned profile and leaves
     * this screen.
     */
    class SendLoginData extends AsyncTask<Void, Void, Void> {
        String resultString = null;

        String UserLogin = null;
        String UserPass = null;

        /**
         * Created with the activity as context when the task object is constructed in
         * DoSendSignin.
         */
        ProgressDialog LoadProgress = new ProgressDialog(signin.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Field text is copied here on the UI thread because doInBackground must not touch
            // views.
            UserLogin = FormForLogin.getText().toString();
            UserPass = FormForPass.getText().toString();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url;
            String PostLink;
            String PostData;

            try {

                PostLink = SettingsController.linkServer + "api/AndroidAPI/signin.php";

                // Both fields are URL-encoded so that "&" or "=" in a value does not break the
                // form body. For example, a password a&b is sent as pass=a%26b.
                PostData = "login=" + URLEncoder.encode(UserLogin, "UTF-8") + "&pass=" + URLEncoder.encode(UserPass, "UTF-8");

            } catch (Exception e) {
                // Returning here leaves resultString null, so onPostExecute shows the connection
                // error and clears the guard.
                e.printStackTrace();

                return null;
            }

            HttpURLConnection urlConnection = null;
            try {
                // setup request
                url = new URL(PostLink);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Same request pattern as CheckVersion: body length in the header, body written as
                // UTF-8, and only a 200 reply read into resultString.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(PostData.getBytes().length));
                OutputStream out = urlConnection.getOutputStream();
                out.write(PostData.getBytes("UTF-8"));
                out.close();

                // send request
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // читаем ответ сервера
                    InputStream in = urlConnection.getInputStream();

                    int next = -1;
                    byte[] buff = new byte[8192];
                    while ((next = in.read(buff)) != -1) {

                        baos.write(buff, 0, next);
                    }
                    in.close();

                    byte[] sitebytes = baos.toByteArray();
                    // и пишем в переменную
                    resultString = new String(sitebytes, "UTF-8");
                }
            } catch (Exception e) {
                // ошибка подключения
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so it never stays up after an error.
            LoadProgress.dismiss();

            // Null covers no connection, a non-200 status and a preparation failure alike.
            if(resultString == null){
                // ошибка подключения
                Toast.makeText(getApplicationContext(), "Ошибка подключения к серверу!", Toast.LENGTH_SHORT).show();
            }else{

                // разбираем ответ

                if(resultString.length() == 1){
                    // Single-character codes: "0" is a wrong login or password, "1" an unconfirmed
                    // email, "2" a blocked account. Any other single character is ignored with no
                    // message.
                    if(resultString.equals("0")){
                        Toast.makeText(getApplicationContext(), "Введен неправильный логин или пароль!", Toast.LENGTH_SHORT).show();
                    }else if(resultString.equals("1")){

                        Toast.makeText(getApplicationContext(), "Для завершении регистрации необходимо подтвердить ваш адрес электронный почты. На указанный при регистрации адрес электронной почты было отправлено письмо с инструкциями по подтверждению.", Toast.LENGTH_SHORT).show();
                    }else if(resultString.equals("2")){

                        Toast.makeText(getApplicationContext(), "Ваша учетная запись заблокирована!", Toast.LENGTH_SHORT).show();
                    };
                }else{

                    try {
                        JSONObject userInfo = new JSONObject(resultString);

                        // All keys are read before anything is written. A missing key throws
                        // JSONException, so nothing from a partial reply is saved.
                        int UserID = userInfo.getInt("UserID");
                        String UserName = userInfo.getString("UserName");
                        String UserNick = userInfo.getString("UserNick");
                        String UserEmail = userInfo.getString("UserEmail");
                        // On Android, getString on a JSON null returns the text "null", so this
                        // turns a null phone into an empty string. The same pattern below gives ""
                        // for text fields and "0" for UserSpec.
                        String UserPhone = userInfo.getString("UserPhone") != null && !userInfo.getString("UserPhone").equals("null") ? userInfo.getString("UserPhone") : "";
                        String LastDate = userInfo.getString("UserLastDate");
                        int UserCity = userInfo.getInt("UserCity");
                        String UserCityName = userInfo.getString("UserCityName");

                        // This local UserType shadows the activity field; routing below uses the
                        // server's value.
                        int UserType = userInfo.getInt("UserType");
                        String UserPhoto = userInfo.getString("UserPhoto") != null && !userInfo.getString("UserPhoto").equals("null") ? userInfo.getString("UserPhoto") : "";
                        // For the photo ID, the "null" check decides between 0 and reading the
                        // value as an int.
                        int UserPhotoID = userInfo.getString("UserPhotoID") != null && !userInfo.getString("UserPhotoID").equals("null") ? userInfo.getInt("UserPhotoID") : 0;

                        String UserShowPhone = userInfo.getString("ShowPhone");
                        String UserGetMessage = userInfo.getString("GetMessage");

                        int NewOfferCheck = userInfo.getInt("NewOfferCheck");

                        String UserSpec = userInfo.getString("UserSpec") != null && !userInfo.getString("UserSpec").equals("null") ? userInfo.getString("UserSpec") : "0";
                        String UserAbout = userInfo.getString("UserAbout") != null && !userInfo.getString("UserAbout").equals("null") ? userInfo.getString("UserAbout") : "";
                        String UserService = userInfo.getString("UserService") != null && !userInfo.getString("UserService").equals("null") ? userInfo.getString("UserService") : "";
                        String UserAdress = userInfo.getString("UserAdress") != null && !userInfo.getString("UserAdress").equals("null") ? userInfo.getString("UserAdress") : "";
                        String UserLat = userInfo.getString("UserLat") != null && !userInfo.getString("UserLat").equals("null") ? userInfo.getString("UserLat") : "";
                        String UserLong = userInfo.getString("UserLong") != null && !userInfo.getString("UserLong").equals("null") ? userInfo.getString("UserLong") : "";

                            // Unread counters are cleared and the whole profile is stored,
                            // including the typed password, which CheckVersion later sends as
                            // mypass.
                            SharedPreferences.Editor editor = uInfo.edit();
                            editor.putInt("NewEvents", 0);
                            editor.putInt("OLDEvents", 0);
                            editor.putInt("NewMessages", 0);
                            editor.putInt("OLDMessages", 0);

                            editor.putInt("UserID", UserID);
                            editor.putString("UserName", UserName);
                            editor.putString("UserNick", UserNick);
                            editor.putString("UserEmail", UserEmail);
                            editor.putString("UserPhone", UserPhone);
                            editor.putString("UserPass", UserPass);
                            editor.putInt("UserType", UserType);
                            editor.putString("UserPhoto", UserPhoto);
                            editor.putInt("UserPhotoID", UserPhotoID);
                            editor.putString("LastDate", LastDate);
                            editor.putInt("UserCity", UserCity);
                            editor.putString("UserCityName", UserCityName);

                            editor.putString("UserSpec", UserSpec);
                            editor.putString("UserAbout", UserAbout);
                            editor.putString("UserService", UserService);
                            editor.putString("UserAdress", UserAdress);
                            editor.putString("UserLat", UserLat);
                            editor.putString("UserLong", UserLong);

                            editor.putString("NewOffersName", "");
                            editor.putString("NewOffersText", "");
                            editor.putInt("NewOffersCity", 0);
                            editor.putInt("NewOffersTime", 0);
                            editor.putInt("NewOffersComments", 1);
                            // NewOfferCheck comes from the server here, while the other
                            // draft-offer fields are reset.
                            editor.putInt("NewOfferCheck", NewOfferCheck);

                            editor.putString("UserShowPhone", UserShowPhone);
                            editor.putString("UserGetMessage", UserGetMessage);

                            editor.apply();

                            // Переходим на главный
                            if(UserType < 2){
                                // Types below 2 go straight to main.
                                Intent intent = new Intent(signin.this,  main.class);
                                startActivity(intent);
                                finish();
                            }else{

                                // Types 2 and above need a complete profile. A UserSpec of "0", or
                                // an empty about, service, address, latitude or longitude, sets
                                // NeedWriteProfile to 1 and opens editprofile. For example, type 2
                                // with UserLat "" lands in editprofile.
                                if(UserSpec.equals("0") || UserAbout.equals("") || UserService.equals("") || UserAdress.equals("") || UserLat.equals("") || UserLong.equals("")){

                                    SharedPreferences.Editor editor2 = uInfo.edit();
                                    editor2.putInt("NeedWriteProfile", 1);

                                    editor2.apply();

                                    Intent intent = new Intent(signin.this,  editprofile.class);
                                    startActivity(intent);
                                    finish();
                                }else{

                                    // A complete profile clears NeedWriteProfile and opens main.
                                    SharedPreferences.Editor editor2 = uInfo.edit();
                                    editor2.putInt("NeedWriteProfile", 0);

                                    editor2.apply();

                                    Intent intent = new Intent(signin.this,  main.class);
                                    startActivity(intent);
                                    finish();
                                }
                            };

                    }catch (JSONException e) {
                        // ошибка парсинга
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    }

                };
            };

            // Re-enables the sign-in button in every outcome, including errors and parse failures,
            // since this runs after all branches.
            CheckStartLoadCont = true;
        }
    }

    /**
     * Does not call super, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
