/*
 * Shows one offer screen with a paged list of comments built entirely in code. ScrollLoadComm
 * reads a reply string in onPostExecute and then does one of three things: it hides its spinner,
 * restarts the activity, or parses a JSON page of up to ten comments into nested LinearLayouts
 * appended to CommPlace. Each comment row gets the author, text and date, plus links chosen by
 * comparing MyUserID with the author and checking ResComm. Edit and delete links write their
 * target into the shared fields SelCommIDforDo, EditCommTextVal and CommPageType before starting
 * SendComment. GetOfferInfo holds the offer header views, looked up when the task is created.
 */
package ru.bravidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FullOffer extends AppCompatActivity {
	
	/**
	 * Reply links scroll ScrollFullOffer to the bottom so FormForComment is in view; newcomment is
	 * the block revealed after a load only when ResComm is 1.
	 */
	ScrollView ScrollFullOffer;
	LinearLayout newcomment;
	EditText FormForComment;
	
	LinearLayout CommPlace;
	
	/**
	 * SelectCommID receives the user id of the author being replied to. MyUserID is compared with
	 * each comment's author id to choose the row's links, and a value of 0 or below suppresses
	 * reply links.
	 */
	int SelectCommID, MyUserID = 0;
	
	/**
	 * Parallel arrays for the current page: slot i holds the avatar view id and the photo value of
	 * the i-th rendered comment. selNumPostLoad is the next free slot and restarts at 0 each page,
	 * while MaxselNumLoad keeps counting across pages so avatar ids do not repeat.
	 */
	String[] ArrPostContLoad;
	int[] ArrIDPost;
	
	/**
	 * A value of 1 enables both the new-comment block and the reply links on other users'
	 * comments; any other value hides both.
	 */
	int ResComm = 1;
	/**
	 * Set to 2 before an edit and 3 before a delete, together with SelCommIDforDo and
	 * EditCommTextVal, right before new SendComment().execute() is called with no arguments.
	 */
	int CommPageType = 0;
	
	String EditCommTextVal = "";
	int SelCommIDforDo = 0;
	
	/**
	 * Becomes true when a page reply holds eleven entries.
	 */
	boolean HaveMoreComments = false;
	int MaxselNumLoad = 0;
	int selNumPostLoad = 0;
	
	/**
	 * Becomes true only after a parsed page has been appended to CommPlace.
	 */
	Boolean CheckLoadComm = false;
	
	/**
	 * Renders one page of comments from resultString. Null or "0" and "1" only drop the spinner
	 * and reveal the new-comment block when ResComm is 1. "2" restarts the activity, and any other
	 * value is parsed as a JSON page.
	 */
	class ScrollLoadComm extends AsyncTask<Void, Void, Void> {
		
		String resultString = null;
		
		ProgressBar LoadProgress = new ProgressBar(FullOffer.this);
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if(resultString != null && !resultString.equals("0")) {
				if(resultString.equals("1")) {
					CommPlace.removeView(LoadProgress);
					if(ResComm == 1) { newcomment.setVisibility(View.VISIBLE); }
				} else if(resultString.equals("2")) {
					finish();
					startActivity(getIntent());
				} else {
					try {
						JSONObject jsonMain = new JSONObject(resultString);
						int countcomm = jsonMain.length();
						
						// Each page starts at slot 0 in fresh arrays of 25, more than the ten
						// comments a page can render, so slot indices stay within capacity.
						selNumPostLoad = 0;
						
						ArrPostContLoad = null;
						ArrIDPost = null;
						
						ArrPostContLoad = new String[25];
						ArrIDPost = new int[25];
						
						// An eleventh entry only signals that more comments are available
						if(countcomm == 11) { countcomm = 10; HaveMoreComments = true; }
						
						LinearLayout CommPlaceLoad = new LinearLayout(FullOffer.this);
						CommPlaceLoad.setOrientation(LinearLayout.VERTICAL);
						
						// Entries are read by the keys Comm0 to Comm(countcomm-1), so with eleven
						// entries the key Comm10 is never read. A missing key or field throws
						// JSONException and drops the whole page, including rows already built,
						// because CommPlaceLoad is attached only after the loop.
						for(int numload1 = 0; numload1 < countcomm; numload1++ ) {
							JSONObject jsonPostComm = new JSONObject(jsonMain.getString("Comm"+numload1));
							
							int CommID = jsonPostComm.getInt("CommID");
							
							String CommText = jsonPostComm.getString("CommText");
							
							// nick, userName and userId are captured by the click listeners, so
							// each row's links keep their own comment's values after the loop
							// moves on.
							final String nick = jsonPostComm.getString("CommNick");
							
							final String userName = jsonPostComm.getString("CommName");
							final int userId = jsonPostComm.getInt("CommUserID");
							
							String UserPhoto = jsonPostComm.getString("CommPhoto");
							String CommDate = jsonPostComm.getString("CommDate");
							int Editable = jsonPostComm.getInt("Editable");
							
							LinearLayout FullCommBodyWrap = new LinearLayout(FullOffer.this);
							FullCommBodyWrap.setBackgroundColor(Color.parseColor("#cad7e2"));
							FullCommBodyWrap.setOrientation(LinearLayout.HORIZONTAL);
								
							LinearLayout FullCommBody = new LinearLayout(FullOffer.this);
							FullCommBody.setBackgroundColor(Color.parseColor("#ffffff"));
							FullCommBody.setOrientation(LinearLayout.HORIZONTAL);
							
							LinearLayout UserIconBlock = new LinearLayout(FullOffer.this);
							UserIconBlock.setBackgroundColor(Color.parseColor("#ffffff"));
							UserIconBlock.setOrientation(LinearLayout.VERTICAL);
							UserIconBlock.setGravity(Gravity.TOP);
								
							LinearLayout MiniContentBlock = new LinearLayout(FullOffer.this);
							MiniContentBlock.setOrientation(LinearLayout.VERTICAL);
							
							TextView CommUserName = new TextView(FullOffer.this);
							CommUserName.setTextColor(Color.parseColor("#206fae"));
							CommUserName.setTextSize(15);
							CommUserName.setText(userName);
							// The name and the avatar both open the profile screen with the
							// author's id and nick.
							CommUserName.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(FullOffer.this, profile.class);
									
									intent.putExtra("SelectUser", userId);
									intent.putExtra("SelectUserNick", nick);
									
									startActivity(intent);
								}
							});
							
							TextView CommTextTV = new TextView(FullOffer.this);
							CommTextTV.setTextSize(15);
							CommTextTV.setTextColor(Color.parseColor("#2e2e2e"));
							CommTextTV.setTextIsSelectable(true);
							
							CommTextTV.setText(CommText);
							
							LinearLayout ContentUnder = new LinearLayout(FullOffer.this);
							ContentUnder.setOrientation(LinearLayout.HORIZONTAL);
							
							TextView CommDateTV = new TextView(FullOffer.this);
							CommDateTV.setTextColor(Color.parseColor("#a2a2a2"));
							CommDateTV.setTextSize(14);
							
							CommDateTV.setText(CommDate);
							
							ImageView CommAvatar = new ImageView(FullOffer.this);
							
							// The avatar id is the running counter MaxselNumLoad. For example,
							// after a first page of ten, the third comment of the second page gets
							// id 12. The same id is stored in ArrIDPost, paired with the photo
							// value in the same slot.
							CommAvatar.setId(MaxselNumLoad);
							
							ArrIDPost[selNumPostLoad] = CommAvatar.getId();
							// An author with no photo value is recorded as the marker "0" in the
							// photo array.
							if(UserPhoto.equals("")) {
								ArrPostContLoad[selNumPostLoad] = "0";
							} else {
								ArrPostContLoad[selNumPostLoad] = UserPhoto;
							}
							selNumPostLoad++;
							MaxselNumLoad++;
							
							CommAvatar.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(FullOffer.this, profile.class);
									
									intent.putExtra("SelectUser", userId);
									intent.putExtra("SelectUserNick", nick);
									
									startActivity(intent);
								}
							});
							
							UserIconBlock.addView(CommAvatar);
							FullCommBody.addView(UserIconBlock);
							
							MiniContentBlock.addView(CommUserName);
							MiniContentBlock.addView(CommTextTV);
							ContentUnder.addView(CommDateTV);
								
							// The four link views start null, and only those matching the row's
							// case are created. The addView block and the margin block below
							// repeat exactly the same conditions, so changing one condition
							// without the others would pass a null view to addView or
							// getLayoutParams.
							TextView EditComm = null, DeleteComm = null, AnswerComm = null, ComplComm = null;
							// Own comments get edit and delete links only when the reply marks
							// them with Editable equal to 1. Other users' comments get a complaint
							// link, plus a reply link when MyUserID is above 0 and ResComm is 1.
							if(MyUserID == userId) {
								if(Editable == 1) {
									EditComm = new TextView(FullOffer.this);
									EditComm.setTextColor(Color.parseColor("#206fae"));
									EditComm.setTextSize(14);
									EditComm.setText("Изменить");
									EditComm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder CommEditForm = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
											CommEditForm.setTitle("Изменить комментарий");
											
											ScrollView CommFormScroll = new ScrollView(FullOffer.this);
											LinearLayout CommFormWrap = new LinearLayout(FullOffer.this);
											CommFormWrap.setOrientation(LinearLayout.VERTICAL);
											
											CommFormWrap.setFocusable(true);
											CommFormWrap.setFocusableInTouchMode(true);
											
											final EditText CommFormEdit = new EditText(FullOffer.this);
											
											CommFormEdit.setSingleLine(true);
											CommFormEdit.setTextSize(15);
											CommFormEdit.setBackgroundResource(R.drawable.borderform);
											// applyDimension converts density-independent units to
											// pixels; for example, 8 dp at a density of 2.0
											// becomes 16 px.
											int formpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
											CommFormEdit.setPadding(formpad, formpad, formpad, formpad);
											CommFormEdit.setHint("Текст комментария..");
											CommFormEdit.setText(CommText);
											// EditCommTextVal is primed with the current text when
											// the dialog opens and overwritten only when a changed
											// text is saved.
											EditCommTextVal = CommText;
											
											CommFormWrap.addView(CommFormEdit);
											
											CommFormScroll.addView(CommFormWrap);
											
											CommEditForm.setView(CommFormScroll);
											
											// getLayoutParams returns params here only because
											// CommFormEdit was already added to CommFormWrap.
											// Moving that addView below this line would leave
											// nothing to cast.
											ViewGroup.MarginLayoutParams formLayoutParams = (ViewGroup.MarginLayoutParams) CommFormEdit.getLayoutParams();
											
											int margbut = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
											int margtop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
											
											formLayoutParams.setMargins(margbut, margtop, margbut, 0);
											
											CommFormEdit.setLayoutParams(formLayoutParams);
											
											CommEditForm.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Save rejects text shorter than 3 characters with a
													// toast, for example "ok", and does nothing when the
													// text equals the original. Otherwise it records the
													// new text, the comment id and mode 2, then starts
													// SendComment.
													if(CommFormEdit.getText().toString().length() < 3) { Toast.makeText(getApplicationContext(), "Слишком короткий комментарий!", Toast.LENGTH_SHORT).show(); } else { if(!CommFormEdit.getText().toString().equals(CommText)) {
														EditCommTextVal = CommFormEdit.getText().toString();
														SelCommIDforDo = CommID;
														CommPageType = 2;
														new SendComment().execute();
													} }
													
												}
											});
											CommEditForm.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
												}
											});
											
											CommEditForm.show();
										}
									});
									
									DeleteComm = new TextView(FullOffer.this);
									DeleteComm.setTextColor(Color.parseColor("#bc0f0f"));
									DeleteComm.setTextSize(14);
									DeleteComm.setText("Удалить");
									DeleteComm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder CommDeleteForm = new AlertDialog.Builder(FullOffer.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
											CommDeleteForm.setTitle("Удалить комментарий");
											CommDeleteForm.setMessage("Вы уверены? Восстановить комментарий будет невозможно.");
											CommDeleteForm.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Deletion goes through a confirmation dialog; only
													// its positive button sets the target id and mode 3
													// and starts SendComment.
													SelCommIDforDo = CommID;
													CommPageType = 3;
													new SendComment().execute();
												}
											});
											CommDeleteForm.setNegativeButton("Отклонить", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
												}
											});
											
											CommDeleteForm.show();
										}
									});
								}
							} else {
								if(MyUserID > 0 && ResComm == 1) {
									AnswerComm = new TextView(FullOffer.this);
									AnswerComm.setTextColor(Color.parseColor("#206fae"));
									AnswerComm.setTextSize(14);
									AnswerComm.setText("Ответить");
									AnswerComm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The form is prefilled with the author's name
											// followed by a comma and a space, and the author's
											// user id is kept in SelectCommID.
											SelectCommID = userId;
											
											FormForComment.setText(userName+", ");
											
											// The view is scrolled to the bottom before the form
											// takes focus, and showSoftInput then opens the
											// keyboard for it.
											ScrollFullOffer.fullScroll(ScrollView.FOCUS_DOWN);
		
											FormForComment.requestFocus(0);
											
											InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
											im.showSoftInput(FormForComment, 0);
										}
									});
								}
								ComplComm = new TextView(FullOffer.this);
								ComplComm.setTextColor(Color.parseColor("#bc0f0f"));
								ComplComm.setTextSize(14);
								ComplComm.setText("Жалоба");
								// A final copy of the id is captured for the complaint subject,
								// which ends with the comment number.
								final int CommID3 = CommID;
								ComplComm.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The complaint is handed to an app that handles
										// ACTION_SEND, with the recipient, a subject naming the
										// comment and a prompt text prefilled.
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("plain/text");
										intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@service.example" });
										intent.putExtra(Intent.EXTRA_SUBJECT, "Жалоба на комментарий #"+Integer.toString(CommID3));
										intent.putExtra(Intent.EXTRA_TEXT, "Напишите причину жалобы.");
										startActivity(intent);
									}
								});
							}
							
							int rmarbut = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
							
							// Links are added after the date, so they line up to its right in the
							// horizontal ContentUnder row.
							if(MyUserID == userId) {
								if(Editable == 1) { ContentUnder.addView(EditComm); ContentUnder.addView(DeleteComm); }
							} else {
								if(MyUserID > 0 && ResComm == 1) { ContentUnder.addView(AnswerComm); }
								ContentUnder.addView(ComplComm);
							}
							
							MiniContentBlock.addView(ContentUnder);
							FullCommBody.addView(MiniContentBlock);
							
							FullCommBodyWrap.addView(FullCommBody);
							CommPlaceLoad.addView(FullCommBodyWrap);
							
							// Margins are applied only after each view has been attached, because
							// getLayoutParams returns the parent's LinearLayout params only once a
							// view has a parent. Every cast to MarginLayoutParams below relies on
							// that order.
							ViewGroup.LayoutParams BodyOfferWrapLP = FullCommBodyWrap.getLayoutParams(); BodyOfferWrapLP.width = LinearLayout.LayoutParams.MATCH_PARENT; FullCommBodyWrap.setLayoutParams(BodyOfferWrapLP);
							ViewGroup.MarginLayoutParams BodyOfferWrapMLP = (ViewGroup.MarginLayoutParams)FullCommBodyWrap.getLayoutParams();
							
							int bordercomm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
							BodyOfferWrapMLP.setMargins(0, bordercomm, 0, 0);
							FullCommBodyWrap.setLayoutParams(BodyOfferWrapMLP);
							
							ViewGroup.LayoutParams BodyOfferMainLP = FullCommBody.getLayoutParams(); BodyOfferMainLP.width = LinearLayout.LayoutParams.MATCH_PARENT; FullCommBody.setLayoutParams(BodyOfferMainLP);
							ViewGroup.MarginLayoutParams BodyOfferMainMLP = (ViewGroup.MarginLayoutParams)FullCommBody.getLayoutParams();
							
							int foffer1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
							
							BodyOfferMainMLP.setMargins(foffer1, foffer1, foffer1, foffer1);
							FullCommBody.setLayoutParams(BodyOfferMainMLP);
							
							// The icon column is 65 dp square with 7 dp above and below it, and
							// the 60 dp avatar inside it is inset 7 dp from the left.
							ViewGroup.LayoutParams BlockIconLP = UserIconBlock.getLayoutParams(); BlockIconLP.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
							BlockIconLP.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
							UserIconBlock.setLayoutParams(BlockIconLP);
							
							ViewGroup.MarginLayoutParams BlockIconMLP = (ViewGroup.MarginLayoutParams)UserIconBlock.getLayoutParams();
							
							int usericon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
							BlockIconMLP.setMargins(0, usericon, 0, usericon);
							
							UserIconBlock.setLayoutParams(BlockIconMLP);
							
							ViewGroup.LayoutParams BlockIconLP2 = CommAvatar.getLayoutParams();
							BlockIconLP2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
							BlockIconLP2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
							CommAvatar.setLayoutParams(BlockIconLP2);
							
							ViewGroup.MarginLayoutParams BlockIconMLP2 = (ViewGroup.MarginLayoutParams)CommAvatar.getLayoutParams();
							
							BlockIconMLP2.setMargins(usericon, 0, 0, 0);
							
							CommAvatar.setLayoutParams(BlockIconMLP2);
							
							ViewGroup.LayoutParams MiniContentBlockLP = MiniContentBlock.getLayoutParams(); MiniContentBlockLP.width = LinearLayout.LayoutParams.MATCH_PARENT; MiniContentBlock.setLayoutParams(MiniContentBlockLP);
							
							ViewGroup.MarginLayoutParams CommUserNameMLP = (ViewGroup.MarginLayoutParams)CommUserName.getLayoutParams();
									
							int text2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
							
							CommUserNameMLP.setMargins(text2, usericon, text2, 0);
							CommUserName.setLayoutParams(CommUserNameMLP);
							
							ViewGroup.MarginLayoutParams CommTextTVMLP = (ViewGroup.MarginLayoutParams)CommTextTV.getLayoutParams();
							
							int text1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
							
							// text1/2 halves the pixel value; for example, 16 px at density 2.0
							// gives an 8 px gap between the name and the text.
							CommTextTVMLP.setMargins(text1, text1/2, text1, 0);
							CommTextTV.setLayoutParams(CommTextTVMLP);
							
							ViewGroup.MarginLayoutParams CommDateTVMLP = (ViewGroup.MarginLayoutParams)ContentUnder.getLayoutParams();
							
							CommDateTVMLP.setMargins(text1, text1/2, text1, text1);
							ContentUnder.setLayoutParams(CommDateTVMLP);
							
							if(MyUserID == userId) {
								if(Editable == 1) {
									ViewGroup.MarginLayoutParams EditCommMLP = (ViewGroup.MarginLayoutParams)EditComm.getLayoutParams();
									
									// Each link sits rmarbut*2 pixels, that is 10 dp, to the right
									// of the view before it.
									EditCommMLP.setMargins(rmarbut*2, 0, 0, 0);
									EditComm.setLayoutParams(EditCommMLP);
									
									ViewGroup.MarginLayoutParams DeleteCommMLP = (ViewGroup.MarginLayoutParams)DeleteComm.getLayoutParams();
									
									DeleteCommMLP.setMargins(rmarbut*2, 0, 0, 0);
									DeleteComm.setLayoutParams(DeleteCommMLP);
								}
							} else {
								if(MyUserID > 0 && ResComm == 1) {
									ViewGroup.MarginLayoutParams AnswerCommMLP = (ViewGroup.MarginLayoutParams)AnswerComm.getLayoutParams();
									AnswerCommMLP.setMargins(rmarbut*2, 0, 0, 0);
									AnswerComm.setLayoutParams(AnswerCommMLP);
								}
								
								ViewGroup.MarginLayoutParams ComplCommMLP = (ViewGroup.MarginLayoutParams)ComplComm.getLayoutParams();
								ComplCommMLP.setMargins(rmarbut*2, 0, 0, 0);
								ComplComm.setLayoutParams(ComplCommMLP);
							}
						}
						
						// The page is appended below earlier pages instead of replacing them, so
						// successive loads stack up in CommPlace.
						CheckLoadComm = true;
						CommPlace.addView(CommPlaceLoad);
						
						// Message 0 is sent only after a page has parsed and been attached.
						myHandler.sendEmptyMessage(0);
						
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
					}
					
					// These steps run whether parsing succeeded or threw JSONException, so the
					// spinner is removed once any non-special reply has been handled.
					CommPlace.removeView(LoadProgress);
					if(ResComm == 1) {
						newcomment.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Null and "0" replies end the load the same way as "1".
				CommPlace.removeView(LoadProgress);
				if(ResComm == 1) {
					newcomment.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * The view fields are initialised when a GetOfferInfo is constructed, so it must be created
	 * after the activity's layout is set. Before that, findViewById returns null for each of them.
	 */
	class GetOfferInfo extends AsyncTask<Void, Void, Void> {
		
		String resultString = null;
		
		ProgressBar LoadProgress = new ProgressBar(FullOffer.this);
		
		TextView OfferDateView = (TextView)findViewById(R.id.OfferDate);
		TextView OfferNameView = (TextView)findViewById(R.id.OfferName);
		ImageView OfferImage = (ImageView)findViewById(R.id.OfferImage);
		TextView OfferTextView = (TextView)findViewById(R.id.OfferText);
		ImageView UserPhotoIcoView = (ImageView)findViewById(R.id.UserPhotoIco);
		TextView ServiceNameView = (TextView)findViewById(R.id.ServiceName);
		TextView TypeText = (TextView)findViewById(R.id.TypeText);
		TextView SpecText = (TextView)findViewById(R.id.SpecText);
		TextView CityText = (TextView)findViewById(R.id.CityText);
		LinearLayout endDateBody = (LinearLayout)findViewById(R.id.endDateBody);
		TextView OfferEndView = (TextView)findViewById(R.id.OfferEnd);
		LinearLayout SettingOffer = (LinearLayout)findViewById(R.id.SettingOffer);
		LinearLayout SettOfferLinks = (LinearLayout)findViewById(R.id.SettOfferLinks);
		TextView EditOffer = (TextView)findViewById(R.id.EditOffer);
		TextView CloseOffer = (TextView)findViewById(R.id.CloseOffer);
		ImageView SendNewComm = (ImageView)findViewById(R.id.SendNewComm);
		
	}
	
}
