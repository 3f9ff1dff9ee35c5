/*
 * Manages the user's list of SMS contacts kept on the server. onCreate loads the token and the
 * stored user from default preferences, requests contacts permissions, and fetches the list with a
 * GET. The button opens the phone-contact picker; the picked contact is posted to /api/sms/add and
 * the list is fetched again. A long press confirms, sends a DELETE and drops the row from the
 * adapter at once. All requests answer through postResult, which tells them apart by comparing the
 * URL with the one built for each request. The class also warns when both location providers are
 * off, and keeps a connectivity receiver registered from onResume to onPause.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.DataModel;
import com.mideno.fragmenu.entity.Sms;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.CustomAdapter;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.Activity_404;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsSettingsActivity extends AppCompatActivity implements AsyncTaskResult{
    /**
     * Request code for the contact picker, checked in onActivityResult. Permission requests use
     * their own code, 1, which is never checked.
     */
    private static final int RESULT_PICK_CONTACT = 2;
    private Gson gson;
    private String jwt;
    private User loggedIn;
    private final NetworkChangeReceiverInner connectionReceiver;
    /**
     * Rebuilt from each GET response. Positions from the list view index into it on a long press.
     */
    private ArrayList<DataModel> dataModels;
    private CustomAdapter adapter;
    private ListView listContacts;
    /**
     * Server id of the entry last chosen for deletion. postResult rebuilds the delete URL from it
     * to recognize the response, so it has to still hold the same id when the response arrives.
     */
    private int sms_id;

    public SmsSettingsActivity() {
        gson = new Gson();
        connectionReceiver = new NetworkChangeReceiverInner();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_settings);

        CircularProgressButton circularButton = findViewById(R.id.getContacts);
        listContacts=findViewById(R.id.listContacts);

        checkGpsEnabled();

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no stored token, the sentinel string is sent as the jwt.
        jwt = prefs.getString("jwt", "defaultStringIfNothingFound");
        String userJson=prefs.getString("LoggedIn", "defaultStringIfNothingFound");
        // getUserSms and postResult dereference loggedIn, so this screen needs a stored user; when
        // the sentinel is found, loggedIn stays null.
        if(!userJson.equalsIgnoreCase("defaultStringIfNothingFound")){
            loggedIn=gson.fromJson(userJson, User.class);
            System.out.println("USER: "+loggedIn);
        }
        // Asked as soon as the screen opens; the result arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, 1);
        LocationInitializer.getLocation();
        gson = new Gson();
        circularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both READ_CONTACTS and WRITE_CONTACTS must be granted before the picker opens.
                if(ContextCompat.checkSelfPermission(SmsSettingsActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(SmsSettingsActivity.this,
                                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Picking from Phone.CONTENT_URI returns the URI of a phone data row, which
                    // contactPicked reads for DISPLAY_NAME and NUMBER.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(intent, RESULT_PICK_CONTACT);
                }
                else {
                    // Only the permissions are asked for; the picker needs them, so it opens on
                    // the next tap once they are granted.
                    ActivityCompat.requestPermissions(SmsSettingsActivity.this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, 1);
                }

            }
        });

        // First load of the list; postResult fills the ListView when the response arrives.
        getUserSms();

        listContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // getAed_id supplies the server id stored in the DataModel, taken from
                // Sms.getIdsms when the list was built.
                DataModel dataModel= dataModels.get(position);
                sms_id=dataModel.getAed_id();
                AlertDialog.Builder builder = new AlertDialog.Builder(SmsSettingsActivity.this);
                builder.setMessage(getString(R.string.smsalert1_text_sms)).setTitle(getString(R.string.smsalert2_text_sms)).setCancelable(false)
                        .setPositiveButton(getString(R.string.smsalert3_text_sms),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The DELETE is sent and the row is removed locally right away,
                                // without waiting for the response. postResult only shows a toast
                                // when the status is 200.
                                LifetimeApiAsyncTask task= new LifetimeApiAsyncTask(SmsSettingsActivity.this,jwt,false,"DELETE");
                                task.taskResult=SmsSettingsActivity.this;
                                task.execute(UtilVariables.URL + "/api/sms/delete/"+sms_id);
                                adapter.remove(adapter.getItem(position));
                                adapter.notifyDataSetChanged();

                        }
                        })
                        .setNegativeButton(getString(R.string.smsalert5_text_sms), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
                return true;
            }
        });


    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Any other result, including a cancelled picker, is only logged.
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case (RESULT_PICK_CONTACT) :
                    contactPicked(data);

                    // The list is fetched again after a pick, so that it can include the contact
                    // that was just posted.
                    getUserSms();
                    break;
            }
        } else {
            Log.e("ContactFragment", "Failed to pick contact");
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, connectionFilter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        try{
            unregisterReceiver(connectionReceiver);
        }
        catch (IllegalArgumentException e){
            e.printStackTrace();
        }

    }
    /**
     * Reads the picked phone row and posts its name and number as a new Sms. Most of the column
     * dumps only feed the log. CursorIndexOutOfBoundsException, which extends
     * IndexOutOfBoundsException, is what a cursor throws when it is read at an invalid position,
     * and that case is caught here.
     */
    private void contactPicked(Intent data) {
        Cursor cursor = null;
        Cursor cursorID = null;
        Uri contactUri=data.getData();
        Log.i("Contacts", "contactPicked() uri "+contactUri.toString());
        ContentResolver contentResolver=getContentResolver();
        try {
            // The whole Contacts table is queried only to log its first row. Its count also gates
            // the rest of the method: with no contacts at all, nothing is posted.
            cursorID  = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,null,null,null,null);
            if ( cursorID!=null && cursorID.getCount()> 0){
                cursorID.moveToFirst();
                String[] cols=cursorID.getColumnNames();
                for (String col:cols){
                    String string = cursorID.getString(cursorID.getColumnIndex(col));
                    Log.i("Contacts", "contactPicked() Contacts column "+col+" : "+string);
                }
            }
            if(cursorID.getCount() > 0){
                // The picked URI names a single Phone data row, so moveToFirst lands on the chosen
                // number.
                cursor = getContentResolver().query(contactUri, null, null, null, null);
                if(cursor!=null && cursor.getCount()> 0){
                    cursor.moveToFirst();
                    String[] cols=cursor.getColumnNames();
                    for (String col:cols){
                        String string = cursor.getString(cursor.getColumnIndex(col));
                        Log.i("Contacts", "contactPicked() uri column "+col+" : "+string);
                    }
                }

                cursor.moveToFirst();
                // Data._ID is the id of the data row itself. CONTACT_ID names the contact that
                // owns it, and only CONTACT_ID is used for the email lookup.
                String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                Log.i("Contacts", "contactPicked() uri id "+contactID);
                String contactContactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                Log.i("Contacts", "contactPicked() uri contact id "+contactContactID);
                String name=cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String contactNumber=cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                Log.e("ContactsFragment","::>> "+contactID+name+contactNumber);

                // The emails are only logged; neither branch puts an address into the Sms.
                Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactContactID}, null);
                if (emails!=null && emails.getCount() > 0) {
                    emails.moveToFirst();
                    String[] emailsCol=emails.getColumnNames();
                    for (String col:emailsCol ){
                        String emailID1 = emails.getString(emails.getColumnIndex(col));
                        Log.i("Contacts", "contactPicked() Email column "+col+" : "+emailID1);
                        String emailID = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                    }
                    Log.e("setcontactDetails", "::>>"+name+"\nPhoneno:"+contactNumber+"\nEmail: ");

                } else {
                    Log.e("setcontactDetails", "::>>"+name+"\nPhoneno:"+contactNumber+"\nEmail: ");
                }

               // Only the phone, the name and the stored user are set on the new Sms.
               Sms sms=new Sms();
               sms.setPhone(contactNumber);
               sms.setName(name);
               sms.setUser(loggedIn);
               LifetimeApiAsyncTask runner = new LifetimeApiAsyncTask(this,jwt,false,"POST");
               runner.taskResult = SmsSettingsActivity.this;
               // postResult recognizes this response by the exact "/api/sms/add" URL.
               runner.execute(UtilVariables.URL + "/api/sms/add",gson.toJson(sms));
            }
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL ends in the user's id; for id 7 it ends in /api/sms/users/7. postResult builds the
     * same string to match the response, so both places must format it the same way.
     */
    public void getUserSms(){
        LifetimeApiAsyncTask runner = new LifetimeApiAsyncTask(this,jwt,false,"GET");
        runner.taskResult = SmsSettingsActivity.this;
        runner.execute(UtilVariables.URL + "/api/sms/users/"+loggedIn.getUserId());
    }

    /**
     * Either provider being on is enough. An exception from isProviderEnabled leaves that flag
     * false, so a failed check counts as off and the dialog shows.
     */
    public void checkGpsEnabled(){
        //Ζητάει το gps να ενεργοποιηθεί
        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gps_enabled && !network_enabled) {
            // notify user
            new AlertDialog.Builder(this)
                    .setMessage("Για την λειτουργία της εφαρμογής απαιτείται η τοποθεσία σας !\nΕνεργοποιήστε την λειτουργία GPS.")
                    .setPositiveButton("Ρυθμίσεις", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Ρυθμίσεις",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    /**
     * Each returned permission is handled on its own. If a rationale should be shown, the user
     * denied it but can be asked again, so contacts access is requested once more. If it is
     * granted, it is only logged. Otherwise, taken here as "never ask again", Activity_404 is
     * opened with a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (String perm : permissions) {

            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
            if (rationale) {
                Log.e("denied" , perm);
                if(perm.equals(Manifest.permission.READ_CONTACTS) || perm.equals(Manifest.permission.WRITE_CONTACTS)){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, 1);
                }
            } else if (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                Log.e("allowed" , perm);
            }
            else {
                Log.e("set to never ask again", perm);
                if (perm.equals(Manifest.permission.READ_CONTACTS) || perm.equals(Manifest.permission.WRITE_CONTACTS)) {
                    Intent intent = new Intent(this, Activity_404.class);
                    intent.putExtra("msg", "Άρνηση Πρόσβασης Επαφών");
                    startActivity(intent);
                }
            }
        }
    }
    /**
     * Dispatches on the request URL. A null result is ignored in every branch, and parse errors
     * are only printed.
     */
    @Override
    public void postResult(String result,String url){
            if(url.equals(UtilVariables.URL + "/api/sms/add")){
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // statusCode is read through toString, so both 200 and "200" parse to 200 and
                    // show the success toast. Any other code, for example 404, shows the failure
                    // toast.
                    ApiResponse apiResponse = new ApiResponse(Integer.parseInt(obj.get("statusCode").toString()), obj.get("message").toString());
                    if (apiResponse.getStatusCode() == 200) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast1_text_sms), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast2_text_sms), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
            else if (url.equals(UtilVariables.URL + "/api/sms/users/"+loggedIn.getUserId())){
                if (result != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        ArrayList<Sms> sms = new ArrayList<Sms>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            // Each element of the array is turned into an Sms. Its name, phone and
                            // idsms become one DataModel row.
                            sms.add(new Gson().fromJson(obj.toString(), Sms.class));
                        }

                      dataModels = new ArrayList<>();

                      for(Sms sm:sms){

                          dataModels.add(new DataModel(sm.getName(), sm.getPhone(),sm.getIdsms()));
                      }

                        // A new adapter replaces the previous one, so the list shows exactly the
                        // server's current entries.
                        adapter = new CustomAdapter(dataModels, getApplicationContext());

                        listContacts.setAdapter(adapter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            else if(url.equals(UtilVariables.URL + "/api/sms/delete/"+sms_id)) {
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        int statusCode= obj.getInt("statusCode");
                        // Status codes other than 200 show nothing.
                        if (statusCode==200)
                        {
                            Toast.makeText(getApplicationContext(), "Successfully Deleted", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }


    }
}
