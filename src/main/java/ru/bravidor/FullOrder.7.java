/*
 * Shows one order's comment thread and turns a server reply into a page of comment cards, each
 * carrying only the actions the current viewer may take. ScrollLoadComm's onPostExecute reads
 * resultString and either handles a short status code or parses a JSON object of up to eleven
 * comments, building one card per comment and appending the page to CommPlace. The cards decide
 * their buttons from shared activity fields (MyUserID, OrderUserID, StatusOrder, artist_id,
 * GetFeedback). On confirmation they write other shared fields (SelCommIDforDo, CommPageType,
 * EditCommTextVal, the feedback fields) and then start SelArtist, SendComment or SendNewFeedback,
 * so those fields must be filled before each execute(). Photo view ids and photo values are kept
 * in per-page parallel arrays, and myHandler gets message 0 once a page is attached.
 */
package ru.bravidor;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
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
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields hold the viewer, order and selection state that every comment card
 * consults. onPostExecute and all click listeners here run on the main thread, so these
 * package-private fields are read and written there without locking.
 */
public class FullOrder extends AppCompatActivity{

    /**
     * Per-page table of the ImageView ids given to comment photos; index k pairs with
     * ArrPostContLoad[k]. It is recreated on each page load.
     */
    int[] ArrIDPost;
    /**
     * Per-page photo value for each comment, at the same index as ArrIDPost: the CommPhoto string
     * from the server, or "0" when that string was empty.
     */
    String[] ArrPostContLoad;

    /**
     * Id of the signed-in viewer. The code treats values above 0 as signed in: at 0, a feedback
     * click opens signin instead of the dialog, and reply links are not shown.
     */
    int MyUserID = 0;
    /**
     * Id of the order's author. The choose-performer and feedback buttons appear only when it
     * equals MyUserID.
     */
    int OrderUserID = 0;

    /**
     * Order stage as the cards read it. 1 enables choosing a performer, replying, and editing or
     * deleting one's own comments. 2 enables the chosen-performer labels and the feedback button.
     * Any other value shows none of these.
     */
    int StatusOrder = 0;

    /**
     * Id of the chosen performer; only values above 0 count. Cards whose CommUserID equals it get
     * the stage-2 labels or the feedback button.
     */
    int artist_id = 0;

    /**
     * Set to 3 just before SendNewFeedback is started from the feedback dialog.
     */
    int partype = 0;

    /**
     * Feedback kind, taken straight from the spinner position: 1 for "Хороший" (good), 2 for
     * "Плохой" (bad). Position 0 is the prompt item and is rejected before this field is written.
     */
    int feedcontval = 0;
    /**
     * Recipient of the feedback, copied from artist_id when the feedback is submitted.
     */
    int FeedBacktoUserID = 0;
    /**
     * Feedback text from the dialog; it is always at least 10 characters when assigned.
     */
    String FeedTextCont;

    /**
     * Feedback state checked by the cards: 0 or 1 gives the order owner the feedback button, and 2
     * or 3 gives the "published" label instead.
     */
    int GetFeedback;

    /**
     * Written by a reply click with the comment author's user id (CommUserID), not with the
     * comment's own id.
     */
    int SelectCommID;

    /**
     * A reply click scrolls it to the bottom so the comment form comes into view.
     */
    ScrollView ScrollFullOrder;

    /**
     * Container of the new-comment form. Every outcome of a page load makes it visible again.
     */
    LinearLayout newcomment;
    /**
     * Comment input that a reply click prefills with the author's name and a comma, then focuses.
     */
    EditText FormForComment;

    /**
     * Holds the loading spinner and every comment page appended so far. Pages accumulate here,
     * each below the previous one.
     */
    LinearLayout CommPlace;

    /**
     * Action code set for SendComment by the card links: 2 for an edit, 3 for a delete, each aimed
     * at the comment in SelCommIDforDo.
     */
    int CommPageType = 0;
    /**
     * Comment id targeted by the next SelArtist or SendComment run. The confirm handlers write it
     * immediately before calling execute().
     */
    int SelCommIDforDo = 0;
    /**
     * Comment text for an edit. It is set to the old text when the edit dialog opens and replaced
     * by the new text on a valid save.
     */
    String EditCommTextVal = "";

    /**
     * Set to true when a page arrives with 11 entries, meaning at least one comment exists beyond
     * the ten that are shown.
     */
    boolean HaveMoreComments = false;

