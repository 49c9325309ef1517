/*
 * Shows the signed-in user's profile and edits it one field at a time, reading every value from
 * the "UserInfo" SharedPreferences. Edited values are written back only after the server replies
 * with success. onCreate picks one of two layouts by UserType and fills the form fields. It gives
 * each field a click handler that opens a small dialog, checks the input, puts the value into one
 * of the activity's write* fields, sets EditDoType to the matching edit code and starts a
 * SendEditProfile task. That task posts all write* fields in one form-encoded request, turns the
 * server's numeric reply into a toast, and on success copies the field chosen by EditDoType into
 * preferences, usually restarting the screen so the form reloads. CheckUserData marks missing
 * required fields and gates the back button, while Logout and the reset branch of CheckVersion
 * wipe the stored session.
 */
package ru.bravidor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class editprofile extends AppCompatActivity {
    /**
     * Backing store for every profile value on this screen; handlers read the current value from
     * it, and SendEditProfile writes to it only after a successful reply.
     */
    private SharedPreferences uInfo;
    public static final String APP_PREFERENCES = "UserInfo";
    private Toolbar toolbar;
    /**
     * Used here only for getVersion() in CheckVersion's request body.
     */
    SettingsController SettingsModel;

    /**
     * Read once in onCreate; zero means no signed-in user and sends the screen to signin.
     * SendEditProfile posts this value as myid.
     */
    int MyUserID;
    /**
     * Drives layout and wording: above 1 loads the editservice layout with specialisation,
     * services and address fields, 2 relabels the name and about headers, above 2 switches dialog
     * wording to title and description, and 3 hides the call switch block.
     */
    int UserType;

    /**
     * Display fields of the form; their click listeners open the edit dialogs. DisFormForSpec,
     * DisFormForService and DisFormForAdress are assigned only when UserType is above 1 and stay
     * null otherwise.
     */
    EditText DisFormForUsername;
    EditText DisFormForName;
    EditText DisFormForAbout;
    EditText DisFormForEmail;
    EditText DisFormForPhone;
    EditText DisFormForPass;
    EditText DisFormForSpec;
    EditText DisFormForCity;
    EditText DisFormForService;
    EditText DisFormForAdress;

    /**
     * Toggle receiving messages and showing the phone; each toggle is sent to the server at once
     * as edit 11 or 12.
     */
    SwitchCompat SwitchMess;
    SwitchCompat SwitchCall;

    /**
     * Edit code for the next SendEditProfile request, set by a handler just before execute(): 1
     * password, 2 login, 3 name, 4 about, 5 services, 6 city, 8 specialisation, 9 phone, 10
     * address, 11 message switch, 12 call switch. onPostExecute reads it again to choose which
     * preference key to update, so it must not change while a request is running.
     */
    int EditDoType = 0;
    /**
     * Pending values for the request. Every request posts all of them, so values left from an
     * earlier edit are sent again, and only the field matching EditDoType is stored on success.
     */
    String writeOldPass = "";
    String writeNewPass = "";
    String writeSpec = "";
    String writeCity = "";
    String writeLogin = "";
    String writeName = "";
    String writePhone = "";
    String writeAbout = "";
    String writeServices = "";
    String writeEmail = "";
    String writeAdress = "";
    /**
     * Coordinates kept as the raw text typed in the address dialog; nothing here parses them as
     * numbers.
     */
    String writeLat = "";
    String writeLong = "";
    /**
     * Set to "1" or "0" by the switch listeners; empty until the matching switch is toggled.
     */
    String ShowMess = "";
    String ShowCall = "";

    /**
     * Entries for the city spinner: index 0 is a placeholder and index n is the city saved as
     * UserCity n, so the spinner position doubles as the stored city value. CheckVersion may
     * append cities sent by the server to the end.
     */
    List<String> CityNames;

    /**
     * Without a stored UserID it redirects to signin and finishes. Otherwise it builds the toolbar
     * and logout dialog, sets up the executor-only fields, fills the shared fields from
     * preferences and wires one dialog per field. Each field handler first calls isOnline and only
     * shows a toast when offline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences used under this one name by the rest of the app; all session data on
        // this screen is read from here.
        uInfo = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SettingsModel = new SettingsController();

        // Both default to 0, so a missing key behaves like a signed-out user.
        MyUserID = uInfo.getInt("UserID", 0) ;
        UserType = uInfo.getInt("UserType", 0);
        // Any positive id counts as signed in; the final else handles zero.
        if (MyUserID > 0) {//Если пользователь есть в базе
            // Must run before any findViewById. The executor fields exist only in editservice, and
            // the shared fields are later looked up in whichever layout was set.
            if (UserType > 1) {
                setContentView(R.layout.editservice);
            } else {
                setContentView(R.layout.editprofile);
            }

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar was just given the
            // layout's toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow goes through onBackPressed, so the required-field check there also
            // blocks this arrow.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//нажатие на кнопку назад
                    onBackPressed();
                }
            });

            // The logout confirmation is built fresh on every tap, so no dialog state carries over
            // between taps.
            LinearLayout ButtonLogout = findViewById(R.id.Logout);
            ButtonLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Every dialog on this screen uses the same AppCompat light alert style.
                    AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle("Вы уверены?");
                    LinearLayout rowLayout = new LinearLayout(editprofile.this);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                    rowLayout.setFocusable(true);
                    rowLayout.setFocusableInTouchMode(true);

                    TextView name = new TextView(editprofile.this);
                    name.setTextColor(Color.parseColor("#000000"));
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    name.setGravity(Gravity.CENTER_HORIZONTAL);//выравнивание по центру
                    name.setText("Вы уверены что хотите выйти из своей учетной записи?");
                    rowLayout.addView(name);
                    builder.setView(rowLayout);


                    // 10 dp converted to pixels for this screen. At a density of 2.0 it gives 20
                    // px, so the message gets 20 px side margins and a 40 px top margin.
                    int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                    // Only valid after addView: LinearLayout gives the child a
                    // LinearLayout.LayoutParams, a MarginLayoutParams subclass, when it is added.
                    // Before that, getLayoutParams on a new view returns null.
                    ViewGroup.MarginLayoutParams margin_name = (ViewGroup.MarginLayoutParams) name.getLayoutParams(); //отступы
                    margin_name.setMargins(Padding15, Padding15 * 2, Padding15, 0);
                    name.setLayoutParams(margin_name);



                    builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    // Only the positive button logs out; Logout clears the session keys and opens
                    // main.
                    builder.setPositiveButton("Выйти", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Logout();
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    // Button colours are set in the show listener because getButton returns the
                    // buttons only after the dialog has been shown.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FF8F8F8F"));
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFA9332F"));
                        }
                    });
                    alertDialog.show();
                }
            });

            // Putting the placeholder first makes list indexes match the UserCity value that the
            // city dialog selects and saves.
            CityNames = new ArrayList<>();
            CityNames.add("Город");
            // getCityListOld supplies the cities in order after the placeholder, so their order
            // fixes which stored value each name gets.
            CityNames.addAll(SettingsController.getCityListOld());

            // Executor-only setup; the views used in this block exist only in the editservice
            // layout.
            if (UserType > 1) {//исполнитель
                if (UserType == 2) {//Если частный мастер
                    //Изменение названий полей
                    TextView AboutTitl = findViewById(R.id.NameMettaText);
                    // One TextView variable is reused to relabel two headers for UserType 2.
                    AboutTitl.setText("Имя:");
                    AboutTitl = findViewById(R.id.AboutMettaText);
                    AboutTitl.setText("Обо мне:");
                }
                //Задаем действия при нажатии клавиши
                DisFormForSpec = findViewById(R.id.DisFormForSpec);
                // UserSpec is kept as a numeric string and must parse as an integer here. A value
                // of 0 clears the field, 1 to 3 show the matching name, and any other number
                // leaves the layout's text as it is.
                if (Integer.parseInt(uInfo.getString("UserSpec", "")) == 0) {
                    DisFormForSpec.setText("");
                } else if (Integer.parseInt(uInfo.getString("UserSpec", "")) == 1) {
                    DisFormForSpec.setText("Бытовая техника и электроника");
                } else if (Integer.parseInt(uInfo.getString("UserSpec", "")) == 2) {
                    DisFormForSpec.setText("Сантехника");
                } else if (Integer.parseInt(uInfo.getString("UserSpec", "")) == 3) {
                    DisFormForSpec.setText("Транспорт");
                }
                DisFormForSpec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!isOnline()){
                            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle("Изменение специализации");
                            ScrollView qwerty = new ScrollView(editprofile.this);

                            LinearLayout rowLayout = new LinearLayout(editprofile.this);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);

                            // Spinner positions equal the stored specialisation codes: 0 is the
                            // placeholder and 1 to 3 match the names shown in the field.
                            final Spinner spinSpec = new Spinner(editprofile.this);
                            spinSpec.setBackgroundResource(R.drawable.borderspinner);
                            List<String> list = new ArrayList<>();
                            list.add("Специализация");
                            list.add("Бытовая техника и электроника");
                            list.add("Сантехника");
                            list.add("Транспорт");
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(editprofile.this, R.layout.spinner, list);
                            dataAdapter.setDropDownViewResource(R.layout.spinneropen);
                            spinSpec.setAdapter(dataAdapter);
                            // A stored "0" leaves the spinner on position 0, its default, which is
                            // the placeholder.
                            if (!uInfo.getString("UserSpec", "").equals("0")) {
                                spinSpec.setSelection(Integer.parseInt(uInfo.getString("UserSpec", "")));
                            }

                            rowLayout.addView(spinSpec);
                            qwerty.addView(rowLayout);
                            builder.setView(qwerty);


                            // Margins of 10 dp left and right and 15 dp on top. Every field dialog
                            // here repeats this pattern, and each fetches the layout params after
                            // addView.
                            ViewGroup.MarginLayoutParams margin_spin_spec = (ViewGroup.MarginLayoutParams) spinSpec.getLayoutParams(); //отступы
                            int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                            int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                            margin_spin_spec.setMargins(Padding5, Padding15, Padding5, 0);
                            spinSpec.setLayoutParams(margin_spin_spec);


                            builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Position 0 is refused with a toast. Choosing the stored code
                                    // again sends no request.
                                    if(spinSpec.getSelectedItemPosition() == 0){
                                        Toast.makeText(getApplicationContext(), "Необходимо выбрать специализацию!", Toast.LENGTH_SHORT).show();

                                    }else if(spinSpec.getSelectedItemPosition() != Integer.parseInt(uInfo.getString("UserSpec", ""))){//если специализация изменилась
                                        EditDoType = 8;
                                        // Sent as the decimal position, for example position 2
                                        // becomes "2", the same form UserSpec is stored in.
                                        writeSpec = Integer.toString(spinSpec.getSelectedItemPosition());
                                        SendEditProfile thread = new SendEditProfile();
                                        thread.execute();
                                    }
                                }
                            });
                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.show();
                        }
                    }
                });
                //Задаем действия при нажатии клавиши
                DisFormForService = findViewById(R.id.DisFormForService);
                // The field and the dialog below both start from the stored UserService text.
                DisFormForService.setText(uInfo.getString("UserService", ""));
                DisFormForService.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!isOnline()){
                            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle("Изменение услуг");
                            ScrollView qwerty = new ScrollView(editprofile.this);
                            LinearLayout rowLayout = new LinearLayout(editprofile.this);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);
                            rowLayout.setFocusable(true);
                            rowLayout.setFocusableInTouchMode(true);

                            final EditText servicetext = new EditText(editprofile.this);
                            servicetext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            servicetext.setSingleLine(false);
                            servicetext.setTextSize(15);
                            servicetext.setBackgroundResource(R.drawable.borderform);
                            int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, editprofile.this.getResources().getDisplayMetrics());
                            servicetext.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                            // Multi-line input with the Enter action turned off, so Enter inserts
                            // a line break instead of firing an IME action.
                            servicetext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                            servicetext.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, editprofile.this.getResources().getDisplayMetrics()));
                            servicetext.setHint("Услуги");
                            servicetext.setText(uInfo.getString("UserService", ""));
                            rowLayout.addView(servicetext);
                            qwerty.addView(rowLayout);
                            builder.setView(qwerty);

                            //Отступы
                            ViewGroup.MarginLayoutParams margin_spin_spec = (ViewGroup.MarginLayoutParams) servicetext.getLayoutParams(); //отступы
                            int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                            int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                            margin_spin_spec.setMargins(Padding5, Padding15, Padding5, 0);
                            servicetext.setLayoutParams(margin_spin_spec);

                            builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // At least 10 characters: a 9-character text is refused while
                                    // 10 passes. Unchanged text sends nothing.
                                    if(servicetext.getText().toString().length() < 10){
                                        Toast.makeText(getApplicationContext(), "Слишком короткое описание услуг!", Toast.LENGTH_SHORT).show();
                                    }else if(!servicetext.getText().toString().equals(uInfo.getString("UserService", ""))){//если услуги изменились
                                        // Edit code 5 tells both the server and onPostExecute that
                                        // services changed.
                                        EditDoType = 5;
                                        writeServices = servicetext.getText().toString();//задаем то, что отправлять
                                        SendEditProfile thread = new SendEditProfile();
                                        thread.execute();
                                    }
                                }
                            });
                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.show();
                        }
                    }
                });
                //Задаем действия при нажатии клавиши
                DisFormForAdress = findViewById(R.id.DisFormForAdress);
                // Address editing goes through ShowModalAddress, which also handles the
                // coordinates.
                DisFormForAdress.setText(uInfo.getString("UserAdress", ""));
                DisFormForAdress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowModalAddress();
                    }
                });
                //Если перешли для редактирования адреса на карте
                int UpdatedAddressOnMap = getIntent().getIntExtra("UpdatedAddressOnMap", 0);
                // An intent extra UpdatedAddressOnMap of 1 opens the address dialog right away.
                // ShowModalAddress reloads the address and coordinates from preferences each time
                // it opens.
                if(UpdatedAddressOnMap == 1){
                    ShowModalAddress();
                }
            }

            //Задаем поля формы
            DisFormForUsername = findViewById(R.id.DisFormForUsername);
            // Shared fields looked up for both layouts, so both layouts must define these ids.
            DisFormForName = findViewById(R.id.DisFormForName);
            DisFormForAbout = findViewById(R.id.DisFormForAbout);
            DisFormForEmail = findViewById(R.id.DisFormForEmail);
            DisFormForCity = findViewById(R.id.DisFormForCity);
            DisFormForPhone = findViewById(R.id.DisFormForPhone);
            DisFormForPass = findViewById(R.id.DisFormForPass);

            LinearLayout ZakazListMain = findViewById(R.id.messbody);
            // Wraps the call switch; only this block is hidden, and only for UserType 3.
            LinearLayout ZakazListMain2 = findViewById(R.id.callbody);

            SwitchMess = findViewById(R.id.switch_mess);
            SwitchCall = findViewById(R.id.switch_call);


            // Runs after both layout branches have assigned what CheckUserData reads. It touches
            // the executor fields only when UserType is above 1.
            if (CheckUserData()) {
                Toast.makeText(getApplicationContext(), "Заполните все поля!", Toast.LENGTH_SHORT).show();
            }

            //Задаем свитч выкл/вкл
            if (uInfo.getString("UserGetMessage", "").equals("1")) {
                SwitchMess.setChecked(true);
            } else {
                SwitchMess.setChecked(false);
            }
            if (uInfo.getString("UserShowPhone", "").equals("1")) {
                SwitchCall.setChecked(true);
            } else {
                SwitchCall.setChecked(false);
            }
            // The listeners are attached after the setChecked calls above, so restoring the stored
            // state sends no request. Every later toggle sends one at once.
            SwitchMess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ShowMess = "1";
                    } else {
                        ShowMess = "0";
                    }
                    // Edit 11 is the message switch. onPostExecute stores ShowMess under
                    // UserGetMessage and, unlike most edits, keeps this screen open.
                    EditDoType = 11;
                    SendEditProfile thread = new SendEditProfile();
                    thread.execute();
                }
            });
            SwitchCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ShowCall = "1";
                    } else {
                        ShowCall = "0";
                    }
                    // Edit 12 is the call switch, stored under UserShowPhone on success without
                    // restarting the screen.
                    EditDoType = 12;
                    SendEditProfile thread = new SendEditProfile();
                    thread.execute();
                }
            });

            // Hides the call switch block for UserType 3.
            if (UserType == 3) {
                ZakazListMain2.setVisibility(View.GONE);
            }

            //устанавливаем данные из настроек
            DisFormForUsername.setText(uInfo.getString("UserNick", ""));
            DisFormForName.setText(uInfo.getString("UserName", ""));
            DisFormForAbout.setText(uInfo.getString("UserAbout", ""));
            DisFormForEmail.setText(uInfo.getString("UserEmail", ""));
            DisFormForCity.setText(uInfo.getString("UserCityName", ""));
            DisFormForPhone.setText(uInfo.getString("UserPhone", ""));
            // For example, a stored "qwerty12" shows as eight asterisks. The password dialog does
            // not pre-fill from this field.
            DisFormForPass.setText(uInfo.getString("UserPass", "").replaceAll(".", "*"));//поле показывает только длину пароля

            //Задаем действия при нажатии клавиши
            DisFormForUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{

                        AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setTitle("Изменение логина");

                        ScrollView qwerty = new ScrollView(editprofile.this);
                        //LinearLayout
                        LinearLayout rowLayout = new LinearLayout(editprofile.this);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        rowLayout.setFocusable(true);
                        rowLayout.setFocusableInTouchMode(true);

                        final EditText newlogin = new EditText(editprofile.this);
                        newlogin.setSingleLine(true);
                        newlogin.setTextSize(15);
                        newlogin.setBackgroundResource(R.drawable.borderform);//квадрат
                        int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, editprofile.this.getResources().getDisplayMetrics());
                        newlogin.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                        newlogin.setHint("Новый логин");
                        newlogin.setText(uInfo.getString("UserNick", ""));
                        rowLayout.addView(newlogin);
                        qwerty.addView(rowLayout);
                        builder.setView(qwerty);

                        //отступы
                        ViewGroup.MarginLayoutParams margin_spin_spec = (ViewGroup.MarginLayoutParams) newlogin.getLayoutParams(); //отступы
                        int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                        int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                        margin_spin_spec.setMargins(Padding5, Padding15, Padding5, 0);
                        newlogin.setLayoutParams(margin_spin_spec);

                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Fewer than 3 characters is refused; text equal to the stored
                                // login sends nothing.
                                if (newlogin.getText().toString().length() < 3) {
                                    Toast.makeText(getApplicationContext(), "Введен некорректный логин!", Toast.LENGTH_SHORT).show();
                                } else if (!newlogin.getText().toString().equals(uInfo.getString("UserNick", ""))) {//если логин изменился
                                    EditDoType = 2;
                                    // Longer logins are cut rather than refused: a 30-character
                                    // entry is sent as its first 25 characters, and that cut value
                                    // is what gets stored on success.
                                    if (newlogin.getText().toString().length() > 25) {
                                        writeLogin = newlogin.getText().toString().substring(0, 25);
                                    } else {
                                        writeLogin = newlogin.getText().toString();
                                    }
                                    SendEditProfile thread = new SendEditProfile();
                                    thread.execute();
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
            });
            //Задаем действия при нажатии клавиши
            DisFormForName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        // UserType above 2 edits a title instead of a person's name; only the
                        // wording changes, and the edit code stays 3.
                        if(UserType > 2){
                            builder.setTitle("Изменение названия");
                        }else {
                            builder.setTitle("Изменение имени");
                        }
                        ScrollView qwerty = new ScrollView(editprofile.this);

                        LinearLayout rowLayout = new LinearLayout(editprofile.this);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        rowLayout.setFocusable(true);
                        rowLayout.setFocusableInTouchMode(true);

                        final EditText newname = new EditText(editprofile.this);
                        if(UserType > 2){
                            newname.setHint("Новое название");
                        }else {
                            newname.setHint("Новое имя");
                        }
                        newname.setTextSize(15);
                        newname.setBackgroundResource(R.drawable.borderform);
                        int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, editprofile.this.getResources().getDisplayMetrics());
                        newname.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                        newname.setSingleLine(true);
                        newname.setText(uInfo.getString("UserName", ""));
                        rowLayout.addView(newname);
                        qwerty.addView(rowLayout);
                        builder.setView(qwerty);

                        //отступы
                        ViewGroup.MarginLayoutParams margin_spin_spec = (ViewGroup.MarginLayoutParams) newname.getLayoutParams(); //отступы
                        int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                        int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                        margin_spin_spec.setMargins(Padding5, Padding15, Padding5, 0);
                        newname.setLayoutParams(margin_spin_spec);


                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Needs at least 2 characters; an entry over 48 characters, say
                                // 60, is sent as its first 48.
                                if (newname.getText().toString().length() < 2) {
                                    Toast.makeText(getApplicationContext(), "Введено некорректное имя!", Toast.LENGTH_SHORT).show();
                                } else if (!newname.getText().toString().equals(uInfo.getString("UserName", ""))) {//если имя изменилось
                                    EditDoType = 3;
                                    if (newname.getText().toString().length() > 48) {
                                        writeName = newname.getText().toString().substring(0, 48);//обрезаем длину
                                    } else {
                                        writeName = newname.getText().toString();
                                    }
                                    SendEditProfile thread = new SendEditProfile();
                                    thread.execute();
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
            });
            //Задаем действия при нажатии клавиши

            DisFormForAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{

                        AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setTitle("Изменение описания");
                        ScrollView qwerty = new ScrollView(editprofile.this);

                        LinearLayout rowLayout = new LinearLayout(editprofile.this);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        rowLayout.setFocusable(true);
                        rowLayout.setFocusableInTouchMode(true);

                        // Same multi-line setup as the services dialog; the text goes out as edit
                        // 4.
                        final EditText abouttext = new EditText(editprofile.this);
                        abouttext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        abouttext.setSingleLine(false);
                        abouttext.setTextSize(15);
                        abouttext.setBackgroundResource(R.drawable.borderform);
                        int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, editprofile.this.getResources().getDisplayMetrics());
                        abouttext.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                        abouttext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        abouttext.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, editprofile.this.getResources().getDisplayMetrics()));
                        if(UserType > 2){
                            abouttext.setHint("Описание");
                        }else {
                            abouttext.setHint("Обо мне");
                        }
                        abouttext.setText(uInfo.getString("UserAbout", ""));
                        rowLayout.addView(abouttext);
                        qwerty.addView(rowLayout);
                        builder.setView(qwerty);

                        //отступы
                        ViewGroup.MarginLayoutParams margin_spin = (ViewGroup.MarginLayoutParams) abouttext.getLayoutParams(); //отступы
                        int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                        int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                        margin_spin.setMargins(Padding5, Padding15, Padding5, 0);
                        abouttext.setLayoutParams(margin_spin);

                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // At least 10 characters, and text equal to the stored UserAbout
                                // sends nothing.
                                if (abouttext.getText().toString().length() < 10) {
                                    Toast.makeText(getApplicationContext(), "Слишком короткое описание!", Toast.LENGTH_SHORT).show();
                                } else if (!abouttext.getText().toString().equals(uInfo.getString("UserAbout", ""))) {//если описание изменилось
                                    EditDoType = 4;
                                    writeAbout = abouttext.getText().toString();
                                    SendEditProfile thread = new SendEditProfile();
                                    thread.execute();
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
            });
            //Задаем действия при нажатии клавиши
            DisFormForEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{

                        // Email is not changed in the app: the handler opens the server's email
                        // page in a browser through an ACTION_VIEW intent.
                        Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer + "profile/email"));
                        startActivity(openlink);
                    }
                }
            });

            //Задаем действия при нажатии клавиши
            DisFormForCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setTitle("Изменение города");

                        ScrollView qwerty = new ScrollView(editprofile.this);
                        LinearLayout rowLayout = new LinearLayout(editprofile.this);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        final Spinner SpinCityFr = new Spinner(editprofile.this);
                        SpinCityFr.setBackgroundResource(R.drawable.borderspinner);
                        // Uses the shared CityNames list, so cities appended by CheckVersion also
                        // appear here.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(editprofile.this, R.layout.spinner, CityNames);
                        dataAdapter.setDropDownViewResource(R.layout.spinneropen);
                        SpinCityFr.setAdapter(dataAdapter);

                        // The stored city value is used directly as the spinner position; a value
                        // of 0 leaves the placeholder selected.
                        if (uInfo.getInt("UserCity", 0) != 0) {
                            SpinCityFr.setSelection(uInfo.getInt("UserCity", 0));
                        }
                        rowLayout.addView(SpinCityFr);
                        qwerty.addView(rowLayout);
                        builder.setView(qwerty);

                        ViewGroup.MarginLayoutParams margin_spin = (ViewGroup.MarginLayoutParams) SpinCityFr.getLayoutParams(); //отступы
                        int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                        int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                        margin_spin.setMargins(Padding5, Padding15, Padding5, 0);
                        SpinCityFr.setLayoutParams(margin_spin);

                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Position 0 is refused; the same value as stored sends nothing.
                                if (SpinCityFr.getSelectedItemPosition() == 0) {
                                    Toast.makeText(getApplicationContext(), "Необходимо выбрать город!", Toast.LENGTH_SHORT).show();
                                } else if (SpinCityFr.getSelectedItemPosition() != uInfo.getInt("UserCity", 0)) {//если город изменился

                                    EditDoType = 6;
                                    // The position is sent as the city value, for example position
                                    // 4 becomes "4". On success onPostExecute stores 4 as UserCity
                                    // and CityNames.get(4) as UserCityName.
                                    writeCity = Integer.toString(SpinCityFr.getSelectedItemPosition());
                                    //отправка запроса
                                    SendEditProfile thread = new SendEditProfile();
                                    thread.execute();
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
            });
            //Задаем действия при нажатии клавиши
            DisFormForPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setTitle("Изменение номера");
                        ScrollView qwerty = new ScrollView(editprofile.this);
                        LinearLayout rowLayout = new LinearLayout(editprofile.this);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        rowLayout.setFocusable(true);
                        rowLayout.setFocusableInTouchMode(true);
                        final EditText newphone = new EditText(editprofile.this);
                        newphone.setHint("Новый номер");
                        newphone.setSingleLine(true);
                        newphone.setTextSize(15);
                        newphone.setBackgroundResource(R.drawable.borderform);
                        int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, editprofile.this.getResources().getDisplayMetrics());
                        newphone.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                        newphone.setText(uInfo.getString("UserPhone", ""));
                        rowLayout.addView(newphone);
                        qwerty.addView(rowLayout);
                        builder.setView(qwerty);
                        ViewGroup.MarginLayoutParams margin_spin_spec = (ViewGroup.MarginLayoutParams) newphone.getLayoutParams(); //отступы
                        int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                        int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                        margin_spin_spec.setMargins(Padding5, Padding15, Padding5, 0);
                        newphone.setLayoutParams(margin_spin_spec);
                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // No minimum length is checked here; the server replies 8 for a
                                // bad number. Unchanged text sends nothing.
                                if (!newphone.getText().toString().equals(uInfo.getString("UserPhone", ""))) {//если номер изменился
                                    EditDoType = 9;
                                    // Longer input is cut: a 12-digit entry keeps its first 11
                                    // digits.
                                    if (newphone.getText().toString().length() > 11) {
                                        writePhone = newphone.getText().toString().substring(0, 11);//обрезаем длину
                                    } else {
                                        writePhone = newphone.getText().toString();
                                    }
                                    SendEditProfile thread = new SendEditProfile();
                                    thread.execute();
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
            });
            //Задаем действия при нажатии клавиши
            DisFormForPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isOnline()){
                        Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
                    }else{

                        AlertDialog.Builder builder = new AlertDialog.Builder(editprofile.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setTitle("Изменение пароля");

                        ScrollView qwerty = new ScrollView(editprofile.this);
                        //LinearLayout
                        LinearLayout rowLayout = new LinearLayout(editprofile.this);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        rowLayout.setFocusable(true);
                        rowLayout.setFocusableInTouchMode(true);
                        // Both password fields mask their input, and neither is pre-filled.
                        final EditText oldpass = new EditText(editprofile.this);
                        oldpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        oldpass.setSingleLine(true);
                        oldpass.setTextSize(15);
                        oldpass.setBackgroundResource(R.drawable.borderform);
                        int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, editprofile.this.getResources().getDisplayMetrics());
                        oldpass.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                        oldpass.setHint("Старый пароль");
                        final EditText newpass = new EditText(editprofile.this);
                        newpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        newpass.setSingleLine(true);
                        newpass.setTextSize(15);
                        newpass.setBackgroundResource(R.drawable.borderform);
                        newpass.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
                        newpass.setHint("Новый пароль");

                        rowLayout.addView(oldpass);
                        rowLayout.addView(newpass);
                        qwerty.addView(rowLayout);
                        builder.setView(qwerty);

                        //отступы
                        ViewGroup.MarginLayoutParams margin_spin_spec = (ViewGroup.MarginLayoutParams) oldpass.getLayoutParams(); //отступы
                        int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, editprofile.this.getResources().getDisplayMetrics());
                        int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, editprofile.this.getResources().getDisplayMetrics());
                        margin_spin_spec.setMargins(Padding5, Padding15, Padding5, 0);
                        oldpass.setLayoutParams(margin_spin_spec);
                        // The new-password field gets a 10 dp top margin instead of 15 dp, so it
                        // sits closer to the old one.
                        margin_spin_spec = (ViewGroup.MarginLayoutParams) newpass.getLayoutParams(); //отступы
                        margin_spin_spec.setMargins(Padding5, Padding5, Padding5, 0);
                        newpass.setLayoutParams(margin_spin_spec);

                        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The checks run in order and the first one that fails wins: the
                                // old password must equal the stored UserPass, the new one must
                                // differ from it, and the new one needs at least 6 characters.
                                // Server replies 0, 1 and 2 report the same three cases.
                                if (!oldpass.getText().toString().equals(uInfo.getString("UserPass", ""))) {//если старый пароль введен неверно
                                    Toast.makeText(getApplicationContext(), "Введен неверный пароль!", Toast.LENGTH_SHORT).show();
                                } else if (oldpass.getText().toString().equals(newpass.getText().toString())) {
                                    Toast.makeText(getApplicationContext(), "Новый пароль должен отличаться от старого!", Toast.LENGTH_SHORT).show();
                                } else if (newpass.getText().toString().length() < 6) {
                                    Toast.makeText(getApplicationContext(), "Пароль должен содержать не менее 6 символов!", Toast.LENGTH_SHORT).show();
                                } else {
                                    // writeOldPass is set explicitly here; for other edits
                                    // onPreExecute fills it from the stored password.
                                    EditDoType = 1;
                                    writeOldPass = oldpass.getText().toString();
                                    writeNewPass = newpass.getText().toString();
                                    //отправка запроса
                                    SendEditProfile thread = new SendEditProfile();
                                    thread.execute();
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                    }
                }
            });
        }else{//если не авторизован
            // No stored user: go to signin and finish, so Back does not return here.
            Intent startscreen = new Intent(editprofile.this, signin.class);
            startActivity(startscreen);
            finish();
        }
    }

    /**
     * Posts the app version to the version endpoint, adding the user's id and stored password when
     * signed in, then acts on the reply. A reply of "2" opens the update screen, "0" wipes the
     * session and opens signin, and a longer reply is read as JSON whose new_city_list extends
     * CityNames. An exception or a non-200 status leaves resultString null, and nothing happens.
     */
    class CheckVersion extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        int OldEvents = 0;
        int OldMessages = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Counters captured on the UI thread before the request starts.
            OldEvents = uInfo.getInt("NewEvents", 0);
            OldMessages = uInfo.getInt("NewMessages", 0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection httpURLConnection = null;
            try {

                String urlParameters;

                String address = SettingsController.linkServer+"api/AndroidAPI/version.php";//ссылка
                // Reads UserID from preferences at run time rather than from the MyUserID field.
                if(uInfo.getInt("UserID", 0) > 0) {
                    // The password is URL-encoded as UTF-8 so characters such as & or = cannot
                    // split the form body.
                    urlParameters = "myid=" + uInfo.getInt("UserID", 0) + "&mypass=" + URLEncoder.encode(uInfo.getString("UserPass", "UTF-8"), "UTF-8") + "&version=" + SettingsModel.getVersion();
                } else {
                    urlParameters = "version=" + SettingsModel.getVersion();
                }

                URL url = new URL(address);//подключаем ссылку к адресу

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);//выход
                httpURLConnection.setDoInput(true);//вход
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                //Send request
                OutputStream os = httpURLConnection.getOutputStream();//выходные данные
                os.write(urlParameters.getBytes("UTF-8"));//пишем строку
                httpURLConnection.connect();//соединяемся

                int responseCode = httpURLConnection.getResponseCode();//получаем ответ
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Only a 200 reply is read; any other status leaves resultString null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();//входные данные
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // Copies the body in 8 KB chunks until read returns -1 at end of stream.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    byte[] requestData = byteArrayOutputStream.toByteArray();
                    this.resultString = new String(requestData, "UTF-8");//результат строка
                }

            } catch (Exception e1) {
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(resultString != null) {
                // One-character replies are status codes; anything longer is handled as JSON.
                if(resultString.length() == 1) {
                    if(resultString.equals("2")) {//нужно обновление
                        Intent updatescreen = new Intent(editprofile.this, update.class);
                        startActivity(updatescreen);
                    } else if(resultString.equals("0")) {//сброс авторизации
                        // All session, draft and search keys are staged in one editor and written
                        // together by apply().
                        SharedPreferences.Editor editor = uInfo.edit();//перезаписываем все
                        editor.putInt("NewEvents", 0);
                        editor.putInt("OLDEvents", 0);
                        editor.putInt("NewMessages", 0);
                        editor.putInt("OLDMessages", 0);
                        editor.putInt("UserID", 0);
                        editor.putString("UserName", "");
                        editor.putString("UserNick", "");
                        editor.putString("UserEmail", "");
                        editor.putString("UserPhone", "");
                        editor.putInt("UserType", 0);
                        editor.putString("LastDate", "");
                        editor.putInt("UserCity", 0);
                        editor.putString("UserCityName", "");
                        editor.putString("UserPass", "");
                        editor.putString("UserPhoto", "");
                        editor.putInt("UserPhotoID", 0);
                        editor.putString("UserSpec", "0");
                        editor.putString("UserAbout", "");
                        editor.putString("UserService", "");
                        editor.putString("UserAdress", "");
                        editor.putString("UserLat", "");
                        editor.putString("UserLong", "");
                        editor.putString("UserShowPhone", "");
                        editor.putString("UserGetMessage", "");
                        // For example, SrchServCity 5 is saved as OldSrchServCity 5, while 0 or 1
                        // leaves any earlier saved value as it was.
                        if(uInfo.getInt("SrchServCity", 0) > 1){//Запоминаем выбранный город поиска
                            editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
                        }
                        editor.putInt("SrchServCity", 0);
                        editor.putInt("SrchServSpec", 0);
                        editor.putInt("SrchServType", 0);
                        editor.putInt("SrchServSort", 0);
                        editor.putString("SrchServText", "");

                        editor.putInt("SrchOffersCity", 0);
                        editor.putInt("SrchOffersSpec", 0);
                        editor.putInt("SrchOffersType", 0);
                        editor.putInt("SrchOffersSort", 0);
                        editor.putString("SrchOffersText", "");

                        editor.putString("NewOffersName", "");
                        editor.putString("NewOffersText", "");
                        editor.putInt("NewOffersCity", 0);
                        editor.putInt("NewOffersTime", 0);
                        editor.putInt("NewOffersComments", 1);
                        editor.putInt("NewOfferCheck", 1);

                        editor.putInt("NeedWriteProfile", 0);
                        editor.apply();

                        Intent startscreen = new Intent(editprofile.this, signin.class);
                        startActivity(startscreen);
                    }
                } else {
                    // A malformed reply is ignored; cities appended before the error stay in the
                    // list.
                    try {
                        JSONObject jsonResult = new JSONObject(resultString);
                        //добавляем новые города в список
                        if(jsonResult.has("new_city_list") && !jsonResult.getString("new_city_list").equals("") && !jsonResult.getString("new_city_list").equals("null")) {
                            // new_city_list arrives as a string holding a JSON array, hence the
                            // second parse; an empty or "null" string is skipped first.
                            JSONArray cityList = new JSONArray(jsonResult.getString("new_city_list"));
                            if(cityList.length() > 0) {
                                for (int i = 0; i < cityList.length(); i++) {
                                    JSONObject city = cityList.getJSONObject(i);
                                    // Each city is appended as its char and name joined by a
                                    // space, so its index follows the entries already in the list.
                                    CityNames.add(city.getString("char") + " " + city.getString("name"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    /**
     * One profile-edit round trip: it shows a progress dialog, posts every pending write* value
     * with myid and edittype, then handles the reply. Replies 0 to 15 and 34 show matching error
     * toasts, and "33" means saved, copying the EditDoType field into preferences. A null result
     * shows a system-error toast, and any other reply just dismisses the progress dialog.
     */
    class SendEditProfile extends AsyncTask<Void, Void, Void> {
        String resultString = null;
        /**
         * Built together with the task on the UI thread, where every handler here creates it;
         * shown in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog LoadProgress = new ProgressDialog(editprofile.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadProgress.setMessage("Загрузка");
            LoadProgress.show();
            // Non-password edits still send the stored password as oldpass. Once set, writeOldPass
            // keeps its value for later requests from this screen.
            if(writeOldPass.equals(""))
                writeOldPass = uInfo.getString("UserPass", "");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection httpURLConnection = null;
            try {

                String address = SettingsController.linkServer+"api/AndroidAPI/users/editprofile.php";//ссылка
                // Every pending field goes into each request, URL-encoded as UTF-8; edittype tells
                // which of them this edit is about.
                String urlParameters = "myid=" + MyUserID + "&edittype=" + EditDoType
                        + "&oldpass=" + URLEncoder.encode(writeOldPass, "UTF-8")
                        + "&newpass=" + URLEncoder.encode(writeNewPass, "UTF-8")
                        + "&userspec=" + URLEncoder.encode(writeSpec, "UTF-8")
                        + "&usercity=" + URLEncoder.encode(writeCity, "UTF-8")
                        + "&userlogin=" + URLEncoder.encode(writeLogin, "UTF-8")
                        + "&username=" + URLEncoder.encode(writeName, "UTF-8")
                        + "&userphone=" + URLEncoder.encode(writePhone, "UTF-8")
                        + "&userabout=" + URLEncoder.encode(writeAbout, "UTF-8")
                        + "&userservices=" + URLEncoder.encode(writeServices, "UTF-8")
                        + "&useremail=" + URLEncoder.encode(writeEmail, "UTF-8")
                        + "&showmess=" + URLEncoder.encode(ShowMess, "UTF-8")
                        + "&showcall=" + URLEncoder.encode(ShowCall, "UTF-8")
                        + "&useradress=" + URLEncoder.encode(writeAdress, "UTF-8")
                        + "&userlat=" + URLEncoder.encode(writeLat, "UTF-8")
                        + "&userlong=" + URLEncoder.encode(writeLong, "UTF-8");

                URL url = new URL(address);//подключаем ссылку к адресу

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);//выход
                httpURLConnection.setDoInput(true);//вход
                httpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                //Send request
                OutputStream os = httpURLConnection.getOutputStream();//выходные данные
                os.write(urlParameters.getBytes("UTF-8"));//пишем строку
                httpURLConnection.connect();//соединяемся

                int responseCode = httpURLConnection.getResponseCode();//получаем ответ
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Only a 200 reply fills resultString; any other status leaves it null, which
                // leads to the system-error toast.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();//входные данные
                    byte[] buffer = new byte[8192]; // Такой вот размер буфера
                    // Далее, например, вот так читаем ответ
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    byte[] requestData = byteArrayOutputStream.toByteArray();
                    this.resultString = new String(requestData, "UTF-8");//результат строка
                }

            } catch (Exception e1) {
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before the reply is examined, so it closes whatever the outcome.
            LoadProgress.dismiss();
            if(resultString != null) { //все ок
                // Replies 0 to 2 mirror the password dialog's own checks; 3 to 15 cover the other
                // fields.
                if(resultString.equals("0")){
                    Toast.makeText(getApplicationContext(), "Введен неверный пароль!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("1")){
                    Toast.makeText(getApplicationContext(), "Новый пароль должен отличаться от старого!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("2")){
                    Toast.makeText(getApplicationContext(), "Пароль должен содержать не менее 6 символов!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("3")){
                    Toast.makeText(getApplicationContext(), "Необходимо выбрать специализацию!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("4")){
                    Toast.makeText(getApplicationContext(), "Необходимо выбрать город!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("5")){
                    Toast.makeText(getApplicationContext(), "Введен некорректный логин!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("6")){
                    Toast.makeText(getApplicationContext(), "Данный логин занят!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("7")){
                    Toast.makeText(getApplicationContext(), "Введено некорректное имя!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("8")){
                    Toast.makeText(getApplicationContext(), "Введен некорректный контактный номер!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("9")){
                    Toast.makeText(getApplicationContext(), "Слишком короткое описание!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("10")){
                    Toast.makeText(getApplicationContext(), "Слишком короткое описание услуг!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("11")){
                    Toast.makeText(getApplicationContext(), "Новая почта должна отличаться от старой!", Toast.LENGTH_SHORT).show();

                }else if(resultString.equals("12")){
                    Toast.makeText(getApplicationContext(), "Введена некорректная почта!", Toast.LENGTH_SHORT).show();

                } else if(resultString.equals("13")){
                    Toast.makeText(getApplicationContext(), "Пользователь с такой почтой уже зарегистрирован!", Toast.LENGTH_SHORT).show();

                } else if(resultString.equals("14")){
                    Toast.makeText(getApplicationContext(), "Введено некорректный адрес!", Toast.LENGTH_SHORT).show();

                } else if(resultString.equals("15")){
                    Toast.makeText(getApplicationContext(), "Необходимо отметить точку на карте!", Toast.LENGTH_SHORT).show();

                } else if(resultString.equals("34")){
                    // 34 reports a server-side failure and leaves preferences untouched.
                    Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();

                } else if(resultString.equals("33")){//изменения сохранены
                    // Success: only the keys for the current EditDoType are written, with the
                    // values that were sent, including any truncation done in the dialog.
                    SharedPreferences.Editor editor = uInfo.edit();//сохраняем изменения
                    if(EditDoType == 1) {
                        editor.putString("UserPass", writeNewPass);
                    } else if(EditDoType == 2) {
                        editor.putString("UserNick", writeLogin);
                    } else if(EditDoType == 3) {
                        editor.putString("UserName", writeName);
                    } else if(EditDoType == 4) {
                        editor.putString("UserAbout", writeAbout);
                    } else if(EditDoType == 5) {
                        editor.putString("UserService", writeServices);
                    } else if(EditDoType == 6) {
                        editor.putInt("UserCity", Integer.parseInt(writeCity));
                        int usercityfr = Integer.parseInt(writeCity);
                        // The name comes from CityNames at the same index, so writeCity "4" stores
                        // CityNames.get(4).
                        editor.putString("UserCityName", CityNames.get(usercityfr));
                    } else if(EditDoType == 7) {
                    } else if(EditDoType == 8) {
                        editor.putString("UserSpec", writeSpec);
                    } else if(EditDoType == 9) {
                        editor.putString("UserPhone", writePhone);
                    } else if(EditDoType == 10) {
                        editor.putString("UserAdress", writeAdress);
                        editor.putString("UserLat", writeLat);
                        editor.putString("UserLong", writeLong);
                    } else if(EditDoType == 11) {
                        editor.putString("UserGetMessage", ShowMess);
                    } else if(EditDoType == 12) {
                        editor.putString("UserShowPhone", ShowCall);
                    }
                    // apply() writes to disk in the background, but uInfo returns the new values
                    // at once, so the restarted screen reads them.
                    editor.apply();
                    // Code 7 shows a toast carrying writeEmail instead of the generic saved
                    // message.
                    if(EditDoType == 7){
                        Toast.makeText(getApplicationContext(), "Необходимо подтвердить адрес электронной почты: "+writeEmail, Toast.LENGTH_SHORT).show();

                    }else{
                        Toast.makeText(getApplicationContext(), "Настройки сохранены!", Toast.LENGTH_SHORT).show();

                    }
                    // Switch edits keep this screen, since the switch already shows the new state.
                    // Any other edit starts a fresh editprofile and finishes this one, so every
                    // field reloads from the updated preferences.
                    if(EditDoType != 11 && EditDoType != 12) {
                        Intent refresh = new Intent(editprofile.this, editprofile.class);
                        startActivity(refresh);
                        finish();
                    }

                }
            } else {
                // A null result comes from an exception or a non-200 status.
                Toast.makeText(getApplicationContext(), "Ошибка системы!", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Gives each required field the error or normal border and returns true when at least one is
     * missing. For UserType above 1 the required values are a specialisation other than "0",
     * about, services, and an address with both coordinates; other users have nothing required.
     * Email is marked when empty but never changes the result. Executor fields are touched only
     * when UserType is above 1, which is when onCreate assigned them.
     */
    public boolean CheckUserData(){
        boolean result = false;
        if (uInfo.getInt("UserType", 0)>1 && uInfo.getString("UserSpec", "").equals("0")) {
            DisFormForSpec.setBackgroundResource(R.drawable.borderform_error);
            result = true;
        }else if(uInfo.getInt("UserType", 0)>1){
            DisFormForSpec.setBackgroundResource(R.drawable.borderform);
        }
        if (uInfo.getInt("UserType", 0)>1 && uInfo.getString("UserAbout", "").equals("")) {
            DisFormForAbout.setBackgroundResource(R.drawable.borderform_error);
            result = true;
        }else if(uInfo.getInt("UserType", 0)>1){
            DisFormForAbout.setBackgroundResource(R.drawable.borderform);
        }
        // The email check runs for every user type and only changes the border.
        if (uInfo.getString("UserEmail", "").equals("")) {
            DisFormForEmail.setBackgroundResource(R.drawable.borderform_error);
        }else {
            DisFormForEmail.setBackgroundResource(R.drawable.borderform);
        }
        if (uInfo.getInt("UserType", 0)>1 && uInfo.getString("UserService", "").equals("")) {
            DisFormForService.setBackgroundResource(R.drawable.borderform_error);
            result = true;
        }else if(uInfo.getInt("UserType", 0)>1){
            DisFormForService.setBackgroundResource(R.drawable.borderform);
        }
        // The address counts as missing if any of address, latitude or longitude is empty; an
        // address with an empty longitude still fails.
        if (uInfo.getInt("UserType", 0)>1 && (uInfo.getString("UserAdress", "").equals("") || uInfo.getString("UserLat", "").equals("")  || uInfo.getString("UserLong", "").equals(""))) {
            DisFormForAdress.setBackgroundResource(R.drawable.borderform_error);
            result = true;
        }else if(uInfo.getInt("UserType", 0)>1){
            DisFormForAdress.setBackgroundResource(R.drawable.borderform);
        }
        return result;
    }

    /**
     * Opens the address dialog with address, latitude and longitude pre-filled from preferences.
     * Save checks the input and sends edit 10, while the neutral button opens the map screen
     * instead. Called from the address field's click and from onCreate when the screen is launched
     * with UpdatedAddressOnMap 1.
     */
    public void ShowModalAddress() {
        if(!isOnline()){
            Toast.makeText(getApplicationContext(), "Нет соединения с интернетом!", Toast.LENGTH_SHORT).show();
        }else{
            // Pending address values start from the stored ones every time the dialog opens.
            writeAdress = uInfo.getString("UserAdress", "");
            writeLat = uInfo.getString("UserLat", "");
            writeLong = uInfo.getString("UserLong", "");

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle("Изменение адреса");

            ScrollView qwerty = new ScrollView(this);
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            final EditText adresform = new EditText(this);
            adresform.setBackgroundResource(R.drawable.borderform);
            int Padding8EditText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            adresform.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
            adresform.setHint("Адрес");
            adresform.setTextSize(15);
            adresform.setText(uInfo.getString("UserAdress", ""));

            TextView name = new TextView(this);
            name.setTextColor(Color.parseColor("#95a8ac"));
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            name.setGravity(Gravity.LEFT);
            name.setText("Местоположение на карте");

            final EditText latform = new EditText(this);
            latform.setBackgroundResource(R.drawable.borderform);
            latform.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
            latform.setHint("Широта");
            latform.setTextSize(15);
            latform.setText(uInfo.getString("UserLat", ""));

            final EditText longform = new EditText(this);
            longform.setBackgroundResource(R.drawable.borderform);
            longform.setPadding(Padding8EditText, Padding8EditText, Padding8EditText, Padding8EditText);
            longform.setHint("Долгота");
            longform.setTextSize(15);
            longform.setText(uInfo.getString("UserLong", ""));

            rowLayout.addView(adresform);
            rowLayout.addView(name);
            rowLayout.addView(latform);
            rowLayout.addView(longform);
            qwerty.addView(rowLayout);
            builder.setView(qwerty);

            //отступы
            ViewGroup.MarginLayoutParams margin_adress = (ViewGroup.MarginLayoutParams) adresform.getLayoutParams(); //отступы адрес
            // The same 10 dp side and 15 dp top margins as the other dialogs, applied after
            // addView so the layout params exist.
            int Padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int Padding15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            margin_adress.setMargins(Padding5, Padding15, Padding5, 0);
            adresform.setLayoutParams(margin_adress);

            ViewGroup.MarginLayoutParams margin_text = (ViewGroup.MarginLayoutParams) name.getLayoutParams(); //отступы текст
            margin_text.setMargins(Padding15, Padding15, Padding15, 0);
            name.setLayoutParams(margin_text);

            ViewGroup.MarginLayoutParams margin_app = (ViewGroup.MarginLayoutParams) latform.getLayoutParams(); //отступы широты
            // Latitude gets half of the 10 dp value as its top margin, so it sits close under its
            // caption; 20 px becomes 10 px, for example.
            margin_app.setMargins(Padding5, Padding5/2, Padding5, 0);
            latform.setLayoutParams(margin_app);
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) longform.getLayoutParams(); //отступы долготы
            margin.setMargins(Padding5, Padding15, Padding5, 0);
            longform.setLayoutParams(margin);

            // Starts adresinmap with AdPageType 1 and empty coordinates and title; the dialog
            // closes and nothing is sent.
            builder.setNeutralButton("На карте", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent adressinmap = new Intent(editprofile.this, adresinmap.class);
                    adressinmap.putExtra("AdPageType", 1);//для какой страницы работаем
                    adressinmap.putExtra("AdLat", "");
                    adressinmap.putExtra("AdLong", "");
                    adressinmap.putExtra("AdTitle", "");
                    startActivity(adressinmap);
                }
            });
            builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Needs an address longer than 3 characters and each coordinate longer than 1:
                    // "55.75" passes while "5" fails. Coordinates are not parsed as numbers here;
                    // server replies 14 and 15 cover a bad address or a missing point.
                    if (adresform.getText().toString().length() > 3 && latform.getText().toString().length() > 1 && longform.getText().toString().length() > 1) {//если адрес и координаты заполнены
                        EditDoType = 10;
                        writeAdress = adresform.getText().toString();//задаем то, что отправлять
                        writeLat = latform.getText().toString();
                        writeLong = longform.getText().toString();
                        SendEditProfile thread = new SendEditProfile();
                        thread.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "Введен некорректный адрес или координаты!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            // Built with create() instead of show() so the show listener can recolour all three
            // buttons.
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#cc8686"));
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#FF8F8F8F"));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0e8bc0"));
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Blocks leaving while CheckUserData reports a missing required field. Otherwise it clears
     * NeedWriteProfile, and when that flag was 1 it opens main instead of going back.
     */
    @Override
    public void onBackPressed() {//если кнопка назад
        if (CheckUserData()) {
            Toast.makeText(getApplicationContext(), "Заполните все поля!", Toast.LENGTH_SHORT).show();
        } else {
            // Both branches reset the flag to 0; they differ only in opening main or running the
            // default back behaviour.
            if (uInfo.getInt("NeedWriteProfile", 0) == 1) {
                SharedPreferences.Editor editor = uInfo.edit();
                editor.putInt("NeedWriteProfile", 0);
                editor.apply();
                startActivity(new Intent(this, main.class));
            } else {
                SharedPreferences.Editor editor = uInfo.edit();
                editor.putInt("NeedWriteProfile", 0);
                editor.apply();
                super.onBackPressed();
            }
        }
    }

    /**
     * Looks only at the active network and counts a connecting one as online; no active network
     * gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Resets session, profile, draft and search keys in one editor, applies them together and then
     * opens main. It keeps OldSrchServCity when a search city above 1 was set and records the last
     * email under UserOldEmail.
     */
    public void Logout(){
        SharedPreferences.Editor editor = uInfo.edit();//перезаписываем все
        editor.putInt("NewEvents", 0);
        editor.putInt("OLDEvents", 0);
        editor.putInt("NewMessages", 0);
        editor.putInt("OLDMessages", 0);
        editor.putInt("UserID", 0);
        editor.putString("UserName", "");
        editor.putString("UserNick", "");
        editor.putString("UserEmail", "");
        editor.putString("UserPhone", "");
        editor.putInt("UserType", 0);
        editor.putString("LastDate", "");
        editor.putInt("UserCity", 0);
        editor.putString("UserCityName", "");
        editor.putString("UserPass", "");
        editor.putString("UserPhoto", "");
        editor.putInt("UserPhotoID", 0);
        // UserSpec resets to the string "0", the numeric form this screen parses, not to an empty
        // string.
        editor.putString("UserSpec", "0");
        editor.putString("UserAbout", "");
        editor.putString("UserService", "");
        editor.putString("UserAdress", "");
        editor.putString("UserLat", "");
        editor.putString("UserLong", "");
        editor.putString("UserShowPhone", "");
        editor.putString("UserGetMessage", "");
        editor.putInt("NewOfferCheck", 1);
        editor.putInt("NumLoadApp", 0);

        editor.putString("NewOrderName", "");
        editor.putString("NewOrderText", "");
        editor.putInt("NewOrderCity", 0);
        editor.putInt("NewOrderSpec", 0);
        editor.putString("NewOrderPrice", "");

        editor.putInt("SrchOrderCity", 0);
        editor.putInt("SrchOrderSpec", 0);
        editor.putInt("SrchOrderSort", 0);
        editor.putString("SrchOrderText", "");
        if(uInfo.getInt("SrchServCity", 0) > 1){//Запоминаем выбранный город поиска
            editor.putInt("OldSrchServCity", uInfo.getInt("SrchServCity", 0));
        }
        editor.putInt("SrchServCity", 0);
        editor.putInt("SrchServSpec", 0);
        editor.putInt("SrchServType", 0);
        editor.putInt("SrchServSort", 0);
        editor.putString("SrchServText", "");

        editor.putInt("SrchOffersCity", 0);
        editor.putInt("SrchOffersSpec", 0);
        editor.putInt("SrchOffersType", 0);
        editor.putInt("SrchOffersSort", 0);
        editor.putString("SrchOffersText", "");

        editor.putString("NewOffersName", "");
        editor.putString("NewOffersText", "");
        editor.putInt("NewOffersCity", 0);
        editor.putInt("NewOffersTime", 0);
        editor.putInt("NewOffersComments", 1);

        editor.putInt("NeedWriteProfile", 0);

        // uInfo still returns the old email here, because the editor's staged changes are not
        // visible until apply().
        editor.putString("UserOldEmail", uInfo.getString("UserEmail", ""));//почта последнего входа
        editor.apply();

        // Opens main without finishing this activity.
        Intent refresh = new Intent(editprofile.this, main.class);
        startActivity(refresh);
    }
}
