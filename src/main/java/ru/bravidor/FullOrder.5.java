/*
 * Manages an order's photos and sends order edits to the server over HTTP POST. LoadPhotos posts
 * the user id, stored password and SelectOrder to loadphotos.php, parses the JSON reply into at
 * most five photo entries, and builds a dialog with a delete link per photo plus upload and close
 * buttons. A delete link sets SendTypeReq and DelPhotoID and runs ReqEditOrder, which posts every
 * NewOrder* field to neworder.php. On success with type 5 it sets WasLoadPhotoOrEdit and runs
 * LoadPhotos again to redraw the dialog. Both tasks read MyUserID, SelectOrder and uInfo from the
 * activity, and several outcomes restart the screen with finish() followed by
 * startActivity(getIntent()).
 */
package ru.bravidor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared state between the two AsyncTask inner classes and the dialog
 * click listeners they create.
 */
public class FullOrder extends AppCompatActivity {

    // Переменные интерфейса
    AlertDialog alertShowphotolist;
    /**
     * Sent by ReqEditOrder through Integer.toString as OrderCity and OrderSpec.
     */
    int NewOrderCity,NewOrderSpec;
    /**
     * Appended to the ReqEditOrder body as held; a null string is appended by StringBuilder as the
     * text null.
     */
    String NewOrderName,NewOrderText,NewOrderPrice;

    // Настройки
    private SharedPreferences uInfo;

    // Переменные
    int MyUserID=0;int SelectOrder=0;
    /**
     * One-shot flag read by ReqEditOrder.onPostExecute: when set, a successful reply opens the
     * gallery picker instead of reloading, and the flag is cleared first.
     */
    boolean NeedLoadPhoto=false;
    /**
     * Set after a successful photo deletion; the dialog's close buttons restart the activity only
     * when it is true, so an unchanged screen is not reloaded.
     */
    boolean WasLoadPhotoOrEdit=false;
    /**
     * Together with thumbnailBitmap and selectedImage, cleared by the upload button before the
     * gallery picker opens, so no earlier selection carries over.
     */
    File imgCamFile = null;
    Bitmap thumbnailBitmap= null;
    Uri selectedImage=null;
    // тип запроса редактирования заказа (5 - удаление фотографии)
    int SendTypeReq=0;
    /**
     * Sent as PhotoID with every ReqEditOrder request, including edits that are not deletions, so
     * it keeps the last value assigned.
     */
    int DelPhotoID=0;
    /**
     * Five slots match the five-photo limit, but the delete listeners read the local array of the
     * same name declared in LoadPhotos.onPostExecute, not this field.
     */
    int[] ArrPhotoID=new int[5];



    /**
     * Fetches the order's photo list in the background, then builds and shows the photo management
     * dialog on the UI thread.
     */
    class LoadPhotos extends AsyncTask <Void, Void, Void>{
        String resultString=null;
        /**
         * Created when the task object is constructed, with the activity as its context.
         */
        ProgressDialog LoadProgress=new ProgressDialog(FullOrder.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String linkloadpage;
            String data;
            try {
                // Endpoint built from SettingsController.linkServer; the OrderID sent is
                // SelectOrder.
                linkloadpage = SettingsController.linkServer+"api/AndroidAPI/orders/loadphotos.php";
                // Form body, e.g. MyUserID 12 and SelectOrder 34 give
                // myid=12&mypass=...&OrderID=34; a missing UserPass preference sends an empty
                // value.
                data=new StringBuilder("myid=").append(MyUserID)
                        .append("&mypass=").append(uInfo.getString("UserPass",""))
                        .append("&OrderID=").append(Integer.toString(SelectOrder)).toString();
            } catch (Exception e){
                // Any failure here, for example a null uInfo, returns before the request, so
                // resultString stays null and onPostExecute only dismisses the progress dialog.
                e.printStackTrace();return null;
            }
            try {
                URL urlloadpage = new URL(linkloadpage);
                HttpURLConnection httpurlLP = (HttpURLConnection) urlloadpage.openConnection();
                httpurlLP.setRequestMethod("POST");
                httpurlLP.setDoOutput(true);
                httpurlLP.setDoInput(true);
                // Length is taken from the body bytes that are written next.
                httpurlLP.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                OutputStream pos = httpurlLP.getOutputStream();
                pos.write(data.getBytes("UTF-8"));
                httpurlLP.connect();
                int responseCode = httpurlLP.getResponseCode();
                ByteArrayOutputStream bo=new ByteArrayOutputStream();
                // Any status other than 200 leaves resultString null, which onPostExecute treats
                // as no reply.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is_finish = httpurlLP.getInputStream();
                    byte[] byteBuffer = new byte[8192];
                    int byteRead;
                    // Reads the whole response in 8192-byte chunks until read returns -1, then
                    // decodes it as UTF-8.
                    while ((byteRead = is_finish.read(byteBuffer)) != -1) {
                        bo.write(byteBuffer, 0, byteRead);
                    }
                    byte[] answerdata=bo.toByteArray();
                    resultString=new String(answerdata,"UTF-8");
                }
            } catch (Exception e){}

