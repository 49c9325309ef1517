/*
 * Builds a full offer page from a JSON reply and wires up every action a viewer can take on it.
 * GetOfferInfo.onPostExecute parses the reply and fills views found in the activity layout. It
 * then picks a set of controls by comparing OfferUserID with MyUserID and by reading OfferStatus,
 * Editable and GetFeedback. Dialogs built in code collect input, copy it into activity fields such
 * as feedcontval, NewOffersName, SendTypeReq or CommPageType, and then start another task with no
 * arguments, so those fields carry the request. The first page of comments is drawn as rows, and
 * each row's photo name is recorded before myHandler gets message 0.
 */
package ru.bravidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in plain fields that the click listeners, the dialogs and the task classes all
 * share. Each listener writes the fields a request needs and only then calls execute(), because
 * the tasks take no parameters. Keep that order when adding a new action: the values must be in
 * place before the task starts.
 */
public class FullOffer extends AppCompatActivity {
    //Список городов
    List<String> CityNames;

    //Сохранение данных пользователя
    private SharedPreferences uInfo;

    //Прокрутка страницы предложения
    ScrollView ScrollFullOffer;

    //Мой ID
    int MyUserID = 0;
    //ID автора предложения
    int OfferUserID;
    //логин автора
    String UserNick;
    //Тип пользователя
    int UserType = 0;
    //Основной блок предложения
    LinearLayout FullOfferPage, FullOfferCont, newcomment;
    //Если присутствует - ссылка на фото
    String PhotoOfferLink = "";
    //Включена ли возможность комментирования
    int CommentMyOffer = 1;
    //Блок, куда ляжет комментарий
    LinearLayout CommPlace;
    //partype - тип добавления; feedcontval - тип отзыва; FeedTextCont - текст отзыва
    int partype = 0, feedcontval = 0;
    /**
     * FeedTextCont is set only after the feedback text passes the 10-character check and a kind
     * has been chosen in the spinner. So whenever SendNewFeedback is started from this page, the
     * field holds at least 10 characters.
     */
    String FeedTextCont;
    //Число, указывающее, можно ли комментировать
    int ResComm = 1;
   //1-добавить комментарий; 2 - изменить; 3 - удалить комментарий
    int CommPageType = 0;
    //Номер комментария, с которым работаем (2,3)
    int SelCommIDforDo = 0;
    //Новый текст для комментирования
    String EditCommTextVal = "";
    //ID фото и само фото
    int OfferPhotoID = 0;
    /**
     * OfferPhotoBody holds the photo file name taken from the reply. When OfferPhotoID is above 0,
     * the name is added after SettingsController.linkServer and "photos/" to build PhotoOfferLink.
     * The id itself goes to ZoomPhoto under the key "SelectPhotoID".
     */
    String OfferPhotoBody = "";
    //На кого пишу
    int SelectCommID;
    //Форма для ввода комментариев
    EditText FormForComment;
    //Тип запроса на изменение предложения и необходимость загрузки фото
    int SendTypeReq = 0;
    /**
     * NeedLoadPhoto becomes true only through the upload button in the edit dialog, and always
     * together with SendTypeReq = 3. The plain save button also sets 3 but leaves this flag as it
     * was. SendTypeReq 5 is set only by the delete-photo link.
     */
    boolean NeedLoadPhoto = false;
    //имеются дополнительные комментарии
    boolean HaveMoreComments = false;
    //Страница загрузки
    int CommPageNow = 1;
    //Счетчики и массивы для загрузки фото комментариев
    int MaxselNumLoad = 0;
    /**
     * selNumPostLoad is the next free slot in ArrIDPost and ArrPostContLoad, and it is also used
     * as the id of the comment photo view. MaxselNumLoad counts the filled slots. Both restart at
     * 0 each time the first page is parsed, so after ten rows each of them is 10.
     */
    int selNumPostLoad = 0;
    /**
     * CheckLoadComm turns true once the comment section is settled. That happens when there are no
     * comments, when the payload is the "0" placeholder, or when every row has been built. A JSON
     * error inside the comment block leaves it unchanged.
     */
    Boolean CheckLoadComm = false;
    /**
     * ArrIDPost gets 25 slots, while one page draws at most 10 rows, so the first page stays
     * inside the bounds. Slot i holds the view id of row i's photo, and that id is i itself.
     */
    int[] ArrIDPost;
    /**
     * ArrPostContLoad holds the photo file name for the matching slot, or the string "0" when the
     * comment author has no photo. Every filled slot therefore has a non-empty value.
     */
    String[] ArrPostContLoad;

    //Новые данные изменяемого предложения
    String NewOffersName, NewOffersText;
    /**
     * NewOffersCity is a position in CityNames, where position 0 is the prompt and is refused on
     * save. NewOffersSpec comes from the "UserSpec" preference string parsed as an int, not from
     * the OfferSpec in the reply.
     */
    int NewOffersCity, NewOffersSpec;



