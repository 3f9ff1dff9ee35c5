/*
 * Builds an AED from the form, the map position passed in the intent and the stored user, then
 * posts it as JSON. The answer comes back to postResult. onCreate reads the stored "LoggedIn" user
 * and "jwt" once. Each tap of save builds a fresh AED from the current field values and starts a
 * new request: readForm fills the shared form fields, and the click handler adds address, phone,
 * place and owner. A 200 status closes the screen. Anything else keeps it open with the failure
 * toast, so the form can be sent again.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

/**
 * A new AED at the place chosen on the map (extras "lat", "lon"), owned by the stored user and
 * not verified yet. Saved with POST /api/aeds/add.
 */
public class AddAedActivity extends AppCompatActivity implements AsyncTaskResult {

    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_aed);

        // The stored user is kept as Gson JSON and parsed back into a User here; it becomes the
        // owner of every AED saved from this screen.
        final User loggedIn = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("LoggedIn", "defaultStringIfNothingFound"), User.class);
        final String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("jwt", "defaultStringIfNothingFound");
        final EditText address = findViewById(R.id.editAddress);
        final EditText phone = findViewById(R.id.editPhone);
        CircularProgressButton save = findViewById(R.id.saveAedButton);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AED aed = new AED();
                readForm(AddAedActivity.this, aed);
                aed.setAddress(address.getText().toString());
                aed.setPhone(phone.getText().toString());
                // Missing extras fall back to 0.0, so an AED saved without a picked place gets
                // latitude and longitude 0.
                aed.setLat(getIntent().getDoubleExtra("lat", 0.00));
                aed.setLon(getIntent().getDoubleExtra("lon", 0.00));
                aed.setUser(loggedIn);
                // The task gets the endpoint URL first and the JSON body second.
                String[] details = {UtilVariables.URL + "/api/aeds/add", gson.toJson(aed)};
                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(AddAedActivity.this, jwt, true, "POST");
                task.taskResult = AddAedActivity.this;
                task.execute(details);
            }
        });
    }

    /**
     * Copies the fields of the AED form (layout aed_form) into aed.
     */
    static void readForm(Activity activity, AED aed) {
        // Each field is looked up by id in the activity's current view, so the layout set on that
        // activity must contain all eight ids; a blank field is copied as an empty string.
        aed.setName(((EditText) activity.findViewById(R.id.editName)).getText().toString());
        aed.setDescription(((EditText) activity.findViewById(R.id.editDescription)).getText().toString());
        aed.setAvailable(((EditText) activity.findViewById(R.id.editAvailable)).getText().toString());
        aed.setBuilding(((EditText) activity.findViewById(R.id.editBuilding)).getText().toString());
        aed.setFloor(((EditText) activity.findViewById(R.id.editFloor)).getText().toString());
        aed.setBrand(((EditText) activity.findViewById(R.id.editBrand)).getText().toString());
        aed.setType(((EditText) activity.findViewById(R.id.editType)).getText().toString());
        aed.setCity(((EditText) activity.findViewById(R.id.editCity)).getText().toString());
    }

    @Override
    public void postResult(String result, String url) {
        // A null result, such as from a failed request, takes the same path as a non-200 status.
        ApiResponse apiResponse = result != null ? gson.fromJson(result, ApiResponse.class) : null;
        if (apiResponse != null && apiResponse.getStatusCode() == 200) {
            Toast.makeText(getApplicationContext(), getString(R.string.aed_saved), Toast.LENGTH_LONG).show();
            // Only a 200 status closes the screen; the form is kept otherwise.
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.aed_not_saved), Toast.LENGTH_LONG).show();
        }
    }
}
