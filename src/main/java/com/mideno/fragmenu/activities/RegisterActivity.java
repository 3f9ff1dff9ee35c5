/*
 * Registers a new account: the form is checked field by field, a User is built, and its JSON is
 * posted through LifetimeApiAsyncTask. The task's answer returns to postResult together with the
 * URL, and the toast shown depends on the statusCode in that answer. The gender spinner's listener
 * fills spinnerGenderSelected, which is read only when the button is pressed. Values read from
 * shared preferences in onCreate are copied into the User unchanged. The connectivity receiver is
 * registered in onResume and unregistered in onPause, so it is active only while the screen is in
 * front.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up of a new user (role GUEST): the account form and validators of DefaultCredentialsVolunteerActivity, posted
 * to /api/users/register; on success back to the login screen.
 */
public class RegisterActivity extends AppCompatActivity implements AsyncTaskResult {

    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    private ArrayList<String> genderList;
    private Spinner spinnerGender;
    /**
     * Set only by the spinner listener; it holds the shown text of the chosen item, not its
     * position, and is sent as the gender.
     */
    private String spinnerGenderSelected;

    private EditText name;
    private EditText surname;
    private EditText email;
    private EditText password;
    private EditText city;
    private CircularProgressButton registerbtn;
    private TextView goTologinTextview;
    private DatePicker picker;

    private Gson gson;

    /**
     * Read once in onCreate from the "phoneNumberVerified" preference and sent as the phone
     * number; it is "empty" when nothing was stored.
     */
    private String verifiedNumber;

    /**
     * Value of the "acceptTerms" preference, or 0 when the preference is absent, passed through to
     * the User.
     */
    private int acceptTerms = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        city = findViewById(R.id.city);
        picker = findViewById(R.id.datePicker1);
        spinnerGender = findViewById(R.id.spinnerTypeGender);
        goTologinTextview = findViewById(R.id.goToLoginTextview);
        registerbtn = findViewById(R.id.cirRegisterButton);

        // Both preferences are read once here, so a change made while this screen stays open is
        // not picked up.
        acceptTerms = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("acceptTerms",0);
        verifiedNumber = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("phoneNumberVerified", "empty");
        gson = new Gson();

        // Male is added first and female second, so they sit at adapter positions 0 and 1.
        genderList = new ArrayList<>();
        genderList.add(getString(R.string.type_text_male));
        genderList.add(getString(R.string.type_text_female));
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(getApplicationContext(),android.R.layout.simple_spinner_item, genderList);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);
        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                spinnerGenderSelected = arg0.getItemAtPosition(position).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        goTologinTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick(v);
            }
        });

        registerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, so 5 March of a year Y gives month index 2 and
                // the string "5/3/Y", with no zero padding.
                String date = picker.getDayOfMonth() + "/" + (picker.getMonth() + 1) + "/" + picker.getYear();

                // Name, surname and email are trimmed, but password and city are kept as typed.
                String name1=name.getText().toString().trim();
                String surname1=surname.getText().toString().trim();
                String paswd=password.getText().toString();
                String email1=email.getText().toString().trim();
                String city1=city.getText().toString();

                // Every check runs even after one fails, so a single tap marks all bad fields at
                // once.
                boolean validUser = true;
                if (!DefaultCredentialsVolunteerActivity.nameIsValid(name1) || name1.isEmpty()) {
                    name.setError(getString(R.string.regex1_text_register));
                    validUser = false;
                }

                if (!DefaultCredentialsVolunteerActivity.surnameIsValid(surname1) || surname1.isEmpty()) {
                    surname.setError(getString(R.string.regex2_text_register));
                    validUser = false;
                }

                if (!DefaultCredentialsVolunteerActivity.emailIsValid(email1) || email1.isEmpty()) {
                    email.setError(getString(R.string.regex3_text_register));
                    validUser = false;
                }

                // A weak password gets a toast as well as the field error, unlike the other
                // fields.
                if (!DefaultCredentialsVolunteerActivity.passwordIsStrong(paswd) || paswd.isEmpty()) {
                    password.setError(getString(R.string.regex4_text_register));
                    Toast.makeText(getApplicationContext(), getString(R.string.regex5_text_register), Toast.LENGTH_LONG).show();
                    validUser = false;
                }

                // The registration time is built before the validity check but is used only inside
                // the valid branch.
                String registrationDate;
                // On API 26 and up the date and time come from java.time in the fixed zone named
                // here, as dd/MM/yyyy plus a localized medium time. Older devices use the device's
                // default zone and a 24-hour pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ZonedDateTime zoned = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("Europe/Athens"));
                    LocalDate dateToday = zoned.toLocalDate();
                    String timeToday = zoned.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
                    String dateNow = dateToday.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                    registrationDate=dateNow + " "+timeToday;
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date today = new Date();
                    registrationDate = dateFormat.format(today);
                }

                if(validUser){
                    // Only calendar years are subtracted: a birth year 30 years back gives 30,
                    // even if the birthday has not yet come this year.
                    int age = Calendar.getInstance().get(Calendar.YEAR) - picker.getYear();
                    User user = new User();
                    user.setName(name1);
                    user.setSurname(surname1);
                    user.setEmail(email1);
                    user.setPassword(paswd);
                    user.setCity(city1);
                    user.setRoles("GUEST");
                    // The user name is the part before "@", so "jo@host" gives "jo".
                    user.setUserName(email1.split("@")[0]);
                    user.setIsActive(1);
                    user.setRegistrationDate(registrationDate);
                    user.setPhoneNumber(verifiedNumber);
                    user.setAge(age);
                    user.setGender(spinnerGenderSelected);
                    user.setDateOfBirth(date);
                    user.setAcceptTerms(acceptTerms);

                    // The first element is the URL and the second the JSON body; postResult
                    // compares against this same URL.
                    String[] params = {UtilVariables.URL + "/api/users/register", gson.toJson(user)};
                    // No token is passed, since the user is not logged in yet.
                    LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(RegisterActivity.this, null,true,"POST");
                    // taskResult is set before execute so that the answer is delivered to
                    // postResult.
                    asyncTask.taskResult = RegisterActivity.this;
                    asyncTask.execute(params);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // This is the connectivity broadcast action that connectionReceiver listens for.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is caught and only printed.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also called from postResult after a successful registration, with the button as the view;
     * the view argument is not read.
     */
    public void onLoginClick(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void postResult(String result, String url) {
        // Results for any other URL are ignored here.
        if (url.equals(UtilVariables.URL + "/api/users/register")) {
            // statusCode stays 0 when the result is null or its JSON cannot be read, and 0 falls
            // through to the generic failure toast.
            int statusCode = 0;
            if (result != null) {
                try {
                    statusCode = new JSONObject(result).getInt("statusCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 200 shows the success toast and opens login, 409 has its own toast, and every other
            // code gets the generic one.
            if (statusCode == 200) {
                Toast.makeText(this, getString(R.string.toast1_text_register), Toast.LENGTH_LONG).show();
                onLoginClick(registerbtn);
            } else if (statusCode == 409) {
                Toast.makeText(this, getString(R.string.toast2_text_register), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.toast3_text_register), Toast.LENGTH_LONG).show();
            }
        }
    }
}