            // Network exceptions above are swallowed, so every failure ends with resultString
            // null.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so the progress dialog closes even when nothing else
            // happens.
            LoadProgress.dismiss();
            // A null result shows nothing: no toast and no photo dialog.
            if (resultString!=null){
                // Reply "0" shows a system error toast and restarts the activity.
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                } else if (resultString.equals("2")) {
                    finish();
                    startActivity(getIntent());
                } else {
                    try {
                        //количество фотографий
                        int ArrSizePhoto=0;
                        //массив с ссылками для фотографий
                        String[] ArrPhotos = new String[5];
                        //идентификаторы фотографий для удаления
                        int[] ArrPhotoID = new int[5];
                        //фотографий нет
                        if (resultString.equals("1")) {
                            ArrSizePhoto=0;
                        } else {
                            //переводим пришедшую строку в json
                            JSONObject jsonPhotoArr = new JSONObject(resultString);
                            //создание списка фотографий
                            ArrSizePhoto = 0;
                            // The reply holds keys Photo0 to PhotoN-1, each a string of nested
                            // JSON; e.g. {"Photo0":"{\"PhotoCont\":\"a.jpg\",\"PhotoID\":7}"}
                            // gives ArrPhotos[0]="a.jpg", ArrPhotoID[0]=7 and ArrSizePhoto=1. The
                            // arrays have five slots and the index runs to the key count, so the
                            // reply must carry at most five keys.
                            for (int i = 0; i < jsonPhotoArr.length(); i++) {
                                JSONObject jsonPhotoSINGLE = new JSONObject(jsonPhotoArr.getString("Photo" + i));
                                ArrPhotos[i] = jsonPhotoSINGLE.getString("PhotoCont");
                                ArrPhotoID[i] = jsonPhotoSINGLE.getInt("PhotoID");
                                ArrSizePhoto+=1;
                            }
                        }
                        //код создания alertDialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(FullOrder.this,
                                R.style.Theme_AppCompat_Light_Dialog_Alert);
                        // Title reads "Manage photos".
                        builder.setTitle("Управление фотографиями");
                        // The scroll view lets a full list of rows and buttons fit on small
                        // screens.
                        ScrollView scrollPhoto = new ScrollView(FullOrder.this);
                        LinearLayout llphotoll=new LinearLayout(FullOrder.this);
                        llphotoll.setOrientation(LinearLayout.VERTICAL);

                        // Converts dp to pixels for the current density; at density 2.0, 15 dp
                        // gives 30 px and 10 dp gives 20 px.
                        int paddingDpPLL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                        int paddingDpPLL1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getResources().getDisplayMetrics());
                        int paddingDpPLL2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                getResources().getDisplayMetrics());
                        int paddingDpPLL3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                getResources().getDisplayMetrics());
                        // One horizontal row per photo: thumbnail on the left, delete link on the
                        // right.
                        if (ArrSizePhoto>0){
                            for (int i=0;i<ArrSizePhoto;i++){
                                LinearLayout llitem=new LinearLayout(FullOrder.this);
                                llitem.setOrientation(LinearLayout.HORIZONTAL);
                                llitem.setGravity(Gravity.CENTER_VERTICAL);
                                ImageView ivphoto=new ImageView(FullOrder.this);
                                ivphoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                // Picasso loads the image asynchronously from the server's photos
                                // folder and shows the nophotosmall placeholder until it arrives.
                                Picasso.get()
                                        .load(SettingsController.linkServer + "photos/" + ArrPhotos[i])
                                        .placeholder(R.drawable.nophotosmall)
                                        .into(ivphoto);
                                TextView tvdelde=new TextView(FullOrder.this);
                                tvdelde.setTextColor(Color.parseColor("#206fae"));
                                tvdelde.setTextSize(14);
                                tvdelde.setGravity(Gravity.CENTER_VERTICAL);
                                tvdelde.setText("Удалить");
                                // Copies the loop index into a final local so each listener
                                // deletes its own row's photo.
                                final int whpos=i;
                                tvdelde.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // When offline only a toast is shown and the dialog stays
                                        // open.
                                        if (!isOnline()){
                                            Toast.makeText(getApplicationContext(),
                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The dialog is closed before the request because a
                                            // successful deletion runs LoadPhotos again, which
                                            // shows a new dialog.
                                            alertShowphotolist.dismiss();
                                            SendTypeReq=5;
                                            DelPhotoID=ArrPhotoID[whpos];
                                            new ReqEditOrder().execute();
                                        }
                                    }
                                });
                                // Views are added before their layout params are read:
                                // getLayoutParams returns null until a view has a parent, and a
                                // LinearLayout parent supplies MarginLayoutParams, which the casts
                                // below rely on.
                                llitem.addView(ivphoto);llitem.addView(tvdelde);
                                llphotoll.addView(llitem);
                                llitem.getLayoutParams().width=LinearLayout.LayoutParams.MATCH_PARENT;
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llitem.getLayoutParams();
                                params.setMargins(0, paddingDpPLL, paddingDpPLL2, 0);
                                llitem.setLayoutParams(params);
                                // The chained assignment makes the thumbnail a 40 dp square.
                                ivphoto.getLayoutParams().height=ivphoto.getLayoutParams().width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                                        getResources().getDisplayMetrics());
                                ViewGroup.MarginLayoutParams paramsphoto = (ViewGroup.MarginLayoutParams) ivphoto.getLayoutParams();
                                paramsphoto.setMargins(paddingDpPLL2, 0, paddingDpPLL2, 0);
                                ivphoto.setLayoutParams(paramsphoto);
                                ViewGroup.MarginLayoutParams paramstextdelphoto = (ViewGroup.MarginLayoutParams) tvdelde.getLayoutParams();
                                paramstextdelphoto.setMargins(0, 0, 0, 0);
                                tvdelde.setLayoutParams(paramstextdelphoto);
                            }
                        }
                        // The upload button appears only below five photos; at five, only a close
                        // button is added.
                        if (ArrSizePhoto<5) {
                            Button tvloadphoto = new Button(FullOrder.this);
                            tvloadphoto.setText("Загрузить изображение");
                            tvloadphoto.setTextColor(Color.parseColor("#ffffff"));
                            tvloadphoto.setBackgroundColor(Color.parseColor("#448cc4"));
                            tvloadphoto.setGravity(Gravity.CENTER);
                            tvloadphoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!isOnline()){
                                        Toast.makeText(getApplicationContext(),
                                                "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Closes the dialog and clears any earlier image state
                                        // before opening the gallery.
                                        alertShowphotolist.dismiss();
                                        imgCamFile = null;
                                        thumbnailBitmap = null;
                                        selectedImage = null;
                                        // thumbnailBitmap was cleared just above, so the gallery
                                        // picker opens with request code 1.
                                        if (thumbnailBitmap == null) {
                                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(galleryIntent, 1);
                                        }
                                    }
                                }
                            });
                            Button tvclosephoto = new Button(FullOrder.this);
                            tvclosephoto.setText("Закрыть");
                            tvclosephoto.setTextColor(Color.parseColor("#4b585b"));
                            tvclosephoto.setBackgroundColor(Color.parseColor("#eff4f9"));
                            tvclosephoto.setGravity(Gravity.CENTER);
                            tvclosephoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Restarts the activity only if a photo was deleted while the
                                    // dialog was open.
                                    alertShowphotolist.dismiss();
                                    if (WasLoadPhotoOrEdit) {
                                        finish();
                                        startActivity(getIntent());
                                    }
                                }
                            });
                            llphotoll.addView(tvloadphoto);
                            llphotoll.addView(tvclosephoto);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvloadphoto.getLayoutParams();
                            params.setMargins(paddingDpPLL2,paddingDpPLL,paddingDpPLL2,paddingDpPLL);
                            tvloadphoto.setLayoutParams(params);
                            ViewGroup.MarginLayoutParams paramstvclosephoto = (ViewGroup.MarginLayoutParams) tvclosephoto.getLayoutParams();
                            paramstvclosephoto.setMargins(paddingDpPLL2,0, paddingDpPLL2, paddingDpPLL);
                            tvclosephoto.setLayoutParams(paramstvclosephoto);
                        } else {
                            // At the limit this single button only closes, styled like the upload
                            // button.
                            Button tvloadphoto = new Button(FullOrder.this);
                            tvloadphoto.setText("Закрыть");
                            tvloadphoto.setTextColor(Color.parseColor("#ffffff"));
                            tvloadphoto.setBackgroundColor(Color.parseColor("#448cc4"));
                            tvloadphoto.setGravity(Gravity.CENTER);
                            tvloadphoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertShowphotolist.dismiss();
                                    if (WasLoadPhotoOrEdit) {
                                        finish();
                                        startActivity(getIntent());
                                    }
                                }
                            });
                            llphotoll.addView(tvloadphoto);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvloadphoto.getLayoutParams();
                            params.setMargins(paddingDpPLL2,0,paddingDpPLL2,paddingDpPLL);
                            tvloadphoto.setLayoutParams(params);
                        }
                        // A ScrollView takes one child, so the whole vertical column is added as
                        // that child.
                        scrollPhoto.addView(llphotoll);
                        builder.setView(scrollPhoto);
                        // The reference is kept so the click listeners can dismiss this dialog.
                        alertShowphotolist = builder.show();
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
        }
    }
    /**
     * Sends the order fields and the request type to neworder.php and chooses the next step from
     * the reply and the flags.
     */
    class ReqEditOrder extends AsyncTask <Void, Void, Void>{
        String resultString=null;
        ProgressDialog LoadProgress=new ProgressDialog(FullOrder.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String linkloadpage;
            String data;
            try {
                // One endpoint serves order edits and photo deletion, told apart by OrderPageType,
                // which carries SendTypeReq.
                linkloadpage = SettingsController.linkServer+"api/AndroidAPI/orders/neworder.php";
                // For a deletion with SendTypeReq 5 and DelPhotoID 7 the body ends with
                // &PhotoID=7&OrderPageType=5, and it still includes whatever the NewOrder* fields
                // currently hold.
                data=new StringBuilder("myid=").append(MyUserID)
                        .append("&mypass=").append(uInfo.getString("UserPass",""))
                        .append("&OrderID=").append(Integer.toString(SelectOrder))
                        .append("&OrderName=").append(NewOrderName)
                        .append("&OrderText=").append(NewOrderText)
                        .append("&OrderCity=").append(Integer.toString(NewOrderCity))
                        .append("&OrderSpec=").append(Integer.toString(NewOrderSpec))
                        .append("&OrderPrice=").append(NewOrderPrice)
                        .append("&PhotoID=").append(DelPhotoID)
                        .append("&OrderPageType=").append(Integer.toString(SendTypeReq)).toString();
            } catch (Exception e){
                // Failure while building the body leaves resultString null, so no request is sent
                // and the screen is left as is.
                e.printStackTrace();return null;
            }
            try {
                URL urlloadpage = new URL(linkloadpage);
                HttpURLConnection httpurlLP = (HttpURLConnection) urlloadpage.openConnection();
                httpurlLP.setRequestMethod("POST");
                httpurlLP.setDoOutput(true);
                httpurlLP.setDoInput(true);
                httpurlLP.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                OutputStream pos = httpurlLP.getOutputStream();
                pos.write(data.getBytes("UTF-8"));
                httpurlLP.connect();
                int responseCode = httpurlLP.getResponseCode();
                ByteArrayOutputStream bo=new ByteArrayOutputStream();
                // Only a 200 response is read; anything else is handled as no reply.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is_finish = httpurlLP.getInputStream();
                    byte[] byteBuffer = new byte[8192];
                    int byteRead;
                    while ((byteRead = is_finish.read(byteBuffer)) != -1) {
                        bo.write(byteBuffer, 0, byteRead);
                    }
                    byte[] answerdata=bo.toByteArray();
                    resultString=new String(answerdata,"UTF-8");
                }
            } catch (Exception e){}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closed first so every outcome below starts without the progress dialog.
            LoadProgress.dismiss();
            if (resultString!=null){
                // Reply "0" only shows a toast; unlike LoadPhotos, the activity is not restarted.
                if (resultString.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                } else {
                    // After a successful save with NeedLoadPhoto set, the flag is cleared first so
                    // the next successful reply does not reopen the gallery.
                    if (NeedLoadPhoto) {
                        NeedLoadPhoto = false;
                        if (thumbnailBitmap == null) {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(galleryIntent, 1);
                        }
                    } else {
                        // After a photo deletion the list is reloaded in a fresh dialog, and
                        // WasLoadPhotoOrEdit makes its close button restart the activity.
                        if (SendTypeReq==5){
                            WasLoadPhotoOrEdit = true;
                            new LoadPhotos().execute();
                        } else {
                            // Any other request type restarts the activity so it shows the saved
                            // order.
                            finish();
                            startActivity(getIntent());
                        }
                    }
                }
            }
        }
    }
}
