/*
 * Edits or deletes one AED that arrives as intent extras. onCreate fills the form fields from the
 * string extras. The update button rebuilds an AED from the extras that have no field on screen
 * (id, isActive, photo, lat, lon), attaches the logged-in user, lets AddAedActivity.readForm add
 * the form values, and posts the JSON with the jwt. The delete button asks for confirmation first
 * and then sends a DELETE with the id in the path. Both requests return to postResult, which
 * reopens ManageAedsActivity on status 200 and otherwise stays on this screen with an error toast.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * One of the user's AEDs, from ManageAedsActivity's extras, in the AED form: saved with
 * POST /api/aeds/add (an update by aed_id) or deleted with DELETE /api/aeds/delete/{AED_id}.
 * Afterwards ManageAedsActivity is opened again, fetching the list anew.
 */
public class UpdateOrDeleteActivity extends AppCompatActivity implements AsyncTaskResult {

    /**
     * This one Gson instance reads the stored user, writes the request body and parses the
     * server's answer.
     */
    private Gson gson = new Gson();
    /**
     * Read once in onCreate from the "jwt" preference and sent with both the update and the delete
     * request.
     */
    private String jwt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_or_delete);

        final Intent intent = getIntent();
        // The logged-in user is stored as JSON under "LoggedIn" and is attached to the AED as its
        // user on update.
        final User loggedIn = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("LoggedIn", "defaultStringIfNothingFound"), User.class);
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("jwt", "defaultStringIfNothingFound");
        ((EditText) findViewById(R.id.editName)).setText(intent.getStringExtra("name"));
        ((EditText) findViewById(R.id.editDescription)).setText(intent.getStringExtra("description"));
        ((EditText) findViewById(R.id.editAvailable)).setText(intent.getStringExtra("available"));
        ((EditText) findViewById(R.id.editBuilding)).setText(intent.getStringExtra("building"));
        ((EditText) findViewById(R.id.editFloor)).setText(intent.getStringExtra("floor"));
        ((EditText) findViewById(R.id.editBrand)).setText(intent.getStringExtra("brand"));
        ((EditText) findViewById(R.id.editType)).setText(intent.getStringExtra("type"));
        ((EditText) findViewById(R.id.editCity)).setText(intent.getStringExtra("city"));

        CircularProgressButton update = findViewById(R.id.updateAedButton);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AED aed = new AED();
                // AED_id and isActive arrive as strings and are parsed here; a missing or
                // non-numeric extra throws NumberFormatException on the click.
                aed.setAed_id(Integer.parseInt(intent.getStringExtra("AED_id")));
                aed.setIsActive(Integer.parseInt(intent.getStringExtra("isActive")));
                aed.setPhoto(intent.getStringExtra("photo"));
                // Coordinates are double extras and become 0.0 when absent.
                aed.setLat(intent.getDoubleExtra("lat", 0.00));
                aed.setLon(intent.getDoubleExtra("lon", 0.00));
                aed.setUser(loggedIn);
                // readForm receives this activity and the partly filled AED; the fields set above
                // come from the extras instead of the form.
                AddAedActivity.readForm(UpdateOrDeleteActivity.this, aed);
                String[] details = {UtilVariables.URL + "/api/aeds/add", gson.toJson(aed)};
                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(UpdateOrDeleteActivity.this, jwt, true, "POST");
                task.taskResult = UpdateOrDeleteActivity.this;
                task.execute(details);
            }
        });

        CircularProgressButton delete = findViewById(R.id.deleteAedButton);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the positive button is pressed; the negative button has no
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(UpdateOrDeleteActivity.this)
                        .setMessage(getString(R.string.delete_aed_question))
                        .setPositiveButton(getString(R.string.delete_aed), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(UpdateOrDeleteActivity.this, jwt, true, "DELETE");
                                task.taskResult = UpdateOrDeleteActivity.this;
                                // The delete request passes just the URL, with the id in the path
                                // and no body.
                                task.execute(UtilVariables.URL + "/api/aeds/delete/" + intent.getStringExtra("AED_id"));
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        });
    }

    @Override
    public void postResult(String result, String url) {
        // A null result leaves apiResponse null and leads to the failure toast.
        ApiResponse apiResponse = result != null ? gson.fromJson(result, ApiResponse.class) : null;
        if (apiResponse != null && apiResponse.getStatusCode() == 200) {
            // The URL chooses the message: a delete path gives the deleted text, and anything else
            // the saved text.
            Toast.makeText(getApplicationContext(), getString(url.contains("/api/aeds/delete/") ? R.string.aed_deleted : R.string.aed_saved), Toast.LENGTH_LONG).show();
            Intent manageAeds = new Intent(this, ManageAedsActivity.class);
            // With CLEAR_TOP, an existing ManageAedsActivity in the back stack is brought forward
            // and the activities above it are removed; finish then closes this screen.
            manageAeds.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(manageAeds);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.aed_not_saved), Toast.LENGTH_LONG).show();
        }
    }
}
