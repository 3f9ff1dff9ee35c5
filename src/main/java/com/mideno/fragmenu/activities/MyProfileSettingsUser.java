/*
 * Shows and edits the logged-in user's profile in a fragment and posts the changes to the server.
 * onCreateView loads the token and stored user from default shared preferences, fills the form
 * from that user and wires the listeners. The snooze switch starts or stops background services,
 * and the volunteer link opens another activity. The update button validates the fields, builds a
 * new User and sends it as JSON in a POST. The reply arrives in postResult, which shows a toast
 * chosen by the response's status code. Most of the view set-up reads loggedIn, so a user must
 * already be stored.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.MessagingService;
import com.mideno.fragmenu.services.MyLocationService;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.services.NotifyNearestService;
import com.mideno.fragmenu.services.PowerButtonService;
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

import org.json.JSONObject;

public class MyProfileSettingsUser extends Fragment implements AsyncTaskResult {

    private Gson gson = new Gson();
    private String jwt;
    private User loggedIn;
    private EditText name,surname,email,city;
    private Switch switchSnooze;
    private DatePicker picker;
    private final NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    /**
     * Text of the spinner option last chosen, copied into the update payload; null until the
     * selection listener fires.
     */
    private String spinnerGenderSelected;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.activity_my_profile_settings_user, container, false);

        jwt = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("jwt", "defaultStringIfNothingFound");

        String userJson = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        // loggedIn is set only when a stored user exists; the role checks and form filling below
        // dereference it.
        if (!userJson.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(userJson, User.class);
            System.out.println("USER: " + loggedIn);
        }

        TextView volunteerProfile = root.findViewById(R.id.volunteerProfile);
        name = root.findViewById(R.id.name);
        surname = root.findViewById(R.id.surname);
        email = root.findViewById(R.id.email);
        city = root.findViewById(R.id.city);
        switchSnooze = root.findViewById(R.id.switchSnooze);

        CircularProgressButton button = root.findViewById(R.id.cirUpdateButton);

        picker=root.findViewById(R.id.datePicker1);

        Spinner spinner = root.findViewById(R.id.spinnerTypeGender);

        // Only these three roles are handled; any other role leaves the link with the visibility
        // given in the layout.
        if(loggedIn.getRoles().equals("VOLUNTEER")) volunteerProfile.setVisibility(View.VISIBLE);
        if(loggedIn.getRoles().equals("GUEST")) volunteerProfile.setVisibility(View.GONE);
        if(loggedIn.getRoles().equals("ADMIN")) volunteerProfile.setVisibility(View.GONE);

        switchSnooze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked ) {

                //stop service
                if(!switchSnooze.isChecked()) {
                    Intent nearestService = new Intent(getActivity(), NotifyNearestService.class);
                    nearestService.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    getActivity().startService(nearestService);

                    Intent messagingService = new Intent(getActivity(), MessagingService.class);
                    messagingService.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    getActivity().startService(messagingService);

                    Intent messagingService2 = new Intent(getActivity(), MessagingService.class);
                    messagingService2.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    getActivity().startService(messagingService2);

                    Intent myMapService = new Intent(getActivity(), MyLocationService.class);
                    myMapService.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    getActivity().startService(myMapService);

                    Intent powerButton = new Intent(getActivity(), PowerButtonService.class);
                    powerButton.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    getActivity().startService(powerButton);
                } else {
                    //fire up the snooze service
                    Intent locationService = new Intent(FacebookSdk.getApplicationContext(), MyLocationService.class);
                    // Turning it on starts only MyLocationService, with no action set, through the
                    // application context obtained from the Facebook SDK.
                    FacebookSdk.getApplicationContext().startService(locationService);
                }
            }
        });

        volunteerProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent volunteerIntent = new Intent(getContext(),MyProfileSettingsVolunteer.class);
                startActivity(volunteerIntent);
            }
        });

        String dob = loggedIn.getDateOfBirth();
        System.out.println("my dob " + dob);

        // The stored date is read as day/month/year separated by slashes; "-" or null leaves the
        // picker at its default. For example "5/3/1990" gives updateDate(1990, 2, 5), since
        // DatePicker months count from zero.
        if(dob != null && !dob.equalsIgnoreCase("-")) {
            String[] tokens = dob.split("/");
            picker.updateDate(Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1]) - 1, Integer.parseInt(tokens[0]));
        }

        // The options are the two localized strings, so the stored gender selects an entry only
        // when it equals one of them exactly.
        ArrayList<String> genderOptions = new ArrayList<>();
        genderOptions.add(getString(R.string.type_text_male));
        genderOptions.add(getString(R.string.type_text_female));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, genderOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinnerGenderSelected = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                System.out.println("mpika ston listener");
                // Written back in the same day/month/year form the loader parses, without zero
                // padding; for example 5 March 1990 becomes "5/3/1990".
                String dob = picker.getDayOfMonth() + "/"+ (picker.getMonth() + 1)+ "/" + picker.getYear();
                String nameS = name.getText().toString();
                String surnameS = surname.getText().toString();
                String emailS = email.getText().toString();
                String cityS = city.getText().toString();
                boolean everythingOK = true;

                // The name pattern also accepts an empty string, so the isEmpty check is what
                // rejects a blank field; every check runs, so each invalid field gets its own
                // error.
                if (nameIsValid(nameS) == false || name.getText() == null || name.getText().toString().isEmpty()) {
                    name.setError(getString(R.string.regex1_text_register));
                    everythingOK = false;
                }

                if (surnameIsValid(surnameS) == false || surname.getText() == null || surname.getText().toString().isEmpty()) {
                    surname.setError(getString(R.string.regex2_text_register));
                    everythingOK = false;
                }

                if (emailIsValid(emailS) == false || email.getText() == null || email.getText().toString().isEmpty()) {
                    email.setError(getString(R.string.regex3_text_register));
                    everythingOK = false;
                }

                //time stamp
                String timeStamp;
                // On API 26 and later the time is taken in the Europe/Athens zone with a
                // locale-dependent medium time format; older devices use the default zone and a
                // fixed HH:mm:ss pattern, so the two strings can differ in form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ZonedDateTime ldt = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("Europe/Athens"));
                    LocalDate localDate = ldt.toLocalDate();
                    DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM);
                    String localTime = ldt.format(formatter);
                    String date_n = localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                    timeStamp = date_n + " " + localTime;
                } else {
                    timeStamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                }

                if (everythingOK == true) {

                    String phone = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("phoneNumberVerified", "empty");
                    int acceptTerms = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("acceptTerms", 0);

                    Calendar calendar = Calendar.getInstance();
                    // Age counts calendar years only: a birth year ten years back gives 10 even if
                    // the birthday has not yet come this year.
                    int age = calendar.get(Calendar.YEAR) - picker.getYear();
                    //call the endpoint
                    User user = new User();
                    user.setName(nameS);
                    user.setSurname(surnameS);
                    user.setEmail(emailS);
                    // Values not shown on the form are copied from loggedIn so the update keeps
                    // them, registrationDate included.
                    user.setPassword(loggedIn.getPassword());
                    user.setCity(cityS);
                    user.setCountry(loggedIn.getCountry());
                    user.setPhone(loggedIn.getPhone());
                    user.setRoles(loggedIn.getRoles());
                    user.setUserName(loggedIn.getUsername());
                    user.setIsActive(loggedIn.getIsActive());
                    user.setRegistrationDate(loggedIn.getRegistrationDate());
                    user.setPhoto(loggedIn.getPhoto());
                    user.setPhoneNumber(loggedIn.getPhoneNumber());
                    user.setLat(loggedIn.getLat());
                    user.setLon(loggedIn.getLon());
                    user.setAge(age);
                    user.setGender(spinnerGenderSelected);
                    user.setDateOfBirth(dob);
                    user.setAcceptTerms(loggedIn.getAcceptTerms());
                    user.setPhoneNumber(loggedIn.getPhoneNumber());

                    //convert the user to json
                    String payload = gson.toJson(user);

                    //prepare the request
                    LifetimeApiAsyncTask apiAsyncTask;
                    String userUpdateApi = UtilVariables.URL + "/api/users/update";
                    // For POST the task receives the endpoint and the payload as two arguments,
                    // and the reply comes back to postResult through taskResult.
                    String[] argsPairs = {userUpdateApi, payload};
                    apiAsyncTask = new LifetimeApiAsyncTask(MyProfileSettingsUser.this, jwt, true, "POST");
                    apiAsyncTask.taskResult = MyProfileSettingsUser.this;
                    apiAsyncTask.execute(argsPairs);
                }
            }
        });

        name.setText(loggedIn.getName());
        surname.setText(loggedIn.getSurname());
        email.setText(loggedIn.getEmail());
        city.setText(loggedIn.getCity());
        // getPosition returns -1 when the stored gender matches neither option.
        spinner.setSelection(adapter.getPosition(loggedIn.getGender()));

        return root;
    }

    public boolean emailIsValid(String input_email)
    {
        String emailPattern = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
        return input_email.matches(emailPattern);
    }

    /**
     * Lookaheads require at least one digit, one Latin lowercase, one Latin uppercase, one Greek
     * uppercase, one Greek lowercase and one of @#$%^&+=, no whitespace anywhere, and a length of
     * at least 8.
     */
    public boolean passwordIsStrong(String inputPassword) {
        String regex = "(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[Α-Ω])(?=.*[α-ω])(?=.*[@#$%^&+=])(?=\\S+$).{8,}";
        return inputPassword.matches(regex);
    }

    public boolean nameIsValid(String inputname) {
        // Allows only Latin or Greek letters, including the accented Greek ranges; the *
        // quantifier lets the empty string match.
        String pattern = "^[a-zA-Zα-ωΑ-Ωά-ώΆ-Ώ]*$";
        return inputname.matches(pattern);
    }

    public boolean surnameIsValid(String inputsurname) {
        String pattern = "^[a-zA-Zα-ωΑ-Ωά-ώΆ-Ώ]*$";
        return inputsurname.matches(pattern);
    }

    @Override
    public void postResult(String result, String apiEndpoint) {
        System.out.println("on post null");
        // A null result shows no toast.
        if(result != null) {
            try {

                System.out.println("on post mpika");

                JSONObject entry = new JSONObject(result);

                // The reply must hold statusCode and message; a missing key or a non-numeric
                // status code raises an exception that is caught, and then no toast appears.
                ApiResponse apiResponse = new ApiResponse(Integer.parseInt(entry.get("statusCode").toString()), entry.get("message").toString());

                // 200 gives the update toast, 409 its own toast, and any other code a general one.
                if (apiResponse.getStatusCode() == 200) {

                    Toast.makeText(getContext(), getString(R.string.toast_update_user), Toast.LENGTH_LONG).show();
                } else if (apiResponse.getStatusCode() == 409) {

                    Toast.makeText(getContext(), getString(R.string.toast2_text_register), Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(getContext(), getString(R.string.toast3_text_register), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
