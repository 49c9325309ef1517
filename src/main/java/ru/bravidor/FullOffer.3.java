package ru.bravidor;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FullOffer extends AppCompatActivity {

    LinearLayout CommPlace;
    EditText FormForComment;
    int SelectCommID;
    private SharedPreferences uInfo;
    int MyUserID = 0;
    int SelectOffer = 0;
    int CommPageType = 0; //1- Отправка, 2- изменение, 3- удаление.
    int SelCommIDforDo = 0;
    String EditCommTextVal = "";
    boolean HaveMoreComments = false;
    Boolean CheckLoadComm = false;



    class SendComment extends AsyncTask<Void, Void, Void> {

        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);
        String CommText = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
            if (CommPageType == 1) {
                CommText = FormForComment.getText().toString();
            } else if (CommPageType == 2) {
                CommText = EditCommTextVal;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String postUrl = "";
            String postData = "";
            try {
                postUrl = SettingsController.linkServer + "api/AndroidAPI/services/addcommoffer.php";
                if (CommPageType == 1) {
                    postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&myname=" + URLEncoder.encode(uInfo.getString("UserName", ""), "UTF-8")
                            + "&mynick=" + URLEncoder.encode(uInfo.getString("UserNick", ""), "UTF-8")
                            + "&mytype=" + uInfo.getInt("UserType", 0)
                            + "&myphoto=" + URLEncoder.encode(uInfo.getString("UserPhoto", ""), "UTF-8")
                            + "&offerid=" + SelectOffer + "&commuser=" + SelectCommID
                            + "&commtext=" + URLEncoder.encode(CommText, "UTF-8") + "&CommPageType=1";
                } else if (CommPageType == 2) {
                    postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&commtext=" + URLEncoder.encode(CommText, "UTF-8") + "&SelCommID=" + SelCommIDforDo + "&CommPageType=2";
                } else if (CommPageType == 3) {
                    postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&offerid=" + SelectOffer + "&SelCommID=" + SelCommIDforDo + "&CommPageType=3";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            try {
                URL url = new URL(postUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                // отправляем POST
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();

                // как только код отличен от 200 считаем, что ошибка
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = 0;
                    while ((bytesRead = responseStream.read(buffer)) != -1) {
                        bo.write(buffer, 0, bytesRead);
                    }
                    byte[] b = bo.toByteArray();
                    resultString = new String(b, "UTF-8");
                }
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            LoadProgress.dismiss();
            if (resultString != null) {
                if (resultString.equals("0")) {
                    Intent intent = new Intent(FullOffer.this, main.class);
                    startActivity(intent);
                } else if (resultString.equals("1")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (resultString.equals("2")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    if (CommPageType == 1) {
                        if (CheckLoadComm == true && HaveMoreComments == false) {
                            FormForComment.setText("");
                            Locale rus = new Locale("ru", "RU");
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", rus);
                            Calendar cal = new GregorianCalendar();
                            Long date = cal.getTimeInMillis();
                            String fin = sdf.format(date);
                            //Комментарий
                            final LinearLayout CommElem = new LinearLayout(FullOffer.this);
                            CommElem.setOrientation(LinearLayout.VERTICAL);
                                //Коммент
                                final LinearLayout CommDesc = new LinearLayout(FullOffer.this);
                                CommDesc.setBackgroundColor(Color.parseColor("#cad7e2"));
                                CommDesc.setOrientation(LinearLayout.HORIZONTAL);
                                    //Комментарий
                                    final LinearLayout Comment = new LinearLayout(FullOffer.this);
                                    Comment.setBackgroundColor(Color.parseColor("#ffffff"));
                                    Comment.setOrientation(LinearLayout.HORIZONTAL);
                                        //Блок фото пользователя
                                        final LinearLayout CommUser = new LinearLayout(FullOffer.this);
                                        CommUser.setBackgroundColor(Color.parseColor("#ffffff"));
                                        CommUser.setOrientation(LinearLayout.VERTICAL);
                                        CommUser.setGravity(Gravity.TOP);

                                            //Описание
                                            final LinearLayout CommInfo = new LinearLayout(FullOffer.this);
                                            CommInfo.setOrientation(LinearLayout.VERTICAL);
                                                //Имя пользователя
                                                TextView CommName = new TextView(FullOffer.this);
                                                CommName.setTextColor(Color.parseColor("#206fae"));
                                                CommName.setTextSize(15);
                                                CommName.setText(uInfo.getString("UserName", ""));
                                                CommName.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        //Переходим на страницу пользователя
                                                        Intent profilepage = new Intent(FullOffer.this, profile.class);
                                                        profilepage.putExtra("SelectUser", MyUserID);
                                                        profilepage.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                                                        startActivity(profilepage);
                                                    }
                                                });
                                                //Описание
                                                TextView CommDescEl = new TextView(FullOffer.this);
                                                CommDescEl.setTextSize(15);
                                                CommDescEl.setTextColor(Color.parseColor("#2e2e2e"));
                                                CommDescEl.setTextIsSelectable(true);
                                                CommDescEl.setText(CommText);
                                                //Кнопки + время
                                                final LinearLayout CommDo = new LinearLayout(FullOffer.this);
                                                CommDo.setOrientation(LinearLayout.HORIZONTAL);
                                                    //Время
                                                    TextView CommDate = new TextView(FullOffer.this);
                                                    CommDate.setTextColor(Color.parseColor("#a2a2a2"));
                                                    CommDate.setTextSize(14);
                                                    CommDate.setText(fin);
                                                    //Кнопка - фото
                                                    ImageView CommImg = new ImageView(FullOffer.this);
                                                    if (uInfo.getString("UserPhoto", "").equals("")) {
                                                        CommImg.setBackgroundResource(R.drawable.nophotosmall);
                                                    } else {
                                                        Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto", ""))
                                                                .placeholder(R.drawable.nophotosmall).into(CommImg);
                                                    }
                                                    CommImg.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            //Переходим на страницу пользователя
                                                            Intent profilepage = new Intent(FullOffer.this, profile.class);
                                                            profilepage.putExtra("SelectUser", MyUserID);
                                                            profilepage.putExtra("SelectUserNick", uInfo.getString("UserNick", ""));
                                                            startActivity(profilepage);
                                                        }
                                                    });
                                                    //Кнопка - изменить
                                                    TextView CommEdit = new TextView(FullOffer.this);
                                                    CommEdit.setTextColor(Color.parseColor("#206fae"));
                                                    CommEdit.setTextSize(14);
                                                    CommEdit.setText("Изменить");
                                                    CommEdit.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            //Меняем
                                                            AlertDialog.Builder myCommDialog = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            myCommDialog.setTitle("Изменить комментарий");

                                                            ScrollView CommScrollView = new ScrollView(FullOffer.this);
                                                            final LinearLayout CommBlock = new LinearLayout(FullOffer.this);
                                                            CommBlock.setOrientation(LinearLayout.VERTICAL);
                                                            CommBlock.setFocusable(true);
                                                            CommBlock.setFocusableInTouchMode(true);
                                                                //Комментарий
                                                                final EditText CommForm = new EditText(FullOffer.this);
                                                                CommForm.setSingleLine(true);
                                                                CommForm.setTextSize(15);
                                                                CommForm.setBackgroundResource(R.drawable.borderform);
                                                                int dim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                                CommForm.setPadding(dim, dim, dim, dim);
                                                                CommForm.setHint("Текст комментария..");
                                                                CommForm.setText(CommText);
                                                                EditCommTextVal = CommText;
                                                                CommBlock.addView(CommForm);
                                                            CommScrollView.addView(CommBlock);
                                                            myCommDialog.setView(CommScrollView);
                                                                ViewGroup.MarginLayoutParams Ocslp1 = (ViewGroup.MarginLayoutParams) CommForm.getLayoutParams();
                                                                int Polsl1MarginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());;
                                                                int Polsl1MatginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());;
                                                                int Polsl1MarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                                Ocslp1.setMargins(Polsl1MarginLeft, Polsl1MatginTop, Polsl1MarginRight, 0);
                                                                CommForm.setLayoutParams(Ocslp1);

                                                            myCommDialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    if(CommForm.getText().toString().length() < 3) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        if(!CommForm.getText().toString().equals(CommText)) {
                                                                            //Делаем изменение
                                                                            try {
                                                                                EditCommTextVal = CommForm.getText().toString();
                                                                                SelCommIDforDo = Integer.parseInt(resultString);
                                                                                CommPageType = 2;
                                                                                SendComment SendCommentEdit = new SendComment();
                                                                                SendCommentEdit.execute();
                                                                            } catch (Exception ex) {

                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            myCommDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                        //Cancel Alert
                                                                }
                                                            });

                                                            myCommDialog.show();
                                                        }
                                                    });
                                                    //Кнопка - удалить
                                                    TextView CommDel = new TextView(FullOffer.this);
                                                    CommDel.setTextColor(Color.parseColor("#bc0f0f"));
                                                    CommDel.setTextSize(14);
                                                    CommDel.setText("Удалить");
                                                    CommDel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            AlertDialog.Builder myCommDialog = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            myCommDialog.setTitle("Удалить комментарий");
                                                            myCommDialog.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                                            myCommDialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                        //Удаляем комментарий
                                                                        try {
                                                                            SelCommIDforDo = Integer.parseInt(resultString);
                                                                            CommPageType = 3;
                                                                            SendComment SendCommentEdit = new SendComment();
                                                                            SendCommentEdit.execute();
                                                                        } catch (Exception ex) {

                                                                        }
                                                                }
                                                            });
                                                            myCommDialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    //Cancel Alert
                                                                }
                                                            });
                                                            myCommDialog.show();
                                                        }
                                                    });
                                                CommDo.addView(CommDate);
                                                CommDo.addView(CommEdit);
                                                CommDo.addView(CommDel);

                                            CommInfo.addView(CommName);
                                            CommInfo.addView(CommDescEl);
                                            CommInfo.addView(CommDo);

                                        CommUser.addView(CommImg);
                                    Comment.addView(CommUser);
                                    Comment.addView(CommInfo);
                                CommDesc.addView(Comment);
                                CommElem.addView(CommDesc);
                            //Настраиваем стили
                            ViewGroup.LayoutParams lp = CommDesc.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            CommDesc.setLayoutParams(lp);
                            ViewGroup.MarginLayoutParams oclp = (ViewGroup.MarginLayoutParams) CommDesc.getLayoutParams();
                            int CommDescMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            oclp.setMargins(0, CommDescMargin, 0, 0);
                            CommDesc.setLayoutParams(oclp);
                            ViewGroup.LayoutParams lp2 = Comment.getLayoutParams();
                            lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            Comment.setLayoutParams(lp2);
                            ViewGroup.MarginLayoutParams oclp2 = (ViewGroup.MarginLayoutParams) Comment.getLayoutParams();
                            int CommentMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            oclp2.setMargins(CommentMargin, CommentMargin, CommentMargin, CommentMargin);
                            Comment.setLayoutParams(oclp2);
                            ViewGroup.LayoutParams lp3 = CommUser.getLayoutParams();
                            int CommUserWH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());;
                            lp3.height = lp3.width = CommUserWH;
                            CommUser.setLayoutParams(lp3);
                            int CommUserMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());;
                            ViewGroup.MarginLayoutParams oclp3 = (ViewGroup.MarginLayoutParams) CommUser.getLayoutParams();
                            oclp3.setMargins(0, CommUserMargin, 0, CommUserMargin);
                            CommUser.setLayoutParams(oclp3);
                            ViewGroup.LayoutParams lp4 = CommImg.getLayoutParams();
                            int FStuWH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            lp4.height = lp4.width = FStuWH;
                            CommImg.setLayoutParams(lp4);
                            ViewGroup.MarginLayoutParams oclp4 = (ViewGroup.MarginLayoutParams) CommImg.getLayoutParams();
                            oclp4.setMargins(CommUserMargin, 0, 0, 0);
                            CommImg.setLayoutParams(oclp4);
                            ViewGroup.LayoutParams lp5 = CommInfo.getLayoutParams();
                            lp5.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            CommInfo.setLayoutParams(lp5);
                            ViewGroup.MarginLayoutParams oclp6 = (ViewGroup.MarginLayoutParams) CommName.getLayoutParams();
                            int CommNameMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            oclp6.setMargins(CommNameMargin, CommUserMargin, CommNameMargin, 0);
                            CommName.setLayoutParams(oclp6);
                            ViewGroup.MarginLayoutParams oclp7 = (ViewGroup.MarginLayoutParams) CommDescEl.getLayoutParams();
                            int CommDescElMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            oclp7.setMargins(CommDescElMargin, CommDescElMargin/2, CommDescElMargin, 0);
                            CommDescEl.setLayoutParams(oclp7);
                            ViewGroup.MarginLayoutParams oclp8 = (ViewGroup.MarginLayoutParams) CommDo.getLayoutParams();
                            oclp8.setMargins(CommDescElMargin, CommDescElMargin/2, CommDescElMargin, CommDescElMargin);
                            CommDo.setLayoutParams(oclp8);
                            ViewGroup.MarginLayoutParams oclp9 = (ViewGroup.MarginLayoutParams) CommEdit.getLayoutParams();
                            oclp9.setMargins(CommDescMargin*2, 0, 0, 0);
                            CommEdit.setLayoutParams(oclp9);
                            ViewGroup.MarginLayoutParams oclp10 = (ViewGroup.MarginLayoutParams) CommDel.getLayoutParams();
                            oclp10.setMargins(CommDescMargin*2, 0, 0, 0);
                            CommDel.setLayoutParams(oclp10);
                            //Вставляем комментарий
                            CheckLoadComm = true;
                            CommPlace.addView(CommElem);
                        } else {
                            finish();
                            startActivity(getIntent());
                        }
                    } else {
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
        }

    }

    class CloseOffer extends AsyncTask<Void, Void, Void> {

        String resultString = null;
        ProgressDialog LoadProgress = new ProgressDialog(FullOffer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String postUrl = "";
            String postData = "";
            try {
                postUrl = SettingsController.linkServer + "api/AndroidAPI/services/newoffer.php";
                postData = "myid=" + MyUserID + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", ""), "UTF-8")
                            + "&OfferID=" + Integer.toString(SelectOffer) + "&OfferPageType=4";
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            try {
                URL url = new URL(postUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));

                // отправляем POST
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                conn.connect();

                // как только код отличен от 200 считаем, что ошибка
                int responseCode = conn.getResponseCode();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = 0;
                    while ((bytesRead = responseStream.read(buffer)) != -1) {
                        bo.write(buffer, 0, bytesRead);
                    }
                    byte[] b = bo.toByteArray();
                    resultString = new String(b, "UTF-8");
                }
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            LoadProgress.dismiss();
            if (resultString != null) {
                if (resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

}
