/*
 * Shows another user's profile and lets the logged-in user send a friend request, open a chat,
 * call or email them. onCreate reads the profile from the "data" intent extra, and the logged-in
 * user's JSON and a token from default shared preferences. It then starts a privacy GET and a
 * friendship-status POST, with a friend-add POST on click, each reporting back to postResult.
 * postResult tells the responses apart by URL prefix: friendship codes switch the three friendship
 * icons, and privacy flags unblur and fill the contact fields. A connectivity receiver is
 * registered in onResume and removed in onPause.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlurMaskFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.Privacy;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncTaskResult lets every LifetimeApiAsyncTask started here hand its response to
 * postResult on this same instance.
 */
public class SelectedUser extends AppCompatActivity implements AsyncTaskResult {

    /**
     * These fields start blurred and empty; only the privacy response in postResult fills and
     * unblurs them, and their click handlers do nothing while they hold no text.
     */
    private TextView email, phoneNumber, location;

    private View emergencyCenterLayout;
    private TextView emergencyCenterProfile;
    /**
     * Stays null when the "LoggedIn" preference is missing, so the email handler checks it before
     * adding a subject.
     */
    private User loggedIn;

    /**
     * Every branch that changes these three icons makes exactly one of them visible and hides the
     * other two.
     */
    private ImageView add_friend,pending_friend,friends;

