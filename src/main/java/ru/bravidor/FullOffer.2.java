package ru.bravidor;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullOffer extends AppCompatActivity {
    private SharedPreferences uInfo;
    SettingsController SettingsModel;
    int MyUserID = 0;
    int OfferUserID;
    int UserType = 0;
    int SelectOffer = 0;
    int partype = 0;
    View headerview;
    NavigationView navigationView;
    String FeedTextCont;
    int feedcontval = 0;
    List<String> CityNames;

    @Override
    protected void onRestart() {
        super.onRestart();

        headerview = navigationView.getHeaderView(0);

        if(MyUserID > 0) {
            uInfo = getSharedPreferences("UserInfo",MODE_PRIVATE);
            if (uInfo.getInt("UserID", 0) > 0) {
                MyUserID = uInfo.getInt("UserID", 0);
                UserType = uInfo.getInt("UserType", 0);
            }else{
                MyUserID = 0;
                UserType = 0;
            }

            navigationView = findViewById(R.id.nav_view);

            LinearLayout UserPhotoBorder = (LinearLayout)headerview.findViewById(R.id.PhotoHeadBorder);
            ImageView UserPhoto = (ImageView)headerview.findViewById(R.id.UserPhotoHead);
            if(uInfo.getInt("UserPhotoID", 0) > 0){
                UserPhotoBorder.setBackgroundColor(Color.parseColor("#ffffff"));
                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", "")).placeholder(R.drawable.nophoto).into(UserPhoto);

            }else {
                UserPhoto.setImageResource(R.drawable.nophoto);
                UserPhotoBorder.setBackgroundColor(Color.parseColor("#9cdefa"));
            }
            ((TextView)headerview.findViewById(R.id.UserNameHead)).setText(uInfo.getString("UserNick", ""));
            ((TextView)headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", ""));

            if(uInfo.getInt("NewMessages", 0) > 0){
                ((ImageView)headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                ((TextView)headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +" +Integer.toString(uInfo.getInt("NewMessages", 0)));
                ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
            }

            if(uInfo.getInt("NewEvents", 0) > 0){
                ((ImageView)headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                ((TextView)headerview.findViewById(R.id.naveventtext)).setText("Уведомления +" +Integer.toString(uInfo.getInt("NewEvents", 0)));
                ((TextView)headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                ((TextView)headerview.findViewById(R.id.naveventtext)).setTextSize(11);
            }

            GridLayout ToMessages = (GridLayout)headerview.findViewById(R.id.tomessagesnav);
            GridLayout ToEvents = (GridLayout)headerview.findViewById(R.id.toeventsnav);

            ToMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(FullOffer.this, messages.class);
                    FullOffer.this.startActivity(myIntent);
                }
            });

            ToEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(FullOffer.this, events.class);
                    FullOffer.this.startActivity(myIntent);
                }
            });

        }else{
            LinearLayout MainNavigBody = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
            LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);
            if(MainNavigBody != null) {
                if(UserBarNav != null) {
                    MainNavigBody.removeView(UserBarNav);
                }
            }
        }
    }

    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OldEvents = 0;
        int OldMessages = 0;

        protected void onPreExecute(){
            super.onPreExecute();

            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String link;
            String urlParameters;
            try {
                link = SettingsController.linkServer + "api/AndroidAPI/version.php";
                if(uInfo.getInt("UserID", 0) > 0){
                    urlParameters =
                            "myid=" + uInfo.getInt("UserID", 0)
                                    + "&mypass=" + uInfo.getString("UserPass", "UTF-8")
                                    + "&version=" + SettingsModel.getVersion();
                }else{
                    urlParameters = "version=" + SettingsModel.getVersion();
                }
            }catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                URL url = new URL(link);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));

                con.connect();
                int responseCode = con.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    byte[] b = new byte[1024 * 8];
                    int bytesRead = -1;
                    while ( ( bytesRead = is.read( b ) ) != -1 ) {
                        baos.write( b, 0, bytesRead );
                    }
                    byte[] bytes = baos.toByteArray();
                    resultString = new String( bytes, "UTF-8" );
                }
            }catch (Exception e) {
                // network errors leave resultString null
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(resultString != null) {
                if(resultString.length() == 1){
                    if(resultString.equals("2")){
                        Intent myIntent = new Intent(FullOffer.this, update.class);
                        FullOffer.this.startActivity(myIntent);
                    }else if(resultString.equals("0")){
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
                        if(uInfo.getInt("SrchServCity", 0) > 1) {
                            editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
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
                        Intent myIntent = new Intent(FullOffer.this, signin.class);
                        FullOffer.this.startActivity(myIntent);
                    }
                }else {
                    try {
                        final JSONObject obj = new JSONObject(resultString);

                        if(obj.has("new_city_list")){

                            if(!obj.getString("new_city_list").equals("") && !obj.getString("new_city_list").equals("null")){
                                JSONArray NewCityListArray = new JSONArray(obj.getString("new_city_list"));
                                if(NewCityListArray.length() > 0){
                                    for (int i = 0; i < NewCityListArray.length(); i++) {
                                        JSONObject NCObj = NewCityListArray.getJSONObject(i);

                                        CityNames.add(NCObj.getString("char") + " " + NCObj.getString("name"));
                                    }
                                }
                            }
                        }

                        if (obj.getInt("status") == 1) {

                            LinearLayout MainNavigBody = (LinearLayout)headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout UserBarNav = (LinearLayout)headerview.findViewById(R.id.UserBarNav);
                            if(MainNavigBody != null) {
                                if(UserBarNav != null) {
                                    MainNavigBody.removeView(UserBarNav);
                                }
                            }

                            new GetOfferInfo().execute();

                        }else{
                            int bunned = obj.getInt("Banned");
                            int UserID = obj.getInt("UserID");
                            String UserName = obj.getString("UserName");
                            String UserNick = obj.getString("UserNick");
                            String UserEmail = obj.getString("UserEmail");
                            String UserPhone = "";
                            if(obj.getString("UserPhone") != null){
                                if(!obj.getString("UserPhone").equals("null")) {
                                    UserPhone = obj.getString("UserPhone");
                                }
                            }
                            String LastDate = obj.getString("UserLastDate");
                            int UserCity = obj.getInt("UserCity");
                            String UserCityName = obj.getString("UserCityName");
                            int UserType = obj.getInt("UserType");
                            String UserPhoto = "";
                            if(obj.getString("UserPhoto") != null){
                                if(!obj.getString("UserPhoto").equals("null")) {
                                    UserPhoto = obj.getString("UserPhoto");
                                }
                            }
                            int UserPhotoID = 0;
                            if(obj.getString("UserPhotoID") != null){
                                if(!obj.getString("UserPhotoID").equals("null")) {
                                    UserPhotoID = obj.getInt("UserPhotoID");
                                }
                            }
                            String ShowPhone = obj.getString("ShowPhone");
                            String GetMessage = obj.getString("GetMessage");
                            Integer NewEvents = obj.getInt("NewEvents");
                            Integer NewMessages = obj.getInt("NewMessages");
                            String UserSpec = "0";
                            if(obj.getString("UserSpec") != null){
                                if(!obj.getString("UserSpec").equals("null")) {
                                    UserSpec = obj.getString("UserSpec");
                                }
                            }
                            String UserAbout = "";
                            if(obj.getString("UserAbout") != null){
                                if(!obj.getString("UserAbout").equals("null")) {
                                    UserAbout = obj.getString("UserAbout");
                                }
                            }
                            String UserService = "";
                            if(obj.getString("UserService") != null){
                                if(!obj.getString("UserService").equals("null")) {
                                    UserService = obj.getString("UserService");
                                }
                            }
                            String UserAdress = "";
                            if(obj.getString("UserAdress") != null){
                                if(!obj.getString("UserAdress").equals("null")) {
                                    UserAdress = obj.getString("UserAdress");
                                }
                            }
                            String UserLat = "";
                            if(obj.getString("UserLat") != null){
                                if(!obj.getString("UserLat").equals("null")) {
                                    UserLat = obj.getString("UserLat");
                                }
                            }
                            String UserLong = "";
                            if(obj.getString("UserLong") != null){
                                if(!obj.getString("UserLong").equals("null")) {
                                    UserLong = obj.getString("UserLong");
                                }
                            }
                            int NewOfferCheck = obj.getInt("NewOfferCheck");

                            if(bunned == 0 || bunned == 5){
                                SharedPreferences.Editor editor = uInfo.edit();
                                if (NewEvents == 0) {
                                    editor.putInt("NewEvents", 0);
                                    editor.putInt("OLDEvents", 0);
                                } else {
                                    editor.putInt("NewEvents", NewEvents);
                                }
                                if (NewMessages == 0) {
                                    editor.putInt("NewMessages", 0);
                                    editor.putInt("OLDMessages", 0);
                                } else {
                                    editor.putInt("NewMessages", NewMessages);
                                }
                                editor.putInt("UserID", UserID);
                                editor.putString("UserName", UserName);
                                editor.putString("UserNick", UserNick);
                                editor.putString("UserEmail", UserEmail);
                                editor.putString("UserPhone", UserPhone);
                                editor.putString("LastDate", LastDate);
                                editor.putInt("UserType", UserType);
                                editor.putString("LastDate", LastDate);
                                editor.putInt("UserCity", UserCity);
                                editor.putString("UserCityName", UserCityName);
                                editor.putString("UserPhoto", UserPhoto);
                                editor.putInt("UserPhotoID", UserPhotoID);
                                editor.putString("UserSpec", UserSpec);
                                editor.putString("UserAbout", UserAbout);
                                editor.putString("UserService", UserService);
                                editor.putString("UserAdress", UserAdress);
                                editor.putString("UserLat", UserLat);
                                editor.putString("UserLong", UserLong);
                                editor.putInt("NewOfferCheck", NewOfferCheck);
                                editor.putString("UserShowPhone", ShowPhone);
                                editor.putString("UserGetMessage", GetMessage);
                                editor.apply();

                                ((TextView)headerview.findViewById(R.id.UserAboutHead)).setText(uInfo.getString("UserName", "") + ", " + UserCityName);

                                if(uInfo.getInt("NewMessages", 0) > 0){
                                    ((ImageView)headerview.findViewById(R.id.navmessageico)).setImageResource(R.drawable.newmessage);
                                    ((TextView)headerview.findViewById(R.id.navmessagetext)).setText("Сообщения +" +Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextColor(Color.parseColor("#203f4c"));
                                    ((TextView)headerview.findViewById(R.id.navmessagetext)).setTextSize(11);
                                }

                                if(uInfo.getInt("NewEvents", 0) > 0){
                                    ((ImageView)headerview.findViewById(R.id.naveventico)).setImageResource(R.drawable.newevents);
                                    ((TextView)headerview.findViewById(R.id.naveventtext)).setText("Уведомления +" +Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    ((TextView)headerview.findViewById(R.id.naveventtext)).setTextColor(Color.parseColor("#203f4c"));
                                    ((TextView)headerview.findViewById(R.id.naveventtext)).setTextSize(11);
                                }

                                GridLayout ToMessages = (GridLayout)headerview.findViewById(R.id.tomessagesnav);
                                GridLayout ToEvents = (GridLayout)headerview.findViewById(R.id.toeventsnav);

                                ToMessages.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent myIntent = new Intent(FullOffer.this, messages.class);
                                        FullOffer.this.startActivity(myIntent);
                                    }
                                });

                                ToEvents.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent myIntent = new Intent(FullOffer.this, events.class);
                                        FullOffer.this.startActivity(myIntent);
                                    }
                                });

                                new GetOfferInfo().execute();
                            }else {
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
                                if(uInfo.getInt("SrchServCity", 0) > 1) {
                                    editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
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
                                Intent myIntent = new Intent(FullOffer.this, signin.class);
                                FullOffer.this.startActivity(myIntent);
                            }
                        }
                    }catch (final JSONException e) {

                    }
                }
            }
        }
    }

    class SendNewFeedback extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);

        protected void onPreExecute(){
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String link;
            String urlParameters;
            try {
                link = SettingsController.linkServer + "api/AndroidAPI/users/newfeedback.php";
                urlParameters =
                        "myid=" + MyUserID
                                + "&mypass=" + uInfo.getString("UserPass", "")
                                + "&myname=" + uInfo.getString("UserName", "")
                                + "&mynick=" + uInfo.getString("UserNick", "")
                                + "&myphoto=" + uInfo.getString("UserPhoto", "")
                                + "&parentid=" + Integer.toString(SelectOffer)
                                + "&userid=" + OfferUserID
                                + "&feedtext=" + (FeedTextCont != null ? URLEncoder.encode(FeedTextCont, "UTF-8") : FeedTextCont)
                                + "&feedcont=" + Integer.toString(feedcontval)
                                + "&partype=" + Integer.toString(partype);
            }catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                URL url = new URL(link);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));

                con.connect();
                int responseCode = con.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream is = con.getInputStream();
                    byte[] b = new byte[1024 * 8];
                    int bytesRead = -1;
                    while ( ( bytesRead = is.read( b ) ) != -1 ) {
                        baos.write( b, 0, bytesRead );
                    }
                    byte[] bytes = baos.toByteArray();
                    resultString = new String( bytes, "UTF-8" );
                }
            }catch (Exception e) {
                // network errors leave resultString null
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            if(resultString != null) {
                if(resultString.equals("0")){
                    Intent intent = new Intent(FullOffer.this, main.class);
                    FullOffer.this.startActivity(intent);
                }else if(resultString.equals("1")){
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                }else if(resultString.equals("2")){
                    Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                }else if(resultString.equals("3")){
                    Toast.makeText(getApplicationContext(), "Вы уже оставляли недавно отзыв этому пользователю!", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Отзыв успешно опубликован!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }
}
