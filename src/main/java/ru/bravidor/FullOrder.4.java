/*
 * Handles the comments on one order: a background task posts a new comment, an edited text or a
 * delete request as form data to the server's addcommorder.php endpoint, then updates the screen
 * from the reply. CommPageType picks the operation (1 new, 2 edit, 3 delete), and it and the
 * matching ids in the shared fields must be set before a SendComment is executed. The task signs
 * each request with the id and password kept in the uInfo preferences. After a new comment the
 * reply is its id, which is used to append a ready-built comment block to CommPlace or to restart
 * the activity, and the edit and delete links on that block start further SendComment tasks with
 * the same id.
 */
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
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Activity whose fields are shared with the inner SendComment task, which reads them in its
 * callbacks and while building the request, and writes CommPageType, SelCommIDforDo and
 * EditCommTextVal before starting follow-up tasks.
 */
public class FullOrder extends AppCompatActivity {
    /**
     * Container that receives each locally built comment block; new blocks are appended at its
     * end.
     */
    LinearLayout CommPlace;
    /**
     * Input field whose text becomes the body of a new comment and is cleared once the comment has
     * been appended.
     */
    EditText FormForComment;

    /**
     * MyUserID and SelectOrder are sent as myid and orderid, CommPageType chooses the request (1
     * new, 2 edit, 3 delete, anything else sends an empty body), SelCommIDforDo is the comment
     * targeted by edit or delete, and SelectCommID is sent as commuser with a new comment.
     */
    int MyUserID=0, SelectOrder=0, CommPageType=0, SelCommIDforDo=0, SelectCommID;
    /**
     * Edited comment text for an edit request; the edit dialog seeds it with the current text and
     * replaces it with the new text just before the edit task starts.
     */
    String EditCommTextVal="";

    /**
     * Read together with CheckLoadComm: a new comment is appended in place only while this is
     * false.
     */
    boolean HaveMoreComments=false;
    /**
     * True once comments are on screen; together with HaveMoreComments it decides between
     * appending locally and reloading the activity.
     */
    Boolean CheckLoadComm=false;


    /**
     * Preferences holding the signed-in user's password, name, nick, type and photo file name,
     * each read with an empty or zero default when missing.
     */
    private SharedPreferences uInfo;

    // Отправка нового комментария (1), изменение (2) или удаление (3) комментария к заказу
    class SendComment extends AsyncTask<Void, Void, Void> {

        /**
         * Raw server reply; stays null if building the body failed, the status was not 200 or the
         * connection threw, and onPostExecute then only hides the progress dialog.
         */
        String resultString=null;
        /**
         * Text captured on the UI thread before the request, so the background thread never
         * touches the EditText; for a new comment it is also what the appended block shows and
         * what edit compares against.
         */
        String CommText="";
        /**
         * Created with the activity as context when the task is constructed, so the task must be
         * built on the UI thread.
         */
        ProgressDialog LoadProgress = new ProgressDialog(FullOrder.this);