    private CircularProgressButton startConversion;
    private CircularProgressButton sendFriendRequest;
    private Gson gson = new Gson();
    /**
     * A single instance is kept so that onPause unregisters the same object onResume registered.
     */
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_user);
        TextView selectedUser = findViewById(R.id.selectedUser);
        ImageView userImage = findViewById(R.id.userImg);
        ImageView arrowBack = findViewById(R.id.arrowBack);
        add_friend = findViewById(R.id.add_friend);
        pending_friend = findViewById(R.id.pending_friend);
        friends = findViewById(R.id.friends);

        TextView role = findViewById(R.id.role);
        phoneNumber = findViewById(R.id.phoneNumber);
        email = findViewById(R.id.email);
        location = findViewById(R.id.location);
        startConversion = findViewById(R.id.startConversion);
        sendFriendRequest = findViewById(R.id.sendFriendRequest);

        Intent intent = getIntent();
            // All view setup and listeners sit inside this check; with no extras the screen keeps
            // its layout defaults and no request is sent.
            if(intent.getExtras() != null){


            // Requires the "data" extra to be a User, since its id is read on the next line and it
            // is captured by the click handlers below.
            final User user = (User) intent.getSerializableExtra("data");
                final int selectedUserId = user.getUserId();
                // The sentinel string marks a missing preference and is tested before parsing; the
                // raw value is also sent with each friends request.
                String userLoggedIn  = PreferenceManager.getDefaultSharedPreferences(this).getString("LoggedIn", "defaultStringIfNothingFound");
                final String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt","defaultStringIfNothingFound");
                System.out.println("======="+userLoggedIn);

                if (!userLoggedIn.equalsIgnoreCase("defaultStringIfNothingFound") ) {
                    loggedIn = gson.fromJson(userLoggedIn,User.class);
                    System.out.println("USER: " + loggedIn);
                }
                String url1 = UtilVariables.URL + "/api/privacy/" + user.getUserId();
                LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(this,jwt, false, "GET");
                // taskResult must be set before execute so the response reaches postResult.
                lifetimeApiAsyncTask.taskResult = this;
                lifetimeApiAsyncTask.execute(new String[]{url1});

            arrowBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
                startConversion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // start a chat with this user
                        Chat chat = new Chat();
                        chat.setUser(user);
                        // Open the conversation screen
                        startActivity(new Intent(SelectedUser.this, Conversation.class)
                                .putExtra("chat",chat));
                        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);

                    }
                });

                // The icons switch to the pending state before the server answers; a later status
                // code in postResult may replace it.
                sendFriendRequest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add_friend.setVisibility(View.GONE);
                        pending_friend.setVisibility(View.VISIBLE);
                        friends.setVisibility(View.GONE);

                       final String url = UtilVariables.URL + "/api/friends/add/"+ selectedUserId;
                        LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(SelectedUser.this,jwt,false,"POST");
                        lifetimeApiAsyncTask.taskResult = SelectedUser.this;
                        // The logged-in user's JSON string goes in as the second array element,
                        // next to the URL.
                        lifetimeApiAsyncTask.execute(new String[]{url,userLoggedIn});
                        Toast.makeText(getApplicationContext(), "Friend Request Sent", Toast.LENGTH_SHORT).show();
                        sendFriendRequest.setEnabled(false);

                    }
                });
                // Asks for the current friendship state at startup; postResult maps the returned
                // "0", "1" or "2" to the icon that is shown.
                String url = UtilVariables.URL + "/api/friends/status/"+ selectedUserId;
                LifetimeApiAsyncTask lifetimeApiAsyncTask1 = new LifetimeApiAsyncTask(SelectedUser.this,jwt, false, "POST");
                lifetimeApiAsyncTask1.taskResult = SelectedUser.this;
                lifetimeApiAsyncTask1.execute(new String[]{url,userLoggedIn});
                // BlurMaskFilter acts through the Paint and is drawn only on a software layer, so
                // the layer type is set first; the radius scales with text size, e.g. 48 px text
                // gives a radius of 16.
                email.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
                float radius = email.getTextSize() / 3;
                BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                email.getPaint().setMaskFilter(filter);

                phoneNumber.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
                radius = phoneNumber.getTextSize() / 3;
                filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                phoneNumber.getPaint().setMaskFilter(filter);

                location.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
                radius = location.getTextSize() / 3;
                filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                location.getPaint().setMaskFilter(filter);

                // Same request and icon change as the sendFriendRequest button, but the toast text
                // comes from a string resource.
                add_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add_friend.setVisibility(View.GONE);
                        pending_friend.setVisibility(View.VISIBLE);
                        friends.setVisibility(View.GONE);
                        String url = UtilVariables.URL + "/api/friends/add/"+ selectedUserId;
                        LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(SelectedUser.this, jwt, false, "POST");
                        lifetimeApiAsyncTask.taskResult = SelectedUser.this;
                        lifetimeApiAsyncTask.execute(new String[]{url,userLoggedIn});

                        sendFriendRequest.setEnabled(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.friend_request_send), Toast.LENGTH_SHORT).show();
                    }
                });

                pending_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(), getString(R.string.friend_request_pending), Toast.LENGTH_SHORT).show();
                    }
                });

                friends.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(), getString(R.string.friend_request_exist), Toast.LENGTH_SHORT).show();
                    }
                });


                // Any photo value that does not start with "https" is treated as a server path, so
                // "/img/u7.png" becomes UtilVariables.URL + "/img/u7.png"; a null photo loads the
                // server's default avatar.
                String photo = null;
                if (user.getPhoto() != null) {
                    if(!user.getPhoto().startsWith("https")){
                        photo = UtilVariables.URL + user.getPhoto();
                    }
                    else{
                        photo= user.getPhoto();
                    }
                    Picasso.with(userImage.getContext()).load(photo).into(userImage);
                }
                else{
                    Picasso.with(userImage.getContext()).load( UtilVariables.URL + "/img/avatar_default.png").into(userImage);

                }
                selectedUser.setText(user.getName() +" " + user.getSurname());
                // Roles are compared case-insensitively; any role other than these three leaves
                // the role text as set by the layout.
                if(user.getRoles().equalsIgnoreCase("GUEST")){
                    role.setText(getString(R.string.guest));
                }

                if(user.getRoles().equalsIgnoreCase("VOLUNTEER")){
                    role.setText(getString(R.string.volunteer2));
                }
                if(user.getRoles().equalsIgnoreCase("DOCTOR")){
                    role.setText(getString(R.string.doctor));
                }

                phoneNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the displayed text but dials the number from the User object;
                        // ACTION_CALL places the call directly and needs the CALL_PHONE
                        // permission.
                        if (phoneNumber.length() == 0) return;
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.getPhoneNumber()));

                        startActivity(callIntent);

                    }
                });

                email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (email.length() == 0) return;
                        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email
                        // apps; the recipient goes in EXTRA_EMAIL.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
                        if (loggedIn != null) emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email from: " + loggedIn.getName() + " " + loggedIn.getSurname());

                        // Without this check, startActivity would throw ActivityNotFoundException
                        // on a device with no email app.
                        if (emailIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(emailIntent);
                        }

                    }
                });

                }
    }


    /**
     * Responses are routed by whether urlResult contains the request prefixes built in onCreate;
     * any URL outside the friends and privacy prefixes is ignored.
     */
    @Override
    public void postResult(String result, String urlResult) {

        if (urlResult.contains(UtilVariables.URL + "/api/friends/add/") || urlResult.contains(UtilVariables.URL + "/api/friends/status/")) {
            if (result != null){
                System.out.println("===ASYNC RESULT===" + result);
                // The bare strings "0", "1" and "2" are friendship codes; any other non-null
                // friends response is read as an ApiResponse JSON object.
                if( !result.equalsIgnoreCase("0") && !result.equalsIgnoreCase("1") && !result.equalsIgnoreCase("2")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.equals(0)) {
                            System.out.println("===FRIEND REQUEST PENDING===" + json);
                        }
                        // The parsed object is turned back into a string for Gson; the status code
                        // is only logged and the icons are left as they are.
                        ApiResponse apiResponse = gson.fromJson(json.toString(), ApiResponse.class);

                        int statusCode = apiResponse.getStatusCode();
                        if (statusCode == 200) {
                            System.out.println("===FRIEND REQUEST SEND===");
                        } else {
                            System.out.println("===FRIEND REQUEST NOT SEND===");
                        }

                    } catch (JSONException e) {
                        // Malformed JSON is printed and dropped, so the icons keep their
                        // optimistic or earlier state.
                        e.printStackTrace();
                    }
                }
                else {
                    // Only the three code strings reach this branch, so parseInt cannot throw
                    // here.
                    int friendStatus = Integer.parseInt(result);

                    if (friendStatus == 0) {
                        System.out.println("===FRIEND REQUEST PENDING===");
                        add_friend.setVisibility(View.GONE);
                        pending_friend.setVisibility(View.VISIBLE);
                        friends.setVisibility(View.GONE);
                    }

                    // Approval is the only case that also makes the conversation button visible.
                    if (friendStatus == 1) {
                        System.out.println("===FRIEND REQUEST APPROVED===");
                        add_friend.setVisibility(View.GONE);
                        pending_friend.setVisibility(View.GONE);
                        startConversion.setVisibility(View.VISIBLE);
                        friends.setVisibility(View.VISIBLE);
                    }

                    // A declined request shows the add icon again and disables the
                    // sendFriendRequest button.
                    if (friendStatus == 2) {
                        System.out.println("===FRIEND REQUEST DECLINED===");
                        add_friend.setVisibility(View.VISIBLE);
                        pending_friend.setVisibility(View.GONE);
                        friends.setVisibility(View.GONE);
                        sendFriendRequest.setEnabled(false);
                    }
                }

        }
    }
        else {
        // The privacy body is parsed straight into Privacy, and the profile is read from the
        // intent again because the onCreate local is out of scope here.
        if(urlResult.contains(UtilVariables.URL + "/api/privacy/")) {
            if (result != null) {
                Privacy privacy = gson.fromJson(result, Privacy.class);
                User user = (User) getIntent().getSerializableExtra("data");
                if (privacy != null) {
                    // Each flag is applied on its own: with visibleMail true and visiblePhone
                    // false, the email shows plain while the phone stays blurred and empty.
                    // Clearing the mask filter removes the blur set up in onCreate.
                    if (privacy.getVisibleMail() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            email.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
                        }
                        email.getPaint().setMaskFilter(null);
                        email.setText(user.getEmail());
                    }
                    if (privacy.getVisiblePhone() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            phoneNumber.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
                        }
                        phoneNumber.getPaint().setMaskFilter(null);
                        phoneNumber.setText(user.getPhoneNumber());
                    }
                    if (privacy.getVisibleCity() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            location.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);
                        }
                        location.getPaint().setMaskFilter(null);
                        // The location is shown as "city, country" from the User object.
                        location.setText(user.getCity() +", " +user.getCountry());
                    }
                }
            }
        }
    }
    }

    @Override
    public void onResume(){
        super.onResume();
        // CONNECTIVITY_ACTION broadcasts fire when network connectivity changes, and the receiver
        // only gets them while the activity is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered; it
        // is caught and printed so onPause still completes.
        try{
            unregisterReceiver(connectionReceiver);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
