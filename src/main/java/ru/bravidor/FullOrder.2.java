package ru.bravidor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullOrder extends AppCompatActivity {
    private SharedPreferences uInfo;
    SettingsController SettingsModel;
    View headerview;
    Bitmap thumbnailBitmap = null;
    Uri selectedImage = null;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    File imgCamFile = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataImage) {
        super.onActivityResult(requestCode, resultCode, dataImage);

        switch (requestCode) {
            case 0: // photo taken with the camera
                if(resultCode==RESULT_OK) {
                    thumbnailBitmap = grabImage(selectedImage);
                    if(thumbnailBitmap != null) {
                        if (isOnline()) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    if (imgCamFile.exists()) {
                        imgCamFile.delete();
                    }
                }
                break;
            case 1: // photo picked from the gallery
                if(resultCode==RESULT_OK) {
                    selectedImage = dataImage.getData();
                    try {
                        thumbnailBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    } catch (IOException ignored) {
                    }
                    if (thumbnailBitmap != null) {
                        if (isOnline()) {
                            new SendNewPhotoReq().execute();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Для работы приложения необходимо подключение к интернету!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
                break;
        }
    }

    public Bitmap grabImage(Uri imageUri) {
        this.getContentResolver().notifyChange(imageUri, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
        } catch (Exception ignored) {
        }
        return bitmap;
    }


    List<String> CityNames;
    class CheckVersion extends AsyncTask<Void, Void, Void> {

        String resultString =null;
        int OldEvents=0;
        int OldMessages=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = SettingsController.linkServer+ "api/AndroidAPI/version.php";
                String urlParameters = "";
                if(uInfo.getInt("UserID",0)>0){
                    urlParameters = "myid=" + uInfo.getInt("UserID",0) + "&mypass=" + uInfo.getString("UserPass", "UTF-8") + "&version=" + SettingsModel.getVersion();
                }else{
                    urlParameters = "version=" + SettingsModel.getVersion();
                }
                try {
                    URL obj = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                    conn.getOutputStream().write(urlParameters.getBytes("UTF-8"));
                    conn.connect();
                    int HttpResult = conn.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream;
                        inputStream = conn.getInputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        byte[] bytes = output.toByteArray();
                        resultString = new String(bytes, "UTF-8");
                    }
                } catch (Exception ignored) {}
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(resultString!=null) {
                if(resultString.length()==1) {//завершаем сессию
                    if(resultString.equals("2")) {
                        Intent ud = new Intent(FullOrder.this, update.class);
                        startActivity(ud);
                    }
                    else if(resultString.equals("0")) {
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
                        if(uInfo.getInt("SrchServCity",0)>1){
                            editor.putInt("OldSrchServCity",uInfo.getInt("SrchServCity",0));
                        }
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
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);
                        editor.putInt("NeedWriteProfile", 0);
                        editor.apply();
                        Intent si = new Intent(FullOrder.this, signin.class);
                        startActivity(si);
                    }
                }else{
                    //обновляем пользователя
                    try {
                        JSONObject jsonMainNode = new JSONObject(resultString);
                        if (jsonMainNode.has("new_city_list") && !jsonMainNode.getString("new_city_list").equals("") && !jsonMainNode.getString("new_city_list").equals("null")) {
                            JSONArray jsonArr = new JSONArray(jsonMainNode.getString("new_city_list"));
                            if (jsonArr.length() > 0) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject jsonChildNode = jsonArr.getJSONObject(i);
                                    CityNames.add(jsonChildNode.getString("char") + " " + jsonChildNode.getString("name"));
                                }
                            }
                        }
                        int GuestAccount=jsonMainNode.getInt("status");
                        if(GuestAccount==1){
                            LinearLayout MainNav = headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserNav = headerview.findViewById(R.id.UserBarNav);
                            if(MainNav!=null&&UserNav!=null) {
                                MainNav.removeView(UserNav);
                            }
                            new GetOrderInfo().execute();
                        }else{
                            int BannedStatus = jsonMainNode.getInt("Banned");
                            int userid = jsonMainNode.getInt("UserID");
                            String username = jsonMainNode.getString("UserName");
                            String usernick = jsonMainNode.getString("UserNick");
                            String useremail = jsonMainNode.getString("UserEmail");

                            String userphone= "";
                            if(jsonMainNode.getString("UserPhone")!=null&&!jsonMainNode.getString("UserPhone").equals("null")){
                                userphone = jsonMainNode.getString("UserPhone");
                            }
                            String userlastdate = jsonMainNode.getString("UserLastDate");
                            int usercity = jsonMainNode.getInt("UserCity");
                            String usercityname = jsonMainNode.getString("UserCityName");
                            int usertype = jsonMainNode.getInt("UserType");

                            String userphoto= "";
                            if(jsonMainNode.getString("UserPhoto")!=null&&!jsonMainNode.getString("UserPhoto").equals("null")){
                                userphoto = jsonMainNode.getString("UserPhoto");
                            }
                            int userphotoid = 0;
                            if(jsonMainNode.getString("UserPhotoID")!=null&&!jsonMainNode.getString("UserPhotoID").equals("null")){
                                userphotoid = jsonMainNode.getInt("UserPhotoID");
                            }
                            String usershowphone = jsonMainNode.getString("ShowPhone");
                            String usergetmessage = jsonMainNode.getString("GetMessage");
                            int usernewevents = jsonMainNode.getInt("NewEvents");
                            int usernewmessages = jsonMainNode.getInt("NewMessages");

                            String userspec = "0";
                            if(jsonMainNode.getString("UserSpec")!=null&&!jsonMainNode.getString("UserSpec").equals("null")){
                                userspec = jsonMainNode.getString("UserSpec");
                            }

                            String userabout ="";
                            if(jsonMainNode.getString("UserAbout")!=null&&!jsonMainNode.getString("UserAbout").equals("null")){
                                userabout = jsonMainNode.getString("UserAbout");
                            }
                            String userservice ="";
                            if(jsonMainNode.getString("UserService")!=null&&!jsonMainNode.getString("UserService").equals("null")){
                                userservice = jsonMainNode.getString("UserService");
                            }
                            String useradress ="";
                            if(jsonMainNode.getString("UserAdress")!=null&&!jsonMainNode.getString("UserAdress").equals("null")){
                                useradress = jsonMainNode.getString("UserAdress");
                            }
                            String userlat ="";
                            if(jsonMainNode.getString("UserLat")!=null&&!jsonMainNode.getString("UserLat").equals("null")){
                                userlat = jsonMainNode.getString("UserLat");
                            }
                            String userlong ="";
                            if(jsonMainNode.getString("UserLong")!=null&&!jsonMainNode.getString("UserLong").equals("null")){
                                userlong = jsonMainNode.getString("UserLong");
                            }
                            int usernewoffercheck = jsonMainNode.getInt("NewOfferCheck");

                            //проверяем статус блокировки пользователя
                            if(BannedStatus==0||BannedStatus==5){
                                //Обновлем данные пользователя в приложении
                                SharedPreferences.Editor editor = uInfo.edit();
                                if(usernewevents==0) {
                                    editor.putInt("NewEvents", 0);
                                    editor.putInt("OLDEvents", 0);
                                }else{
                                    editor.putInt("NewEvents",usernewevents);
                                }
                                if(usernewmessages==0){
                                    editor.putInt("NewMessages",0);
                                    editor.putInt("OLDMessages",0);
                                }else{
                                    editor.putInt("NewMessages",usernewmessages);
                                }
                                editor.putInt("UserID", userid);
                                editor.putString("UserName", username);
                                editor.putString("UserNick", usernick);
                                editor.putString("UserEmail", useremail);
                                editor.putString("UserPhone", userphone);
                                editor.putString("LastDate", userlastdate);
                                editor.putInt("UserType", usertype);
                                editor.putString("LastDate",userlastdate);
                                editor.putInt("UserCity",usercity);
                                editor.putString("UserCityName", usercityname);
                                editor.putString("UserPhoto", userphoto);
                                editor.putInt("UserPhotoID", userphotoid);
                                editor.putString("UserSpec", userspec);
                                editor.putString("UserAbout", userabout);
                                editor.putString("UserService", userservice);
                                editor.putString("UserAdress", useradress);
                                editor.putString("UserLat", userlat);
                                editor.putString("UserLong", userlong);
                                editor.putInt("NewOfferCheck", usernewoffercheck);
                                editor.putString("UserShowPhone", usershowphone);
                                editor.putString("UserGetMessage", usergetmessage);
                                editor.apply();

                                ((TextView)headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName","")+", "+usercityname);
                                if(uInfo.getInt("NewMessages",0)>0){
                                    ImageView imageView = headerview.findViewById(R.id.navmessageico);
                                    imageView.setImageResource(R.drawable.newmessage);
                                    TextView mesinq = headerview.findViewById(R.id.navmessagetext);
                                    mesinq.setText("Сообщения +"+Integer.toString(uInfo.getInt("NewMessages",0)));
                                    mesinq.setTextColor(Color.parseColor("#203f4c"));
                                    mesinq.setTextSize(11);
                                }
                                if(uInfo.getInt("NewEvents",0)>0){
                                    ImageView imageView = headerview.findViewById(R.id.naveventico);
                                    imageView.setImageResource(R.drawable.newevents);
                                    TextView mesinq = headerview.findViewById(R.id.naveventtext);
                                    mesinq.setText("Уведомления +"+Integer.toString(uInfo.getInt("NewEvents",0)));
                                    mesinq.setTextColor(Color.parseColor("#203f4c"));
                                    mesinq.setTextSize(11);
                                }
                                GridLayout MesNav = headerview.findViewById(R.id.tomessagesnav);
                                GridLayout EvNav = headerview.findViewById(R.id.toeventsnav);

                                MesNav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent ud = new Intent(FullOrder.this, messages.class);
                                        startActivity(ud);
                                    }
                                });
                                EvNav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent ud = new Intent(FullOrder.this, events.class);
                                        startActivity(ud);
                                    }
                                });
                                new GetOrderInfo().execute();
                            }else{
                                //кикаем пользователя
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
                                if(uInfo.getInt("SrchServCity",0)>1){
                                    editor.putInt("OldSrchServCity",uInfo.getInt("SrchServCity",0));
                                }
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
                                editor.putInt("NewOffersComments", 1);
                                editor.putInt("NewOfferCheck", 1);
                                editor.putInt("NeedWriteProfile", 0);

                                editor.apply();
                                Intent si = new Intent(FullOrder.this, signin.class);
                                startActivity(si);
                            }
                        }
                    } catch (JSONException ignored) {
}

                }
            }//if resultString != null
        }
    }
}
