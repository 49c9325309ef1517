package ru.bravidor;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class rating extends AppCompatActivity {

    int SelectUserID = 0;
    String SelectUserNick = "";
    int MyUserID = 0;
    int UserType = 0;

    LinearLayout UserRatingCont;

    boolean HaveMoreRating = false;
    int PostsPageNow = 1;

    int MaxselNumLoad = 0;
    int selNumPostLoad = 0;

    boolean CheckLoadRating = false;

    int SelFeedUserID = 0;
    String FeedTextCont;
    int feedcontval;

    int SelFeedbackID = 0;
    String[] ArrPostContLoad;
    int[] ArrIDPost;
    List<String> CityNames;

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int w = source.getWidth();
            int h = source.getHeight();
            if (w==31 && h==31 ){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            } else if (w==88 && h==31){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            } else if (w==250 && h==250){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            } else if (w==468 && h==60){
                w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 390, getResources().getDisplayMetrics());
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            }
            Bitmap result = Bitmap.createScaledBitmap(source,w,h,false);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square()";
        }
    }

    class GetUserRating extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        ProgressBar LoadProgress = new ProgressBar(rating.this);

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(resultString!=null) {
                if(resultString.equals("0")){
                    finish();
                    Intent intent = getIntent();
                } else if(resultString.equals("1")){
                    Toast.makeText(getApplicationContext(), "Страница пользователя не активирована!", Toast.LENGTH_SHORT).show();
                } else if(resultString.equals("2")){
                    Toast.makeText(getApplicationContext(), "Пользователь заблокирован!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        int PositiveCount = 0;
                        int NegativeCount = 0;
                        JSONObject jsonObject = new JSONObject(resultString);
                        PositiveCount = jsonObject.getInt("GoodFeedbacks");
                        String RatingCont = jsonObject.getString("RatingCont");
                        int UserCity = jsonObject.getInt("UserCity");
                        int PosRus = jsonObject.getInt("PosRus");
                        int PosCity = jsonObject.getInt("PosCity");
                        int UserType = jsonObject.getInt("UserType");
                        NegativeCount = jsonObject.getInt("BadFeedbacks");
                        int Rating = PositiveCount - NegativeCount;
                        int UserPosts = PositiveCount + NegativeCount;
                        TextView UserRating = (TextView) findViewById(R.id.UserRating);
                        if(Rating>0){
                            UserRating.setTextColor(Color.parseColor("#249524"));
                        } else {
                            if(Rating<0){
                                UserRating.setTextColor(Color.parseColor("#942c2c"));
                            } else {
                                UserRating.setTextColor(Color.parseColor("#7b7b7b"));
                            }
                        }
                        UserRating.setText(Integer.toString(Rating));
                        LinearLayout RatingInfo = (LinearLayout) findViewById(R.id.RatingInfo);
                        LinearLayout PosInRussia = new LinearLayout(rating.this);
                        ImageView RussianFlag = new ImageView(rating.this);
                        TextView RussInRatt = new TextView(rating.this);
                        TextView InRatt_russ =  new TextView(rating.this);
                        LinearLayout PosInCity = new LinearLayout(rating.this);
                        ImageView Flagcity = new ImageView(rating.this);
                        TextView CityInRatt = new TextView(rating.this);
                        TextView InRatt_city =  new TextView(rating.this);
                        if(UserType>1) {
                            PosInRussia.setOrientation(LinearLayout.HORIZONTAL);
                            PosInRussia.setGravity(Gravity.CENTER_HORIZONTAL);
                            RussianFlag.setBackgroundResource(R.drawable.russ);
                            RussInRatt.setText("Позиция в рейтинге по России:");
                            RussInRatt.setTextColor(Color.parseColor("#747474"));
                            RussInRatt.setGravity(Gravity.CENTER_VERTICAL);
                            RussInRatt.setTextSize(13);
                            InRatt_russ.setText(Integer.toString(PosRus));
                            InRatt_russ.setTextColor(Color.parseColor("#275a84"));
                            InRatt_russ.setGravity(Gravity.CENTER_VERTICAL);
                            InRatt_russ.setTextSize(13);
                            PosInCity.setOrientation(LinearLayout.HORIZONTAL);
                            PosInCity.setGravity(Gravity.CENTER_HORIZONTAL);
                            Flagcity.setBackgroundResource(R.drawable.city);
                            CityInRatt.setText("Позиция в рейтинге по г. " + CityNames.get(UserCity) + ":");
                            CityInRatt.setTextColor(Color.parseColor("#747474"));
                            CityInRatt.setGravity(Gravity.CENTER_VERTICAL);
                            CityInRatt.setTextSize(13);
                            InRatt_city.setText(Integer.toString(PosCity));
                            InRatt_city.setTextColor(Color.parseColor("#275a84"));
                            InRatt_city.setGravity(Gravity.CENTER_VERTICAL);
                            InRatt_city.setTextSize(13);
                            PosInRussia.addView(RussianFlag);
                            PosInRussia.addView(RussInRatt);
                            PosInRussia.addView(InRatt_russ);
                            RatingInfo.addView(PosInRussia);
                            PosInCity.addView(Flagcity);
                            PosInCity.addView(CityInRatt);
                            PosInCity.addView(InRatt_city);
                            RatingInfo.addView(PosInCity);
                        }
                        TextView BannerRating = new TextView(rating.this);
                        TextView ShareRating = new TextView(rating.this);
                        if (MyUserID==SelectUserID) {
                            BannerRating.setText("Получить кнопку для сайта");
                            BannerRating.setTextColor(Color.parseColor("#275a84"));
                            BannerRating.setGravity(Gravity.CENTER_HORIZONTAL);
                            BannerRating.setTextSize(15);
                            BannerRating.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                    builder.setTitle("Получить кнопку для сайта");
                                    ScrollView scrollViewBanner = new ScrollView(rating.this);
                                    LinearLayout GetBannerBody = new LinearLayout(rating.this);
                                    GetBannerBody.setOrientation(LinearLayout.VERTICAL);
                                    GetBannerBody.setFocusable(true);
                                    GetBannerBody.setFocusableInTouchMode(true);
                                    TextView banrnTypeTv = new TextView(rating.this);
                                    banrnTypeTv.setTextColor(Color.parseColor("#95a8ac"));
                                    banrnTypeTv.setTextSize(14);
                                    banrnTypeTv.setGravity(Gravity.LEFT);
                                    banrnTypeTv.setText("Тип:");
                                    ArrayList<String> BannerTypeList = new ArrayList<>();
                                    BannerTypeList.add("Ссылка");
                                    BannerTypeList.add("Баннер 31x31");
                                    BannerTypeList.add("Баннер 88x31");
                                    BannerTypeList.add("Баннер 250x250");
                                    BannerTypeList.add("Баннер 468x60");
                                    Spinner spinTypeBanner = new Spinner(rating.this);
                                    spinTypeBanner.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter BannerTypeAdapter = new ArrayAdapter(rating.this, R.layout.spinner, BannerTypeList);
                                    BannerTypeAdapter.setDropDownViewResource(R.layout.spinneropen);
                                    spinTypeBanner.setAdapter(BannerTypeAdapter);
                                    TextView BannerColorTv = new TextView(rating.this);
                                    BannerColorTv.setTextColor(Color.parseColor("#95a8ac"));
                                    BannerColorTv.setTextSize(14);
                                    BannerColorTv.setGravity(Gravity.LEFT);
                                    BannerColorTv.setText("Цвет баннера:");
                                    ArrayList<String> BannerColorList = new ArrayList<>();
                                    BannerColorList.add("Темный");
                                    BannerColorList.add("Светлый");
                                    Spinner spinColorBanner = new Spinner(rating.this);
                                    spinColorBanner.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter spinColorBanners = new ArrayAdapter(rating.this, R.layout.spinner, BannerColorList);
                                    spinColorBanners.setDropDownViewResource(R.layout.spinneropen);
                                    spinColorBanner.setAdapter(spinColorBanners);
                                    TextView BannerConTv = new TextView(rating.this);
                                    BannerConTv.setTextColor(Color.parseColor("#95a8ac"));
                                    BannerConTv.setTextSize(14);
                                    BannerConTv.setGravity(Gravity.LEFT);
                                    BannerConTv.setText("Содержание:");
                                    ArrayList<String> BannerContentList = new ArrayList<>();
                                    if(UserType>1) {
                                        BannerContentList.add("№" + Integer.toString(PosRus) + " в рейтинге по России");
                                        BannerContentList.add("№" + Integer.toString(PosCity) + " в рейтинге по г. " + CityNames.get(UserCity));
                                        BannerContentList.add("Рейтинг " + Integer.toString(Rating) + " в системе fixrating.example");
                                        BannerContentList.add("Участвуем в рейтинге сервисов fixrating.example");
                                        BannerContentList.add("Наши отзывы в системе fixrating.example");
                                    } else {
                                        BannerContentList.add("Мой рейтинг " + Integer.toString(Rating) + " в системе fixrating.example");
                                        BannerContentList.add("Участвую в рейтинге сервисов fixrating.example");
                                        BannerContentList.add("Мои отзывы в системе fixrating.example");
                                    }
                                    BannerContentList.add("Участник fixrating.example");
                                    BannerContentList.add(SelectUserNick + " в системе fixrating.example");
                                    Spinner BannerContentSpin = new Spinner(rating.this);
                                    BannerContentSpin.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter BannerContent = new ArrayAdapter(rating.this, R.layout.spinner, BannerContentList);
                                    BannerContent.setDropDownViewResource(R.layout.spinneropen);
                                    BannerContentSpin.setAdapter(BannerContent);
                                    TextView BannerLinkTypeTv = new TextView(rating.this);
                                    BannerLinkTypeTv.setTextColor(Color.parseColor("#95a8ac"));
                                    BannerLinkTypeTv.setTextSize(14);
                                    BannerLinkTypeTv.setGravity(Gravity.LEFT);
                                    BannerLinkTypeTv.setText("Ссылка:");
                                    ArrayList<String> LinkBannerType = new ArrayList<>();
                                    LinkBannerType.add("На персональную страницу");
                                    LinkBannerType.add("На страницу с отзывами");
                                    LinkBannerType.add("На главную страницу");
                                    Spinner LinkBannerTypespin = new Spinner(rating.this);
                                    LinkBannerTypespin.setBackgroundResource(R.drawable.borderspinner);
                                    ArrayAdapter LinkBannerTypes = new ArrayAdapter(rating.this, R.layout.spinner, LinkBannerType);
                                    LinkBannerTypes.setDropDownViewResource(R.layout.spinneropen);
                                    LinkBannerTypespin.setAdapter(LinkBannerTypes);
                                    Button GetCode = new Button(rating.this);
                                    GetCode.setText("Получить код");
                                    GetCode.setTextColor(Color.parseColor("#ffffff"));
                                    GetCode.setBackgroundColor(Color.parseColor("#448cc4"));
                                    GetCode.setGravity(Gravity.CENTER);
                                    Button CancelGetLink = new Button(rating.this);
                                    CancelGetLink.setText("Отмена");
                                    CancelGetLink.setTextColor(Color.parseColor("#4b585b"));
                                    CancelGetLink.setBackgroundColor(Color.parseColor("#eff4f9"));
                                    CancelGetLink.setGravity(Gravity.CENTER);
                                    GetBannerBody.addView(banrnTypeTv);
                                    GetBannerBody.addView(spinTypeBanner);
                                    GetBannerBody.addView(BannerColorTv);
                                    GetBannerBody.addView(spinColorBanner);
                                    GetBannerBody.addView(BannerConTv);
                                    GetBannerBody.addView(BannerContentSpin);
                                    GetBannerBody.addView(BannerLinkTypeTv);
                                    GetBannerBody.addView(LinkBannerTypespin);
                                    GetBannerBody.addView(GetCode);
                                    GetBannerBody.addView(CancelGetLink);
                                    scrollViewBanner.addView(GetBannerBody);
                                    builder.setView(scrollViewBanner);
                                    int MargTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                    int MargleftRightMeta = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                    int MargleftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    int MargTopSpin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                    ViewGroup.MarginLayoutParams margparamsleftRightMeta = (ViewGroup.MarginLayoutParams) banrnTypeTv.getLayoutParams();
                                    margparamsleftRightMeta.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    banrnTypeTv.setLayoutParams(margparamsleftRightMeta);
                                    ViewGroup.MarginLayoutParams margparamsBannColor = (ViewGroup.MarginLayoutParams) BannerColorTv.getLayoutParams();
                                    margparamsBannColor.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    BannerColorTv.setLayoutParams(margparamsBannColor);
                                    ViewGroup.MarginLayoutParams margparamsBannCont = (ViewGroup.MarginLayoutParams) BannerConTv.getLayoutParams();
                                    margparamsBannCont.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    BannerConTv.setLayoutParams(margparamsBannCont);
                                    ViewGroup.MarginLayoutParams margparams = (ViewGroup.MarginLayoutParams) BannerLinkTypeTv.getLayoutParams();
                                    margparams.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                    BannerLinkTypeTv.setLayoutParams(margparams);
                                    ViewGroup.MarginLayoutParams margparamspinTypeBanner = (ViewGroup.MarginLayoutParams) spinTypeBanner.getLayoutParams();
                                    margparamspinTypeBanner.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    spinTypeBanner.setLayoutParams(margparamspinTypeBanner);
                                    ViewGroup.MarginLayoutParams margparamspinColorBanner = (ViewGroup.MarginLayoutParams) spinColorBanner.getLayoutParams();
                                    margparamspinColorBanner.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    spinColorBanner.setLayoutParams(margparamspinColorBanner);
                                    ViewGroup.MarginLayoutParams margparamsBannerContentSpin = (ViewGroup.MarginLayoutParams) BannerContentSpin.getLayoutParams();
                                    margparamsBannerContentSpin.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    BannerContentSpin.setLayoutParams(margparamsBannerContentSpin);
                                    ViewGroup.MarginLayoutParams margparamsLinkBannerTypespin = (ViewGroup.MarginLayoutParams) LinkBannerTypespin.getLayoutParams();
                                    margparamsLinkBannerTypespin.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                    LinkBannerTypespin.setLayoutParams(margparamsLinkBannerTypespin);
                                    ViewGroup.MarginLayoutParams margparamsGetCode = (ViewGroup.MarginLayoutParams) GetCode.getLayoutParams();
                                    margparamsGetCode.setMargins(MargleftRight, MargTop, MargleftRight, 0);
                                    GetCode.setLayoutParams(margparamsGetCode);
                                    ViewGroup.MarginLayoutParams margparamsCancelCode = (ViewGroup.MarginLayoutParams) CancelGetLink.getLayoutParams();
                                    margparamsCancelCode.setMargins(MargleftRight, MargTop, MargleftRight, MargleftRightMeta);
                                    CancelGetLink.setLayoutParams(margparamsCancelCode);
                                    AlertDialog alertShow = builder.show();
                                    GetCode.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String CodeContString = "";
                                            String LinkContent = "";
                                            String Linkcontent = "";
                                            String BannerContStr = BannerContentList.get(BannerContentSpin.getSelectedItemPosition());
                                            int BannerId = 0;
                                            if (UserType==1){
                                                BannerId = BannerContentSpin.getSelectedItemPosition()+3;
                                            } else {
                                                BannerId = BannerContentSpin.getSelectedItemPosition()+1;
                                            }
                                            switch (LinkBannerTypespin.getSelectedItemPosition()){
                                                case 0:
                                                    Linkcontent = SettingsController.linkServer + "users/" + SelectUserNick;
                                                    break;
                                                case 1:
                                                    Linkcontent = SettingsController.linkServer + "users/" + SelectUserNick+"&rating";
                                                    break;
                                                case 2:
                                                    Linkcontent = SettingsController.linkServer;
                                                    break;
                                                default:
                                                    Linkcontent = SettingsController.linkServer + "users/" + SelectUserNick;
                                                    break;
                                            }
                                            String heightS = "";
                                            String widthS = "";
                                            if (spinTypeBanner.getSelectedItemPosition()==0) {
                                                CodeContString = "<a href=\"" + Linkcontent + "\" title=\"" + BannerContStr + "\" target=\"_blank\">" + BannerContStr + "</a>";
                                                LinkContent = "";
                                            } else {
                                                switch (spinTypeBanner.getSelectedItemPosition()){
                                                    case 1:
                                                        widthS = "31";
                                                        heightS = "31";
                                                        break;
                                                    case 2:
                                                        widthS = "88";
                                                        heightS = "31";
                                                        break;
                                                    case 3:
                                                        widthS = "250";
                                                        heightS = "250";
                                                        break;
                                                    case 4:
                                                        widthS = "468";
                                                        heightS = "60";
                                                        break;
                                                    default:
                                                        widthS = "31";
                                                        heightS = "31";
                                                        break;
                                                }
                                                int BannCont = BannerId;
                                                if(BannCont<4){
                                                    LinkContent = SettingsController.linkServer + "banner" + Integer.toString(SelectUserID) + "-" + Integer.toString(spinTypeBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(spinColorBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(BannCont) + ".jpg";
                                                    CodeContString = "<a href=\"" + Linkcontent + "\" title=\"" + BannerContStr + "\" target=\"_blank\"><img src=\""+ LinkContent + "\" width=\""+ widthS +"px\" height=\""+ heightS +"px\" alt=\""+ BannerContStr +"\"></a>";
                                                } else {
                                                    LinkContent = SettingsController.linkServer + "banner-" + Integer.toString(spinTypeBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(spinColorBanner.getSelectedItemPosition()+1) + "-" + Integer.toString(BannCont) + ".jpg";
                                                    CodeContString = "<a href=\"" + Linkcontent + "\" title=\"" + BannerContStr + "\" target=\"_blank\"><img src=\""+ LinkContent + "\" width=\""+ widthS +"px\" height=\""+ heightS +"px\" alt=\""+ BannerContStr +"\"></a>";
                                                }
                                            }
                                            GetBannerBody.removeAllViews();
                                            TextView CodeForBanner = new TextView(rating.this);
                                            CodeForBanner.setTextColor(Color.parseColor("#95a8ac"));
                                            CodeForBanner.setTextSize(14);
                                            CodeForBanner.setGravity(Gravity.LEFT);
                                            CodeForBanner.setText("Кнопка:");
                                            TextView LinkBanner = new TextView(rating.this);
                                            ImageView ImageBanner = new ImageView(rating.this);
                                            if(spinTypeBanner.getSelectedItemPosition()==0){
                                                LinkBanner.setTextColor(Color.parseColor("#275a84"));
                                                LinkBanner.setTextSize(14);
                                                LinkBanner.setGravity(Gravity.LEFT);
                                                SpannableString content = new SpannableString(BannerContStr);
                                                content.setSpan(new UnderlineSpan(), 0, BannerContStr.length(), 0);
                                                LinkBanner.setText(content);
                                                String finalLinkcontent = Linkcontent;
                                                LinkBanner.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLinkcontent));
                                                        startActivity(browserIntent);
                                                    }
                                                });
                                            } else {
                                                Picasso.get().load(LinkContent).transform(new CropSquareTransformation()).into(ImageBanner);
                                                String finalLinkcontent = Linkcontent;
                                                ImageBanner.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLinkcontent));
                                                        startActivity(browserIntent);
                                                    }
                                                });
                                            }
                                            TextView CodeTextView = new TextView(rating.this);
                                            CodeTextView.setTextColor(Color.parseColor("#95a8ac"));
                                            CodeTextView.setTextSize(14);
                                            CodeTextView.setGravity(Gravity.LEFT);
                                            CodeTextView.setText("Ваш код:");
                                            EditText CodeCont = new EditText(rating.this);
                                            CodeCont.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                            CodeCont.setSingleLine(false);
                                            CodeCont.setTextSize(14);
                                            CodeCont.setTextColor(Color.parseColor("#747474"));
                                            CodeCont.setBackgroundResource(R.drawable.borderform);
                                            int padd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                            CodeCont.setPadding(padd,padd,padd,padd);
                                            CodeCont.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                            CodeCont.setFocusable(false);
                                            CodeCont.setText(CodeContString);
                                            int minh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                            CodeCont.setMinimumHeight(minh);
                                            Button CopyCode = new Button(rating.this);
                                            CopyCode.setText("Скопировать код");
                                            CopyCode.setTextColor(Color.parseColor("#ffffff"));
                                            CopyCode.setBackgroundColor(Color.parseColor("#448cc4"));
                                            CopyCode.setGravity(Gravity.CENTER);
                                            Button CloseDialogCode = new Button(rating.this);
                                            CloseDialogCode.setText("Отмена");
                                            CloseDialogCode.setTextColor(Color.parseColor("#4b585b"));
                                            CloseDialogCode.setBackgroundColor(Color.parseColor("#eff4f9"));
                                            CloseDialogCode.setGravity(Gravity.CENTER);
                                            GetBannerBody.setGravity(Gravity.LEFT);
                                            GetBannerBody.addView(CodeForBanner);
                                            if(spinTypeBanner.getSelectedItemPosition()==0) {
                                                GetBannerBody.addView(LinkBanner);
                                            } else {
                                                GetBannerBody.addView(ImageBanner);
                                            }
                                            GetBannerBody.addView(CodeTextView);
                                            GetBannerBody.addView(CodeCont);
                                            GetBannerBody.addView(CopyCode);
                                            GetBannerBody.addView(CloseDialogCode);
                                            ViewGroup.MarginLayoutParams margparamsCodeForBanner = (ViewGroup.MarginLayoutParams) CodeForBanner.getLayoutParams();
                                            margparamsCodeForBanner.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                            CodeForBanner.setLayoutParams(margparamsCodeForBanner);
                                            if(spinTypeBanner.getSelectedItemPosition()==0) {
                                                ViewGroup.MarginLayoutParams margparamsLinkBanner = (ViewGroup.MarginLayoutParams) LinkBanner.getLayoutParams();
                                                margparamsLinkBanner.setMargins(MargleftRightMeta, MargleftRight, MargleftRightMeta, 0);
                                                LinkBanner.setLayoutParams(margparamsLinkBanner);
                                            } else {
                                                ViewGroup.MarginLayoutParams margparamsImageBanner = (ViewGroup.MarginLayoutParams) ImageBanner.getLayoutParams();
                                                margparamsImageBanner.setMargins(MargleftRightMeta, MargleftRight, MargleftRightMeta, 0);
                                                ImageBanner.setLayoutParams(margparamsImageBanner);
                                            }
                                            ViewGroup.MarginLayoutParams margparamsCodeTextView = (ViewGroup.MarginLayoutParams) CodeTextView.getLayoutParams();
                                            margparamsCodeTextView.setMargins(MargleftRightMeta, MargTop, MargleftRightMeta, 0);
                                            CodeTextView.setLayoutParams(margparamsCodeTextView);
                                            ViewGroup.MarginLayoutParams margparamsCodeCont = (ViewGroup.MarginLayoutParams) CodeCont.getLayoutParams();
                                            margparamsCodeCont.setMargins(MargleftRight, MargTopSpin, MargleftRight, 0);
                                            CodeCont.setLayoutParams(margparamsCodeCont);
                                            ViewGroup.MarginLayoutParams margparamsCopyCode = (ViewGroup.MarginLayoutParams) CopyCode.getLayoutParams();
                                            margparamsCopyCode.setMargins(MargleftRight, MargTop, MargleftRight, 0);
                                            CopyCode.setLayoutParams(margparamsCopyCode);
                                            ViewGroup.MarginLayoutParams margparamsCloseDialogCode = (ViewGroup.MarginLayoutParams) CloseDialogCode.getLayoutParams();
                                            margparamsCloseDialogCode.setMargins(MargleftRight, MargTop, MargleftRight, MargleftRightMeta);
                                            CloseDialogCode.setLayoutParams(margparamsCloseDialogCode);
                                            String finalCodeContString = CodeContString;
                                            CopyCode.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertShow.dismiss();
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                    clipboard.setText(finalCodeContString);
                                                    Toast.makeText(getApplicationContext(), "Код скопирован.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            CloseDialogCode.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertShow.dismiss();
                                                }
                                            });
                                        }
                                    });
                                    CancelGetLink.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertShow.dismiss();
                                        }
                                    });
                                }
                            });
                            ShareRating.setText("Поделиться ссылкой");
                            ShareRating.setTextColor(Color.parseColor("#1d8ae6"));
                            ShareRating.setGravity(Gravity.CENTER_HORIZONTAL);
                            ShareRating.setTextSize(14);
                            ShareRating.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    String subject = "";
                                    String shareBody = "";
                                    if(UserType==1){
                                        subject = "Мои отзывы в системе fixrating.example";
                                        shareBody = "Мои отзывы в системе поиска сервисов по ремонту техники: " + SettingsController.linkServer + "users/" + SelectUserNick+"&rating";
                                    } else {
                                        subject = "Наши отзывы в системе fixrating.example";
                                        shareBody = "Наши отзывы в системе поиска сервисов по ремонту техники: " + SettingsController.linkServer + "users/" + SelectUserNick+"&rating";
                                    }
                                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
                                }
                            });
                            RatingInfo.addView(BannerRating);
                            RatingInfo.addView(ShareRating);
                        }
                        int topm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                        if(UserType>1) {
                            ViewGroup.MarginLayoutParams margparamspars = (ViewGroup.MarginLayoutParams) PosInRussia.getLayoutParams();
                            margparamspars.setMargins(0, topm, 0, 0);
                            PosInRussia.setLayoutParams(margparamspars);
                            ViewGroup.LayoutParams layoutParams = RussianFlag.getLayoutParams();
                            int wE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
                            int wE2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            layoutParams.width = wE;
                            layoutParams.height = wE2;
                            RussianFlag.setLayoutParams(layoutParams);
                            ViewGroup.MarginLayoutParams margparamwEnds = (ViewGroup.MarginLayoutParams) RussianFlag.getLayoutParams();
                            int topE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                            int wE3 = topE * 7;
                            margparamwEnds.setMargins(0, topE, wE3, 0);
                            RussianFlag.setLayoutParams(margparamwEnds);
                            int wE4 = topE * 6;
                            ViewGroup.MarginLayoutParams margparamwEnds2 = (ViewGroup.MarginLayoutParams) RussInRatt.getLayoutParams();
                            margparamwEnds2.setMargins(0, 0, wE4, 0);
                            RussInRatt.setLayoutParams(margparamwEnds2);
                            ViewGroup.MarginLayoutParams margparamspars3 = (ViewGroup.MarginLayoutParams) PosInCity.getLayoutParams();
                            margparamspars3.setMargins(0, topm, 0, 0);
                            PosInCity.setLayoutParams(margparamspars3);
                            ViewGroup.LayoutParams layoutParams3 = Flagcity.getLayoutParams();
                            int wE5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            layoutParams3.width = wE5;
                            layoutParams3.height = wE5;
                            Flagcity.setLayoutParams(layoutParams3);
                            ViewGroup.MarginLayoutParams margparamwEnds4 = (ViewGroup.MarginLayoutParams) Flagcity.getLayoutParams();
                            margparamwEnds4.setMargins(0, topE, wE3, 0);
                            Flagcity.setLayoutParams(margparamwEnds4);
                            ViewGroup.MarginLayoutParams margparamwEnds5 = (ViewGroup.MarginLayoutParams) CityInRatt.getLayoutParams();
                            margparamwEnds5.setMargins(0, 0, wE4, 0);
                            CityInRatt.setLayoutParams(margparamwEnds5);
                        }
                        if(MyUserID==SelectUserID){
                            ViewGroup.MarginLayoutParams margparamsBannerRating = (ViewGroup.MarginLayoutParams) BannerRating.getLayoutParams();
                            margparamsBannerRating.setMargins(0, topm, 0, 0);
                            BannerRating.setLayoutParams(margparamsBannerRating);
                            ViewGroup.MarginLayoutParams margparamsShareRating = (ViewGroup.MarginLayoutParams) ShareRating.getLayoutParams();
                            margparamsShareRating.setMargins(0, topm, 0, 0);
                            ShareRating.setLayoutParams(margparamsShareRating);
                        }
                        if(RatingCont.equals("0")){
                            LinearLayout FeedbackListEmpty = new LinearLayout(rating.this);
                            FeedbackListEmpty.setOrientation(LinearLayout.HORIZONTAL);
                            FeedbackListEmpty.setGravity(Gravity.LEFT);
                            LinearLayout ImageCont = new LinearLayout(rating.this);
                            ImageCont.setOrientation(LinearLayout.HORIZONTAL);
                            ImageCont.setGravity(Gravity.CENTER_HORIZONTAL);
                            TextView FeedbacksNone = new TextView(rating.this);
                            FeedbacksNone.setTextColor(Color.parseColor("#95a8ac"));
                            FeedbacksNone.setTextSize(15);
                            FeedbacksNone.setGravity(Gravity.CENTER_HORIZONTAL);
                            FeedbacksNone.setText("Нет отзывов!");
                            ImageCont.addView(FeedbacksNone);
                            FeedbackListEmpty.addView(ImageCont);
                            UserRatingCont.addView(FeedbackListEmpty);
                            ViewGroup.LayoutParams layoutParams5 = FeedbackListEmpty.getLayoutParams();
                            layoutParams5.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            FeedbackListEmpty.setLayoutParams(layoutParams5);
                            ViewGroup.MarginLayoutParams margparamsEmptyList = (ViewGroup.MarginLayoutParams) FeedbackListEmpty.getLayoutParams();
                            int leftm1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                            margparamsEmptyList.setMargins(0, leftm1, 0, leftm1);
                            FeedbackListEmpty.setLayoutParams(margparamsEmptyList);
                            ViewGroup.LayoutParams layoutParamsImageCont = ImageCont.getLayoutParams();
                            layoutParamsImageCont.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            ImageCont.setLayoutParams(layoutParamsImageCont);
                            ViewGroup.MarginLayoutParams margparamsImageCont = (ViewGroup.MarginLayoutParams) ImageCont.getLayoutParams();
                            int marg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                            margparamsImageCont.setMargins(0,marg,0,marg);
                            ImageCont.setLayoutParams(margparamsImageCont);
                            CheckLoadRating = true;
                            UserRatingCont.removeView(LoadProgress);
                        } else {
                            LinearLayout FeedbackTitle = new LinearLayout(rating.this);
                            FeedbackTitle.setOrientation(LinearLayout.HORIZONTAL);
                            FeedbackTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                            FeedbackTitle.setBackgroundColor(Color.parseColor("#d3dde5"));
                            TextView FeedbackTitleText = new TextView(rating.this);
                            FeedbackTitleText.setTextSize(15);
                            FeedbackTitleText.setTextColor(Color.parseColor("#7a8b99"));
                            FeedbackTitleText.setText("Отзывы: (" + Integer.toString(UserPosts) + ")");
                            FeedbackTitle.addView(FeedbackTitleText);
                            UserRatingCont.addView(FeedbackTitle);
                            ViewGroup.MarginLayoutParams margparamsRatingFeed = (ViewGroup.MarginLayoutParams) FeedbackTitle.getLayoutParams();
                            margparamsRatingFeed.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                            FeedbackTitle.setLayoutParams(margparamsRatingFeed);
                            ViewGroup.MarginLayoutParams margparamsRatingFeedTitle = (ViewGroup.MarginLayoutParams) FeedbackTitleText.getLayoutParams();
                            int padd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                            margparamsRatingFeedTitle.setMargins(0, padd, 0, padd);
                            FeedbackTitleText.setLayoutParams(margparamsRatingFeedTitle);
                            JSONObject jsonRatingObject = new JSONObject(RatingCont);
                            int RatingCount = jsonRatingObject.length();
                            MaxselNumLoad = 0;
                            selNumPostLoad = 0;
                            ArrPostContLoad = null;
                            ArrIDPost = null;
                            ArrPostContLoad = new String[60];
                            ArrIDPost = new int[60];
                            PostsPageNow = 1;
                            // 31 entries mean there is another page; only 30 are shown
                            if (RatingCount == 31) {
                                HaveMoreRating = true;
                                RatingCount = 30;
                            }
                            LinearLayout FeedList = new LinearLayout(rating.this);
                            FeedList.setBackgroundColor(Color.parseColor("#e2e9ef"));
                            FeedList.setOrientation(LinearLayout.VERTICAL);
                            TextView ChangeFeedback = null;
                            TextView AddReplyFeedback = null;
                            for (int i = 0; i < RatingCount; i++) {
                                JSONObject jsonfeed = new JSONObject(jsonRatingObject.getString("Feedback" + i));
                                int fb_id = jsonfeed.getInt("fb_id");
                                int parent_type = jsonfeed.getInt("parent_type");
                                int parent_id = jsonfeed.getInt("parent_id");
                                String parent_name = jsonfeed.getString("parent_name");
                                int userid = jsonfeed.getInt("userid");
                                String nick_from = jsonfeed.getString("nick_from");
                                String photo_from = jsonfeed.getString("photo_from");
                                int finalId_from = jsonfeed.getInt("id_from");
                                String feedback_text = jsonfeed.getString("feedback_text");
                                int feedback_cont = jsonfeed.getInt("feedback_cont");
                                int send_reply = jsonfeed.getInt("send_reply");
                                int ChangeFeedb = jsonfeed.getInt("Editable");
                                jsonfeed.getInt("fb_status");
                                String fb_date = jsonfeed.getString("fb_date");
                                LinearLayout UserFeedback = new LinearLayout(rating.this);
                                UserFeedback.setBackgroundColor(Color.parseColor("#e4e9f2"));
                                UserFeedback.setOrientation(LinearLayout.HORIZONTAL);
                                UserFeedback.setGravity(Gravity.CENTER_VERTICAL);
                                LinearLayout UserFBCont = new LinearLayout(rating.this);
                                UserFBCont.setBackgroundColor(Color.parseColor("#ffffff"));
                                UserFBCont.setOrientation(LinearLayout.HORIZONTAL);
                                UserFBCont.setGravity(Gravity.TOP);
                                ImageView UserPhoto = new ImageView(rating.this);
                                UserPhoto.setId(selNumPostLoad);
                                ArrIDPost[selNumPostLoad] = UserPhoto.getId();
                                if (photo_from.equals("")) {
                                    ArrPostContLoad[selNumPostLoad] = "0";
                                } else {
                                    ArrPostContLoad[selNumPostLoad] = photo_from;
                                }
                                selNumPostLoad++;
                                MaxselNumLoad++;
                                UserPhoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, profile.class);
                                        intent.putExtra("SelectUser", finalId_from);
                                        intent.putExtra("SelectUserNick", nick_from);
                                        startActivity(intent);
                                    }
                                });
                                LinearLayout TxtContntFeedback = new LinearLayout(rating.this);
                                TxtContntFeedback.setOrientation(LinearLayout.VERTICAL);
                                TextView FBUserNick = new TextView(rating.this);
                                FBUserNick.setTextColor(Color.parseColor("#206fae"));
                                FBUserNick.setTextSize(16);
                                FBUserNick.setText(nick_from);
                                FBUserNick.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(rating.this, profile.class);
                                        intent.putExtra("SelectUser", finalId_from);
                                        intent.putExtra("SelectUserNick", nick_from);
                                        startActivity(intent);
                                    }
                                });
                                TextView TxtFeedback = new TextView(rating.this);
                                TxtFeedback.setTextSize(13);
                                TxtFeedback.setTextColor(Color.parseColor("#515151"));
                                TxtFeedback.setTextIsSelectable(true);
                                TxtFeedback.setText(feedback_text);
                                TextView FBOffer = null;
                                if (parent_id > 0) {
                                    FBOffer = new TextView(rating.this);
                                    FBOffer.setTextSize(13);
                                    FBOffer.setTextColor(Color.parseColor("#206fae"));
                                    if (parent_type == 1) {
                                        SpannableString content = new SpannableString("Предложение: " + parent_name);
                                        content.setSpan(new UnderlineSpan(), 13, content.length(), 0);
                                        content.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        FBOffer.setText(content);
                                        FBOffer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(rating.this, FullOffer.class);
                                                intent.putExtra("SelectOffer", parent_id);
                                                intent.putExtra("OfferUserID", SelectUserNick);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (parent_type == 2) {
                                        SpannableString content = new SpannableString("Заказ: " + parent_name);
                                        content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
                                        content.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        FBOffer.setText(content);
                                        FBOffer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(rating.this, FullOrder.class);
                                                intent.putExtra("SelectOrder", parent_id);
                                                intent.putExtra("OrderUserID", SelectUserID);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (parent_type == 3) {
                                        SpannableString content = new SpannableString("Заказ: " + parent_name);
                                        content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
                                        content.setSpan(new ForegroundColorSpan(Color.parseColor("#7a7c7a")), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        FBOffer.setText(content);
                                        FBOffer.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(rating.this, FullOrder.class);
                                                intent.putExtra("SelectOrder", parent_id);
                                                intent.putExtra("OrderUserID", SelectUserID);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if (parent_type == 6) {
                                        FBOffer.setTextColor(Color.parseColor("#7a7c7a"));
                                        SpannableString content = new SpannableString("Ответный отзыв");
                                        content.setSpan(new UnderlineSpan(), 0, Math.min(parent_name.length(), content.length()), 0);
                                        FBOffer.setText(content);
                                        FBOffer.setText(content);
                                    }
                                }
                                if (SelectUserID == MyUserID && send_reply == 0 && parent_type != 2 && parent_type != 3) {
                                    AddReplyFeedback = new TextView(rating.this);
                                    AddReplyFeedback.setTextSize(13);
                                    AddReplyFeedback.setTextColor(Color.parseColor("#249524"));
                                    AddReplyFeedback.setText("Оставить ответный отзыв");
                                    AddReplyFeedback.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (!isOnline()) {
                                                Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                                            } else {
                                                if (MyUserID > 0) {
                                                    AlertDialog.Builder addfb = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                    addfb.setTitle("Ответный отзыв");
                                                    ScrollView scrollViewfb = new ScrollView(rating.this);
                                                    LinearLayout AddFb = new LinearLayout(rating.this);
                                                    AddFb.setOrientation(LinearLayout.VERTICAL);
                                                    AddFb.setFocusable(true);
                                                    AddFb.setFocusableInTouchMode(true);
                                                    TextView FbTextTitle = new TextView(rating.this);
                                                    FbTextTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                    FbTextTitle.setTextSize(14);
                                                    FbTextTitle.setGravity(Gravity.LEFT);
                                                    FbTextTitle.setText("Текст отзыва:");
                                                    EditText OffersText = new EditText(rating.this);
                                                    OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                    OffersText.setSingleLine(false);
                                                    OffersText.setTextSize(14);
                                                    OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                    int minh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                                    OffersText.setMinimumHeight(minh);
                                                    OffersText.setHint("Текст отзыва..");
                                                    OffersText.setBackgroundResource(R.drawable.borderform);
                                                    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                    OffersText.setPadding(pad, pad, pad, pad);
                                                    TextView typefbTitle = new TextView(rating.this);
                                                    typefbTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                    typefbTitle.setTextSize(14);
                                                    typefbTitle.setGravity(Gravity.LEFT);
                                                    typefbTitle.setText("Вид отзыва:");
                                                    Spinner SpinTypeFeed = new Spinner(rating.this);
                                                    SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                    ArrayList<String> TypesFeed = new ArrayList<>();
                                                    TypesFeed.add("Вид отзыва");
                                                    TypesFeed.add("Хороший");
                                                    TypesFeed.add("Плохой");
                                                    ArrayAdapter TypeFeedbackAll = new ArrayAdapter(rating.this, R.layout.spinner, TypesFeed);
                                                    TypeFeedbackAll.setDropDownViewResource(R.layout.spinneropen);
                                                    SpinTypeFeed.setAdapter(TypeFeedbackAll);
                                                    AddFb.addView(FbTextTitle);
                                                    AddFb.addView(OffersText);
                                                    AddFb.addView(typefbTitle);
                                                    AddFb.addView(SpinTypeFeed);
                                                    scrollViewfb.addView(AddFb);
                                                    addfb.setView(scrollViewfb);
                                                    ViewGroup.MarginLayoutParams margparamsFbTextTitle = (ViewGroup.MarginLayoutParams) FbTextTitle.getLayoutParams();
                                                    int MargTopE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int MargleftRightMetaE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                    int MargleftRightE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                    int MargTopSpinE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                    margparamsFbTextTitle.setMargins(MargleftRightE, MargTopE, MargleftRightE, 0);
                                                    FbTextTitle.setLayoutParams(margparamsFbTextTitle);
                                                    ViewGroup.MarginLayoutParams margparamstypefbTitle = (ViewGroup.MarginLayoutParams) typefbTitle.getLayoutParams();
                                                    margparamstypefbTitle.setMargins(MargleftRightE, MargleftRightMetaE, MargleftRightE, 0);
                                                    typefbTitle.setLayoutParams(margparamstypefbTitle);
                                                    ViewGroup.MarginLayoutParams margparamsOffersText = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                    margparamsOffersText.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                    OffersText.setLayoutParams(margparamsOffersText);
                                                    ViewGroup.MarginLayoutParams margparamsSpinTypeFeed = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                    margparamsSpinTypeFeed.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                    SpinTypeFeed.setLayoutParams(margparamsSpinTypeFeed);
                                                    addfb.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            if (OffersText.getText().toString().length()<10){
                                                                Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                            } else if(SpinTypeFeed.getSelectedItemPosition() == 0){
                                                                Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                SelFeedbackID = fb_id;
                                                                SelFeedUserID = finalId_from;
                                                                feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                                FeedTextCont = OffersText.getText().toString();
                                                                new SendNewFeedback().execute();
                                                            }
                                                        }
                                                    });
                                                    addfb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    });
                                                    addfb.show();
                                                } else {
                                                    Intent intent = new Intent(rating.this, signin.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }
                                LinearLayout TxtContntFeedbackDate = new LinearLayout(rating.this);
                                TxtContntFeedbackDate.setOrientation(LinearLayout.HORIZONTAL);
                                TxtContntFeedbackDate.setGravity(Gravity.CENTER_VERTICAL);
                                TextView FeedbackDate = new TextView(rating.this);
                                FeedbackDate.setTextColor(Color.parseColor("#8a8c8a"));
                                FeedbackDate.setTextSize(13);
                                FeedbackDate.setText(fb_date);
                                FeedbackDate.setGravity(Gravity.CENTER_VERTICAL);
                                ImageView UserFeedbackCont = new ImageView(rating.this);
                                if(feedback_cont==1){
                                    UserFeedbackCont.setImageResource(R.drawable.plus);
                                } else {
                                    UserFeedbackCont.setImageResource(R.drawable.minus);
                                }
                                UserFBCont.addView(UserPhoto);
                                TxtContntFeedback.addView(FBUserNick);
                                TxtContntFeedback.addView(TxtFeedback);
                                if (parent_id > 0) {
                                    TxtContntFeedback.addView(FBOffer);
                                }
                                if (SelectUserID == MyUserID && send_reply == 0 && parent_type != 2 && parent_type != 3) {
                                    TxtContntFeedback.addView(AddReplyFeedback);
                                }
                                TxtContntFeedbackDate.addView(UserFeedbackCont);
                                TxtContntFeedbackDate.addView(FeedbackDate);
                                if (MyUserID == finalId_from) {
                                    if (ChangeFeedb == 1) {
                                        ChangeFeedback = new TextView(rating.this);
                                        ChangeFeedback.setTextColor(Color.parseColor("#206fae"));
                                        ChangeFeedback.setTextSize(13);
                                        ChangeFeedback.setText("Изменить");
                                        ChangeFeedback.setGravity(Gravity.CENTER_VERTICAL);
                                        String finfeedback_text = feedback_text;
                                        ChangeFeedback.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog.Builder addfb = new AlertDialog.Builder(rating.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                                addfb.setTitle("Изменение отзыва");
                                                ScrollView scrollViewfb = new ScrollView(rating.this);
                                                LinearLayout AddFb = new LinearLayout(rating.this);
                                                AddFb.setOrientation(LinearLayout.VERTICAL);
                                                AddFb.setFocusable(true);
                                                AddFb.setFocusableInTouchMode(true);
                                                TextView FbTextTitle = new TextView(rating.this);
                                                FbTextTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                FbTextTitle.setTextSize(14);
                                                FbTextTitle.setGravity(Gravity.LEFT);
                                                FbTextTitle.setText("Текст отзыва:");
                                                EditText OffersText = new EditText(rating.this);
                                                OffersText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                OffersText.setSingleLine(false);
                                                OffersText.setTextSize(14);
                                                OffersText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                                int minh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                                                OffersText.setMinimumHeight(minh);
                                                OffersText.setHint("Текст отзыва..");
                                                OffersText.setText(finfeedback_text);
                                                OffersText.setBackgroundResource(R.drawable.borderform);
                                                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                                                OffersText.setPadding(pad, pad, pad, pad);
                                                TextView typefbTitle = new TextView(rating.this);
                                                typefbTitle.setTextColor(Color.parseColor("#95a8ac"));
                                                typefbTitle.setTextSize(14);
                                                typefbTitle.setGravity(Gravity.LEFT);
                                                typefbTitle.setText("Вид отзыва:");
                                                Spinner SpinTypeFeed = new Spinner(rating.this);
                                                SpinTypeFeed.setBackgroundResource(R.drawable.borderspinner);
                                                ArrayList<String> TypesFeed = new ArrayList<>();
                                                TypesFeed.add("Вид отзыва");
                                                TypesFeed.add("Хороший");
                                                TypesFeed.add("Плохой");
                                                ArrayAdapter TypeFeedbackAll = new ArrayAdapter(rating.this, R.layout.spinner, TypesFeed);
                                                TypeFeedbackAll.setDropDownViewResource(R.layout.spinneropen);
                                                SpinTypeFeed.setAdapter(TypeFeedbackAll);
                                                if (feedback_cont > 0) {
                                                    SpinTypeFeed.setSelection(feedback_cont);
                                                }
                                                AddFb.addView(FbTextTitle);
                                                AddFb.addView(OffersText);
                                                AddFb.addView(typefbTitle);
                                                AddFb.addView(SpinTypeFeed);
                                                scrollViewfb.addView(AddFb);
                                                addfb.setView(scrollViewfb);
                                                ViewGroup.MarginLayoutParams margparamsFbTextTitle = (ViewGroup.MarginLayoutParams) FbTextTitle.getLayoutParams();
                                                int MargTopE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int MargleftRightMetaE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                                int MargleftRightE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                int MargTopSpinE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                margparamsFbTextTitle.setMargins(MargleftRightE, MargTopE, MargleftRightE, 0);
                                                FbTextTitle.setLayoutParams(margparamsFbTextTitle);
                                                ViewGroup.MarginLayoutParams margparamstypefbTitle = (ViewGroup.MarginLayoutParams) typefbTitle.getLayoutParams();
                                                margparamstypefbTitle.setMargins(MargleftRightE, MargleftRightMetaE, MargleftRightE, 0);
                                                typefbTitle.setLayoutParams(margparamstypefbTitle);
                                                ViewGroup.MarginLayoutParams margparamsOffersText = (ViewGroup.MarginLayoutParams) OffersText.getLayoutParams();
                                                margparamsOffersText.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                OffersText.setLayoutParams(margparamsOffersText);
                                                ViewGroup.MarginLayoutParams margparamsSpinTypeFeed = (ViewGroup.MarginLayoutParams) SpinTypeFeed.getLayoutParams();
                                                margparamsSpinTypeFeed.setMargins(MargleftRightMetaE, MargTopSpinE, MargleftRightMetaE, 0);
                                                SpinTypeFeed.setLayoutParams(margparamsSpinTypeFeed);
                                                addfb.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        if (OffersText.getText().toString().length()<10){
                                                            Toast.makeText(getApplicationContext(), "Слишком короткий отзыв!", Toast.LENGTH_SHORT).show();
                                                        } else if(SpinTypeFeed.getSelectedItemPosition() == 0){
                                                            Toast.makeText(getApplicationContext(), "Выберите вид отзыва!", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            SelFeedbackID = fb_id;
                                                            SelFeedUserID = userid;
                                                            feedcontval = SpinTypeFeed.getSelectedItemPosition();
                                                            FeedTextCont = OffersText.getText().toString();
                                                            new EditFeedbackSend().execute();
                                                        }
                                                    }
                                                });
                                                addfb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                                addfb.show();
                                            }
                                        });
                                        TxtContntFeedbackDate.addView(ChangeFeedback);
                                    }
                                }
                                TxtContntFeedback.addView(TxtContntFeedbackDate);
                                UserFBCont.addView(TxtContntFeedback);
                                UserFeedback.addView(UserFBCont);
                                FeedList.addView(UserFeedback);
                                ViewGroup.LayoutParams layoutParamsCont = UserFeedback.getLayoutParams();
                                layoutParamsCont.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                UserFeedback.setLayoutParams(layoutParamsCont);
                                ViewGroup.MarginLayoutParams margparams1 = (ViewGroup.MarginLayoutParams) UserFeedback.getLayoutParams();
                                int marg2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                if (!HaveMoreRating && (i + 1) == RatingCount) {
                                    margparams1.setMargins(0, marg2, 0, marg2);
                                } else {
                                    if (i == 0) {
                                        margparams1.setMargins(0, marg2, 0, 0);
                                    } else {
                                        margparams1.setMargins(0, 0, 0, 0);
                                    }
                                }
                                UserFeedback.setLayoutParams(margparams1);
                                ViewGroup.LayoutParams layoutParamsCont1 = UserFBCont.getLayoutParams();
                                layoutParamsCont1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                UserFBCont.setLayoutParams(layoutParamsCont1);
                                if (i == 0 && RatingCount > 1) {
                                    ViewGroup.MarginLayoutParams margparams2 = (ViewGroup.MarginLayoutParams) UserFBCont.getLayoutParams();
                                    int marg3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                    margparams2.setMargins(0, 0, 0, marg3);
                                    UserFBCont.setLayoutParams(margparams2);
                                } else if (i > 0 && (i + 1) != RatingCount) {
                                    ViewGroup.MarginLayoutParams margparams2 = (ViewGroup.MarginLayoutParams) UserFBCont.getLayoutParams();
                                    int marg3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                    margparams2.setMargins(0, 0, 0, marg3);
                                    UserFBCont.setLayoutParams(margparams2);
                                } else if (!HaveMoreRating || (i + 1) != RatingCount) {
                                } else {
                                    ViewGroup.MarginLayoutParams margparams2 = (ViewGroup.MarginLayoutParams) UserFBCont.getLayoutParams();
                                    int marg3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                    margparams2.setMargins(0, 0, 0, marg3);
                                    UserFBCont.setLayoutParams(margparams2);
                                }
                                ViewGroup.LayoutParams layoutParams1 = UserPhoto.getLayoutParams();
                                int wE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                                layoutParams1.height = wE;
                                layoutParams1.width = wE;
                                UserPhoto.setLayoutParams(layoutParams1);
                                ViewGroup.MarginLayoutParams margparams12 = (ViewGroup.MarginLayoutParams) UserPhoto.getLayoutParams();
                                int marg1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                margparams12.setMargins(marg1, marg1, 0, marg1);
                                UserPhoto.setLayoutParams(margparams12);
                                ViewGroup.LayoutParams layoutParams2 = TxtContntFeedback.getLayoutParams();
                                layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                TxtContntFeedback.setLayoutParams(layoutParams2);
                                ViewGroup.MarginLayoutParams margparams3 = (ViewGroup.MarginLayoutParams) FBUserNick.getLayoutParams();
                                margparams3.setMargins(marg1, marg1, marg1, 0);
                                FBUserNick.setLayoutParams(margparams3);
                                ViewGroup.LayoutParams layoutParams4 = TxtFeedback.getLayoutParams();
                                layoutParams4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                TxtFeedback.setLayoutParams(layoutParams4);
                                ViewGroup.MarginLayoutParams margparams3c = (ViewGroup.MarginLayoutParams) TxtFeedback.getLayoutParams();
                                margparams3c.setMargins(marg1, marg1 / 2, marg1, 0);
                                TxtFeedback.setLayoutParams(margparams3c);
                                if (parent_id > 0) {
                                    ViewGroup.LayoutParams layoutParams3 = FBOffer.getLayoutParams();
                                    layoutParams3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    FBOffer.setLayoutParams(layoutParams3);
                                    ViewGroup.MarginLayoutParams margparams4 = (ViewGroup.MarginLayoutParams) FBOffer.getLayoutParams();
                                    margparams4.setMargins(marg1, marg1 / 2, marg1, 0);
                                    FBOffer.setLayoutParams(margparams4);
                                }
                                if (SelectUserID == MyUserID && send_reply == 0 && parent_type != 2 && parent_type != 3) {
                                    ViewGroup.LayoutParams layoutParams5 = AddReplyFeedback.getLayoutParams();
                                    layoutParams5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    AddReplyFeedback.setLayoutParams(layoutParams5);
                                    ViewGroup.MarginLayoutParams marparamsReplyFb = (ViewGroup.MarginLayoutParams) AddReplyFeedback.getLayoutParams();
                                    marparamsReplyFb.setMargins(marg1, marg1 / 2, marg1, 0);
                                    AddReplyFeedback.setLayoutParams(marparamsReplyFb);
                                }
                                ViewGroup.LayoutParams layoutParams6 = TxtContntFeedbackDate.getLayoutParams();
                                layoutParams6.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                TxtContntFeedbackDate.setLayoutParams(layoutParams6);
                                ViewGroup.MarginLayoutParams margparams5 = (ViewGroup.MarginLayoutParams) TxtContntFeedbackDate.getLayoutParams();
                                int marg6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                margparams5.setMargins(marg1, marg6, marg1, marg1);
                                TxtContntFeedbackDate.setLayoutParams(margparams5);
                                ViewGroup.LayoutParams layoutParamFeedbCont = UserFeedbackCont.getLayoutParams();
                                int wE2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
                                int wE3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                layoutParamFeedbCont.width = wE2;
                                layoutParamFeedbCont.height = wE3;
                                UserFeedbackCont.setLayoutParams(layoutParamFeedbCont);
                                ViewGroup.MarginLayoutParams margparams9 = (ViewGroup.MarginLayoutParams) FeedbackDate.getLayoutParams();
                                int marg8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                                margparams9.setMargins(marg8, 0, 0, 0);
                                FeedbackDate.setLayoutParams(margparams9);
                                if (MyUserID == finalId_from && ChangeFeedb == 1) {
                                    ViewGroup.MarginLayoutParams margparams10 = (ViewGroup.MarginLayoutParams) ChangeFeedback.getLayoutParams();
                                    margparams10.setMargins(marg8, 0, 0, 0);
                                    ChangeFeedback.setLayoutParams(margparams10);
                                }
                            }
                            CheckLoadRating = true;
                            UserRatingCont.addView(FeedList);
                            UserRatingCont.removeView(LoadProgress);
                            myHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }


    }


}
