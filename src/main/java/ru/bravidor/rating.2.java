package ru.bravidor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rating extends AppCompatActivity {
    private SharedPreferences uInfo;
    SettingsController SettingsModel;
    LinearLayout UserRatingCont;
    View headerview;
    List<String> CityNames;

    class CheckVersion extends AsyncTask<Void, Void, Void>
    {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(rating.this);
        int OldEvents = 0;
        int OldMessages = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
            UserRatingCont.setGravity(Gravity.CENTER_HORIZONTAL);
            UserRatingCont.addView(LoadProgress);
            ViewGroup.LayoutParams params = LoadProgress.getLayoutParams();
            int InfoSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            params.height = InfoSize;
            params.width = InfoSize;
            LoadProgress.setLayoutParams(params);
            ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) LoadProgress.getLayoutParams();
            int InfoMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            mlp2.setMargins(0, InfoMargin, 0, InfoMargin);
            LoadProgress.setLayoutParams(mlp2);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String link;
            String data;
            try
            {
                link = SettingsModel.linkServer + "api/AndroidAPI/version.php";
                if (uInfo.getInt("UserID", 0) > 0)
                {
                    data = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + uInfo.getString("UserPass", "UTF-8") + "&version=" + SettingsModel.getVersion();

                }
                else
                {
                    data = "version=" + SettingsModel.getVersion();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            try
            {
                URL url = new URL(link);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                conn.getOutputStream().write(data.getBytes("UTF-8"));

                conn.connect();

                int responseCode = conn.getResponseCode();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (responseCode == 200)
                {
                    InputStream is = conn.getInputStream();

                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1)
                    {
                        bos.write(buffer, 0, bytesRead);
                    }

                    byte[] resBody = bos.toByteArray();
                    resultString = new String(resBody, "UTF-8");
                }
            }
            catch (Exception e)
            {
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (resultString != null)
            {
                if (resultString.length() == 1)
                {
                    if (resultString.equals("2"))
                    {
                        Intent intent = new Intent(rating.this, update.class);
                        startActivity(intent);
                    }
                    else if (resultString.equals("0"))
                    {
                        SharedPreferences.Editor updateData = uInfo.edit();
                        updateData.putInt("NewEvents", 0);
                        updateData.putInt("OLDEvents", 0);
                        updateData.putInt("NewMessages", 0);
                        updateData.putInt("OLDMessages", 0);
                        updateData.putInt("UserID", 0);
                        updateData.putString("UserName", "");
                        updateData.putString("UserNick", "");
                        updateData.putString("UserEmail", "");
                        updateData.putString("UserPhone", "");
                        updateData.putInt("UserType", 0);
                        updateData.putString("LastDate", "");
                        updateData.putInt("UserCity", 0);
                        updateData.putString("UserCityName", "");
                        updateData.putString("UserPass", "");
                        updateData.putString("UserPhoto", "");
                        updateData.putInt("UserPhotoID", 0);
                        updateData.putString("UserSpec", "0");
                        updateData.putString("UserAbout", "");
                        updateData.putString("UserService", "");
                        updateData.putString("UserAdress", "");
                        updateData.putString("UserLat", "");
                        updateData.putString("UserLong", "");
                        updateData.putString("UserShowPhone", "");
                        updateData.putString("UserGetMessage", "");
                        if (uInfo.getInt("SrchServCity", 0) > 1) {
                            updateData.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        }
                        updateData.putInt("SrchServCity", 0);
                        updateData.putInt("SrchServSpec", 0);
                        updateData.putInt("SrchServType", 0);
                        updateData.putInt("SrchServSort", 0);
                        updateData.putString("SrchServText", "");
                        updateData.putInt("SrchOffersCity", 0);
                        updateData.putInt("SrchOffersSpec", 0);
                        updateData.putInt("SrchOffersType", 0);
                        updateData.putInt("SrchOffersSort", 0);
                        updateData.putString("SrchOffersText", "");
                        updateData.putString("NewOffersName", "");
                        updateData.putString("NewOffersText", "");
                        updateData.putInt("NewOffersCity", 0);
                        updateData.putInt("NewOffersTime", 0);
                        updateData.putInt("NewOffersComments", 1);
                        updateData.putInt("NewOfferCheck", 1);
                        updateData.putInt("NeedWriteProfile", 0);
                        updateData.apply();
                        Intent intent = new Intent(rating.this, signin.class);
                        startActivity(intent);
                    }
                }
                else
                {
                    try
                    {
                        UserRatingCont.removeView(LoadProgress);
                        JSONObject jGetUserData = new JSONObject(resultString);
                        if (jGetUserData.has("new_city_list") && !jGetUserData.getString("new_city_list").equals("") && !jGetUserData.getString("new_city_list").equals("null"))
                        {
                            JSONArray jGetUserCities = new JSONArray(jGetUserData.getString("new_city_list"));
                            if (jGetUserCities.length() > 0)
                            {
                                for (int j = 0; j < jGetUserCities.length(); j++)
                                {
                                    JSONObject jGetUserCitiesData = jGetUserCities.getJSONObject(j);
                                    CityNames.add(jGetUserCitiesData.getString("char") + " " + jGetUserCitiesData.getString("name"));
                                }
                            }
                        }
                        if (jGetUserData.getInt("status") == 1)
                        {
                            LinearLayout bodynav = headerview.findViewById(R.id.MainNavigBody);
                            LinearLayout userkit = headerview.findViewById(R.id.UserBarNav);
                            if (bodynav != null && userkit != null)
                            {
                                bodynav.removeView(userkit);
                            }
                            UserRatingCont.removeView(LoadProgress);
                            new GetUserRating().execute();
                        }
                        else
                        {
                            int UserBan = jGetUserData.getInt("Banned");
                            int UserID = jGetUserData.getInt("UserID");
                            String UserName = jGetUserData.getString("UserName");
                            String UserNick = jGetUserData.getString("UserNick");
                            String UserEmail = jGetUserData.getString("UserEmail");
                            String UserPhone = (jGetUserData.getString("UserPhone") != null && !jGetUserData.getString("UserPhone").equals("null")) ? jGetUserData.getString("UserPhone") : "";
                            String UserLastDate = jGetUserData.getString("UserLastDate");
                            int UserCity = jGetUserData.getInt("UserCity");
                            String UserCityName = jGetUserData.getString("UserCityName");
                            int UserType = jGetUserData.getInt("UserType");
                            String UserPhoto = (jGetUserData.getString("UserPhoto") != null && !jGetUserData.getString("UserPhoto").equals("null")) ? jGetUserData.getString("UserPhoto") : "";
                            int UserPhotoID = (jGetUserData.getString("UserPhotoID") != null && !jGetUserData.getString("UserPhotoID").equals("null")) ? jGetUserData.getInt("UserPhotoID") : 0;
                            String ShowPhone = jGetUserData.getString("ShowPhone");
                            String GetMessage = jGetUserData.getString("GetMessage");
                            int NewEvents = jGetUserData.getInt("NewEvents");
                            int NewMessages = jGetUserData.getInt("NewMessages");
                            String UserSpec = (jGetUserData.getString("UserSpec") != null && !jGetUserData.getString("UserSpec").equals("null")) ? jGetUserData.getString("UserSpec") : "0";
                            String UserAbout = (jGetUserData.getString("UserAbout") != null && !jGetUserData.getString("UserAbout").equals("null")) ? jGetUserData.getString("UserAbout") : "";
                            String UserService = (jGetUserData.getString("UserService") != null && !jGetUserData.getString("UserService").equals("null")) ? jGetUserData.getString("UserService") : "";
                            String UserAdress = (jGetUserData.getString("UserAdress") != null && !jGetUserData.getString("UserAdress").equals("null")) ? jGetUserData.getString("UserAdress") : "";
                            String UserLat = (jGetUserData.getString("UserLat") != null && !jGetUserData.getString("UserLat").equals("null")) ? jGetUserData.getString("UserLat") : "";
                            String UserLong = (jGetUserData.getString("UserLong") != null && !jGetUserData.getString("UserLong").equals("null")) ? jGetUserData.getString("UserLong") : "";
                            int NewOfferCheck = jGetUserData.getInt("NewOfferCheck");
                            if (UserBan == 0 || UserBan == 5) {
                                SharedPreferences.Editor editData = uInfo.edit();
                                if (NewEvents == 0)
                                {
                                    editData.putInt("NewEvents", 0);
                                    editData.putInt("OLDEvents", 0);
                                }
                                else
                                {
                                    editData.putInt("NewEvents", NewEvents);
                                }
                                if (NewMessages == 0)
                                {
                                    editData.putInt("NewMessages", 0);
                                    editData.putInt("OLDMessages", 0);
                                }
                                else
                                {
                                    editData.putInt("NewMessages", NewMessages);
                                }
                                editData.putInt("UserID", UserID);
                                editData.putString("UserName", UserName);
                                editData.putString("UserNick", UserNick);
                                editData.putString("UserEmail", UserEmail);
                                editData.putString("UserPhone", UserPhone);
                                editData.putString("LastDate", UserLastDate);
                                editData.putInt("UserType", UserType);
                                editData.putString("LastDate", UserLastDate);
                                editData.putInt("UserCity", UserCity);
                                editData.putString("UserCityName", UserCityName);
                                editData.putString("UserPhoto", UserPhoto);
                                editData.putInt("UserPhotoID", UserPhotoID);
                                editData.putString("UserSpec", UserSpec);
                                editData.putString("UserAbout", UserAbout);
                                editData.putString("UserService", UserService);
                                editData.putString("UserAdress", UserAdress);
                                editData.putString("UserLat", UserLat);
                                editData.putString("UserLong", UserLong);
                                editData.putInt("NewOfferCheck", NewOfferCheck);
                                editData.putString("UserShowPhone", ShowPhone);
                                editData.putString("UserGetMessage", GetMessage);
                                editData.apply();
                                TextView UserAboutHead = headerview.findViewById(R.id.UserAboutHead);
                                UserAboutHead.setText(uInfo.getString("UserName", "") + ", " + UserCityName);
                                if (uInfo.getInt("NewMessages", 0) > 0)
                                {
                                    ImageView IconMess = headerview.findViewById(R.id.navmessageico);
                                    IconMess.setImageResource(R.drawable.newmessage);
                                    TextView TextMess = headerview.findViewById(R.id.navmessagetext);
                                    TextMess.setText("Сообщения +" + Integer.toString(uInfo.getInt("NewMessages", 0)));
                                    TextMess.setTextColor(Color.parseColor("#203f4c"));
                                    TextMess.setTextSize(11);
                                }
                                if (uInfo.getInt("NewEvents", 0) > 0)
                                {
                                    ImageView IconEvent = headerview.findViewById(R.id.naveventico);
                                    IconEvent.setImageResource(R.drawable.newevents);
                                    TextView TextEvent = headerview.findViewById(R.id.naveventtext);
                                    TextEvent.setText("Уведомления +" + Integer.toString(uInfo.getInt("NewEvents", 0)));
                                    TextEvent.setTextColor(Color.parseColor("#203f4c"));
                                    TextEvent.setTextSize(11);
                                }
                                GridLayout MessButton = headerview.findViewById(R.id.tomessagesnav);
                                GridLayout EventButton = headerview.findViewById(R.id.toeventsnav);
                                MessButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, messages.class);
                                        startActivity(intent);
                                    }
                                });
                                EventButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, events.class);
                                        startActivity(intent);
                                    }
                                });
                                new GetUserRating().execute();
                            } else {
                                SharedPreferences.Editor updateData = uInfo.edit();
                                updateData.putInt("NewEvents", 0);
                                updateData.putInt("OLDEvents", 0);
                                updateData.putInt("NewMessages", 0);
                                updateData.putInt("OLDMessages", 0);
                                updateData.putInt("UserID", 0);
                                updateData.putString("UserName", "");
                                updateData.putString("UserNick", "");
                                updateData.putString("UserEmail", "");
                                updateData.putString("UserPhone", "");
                                updateData.putInt("UserType", 0);
                                updateData.putString("LastDate", "");
                                updateData.putInt("UserCity", 0);
                                updateData.putString("UserCityName", "");
                                updateData.putString("UserPass", "");
                                updateData.putString("UserPhoto", "");
                                updateData.putInt("UserPhotoID", 0);
                                updateData.putString("UserSpec", "0");
                                updateData.putString("UserAbout", "");
                                updateData.putString("UserService", "");
                                updateData.putString("UserAdress", "");
                                updateData.putString("UserLat", "");
                                updateData.putString("UserLong", "");
                                updateData.putString("UserShowPhone", "");
                                updateData.putString("UserGetMessage", "");
                                if (uInfo.getInt("SrchServCity", 0) > 1) {
                                    updateData.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                                }
                                updateData.putInt("SrchServCity", 0);
                                updateData.putInt("SrchServSpec", 0);
                                updateData.putInt("SrchServType", 0);
                                updateData.putInt("SrchServSort", 0);
                                updateData.putString("SrchServText", "");
                                updateData.putInt("SrchOffersCity", 0);
                                updateData.putInt("SrchOffersSpec", 0);
                                updateData.putInt("SrchOffersType", 0);
                                updateData.putInt("SrchOffersSort", 0);
                                updateData.putString("SrchOffersText", "");
                                updateData.putString("NewOffersName", "");
                                updateData.putString("NewOffersText", "");
                                updateData.putInt("NewOffersCity", 0);
                                updateData.putInt("NewOffersTime", 0);
                                updateData.putInt("NewOffersComments", 1);
                                updateData.putInt("NewOfferCheck", 1);
                                updateData.putInt("NeedWriteProfile", 0);
                                updateData.apply();
                                Intent intent = new Intent(rating.this, signin.class);
                                startActivity(intent);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }
        }
    }
}