    /**
     * Running counter across all pages, used as the photo ImageView id so ids stay distinct
     * between pages. For example, after two full pages of 10 it is 20.
     */
    int MaxselNumLoad = 0;
    /**
     * Write index into the per-page arrays; it goes back to 0 at the start of each parsed page.
     */
    int selNumPostLoad = 0;

    /**
     * Becomes true only after a page has been parsed and attached. A status code, a null result or
     * a JSONException leaves it unchanged.
     */
    Boolean CheckLoadComm = false;

    /**
     * Loads one page of comments. Its background step runs off the main thread, and onPostExecute
     * then builds the views on the main thread from resultString.
     */
    class ScrollLoadComm extends AsyncTask<Void, Void, Void> {
        /**
         * Read by onPostExecute. null means no usable reply, "0", "1" and "2" are status codes,
         * and any other text is parsed as the page JSON.
         */
        String resultString = null;
        /**
         * Spinner created together with the task. Every branch of onPostExecute removes it from
         * CommPlace, so it never outlives the load.
         */
        ProgressBar LoadProgress = new ProgressBar(FullOrder.this);

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null result skips all parsing; the else at the end only clears the spinner and
            // restores the form.
            if(resultString!=null) {
                // "0" and "1" are handled the same way: nothing to add, just clear the spinner and
                // show the form.
                if (resultString.equals("0")) {
                    CommPlace.removeView(LoadProgress);
                    newcomment.setVisibility(View.VISIBLE);
                }else if (resultString.equals("1")) {
                    CommPlace.removeView(LoadProgress);
                    newcomment.setVisibility(View.VISIBLE);
                }else if (resultString.equals("2")) {
                    // "2" restarts the screen with the same intent, so the whole order and its
                    // thread load again. finish() comes first so the old instance leaves the back
                    // stack.
                    finish();
                    startActivity(getIntent());
                }else{
                    try {
                        // Top-level object whose keys are "Comm0", "Comm1" and so on. length()
                        // counts those keys, and each value is itself JSON text that is parsed
                        // again inside the loop.
                        JSONObject JSONPageComm = new JSONObject(resultString);
                        int LoadCoun = JSONPageComm.length();
                        // Per-page bookkeeping starts over here, while MaxselNumLoad keeps
                        // counting so photo ids from earlier pages are not reused.
                        selNumPostLoad = 0;
                        ArrPostContLoad = null;
                        ArrIDPost = null;
                        // Fresh arrays of 25 slots; a page writes at most 10 of them, since
                        // LoadCoun is capped at 10 below.
                        ArrPostContLoad = new String[25];
                        ArrIDPost = new int[25];
                        // An eleventh entry signals that more comments can be loaded
                        if (LoadCoun==11) {
                            HaveMoreComments = true;
                            // Only the first ten are built. For example, 11 keys give cards for
                            // Comm0 to Comm9, and Comm10 is only counted. A page with 7 keys shows
                            // 7 and leaves the flag as it was.
                            LoadCoun = 10;
                        }
                        // Cards are collected in this container and attached to CommPlace only
                        // after the loop, so a JSONException on any comment keeps a half-built
                        // page off the screen.
                        LinearLayout FullCommPage = new LinearLayout(FullOrder.this);
                        FullCommPage.setOrientation(LinearLayout.VERTICAL);

                        for (int ii = 0; ii < LoadCoun; ii++) {
                            // getString followed by a new JSONObject, because each entry is stored
                            // as text. A missing "Comm"+ii key or a missing field below throws
                            // JSONException and aborts the whole page.
                            JSONObject ObjComment = new JSONObject(JSONPageComm.getString("Comm" + ii));
                            // These values are final so the click listeners created in this
                            // iteration keep this comment's id, text, nick, name and user id.
                            final int CommIDResFin = ObjComment.getInt("CommID");
                            final String finalCommTextRes = ObjComment.getString("CommText");
                            final String SelectServiceNick = ObjComment.getString("CommNick");
                            final String SelectServiceName = ObjComment.getString("CommName");
                            final int SelectServiceID = ObjComment.getInt("CommUserID");
                            // Only values above 1 let the order owner choose this author or leave
                            // feedback on them.
                            int CommentUserType = ObjComment.getInt("user_type");
                            String SelComUserPhoto = ObjComment.getString("CommPhoto");
                            String SelComDateFromDB = ObjComment.getString("CommDate");
                            // Editable must be 1, together with StatusOrder 1, for the author to
                            // see the edit and delete links.
                            int EditCommentINT = ObjComment.getInt("Editable");

                            // Card nesting: FlowerOut (tinted) holds WhiteOut (white), which holds
                            // PhotoLayout and CommentLayout. Because WhiteOut gets 1dp margins
                            // later, the tint shows as a thin frame around each card.
                            LinearLayout FlowerOut = new LinearLayout(FullOrder.this);
                            FlowerOut.setBackgroundColor(Color.parseColor("#cad7e2"));
                            FlowerOut.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout WhiteOut = new LinearLayout(FullOrder.this);
                            WhiteOut.setBackgroundColor(Color.parseColor("#ffffff"));
                            WhiteOut.setOrientation(LinearLayout.HORIZONTAL);

                            LinearLayout PhotoLayout = new LinearLayout(FullOrder.this);
                            PhotoLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            PhotoLayout.setOrientation(LinearLayout.VERTICAL);
                            PhotoLayout.setGravity(Gravity.TOP);

                            LinearLayout CommentLayout = new LinearLayout(FullOrder.this);
                            CommentLayout.setOrientation(LinearLayout.VERTICAL);

                            TextView commName = new TextView(FullOrder.this);
                            commName.setTextColor(Color.parseColor("#206fae"));
                            commName.setTextSize(15);
                            commName.setText(SelectServiceName);
                            // Tapping the author's name opens profile with that author's user id
                            // and nick. The photo below opens the same screen.
                            commName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intet = new Intent(FullOrder.this, profile.class);
                                    intet.putExtra("SelectUser", SelectServiceID);
                                    intet.putExtra("SelectUserNick", SelectServiceNick);
                                    startActivity(intet);
                                }
                            });

                            TextView commText = new TextView(FullOrder.this);
                            commText.setTextSize(15);
                            commText.setTextColor(Color.parseColor("#2e2e2e"));
                            commText.setTextIsSelectable(true);
                            commText.setText(finalCommTextRes);

                            // Created for every comment, but configured and attached only in one
                            // of the four cases below. Otherwise it is simply dropped.
                            TextView commentBut = new TextView(FullOrder.this);

                            // Case 1, stage 1. The order owner sees "Выбрать исполнителя" (choose
                            // performer) on comments by other users whose user_type is above 1.
                            if (MyUserID != SelectServiceID && StatusOrder == 1 && MyUserID == OrderUserID && CommentUserType > 1) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Выбрать исполнителя");
                                commentBut.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Confirmation dialog warning that the choice cannot be
                                        // changed. Nothing happens unless the positive button is
                                        // pressed.
                                        final AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                        dialog.setTitle("Выбрать исполнителя");
                                        dialog.setMessage("Вы уверены? Изменить выбор будет невозможно.");

                                        dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Connectivity is checked when the user confirms,
                                                // not when the card is built. Offline, only a toast
                                                // appears and no task starts.
                                                if (!isOnline()) {
                                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                            "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    // The shared field must hold this comment's id
                                                    // before SelArtist starts, because the field, not a
                                                    // parameter, carries the choice.
                                                    SelCommIDforDo = CommIDResFin;
                                                    new SelArtist().execute();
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
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 0 || GetFeedback == 1)) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Оставить отзыв");
                                commentBut.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!isOnline()) {
                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                    "Нет соединения с интернетом!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        } else {
                                            // A viewer with id 0 is sent to signin instead of
                                            // getting the feedback dialog.
                                            if (MyUserID > 0) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                dialog.setTitle("Новый отзыв");
                                                // Dialog body built in code: a label, a multi-line
                                                // text field at least 60dp tall, a second label, and
                                                // a spinner whose first item is a non-selectable
                                                // prompt.
                                                ScrollView scrol = new ScrollView(FullOrder.this);
                                                LinearLayout InDialogCard = new LinearLayout(FullOrder.this);
                                                InDialogCard.setOrientation(LinearLayout.VERTICAL);
                                                InDialogCard.setFocusable(true);
                                                InDialogCard.setFocusableInTouchMode(true);
                                                TextView InDialogLabel = new TextView(FullOrder.this);
                                                InDialogLabel.setTextColor(Color.parseColor("#95a8ac"));
                                                InDialogLabel.setTextSize(14);
                                                InDialogLabel.setGravity(Gravity.LEFT);
                                                InDialogLabel.setText("Текст отзыва:");
                                                final EditText OffersText = new EditText(FullOrder.this);
                                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                OffersText.setSingleLine(false);
                                                OffersText.setTextSize(14);
                                                OffersText.setImeOptions(1073741824);
                                                OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                OffersText.setHint("Текст отзыва..");
                                                OffersText.setBackgroundResource(R.drawable.borderform);
                                                int TwoZ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                OffersText.setPadding(TwoZ, TwoZ, TwoZ, TwoZ);
                                                TextView TypeFeedLabel = new TextView(FullOrder.this);
                                                TypeFeedLabel.setTextColor(Color.parseColor("#95a8ac"));
                                                TypeFeedLabel.setTextSize(14);
                                                TypeFeedLabel.setGravity(Gravity.LEFT);
                                                TypeFeedLabel.setText("Вид отзыва:");
                                                final Spinner SpinTypeFeed = new Spinner(FullOrder.this);
                                                SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                // Spinner order matters: position 0 is the prompt, 1
                                                // and 2 become feedcontval directly.
                                                List<String> TypedFeed = new ArrayList<String>();
                                                TypedFeed.add("Вид отзыва");
                                                TypedFeed.add("Хороший");
                                                TypedFeed.add("Плохой");
                                                ArrayAdapter adapterTypedFeed = new ArrayAdapter(FullOrder.this, R.layout.spinner, TypedFeed);
                                                adapterTypedFeed.setDropDownViewResource(R.layout.spinneropen);
                                                SpinTypeFeed.setAdapter(adapterTypedFeed);
                                                InDialogCard.addView(InDialogLabel);
                                                InDialogCard.addView(OffersText);
                                                InDialogCard.addView(TypeFeedLabel);
                                                InDialogCard.addView(SpinTypeFeed);
                                                scrol.addView(InDialogCard);
                                                dialog.setView(scrol);
                                                // getLayoutParams is non-null only because the views
                                                // were already added to InDialogCard. Since that
                                                // parent is a LinearLayout, the params are margin
                                                // params and the cast holds. For example, at density
                                                // 2.0, 15dp gives 30px and 5dp gives 10px.
                                                ViewGroup.MarginLayoutParams lpInDialogLabel = (ViewGroup.MarginLayoutParams) InDialogLabel.getLayoutParams();
                                                int Lebel15Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int Lebel10Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                int Lebel8Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int InFor5Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                lpInDialogLabel.setMargins(Lebel8Z, Lebel15Z, Lebel8Z, 0);
                                                InDialogLabel.setLayoutParams(lpInDialogLabel);
                                                ViewGroup.MarginLayoutParams lpOffersText = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                lpOffersText.setMargins(Lebel10Z, InFor5Z, Lebel10Z, 0);
                                                OffersText.setLayoutParams(lpOffersText);
                                                ViewGroup.MarginLayoutParams lpTypeFeedLabel = (ViewGroup.MarginLayoutParams) TypeFeedLabel.getLayoutParams();
                                                lpTypeFeedLabel.setMargins(Lebel8Z, Lebel10Z, Lebel8Z, 0);
                                                TypeFeedLabel.setLayoutParams(lpTypeFeedLabel);
                                                ViewGroup.MarginLayoutParams lpSpinTypeFeed = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                lpSpinTypeFeed.setMargins(Lebel10Z, InFor5Z, Lebel10Z, 0);
                                                SpinTypeFeed.setLayoutParams(lpSpinTypeFeed);

                                                // Validation runs in the positive handler.
                                                // AlertDialog closes on any positive click, so
                                                // rejected input is dropped and the dialog must be
                                                // reopened.
                                                dialog.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Length is checked first. For example, a
                                                        // 9-character text gets the "too short" toast even
                                                        // if a kind is selected.
                                                        if (OffersText.getText().toString().length() < 10) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Слишком короткий отзыв!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                                                            Toast toast = Toast.makeText(getApplicationContext(),
                                                                    "Выберите вид отзыва!", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        } else {
                                                            // All four shared feedback fields are written before
                                                            // SendNewFeedback starts, so the task sees one
                                                            // consistent submission.
                                                            partype = 3;
                                                            FeedBacktoUserID = artist_id;
                                                            feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                            FeedTextCont = OffersText.getText().toString();
                                                            new SendNewFeedback().execute();
                                                        }
                                                    }
                                                });
                                                dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                dialog.show();
                                            } else {
                                                Intent intet = new Intent(FullOrder.this, signin.class);
                                                startActivity(intet);
                                            }
                                        }
                                    }
                                });
                            } else if (MyUserID == SelectServiceID && StatusOrder == 2 && SelectServiceID == artist_id && artist_id > 0) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Вас выбрали исполнителем.");
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 2 || GetFeedback == 3)) {
                                commentBut.setTextSize(15);
                                commentBut.setTextColor(Color.parseColor("#249524"));
                                commentBut.setTextIsSelectable(true);
                                commentBut.setText("Ваш отзыв опубликован");
                            }

                            LinearLayout DateComLayout = new LinearLayout(FullOrder.this);
                            DateComLayout.setOrientation(LinearLayout.HORIZONTAL);
                            TextView commDate = new TextView(FullOrder.this);
                            commDate.setTextColor(Color.parseColor("#a2a2a2"));
                            commDate.setTextSize(14);
                            commDate.setText(SelComDateFromDB);
                            ImageView Photo = new ImageView(FullOrder.this);
                            // Id from the running counter. For example, if the first page had 10
                            // comments, the first photo on the second page gets id 10.
                            Photo.setId(MaxselNumLoad);

                            // The view id and photo value are stored at the same per-page index,
                            // so entry k of both arrays describes the k-th photo on this page.
                            ArrIDPost[selNumPostLoad] = Photo.getId();
                            // An empty photo string is stored as "0", so no array slot written
                            // here holds an empty string.
                            if(SelComUserPhoto.equals("")){
                                ArrPostContLoad[selNumPostLoad] = "0";
                            }else{
                                ArrPostContLoad[selNumPostLoad] = SelComUserPhoto;
                            }
                            selNumPostLoad++;
                            MaxselNumLoad++;

                            Photo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intet = new Intent(FullOrder.this, profile.class);
                                    intet.putExtra("SelectUser", SelectServiceID);
                                    intet.putExtra("SelectUserNick", SelectServiceNick);
                                    startActivity(intet);
                                }
                            });

                            PhotoLayout.addView(Photo);
                            WhiteOut.addView(PhotoLayout);
                            CommentLayout.addView(commName);
                            CommentLayout.addView(commText);

                            // These conditions must match the four above exactly. commentBut is
                            // attached only here, and the margin code further down casts its
                            // layout params, which exist only once it has a parent.
                            if (MyUserID != SelectServiceID && StatusOrder == 1 && MyUserID == OrderUserID && CommentUserType > 1) {
                                CommentLayout.addView(commentBut);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 0 || GetFeedback == 1)) {
                                CommentLayout.addView(commentBut);
                            } else if (MyUserID == SelectServiceID && StatusOrder == 2 && SelectServiceID == artist_id && artist_id > 0) {
                                CommentLayout.addView(commentBut);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 2 || GetFeedback == 3)) {
                                CommentLayout.addView(commentBut);
                            }

                            DateComLayout.addView(commDate);

                            // Each of these stays null unless a branch below creates it. The
                            // second pass over the same conditions relies on exactly those
                            // branches having run.
                            TextView editCommBut = null;
                            TextView delCommBut = null;
                            TextView commReply = null;
                            TextView commComtClaim = null;

                            // On the viewer's own comment, edit and delete links appear only while
                            // the comment is editable and the order is at stage 1.
                            if (MyUserID == SelectServiceID) {
                                if (EditCommentINT == 1 && StatusOrder == 1) {
                                    editCommBut = new TextView(FullOrder.this);
                                    editCommBut.setTextColor(Color.parseColor("#206fae"));
                                    editCommBut.setTextSize(14);
                                    editCommBut.setText("Изменить");

                                    editCommBut.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Изменить комментарий");
                                            ScrollView scrol = new ScrollView(FullOrder.this);
                                            LinearLayout InDialogCard = new LinearLayout(FullOrder.this);
                                            InDialogCard.setOrientation(LinearLayout.VERTICAL);
                                            InDialogCard.setFocusable(true);
                                            InDialogCard.setFocusableInTouchMode(true);
                                            // Single-line field prefilled with the current text,
                                            // so saving without changes is easy to detect.
                                            final EditText commformedit = new EditText(FullOrder.this);
                                            commformedit.setSingleLine(true);
                                            commformedit.setTextSize(15);
                                            commformedit.setBackgroundResource(R.drawable.borderform);
                                            int InForZ = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            commformedit.setPadding(InForZ, InForZ, InForZ, InForZ);
                                            commformedit.setHint("Текст комментария..");
                                            commformedit.setText(finalCommTextRes);
                                            // Set to the old text when the dialog opens, before
                                            // any save is pressed.
                                            EditCommTextVal = finalCommTextRes;
                                            InDialogCard.addView(commformedit);
                                            scrol.addView(InDialogCard);
                                            dialog.setView(scrol);
                                            ViewGroup.MarginLayoutParams lpcommformedit = (ViewGroup.MarginLayoutParams) commformedit.getLayoutParams();
                                            int Lebel10Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                            int Lebel15Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                            lpcommformedit.setMargins(Lebel10Z, Lebel15Z, Lebel10Z, 0);
                                            commformedit.setLayoutParams(lpcommformedit);

                                            dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Texts under 3 characters are rejected with a
                                                    // toast. An unchanged text falls through both
                                                    // branches, and the dialog closes without a request.
                                                    if (commformedit.getText().toString().length() < 3) {
                                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                "Слишком короткий комментарий!", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    } else if (!commformedit.getText().toString().equals(finalCommTextRes)) {
                                                        EditCommTextVal = commformedit.getText().toString();
                                                        SelCommIDforDo = CommIDResFin;
                                                        // CommPageType 2 marks an edit. It is set with
                                                        // SelCommIDforDo and EditCommTextVal before
                                                        // SendComment starts.
                                                        CommPageType = 2;
                                                        new SendComment().execute();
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

                                    delCommBut = new TextView(FullOrder.this);
                                    delCommBut.setTextColor(Color.parseColor("#bc0f0f"));
                                    delCommBut.setTextSize(14);
                                    delCommBut.setText("Удалить");

                                    delCommBut.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Confirmation before deleting, with a warning that
                                            // the comment cannot be restored.
                                            final AlertDialog.Builder dialog = new AlertDialog.Builder(FullOrder.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            dialog.setTitle("Удалить комментарий");
                                            dialog.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
                                            dialog.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    SelCommIDforDo = CommIDResFin;
                                                    // CommPageType 3 marks a delete of SelCommIDforDo.
                                                    CommPageType = 3;
                                                    new SendComment().execute();
                                                }
                                            });
                                            dialog.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    DateComLayout.addView(editCommBut);
                                    DateComLayout.addView(delCommBut);
                                }
                            } else {
                                // On other users' comments, a reply link appears when signed in at
                                // stage 1, and a complaint link appears always. The comment id is
                                // copied for the complaint subject.
                                final int commentId = CommIDResFin;
                                if (MyUserID > 0 && StatusOrder == 1) {
                                    commReply = new TextView(FullOrder.this);
                                    commReply.setTextColor(Color.parseColor("#206fae"));
                                    commReply.setTextSize(14);
                                    commReply.setText("Ответить");

                                    commReply.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The reply target is the author's user id, while the
                                            // form text gets the author's display name.
                                            SelectCommID = SelectServiceID;
                                            FormForComment.setText(SelectServiceName + ", ");
                                            // Scroll to the form, focus it, then ask the input
                                            // method to show the keyboard, so the user can type
                                            // the reply at once.
                                            ScrollFullOrder.fullScroll(View.FOCUS_DOWN);
                                            FormForComment.requestFocus(0);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(FormForComment, 0);
                                        }
                                    });
                                    DateComLayout.addView(commReply);
                                }
                                commComtClaim = new TextView(FullOrder.this);
                                commComtClaim.setTextColor(Color.parseColor("#bc0f0f"));
                                commComtClaim.setTextSize(14);
                                commComtClaim.setText("Жалоба");

                                commComtClaim.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The complaint is an ACTION_SEND chooser intent with a
                                        // fixed recipient, a subject naming the comment id (for
                                        // example "#42"), and a template body. The user finishes
                                        // it in an outside app.
                                        Intent d = new Intent(Intent.ACTION_SEND);
                                        d.setType("plain/text");
                                        d.putExtra(Intent.EXTRA_EMAIL,
                                                new String[]{"support@service.example"});
                                        d.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #" + Integer.toString(commentId));
                                        d.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
                                        startActivity(d);
                                    }
                                });
                                DateComLayout.addView(commComtClaim);
                            }


                            // The card tree is assembled bottom-up and added to the page before
                            // any sizing, because the layout params used below exist only after
                            // addView.
                            CommentLayout.addView(DateComLayout);
                            WhiteOut.addView(CommentLayout);
                            FlowerOut.addView(WhiteOut);
                            FullCommPage.addView(FlowerOut);


                            // All parents here are LinearLayouts, so each view's params are
                            // LinearLayout params and the MarginLayoutParams casts hold.
                            ViewGroup.LayoutParams lpFlowerOut = (ViewGroup.LayoutParams) FlowerOut.getLayoutParams();
                            lpFlowerOut.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            FlowerOut.setLayoutParams(lpFlowerOut);
                            ViewGroup.MarginLayoutParams mlpFlowerOut = (ViewGroup.MarginLayoutParams) FlowerOut.getLayoutParams();
                            // 5dp gap above each card. applyDimension returns a float, and the
                            // cast truncates it: for example, 5dp at density 1.5 is 7.5, which
                            // becomes 7px.
                            int marg5c = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            mlpFlowerOut.setMargins(0, marg5c, 0, 0);
                            FlowerOut.setLayoutParams(mlpFlowerOut);

                            ViewGroup.LayoutParams lpWhiteOut = (ViewGroup.LayoutParams) WhiteOut.getLayoutParams();
                            lpWhiteOut.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            WhiteOut.setLayoutParams(lpWhiteOut);
                            ViewGroup.MarginLayoutParams mlpWhiteOut = (ViewGroup.MarginLayoutParams) WhiteOut.getLayoutParams();
                            int marg1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            // A 1dp inset on all sides exposes FlowerOut's tint as the card frame.
                            mlpWhiteOut.setMargins(marg1, marg1, marg1, marg1);
                            WhiteOut.setLayoutParams(mlpWhiteOut);

                            ViewGroup.LayoutParams lpPhoto = (ViewGroup.LayoutParams) PhotoLayout.getLayoutParams();
                            // A 65dp square slot holds a 60dp image with a 7dp left margin. For
                            // example, at density 2.0 the slot is 130px, the image 120px and the
                            // margin 14px.
                            int Photo60z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                            lpPhoto.width = Photo60z;
                            lpPhoto.height = Photo60z;
                            PhotoLayout.setLayoutParams(lpPhoto);
                            ViewGroup.MarginLayoutParams mlpPhoto = (ViewGroup.MarginLayoutParams) PhotoLayout.getLayoutParams();
                            int marg7c = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                            mlpPhoto.setMargins(0, marg7c, 0, marg7c);
                            PhotoLayout.setLayoutParams(mlpPhoto);

                            ViewGroup.LayoutParams lpImage = (ViewGroup.LayoutParams) Photo.getLayoutParams();
                            int Image60z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                            lpImage.width = Image60z;
                            lpImage.height = Image60z;
                            Photo.setLayoutParams(lpImage);
                            ViewGroup.MarginLayoutParams mlpImage = (ViewGroup.MarginLayoutParams) Photo.getLayoutParams();
                            mlpImage.setMargins(marg7c, 0, 0, 0);
                            Photo.setLayoutParams(mlpImage);

                            ViewGroup.LayoutParams lpCommentLayout = (ViewGroup.LayoutParams) CommentLayout.getLayoutParams();
                            lpCommentLayout.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            CommentLayout.setLayoutParams(lpCommentLayout);

                            ViewGroup.MarginLayoutParams lpCommName = (ViewGroup.MarginLayoutParams) commName.getLayoutParams();
                            int Lebel8Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            lpCommName.setMargins(Lebel8Z, marg7c, Lebel8Z, 0);
                            commName.setLayoutParams(lpCommName);

                            ViewGroup.MarginLayoutParams lpCommText = (ViewGroup.MarginLayoutParams) commText.getLayoutParams();
                            int Node8Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            // Half of the 8dp value on top. For example, at density 1.5, 8dp is
                            // 12px, giving a 6px top margin.
                            lpCommText.setMargins(Node8Z, Node8Z / 2, Node8Z, 0);
                            commText.setLayoutParams(lpCommText);


                            // A third pass over the same four cases, because only an attached
                            // commentBut has params to adjust. A case added above must be added
                            // here too.
                            if (MyUserID != SelectServiceID && StatusOrder == 1 && MyUserID == OrderUserID && CommentUserType > 1) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 0 || GetFeedback == 1)) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            } else if (MyUserID == SelectServiceID && StatusOrder == 2 && SelectServiceID == artist_id && artist_id > 0) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            } else if ((MyUserID != SelectServiceID && StatusOrder == 2 && MyUserID == OrderUserID && CommentUserType > 1 && SelectServiceID == artist_id && artist_id > 0)
                                    && (GetFeedback == 2 || GetFeedback == 3)) {
                                ViewGroup.LayoutParams lpcommentBut = (ViewGroup.LayoutParams) commentBut.getLayoutParams();
                                lpcommentBut.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                commentBut.setLayoutParams(lpcommentBut);
                                ViewGroup.MarginLayoutParams lpcommentButMar = (ViewGroup.MarginLayoutParams) commentBut.getLayoutParams();
                                int Sevener0Z = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                lpcommentButMar.setMargins(Sevener0Z, Sevener0Z / 2, Sevener0Z, 0);
                                commentBut.setLayoutParams(lpcommentButMar);
                            }

                            ViewGroup.MarginLayoutParams lpDateComLayout = (ViewGroup.MarginLayoutParams) DateComLayout.getLayoutParams();
                            // The date row gets the same side margins as the text, plus a bottom
                            // margin that spaces the card's content from its lower edge.
                            lpDateComLayout.setMargins(Node8Z, Node8Z / 2, Node8Z, Node8Z);
                            DateComLayout.setLayoutParams(lpDateComLayout);


                            // Mirrors the branch that created the links: editCommBut and
                            // delCommBut are non-null exactly when this condition holds.
                            if (MyUserID == SelectServiceID) {
                                if (EditCommentINT == 1 && StatusOrder == 1) {
                                    ViewGroup.MarginLayoutParams lpeditCommBut = (ViewGroup.MarginLayoutParams) editCommBut.getLayoutParams();
                                    // Each link is offset by 10dp (twice the 5dp value) from the
                                    // item before it in the date row.
                                    lpeditCommBut.setMargins(marg5c * 2, 0, 0, 0);
                                    editCommBut.setLayoutParams(lpeditCommBut);

                                    ViewGroup.MarginLayoutParams lpdelCommBut = (ViewGroup.MarginLayoutParams) delCommBut.getLayoutParams();
                                    lpdelCommBut.setMargins(marg5c * 2, 0, 0, 0);
                                    delCommBut.setLayoutParams(lpdelCommBut);
                                }
                            } else {
                                // commReply exists only under this condition, so the check must
                                // stay identical to the one that created it.
                                if (MyUserID > 0 && StatusOrder == 1) {
                                    ViewGroup.MarginLayoutParams lpcommReply = (ViewGroup.MarginLayoutParams) commReply.getLayoutParams();
                                    lpcommReply.setMargins(marg5c * 2, 0, 0, 0);
                                    commReply.setLayoutParams(lpcommReply);
                                }
                                // The complaint link is always created in this branch, so no check
                                // is needed here.
                                ViewGroup.MarginLayoutParams lpcommComClaim = (ViewGroup.MarginLayoutParams) commComtClaim.getLayoutParams();
                                lpcommComClaim.setMargins(marg5c * 2, 0, 0, 0);
                                commComtClaim.setLayoutParams(lpcommComClaim);

                            }
                        }
                        // Set only after every card on the page was built without an exception.
                        CheckLoadComm = true;
                        // The page goes below earlier pages. Earlier pages stay, so each load
                        // extends the thread.
                        CommPlace.addView(FullCommPage);
                        // myHandler gets message 0 only after the page and its photo views are
                        // attached, with the arrays filled for this page.
                        myHandler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        // On a parse error, only a toast appears. Nothing from this page is
                        // attached, though the counters and arrays keep whatever was written
                        // before the failing comment.
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "Ошибка системы!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // Runs after both success and parse failure, so the spinner never stays up and
                    // the form always returns.
                    CommPlace.removeView(LoadProgress);
                    newcomment.setVisibility(View.VISIBLE);
                }
            }else{
                // A null result takes the same cleanup path as the "0" and "1" codes.
                CommPlace.removeView(LoadProgress);
                newcomment.setVisibility(View.VISIBLE);
            }
        }
    }
}
