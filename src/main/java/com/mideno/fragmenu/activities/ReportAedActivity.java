/*
 * Lets the user report a problem with one of the AEDs cached in shared preferences. onCreate reads
 * the logged-in user, the "aeds" list and the jwt from preferences. It then labels each AED in a
 * spinner as name, floor and building, maps each row index to its AED, and preselects the AED
 * passed in the "aedData" extra. The report button builds a comment from the checkboxes and the
 * free text and copies the selected AED's fields into a fresh AED. It wraps that AED in a Reports
 * object with status "not fixed" and POSTs it to the reports endpoint; postResult shows a success
 * toast or a retry toast.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.Reports;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportAedActivity extends AppCompatActivity implements  AsyncTaskResult {
    private Gson gson = new Gson();

    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    private String jwt;

    private User loggedIn;

    /**
     * Selected spinner row, used as the key into the row-to-AED map; set first by the preselection
     * and then by each selection.
     */
    private int id_spinner;

    /**
     * Rebuilt from empty on each click, so earlier reports do not leak into the next one.
     */
    String comment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report__aed);


        Spinner spinner = findViewById(R.id.localAeds);
        TextView text = findViewById(R.id.textView8);
        final EditText commentText;
        final CircularProgressButton progressButton = findViewById(R.id.report);
        final CheckBox checkBox1 = findViewById(R.id.checkBox);
        final CheckBox checkBox2 = findViewById(R.id.checkBox2);

        String userJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn","defaultStringIfNothingFound");
        if(!userJson.equalsIgnoreCase("defaultStringIfNothingFound")) {
           loggedIn = gson.fromJson(userJson,User.class);
            System.out.println("USER: " + loggedIn);
        }
        commentText = findViewById(R.id.logos);
        //Getting the arrayList of AEDs from the Shared Preferences
        final HashMap curr_aed = new HashMap();

        // Stays null when no list is stored, which leaves the spinner empty and the map with no
        // keys.
        ArrayList<AED> aeds = null;
        String aedsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("aeds", "defaultStringIfNothingFound");

        if (!aedsString.equals("defaultStringIfNothingFound")) {
            // The TypeToken keeps the generic element type, so Gson builds AED objects rather than
            // generic maps.
            aeds = gson.fromJson(aedsString , new TypeToken<ArrayList<AED>>() {
            }.getType());
        }


        //Getting the jwt token
        jwt =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt" , "defaultStringIfNothingFound");

        List<String> localAEDs = new ArrayList<>();

        // The AED the report was opened from (extra "aedData") is the one preselected.
        AED aedData = (AED) getIntent().getSerializableExtra("aedData");
        //Creating the list of AED names
        if (aeds != null) {
            for (int i = 0 ; i < aeds.size(); i++){
                Log.e("AEDS",aeds.get(i).getName() + " " + aeds.get(i).getFloor() + " " +aeds.get(i).getBuilding());
                // Label is name, floor and building joined by single spaces; its index matches the
                // map key put below.
                String name = aeds.get(i).getName() + " " + aeds.get(i).getFloor() + " " +aeds.get(i).getBuilding();
                localAEDs.add(name);
                curr_aed.put(i, aeds.get(i));
                // If several rows share the passed AED's id, the last one in the list is
                // preselected.
                if (aedData != null && aeds.get(i).getAed_id() == aedData.getAed_id()) {
                    id_spinner = i;
                }
            }
        }

        //Setting the Spinner Adapter
        ArrayAdapter adapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, localAEDs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Row 0 is selected when no AED was passed or none matched.
        spinner.setSelection(id_spinner);

        //Getting the Spinner Selected Item
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    id_spinner = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Progress BUtton Listener
        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click builds the comment of its own report.
                comment = "";

                // Only one checkbox text is used: when both are checked, the first box wins and
                // the second is ignored.
                if(checkBox1.isChecked()){
                    comment = comment + checkBox1.getText() + " ";
                } else if (checkBox2.isChecked()){
                    comment = comment + checkBox2.getText() + " ";
                }

                // For example, first box text "Not working" plus typed "screen dark" gives "Not
                // working screen dark".
                comment =comment + commentText.getText();

                // id_spinner starts at the passed AED's row, else 0. With no AEDs, get returns null
                // here and there is nothing to report.
                AED aed = (AED) curr_aed.get(id_spinner);
                if (aed == null) {
                    return;
                }
                User user = aed.getUser();
                // The report carries a fresh AED with only the fields copied below; any other
                // fields keep their defaults.
                AED aed_call = new AED();
                aed_call.setAed_id(aed.getAed_id());
                aed_call.setUser(user);
                aed_call.setDescription(aed.getDescription());
                aed_call.setLat(aed.getLat());
                aed_call.setLon(aed.getLon());
                aed_call.setPhoto(aed.getPhoto());
                aed_call.setAvailable(aed.getAvailable());
                aed_call.setIsActive(aed.getIsActive());
                aed_call.setBuilding(aed.getBuilding());
                aed_call.setFloor(aed.getFloor());
                aed_call.setBrand(aed.getBrand());
                aed_call.setType(aed.getType());
                aed_call.setCity(aed.getCity());
                aed_call.setCountry(aed.getCountry());
                Reports reports = new Reports();

                // loggedIn is set only when a user was found in preferences.
                reports.setUser(loggedIn);
                reports.setAed(aed_call);
                reports.setComment(ReportAedActivity.this.comment);
                // Every new report starts with this fixed status.
                reports.setStatus("not fixed");


                String call = UtilVariables.URL + "/api/reports/add";
                String [] details = {call, gson.toJson(reports)};
                // The reply arrives in postResult; the URL it passes is not checked there, since
                // this is the only request made.
                LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(ReportAedActivity.this,jwt, true, "POST");
                lifetimeApiAsyncTask.taskResult = ReportAedActivity.this;
                lifetimeApiAsyncTask.execute(details);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Receiver is live only between onResume and onPause.
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and printed.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postResult(String result, String url) {

            // "Report sent" only when the server took the report; otherwise the user is asked to try again.
            if (result != null && gson.fromJson(result, ApiResponse.class).getStatusCode() == 200) {
                // A non-null reply is parsed once; only status 200 shows this toast.
                Toast.makeText(getApplicationContext(),"Report sent",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.toast3_text_register), Toast.LENGTH_SHORT).show();
            }
    }
}
