/*
 * Uploads an offer photo in the background and sizes images for display on this screen.
 * SendNewPhotoReq reads the shared fields MyUserID, SelectOffer and thumbnailBitmap. It scales the
 * bitmap to fit within 1280x1024 and saves it as a temporary JPEG. It then sends it as a multipart
 * POST and, once a body comes back, sets SendTypeReq to 3 and starts ReqEditOffer.
 * CropSquareTransformation is a Picasso transformation that reads devType to fit images to half
 * the screen width (devType 1) or to the full width, capped at half the screen height.
 */
package ru.bravidor;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Transformation;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FullOffer extends AppCompatActivity {

    int MyUserID = 0;
    int SelectOffer = 0;
    int devType = 0;
    /**
     * Set to 3 by the upload task just before ReqEditOffer is started.
     */
    int SendTypeReq = 0;
    /**
     * Must hold a bitmap before SendNewPhotoReq runs: a null here throws inside doInBackground,
     * the catch swallows it, and nothing follows the upload.
     */
    Bitmap thumbnailBitmap = null;

    class SendNewPhotoReq extends AsyncTask<Void, Integer, Void> {
        String resultString = null;

        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);
        int myProgress = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка: 0%");
            LoadProgress.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoadProgress.dismiss();

            // resultString stays null on any exception or a non-200 code, so the only visible
            // effect is the dismissed dialog.
            if (resultString != null) {
                // A "0" reply adds an error toast, but both branches go on to run ReqEditOffer
                // with SendTypeReq 3.
                if (resultString.equals("0")) {
                    Toast toast = android.widget.Toast.makeText(getApplicationContext(), "Ошибка системы!", android.widget.Toast.LENGTH_SHORT);
                    toast.show();

                    SendTypeReq = 3;
                    new ReqEditOffer().execute();
                } else {
                    //обновляем данные
                    SendTypeReq = 3;
                    new ReqEditOffer().execute();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // doInBackground publishes progress once, so the message goes straight from 0% to 90%.
            LoadProgress.setMessage("Загрузка: 90%");
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Отправляем на сервер multipart POST запрос с фотографией заказа
                HttpRequest request = HttpRequest.post(SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php");
                request.accept("multipart/form-data");

                request.part("myid", MyUserID);
                request.part("OfferPageType", 2);

                request.part("OfferID", SelectOffer);


                int ResizeMax = 1280;

                int tempWidth = thumbnailBitmap.getWidth();
                int tempHeight = thumbnailBitmap.getHeight();

                // ограничиваем размер изображения 1280x1024 с сохранением пропорций
                if (tempWidth > tempHeight) {
                    if (tempWidth > ResizeMax) {
                        tempHeight = (int) ((tempHeight * ResizeMax) / tempWidth);
                        tempWidth = ResizeMax;
                    } else {
                        if (tempHeight > 1024) {
                            tempWidth = (int) ((tempWidth * 1024) / tempHeight);
                            tempHeight = 1024;
                        }
                    }
                } else {
                    if (tempHeight > 1024) {
                        tempWidth = (int) ((tempWidth * 1024) / tempHeight);
                        tempHeight = 1024;
                    } else {
                        if (tempWidth > ResizeMax) {
                            tempHeight = (int) ((tempHeight * ResizeMax) / tempWidth);
                            tempWidth = ResizeMax;
                        }
                    }
                }

                // Scales without filtering. A bitmap already inside the limits is passed with its
                // own size.
                Bitmap bitmap = Bitmap.createScaledBitmap(thumbnailBitmap, tempWidth, tempHeight, false);

                // A fixed name in the app's files directory, so each upload overwrites the
                // previous temporary file.
                String filePath = getFilesDir() + File.separator + "reservicytmp.jpg";
                File f = new File(filePath);
                f.createNewFile();
                try {
                    //write the bytes in file
                    OutputStream os = new FileOutputStream(f);
                    // Quality 100 keeps the most detail at the cost of a larger upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();

                } catch (Exception e) {
                }


                request.part("file", "temp.jpg", new File(filePath));
                if (f.exists()) {
                    f.delete();
                }
                // инкремируем прогресс
                publishProgress(++myProgress);

                if (request.code() == 200) {
                    resultString = request.body();
                }
            } catch (Exception ex) {
            }

            return null;
        }

    }


    public class CropSquareTransformation implements Transformation
    {
        @Override public Bitmap transform(Bitmap source)
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // By the end, size holds the target height and TargetImgW the target width.
            int size = 0;
            int TargetImgW;
            if(devType == 1){
                int commonMarginDp = 40;
                int commonMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, commonMarginDp, getResources().getDisplayMetrics());
                size = metrics.widthPixels / 2 - commonMarginPixels;

                float widthImg = source.getWidth();
                float heightImg = source.getHeight();

                float ProportImg = widthImg / heightImg; //пропорция изображения

                TargetImgW = size;

                // Height follows the aspect ratio from the chosen width. With 970 px available
                // (1080 px wide, 40 dp = 110 px), 800x600 gives 970/1.333 = 727. 600x900 gives
                // 970*1.5 = 1455, which is above half of a 2000 px height. The height is then
                // capped at 1000 and the width recomputed as 1000/1.5 = 666.
                size = (int) ((widthImg > heightImg) ? (TargetImgW / ProportImg) : (TargetImgW * (heightImg / widthImg)));

                if(size > metrics.heightPixels / 2){
                    size = metrics.heightPixels / 2;
                    TargetImgW = (int) ((widthImg > heightImg) ? (size * ProportImg) : (size / (heightImg / widthImg)));
                }
            } else{
                int commonMarginDp = 40;
                int commonMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, commonMarginDp, getResources().getDisplayMetrics());
                size = metrics.widthPixels - commonMarginPixels;

                float widthImg = source.getWidth();
                float heightImg = source.getHeight();

                float ProportImg = widthImg / heightImg; //пропорция изображения

                TargetImgW = size;

                size = (int) ((widthImg > heightImg) ? (TargetImgW / ProportImg) : (TargetImgW * (heightImg / widthImg)));

                if(size > metrics.heightPixels / 2){
                    size = metrics.heightPixels / 2;
                    TargetImgW = (int) ((widthImg > heightImg) ? (size * ProportImg) : (size / (heightImg / widthImg)));
                }

            }

            // Filtering off gives nearest-neighbour scaling.
            Bitmap result = Bitmap.createScaledBitmap(source,TargetImgW,size, false);


            // Picasso expects a transformation to recycle the source whenever it returns a
            // different bitmap.
            if (result != source)
            {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override public String key()
        {
            // Picasso uses this key for caching. It is constant, so results made under different
            // devType values share one key.
            return "square()";
        }
    }

}