    /**
     * Loads the page. The view fields are looked up with findViewById when the task object is
     * built, so the task must be created after the activity's content view is set, or every lookup
     * returns null. LoadProgress is a new ProgressBar held by the task; onPostExecute removes it
     * from FullOfferPage once a reply other than a status code arrives. All the shown work runs in
     * onPostExecute on the UI thread, which is why it changes views and activity fields directly.
     */
    class GetOfferInfo extends AsyncTask<Void, Void, Void> {
        /**
         * resultString stays null until it is assigned elsewhere in the task. While it is null,
         * onPostExecute does nothing, so the page keeps its loading state. The strings "0" and "1"
         * are status codes; any other value is parsed as the offer JSON.
         */
        String resultString = null;
        //ProgressBar для загрузки
        ProgressBar LoadProgress = new ProgressBar(FullOffer.this);
        //Текстовые поля
        TextView OfferDateView = (TextView) findViewById(R.id.OfferDate);
        TextView OfferNameView = (TextView) findViewById(R.id.OfferName);
        ImageView OfferImage = (ImageView) findViewById(R.id.OfferImage);
        TextView OfferTextView = (TextView) findViewById(R.id.OfferText);
        ImageView UserPhotoIcoView = (ImageView) findViewById(R.id.UserPhotoIco);
        TextView ServiceNameView = (TextView) findViewById(R.id.ServiceName);
        TextView TypeText = (TextView) findViewById(R.id.TypeText);
        TextView SpecText = (TextView) findViewById(R.id.SpecText);
        TextView CityText = (TextView) findViewById(R.id.CityText);
        /**
         * endDateBody is the strip behind the end-date text. Its background is set to one colour
         * for an active offer and another for a finished one, further down.
         */
        LinearLayout endDateBody = (LinearLayout) findViewById(R.id.endDateBody);
        TextView OfferEndView = (TextView) findViewById(R.id.OfferEnd);
        /**
         * SettingOffer is the action area under the offer, and SettOfferLinks holds EditOffer and
         * CloseOffer. Depending on who is looking, EditOffer is removed, CloseOffer is given a new
         * label and action, or SettingOffer is hidden as a whole.
         */
        LinearLayout SettingOffer = (LinearLayout) findViewById(R.id.SettingOffer);
        LinearLayout SettOfferLinks = (LinearLayout) findViewById(R.id.SettOfferLinks);
        TextView EditOffer = (TextView) findViewById(R.id.EditOffer);
        TextView CloseOffer = (TextView) findViewById(R.id.CloseOffer);
        /**
         * SendNewComm gets a click listener only when ResComm is not 0. Otherwise the whole
         * newcomment row is removed from the page, so the button is never shown without a handler.
         */
        ImageView SendNewComm = (ImageView) findViewById(R.id.SendNewComm);
        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);
            // Status replies are checked before any JSON parsing. "0" shows a system error toast
            // and "1" a toast saying the master or service is blocked. In both cases this method
            // never makes FullOfferCont or newcomment visible, and the progress bar is not
            // removed.
            if(resultString != null) {
                if (resultString.equals("0")) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Ошибка системы!", Toast.LENGTH_SHORT);
                    toast.show();
                }else{
                    if (resultString.equals("1")) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Мастер или сервис был заблокирован!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Each getInt and getString below throws JSONException if its key is
                        // missing or has the wrong type. That jumps to the outer catch, which
                        // shows nothing, and the rest of the setup is skipped. Views changed
                        // before that point keep their new state.
                        try {
                            // The containers are made visible before the reply is parsed. A reply
                            // that is not valid JSON therefore still shows the empty containers,
                            // only with no data filled in.
                            FullOfferPage.removeView(LoadProgress);
                            FullOfferCont.setVisibility(View.VISIBLE);
                            newcomment.setVisibility(View.VISIBLE);

                            final JSONObject json = new JSONObject(resultString);
                            // The OfferID value is thrown away. The call only makes parsing stop
                            // early, through JSONException, when the key is absent.
                            json.getInt("OfferID");
                            final String FinUserNick = json.getString("UserNick");
                            final String UserName = json.getString("UserName");
                            // OfferUserID is kept in a field because the profile, rating and zoom
                            // listeners created below read it later, when they are clicked.
                            OfferUserID = json.getInt("UserID");
                            final String UserPhoto = json.getString("UserPhoto");
                            // The local UserType hides the field of the same name and is used for
                            // the label below. The later assignment to FullOffer.this.UserType is
                            // what keeps the value for the rest of the activity.
                            int UserType = json.getInt("UserType");
                            final String OfferName = json.getString("OfferName");
                            final String OfferText = json.getString("OfferText");
                            // OfferPhotoBody and OfferPhotoID are stored in fields because the
                            // edit dialog reads OfferPhotoID when it opens. It uses the id to
                            // choose between showing a delete link and showing an upload button.
                            OfferPhotoBody = json.getString("OfferPhotoBody");
                            OfferPhotoID = json.getInt("OfferPhotoID");
                            final int OfferCity = json.getInt("OfferCity");
                            String OfferCityName = json.getString("OfferCityName");
                            int OfferSpec = json.getInt("OfferSpec");
                            // ResComm is written before the comment rows are built. Each row uses
                            // it to decide whether to offer a reply link, and the last block uses
                            // it to choose between the input row and a notice.
                            ResComm = json.getInt("ResComm");
                            int CommNum = json.getInt("CommNum");
                            int OfferStatus = json.getInt("OfferStatus");
                            String OfferDate = json.getString("OfferDate");
                            String EndOffer = json.getString("EndOffer");
                            int Editable = json.getInt("Editable");
                            int GetFeedback = json.getInt("GetFeedback");
                            // CommCont carries the first page of comments as a nested JSON string,
                            // or "0" when there is nothing to draw.
                            String CommCont = json.getString("CommCont");
                            FullOffer.this.UserType = UserType;
                            UserNick = FinUserNick;

                            OfferDateView.setText(OfferDate);
                            OfferNameView.setText(OfferName);
                            OfferTextView.setText(OfferText);

                            // With a photo, Picasso loads it through CropSquareTransformation into
                            // OfferImage, and the text gets a 13dp top margin so it sits below the
                            // image. Tapping the image opens ZoomPhoto with OfferPhotoID.
                            if (OfferPhotoID > 0) {
                                // PhotoOfferLink is set only in this branch. When the offer has no
                                // photo it keeps its initial empty value.
                                PhotoOfferLink = SettingsController.linkServer + "photos/" + OfferPhotoBody;
                                Picasso.get().load(PhotoOfferLink).transform(new CropSquareTransformation()).into(OfferImage);

                                //Фото есть - добавляем отступ сверху у текста
                                ViewGroup.MarginLayoutParams mlpComm = (ViewGroup.MarginLayoutParams) OfferTextView.getLayoutParams();
                                // applyDimension returns pixels as a float, and the cast cuts off
                                // the fraction. At a screen density of 1.5, 13dp gives 19.5, which
                                // becomes 19 px, and 10dp gives exactly 15 px.
                                int doptopmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                mlpComm.setMargins(sidemargin, doptopmargin, sidemargin, 0);
                                OfferTextView.setLayoutParams(mlpComm);

                                OfferImage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        Intent intent = new Intent(FullOffer.this, ZoomPhoto.class);
                                        intent.putExtra("SelectPhotoID", OfferPhotoID);
                                        startActivity(intent);
                                        return;
                                    }
                                });
                            } else {
                                // Without a photo, the image view is taken out of FullOfferCont
                                // and the text top margin is set to 0. This leaves no blank gap
                                // where the image would have been.
                                FullOfferCont.removeView(OfferImage);

                                ViewGroup.MarginLayoutParams mlpComm = (ViewGroup.MarginLayoutParams) OfferTextView.getLayoutParams();
                                int doptopmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                                int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                mlpComm.setMargins(sidemargin, 0, sidemargin, 0);
                                OfferTextView.setLayoutParams(mlpComm);
                            }

                            //вставка типа пользователя
                            if (UserType == 1) {
                                TypeText.setText("Пользователь");
                            } else {
                                if (UserType == 2) {
                                    TypeText.setText("Мастер");
                                } else {
                                    if (UserType == 3) {
                                        TypeText.setText("Сервис");
                                    }
                                }
                            }

                            //вставка специализации
                            if (OfferSpec == 1) {
                                SpecText.setText("Бытовая техника и электроника");
                            } else {
                                if (OfferSpec == 2) {
                                    SpecText.setText("Сантехника");
                                } else {
                                    if (OfferSpec == 3) {
                                        SpecText.setText("Транспорт");
                                    }
                                }
                            }

                            //вставка адреса
                            CityText.setText(OfferCityName);

                            //Загрузка фото
                            if (!UserPhoto.equals("")) {
                                Picasso.get().load(SettingsController.linkServer + "photos/" + UserPhoto)
                                        .placeholder(R.drawable.nophotosmall)
                                        .into(UserPhotoIcoView);
                            } else {
                                UserPhotoIcoView.setImageResource(R.drawable.nophotosmall);
                            }


                            // Four inputs choose the controls. On a finished offer (OfferStatus
                            // not 1), a visitor sees nothing if GetFeedback is 0, otherwise a
                            // green link to the author's ratings. On an active offer, a visitor
                            // gets "Оставить отзыв" if GetFeedback is 0, otherwise the same
                            // ratings link. The author of an active offer gets close, plus edit
                            // when Editable is 1. The author of a finished offer sees the area
                            // hidden. A logged-out viewer has MyUserID 0 and lands in the visitor
                            // branch unless OfferUserID is also 0.
                            if (OfferUserID != MyUserID) {
                                if (OfferStatus != 1) {
                                    if (GetFeedback == 0) {
                                        SettingOffer.setVisibility(View.GONE);
                                    } else {
                                        // EditOffer is removed from its parent rather than hidden,
                                        // and CloseOffer is reused as the only remaining link. It
                                        // gets a new text, colour and click action.
                                        SettOfferLinks.removeView(EditOffer);
                                        CloseOffer.setText("Ваш отзыв опубликован");
                                        CloseOffer.setTextColor(Color.parseColor("#249524"));
                                        CloseOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                // FinUserNick is final so the listener can capture
                                                // it. The ratings screen receives the author's id
                                                // and nick under the same extra keys that the
                                                // profile screen uses.
                                                Intent intent = new Intent(FullOffer.this, rating.class);
                                                intent.putExtra("SelectUser", OfferUserID);
                                                intent.putExtra("SelectUserNick", FinUserNick);
                                                startActivity(intent);
                                                return;
                                            }
                                        });
                                    }
                                } else {
                                    if (GetFeedback == 0) {
                                        SettOfferLinks.removeView(EditOffer);
                                        CloseOffer.setText("Оставить отзыв");
                                        CloseOffer.setTextColor(Color.parseColor("#206fae"));
                                        //При нажатии на кнопку - добавляем отзыв
                                        CloseOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                // Connectivity is checked when the link is clicked,
                                                // not when the page loads, so a page loaded online
                                                // can still refuse to open the dialog later. A
                                                // logged-out viewer (MyUserID 0) is sent to signin
                                                // instead of seeing the form.
                                                if (!isOnline()) {
                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                            "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    if (MyUserID > 0) {
                                                        //При нажатии открываем диалоговое окно
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                        builder.setTitle("Новый отзыв");

                                                        // The form is wrapped in a ScrollView, so its fields
                                                        // can scroll when the dialog is shorter than its
                                                        // content.
                                                        ScrollView scroll = new ScrollView(FullOffer.this);

                                                        LinearLayout dialogLayout = new LinearLayout(FullOffer.this);
                                                        dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                                        dialogLayout.setFocusable(true);
                                                        dialogLayout.setFocusableInTouchMode(true);

                                                        TextView textfeedname = new TextView(FullOffer.this);
                                                        textfeedname.setTextColor(Color.parseColor("#95a8ac"));
                                                        textfeedname.setTextSize(14);
                                                        textfeedname.setGravity(Gravity.LEFT);
                                                        textfeedname.setText("Текст отзыва:");


                                                        //Текст отзыва
                                                        final EditText OffersText = new EditText(FullOffer.this);
                                                        // Multi-line text input combined with
                                                        // IME_FLAG_NO_ENTER_ACTION makes the Enter key
                                                        // insert a new line instead of acting as an action
                                                        // key on the soft keyboard.
                                                        OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                        OffersText.setSingleLine(false);
                                                        OffersText.setTextSize(14);
                                                        OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                        OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                        OffersText.setHint("Текст отзыва..");
                                                        OffersText.setBackgroundResource(R.drawable.borderform);
                                                        int doppadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                        OffersText.setPadding(doppadd, doppadd, doppadd, doppadd);


                                                        TextView typefeedname = new TextView(FullOffer.this);
                                                        typefeedname.setTextColor(Color.parseColor("#95a8ac"));
                                                        typefeedname.setTextSize(14);
                                                        typefeedname.setGravity(Gravity.LEFT);
                                                        typefeedname.setText("Вид отзыва:");

                                                        //Спинер, вид отзыва
                                                        final Spinner SpinTypeFeed = new Spinner(FullOffer.this);
                                                        SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                        // Position 0 is the prompt "Вид отзыва" and is
                                                        // refused on send. So feedcontval ends up 1 for a
                                                        // good review and 2 for a bad one, following the
                                                        // order of this list.
                                                        List<String> list = new ArrayList<String>();
                                                        list.add("Вид отзыва");
                                                        list.add("Хороший");
                                                        list.add("Плохой");
                                                        ArrayAdapter<String> dataAdapterSkulls = new ArrayAdapter<String>(FullOffer.this,
                                                                R.layout.spinner, list);
                                                        dataAdapterSkulls.setDropDownViewResource(R.layout.spinneropen);
                                                        SpinTypeFeed.setAdapter(dataAdapterSkulls);


                                                        //Добавляем элементы
                                                        dialogLayout.addView(textfeedname);
                                                        dialogLayout.addView(OffersText);
                                                        dialogLayout.addView(typefeedname);
                                                        dialogLayout.addView(SpinTypeFeed);
                                                        scroll.addView(dialogLayout);
                                                        builder.setView(scroll);

                                                        //Установка отступов
                                                        ViewGroup.MarginLayoutParams mlpCont1 = (ViewGroup.MarginLayoutParams) textfeedname.getLayoutParams();
                                                        // At a density of 2.0, these give 30 px for the top
                                                        // and outer side margins, 20 px for the inner sides
                                                        // and 10 px for the small gap between a label and
                                                        // its field.
                                                        int generalmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                        int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                        int sidemargin1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                        int sidemargin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                        mlpCont1.setMargins(sidemargin1, generalmargin, sidemargin1, 0);
                                                        textfeedname.setLayoutParams(mlpCont1);
                                                        mlpCont1 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                        mlpCont1.setMargins(sidemargin, sidemargin2, sidemargin, 0);
                                                        OffersText.setLayoutParams(mlpCont1);
                                                        mlpCont1 = (ViewGroup.MarginLayoutParams) typefeedname.getLayoutParams();
                                                        mlpCont1.setMargins(sidemargin1, sidemargin, sidemargin1, 0);
                                                        typefeedname.setLayoutParams(mlpCont1);
                                                        mlpCont1 = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                        mlpCont1.setMargins(sidemargin, sidemargin2, sidemargin, 0);
                                                        SpinTypeFeed.setLayoutParams(mlpCont1);

                                                        //Положительный ответ
                                                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The checks run in order: first a text shorter than
                                                                // 10 characters, then an unchosen kind. For
                                                                // "Отлично!!" (9 characters) only the first toast
                                                                // appears and nothing is sent. Only when both checks
                                                                // pass are partype set to 1, feedcontval and
                                                                // FeedTextCont written, and SendNewFeedback started.
                                                                if (OffersText.getText().toString().length() < 10) {
                                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                                            "Слишком короткий отзыв!", Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                } else {
                                                                    // getSelectedItemPosition is read twice, once for
                                                                    // the check and once for the value. Both reads
                                                                    // happen inside the same click, so they agree.
                                                                    if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Выберите вид отзыва!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        //Тип отзыва
                                                                        partype = 1;

                                                                        //Вид отзыва
                                                                        feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                                        FeedTextCont = OffersText.getText().toString();
                                                                        new SendNewFeedback().execute();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                        // The empty negative handler still gives the dialog
                                                        // a cancel button. Pressing it only closes the
                                                        // dialog.
                                                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                                        builder.show();
                                                    } else {
                                                        Intent intent = new Intent(FullOffer.this, signin.class);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        SettOfferLinks.removeView(EditOffer);
                                        CloseOffer.setText("Ваш отзыв опубликован");
                                        CloseOffer.setTextColor(Color.parseColor("#249524"));
                                        CloseOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                Intent intent = new Intent(FullOffer.this, rating.class);
                                                intent.putExtra("SelectUser", OfferUserID);
                                                intent.putExtra("SelectUserNick", FinUserNick);
                                                startActivity(intent);
                                                return;
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (OfferStatus == 1) {
                                    if (Editable == 1) {
                                        // The edit dialog is rebuilt on every click. It is
                                        // prefilled from the final OfferName, OfferText and
                                        // OfferCity captured when the page loaded, not from values
                                        // saved in an earlier edit.
                                        EditOffer.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                builder.setTitle("Изменить предложение");

                                                ScrollView scroll = new ScrollView(FullOffer.this);

                                                LinearLayout dialogLayout = new LinearLayout(FullOffer.this);
                                                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                                dialogLayout.setFocusable(true);
                                                dialogLayout.setFocusableInTouchMode(true);

                                                //Объявляем spinCity здесь, чтобы можно было использовать во вне
                                                final Spinner spinCity;

                                                //Название предложения
                                                TextView textfeedname = new TextView(FullOffer.this);
                                                textfeedname.setTextColor(Color.parseColor("#95a8ac"));
                                                textfeedname.setTextSize(14);
                                                textfeedname.setGravity(Gravity.LEFT);
                                                textfeedname.setText("Название предложения:");

                                                final EditText OffersName = new EditText(FullOffer.this);
                                                OffersName.setSingleLine(true);
                                                OffersName.setHint("Название..");
                                                OffersName.setBackgroundResource(R.drawable.borderform);
                                                int doppadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                OffersName.setPadding(doppadd, doppadd, doppadd, doppadd);
                                                OffersName.setTextSize(15);
                                                OffersName.setText(OfferName);


                                                TextView textfeedname1 = new TextView(FullOffer.this);
                                                textfeedname1.setTextColor(Color.parseColor("#95a8ac"));
                                                textfeedname1.setTextSize(14);
                                                textfeedname1.setGravity(Gravity.LEFT);
                                                textfeedname1.setText("Текст предложения:");

                                                final EditText OffersText = new EditText(FullOffer.this);
                                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                OffersText.setSingleLine(false);
                                                OffersText.setTextSize(15);
                                                OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                OffersText.setHint("Текст..");
                                                OffersText.setBackgroundResource(R.drawable.borderform);
                                                OffersText.setPadding(doppadd, doppadd, doppadd, doppadd);
                                                OffersText.setText(OfferText);

                                                //Спинер, выбор местоположения
                                                TextView textspec = new TextView(FullOffer.this);
                                                textspec.setTextColor(Color.parseColor("#95a8ac"));
                                                textspec.setTextSize(14);
                                                textspec.setGravity(Gravity.LEFT);
                                                textspec.setText("Местоположение:");

                                                // spinCity was declared final before this assignment
                                                // so the save, delete and upload listeners below can
                                                // capture it. Position 0 of CityNames is the prompt.
                                                // OfferCity is used directly as the position, which
                                                // assumes city ids match list indexes. With
                                                // OfferCity 0 the prompt stays selected, and saving
                                                // is refused until a city is picked.
                                                spinCity = new Spinner(FullOffer.this);
                                                spinCity.setBackgroundResource(R.drawable.borderspinner);
                                                // CityNames must be non-null and already filled by
                                                // the time of this click, because the adapter is
                                                // given the list itself.
                                                ArrayAdapter<String> dataAdapterCity = new ArrayAdapter<String>(FullOffer.this,
                                                        R.layout.spinner, CityNames);
                                                dataAdapterCity.setDropDownViewResource(R.layout.spinneropen);
                                                spinCity.setAdapter(dataAdapterCity);
                                                if (OfferCity > 0) {
                                                    spinCity.setSelection(OfferCity);
                                                }

                                                //Для работы переключателем
                                                LinearLayout SwitchRow = new LinearLayout(FullOffer.this);
                                                SwitchRow.setOrientation(LinearLayout.HORIZONTAL);
                                                SwitchRow.setGravity(Gravity.CENTER_VERTICAL);

                                                TextView textswitch = new TextView(FullOffer.this);
                                                textswitch.setTextColor(Color.parseColor("#95a8ac"));
                                                textswitch.setTextSize(14);
                                                textswitch.setGravity(Gravity.LEFT);
                                                textswitch.setText("Разрешить комментировать:");

                                                RelativeLayout SwitchHolder = new RelativeLayout(FullOffer.this);
                                                SwitchHolder.setGravity(Gravity.RIGHT);

                                                final SwitchCompat CommentsSwitch = new SwitchCompat(FullOffer.this);
                                                CommentsSwitch.setTextOff("OFF");
                                                CommentsSwitch.setTextOn("ON");
                                                CommentsSwitch.setGravity(Gravity.CENTER_VERTICAL);
                                                // The switch starts from ResComm, and CommentMyOffer
                                                // is reset to match. So if the dialog is closed
                                                // after toggling without saving, the next opening
                                                // shows the stored state again. While the dialog is
                                                // open, the listener keeps CommentMyOffer at 1 or 0.
                                                if (ResComm == 1) {
                                                    CommentsSwitch.setChecked(true);
                                                    CommentMyOffer = 1;
                                                } else {
                                                    CommentsSwitch.setChecked(false);
                                                    CommentMyOffer = 0;
                                                }

                                                CommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the switch button is on
                                                        if (isChecked) {
                                                            CommentMyOffer = 1;
                                                        } else {
                                                            CommentMyOffer = 0;
                                                        }
                                                    }
                                                });
                                                SwitchHolder.addView(CommentsSwitch);

                                                SwitchRow.addView(textswitch);
                                                SwitchRow.addView(SwitchHolder);

                                                dialogLayout.addView(textfeedname);
                                                dialogLayout.addView(OffersName);

                                                dialogLayout.addView(textfeedname1);
                                                dialogLayout.addView(OffersText);

                                                dialogLayout.addView(textspec);
                                                dialogLayout.addView(spinCity);
                                                dialogLayout.addView(SwitchRow);

                                                int generalmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int sidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int nosidemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                int nosidemargin1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                                                //Проверяем, есть ли фото у предложения
                                                final TextView textdelete = new TextView(FullOffer.this);
                                                // The delete link and the upload button are both
                                                // created whichever branch runs, so their listeners
                                                // can be attached after show() without null checks.
                                                // Only the one added to the layout can ever be
                                                // clicked.
                                                final Button LoadPhotoIco = new Button(FullOffer.this);
                                                // With a photo, the dialog shows a small thumbnail
                                                // and a "Удалить" link. Without one, it shows a
                                                // full-width upload button in the same place.
                                                if (OfferPhotoID > 0) {
                                                    LinearLayout mynested = new LinearLayout(FullOffer.this);
                                                    mynested.setOrientation(LinearLayout.HORIZONTAL);
                                                    mynested.setGravity(Gravity.CENTER_VERTICAL);

                                                    ImageView UserPhotoIco = new ImageView(FullOffer.this);
                                                    UserPhotoIco.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    // The thumbnail reuses the drawable already shown in
                                                    // OfferImage, so the 40dp preview needs no second
                                                    // download.
                                                    UserPhotoIco.setImageDrawable(OfferImage.getDrawable());

                                                    textdelete.setTextColor(Color.parseColor("#206fae"));
                                                    textdelete.setTextSize(14);
                                                    textdelete.setGravity(Gravity.CENTER_VERTICAL);
                                                    textdelete.setText("Удалить");

                                                    mynested.addView(UserPhotoIco);
                                                    mynested.addView(textdelete);
                                                    dialogLayout.addView(mynested);

                                                    //Установка отступов
                                                    mynested.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                    // The row's params are read only after it has been
                                                    // added to dialogLayout. The row is stretched to
                                                    // full width, with 10dp on the right and 15dp above
                                                    // and below.
                                                    mynested.setLayoutParams(mynested.getLayoutParams());
                                                    ViewGroup.MarginLayoutParams mlpCont1 = (ViewGroup.MarginLayoutParams) mynested.getLayoutParams();
                                                    mlpCont1.setMargins(0, generalmargin, nosidemargin, generalmargin);
                                                    mynested.setLayoutParams(mlpCont1);

                                                    // The thumbnail is fixed at 40dp by 40dp, and
                                                    // CENTER_CROP fills that square without distortion.
                                                    UserPhotoIco.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, getResources().getDisplayMetrics());
                                                    UserPhotoIco.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, getResources().getDisplayMetrics());
                                                    UserPhotoIco.setLayoutParams(UserPhotoIco.getLayoutParams());
                                                    mlpCont1 = (ViewGroup.MarginLayoutParams) UserPhotoIco.getLayoutParams();
                                                    mlpCont1.setMargins(nosidemargin, 0, nosidemargin, 0);
                                                    UserPhotoIco.setLayoutParams(mlpCont1);

                                                    mlpCont1 = (ViewGroup.MarginLayoutParams) textdelete.getLayoutParams();
                                                    mlpCont1.setMargins(0, 0, 0, 0);
                                                    textdelete.setLayoutParams(mlpCont1);

                                                } else {
                                                    //Если фото нет
                                                    LoadPhotoIco.setText("Загрузить изображение");
                                                    // When the offer has no photo, this button stands
                                                    // where the thumbnail would be. Pressing it saves
                                                    // the current field values with NeedLoadPhoto set.
                                                    LoadPhotoIco.setTextColor(Color.parseColor("#ffffff"));
                                                    LoadPhotoIco.setBackgroundColor(Color.parseColor("#448cc4"));
                                                    LoadPhotoIco.setGravity(Gravity.CENTER);

                                                    dialogLayout.addView(LoadPhotoIco);
                                                    ViewGroup.MarginLayoutParams mlpCont1 = (ViewGroup.MarginLayoutParams) LoadPhotoIco.getLayoutParams();
                                                    mlpCont1.setMargins(nosidemargin, generalmargin, nosidemargin, generalmargin);
                                                    LoadPhotoIco.setLayoutParams(mlpCont1);
                                                }


                                                scroll.addView(dialogLayout);
                                                builder.setView(scroll);

                                                //Установка отступов
                                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) textfeedname.getLayoutParams();
                                                mlp.setMargins(sidemargin, generalmargin, sidemargin, 0);
                                                textfeedname.setLayoutParams(mlp);

                                                ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams) textfeedname1.getLayoutParams();
                                                mlp3.setMargins(sidemargin, generalmargin, sidemargin, 0);
                                                textfeedname1.setLayoutParams(mlp3);

                                                ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams) textspec.getLayoutParams();
                                                mlp1.setMargins(sidemargin, generalmargin, sidemargin, 0);
                                                textspec.setLayoutParams(mlp1);

                                                ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                                                mlp2.setMargins(nosidemargin, nosidemargin1, nosidemargin, 0);
                                                OffersName.setLayoutParams(mlp2);

                                                mlp2 = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                mlp2.setMargins(nosidemargin, nosidemargin1, nosidemargin, 0);
                                                OffersText.setLayoutParams(mlp2);

                                                mlp2 = (ViewGroup.MarginLayoutParams) spinCity.getLayoutParams();
                                                mlp2.setMargins(nosidemargin, nosidemargin1, nosidemargin, 0);
                                                spinCity.setLayoutParams(mlp2);

                                                //Установка отступов
                                                SwitchRow.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                SwitchRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                SwitchRow.setLayoutParams(SwitchRow.getLayoutParams());
                                                ViewGroup.MarginLayoutParams mlp5 = (ViewGroup.MarginLayoutParams) SwitchRow.getLayoutParams();
                                                mlp5.setMargins(sidemargin, generalmargin, nosidemargin, 0);
                                                SwitchRow.setLayoutParams(mlp5);

                                                SwitchHolder.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                SwitchHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                SwitchHolder.setLayoutParams(SwitchHolder.getLayoutParams());

                                                ViewGroup.MarginLayoutParams mlp6 = (ViewGroup.MarginLayoutParams) CommentsSwitch.getLayoutParams();
                                                int doptopmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                                mlp6.setMargins(0, doptopmargin, 0, 0);
                                                CommentsSwitch.setLayoutParams(mlp6);

                                                // Saving runs four checks in turn: online, a name of
                                                // at least 7 characters, a text of at least 25, and
                                                // a city other than position 0. For a 6-character
                                                // name such as "Ремонт", only the name toast
                                                // appears. When all four pass, the edited values go
                                                // into the NewOffers fields and ReqEditOffer starts
                                                // with SendTypeReq 3.
                                                builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (!isOnline()) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else {
                                                            //Варианты поведения
                                                            if (OffersName.getText().toString().length() < 7) {
                                                                Toast toast = Toast.makeText(getApplicationContext(),
                                                                        "Введено некорректное название!", Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            } else {
                                                                if (OffersText.getText().toString().length() < 25) {
                                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                                            "Слишком короткое описание!", Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                } else {
                                                                    if (spinCity.getSelectedItemPosition() == 0) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        NewOffersName = OffersName.getText().toString();
                                                                        NewOffersText = OffersText.getText().toString();
                                                                        NewOffersCity = spinCity.getSelectedItemPosition();
                                                                        // The specialisation sent with the edit comes from
                                                                        // the user's stored "UserSpec" preference, not from
                                                                        // the OfferSpec read from the reply.
                                                                        NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                                        SendTypeReq = 3;
                                                                        new ReqEditOffer().execute();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                                // builder.show() returns the AlertDialog, which is
                                                // kept here. The delete link and the upload button
                                                // are not dialog buttons, so they must close the
                                                // dialog themselves before starting the request.
                                                final AlertDialog alertShow = builder.show();
                                                textdelete.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!isOnline()) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        }else{

                                                            // The delete path runs no name, text or city checks.
                                                            // It copies whatever the fields hold and sets
                                                            // SendTypeReq to 5.
                                                            alertShow.dismiss();
                                                            NewOffersName = OffersName.getText().toString();
                                                            NewOffersText = OffersText.getText().toString();
                                                            NewOffersCity = spinCity.getSelectedItemPosition();
                                                            NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                            SendTypeReq = 5;
                                                            new ReqEditOffer().execute();
                                                        }
                                                    }
                                                });
                                                LoadPhotoIco.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!isOnline()) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        }else {

                                                            // Upload uses SendTypeReq 3, the same as a plain
                                                            // save, and differs only in NeedLoadPhoto being
                                                            // true. Code that reads SendTypeReq alone cannot
                                                            // tell the two apart.
                                                            alertShow.dismiss();
                                                            NewOffersName = OffersName.getText().toString();
                                                            NewOffersText = OffersText.getText().toString();
                                                            NewOffersCity = spinCity.getSelectedItemPosition();
                                                            NewOffersSpec = Integer.parseInt(uInfo.getString("UserSpec", ""));
                                                            NeedLoadPhoto = true;
                                                            SendTypeReq = 3;
                                                            new ReqEditOffer().execute();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // An offer that is active but not editable keeps only the
                                        // close link for its author.
                                        SettOfferLinks.removeView(EditOffer);
                                    }

                                    // Closing asks for confirmation, with a warning that it cannot
                                    // be undone. Only the positive button starts CloseOffer. The
                                    // online check runs before the dialog appears, not when the
                                    // user confirms.
                                    CloseOffer.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View view) {
                                            if (!isOnline()) {
                                                Toast toast = Toast.makeText(getApplicationContext(),
                                                        "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                dialog.setTitle("Закрыть предложение");
                                                dialog.setMessage("Вы уверены? Восстановить предложение будет невозможно.");
                                                dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        new CloseOffer().execute();
                                                        return;
                                                    }
                                                });
                                                dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        return;
                                                    }
                                                });
                                                dialog.show();
                                                return;
                                            }
                                        }
                                    });
                                } else {
                                    // The author of a finished offer has no actions available, so
                                    // the whole area is hidden.
                                    SettingOffer.setVisibility(View.GONE);
                                }
                            }

                            // The avatar and the name both open the author's profile. UserNick is
                            // read from the field at click time, and by then it holds the loaded
                            // nick.
                            UserPhotoIcoView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                    intent.putExtra("SelectUser", OfferUserID);
                                    intent.putExtra("SelectUserNick", UserNick);
                                    startActivity(intent);
                                    return;
                                }
                            });

                            ServiceNameView.setText(UserName);

                            ServiceNameView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                    intent.putExtra("SelectUser", OfferUserID);
                                    intent.putExtra("SelectUserNick", UserNick);
                                    startActivity(intent);
                                    return;
                                }
                            });

                            // An EndOffer of "0" means the offer has no end date. Any other string
                            // is shown as it is, after "Действует до: ". A finished offer always
                            // shows "Завершено", whatever EndOffer holds.
                            if (OfferStatus == 1) {
                                if (EndOffer.equals("0")) {
                                    OfferEndView.setText("Действует всегда");
                                } else {
                                    OfferEndView.setText("Действует до: " + EndOffer);
                                }
                                endDateBody.setBackgroundColor(Color.parseColor("#b1e2b1"));
                            } else {
                                OfferEndView.setText("Завершено");
                                endDateBody.setBackgroundColor(Color.parseColor("#efddda"));
                            }

                            // Rows are built only when CommNum is not zero and CommCont is not
                            // "0". In either empty case, CheckLoadComm is just set. CommNum is
                            // also used later to choose the wording of the disabled-comments
                            // notice.
                            if(CommNum == 0) {
                                CheckLoadComm = true;
                            }else{

                                if (CommCont.equals("0")) {
                                    CheckLoadComm = true;
                                } else {
                                    try {
                                        // CommCont is an object whose entries are keyed "Comm0",
                                        // "Comm1" and so on. Each value is itself a JSON string
                                        // that is parsed again. length() counts the entries.
                                        final JSONObject jsonComm = new JSONObject(CommCont);
                                        int resultsjson = jsonComm.length();
                                        // State from any earlier parse is cleared here, paging
                                        // goes back to page 1, and fresh 25-slot arrays are
                                        // created. A reload therefore never mixes old photo slots
                                        // with new rows.
                                        MaxselNumLoad = 0;
                                        selNumPostLoad = 0;
                                        ArrPostContLoad = null;
                                        ArrIDPost = null;
                                        ArrPostContLoad = new String[25];
                                        ArrIDPost = new int[25];
                                        CommPageNow = 1;
                                        //11 комментариев - значит есть еще, показываем 10
                                        if (resultsjson == 11) {
                                            // An eleventh entry means another page exists. With 11
                                            // entries, Comm0 to Comm10, resultsjson becomes 10, so
                                            // Comm0 to Comm9 are drawn and HaveMoreComments
                                            // becomes true. With 7 entries, all 7 are drawn and
                                            // the flag is not touched here.
                                            resultsjson = 10;
                                            HaveMoreComments = true;
                                        }

                                        // All rows go into one vertical menuPost, which is
                                        // attached to CommPlace only after the loop. A JSON error
                                        // midway therefore adds none of this page's rows.
                                        LinearLayout menuPost = new LinearLayout(FullOffer.this);
                                        menuPost.setOrientation(LinearLayout.VERTICAL);

                                        for (int i = 0; i < resultsjson; i++) {
                                            // Every entry must carry all the keys read below. One
                                            // missing key sends the whole comment block into the
                                            // catch that shows the system error toast.
                                            final JSONObject json1 = new JSONObject(jsonComm.getString("Comm" + i));
                                            final int CommIDResFin = json1.getInt("CommID");
                                            final String finalCommTextRes = json1.getString("CommText");
                                            final String SelectServiceNick = json1.getString("CommNick");
                                            final String SelectServiceName = json1.getString("CommName");
                                            final int SelectServiceID = json1.getInt("CommUserID");
                                            final String CommPhoto = json1.getString("CommPhoto");
                                            final String CommDate = json1.getString("CommDate");
                                            final int Editable1 = json1.getInt("Editable");

                                            // Each row is a grey InnerWri wrapped around a white
                                            // InnerWriWhite, which holds a photo column and a text
                                            // column. The 1dp margin set later on the white layer
                                            // lets the grey show through as a thin border.
                                            final ImageView UserPhotoIco1 = new ImageView(FullOffer.this);
                                            LinearLayout InnerWri = new LinearLayout(FullOffer.this);
                                            InnerWri.setBackgroundColor(Color.parseColor("#cad7e2"));
                                            InnerWri.setOrientation(LinearLayout.HORIZONTAL);

                                            LinearLayout InnerWriWhite = new LinearLayout(FullOffer.this);
                                            InnerWriWhite.setBackgroundColor(Color.parseColor("#ffffff"));
                                            InnerWriWhite.setOrientation(LinearLayout.HORIZONTAL);

                                            //Фото
                                            LinearLayout PhotoBlock = new LinearLayout(FullOffer.this);
                                            PhotoBlock.setBackgroundColor(Color.parseColor("#ffffff"));
                                            PhotoBlock.setOrientation(LinearLayout.VERTICAL);
                                            PhotoBlock.setGravity(Gravity.TOP);

                                            //Текст и имя
                                            LinearLayout NewInnerWriCom = new LinearLayout(FullOffer.this);
                                            NewInnerWriCom.setOrientation(LinearLayout.VERTICAL);

                                            final TextView UserNameView1 = new TextView(FullOffer.this);
                                            UserNameView1.setTextColor(Color.parseColor("#206fae"));
                                            UserNameView1.setTextSize(15);
                                            UserNameView1.setText(SelectServiceName);

                                            // The name and the photo both open the commenter's
                                            // profile. They use the row's own captured id and
                                            // nick, not the offer author's.
                                            UserNameView1.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                                    intent.putExtra("SelectUser", SelectServiceID);
                                                    intent.putExtra("SelectUserNick", SelectServiceNick);
                                                    startActivity(intent);
                                                    return;
                                                }
                                            });

                                            final TextView CommText1 = new TextView(FullOffer.this);
                                            CommText1.setTextSize(15);
                                            CommText1.setTextColor(Color.parseColor("#2e2e2e"));
                                            // The comment text is selectable, so the reader can
                                            // copy it.
                                            CommText1.setTextIsSelectable(true);
                                            CommText1.setText(finalCommTextRes);

                                            LinearLayout ActionsBlock = new LinearLayout(FullOffer.this);
                                            ActionsBlock.setOrientation(LinearLayout.HORIZONTAL);
                                            final TextView dateView = new TextView(FullOffer.this);
                                            dateView.setTextColor(Color.parseColor("#a2a2a2"));
                                            dateView.setTextSize(14);
                                            dateView.setText(CommDate);

                                            // The photo view's id is its slot index, so the first
                                            // row's photo has id 0, the second 1, and so on.
                                            // ArrIDPost records that id and ArrPostContLoad the
                                            // matching photo name or "0". For example, rows whose
                                            // photos are "" and "a.jpg" fill slots 0 and 1 with
                                            // "0" and "a.jpg".
                                            UserPhotoIco1.setId(selNumPostLoad);

                                            ArrIDPost[selNumPostLoad] = UserPhotoIco1.getId();
                                            if (CommPhoto.equals("")) {
                                                ArrPostContLoad[selNumPostLoad] = "0";
                                            } else {
                                                ArrPostContLoad[selNumPostLoad] = CommPhoto;
                                            }
                                            // The two counters always move together. After the
                                            // loop, MaxselNumLoad and selNumPostLoad both equal
                                            // the number of rows drawn.
                                            selNumPostLoad = selNumPostLoad + 1;
                                            MaxselNumLoad = MaxselNumLoad + 1;


                                            UserPhotoIco1.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(FullOffer.this, profile.class);
                                                    intent.putExtra("SelectUser", SelectServiceID);
                                                    intent.putExtra("SelectUserNick", SelectServiceNick);
                                                    startActivity(intent);
                                                    return;
                                                }
                                            });


                                            //Добавить иконку
                                            PhotoBlock.addView(UserPhotoIco1);

                                            //Вставка
                                            InnerWriWhite.addView(PhotoBlock);

                                            NewInnerWriCom.addView(UserNameView1);
                                            NewInnerWriCom.addView(CommText1);

                                            ActionsBlock.addView(dateView);

                                            // The four action views start as null and are created
                                            // only in the branch that needs them. The margin pass
                                            // after the layout code repeats the same conditions to
                                            // know which of them exist.
                                            TextView CommentEdit = null;
                                            TextView CommentDelete = null;
                                            TextView CommentRe = null;
                                            TextView CommentComplaint = null;

                                            //Если это мои комментарии - добавляем кнопку изменения
                                            if (MyUserID == SelectServiceID) {
                                                // A commenter sees edit and delete on their own
                                                // comment only when the server marks it Editable.
                                                // Otherwise their own row shows only the date. A
                                                // logged-out viewer has MyUserID 0, which matches
                                                // only a commenter id of 0, so they get the other
                                                // branch.
                                                if (Editable1 == 1) {
                                                    CommentEdit = new TextView(FullOffer.this);
                                                    CommentEdit.setTextColor(Color.parseColor("#206fae"));
                                                    CommentEdit.setTextSize(14);
                                                    CommentEdit.setText("Изменить");

                                                    CommentEdit.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            builder.setTitle("Изменить комментарий");

                                                            ScrollView scroll = new ScrollView(FullOffer.this);

                                                            LinearLayout dialogLayout = new LinearLayout(FullOffer.this);
                                                            dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                                            dialogLayout.setFocusable(true);
                                                            dialogLayout.setFocusableInTouchMode(true);


                                                            //Поле для изменения комментария
                                                            final EditText commformedit = new EditText(FullOffer.this);
                                                            // The edit field is single-line, unlike the offer
                                                            // and feedback texts, so a line break typed in the
                                                            // original comment is not kept as a separate line
                                                            // while editing.
                                                            commformedit.setSingleLine(true);
                                                            commformedit.setTextSize(15);
                                                            commformedit.setBackgroundResource(R.drawable.borderform);
                                                            int doppadd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                            commformedit.setPadding(doppadd, doppadd, doppadd, doppadd);
                                                            commformedit.setHint("Текст комментария..");
                                                            commformedit.setText(finalCommTextRes);

                                                            // EditCommTextVal is filled with the current text as
                                                            // soon as the dialog opens, so it holds the old text
                                                            // even if the dialog is then cancelled.
                                                            EditCommTextVal = finalCommTextRes;

                                                            dialogLayout.addView(commformedit);
                                                            scroll.addView(dialogLayout);
                                                            builder.setView(scroll);

                                                            //Установка отступов
                                                            ViewGroup.MarginLayoutParams mlpCont = (ViewGroup.MarginLayoutParams) commformedit.getLayoutParams();
                                                            int sidemarginEdit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                            int topmarginEdit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                            mlpCont.setMargins(sidemarginEdit, topmarginEdit, sidemarginEdit, 0);
                                                            commformedit.setLayoutParams(mlpCont);


                                                            //Положительный ответ
                                                            builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Saving needs at least 3 characters and an actual
                                                                    // change. An unchanged text closes the dialog
                                                                    // without a request. Only when both hold are the new
                                                                    // text, the comment id and CommPageType 2 stored for
                                                                    // SendComment.
                                                                    if (commformedit.getText().toString().length() < 3) {
                                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                                "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                                        toast.show();
                                                                    } else {
                                                                        if (!commformedit.getText().toString().equals(finalCommTextRes)) {
                                                                            EditCommTextVal = commformedit.getText().toString();
                                                                            SelCommIDforDo = CommIDResFin;
                                                                            CommPageType = 2;
                                                                            new SendComment().execute();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            });
                                                            builder.show();
                                                        }
                                                    });

                                                    CommentDelete = new TextView(FullOffer.this);
                                                    CommentDelete.setTextColor(Color.parseColor("#bc0f0f"));
                                                    CommentDelete.setTextSize(14);
                                                    CommentDelete.setText("Удалить");

                                                    CommentDelete.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            builder.setTitle("Удалить комментарий");
                                                            builder.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");

                                                            builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Confirming a delete stores the row's comment id
                                                                    // and CommPageType 3 before SendComment starts.
                                                                    // EditCommTextVal keeps whatever it last held.
                                                                    SelCommIDforDo = CommIDResFin;
                                                                    CommPageType = 3;
                                                                    new SendComment().execute();
                                                                }
                                                            });
                                                            builder.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            });
                                                            builder.show();
                                                        }
                                                    });

                                                    ActionsBlock.addView(CommentEdit);
                                                    ActionsBlock.addView(CommentDelete);
                                                }//Закрываем условие, что имеется возможность изменения статуса редактирование
                                            } else {
                                                //Если это чужой коммент
                                                // Добавляем возможность отвечать, если он включен
                                                if ((MyUserID > 0) && (ResComm == 1)) {

                                                    // Other people's comments get a reply link only for
                                                    // a logged-in viewer on an offer that still accepts
                                                    // comments. The complaint link below is added for
                                                    // everyone, logged in or not.
                                                    CommentRe = new TextView(FullOffer.this);
                                                    CommentRe.setTextColor(Color.parseColor("#206fae"));
                                                    CommentRe.setTextSize(14);
                                                    CommentRe.setText("Ответить");

                                                    CommentRe.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // SelectCommID is set to the commenter's user id,
                                                            // not to the comment id. The input is prefilled with
                                                            // the commenter's name and ", ". The page then
                                                            // scrolls to the bottom, the field takes focus, and
                                                            // the soft keyboard is asked to show for it.
                                                            SelectCommID = SelectServiceID;
                                                            FormForComment.setText(SelectServiceName + ", ");
                                                            ScrollFullOffer.fullScroll(View.FOCUS_DOWN);
                                                            FormForComment.requestFocus(0);
                                                            InputMethodManager imgr1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imgr1.showSoftInput(FormForComment, 0);
                                                        }
                                                    });

                                                    ActionsBlock.addView(CommentRe);
                                                }

                                                // The complaint link is red, matching the delete
                                                // link on one's own comments.
                                                CommentComplaint = new TextView(FullOffer.this);
                                                CommentComplaint.setTextColor(Color.parseColor("#bc0f0f"));
                                                CommentComplaint.setTextSize(14);
                                                CommentComplaint.setText("Жалоба");

                                                CommentComplaint.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The complaint opens whichever app handles
                                                        // ACTION_SEND, with a fixed recipient and a ready
                                                        // subject. The subject carries the comment id, so
                                                        // comment 42 gives "Жалоба на комментарий #42". This
                                                        // screen sends nothing by itself.
                                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                                        intent.setType("plain/text");
                                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #"+ Integer.toString(CommIDResFin));
                                                        intent.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                                                        startActivity(intent);
                                                    }
                                                });

                                                ActionsBlock.addView(CommentComplaint);
                                            }

                                            NewInnerWriCom.addView(ActionsBlock);

                                            InnerWriWhite.addView(NewInnerWriCom);
                                            InnerWri.addView(InnerWriWhite);

                                            menuPost.addView(InnerWri);

                                            //Отступы
                                            ViewGroup.LayoutParams lp1 = InnerWri.getLayoutParams();
                                            // Sizes and margins are set after each view has been
                                            // attached to its parent, because the params exist
                                            // only then. Each row sits 5dp below the one before
                                            // it.
                                            lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            InnerWri.setLayoutParams(lp1);
                                            ViewGroup.MarginLayoutParams mlpPost = (ViewGroup.MarginLayoutParams) InnerWri.getLayoutParams();
                                            int topmarginPost = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                            mlpPost.setMargins(0, topmarginPost, 0, 0);
                                            InnerWri.setLayoutParams(mlpPost);

                                            //Устанавливаем размеры
                                            ViewGroup.LayoutParams lp12 = InnerWriWhite.getLayoutParams();
                                            lp12.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            InnerWriWhite.setLayoutParams(lp12);

                                            //Отступы
                                            ViewGroup.MarginLayoutParams mlpPost2 = (ViewGroup.MarginLayoutParams) InnerWriWhite.getLayoutParams();
                                            // The 1dp margin on the white layer is what exposes
                                            // the grey background of InnerWri on all four sides.
                                            int onemargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                            mlpPost2.setMargins(onemargin, onemargin, onemargin, onemargin);
                                            InnerWriWhite.setLayoutParams(mlpPost2);

                                            // The photo column is a 65dp square with 7dp above and
                                            // below it. It holds a 60dp square image set 7dp in
                                            // from the left.
                                            ViewGroup.LayoutParams lp13 = PhotoBlock.getLayoutParams();
                                            lp13.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                            lp13.height = lp13.width;
                                            PhotoBlock.setLayoutParams(lp13);

                                            ViewGroup.MarginLayoutParams mlpCont2 = (ViewGroup.MarginLayoutParams) PhotoBlock.getLayoutParams();
                                            int topmarginPost2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                            mlpCont2.setMargins(0, topmarginPost2, 0, topmarginPost2);
                                            PhotoBlock.setLayoutParams(mlpCont2);

                                            //Размеры
                                            ViewGroup.LayoutParams lp3 = UserPhotoIco1.getLayoutParams();
                                            lp3.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                            lp3.height = lp3.width;
                                            UserPhotoIco1.setLayoutParams(lp3);

                                            //Размеры image
                                            mlpCont2 = (ViewGroup.MarginLayoutParams) UserPhotoIco1.getLayoutParams();
                                            mlpCont2.setMargins(topmarginPost2, 0, 0, 0);
                                            UserPhotoIco1.setLayoutParams(mlpCont2);

                                            //Кусок вида
                                            ViewGroup.LayoutParams lp121 = NewInnerWriCom.getLayoutParams();
                                            lp121.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            NewInnerWriCom.setLayoutParams(lp121);

                                            ViewGroup.MarginLayoutParams mlpCont11 = (ViewGroup.MarginLayoutParams) UserNameView1.getLayoutParams();
                                            int leftmarginPost = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            mlpCont11.setMargins(leftmarginPost, topmarginPost2, leftmarginPost, 0);
                                            UserNameView1.setLayoutParams(mlpCont11);

                                            mlpCont11 = (ViewGroup.MarginLayoutParams) CommText1.getLayoutParams();
                                            int leftmarginPost2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            // The text and the action line each sit half the 8dp
                                            // side spacing below the element above them. At a
                                            // density of 2.0 that means 16 px on the sides and 8
                                            // px on top, and the action line also gets 16 px
                                            // below.
                                            mlpCont11.setMargins(leftmarginPost2, leftmarginPost2 / 2, leftmarginPost2, 0);
                                            CommText1.setLayoutParams(mlpCont11);


                                            mlpCont11 = (ViewGroup.MarginLayoutParams) ActionsBlock.getLayoutParams();
                                            mlpCont11.setMargins(leftmarginPost2, leftmarginPost2 / 2, leftmarginPost2, leftmarginPost2);
                                            ActionsBlock.setLayoutParams(mlpCont11);


                                            // This pass must test exactly the conditions used when
                                            // the action views were created, and MyUserID and
                                            // ResComm must not change in between. If the two ever
                                            // differ, getLayoutParams is called on a view that is
                                            // still null.
                                            if (MyUserID == SelectServiceID) {
                                                if (Editable1 == 1) {
                                                    //Дополнительные элементы
                                                    ViewGroup.MarginLayoutParams mlpCont3 = (ViewGroup.MarginLayoutParams) CommentEdit.getLayoutParams();
                                                    // Action links are spaced at twice the 5dp row gap,
                                                    // so each one sits 10dp after the item before it.
                                                    int leftmarginPost3 = topmarginPost * 2;
                                                    mlpCont3.setMargins(leftmarginPost3, 0, 0, 0);
                                                    CommentEdit.setLayoutParams(mlpCont3);

                                                    //Дополнительные элементы
                                                    mlpCont3 = (ViewGroup.MarginLayoutParams) CommentDelete.getLayoutParams();
                                                    mlpCont3.setMargins(leftmarginPost3, 0, 0, 0);
                                                    CommentDelete.setLayoutParams(mlpCont3);
                                                }
                                            } else {
                                                if ((MyUserID > 0) && (ResComm == 1)) {
                                                    //Дополнительные элементы
                                                    ViewGroup.MarginLayoutParams mlpCont3 = (ViewGroup.MarginLayoutParams) CommentRe.getLayoutParams();
                                                    mlpCont3.setMargins(topmarginPost * 2, 0, 0, 0);
                                                    CommentRe.setLayoutParams(mlpCont3);
                                                }

                                                ViewGroup.MarginLayoutParams mlpCont3 = (ViewGroup.MarginLayoutParams) CommentComplaint.getLayoutParams();
                                                mlpCont3.setMargins(topmarginPost * 2, 0, 0, 0);
                                                CommentComplaint.setLayoutParams(mlpCont3);
                                            }

                                        }

                                        // CheckLoadComm is set and the rows are attached before
                                        // message 0 is sent to myHandler. Whatever handles that
                                        // message finds the arrays filled and the views in place.
                                        CheckLoadComm = true;
                                        CommPlace.addView(menuPost);
                                        myHandler.sendEmptyMessage(0);
                                    }catch (JSONException e) {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                "Ошибка системы!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }

                                }


                            }
                            //Если комментирование отключено
                            if(ResComm == 0) {
                                // When ResComm is 0, the comment input row is removed and a grey,
                                // centred notice is added to FullOfferPage. CommNum 0 gives the
                                // "cannot be commented" wording, and any other count gives "can no
                                // longer be commented". Rows already drawn stay visible.
                                TextView textempty = new TextView(FullOffer.this);
                                if(CommNum == 0) {
                                    textempty.setText("Данное предложение нельзя комментировать.");
                                }else{
                                    textempty.setText("Данное предложение больше нельзя комментировать.");
                                }
                                textempty.setTextSize(14);
                                textempty.setTextColor(Color.parseColor("#8a8c8a"));
                                textempty.setGravity(Gravity.CENTER_HORIZONTAL);
                                FullOfferPage.addView(textempty);
                                // newcomment was made visible at the start of the method, so it
                                // has to be removed from FullOfferPage here to hide the input when
                                // comments are off.
                                FullOfferPage.removeView(newcomment);

                                // The notice gets 10dp above and below it. Its params are read
                                // only after it has been added to FullOfferPage.
                                ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) textempty.getLayoutParams();
                                int generalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                mlp2.setMargins(0, generalMargin, 0, generalMargin);
                                textempty.setLayoutParams(mlp2);

                            }else{
                                // Sending a comment requires a logged-in viewer; otherwise signin
                                // opens. A text shorter than 3 characters is refused; otherwise
                                // CommPageType 1 marks the request as a new comment. SelectCommID
                                // keeps whatever the last reply tap set, because this listener
                                // never resets it.
                                SendNewComm.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        if (MyUserID > 0) {
                                           if (FormForComment.getText().toString().length() < 3) {
                                                Toast toast1 = Toast.makeText(getApplicationContext(),
                                                        "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                toast1.show();
                                            } else {
                                                // CommPageType is the only field set here. The text
                                                // itself stays in FormForComment, so that field must
                                                // still hold the text when SendComment runs.
                                                CommPageType = 1;
                                                new SendComment().execute();
                                            }
                                        }else{
                                            Intent intent = new Intent(FullOffer.this, signin.class);
                                            startActivity(intent);
                                        }

                                    }
                                });
                            }



                        }catch (JSONException e){}
                    }

                }
            }

        }

    }
}
