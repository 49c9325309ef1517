package ru.bravidor;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

public class rating extends AppCompatActivity {

  LinearLayout UserRatingCont;

  int SelectUserID = 0;
  String SelectUserNick = "";
  int MyUserID = 0;

  String FeedTextCont;

  String[] ArrPostContLoad;
  int[] ArrIDPost;

  boolean HaveMoreRating = false;
  int MaxselNumLoad = 0;
  int selNumPostLoad = 0;
  boolean CheckLoadRating = false;

  ScrollView ScrollRating;

  int SelFeedUserID = 0;
  int feedcontval = 0;
  int SelFeedbackID = 0;

  /**
   * Background task that loads one page of feedback and, in onPostExecute, builds a row for each
   * entry and appends the page under UserRatingCont. It runs on the UI thread only in
   * onPostExecute, which is where every view is created.
   */
  class ScrollRating extends AsyncTask<Void, Void, Void> {
    String resultString = null;
    ProgressBar LoadProgress = new ProgressBar(rating.this);

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // The replies "0" and "1" and a null result all fall through to the error toast. "2" closes
      // the screen. Any other reply is parsed as a JSON page.
      if (resultString != null && !resultString.equals("0") && !resultString.equals("1")) {
        if (resultString.equals("2")) {
          finish();
          getIntent();

        } else {
          try {
            JSONObject json = new JSONObject(resultString);
            int countRating = json.length();

            // The per-page index restarts at 0, while MaxselNumLoad keeps counting across pages.
            // That way every photo id stays unique on the screen, and the arrays are indexed from
            // 0 for each page.
            selNumPostLoad = 0;

            ArrPostContLoad = null;
            ArrIDPost = null;
            // The arrays hold 60 slots but a page writes at most 30, one per row. This holds only
            // while the 31-entry rule below caps countRating at 30.
            ArrPostContLoad = new String[60];
            ArrIDPost = new int[60];

            TextView NameOrderOffer = null;
            TextView TitleReplyOffers = null;
            TextView finishorder = null;

            // 31 entries mean there is another page; only 30 are shown
            if (countRating == 31) {
              // HaveMoreRating is only ever set to true here, never cleared. Once a page reports
              // more, later pages still see true.
              HaveMoreRating = true;
              countRating--;
            }

            LinearLayout AllReviews = new LinearLayout(rating.this);
            AllReviews.setBackgroundColor(Color.parseColor("#e2e9ef"));
            AllReviews.setOrientation(LinearLayout.VERTICAL);


            for (int i = 0; i < countRating; i++) {
              // Entries are read by key "Feedback0", "Feedback1" and so on up to countRating - 1.
              // countRating comes from json.length(), so every top-level key counts. An extra key
              // would raise the count past the last Feedback index.
              JSONObject datalist = new JSONObject(json.getString("Feedback" + i));
              final int finfb_id = datalist.getInt("fb_id");
              final int finparent_type = datalist.getInt("parent_type");
              final int finparent_id = datalist.getInt("parent_id");
              final String finparent_name = datalist.getString("parent_name");
              final int finuserid = datalist.getInt("userid");
              final String finalNick_from = datalist.getString("nick_from");
              final String photo_from = datalist.getString("photo_from");
              final int finalId_from = datalist.getInt("id_from");
              final String finfeedback_text = datalist.getString("feedback_text");
              final int finfeedback_cont = datalist.getInt("feedback_cont");
              final int finfeedback_reply = datalist.getInt("send_reply"); //если имеется ответ

              final int finfeedback_editable = datalist.getInt("Editable");

              // The value is discarded, but getInt still throws JSONException when "fb_status" is
              // missing or not a number. That aborts the whole page, not just this row.
              datalist.getInt("fb_status");
              final String finfb_date = datalist.getString("fb_date");

              LinearLayout LayCont = new LinearLayout(rating.this);
              LayCont.setBackgroundColor(Color.parseColor("#e4e9f2"));
              LayCont.setOrientation(LinearLayout.HORIZONTAL);
              LayCont.setGravity(Gravity.CENTER_VERTICAL);

              LinearLayout laySecCont = new LinearLayout(rating.this);
              laySecCont.setBackgroundColor(Color.parseColor("#ffffff"));
              laySecCont.setOrientation(LinearLayout.HORIZONTAL);
              laySecCont.setGravity(Gravity.TOP);

              //фото
              ImageView photo = new ImageView(rating.this);
              // The photo's view id is the running MaxselNumLoad counter. ArrIDPost and
              // ArrPostContLoad share the same slot, so they pair an id with its photo source.
              photo.setId(MaxselNumLoad);
              ArrIDPost[selNumPostLoad] = photo.getId();

              // An empty photo field is stored as the marker "0" so the slot is never an empty
              // string.
              if (photo_from.equals("")) {
                ArrPostContLoad[selNumPostLoad] = "0";
              } else {
                ArrPostContLoad[selNumPostLoad] = photo_from;
              }

              selNumPostLoad++;
              MaxselNumLoad++;

              photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  Intent intent = new Intent(rating.this, profile.class);
                  intent.putExtra("SelectUser", finalId_from);
                  intent.putExtra("SelectUserNick", finalNick_from);
                  startActivity(intent);
                }
              });

              //свойства
              LinearLayout leftcont = new LinearLayout(rating.this);
              leftcont.setOrientation(LinearLayout.VERTICAL);

              //ник
              TextView NickFromUser = new TextView(rating.this);
              NickFromUser.setTextColor(Color.parseColor("#206fae"));
              NickFromUser.setTextSize(16);
              NickFromUser.setText(finalNick_from);

              NickFromUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  Intent intent = new Intent(rating.this, profile.class);
                  intent.putExtra("SelectUser", finalId_from);
                  intent.putExtra("SelectUserNick", finalNick_from);
                  startActivity(intent);
                }
              });


              //текст
              TextView FeedbackText = new TextView(rating.this);
              FeedbackText.setTextSize(13);
              FeedbackText.setTextColor(Color.parseColor("#515151"));
              FeedbackText.setTextIsSelectable(true);
              FeedbackText.setText(finfeedback_text);


              if (finparent_id > 0) {
                NameOrderOffer = new TextView(rating.this);
                NameOrderOffer.setTextSize(13);

                if (finparent_type == 1) {
                  SpannableString redSpannable = new SpannableString("Предложение: " + finparent_name.toString());
                  // Offset 13 is the length of the "Предложение: " prefix, so only the name after
                  // it is underlined. Flag 18 is Spanned.SPAN_INCLUSIVE_INCLUSIVE, and it colours
                  // just the prefix grey.
                  redSpannable.setSpan(new UnderlineSpan(), 13, redSpannable.length(), 0); //подчеркивание
                  redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 13, 18);
                  NameOrderOffer.setText(redSpannable);

                  NameOrderOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      Intent intent = new Intent(rating.this, FullOffer.class);
                      intent.putExtra("SelectOffer", finparent_id);
                      intent.putExtra("OfferUserID", SelectUserNick);
                      startActivity(intent);
                    }
                  });
                } else if (finparent_type == 2) {

                  SpannableString redSpannable = new SpannableString("Заказ: " + finparent_name.toString());
                  // Offset 7 is the length of "Заказ: ", so the underline starts at the order
                  // name.
                  redSpannable.setSpan(new UnderlineSpan(), 7, redSpannable.length(), 0); //подчеркивание
                  redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, 18);
                  NameOrderOffer.setText(redSpannable);


                  NameOrderOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      Intent intent = new Intent(rating.this, FullOrder.class);
                      intent.putExtra("SelectOrder", finparent_id);
                      intent.putExtra("OrderUserID", SelectUserID);
                      startActivity(intent);
                    }
                  });
                } else if (finparent_type == 3) {
                  // Type 3 builds the same label and opens the same order screen as type 2.
                  SpannableString redSpannable = new SpannableString("Заказ: " + finparent_name.toString());
                  redSpannable.setSpan(new UnderlineSpan(), 7, redSpannable.length(), 0); //подчеркивание
                  redSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, 18);
                  NameOrderOffer.setText(redSpannable);


                  NameOrderOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      Intent intent = new Intent(rating.this, FullOrder.class);
                      intent.putExtra("SelectOrder", finparent_id);
                      intent.putExtra("OrderUserID", SelectUserID);
                      startActivity(intent);
                    }
                  });

                } else if (finparent_type == 6) {

                  // Type 6 is a reply feedback, so it gets a plain underlined label with no click
                  // target. Any other parent type leaves NameOrderOffer empty but still added
                  // below.
                  NameOrderOffer.setTextColor(Color.parseColor("#7a7c7a"));
                  SpannableString redSpannable = new SpannableString("Ответный отзыв");
                  redSpannable.setSpan(new UnderlineSpan(), 0, redSpannable.length(), 0);
                  NameOrderOffer.setText(redSpannable);
                  NameOrderOffer.setText(redSpannable);
                }


              }


              // The reply link shows only on the viewer's own page, for feedback without a reply
              // yet, and never for parent types 2 or 3. This exact condition is repeated where the
              // view is added and where its margins are set. All three must stay identical, or a
              // null or stale view from an earlier row is used.
              if (SelectUserID == MyUserID && finfeedback_reply == 0 && finparent_type != 2 && finparent_type != 3) {
                TitleReplyOffers = new TextView(rating.this);
                TitleReplyOffers.setTextSize(13);
                TitleReplyOffers.setTextColor(Color.parseColor("#249524"));
                TitleReplyOffers.setText("Оставить ответный отзыв");

                TitleReplyOffers.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // Connectivity is checked at tap time, not when the row is built, so the link
                    // stays visible while offline.
                    if (!isOnline()) {
                      Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    } else {
                      // A non-positive MyUserID is treated as not signed in and sends the user to
                      // sign-in instead of the dialog.
                      if (MyUserID > 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                        alert.setTitle("Ответный отзыв");
                        ScrollView ScrollAddOffers = new ScrollView(rating.this);
                        LinearLayout cont = new LinearLayout(rating.this);
                        cont.setOrientation(LinearLayout.VERTICAL);
                        cont.setFocusable(true);
                        cont.setFocusableInTouchMode(true);

                        TextView TitleNameOffers = new TextView(rating.this);
                        TitleNameOffers.setTextColor(Color.parseColor("#95a8ac"));
                        TitleNameOffers.setTextSize(14);
                        TitleNameOffers.setGravity(Gravity.LEFT);
                        TitleNameOffers.setText("Текст отзыва:");

                        final EditText OffersText = new EditText(rating.this);
                        OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        OffersText.setSingleLine(false);
                        OffersText.setTextSize(14);
                        OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                        OffersText.setHint("Текст отзыва..");
                        OffersText.setBackgroundResource(R.drawable.borderform);
                        int secpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                        OffersText.setPadding(secpad, secpad, secpad, secpad);


                        TextView TypeFeedBack = new TextView(rating.this);
                        TypeFeedBack.setTextColor(Color.parseColor("#95a8ac"));
                        TypeFeedBack.setTextSize(14);
                        TypeFeedBack.setGravity(Gravity.LEFT);
                        TypeFeedBack.setText("Вид отзыва:");


                        final Spinner SpinTypeFeed = new Spinner(rating.this);
                        SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                        List<String> categories = new ArrayList<>();
                        // Position 0 is a placeholder that the send handler rejects. Position 1
                        // means good and 2 means bad, and the position itself is sent as
                        // feedcontval.
                        categories.add("Вид отзыва");
                        categories.add("Хороший");
                        categories.add("Плохой");
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(rating.this, R.layout.spinner, categories);
                        adapter.setDropDownViewResource(R.layout.spinneropen);
                        SpinTypeFeed.setAdapter(adapter);

                        cont.addView(TitleNameOffers);
                        cont.addView(OffersText);
                        cont.addView(TypeFeedBack);
                        cont.addView(SpinTypeFeed);
                        ScrollAddOffers.addView(cont);
                        alert.setView(ScrollAddOffers);

                        // The margin params exist only after the views were added to the
                        // LinearLayout above, which gives them LinearLayout.LayoutParams. Casting
                        // before addView would fail on a null result.
                        ViewGroup.MarginLayoutParams payedSpaceParams = (ViewGroup.MarginLayoutParams) TitleNameOffers.getLayoutParams();
                        int secpadParams = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int MdiActivity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                        int MdiActivityL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        int MdiActivtyList = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                        payedSpaceParams.setMargins(MdiActivityL, secpadParams, MdiActivityL, 0);
                        TitleNameOffers.setLayoutParams(payedSpaceParams);

                        ViewGroup.MarginLayoutParams cashOutparams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                        cashOutparams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                        OffersText.setLayoutParams(cashOutparams);

                        ViewGroup.MarginLayoutParams sumcache = (ViewGroup.MarginLayoutParams) TypeFeedBack.getLayoutParams();
                        sumcache.setMargins(MdiActivityL, MdiActivity, MdiActivityL, 0);
                        TypeFeedBack.setLayoutParams(sumcache);


                        ViewGroup.MarginLayoutParams dateStartParams = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                        dateStartParams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                        SpinTypeFeed.setLayoutParams(dateStartParams);


                        alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {

                            // Text shorter than 10 characters is rejected before the type check,
                            // so the user sees one message at a time. Both rejections close the
                            // dialog without sending.
                            if (OffersText.getText().toString().length() < 10) {
                              Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                            } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                              Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                            } else {

                              // The chosen row's id, the type and the text go into activity fields
                              // that the send task reads. A second send started before the first
                              // reads them would overwrite them.
                              SelFeedbackID = finfb_id;
                              feedcontval = SpinTypeFeed.getSelectedItemPosition();
                              FeedTextCont = OffersText.getText().toString();
                              SendNewFeedback connect = new rating.SendNewFeedback();
                              connect.execute();

                            }
                          }
                        });
                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                          }
                        });
                        alert.show();
                      } else {
                        Intent intent = new Intent(rating.this, signin.class);
                        startActivity(intent);
                      }

                    }

                  }
                });
              }


              LinearLayout StarAndData = new LinearLayout(rating.this);
              StarAndData.setOrientation(LinearLayout.HORIZONTAL);
              StarAndData.setGravity(Gravity.CENTER_VERTICAL);

              TextView DataFeedback = new TextView(rating.this);
              DataFeedback.setTextColor(Color.parseColor("#8a8c8a"));
              DataFeedback.setTextSize(13);
              DataFeedback.setText(finfb_date);
              DataFeedback.setGravity(Gravity.CENTER_VERTICAL);

              //картинка
              ImageView cont = new ImageView(rating.this);
              // Only a value of 1 shows the plus icon. Every other value, including 0 and 2, shows
              // minus.
              if (finfeedback_cont == 1) cont.setImageResource(R.drawable.plus);
              else cont.setImageResource(R.drawable.minus);

              laySecCont.addView(photo);

              leftcont.addView(NickFromUser);
              leftcont.addView(FeedbackText);
              // The same finparent_id > 0 test guards creation and the margin step below. Without
              // it NameOrderOffer is null or belongs to a previous row.
              if (finparent_id > 0) leftcont.addView(NameOrderOffer);
              if (SelectUserID == MyUserID && finfeedback_reply == 0 && finparent_type != 2 && finparent_type != 3) {
                leftcont.addView(TitleReplyOffers);
              }
              StarAndData.addView(cont);
              StarAndData.addView(DataFeedback);

              // The edit link appears only on feedback written by the viewer and marked editable
              // by the server.
              if (MyUserID == finalId_from) {
                if (finfeedback_editable == 1) {
                  finishorder = new TextView(rating.this);
                  finishorder.setTextColor(Color.parseColor("#206fae"));
                  finishorder.setTextSize(13);
                  finishorder.setText("Изменить");
                  finishorder.setGravity(Gravity.CENTER_VERTICAL);

                  finishorder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                      AlertDialog.Builder alert = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                      alert.setTitle("Изменение отзыва");
                      ScrollView ScrollAddOffers = new ScrollView(rating.this);
                      LinearLayout cont = new LinearLayout(rating.this);
                      cont.setOrientation(LinearLayout.VERTICAL);
                      cont.setFocusable(true);
                      cont.setFocusableInTouchMode(true);

                      TextView TitleNameOffers = new TextView(rating.this);
                      TitleNameOffers.setTextColor(Color.parseColor("#95a8ac"));
                      TitleNameOffers.setTextSize(14);
                      TitleNameOffers.setGravity(Gravity.LEFT);
                      TitleNameOffers.setText("Текст отзыва:");

                      final EditText OffersText = new EditText(rating.this);
                      OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                      OffersText.setSingleLine(false);
                      OffersText.setTextSize(14);
                      OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                      OffersText.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                      OffersText.setHint("Текст отзыва..");
                      // The edit dialog starts with the current text, so the 10-character minimum
                      // applies to the edited result.
                      OffersText.setText(finfeedback_text);
                      OffersText.setBackgroundResource(R.drawable.borderform);
                      int secpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                      OffersText.setPadding(secpad, secpad, secpad, secpad);


                      TextView TypeFeedBack = new TextView(rating.this);
                      TypeFeedBack.setTextColor(Color.parseColor("#95a8ac"));
                      TypeFeedBack.setTextSize(14);
                      TypeFeedBack.setGravity(Gravity.LEFT);
                      TypeFeedBack.setText("Вид отзыва:");


                      final Spinner SpinTypeFeed = new Spinner(rating.this);
                      SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                      List<String> categories = new ArrayList<>();
                      categories.add("Вид отзыва");
                      categories.add("Хороший");
                      categories.add("Плохой");
                      ArrayAdapter<String> adapter = new ArrayAdapter<String>(rating.this, R.layout.spinner, categories);
                      adapter.setDropDownViewResource(R.layout.spinneropen);
                      SpinTypeFeed.setAdapter(adapter);

                      // The stored type is preselected, so 1 or 2 picks good or bad. A 0 leaves
                      // the placeholder selected and forces a choice before sending. A value above
                      // 2 would be out of the adapter's range.
                      if (finfeedback_cont > 0) {
                        SpinTypeFeed.setSelection(finfeedback_cont);
                      }

                      cont.addView(TitleNameOffers);
                      cont.addView(OffersText);
                      cont.addView(TypeFeedBack);
                      cont.addView(SpinTypeFeed);
                      ScrollAddOffers.addView(cont);
                      alert.setView(ScrollAddOffers);

                      ViewGroup.MarginLayoutParams payedSpaceParams = (ViewGroup.MarginLayoutParams) TitleNameOffers.getLayoutParams();
                      int secpadParams = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                      int MdiActivity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                      int MdiActivityL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                      int MdiActivtyList = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                      payedSpaceParams.setMargins(MdiActivityL, secpadParams, MdiActivityL, 0);
                      TitleNameOffers.setLayoutParams(payedSpaceParams);

                      ViewGroup.MarginLayoutParams cashOutparams = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                      cashOutparams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                      OffersText.setLayoutParams(cashOutparams);

                      ViewGroup.MarginLayoutParams sumcache = (ViewGroup.MarginLayoutParams) TypeFeedBack.getLayoutParams();
                      sumcache.setMargins(MdiActivityL, MdiActivity, MdiActivityL, 0);
                      TypeFeedBack.setLayoutParams(sumcache);


                      ViewGroup.MarginLayoutParams dateStartParams = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                      dateStartParams.setMargins(MdiActivity, MdiActivtyList, MdiActivity, 0);
                      SpinTypeFeed.setLayoutParams(dateStartParams);


                      alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                          if (OffersText.getText().toString().length() < 10) {
                            Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                          } else if (SpinTypeFeed.getSelectedItemPosition() == 0) {
                            Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                          } else {

                            SelFeedbackID = finfb_id;
                            // Only the edit path sets SelFeedUserID. The reply path leaves
                            // whatever value an earlier edit stored.
                            SelFeedUserID = finuserid;
                            feedcontval = SpinTypeFeed.getSelectedItemPosition();
                            FeedTextCont = OffersText.getText().toString();
                            EditFeedbackSend connect = new rating.EditFeedbackSend();
                            connect.execute();

                          }
                        }
                      });
                      alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      });
                      alert.show();
                    }
                  });
                  StarAndData.addView(finishorder);
                }
              }

              leftcont.addView(StarAndData);
              laySecCont.addView(leftcont);

              LayCont.addView(laySecCont);
              AllReviews.addView(LayCont);


              // getLayoutParams is non-null here only because LayCont was just added to
              // AllReviews.
              ViewGroup.LayoutParams heightparams = LayCont.getLayoutParams();
              heightparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
              LayCont.setLayoutParams(heightparams);

              ViewGroup.MarginLayoutParams BottomOrder = (ViewGroup.MarginLayoutParams) LayCont.getLayoutParams();
              int MdiActivtyList = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
              // The 15 dp bottom gap goes only under the very last row, when no further page
              // exists. With a next page the list ends flush, ready for more rows.
              if (HaveMoreRating == false && i + 1 == countRating) {
                BottomOrder.setMargins(0, 0, 0, MdiActivtyList);
              } else {
                BottomOrder.setMargins(0, 0, 0, 0);
              }
              LayCont.setLayoutParams(BottomOrder);

              ViewGroup.LayoutParams WidthSecCont = laySecCont.getLayoutParams();
              WidthSecCont.width = ViewGroup.LayoutParams.MATCH_PARENT;
              laySecCont.setLayoutParams(WidthSecCont);

              // A 1 dp bottom margin on the white inner block lets the grey outer background show
              // as a divider between rows. The last row gets one only when another page follows. A
              // single-row page gets none.
              if (i == 0 && countRating > 1) {
                ViewGroup.MarginLayoutParams marginFooterSec = (ViewGroup.MarginLayoutParams) laySecCont.getLayoutParams();
                marginFooterSec.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                laySecCont.setLayoutParams(marginFooterSec);
              } else if (i > 0 && i + 1 != countRating) {
                ViewGroup.MarginLayoutParams marginFooterSec = (ViewGroup.MarginLayoutParams) laySecCont.getLayoutParams();
                marginFooterSec.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                laySecCont.setLayoutParams(marginFooterSec);
              } else if (i + 1 == countRating && HaveMoreRating == true) {
                ViewGroup.MarginLayoutParams marginFooterSec = (ViewGroup.MarginLayoutParams) laySecCont.getLayoutParams();
                marginFooterSec.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                laySecCont.setLayoutParams(marginFooterSec);
              }


              // This is 10 dp converted to pixels for the current density; at a density of 2.0 it
              // is 20 px. The same secpad is reused for the photo, nick, text and row margins.
              int secpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
              ViewGroup.LayoutParams heightprofpost = photo.getLayoutParams();
              // The avatar is a fixed 65 by 65 dp square, so rows line up whatever image is loaded
              // later.
              heightprofpost.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
              heightprofpost.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
              photo.setLayoutParams(heightprofpost);

              ViewGroup.MarginLayoutParams OfferNickParams = (ViewGroup.MarginLayoutParams) photo.getLayoutParams();
              OfferNickParams.setMargins(secpad, secpad, 0, secpad);
              photo.setLayoutParams(OfferNickParams);

              ViewGroup.LayoutParams widthparams = leftcont.getLayoutParams();
              widthparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
              leftcont.setLayoutParams(widthparams);


              ViewGroup.MarginLayoutParams NickPadParams = (ViewGroup.MarginLayoutParams) NickFromUser.getLayoutParams();
              NickPadParams.setMargins(secpad, secpad, secpad, 0);
              NickFromUser.setLayoutParams(NickPadParams);

              ViewGroup.LayoutParams heightNameParams = FeedbackText.getLayoutParams();
              heightNameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
              FeedbackText.setLayoutParams(heightNameParams);

              ViewGroup.MarginLayoutParams NamePadOrderOffer = (ViewGroup.MarginLayoutParams) FeedbackText.getLayoutParams();
              // Half of secpad gives 5 dp, or 10 px at density 2.0, between the nick, text and
              // label lines.
              NamePadOrderOffer.setMargins(secpad, secpad / 2, secpad, 0);
              FeedbackText.setLayoutParams(NamePadOrderOffer);

              if (finparent_id > 0) {
                ViewGroup.LayoutParams heightNameOrder = NameOrderOffer.getLayoutParams();
                heightNameOrder.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                NameOrderOffer.setLayoutParams(heightNameOrder);

                ViewGroup.MarginLayoutParams NamePadOrderOffer1 = (ViewGroup.MarginLayoutParams) NameOrderOffer.getLayoutParams();
                NamePadOrderOffer1.setMargins(secpad, secpad / 2, secpad, 0);
                NameOrderOffer.setLayoutParams(NamePadOrderOffer1);
              }


              if (SelectUserID == MyUserID && finfeedback_reply == 0 && finparent_type != 2 && finparent_type != 3) {
                ViewGroup.LayoutParams heightNameOrderOffer = TitleReplyOffers.getLayoutParams();
                heightNameOrderOffer.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                TitleReplyOffers.setLayoutParams(heightNameOrderOffer);

                ViewGroup.MarginLayoutParams NamePadOrderOffer2 = (ViewGroup.MarginLayoutParams) TitleReplyOffers.getLayoutParams();
                NamePadOrderOffer2.setMargins(secpad, secpad / 2, secpad, 0);
                TitleReplyOffers.setLayoutParams(NamePadOrderOffer2);
              }

              ViewGroup.LayoutParams Widthstardatalay = StarAndData.getLayoutParams();
              Widthstardatalay.width = ViewGroup.LayoutParams.MATCH_PARENT;
              StarAndData.setLayoutParams(Widthstardatalay);


              ViewGroup.MarginLayoutParams BottomCont2 = (ViewGroup.MarginLayoutParams) StarAndData.getLayoutParams();
              // The date line sits 7 dp under the text and keeps the full secpad on its sides and
              // bottom.
              int BottomCont25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
              BottomCont2.setMargins(secpad, BottomCont25, secpad, secpad);
              StarAndData.setLayoutParams(BottomCont2);


              ViewGroup.LayoutParams heightsmallstart = cont.getLayoutParams();
              int StarHei = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
              int StarWei = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

              // The plus or minus icon ends up 28 dp wide and 15 dp high.
              heightsmallstart.width = StarHei;
              heightsmallstart.height = StarWei;
              cont.setLayoutParams(heightsmallstart);

              ViewGroup.MarginLayoutParams NamePadOrderOffer10 = (ViewGroup.MarginLayoutParams) DataFeedback.getLayoutParams();
              int secpad2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
              NamePadOrderOffer10.setMargins(secpad2, 0, 0, 0);
              DataFeedback.setLayoutParams(NamePadOrderOffer10);

              // finishorder is non-null only under the same two conditions that created it above.
              // Any change to one test must be mirrored here.
              if (MyUserID == finalId_from && finfeedback_editable == 1) {
                ViewGroup.MarginLayoutParams NamePadOrderOffer100 = (ViewGroup.MarginLayoutParams) finishorder.getLayoutParams();
                NamePadOrderOffer100.setMargins(secpad2, 0, 0, 0);
                finishorder.setLayoutParams(NamePadOrderOffer100);
              }

            }

            // The flag is set only after a page parsed fully. A JSONException in any row skips it,
            // along with the view insertion below.
            CheckLoadRating = true;

            // The whole page is attached in one addView after all rows are built, so a parse error
            // leaves no partial page on screen.
            UserRatingCont.addView(AllReviews);
            UserRatingCont.removeView(LoadProgress);
            myHandler.sendEmptyMessage(0);

          } catch (JSONException e) {

          }
        }
      } else {

        Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
      }
    }

  }
}
