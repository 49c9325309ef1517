/*
 * Shows one order with its author, photos, status and first page of comments, and wires up every
 * action the current user may take on it. GetOrderInfo.onPostExecute parses the JSON text in
 * resultString and fills the layout views it looked up when the task object was built. It then
 * branches on who is viewing (MyUserID against OrderUserID and artist_id), on StatusOrder and on
 * GetFeedback to decide which links and labels appear. Actions pass no arguments: each click
 * handler first writes shared fields such as SendTypeReq, CommPageType, SelCommIDforDo, partype or
 * the NewOrder* values, and only then starts a fresh task (ReqEditOrder, SendComment, SelArtist,
 * SendNewFeedback, CloseOrder) that can read them. Those fields must therefore be set before
 * execute() is called, and they always hold the values from the latest click.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.smarteist.autoimageslider.IndicatorAnimations;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// Order screen: order details, photos, owner actions and the list of comments.
public class FullOrder extends AppCompatActivity {
    /**
     * Row holding the new-comment input and send button. It is made visible once the order has
     * parsed, and it is removed from FullOrderPage entirely when the order is no longer open, so
     * any code that touches it afterwards must not assume it is still attached.
     */
    LinearLayout newcomment;
    LinearLayout FullOrderPage;
    LinearLayout FullOrderCont;
    /**
     * Container for the comment list. The whole first page of comments is built off-screen in a
     * separate vertical LinearLayout and attached here with a single addView, so the list never
     * shows half-built.
     */
    LinearLayout CommPlace;
    /**
     * Used by the reply link, which scrolls this view to the bottom so the comment form below the
     * list comes into view before it takes focus.
     */
    ScrollView ScrollFullOrder;
    /**
     * Comment input. The reply link writes the replied-to name into it, and the send handler reads
     * its text and requires at least three characters.
     */
    EditText FormForComment;

    /**
     * Read only for the "UserType" key, with a default of 0. Both artist-side feedback branches
     * require a value above 1, so a missing key hides those links.
     */
    private SharedPreferences uInfo;
    /**
     * MyUserID is the signed-in user. The code treats a value of 0 or below as signed out: comment
     * sending and feedback then open the signin screen instead. OrderUserID is the order author
     * and is filled from the "user_id" key of the payload.
     */
    int MyUserID=0,OrderUserID=0;
    /**
     * Set to true only by the upload-image button, just before it starts the same edit request
     * that Save uses. The Save button never writes it, so its value comes from the last upload
     * click.
     */
    boolean NeedLoadPhoto=false;
    String UserNick;
    /**
     * Order state from the "status" key. The labels set later show 1 as an open order, 2 as one
     * with a chosen performer and 0 as a cancelled order. Almost every link on the screen is gated
     * on this value.
     */
    int StatusOrder=0;

    /**
     * Tells SendComment which operation to perform. The handlers here set 1 for a new comment, 2
     * for editing a comment and 3 for deleting one.
     */
    int CommPageType=0;
    /**
     * Comment id used by the next SendComment or SelArtist run. Choosing a performer also stores
     * the comment's CommID here, not the commenter's user id.
     */
    int SelCommIDforDo=0;
    /**
     * Set to the original text when the edit dialog opens, and overwritten with the new text only
     * when Save passes its checks.
     */
    String EditCommTextVal="";
    /**
     * Set when the server's comment block held 11 entries. Only 10 are drawn, and this flag
     * records that a further page exists.
     */
    boolean HaveMoreComments=false;

    /**
     * Page counter for comments. It is reset to 1 whenever the first page is rebuilt from the
     * order payload.
     */
    int CommPageNow = 1;

    /**
     * GetFeedback comes from the payload and decides which feedback links appear. The artist-side
     * branch treats 0 and 2 as "may leave feedback" and 1 and 3 as "already published". The
     * owner-side branches use 0 and 1 for "may leave" and 2 and 3 for "published".
     * FeedBacktoUserID and feedcontval are the target user and the spinner position (1 or 2) of a
     * pending feedback send.
     */
    int GetFeedback=0,FeedBacktoUserID=0,feedcontval=0;
    String FeedTextCont;
    /**
     * User id of the chosen performer, from the payload. Every branch that uses it also requires
     * it to be above 0, so 0 hides all performer and feedback links.
     */
    int artist_id=0;
    /**
     * The Arr* arrays hold per-comment avatar data recorded while the comment list is built. The
     * NewOrder* fields carry the edited order values into ReqEditOrder.
     */
    String ArrPostContLoad[],NewOrderName,NewOrderText,NewOrderPrice;
    int ArrIDPost[];
    /**
     * SendTypeReq is set to 3 for saving an order edit and to 5 for deleting a photo before a
     * ReqEditOrder runs. MaxselNumLoad and selNumPostLoad both count the avatar slots filled so
     * far.
     */
    int SendTypeReq=0,MaxselNumLoad=0,selNumPostLoad=0;
    int DelPhotoID=0;
    /**
     * NewOrderCity and NewOrderSpec are spinner positions. partype is set to 2 when the performer
     * rates the order author and to 3 when the author rates the performer.
     */
    int NewOrderCity,NewOrderSpec,partype=0;
    /**
     * Items for the city spinner in the edit dialog. The spinner position doubles as the city
     * number: order_city is used directly as a selection index, and the selected position is saved
     * as NewOrderCity. Position 0 therefore counts as "no city". The list must be filled before
     * the edit dialog opens.
     */
    List<String> CityNames;
    /**
     * Photo file names and ids for the order, in matching slots. Five slots is also the cap
     * enforced by the upload button. numPhotos counts the filled slots.
     */
    String ArrOrderPhotoCont[]=new String[5];
    int ArrPhotoID[]=new int[5];
    int numPhotos=0;
    /**
     * Set to true once the comment block has been handled, whether it held comments or not.
     */
    Boolean CheckLoadComm=false;
    /**
     * Handle to the open order-edit dialog. The photo delete and upload buttons inside it use this
     * handle to close it before sending their request.
     */
    AlertDialog alertShowphotolist;
    /**
     * Set by the reply link to the user id of the commenter being answered.
     */
    int SelectCommID=0;

    /**
     * Every field initializer below runs when "new GetOrderInfo()" is evaluated. The views are
     * therefore looked up once, at that moment: the activity's content view must already be set,
     * and the task must be created on the UI thread. The progress bar is a new instance created
     * together with the task.
     */
    class GetOrderInfo extends AsyncTask<Void, Void, Void> {
        String resultString=null;
        ProgressBar LoadProgress = new ProgressBar(FullOrder.this);
        TextView OrderDateView = (TextView)findViewById(R.id.OrderDate);
        TextView OrderNameView = (TextView)findViewById(R.id.OrderName);
        TextView OrderTextView = (TextView)findViewById(R.id.OrderText);
        ImageView UserPhotoIcoView = (ImageView)findViewById(R.id.UserPhotoIco);
        TextView UserNameView = (TextView)findViewById(R.id.UserNameView);
        TextView PriceText=(TextView)findViewById(R.id.PriceText);
        TextView SpecText=(TextView)findViewById(R.id.SpecText);
        TextView CityText=(TextView)findViewById(R.id.CityText);
        LinearLayout endDateBody = (LinearLayout)findViewById(R.id.endDateBody);
        TextView OrderEndView = (TextView)findViewById(R.id.OrderEnd);
        LinearLayout SettingOrder = (LinearLayout)findViewById(R.id.SettingOrder);
        LinearLayout SettOrderLinks = (LinearLayout)findViewById(R.id.SettOrderLinks);
        TextView EditOrder = (TextView)findViewById(R.id.EditOrder);
        TextView CloseOrder = (TextView)findViewById(R.id.CloseOrder);
        ImageView SendNewComm = (ImageView) findViewById(R.id.SendNewComm);
        LinearLayout FullOrderContInfo = (LinearLayout)findViewById(R.id.FullOrderContInfo);
        LinearLayout OrderPhotos = (LinearLayout)findViewById(R.id.OrderPhotos);


        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        /**
         * Runs on the UI thread after the background step, which is why it can change views
         * directly. A result of "0" shows a system error toast and "1" shows a blocked-account
         * toast. Any other text is parsed as the order JSON.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null result leaves the screen exactly as it was. Nothing is shown or hidden.
            if(resultString!=null){
                if(resultString.equals("0")){
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                }else if(resultString.equals("1")){
                    Toast.makeText(getApplicationContext(), "Мастер или сервис был заблокирован!", Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        // Content and comment row are revealed before parsing, so they stay
                        // visible even if a later key turns out to be missing.
                        FullOrderPage.removeView(LoadProgress);
                        FullOrderCont.setVisibility(View.VISIBLE);
                        newcomment.setVisibility(View.VISIBLE);
                        // Every getInt and getString below throws JSONException when its key is
                        // missing or has the wrong type. Control then jumps to the empty outer
                        // catch, and views already changed keep their new state.
                        final JSONObject jsonData = new JSONObject(resultString);

                        // The values are discarded, but the calls still throw if either key is
                        // absent or not a number, so they act as presence checks on the payload.
                        jsonData.getInt("order_id");
                        jsonData.getInt("user_type");
                        artist_id=jsonData.getInt("artist_id");
                        // Read before any branch so that both the settings links and the
                        // per-comment labels can compare it.
                        GetFeedback=jsonData.getInt("GetFeedback");

                        OrderUserID=jsonData.getInt("user_id");
                        // Copied into a final local because the rating-screen click handler below
                        // captures it.
                        final String FinUserNick=jsonData.getString("user_nick");

                        final String userName=jsonData.getString("user_name");
                        final String userPhoto=jsonData.getString("user_photo");

                        final String order_name=jsonData.getString("order_name");
                        final String order_text=jsonData.getString("order_text");
                        final int order_city=jsonData.getInt("order_city");
                        final String order_city_name =jsonData.getString("order_city_name");
                        final int order_spec=jsonData.getInt("order_spec");
                        // Comment count. A value of 0 skips comment parsing even when CommCont
                        // holds data.
                        final int CommNumRes=jsonData.getInt("comm_num");
                        StatusOrder=jsonData.getInt("status");

                        final String final_date=jsonData.getString("order_date");

                        final String order_price=jsonData.getString("order_price");

                        // 1 lets the author open the edit dialog. Any other value removes the edit
                        // link.
                        final int Editable=jsonData.getInt("Editable");

                        // A nested JSON object sent as a string, or the literal "0" when there are
                        // no comments.
                        final String CommCont=jsonData.getString("CommCont");

                        // Copied into a field because the two profile click handlers read UserNick
                        // when they run, not when they are created.
                        UserNick=FinUserNick;

                        // "0" means the order has no photos. Otherwise the value is a JSON object
                        // whose keys run Photo0, Photo1, and so on, and each value is itself a
                        // JSON string holding PhotoCont and PhotoID.
                        String OrderPhoto=jsonData.getString("OrderPhoto");
                        if(!OrderPhoto.equals("0")){
                            final JSONObject jsonOrderPhoto = new JSONObject(OrderPhoto);
                            // Keys are built from the loop index, so they must be numbered without
                            // gaps. Example: an object of length 2 reads Photo0 and Photo1 into
                            // slots 0 and 1 and raises numPhotos by 2. The index must stay below 5
                            // because of the slot count. numPhotos is a field and is added to, not
                            // reset, by this loop.
                            for (int i = 0; i < jsonOrderPhoto.length(); i++){
                                JSONObject elemPhoto=new JSONObject(jsonOrderPhoto.getString("Photo"+i));
                                ArrOrderPhotoCont[i]=elemPhoto.getString("PhotoCont");
                                ArrPhotoID[i]=elemPhoto.getInt("PhotoID");
                                numPhotos++;
                            }
                        }

                        OrderDateView.setText(final_date);

                        OrderNameView.setText(order_name);
                        OrderTextView.setText(order_text);

                        // With photos, a slider shows them and the order text gets a top margin.
                        // Without photos, the slider area is taken out of the layout.
                        if(numPhotos>0){

                            // Arrays are sized to exactly numPhotos so the slider sees only filled
                            // slots, never the empty trailing entries of the five-slot arrays.
                            String PhotosInfo[]=new String[numPhotos];
                            int PhotosIDs[]=new int[numPhotos];
                            for (int i = 0; i < numPhotos; i++){
                                // Full image URL is the server base plus "photos/" plus the stored
                                // file name. Example: the name "a.jpg" becomes linkServer followed
                                // by "photos/a.jpg".
                                PhotosInfo[i]=SettingsController.linkServer+"photos/"+ArrOrderPhotoCont[i];
                                PhotosIDs[i]=ArrPhotoID[i];
                            }

                            SliderAdapter adapter = new SliderAdapter(FullOrder.this);
                            // Links and IDs are parallel: entry i of each describes the same
                            // photo.
                            adapter.Links=PhotosInfo;
                            adapter.IDs=PhotosIDs;

                            SliderView sliderView = findViewById(R.id.slider);
                            sliderView.setSliderAdapter(adapter);
                            sliderView.startAutoCycle();
                            sliderView.setIndicatorAnimation(IndicatorAnimations.WORM);
                            sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                            OrderPhotos.setVisibility(View.VISIBLE);

                            // dp values are turned into pixels at the device density and truncated
                            // by the int cast. Example at density 2.0: 13dp becomes 26px of top
                            // margin and 10dp becomes 20px on each side.
                            ViewGroup.MarginLayoutParams OrderTextViewParams = (ViewGroup.MarginLayoutParams) OrderTextView.getLayoutParams();
                            int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
                            int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            OrderTextViewParams.setMargins(ValMarginDop2, ValMarginDop, ValMarginDop2, 0);
                            OrderTextView.setLayoutParams(OrderTextViewParams);
                        }else{
                            // The photo area is removed from its parent rather than hidden. Once
                            // removed it takes no space, and the text then needs no top margin
                            // because there is no slider above it.
                            OrderPhotos.setVisibility(View.VISIBLE);
                            FullOrderContInfo.removeView(OrderPhotos);

                            ViewGroup.MarginLayoutParams OrderTextViewParams = (ViewGroup.MarginLayoutParams) OrderTextView.getLayoutParams();
                            int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            OrderTextViewParams.setMargins(ValMarginDop2, 0, ValMarginDop2, 0);
                            OrderTextView.setLayoutParams(OrderTextViewParams);
                        }


                        // Category numbers map to the same labels, in the same order, as the edit
                        // dialog's category spinner, so a spinner position equals a category
                        // number. Any other value leaves the layout's own text in place.
                        if(order_spec==1){
                            SpecText.setText("Бытовая техника и электроника");
                        }else if(order_spec==2){
                            SpecText.setText("Сантехника");
                        }else if(order_spec==3){
                            SpecText.setText("Транспорт");
                        }
                        // "0" is the no-budget marker. Any other string is shown as-is with a
                        // currency suffix, so the server's formatting is displayed unchanged.
                        if(order_price.equals("0")){
                            PriceText.setText("Бюджет не указан.");
                        }else{
                            PriceText.setText(order_price+" руб. (условный)");
                        }

                        CityText.setText(order_city_name);

                        // An empty photo name shows the default picture straight away. Otherwise
                        // Picasso shows that same picture while the remote image loads, and it is
                        // also the only picture you see if the load never completes.
                        if(!userPhoto.equals("")){
                            Picasso.get().load(SettingsController.linkServer + "photos/" + userPhoto).placeholder(R.drawable.nophotosmall).into(UserPhotoIcoView);
                        }else{
                            UserPhotoIcoView.setImageResource(R.drawable.nophotosmall);
                        }

                        // Splits viewers into non-authors, who can at most leave or view feedback,
                        // and the author, who can edit and close an open order.
                        if(OrderUserID!=MyUserID){
                            // A non-author sees the settings links only once a performer has been
                            // chosen. In every other state the whole settings block is hidden.
                            if(StatusOrder==2){

                                // Four checks must all pass: the viewer is the chosen performer,
                                // the ids are real (above 0), this side's feedback is not yet sent
                                // (0 or 2), and the stored account type is above 1.
                                if(MyUserID==artist_id && MyUserID>0 && artist_id>0 && (GetFeedback==0 || GetFeedback==2) && uInfo.getInt("UserType", 0)>1){
                                    // Without the edit link, CloseOrder is the only link left, and
                                    // it is reused below as the feedback button, with new text,
                                    // color and click handler.
                                    SettOrderLinks.removeView(EditOrder);
                                    CloseOrder.setText("Оставить отзыв");
                                    CloseOrder.setTextColor(Color.parseColor("#206fae"));
                                    CloseOrder.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Connectivity is checked when the link is tapped,
                                            // before the dialog opens, so nothing is built while
                                            // offline.
                                            if(!isOnline()){
                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                            }else{
                                                if (MyUserID > 0) {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                    dialog.setTitle("Новый отзыв");

                                                    // The dialog body is built in code as a scroll view
                                                    // around one vertical layout: a label, a multi-line
                                                    // text box, a label and a spinner, added in that
                                                    // order.
                                                    ScrollView scrollView = new ScrollView(FullOrder.this);

                                                    LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                                    myLayout.setOrientation(LinearLayout.VERTICAL);
                                                    myLayout.setFocusable(true);
                                                    myLayout.setFocusableInTouchMode(true);

                                                    TextView OffersTextText = new TextView(FullOrder.this);
                                                    OffersTextText.setTextColor(Color.parseColor("#95a8ac"));
                                                    OffersTextText.setTextSize(14);
                                                    OffersTextText.setGravity(Gravity.LEFT);
                                                    OffersTextText.setText("Текст отзыва:");

                                                    final EditText OffersText = new EditText(FullOrder.this);
                                                    // The multi-line text class, together with
                                                    // IME_FLAG_NO_ENTER_ACTION, makes the keyboard's
                                                    // Enter key insert a newline instead of triggering
                                                    // an action.
                                                    OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                    OffersText.setSingleLine(false);
                                                    OffersText.setTextSize(14);
                                                    OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                    OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                    OffersText.setHint("Текст отзыва..");
                                                    OffersText.setBackgroundResource(R.drawable.borderform);
                                                    int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                    OffersText.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);

                                                    TextView typeFeed = new TextView(FullOrder.this);
                                                    typeFeed.setTextColor(Color.parseColor("#95a8ac"));
                                                    typeFeed.setTextSize(14);
                                                    typeFeed.setGravity(Gravity.LEFT);
                                                    typeFeed.setText("Вид отзыва:");

                                                    Spinner SpinTypeFeed = new Spinner(FullOrder.this);
                                                    SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);

                                                    // Position 0 is a placeholder that Send rejects, so
                                                    // only 1 ("good") or 2 ("bad") ever reach
                                                    // feedcontval.
                                                    List<String> listData = new ArrayList<>();
                                                    listData.add("Вид отзыва");
                                                    listData.add("Хороший");
                                                    listData.add("Плохой");
                                                    ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, listData);
                                                    adapterSelect.setDropDownViewResource(R.layout.spinneropen);
                                                    SpinTypeFeed.setAdapter(adapterSelect);

                                                    myLayout.addView(OffersTextText);
                                                    myLayout.addView(OffersText);
                                                    myLayout.addView(typeFeed);
                                                    myLayout.addView(SpinTypeFeed);

                                                    scrollView.addView(myLayout);
                                                    dialog.setView(scrollView);

                                                    // Margins are set only after each view has been
                                                    // added. A view built in code has no layout params
                                                    // until it is added to a parent, so getLayoutParams
                                                    // would return null before addView and the cast
                                                    // would fail. Note that ValMarginDop5 holds 10dp
                                                    // while ValMarginDop10 holds 5dp.
                                                    ViewGroup.MarginLayoutParams FeedbackThemelParams = (ViewGroup.MarginLayoutParams) OffersTextText.getLayoutParams();
                                                    int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                    int ValMarginDop15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                    FeedbackThemelParams.setMargins(ValMarginDop15, ValMarginDop, ValMarginDop15, 0);
                                                    OffersTextText.setLayoutParams(FeedbackThemelParams);

                                                    ViewGroup.MarginLayoutParams FeedbackTextParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                    FeedbackTextParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                    OffersText.setLayoutParams(FeedbackTextParams);

                                                    ViewGroup.MarginLayoutParams FeedbackThemelParams2 = (ViewGroup.MarginLayoutParams) typeFeed.getLayoutParams();
                                                    FeedbackThemelParams2.setMargins(ValMarginDop15, ValMarginDop5, ValMarginDop15, 0);
                                                    typeFeed.setLayoutParams(FeedbackThemelParams2);

                                                    ViewGroup.MarginLayoutParams FeedbackTextParams2 = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                    FeedbackTextParams2.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                    SpinTypeFeed.setLayoutParams(FeedbackTextParams2);

                                                    dialog.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Text must be at least 10 characters and a feedback
                                                            // kind must be picked. Because the builder-made
                                                            // button closes the dialog either way, a rejected
                                                            // entry has to be typed again.
                                                            if (OffersText.getText().toString().length() < 10) {
                                                                Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                            } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                                Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                // The three fields below are written before
                                                                // execute() so the new SendNewFeedback run sees this
                                                                // feedback. The target here is the order author.
                                                                partype=2;

                                                                FeedBacktoUserID=OrderUserID;
                                                                feedcontval=SpinTypeFeed.getSelectedItemPosition();
                                                                FeedTextCont = OffersText.getText().toString();

                                                                // A new task object is created on every send,
                                                                // because an AsyncTask instance can only be executed
                                                                // once.
                                                                SendNewFeedback actionUser = new SendNewFeedback();
                                                                actionUser.execute();
                                                            }

                                                        }
                                                    });
                                                    dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                        }
                                                    });
                                                    dialog.show();
                                                } else {
                                                    Intent intent = new Intent(FullOrder.this, signin.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }else if(MyUserID==artist_id && MyUserID>0 && artist_id>0 && (GetFeedback==1 || GetFeedback==3) && uInfo.getInt("UserType", 0)>1){
                                    // This side's feedback is already sent (1 or 3). The link now
                                    // opens the rating screen for the order author instead of a
                                    // dialog.
                                    SettOrderLinks.removeView(EditOrder);
                                    CloseOrder.setText("Ваш отзыв опубликован");
                                    CloseOrder.setTextColor(Color.parseColor("#249524"));
                                    CloseOrder.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(FullOrder.this, rating.class);
                                            intent.putExtra("SelectUser",OrderUserID);
                                            intent.putExtra("SelectUserNick",FinUserNick);
                                            startActivity(intent);
                                        }
                                    });
                                }else{
                                    // Any other non-author in state 2, such as a visitor or a
                                    // performer who was not chosen, sees no settings block.
                                    SettingOrder.setVisibility(View.GONE);
                                }
                            }else{
                                SettingOrder.setVisibility(View.GONE);
                            }
                        }else{
                            // The author gets edit and close links only while the order is open.
                            // Otherwise the settings block is hidden.
                            if(StatusOrder==1){
                                if(Editable==1){
                                    // The edit dialog is rebuilt from scratch on every tap, so its
                                    // fields always start from the values captured when this order
                                    // payload was parsed.
                                    EditOrder.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Изменить заказ");

                                            ScrollView scrollView = new ScrollView(FullOrder.this);

                                            LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                            myLayout.setOrientation(LinearLayout.VERTICAL);
                                            myLayout.setFocusable(true);
                                            myLayout.setFocusableInTouchMode(true);

                                            TextView NameTextText = new TextView(FullOrder.this);
                                            NameTextText.setTextColor(Color.parseColor("#95a8ac"));
                                            NameTextText.setTextSize(14);
                                            NameTextText.setGravity(Gravity.LEFT);
                                            NameTextText.setText("Название заказа:");

                                            final EditText OffersName = new EditText(FullOrder.this);
                                            OffersName.setSingleLine(true);
                                            OffersName.setHint("Название..");
                                            OffersName.setBackgroundResource(R.drawable.borderform);
                                            int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            OffersName.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                            OffersName.setTextSize(15);
                                            // Prefilled from the locals captured at parse time,
                                            // not from the NewOrder* fields, so text entered in a
                                            // previous dialog is not carried over.
                                            OffersName.setText(order_name);

                                            TextView OffersTextText = new TextView(FullOrder.this);
                                            OffersTextText.setTextColor(Color.parseColor("#95a8ac"));
                                            OffersTextText.setTextSize(14);
                                            OffersTextText.setGravity(Gravity.LEFT);
                                            OffersTextText.setText("Текст заказа:");

                                            final EditText OffersText = new EditText(FullOrder.this);
                                            OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                            OffersText.setSingleLine(false);
                                            OffersText.setTextSize(15);
                                            OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                            OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                            OffersText.setHint("Текст..");
                                            OffersText.setBackgroundResource(R.drawable.borderform);
                                            OffersText.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                            OffersText.setText(order_text);

                                            TextView city = new TextView(FullOrder.this);
                                            city.setTextColor(Color.parseColor("#95a8ac"));
                                            city.setTextSize(14);
                                            city.setGravity(Gravity.LEFT);
                                            city.setText("Местоположение:");

                                            final Spinner spinCity=new Spinner(FullOrder.this);
                                            spinCity.setBackgroundResource(R.drawable.borderspinner);
                                            // Uses CityNames as it is when the tap happens. The
                                            // spinner position is taken as the city number both
                                            // when selecting and when saving.
                                            ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, CityNames);
                                            adapterCity.setDropDownViewResource(R.layout.spinneropen);
                                            spinCity.setAdapter(adapterCity);
                                            // A city number of 0 leaves the placeholder at
                                            // position 0 selected, which the Save checks then
                                            // reject.
                                            if(order_city>0){
                                                spinCity.setSelection(order_city);
                                            }

                                            TextView Categor = new TextView(FullOrder.this);
                                            Categor.setTextColor(Color.parseColor("#95a8ac"));
                                            Categor.setTextSize(14);
                                            Categor.setGravity(Gravity.LEFT);
                                            Categor.setText("Категория:");

                                            final Spinner OffersSpecSpin = new Spinner(FullOrder.this);
                                            OffersSpecSpin.setBackgroundResource(R.drawable.borderspinner);

                                            List<String> listData = new ArrayList<>();
                                            listData.add("Категория");
                                            listData.add("Бытовая техника и электроника");
                                            listData.add("Сантехника");
                                            listData.add("Транспорт");

                                            ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, listData);
                                            adapterSelect.setDropDownViewResource(R.layout.spinneropen);
                                            OffersSpecSpin.setAdapter(adapterSelect);
                                            // A category number of 0 leaves the placeholder
                                            // selected. Save does not check the category, so
                                            // position 0 can still be sent as NewOrderSpec.
                                            if(order_spec>0){
                                                OffersSpecSpin.setSelection(order_spec);
                                            }

                                            TextView Budzet = new TextView(FullOrder.this);
                                            Budzet.setTextColor(Color.parseColor("#95a8ac"));
                                            Budzet.setTextSize(14);
                                            Budzet.setGravity(Gravity.LEFT);
                                            Budzet.setText("Бюджет: (условный)");

                                            final EditText OrderPrice = new EditText(FullOrder.this);
                                            OrderPrice.setSingleLine(true);
                                            OrderPrice.setBackgroundResource(R.drawable.borderform);
                                            OrderPrice.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                            OrderPrice.setTextSize(15);
                                            // The raw price string is placed in the field, so an
                                            // order without a budget shows "0" here.
                                            OrderPrice.setText(order_price);

                                            myLayout.addView(NameTextText);
                                            myLayout.addView(OffersName);
                                            myLayout.addView(OffersTextText);
                                            myLayout.addView(OffersText);
                                            myLayout.addView(city);
                                            myLayout.addView(spinCity);
                                            myLayout.addView(Categor);
                                            myLayout.addView(OffersSpecSpin);
                                            myLayout.addView(Budzet);
                                            myLayout.addView(OrderPrice);

                                            // Margin sizes for this dialog: ValMarginDop15 is
                                            // 15dp, ValMarginDop10 is 5dp and ValMarginDop5 is
                                            // 10dp.
                                            int ValMarginDop15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                            int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                            int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                                            // Created on every tap, but added to the dialog only
                                            // when there is room for another photo. Its click
                                            // handler is attached after the dialog is shown.
                                            Button SelectPhoto = new Button(FullOrder.this);

                                            // Each existing photo gets its own row, placed below
                                            // the price field, with a thumbnail and a delete link.
                                            if(numPhotos>0){
                                                for (int i = 0; i<numPhotos; i++){
                                                    LinearLayout myPhotoslayout = new LinearLayout(FullOrder.this);
                                                    myPhotoslayout.setOrientation(LinearLayout.HORIZONTAL);
                                                    myPhotoslayout.setGravity(Gravity.CENTER_VERTICAL);
                                                    ImageView PhotoInfoCol = new ImageView(FullOrder.this);
                                                    PhotoInfoCol.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    Picasso.get().load(SettingsController.linkServer + "photos/" + ArrOrderPhotoCont[i]).placeholder(R.drawable.nophotosmall).into(PhotoInfoCol);
                                                    TextView PhotoInfoCol2 = new TextView(FullOrder.this);
                                                    PhotoInfoCol2.setTextColor(Color.parseColor("#206fae"));
                                                    PhotoInfoCol2.setTextSize(14);
                                                    PhotoInfoCol2.setGravity(Gravity.CENTER_VERTICAL);
                                                    PhotoInfoCol2.setText("Удалить");
                                                    // Copy of the loop index, so the click handler
                                                    // deletes the photo this row was built for.
                                                    final int finI=i;
                                                    PhotoInfoCol2.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            if(!isOnline()){
                                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                            }else {
                                                                // alertShowphotolist is assigned from dialog.show()
                                                                // further down. This handler can only fire after the
                                                                // dialog is on screen, so the handle is set by the
                                                                // time it runs. The dialog closes before the request
                                                                // starts.
                                                                alertShowphotolist.dismiss();
                                                                // Selects photo deletion in ReqEditOrder and names
                                                                // the photo by its server id, taken from the slot
                                                                // matching this row.
                                                                SendTypeReq=5;
                                                                DelPhotoID=ArrPhotoID[finI];
                                                                ReqEditOrder ET=new ReqEditOrder();
                                                                ET.execute();
                                                            }
                                                        }
                                                    });
                                                    myPhotoslayout.addView(PhotoInfoCol);
                                                    myPhotoslayout.addView(PhotoInfoCol2);
                                                    myLayout.addView(myPhotoslayout);
                                                    // Row width and margins are set after addView, for
                                                    // the same layout-params reason as above. Each row
                                                    // spans the dialog width and has a 15dp top margin.
                                                    ViewGroup.LayoutParams lp2 = myPhotoslayout.getLayoutParams();
                                                    lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                    myPhotoslayout.setLayoutParams(lp2);
                                                    ViewGroup.MarginLayoutParams FullOrderBodyParams = (ViewGroup.MarginLayoutParams) myPhotoslayout.getLayoutParams();
                                                    FullOrderBodyParams.setMargins(0, ValMarginDop15, ValMarginDop5, 0);
                                                    myPhotoslayout.setLayoutParams(FullOrderBodyParams);

                                                    lp2 = PhotoInfoCol.getLayoutParams();
                                                    // The thumbnail is a fixed 40dp square,
                                                    // center-cropped so images with any aspect ratio
                                                    // fill it.
                                                    int ValPadDop40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                                                    lp2.width=ValPadDop40;
                                                    lp2.height=ValPadDop40;
                                                    PhotoInfoCol.setLayoutParams(lp2);
                                                    ViewGroup.MarginLayoutParams CommPostParams = (ViewGroup.MarginLayoutParams) PhotoInfoCol.getLayoutParams();
                                                    CommPostParams.setMargins(ValMarginDop5, 0, ValMarginDop5, 0);
                                                    PhotoInfoCol.setLayoutParams(CommPostParams);

                                                    CommPostParams = (ViewGroup.MarginLayoutParams) PhotoInfoCol2.getLayoutParams();
                                                    CommPostParams.setMargins(0, 0, 0, 0);
                                                    PhotoInfoCol2.setLayoutParams(CommPostParams);
                                                }
                                            }
                                            // The upload button appears only below five photos,
                                            // which matches the five slots kept for order photos.
                                            if(numPhotos<5){
                                                SelectPhoto.setText("Загрузить изображение");
                                                SelectPhoto.setTextColor(Color.parseColor("#ffffff"));
                                                SelectPhoto.setBackgroundColor(Color.parseColor("#448cc4"));
                                                SelectPhoto.setGravity(Gravity.CENTER);
                                                myLayout.addView(SelectPhoto);
                                                ViewGroup.MarginLayoutParams UploadParams = (ViewGroup.MarginLayoutParams) SelectPhoto.getLayoutParams();
                                                UploadParams.setMargins(ValMarginDop5, ValMarginDop15, ValMarginDop5, ValMarginDop15);
                                                SelectPhoto.setLayoutParams(UploadParams);
                                            }


                                            // The scroll view wraps the whole form, so a long
                                            // order text or many photo rows stay reachable on
                                            // small screens.
                                            scrollView.addView(myLayout);
                                            dialog.setView(scrollView);

                                            ViewGroup.MarginLayoutParams NameTextTextParams = (ViewGroup.MarginLayoutParams) NameTextText.getLayoutParams();
                                            NameTextTextParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            NameTextText.setLayoutParams(NameTextTextParams);

                                            ViewGroup.MarginLayoutParams OffersTextTextParams = (ViewGroup.MarginLayoutParams) OffersTextText.getLayoutParams();
                                            OffersTextTextParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            OffersTextText.setLayoutParams(OffersTextTextParams);

                                            ViewGroup.MarginLayoutParams cityParams = (ViewGroup.MarginLayoutParams) city.getLayoutParams();
                                            cityParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            city.setLayoutParams(cityParams);

                                            ViewGroup.MarginLayoutParams CategorParams = (ViewGroup.MarginLayoutParams) Categor.getLayoutParams();
                                            CategorParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            Categor.setLayoutParams(CategorParams);

                                            ViewGroup.MarginLayoutParams BudzetParams = (ViewGroup.MarginLayoutParams) Budzet.getLayoutParams();
                                            BudzetParams.setMargins(ValMarginDop15, ValMarginDop15, ValMarginDop15, 0);
                                            Budzet.setLayoutParams(BudzetParams);

                                            ViewGroup.MarginLayoutParams NameParams = (ViewGroup.MarginLayoutParams) OffersName.getLayoutParams();
                                            NameParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OffersName.setLayoutParams(NameParams);

                                            ViewGroup.MarginLayoutParams TextParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                            TextParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OffersText.setLayoutParams(TextParams);

                                            ViewGroup.MarginLayoutParams spinCityParams = (ViewGroup.MarginLayoutParams) spinCity.getLayoutParams();
                                            spinCityParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            spinCity.setLayoutParams(spinCityParams);

                                            ViewGroup.MarginLayoutParams SpinSpecParams = (ViewGroup.MarginLayoutParams) OffersSpecSpin.getLayoutParams();
                                            SpinSpecParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OffersSpecSpin.setLayoutParams(SpinSpecParams);

                                            ViewGroup.MarginLayoutParams priceParams = (ViewGroup.MarginLayoutParams) OrderPrice.getLayoutParams();
                                            priceParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                            OrderPrice.setLayoutParams(priceParams);

                                            // Save requires a name of at least 7 characters, a
                                            // text of at least 25 characters and a city other than
                                            // the placeholder. Category and price are not checked.
                                            // On a failed check the builder-made button still
                                            // closes the dialog.
                                            dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if(!isOnline()){
                                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        if (OffersName.getText().toString().length() < 7) {
                                                            Toast.makeText(getApplicationContext(), "Введено некорректное название!", Toast.LENGTH_SHORT).show();
                                                        } else if (OffersText.getText().toString().length() < 25) {
                                                            Toast.makeText(getApplicationContext(), "Слишком короткое описание!", Toast.LENGTH_SHORT).show();
                                                        } else if (spinCity.getSelectedItemPosition() == 0) {
                                                            Toast.makeText(getApplicationContext(), "Необходимо выбрать местоположение!", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // Form values are copied into fields before
                                                            // SendTypeReq is set and the task starts, because
                                                            // ReqEditOrder takes no arguments.
                                                            NewOrderName = OffersName.getText().toString();
                                                            NewOrderText = OffersText.getText().toString();

                                                            // Spinner positions are stored as the city and
                                                            // category numbers.
                                                            NewOrderCity = spinCity.getSelectedItemPosition();
                                                            NewOrderSpec = OffersSpecSpin.getSelectedItemPosition();
                                                            NewOrderPrice = OrderPrice.getText().toString();
                                                            SendTypeReq=3;

                                                            ReqEditOrder ET = new ReqEditOrder();
                                                            ET.execute();
                                                        }
                                                    }
                                                }
                                            });
                                            dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            });
                                            // Keeps the shown dialog so the photo buttons inside
                                            // it can close it.
                                            alertShowphotolist=dialog.show();

                                            // The upload button copies the current form into the
                                            // NewOrder* fields, sets NeedLoadPhoto and sends the
                                            // same SendTypeReq 3 request as Save. This path skips
                                            // Save's length and city checks.
                                            SelectPhoto.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if(!isOnline()){
                                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        alertShowphotolist.dismiss();
                                                        NewOrderName = OffersName.getText().toString();
                                                        NewOrderText = OffersText.getText().toString();
                                                        NewOrderCity = spinCity.getSelectedItemPosition();
                                                        NewOrderSpec = OffersSpecSpin.getSelectedItemPosition();
                                                        NewOrderPrice = OrderPrice.getText().toString();
                                                        NeedLoadPhoto=true;

                                                        SendTypeReq = 3;
                                                        ReqEditOrder ET = new ReqEditOrder();
                                                        ET.execute();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    // When the order is not editable, only the close link remains
                                    // in the settings row.
                                    SettOrderLinks.removeView(EditOrder);
                                }

                                // Closing asks for confirmation first, and the connectivity check
                                // runs before the confirmation dialog is built.
                                CloseOrder.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(!isOnline()){
                                            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                        }else {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Закрыть заказ");
                                            dialog.setMessage("Вы уверены? Восстановить заказ будет невозможно.");
                                            dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // In this position CloseOrder names the task class,
                                                    // not the TextView field of the same name. Java
                                                    // resolves the identifier as a type here.
                                                    CloseOrder actionUser = new CloseOrder();
                                                    actionUser.execute();
                                                }
                                            });
                                            dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            dialog.show();
                                        }
                                    }
                                });
                            }else{
                                // An author whose order is no longer open sees no settings links
                                // at all.
                                SettingOrder.setVisibility(View.GONE);
                            }
                        }

                        // Both the avatar and the name open the author's profile. The handlers
                        // read OrderUserID and UserNick when tapped.
                        UserPhotoIcoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(FullOrder.this, profile.class);
                                intent.putExtra("SelectUser",OrderUserID);
                                intent.putExtra("SelectUserNick",UserNick);
                                startActivity(intent);
                            }
                        });
                        UserNameView.setText(userName);
                        UserNameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(FullOrder.this, profile.class);
                                intent.putExtra("SelectUser",OrderUserID);
                                intent.putExtra("SelectUserNick",UserNick);
                                startActivity(intent);
                            }
                        });

                        // The status banner covers 0, 1 and 2 only. Any other value leaves the
                        // layout's own text and color.
                        if(StatusOrder==1){
                            OrderEndView.setText("Заказ актуален");
                            endDateBody.setBackgroundColor(Color.parseColor("#b1e2b1"));
                        }else if(StatusOrder==2){
                            OrderEndView.setText("Исполнитель найден");
                            endDateBody.setBackgroundColor(Color.parseColor("#efddda"));
                        }else if(StatusOrder==0){
                            OrderEndView.setText("Заказ отменен");
                            endDateBody.setBackgroundColor(Color.parseColor("#efddda"));
                        }

                        // No comments, or the "0" marker, means nothing is added to CommPlace, but
                        // CheckLoadComm is still set so the block counts as handled.
                        if(CommNumRes==0){
                            CheckLoadComm=true;
                        }else{
                            if(CommCont.equals("0")){
                                CheckLoadComm=true;
                            }else {
                                // A parse error in the comment block is caught separately, so the
                                // order details above stay on screen and only a toast is shown.
                                try {
                                    final JSONObject jsonCommA = new JSONObject(CommCont);
                                    int CommNum = jsonCommA.length();

                                    // Avatar bookkeeping is cleared and the arrays are replaced
                                    // before the loop, so slot numbers for this page start again
                                    // at 0.
                                    MaxselNumLoad=0;
                                    selNumPostLoad=0;
                                    ArrPostContLoad=null;
                                    ArrIDPost=null;

                                    // 25 slots. The first page fills at most 10 of them, because
                                    // an 11th entry is cut off just below.
                                    ArrPostContLoad=new String[25];
                                    ArrIDPost=new int[25];

                                    CommPageNow=1;

                                    // The server sends one extra comment when more pages exist
                                    if(CommNum==11){
                                        CommNum=10;
                                        HaveMoreComments=true;
                                    }

                                    // Every comment is added to this detached layout first. The
                                    // layout is attached to CommPlace only after the loop, in one
                                    // step.
                                    LinearLayout FullOrderBodyT = new LinearLayout(FullOrder.this);
                                    FullOrderBodyT.setOrientation(LinearLayout.VERTICAL);

                                    for (int i = 0; i < CommNum; i++) {

                                        // Keys run Comm0, Comm1, and so on, and each value is
                                        // itself a JSON string. Any missing field throws and ends
                                        // the whole comment block.
                                        JSONObject jsonObjCommID = new JSONObject(jsonCommA.getString("Comm"+i));
                                        final int CommIDResFin = jsonObjCommID.getInt("CommID");
                                        final String finalCommTextRes = jsonObjCommID.getString("CommText");
                                        final String SelectServiceNick = jsonObjCommID.getString("CommNick");
                                        final String SelectServiceName = jsonObjCommID.getString("CommName");
                                        final int SelectServiceID = jsonObjCommID.getInt("CommUserID");
                                        final int SelectServiceType = jsonObjCommID.getInt("user_type");
                                        final String CommPhotoResFin = jsonObjCommID.getString("CommPhoto");
                                        final String CommDateResFin = jsonObjCommID.getString("CommDate");
                                        final int CommEditable=jsonObjCommID.getInt("Editable");

                                        // The outer box has a grey background and the inner box a
                                        // white background. The inner box gets a 1dp margin
                                        // further down, so the grey shows through as a 1dp border.
                                        final LinearLayout CommBodyT = new LinearLayout(FullOrder.this);
                                        CommBodyT.setBackgroundColor(Color.parseColor("#cad7e2"));
                                        CommBodyT.setOrientation(LinearLayout.HORIZONTAL);

                                        final LinearLayout CommBodyT2 = new LinearLayout(FullOrder.this);
                                        CommBodyT2.setBackgroundColor(Color.parseColor("#ffffff"));
                                        CommBodyT2.setOrientation(LinearLayout.HORIZONTAL);

                                        LinearLayout CommBodyLeftE = new LinearLayout(FullOrder.this);
                                        CommBodyLeftE.setBackgroundColor(Color.parseColor("#ffffff"));
                                        CommBodyLeftE.setOrientation(LinearLayout.VERTICAL);
                                        CommBodyLeftE.setGravity(Gravity.TOP);

                                        LinearLayout CommBodyRightE = new LinearLayout(FullOrder.this);
                                        CommBodyRightE.setOrientation(LinearLayout.VERTICAL);

                                        // The commenter's name opens that commenter's profile,
                                        // using the id and nick captured for this comment.
                                        final TextView PostUserView = new TextView(FullOrder.this);
                                        PostUserView.setTextColor(Color.parseColor("#206fae"));
                                        PostUserView.setTextSize(15);
                                        PostUserView.setText(SelectServiceName);
                                        PostUserView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(FullOrder.this, profile.class);
                                                intent.putExtra("SelectUser",SelectServiceID);
                                                intent.putExtra("SelectUserNick",SelectServiceNick);
                                                startActivity(intent);
                                            }
                                        });

                                        final TextView PostTextView = new TextView(FullOrder.this);
                                        PostTextView.setTextSize(15);
                                        PostTextView.setTextColor(Color.parseColor("#2e2e2e"));
                                        PostTextView.setTextIsSelectable(true);
                                        PostTextView.setText(finalCommTextRes);

                                        // Always created, but attached in only one of four cases.
                                        // (a) The author, on an open order, sees "choose
                                        // performer" under another account's comment whose type is
                                        // above 1. (b) In state 2, the author sees "leave
                                        // feedback" under the chosen performer's comment while the
                                        // author side is still unsent (0 or 1). (c) The chosen
                                        // performer sees a plain label under their own comment.
                                        // (d) The author sees "published" once the author side is
                                        // sent (2 or 3).
                                        final TextView PostSelectUser = new TextView(FullOrder.this);
                                        // Case (a). Only comments from accounts whose type is
                                        // above 1 can be picked, and the author's own comments are
                                        // excluded.
                                        if(MyUserID!=SelectServiceID && StatusOrder==1 && MyUserID==OrderUserID && SelectServiceType>1){
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Выбрать исполнителя");
                                            PostSelectUser.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                    dialog.setTitle("Выбрать исполнителя");
                                                    // The choice is confirmed first and cannot be
                                                    // changed afterwards.
                                                    dialog.setMessage("Вы уверены? Изменить выбор будет невозможно.");
                                                    dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if(!isOnline()){
                                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                            }else {
                                                                // The performer is sent as this comment's id, not
                                                                // the commenter's user id, and the connectivity
                                                                // check runs only after confirmation.
                                                                SelCommIDforDo = CommIDResFin;
                                                                SelArtist actionUser = new SelArtist();
                                                                actionUser.execute();
                                                            }
                                                        }
                                                    });
                                                    dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==0 || GetFeedback==1)){
                                            // Case (b). The feedback dialog matches the
                                            // performer-side one in layout and checks, but the
                                            // resulting feedback targets the chosen performer.
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Оставить отзыв");
                                            PostSelectUser.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if(!isOnline()){
                                                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        if (MyUserID > 0) {
                                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                            dialog.setTitle("Новый отзыв");

                                                            ScrollView scrollView = new ScrollView(FullOrder.this);

                                                            LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                                            myLayout.setOrientation(LinearLayout.VERTICAL);
                                                            myLayout.setFocusable(true);
                                                            myLayout.setFocusableInTouchMode(true);

                                                            TextView OffersTextText = new TextView(FullOrder.this);
                                                            OffersTextText.setTextColor(Color.parseColor("#95a8ac"));
                                                            OffersTextText.setTextSize(14);
                                                            OffersTextText.setGravity(Gravity.LEFT);
                                                            OffersTextText.setText("Текст отзыва:");

                                                            final EditText OffersText = new EditText(FullOrder.this);
                                                            OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                            OffersText.setSingleLine(false);
                                                            OffersText.setTextSize(14);
                                                            OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                            OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                            OffersText.setHint("Текст отзыва..");
                                                            OffersText.setBackgroundResource(R.drawable.borderform);
                                                            int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                            OffersText.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);

                                                            TextView typeFeed = new TextView(FullOrder.this);
                                                            typeFeed.setTextColor(Color.parseColor("#95a8ac"));
                                                            typeFeed.setTextSize(14);
                                                            typeFeed.setGravity(Gravity.LEFT);
                                                            typeFeed.setText("Вид отзыва:");

                                                            Spinner SpinTypeFeed = new Spinner(FullOrder.this);
                                                            SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);

                                                            List<String> listData = new ArrayList<>();
                                                            listData.add("Вид отзыва");
                                                            listData.add("Хороший");
                                                            listData.add("Плохой");
                                                            ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(FullOrder.this, R.layout.spinner, listData);
                                                            adapterSelect.setDropDownViewResource(R.layout.spinneropen);
                                                            SpinTypeFeed.setAdapter(adapterSelect);

                                                            myLayout.addView(OffersTextText);
                                                            myLayout.addView(OffersText);
                                                            myLayout.addView(typeFeed);
                                                            myLayout.addView(SpinTypeFeed);

                                                            scrollView.addView(myLayout);
                                                            dialog.setView(scrollView);

                                                            ViewGroup.MarginLayoutParams FeedbackThemelParams = (ViewGroup.MarginLayoutParams) OffersTextText.getLayoutParams();
                                                            // Margin sizes for this dialog: ValMarginDop5 holds
                                                            // 10dp and ValMarginDop10 holds 5dp.
                                                            int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                            int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                            int ValMarginDop15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                            int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                            FeedbackThemelParams.setMargins(ValMarginDop15, ValMarginDop, ValMarginDop15, 0);
                                                            OffersTextText.setLayoutParams(FeedbackThemelParams);

                                                            ViewGroup.MarginLayoutParams FeedbackTextParams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                            FeedbackTextParams.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                            OffersText.setLayoutParams(FeedbackTextParams);

                                                            ViewGroup.MarginLayoutParams FeedbackThemelParams2 = (ViewGroup.MarginLayoutParams) typeFeed.getLayoutParams();
                                                            FeedbackThemelParams2.setMargins(ValMarginDop15, ValMarginDop5, ValMarginDop15, 0);
                                                            typeFeed.setLayoutParams(FeedbackThemelParams2);

                                                            ViewGroup.MarginLayoutParams FeedbackTextParams2 = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                            FeedbackTextParams2.setMargins(ValMarginDop5, ValMarginDop10, ValMarginDop5, 0);
                                                            SpinTypeFeed.setLayoutParams(FeedbackTextParams2);

                                                            dialog.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Same rules as the performer-side dialog: at least
                                                                    // 10 characters and a feedback kind other than the
                                                                    // placeholder.
                                                                    if (OffersText.getText().toString().length() < 10) {
                                                                        Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                                    } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                                        Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        // partype 3, with artist_id as the target, marks
                                                                        // this as feedback from the author about the
                                                                        // performer.
                                                                        partype = 3;

                                                                        FeedBacktoUserID = artist_id;
                                                                        feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                                        FeedTextCont = OffersText.getText().toString();

                                                                        SendNewFeedback actionUser = new SendNewFeedback();
                                                                        actionUser.execute();
                                                                    }

                                                                }
                                                            });
                                                            dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            });
                                                            dialog.show();
                                                        } else {
                                                            Intent intent = new Intent(FullOrder.this, signin.class);
                                                            startActivity(intent);
                                                        }
                                                    }
                                                }
                                            });
                                        }else if(MyUserID==SelectServiceID && StatusOrder==2 && SelectServiceID==artist_id && artist_id>0){
                                            // Case (c). A plain label with no click handler, shown
                                            // to the chosen performer under their own comment.
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Вас выбрали исполнителем.");
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==2 || GetFeedback==3)){
                                            // Case (d). A plain label shown once the author's
                                            // feedback is already sent.
                                            PostSelectUser.setTextSize(15);
                                            PostSelectUser.setTextColor(Color.parseColor("#249524"));
                                            PostSelectUser.setTextIsSelectable(true);
                                            PostSelectUser.setText("Ваш отзыв опубликован");
                                        }
                                        LinearLayout CommBodyDate = new LinearLayout(FullOrder.this);
                                        CommBodyDate.setOrientation(LinearLayout.HORIZONTAL);

                                        final TextView PostDateView = new TextView(FullOrder.this);
                                        PostDateView.setTextColor(Color.parseColor("#a2a2a2"));
                                        PostDateView.setTextSize(14);
                                        PostDateView.setText(CommDateResFin);

                                        // The avatar view is not filled in this loop. Its view id
                                        // and photo name are recorded at the same index of
                                        // ArrIDPost and ArrPostContLoad.
                                        ImageView PhotoInfoCol = new ImageView(FullOrder.this);
                                        // The view id is set to the running slot number, so the id
                                        // stored in ArrIDPost equals its index. Example: the third
                                        // comment gets id 2 and slot 2.
                                        PhotoInfoCol.setId(selNumPostLoad);

                                        ArrIDPost[selNumPostLoad] = PhotoInfoCol.getId();

                                        // An empty photo name is stored as "0", so every recorded
                                        // slot holds either a file name or that marker.
                                        if (CommPhotoResFin.equals("")) {
                                            ArrPostContLoad[selNumPostLoad] = "0";
                                        } else {
                                            ArrPostContLoad[selNumPostLoad] = CommPhotoResFin;
                                        }
                                        selNumPostLoad++;
                                        MaxselNumLoad++;

                                        // Tapping the avatar opens the commenter's profile, the
                                        // same target as tapping the name.
                                        PhotoInfoCol.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(FullOrder.this, profile.class);
                                                intent.putExtra("SelectUser",SelectServiceID);
                                                intent.putExtra("SelectUserNick",SelectServiceNick);
                                                startActivity(intent);
                                            }
                                        });

                                        CommBodyLeftE.addView(PhotoInfoCol);

                                        CommBodyT2.addView(CommBodyLeftE);

                                        CommBodyRightE.addView(PostUserView);
                                        CommBodyRightE.addView(PostTextView);
                                        // These four conditions must match the ones used when
                                        // PostSelectUser was filled. Only an attached view has
                                        // layout params, and the margin code below relies on the
                                        // same conditions.
                                        if(MyUserID!=SelectServiceID && StatusOrder==1 && MyUserID==OrderUserID && SelectServiceType>1){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==0 || GetFeedback==1)){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }else if(MyUserID==SelectServiceID && StatusOrder==2 && SelectServiceID==artist_id && artist_id>0){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==2 || GetFeedback==3)){
                                            CommBodyRightE.addView(PostSelectUser);
                                        }

                                        // All four link views are created for every comment, but
                                        // only those that pass the checks below are configured and
                                        // attached.
                                        final TextView PostReply=new TextView(FullOrder.this);
                                        final TextView PostComplaint = new TextView(FullOrder.this);
                                        final TextView PostEditComment = new TextView(FullOrder.this);
                                        final TextView PostDelComment = new TextView(FullOrder.this);

                                        // The author of a comment can edit or delete it while the
                                        // comment is editable and the order is open. Everyone else
                                        // gets reply and complaint links instead.
                                        if (MyUserID == SelectServiceID) {
                                            if(CommEditable==1 && StatusOrder==1){

                                                PostEditComment.setTextColor(Color.parseColor("#206fae"));
                                                PostEditComment.setTextSize(14);
                                                PostEditComment.setText("Изменить");
                                                PostEditComment.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                        dialog.setTitle("Изменить комментарий");

                                                        ScrollView scrollView = new ScrollView(FullOrder.this);

                                                        LinearLayout myLayout = new LinearLayout(FullOrder.this);
                                                        myLayout.setOrientation(LinearLayout.VERTICAL);
                                                        myLayout.setFocusable(true);
                                                        myLayout.setFocusableInTouchMode(true);

                                                        final EditText commformedit = new EditText(FullOrder.this);
                                                        // A single-line field, so an edited comment cannot
                                                        // keep line breaks typed into it.
                                                        commformedit.setSingleLine(true);
                                                        commformedit.setTextSize(15);
                                                        commformedit.setBackgroundResource(R.drawable.borderform);
                                                        int ValPadDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                        commformedit.setPadding(ValPadDop, ValPadDop, ValPadDop, ValPadDop);
                                                        commformedit.setHint("Текст комментария..");
                                                        commformedit.setText(finalCommTextRes);
                                                        // Set to the original text when the dialog opens.
                                                        // Save replaces it only when the new text passes its
                                                        // checks.
                                                        EditCommTextVal=finalCommTextRes;
                                                        myLayout.addView(commformedit);

                                                        scrollView.addView(myLayout);
                                                        dialog.setView(scrollView);

                                                        ViewGroup.MarginLayoutParams commformParams = (ViewGroup.MarginLayoutParams) commformedit.getLayoutParams();
                                                        int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                        int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                        commformParams.setMargins(ValMarginDop, ValMarginDop2, ValMarginDop, 0);
                                                        commformedit.setLayoutParams(commformParams);

                                                        dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Text under 3 characters is rejected with a toast.
                                                                // Text identical to the original sends nothing and
                                                                // the dialog simply closes. Only a real change sets
                                                                // CommPageType 2 and starts SendComment.
                                                                if (commformedit.getText().toString().length() < 3) {
                                                                    Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();
                                                                }else if(!commformedit.getText().toString().equals(finalCommTextRes)){
                                                                    EditCommTextVal=commformedit.getText().toString();
                                                                    SelCommIDforDo = CommIDResFin;
                                                                    CommPageType=2;
                                                                    SendComment actionUser = new SendComment();
                                                                    actionUser.execute();
                                                                }
                                                            }
                                                        });
                                                        dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });

                                                // Deletion is confirmed in a second dialog. Only
                                                // then are the comment id and CommPageType 3 set and
                                                // SendComment started.
                                                PostDelComment.setTextColor(Color.parseColor("#bc0f0f"));
                                                PostDelComment.setTextSize(14);
                                                PostDelComment.setText("Удалить");
                                                PostDelComment.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                        dialog.setTitle("Удалить комментарий");
                                                        dialog.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                                        dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                SelCommIDforDo = CommIDResFin;
                                                                CommPageType=3;
                                                                SendComment actionUser = new SendComment();
                                                                actionUser.execute();
                                                            }
                                                        });
                                                        dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        }else{
                                            // Reply is offered only to a signed-in user on an open
                                            // order.
                                            if (MyUserID>0 && StatusOrder==1) {
                                                PostReply.setTextColor(Color.parseColor("#206fae"));
                                                PostReply.setTextSize(14);
                                                PostReply.setText("Ответить");
                                                PostReply.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Stores the commenter's user id, then prefills the
                                                        // form with their name and a comma. The scroll,
                                                        // focus and keyboard steps bring the form into view,
                                                        // ready for typing.
                                                        SelectCommID = SelectServiceID;
                                                        FormForComment.setText(SelectServiceName + ", ");
                                                        ScrollFullOrder.fullScroll(View.FOCUS_DOWN);
                                                        FormForComment.requestFocus(0);
                                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.showSoftInput(FormForComment, 0);
                                                    }
                                                });
                                            }

                                            // The complaint link is shown under every comment by
                                            // another account, including to signed-out users.
                                            PostComplaint.setTextColor(Color.parseColor("#bc0f0f"));
                                            PostComplaint.setTextSize(14);
                                            PostComplaint.setText("Жалоба");

                                            final int FinIDComment = CommIDResFin;
                                            PostComplaint.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Opens an email-composing app through ACTION_SEND,
                                                    // with the comment id in the subject so the message
                                                    // identifies the comment.
                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                    i.setType("plain/text");
                                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@service.example"});
                                                    i.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #" + Integer.toString(FinIDComment));
                                                    i.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                                                    startActivity(i);
                                                }
                                            });
                                        }

                                        // Date row order: the date first, then edit and delete for
                                        // one's own comment, or reply (when allowed) and complaint
                                        // for others. The attach conditions mirror the ones used
                                        // when the links were configured.
                                        CommBodyDate.addView(PostDateView);
                                        if (MyUserID == SelectServiceID) {
                                            if(CommEditable==1 && StatusOrder==1) {
                                                CommBodyDate.addView(PostEditComment);
                                                CommBodyDate.addView(PostDelComment);
                                            }
                                        } else {
                                            if (MyUserID>0 && StatusOrder==1) {
                                                CommBodyDate.addView(PostReply);
                                            }
                                            CommBodyDate.addView(PostComplaint);
                                        }

                                        CommBodyRightE.addView(CommBodyDate);
                                        CommBodyT2.addView(CommBodyRightE);
                                        CommBodyT.addView(CommBodyT2);
                                        FullOrderBodyT.addView(CommBodyT);

                                        // Sizes and margins are set only after every view of this
                                        // comment has been attached, since the parents create the
                                        // layout params during addView.
                                        ViewGroup.LayoutParams lp2 = CommBodyT.getLayoutParams();
                                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        CommBodyT.setLayoutParams(lp2);
                                        ViewGroup.MarginLayoutParams CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyT.getLayoutParams();
                                        // 5dp gap between comments. The same value doubled later
                                        // sets the spacing between the links in the date row.
                                        int ValMarginDop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(0, ValMarginDop, 0, 0);
                                        CommBodyT.setLayoutParams(CommPostParams);

                                        lp2 = CommBodyT2.getLayoutParams();
                                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        CommBodyT2.setLayoutParams(lp2);
                                        CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyT2.getLayoutParams();
                                        // 1dp margin on every side of the white inner box, which
                                        // forms the grey border.
                                        int ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(ValMarginDop2, ValMarginDop2, ValMarginDop2, ValMarginDop2);
                                        CommBodyT2.setLayoutParams(CommPostParams);

                                        lp2 = CommBodyLeftE.getLayoutParams();
                                        // The avatar column is a 65dp square with a 7dp margin
                                        // above and below. The 60dp avatar inside it gets a 7dp
                                        // left margin.
                                        int ValPadDop65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                        lp2.width = ValPadDop65;
                                        lp2.height = ValPadDop65;
                                        CommBodyLeftE.setLayoutParams(lp2);
                                        CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyLeftE.getLayoutParams();
                                        ValMarginDop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(0, ValMarginDop2, 0, ValMarginDop2);
                                        CommBodyLeftE.setLayoutParams(CommPostParams);

                                        lp2 = PhotoInfoCol.getLayoutParams();
                                        int ValPadDop60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                        lp2.width = ValPadDop60;
                                        lp2.height = ValPadDop60;

                                        PhotoInfoCol.setLayoutParams(lp2);
                                        CommPostParams = (ViewGroup.MarginLayoutParams) PhotoInfoCol.getLayoutParams();
                                        CommPostParams.setMargins(ValMarginDop2, 0, 0, 0);
                                        PhotoInfoCol.setLayoutParams(CommPostParams);

                                        lp2 = CommBodyRightE.getLayoutParams();
                                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        CommBodyRightE.setLayoutParams(lp2);

                                        CommPostParams = (ViewGroup.MarginLayoutParams) PostUserView.getLayoutParams();
                                        int ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(ValMarginDop3, ValMarginDop2, ValMarginDop3, 0);
                                        PostUserView.setLayoutParams(CommPostParams);

                                        CommPostParams = (ViewGroup.MarginLayoutParams) PostTextView.getLayoutParams();
                                        ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                        int ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                        CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                        PostTextView.setLayoutParams(CommPostParams);

                                        // Same four cases as before. PostSelectUser has layout
                                        // params only in these cases, so the conditions must stay
                                        // in sync with the earlier ones or getLayoutParams returns
                                        // null.
                                        if(MyUserID!=SelectServiceID && StatusOrder==1 && MyUserID==OrderUserID && SelectServiceType>1){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==0 || GetFeedback==1)){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }else if(MyUserID==SelectServiceID && StatusOrder==2 && SelectServiceID==artist_id && artist_id>0){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }else if(MyUserID!=SelectServiceID && StatusOrder==2 && MyUserID==OrderUserID && SelectServiceType>1 && SelectServiceID==artist_id && artist_id>0 && (GetFeedback==2 || GetFeedback==3)){
                                            lp2 = PostSelectUser.getLayoutParams();
                                            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            PostSelectUser.setLayoutParams(lp2);

                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostSelectUser.getLayoutParams();
                                            ValMarginDop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            ValMarginDop5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                                            CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, 0);
                                            PostSelectUser.setLayoutParams(CommPostParams);
                                        }

                                        // ValMarginDop3 (8dp) and ValMarginDop5 (4dp) are set
                                        // above regardless of branch, so the date row always gets
                                        // them.
                                        CommPostParams = (ViewGroup.MarginLayoutParams) CommBodyDate.getLayoutParams();
                                        CommPostParams.setMargins(ValMarginDop3, ValMarginDop5, ValMarginDop3, ValMarginDop3);
                                        CommBodyDate.setLayoutParams(CommPostParams);

                                        if (MyUserID == SelectServiceID) {
                                            if(CommEditable==1 && StatusOrder==1) {
                                                CommPostParams = (ViewGroup.MarginLayoutParams) PostEditComment.getLayoutParams();
                                                // The gap before each link is twice the 5dp pixel
                                                // value, taken after truncation. Example at density
                                                // 1.5: 5dp truncates to 7px, so the gap is 14px, not
                                                // the 15px that 10dp would give.
                                                CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                                PostEditComment.setLayoutParams(CommPostParams);

                                                CommPostParams = (ViewGroup.MarginLayoutParams) PostDelComment.getLayoutParams();
                                                CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                                PostDelComment.setLayoutParams(CommPostParams);
                                            }
                                        } else {
                                            if (MyUserID>0 && StatusOrder==1) {
                                                CommPostParams = (ViewGroup.MarginLayoutParams) PostReply.getLayoutParams();
                                                CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                                PostReply.setLayoutParams(CommPostParams);
                                            }
                                            CommPostParams = (ViewGroup.MarginLayoutParams) PostComplaint.getLayoutParams();
                                            CommPostParams.setMargins(ValMarginDop * 2, 0, 0, 0);
                                            PostComplaint.setLayoutParams(CommPostParams);
                                        }
                                    }
                                    // Set only after the whole page has been built without a parse
                                    // error.
                                    CheckLoadComm=true;

                                    // The finished page is attached in one step, then an empty
                                    // message with code 0 is sent to myHandler.
                                    CommPlace.addView(FullOrderBodyT);
                                    myHandler.sendEmptyMessage(0);
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // Only open orders accept new comments. For any other status, the form row
                        // is swapped for a notice.
                        if(StatusOrder==1){
                            SendNewComm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A signed-out user is sent to the signin screen instead of
                                    // having the comment checked.
                                    if(MyUserID>0){
                                        if(FormForComment.getText().toString().length()<3){
                                            Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show();
                                        }else{
                                            // CommPageType 1 selects sending a new comment. The
                                            // text itself is left in FormForComment for the task
                                            // to read.
                                            CommPageType=1;
                                            SendComment actionUser = new SendComment();
                                            actionUser.execute();
                                        }
                                    }else{
                                        Intent intent = new Intent(FullOrder.this, signin.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }else{
                            // The notice is added to FullOrderPage and the comment row is removed
                            // from it, so the form cannot be reached on a closed or cancelled
                            // order.
                            TextView OrderTextNoActual = new TextView(FullOrder.this);
                            OrderTextNoActual.setText("Заказ больше нельзя комментировать.");
                            OrderTextNoActual.setTextSize(14);
                            OrderTextNoActual.setTextColor(Color.parseColor("#8a8c8a"));
                            OrderTextNoActual.setGravity(Gravity.CENTER_HORIZONTAL);
                            FullOrderPage.addView(OrderTextNoActual);
                            FullOrderPage.removeView(newcomment);
                            ViewGroup.MarginLayoutParams ProfileParamsR2 = (ViewGroup.MarginLayoutParams) OrderTextNoActual.getLayoutParams();
                            int ValMarginDop10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            ProfileParamsR2.setMargins(0, ValMarginDop10, 0, ValMarginDop10);
                            OrderTextNoActual.setLayoutParams(ProfileParamsR2);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

}