        /**
         * Shows the progress dialog and copies the text to send into CommText; for a delete
         * CommText stays empty.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();

            if(CommPageType==1)
                CommText=FormForComment.getText().toString();
            else if(CommPageType==2)
                CommText=EditCommTextVal;

        }

        /**
         * Builds a URL-encoded form body for the current CommPageType and POSTs it, storing the
         * UTF-8 decoded reply in resultString for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... id) {
            String link, data;

            // Only the comment text is passed through URLEncoder, so characters such as & or =
            // inside it cannot split the form into extra fields; the other values are appended as
            // they are.
            try {
                // Ссылка для отправки запроса
                link = SettingsController.linkServer+"api/AndroidAPI/orders/addcommorder.php";

                // A new comment carries the author's name, nick, type and photo along with the
                // order and addressed-user ids, while edit and delete send only credentials and
                // the comment id (delete also sends the order id).
                if(CommPageType==1) {
                    data = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass","");
                    data += "&myname=" + uInfo.getString("UserName","");
                    data += "&mynick=" + uInfo.getString("UserNick","");
                    data += "&mytype=" + uInfo.getInt("UserType",0);
                    data += "&myphoto=" + uInfo.getString("UserPhoto","");
                    data += "&orderid=" + SelectOrder;
                    // id пользователя, к которому обращён комментарий
                    data += "&commuser=" + SelectCommID;
                    data += "&commtext=" + URLEncoder.encode(CommText, "UTF-8");

                    // Тип страницы
                    data += "&CommPageType="+CommPageType;
                } else if(CommPageType==2) {
                    // id моей страницы
                    data = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass","") + "&commtext=" + URLEncoder.encode(CommText, "UTF-8");

                    // id комментария
                    data += "&SelCommID=" + SelCommIDforDo;

                    // Тип страницы
                    data += "&CommPageType="+CommPageType;
                } else if(CommPageType==3) {
                    // id моей страницы
                    data = "myid=" + MyUserID + "&mypass=" + uInfo.getString("UserPass","");

                    // id заказа
                    data += "&orderid=" + SelectOrder;

                    // id комментария
                    data += "&SelCommID=" + SelCommIDforDo;

                    // Тип страницы
                    data += "&CommPageType="+CommPageType;
                } else
                    data="";
            } catch (Exception e) {
                // URLEncoder.encode can throw on an unknown charset; returning here skips the
                // request and leaves resultString null.
                e.printStackTrace();
                return null;
            }

            // Any failure while connecting, writing or reading lands in the empty catch below,
            // leaving resultString null so the UI shows no reply.
            try {
                // Создание объекта для запроса
                URL url = new URL(link);

                // Открываем соединение
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // POST-запросом
                con.setRequestMethod("POST");
                // Включаем вывод данных
                con.setDoOutput(true);
                // Включаем ввод данных
                con.setDoInput(true);

                // Указываем длину содержимого ключи:значения
                con.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));

                // Получаем выходящий поток и заносим в него наши данные
                OutputStream os = con.getOutputStream();
                // The body must be written before getResponseCode, which sends the request and
                // waits for the status line.
                os.write(data.getBytes("UTF-8"));

                // Устанавливаем соединение обмена данными с сервером
                con.connect();

                // Only a 200 status is read; any other status leaves resultString null.
                int responseCode= con.getResponseCode();

                // Открываем входящий поток и считывание приходящие данные с сервера
                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                    // Открываем входящий поток
                    InputStream in = con.getInputStream();

                    // Потоки для чтения ответа
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads the reply 8192 bytes at a time into a growing buffer until read
                    // returns -1, so replies of any length are kept whole.
                    byte[] buffer = new byte[8192];
                    int count;
                    // Читаем ответ из потока в буфер и записываем в ByteArrayOutputStream
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }

                    // Выводим результат в строку. Encoding.UTF8
                    byte[] response = out.toByteArray();
                    // Bytes are decoded once after the loop, so a multibyte UTF-8 character split
                    // across two reads is still decoded correctly.
                    resultString = new String(response, "UTF-8");

                }
            } catch (Exception e) {}

            return null;
        }

        /**
         * Runs on the UI thread: hides the progress dialog, then acts on resultString as described
         * by the code list above.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            LoadProgress.dismiss();

            // В resultString может быть: 0 - переход на главную, 1 - ошибка системы, 2 - слишком короткий комментарий, иначе - id комментария
            if(resultString!=null) {
                // A reply of 0 opens the main screen.
                if (resultString.equals("0")) {

                    // Переходим на главную страницу
                    Intent intent = new Intent(FullOrder.this, main.class);
                    startActivity(intent);

                } else if (resultString.equals("1")) {

                    // Ошибка на сервере
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();

                } else if (resultString.equals("2")) {

                    // Короткий комментарий
                    Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();

                } else {

                    // Если отправляли новый комментарий
                    if (CommPageType == 1) {
                        // Если комментарии уже загружены
                        // И нельзя грузить еще комменты
                        if (CheckLoadComm == true && HaveMoreComments == false) {

                            // Очищаем поле формы нового комментария
                            FormForComment.setText("");

                            // Время
                            Locale russianLocale = new Locale("ru", "RU");

                            // Label time is the device's current local time as hours and minutes,
                            // e.g. 14:05, standing in for the server time the loaded comments
                            // carry.
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", russianLocale);
                            String time = sdf.format(new GregorianCalendar().getTimeInMillis());


                            // Создаем LinearLayout с информацией об отзыве
                            LinearLayout OneCommentBlock = new LinearLayout(FullOrder.this);
                            // Nesting is OneCommentBlock > OneDashLay > OneDashbord > (LayForPhoto
                            // with the photo, dashRight with name, text and the time/edit/delete
                            // row); the 1dp margin of OneDashbord inside OneDashLay lets the outer
                            // background show as a border.
                            OneCommentBlock.setOrientation(LinearLayout.VERTICAL);


                            // 1 уровень
                            LinearLayout OneDashLay = new LinearLayout(FullOrder.this);
                            OneDashLay.setBackgroundColor(Color.parseColor("#cad7e2"));
                            OneDashLay.setOrientation(LinearLayout.HORIZONTAL);

                            // 2 уровень
                            LinearLayout OneDashbord = new LinearLayout(FullOrder.this);
                            OneDashbord.setBackgroundColor(Color.parseColor("#ffffff"));
                            OneDashbord.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout LayForPhoto = new LinearLayout(FullOrder.this);
                            LayForPhoto.setBackgroundColor(Color.parseColor("#ffffff"));
                            LayForPhoto.setOrientation(LinearLayout.VERTICAL);
                            LayForPhoto.setGravity(Gravity.TOP);


                            LinearLayout dashRight = new LinearLayout(FullOrder.this);
                            dashRight.setOrientation(LinearLayout.VERTICAL);

                            // 3 уровень
                            TextView OrderDate = new TextView(FullOrder.this);
                            OrderDate.setTextColor(Color.parseColor("#206fae"));
                            OrderDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            // The author line is filled from preferences, since the comment was
                            // just written by the signed-in user.
                            OrderDate.setText(uInfo.getString("UserName",""));
                            // Tapping the name or the photo opens the profile activity for the
                            // current user, passing MyUserID and the stored nick.
                            OrderDate.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(FullOrder.this, profile.class);
                                    intent.putExtra("SelectUser", MyUserID);
                                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick",""));
                                    startActivity(intent);
                                }
                            });

                            // Текст
                            TextView OrderInfo = new TextView(FullOrder.this);
                            OrderInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            OrderInfo.setTextColor(Color.parseColor("#2e2e2e"));
                            OrderInfo.setTextIsSelectable(true);
                            // Shows exactly the text that was sent, which may differ from what the
                            // server stored if the server trims or filters it.
                            OrderInfo.setText(CommText);


                            // Строка со временем и двумя кнопками: 1. Изменить запись 2. Удалить запись
                            LinearLayout addButtonsLay = new LinearLayout(FullOrder.this);
                            addButtonsLay.setOrientation(LinearLayout.HORIZONTAL);

                            TextView TimeView = new TextView(FullOrder.this);
                            TimeView.setTextColor(Color.parseColor("#a2a2a2"));
                            TimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            TimeView.setText(time);


                            // Создаем ImageView
                            ImageView User_photo = new ImageView(FullOrder.this);
                            // An empty stored photo name shows the default image; otherwise
                            // Picasso loads photos/<name> from the server, showing the default
                            // image until it arrives.
                            if(uInfo.getString("UserPhoto","").equals(""))
                                User_photo.setBackgroundResource(R.drawable.nophotosmall);
                            else
                                Picasso.get().load(SettingsController.linkServer + "photos/" + uInfo.getString("UserPhoto","")).placeholder(R.drawable.nophotosmall).into(User_photo);
                            User_photo.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(FullOrder.this, profile.class);
                                    intent.putExtra("SelectUser", MyUserID);
                                    intent.putExtra("SelectUserNick", uInfo.getString("UserNick",""));
                                    startActivity(intent);
                                }
                            });

                            LayForPhoto.addView(User_photo);
                            OneDashbord.addView(LayForPhoto);

                            dashRight.addView(OrderDate);
                            dashRight.addView(OrderInfo);

                            // Добавляем 1. к записи
                            addButtonsLay.addView(TimeView);


                            // Создаем кнопки 2. изменить, 3. удалить
                            TextView editCom = new TextView(FullOrder.this);
                            editCom.setTextColor(Color.parseColor("#206fae"));
                            editCom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            editCom.setText("Изменить");
                            // Opens a dialog with a single-line field holding the current text;
                            // saving starts an edit task aimed at the id this task received.
                            editCom.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    AlertDialog.Builder alter_doc = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                                    alter_doc.setTitle("Изменить комментарий");

                                    // Создаем ScrollView
                                    ScrollView scr_lay = new ScrollView(FullOrder.this);

                                    // Создаем линейный лейаут для диалогового окна, который будет являться вью для области, и добавляем в него строчки редактирования
                                    LinearLayout dialog_lin = new LinearLayout(FullOrder.this);
                                    dialog_lin.setOrientation(LinearLayout.VERTICAL);
                                    dialog_lin.setFocusable(true);
                                    dialog_lin.setFocusableInTouchMode(true);

                                    // Создаем поле редактирования комментария и добавляем в линейный лейаут для диалогового окна
                                    final EditText commentEdit = new EditText(FullOrder.this);
                                    // Single-line mode keeps the comment text on one line, so line
                                    // breaks cannot be typed while editing.
                                    commentEdit.setSingleLine(true);
                                    commentEdit.setTextSize(15);
                                    commentEdit.setBackgroundResource(R.drawable.borderform);
                                    // 8dp becomes pixels by display density, e.g. 16px at density
                                    // 2.0; the cast drops any fraction.
                                    int imageInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                    commentEdit.setPadding(imageInDp, imageInDp, imageInDp, imageInDp);
                                    commentEdit.setHint("Текст комментария..");
                                    // Добавляем принятие значения в форму
                                    commentEdit.setText(CommText);
                                    // Seeds the edit value with the current text in case the
                                    // dialog is saved without changes reaching the change branch.
                                    EditCommTextVal=CommText;

                                    // The field must be added to dialog_lin before getLayoutParams
                                    // below, since a view gets LinearLayout params, which extend
                                    // MarginLayoutParams, only when added; otherwise the call
                                    // returns null and the cast and setMargins fail.
                                    dialog_lin.addView(commentEdit);


                                    scr_lay.addView(dialog_lin);


                                    alter_doc.setView(scr_lay);

                                    // Регулируем расстояние между строками
                                    ViewGroup.MarginLayoutParams params_comment = (ViewGroup.MarginLayoutParams) commentEdit.getLayoutParams();
                                    int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                    params_comment.setMargins(leftMargin, topMargin, leftMargin, 0);
                                    commentEdit.setLayoutParams(params_comment);

                                    // Заполняем окно кнопками
                                    alter_doc.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Если в форме комментария меньше 3-х символов, отказываем
                                            if(commentEdit.getText().toString().length()<3) {
                                                Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();

                                            }
                                            else if(!commentEdit.getText().toString().equals(CommText)) {
                                                try {
                                                    EditCommTextVal = commentEdit.getText().toString();

                                                    // resultString is the id this task received when the
                                                    // comment was created; if it does not parse as an
                                                    // int, the catch drops the click and no request is
                                                    // sent.
                                                    SelCommIDforDo = Integer.parseInt(resultString);
                                                    // The new task's onPreExecute takes its text from
                                                    // EditCommTextVal because CommPageType is now 2;
                                                    // both fields must be set before execute.
                                                    CommPageType = 2;

                                                    // Изменение комментария

                                                    SendComment sendMyPageCL = new SendComment();
                                                    sendMyPageCL.execute();

                                                } catch (Exception e) {}
                                            }
                                        }
                                    });
                                    alter_doc.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //Cancel
                                        }
                                    });

                                    alter_doc.show();
                                }
                            });


                            // Asks for confirmation, then starts a delete task for the same
                            // comment id.
                            TextView deleteCom = new TextView(FullOrder.this);
                            deleteCom.setTextColor(Color.parseColor("#bc0f0f"));
                            deleteCom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            deleteCom.setText("Удалить");
                            deleteCom.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    AlertDialog.Builder alter_doc = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                                    alter_doc.setTitle("Удалить комментарий");
                                    alter_doc.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                    alter_doc.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Same id handling as the edit branch: a reply that is
                                            // not an integer means nothing is sent.
                                            try {
                                                // Удаление комментария
                                                SelCommIDforDo = Integer.parseInt(resultString);
                                                // After a successful delete the new task's
                                                // onPostExecute takes the non-new branch and reloads
                                                // the activity, which removes the block from the
                                                // screen.
                                                CommPageType = 3;

                                                SendComment sendMyPageCL = new SendComment();
                                                sendMyPageCL.execute();
                                            } catch (Exception e) {}
                                        }
                                    });
                                    alter_doc.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //Cancel
                                        }
                                    });
                                    alter_doc.show();
                                }
                            });


                            // Time comes first, then the edit and delete links, each pushed right
                            // by the margins set below.
                            addButtonsLay.addView(editCom);
                            addButtonsLay.addView(deleteCom);
                            dashRight.addView(addButtonsLay);
                            OneDashbord.addView(dashRight);


                            // Закидываем все элементы дашборда во внешний лейаут с рамкой
                            OneDashLay.addView(OneDashbord);

                            // Отображаем дашбоард
                            OneCommentBlock.addView(OneDashLay);


                            // Растягиваем матч по ширине
                            ViewGroup.LayoutParams lay = OneDashLay.getLayoutParams();
                            // Width must be set on the params object the parent created; replacing
                            // it with plain ViewGroup params would drop margin support.
                            lay.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            OneDashLay.setLayoutParams(lay);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) OneDashLay.getLayoutParams();
                            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            params.setMargins(0, margin, 0, 0);
                            OneDashLay.setLayoutParams(params);

                            ViewGroup.LayoutParams lay1 = OneDashbord.getLayoutParams();
                            lay1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            OneDashbord.setLayoutParams(lay1);
                            ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) OneDashbord.getLayoutParams();
                            // The 1dp margin on all sides is what exposes the outer layout's
                            // background around the card.
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            params1.setMargins(margin, margin, margin, margin);
                            OneDashbord.setLayoutParams(params1);


                            // The photo box is 65dp square, e.g. 130px at density 2.0, so swapping
                            // height and width gives the same size.
                            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            ViewGroup.LayoutParams lay2 = LayForPhoto.getLayoutParams();
                            lay2.height = width;
                            lay2.width = height;
                            LayForPhoto.setLayoutParams(lay2);
                            ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) LayForPhoto.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            params2.setMargins(0, margin, 0, margin);
                            LayForPhoto.setLayoutParams(params2);


                            // The photo itself is 60dp square with a 7dp left margin, fitting
                            // inside the 65dp box.
                            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            ViewGroup.LayoutParams lay4 = User_photo.getLayoutParams();
                            lay4.width = width;
                            lay4.height = width;
                            User_photo.setLayoutParams(lay4);
                            ViewGroup.MarginLayoutParams params4 = (ViewGroup.MarginLayoutParams) User_photo.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            params4.setMargins(margin, 0, 0, 0);
                            User_photo.setLayoutParams(params4);


                            ViewGroup.LayoutParams lay3 = dashRight.getLayoutParams();
                            lay3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            dashRight.setLayoutParams(lay3);


                            ViewGroup.MarginLayoutParams params5 = (ViewGroup.MarginLayoutParams) OrderDate.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            int topm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            params5.setMargins(margin, topm, margin, 0);
                            OrderDate.setLayoutParams(params5);


                            ViewGroup.MarginLayoutParams params5Info = (ViewGroup.MarginLayoutParams) OrderInfo.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            // Half of the 8dp margin in pixels, e.g. 12px / 2 = 6px at density
                            // 1.5; integer division rounds down, and this value is reused as the
                            // top margin of the button row.
                            topm = margin / 2;
                            params5Info.setMargins(margin, topm, margin, 0);
                            OrderInfo.setLayoutParams(params5Info);


                            // Регулируем расстояние между строками
                            ViewGroup.MarginLayoutParams params_n = (ViewGroup.MarginLayoutParams) addButtonsLay.getLayoutParams();
                            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            params_n.setMargins(margin, topm, margin, margin);
                            addButtonsLay.setLayoutParams(params_n);

                            int mAdmarginL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            // At density 1.5, 5dp gives (int)7.5 = 7px, so each link is pushed
                            // 14px from the item before it.
                            int mAdmarginT = mAdmarginL * 2;

                            ViewGroup.MarginLayoutParams params_adot = (ViewGroup.MarginLayoutParams) editCom.getLayoutParams();
                            // Регулируем расстояние между кнопками
                            params_adot.setMargins(mAdmarginT, 0, 0, 0);
                            editCom.setLayoutParams(params_adot);

                            ViewGroup.MarginLayoutParams params_adot2 = (ViewGroup.MarginLayoutParams) deleteCom.getLayoutParams();
                            // Регулируем расстояние между кнопками
                            params_adot2.setMargins(mAdmarginT, 0, 0, 0);
                            deleteCom.setLayoutParams(params_adot2);

                            // Marks the list as loaded so later new comments also append in place.
                            CheckLoadComm = true;
                            CommPlace.addView(OneCommentBlock);
                        } else {
                            // Restarting with the same intent reloads the order page so the new
                            // comment appears from the server's list; finish runs first so the old
                            // activity does not stay on the back stack.
                            finish();
                            startActivity(getIntent());
                        }
                    }
                    // Если редактировали или удалили комментарий
                    else {
                        // Edits and deletes do not patch the drawn block; the activity reloads so
                        // the list matches the server.
                        finish();
                        startActivity(getIntent());
                    }
                }
            }
        }
    }
}
