/*
 * Shows another user's profile, passed in the launch intent as a serialized User under "data", and
 * lets the viewer send a friend request, open a conversation, or call or email them. Email, phone
 * and location start blurred, and only the privacy reply can reveal them. onCreate starts up to
 * three requests: volunteer details for volunteers, privacy flags, and friend status. All replies
 * come back to postResult, which picks a branch by matching the request URL. Views are kept in
 * fields because the click handlers and postResult update them after onCreate has returned. A
 * connectivity receiver is registered in onResume and unregistered in onPause.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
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
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each LifetimeApiAsyncTask started here gets this activity as its taskResult, so a reply is only
 * told apart by the URL passed back to postResult.
 */
public class SelectedVolunteer extends AppCompatActivity implements AsyncTaskResult {

    /**
     * One shared parser for the stored logged-in user, the volunteer reply and the privacy reply.
     */
    private Gson gson = new Gson();

    private ImageView add_friend;
    private ImageView pending_friend;
    private ImageView friends;
    private TextView certificatoExpiation;
    private CircularProgressButton startConversion, sendFriendRequest;
    private TextView phoneNumber, email, location,emergencyCenterProfile,aboutText ,volunteerIsValidText;
    private View emergencyCenterLayout;
    /**
     * Stays null when no logged-in user is stored; the email handler then sends without a subject
     * line.
     */
    private User loggedIn;

    /**
     * Held in a field so onPause can unregister the same instance that onResume registered.
     */
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_volunteer);

        final TextView selectedUser = findViewById(R.id.selectedUser);
        final ImageView selUserImage = findViewById(R.id.userImg);
        final ImageView arrowBack = findViewById(R.id.arrowBack);
        add_friend = findViewById(R.id.add_friend);
        pending_friend = findViewById(R.id.pending_friend);
        friends = findViewById(R.id.friends);
        final TextView role = findViewById(R.id.role);
        phoneNumber = findViewById(R.id.phoneNumber);
        email = findViewById(R.id.email);
        location = findViewById(R.id.location);
        startConversion = findViewById(R.id.startConversion);
        sendFriendRequest = findViewById(R.id.sendFriendRequest);
        emergencyCenterProfile= findViewById(R.id.emergencyCenterProfile);
        aboutText= findViewById(R.id.about_volunteer);
        volunteerIsValidText= findViewById(R.id.volunteerIsValidText);
        certificatoExpiation= findViewById(R.id.certificatoExpiation);

        // BlurMaskFilter is not drawn on hardware-accelerated layers, so the view is switched to a
        // software layer first.
        email.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The blur radius scales with the font. A 42px text size gives a 14px radius, enough to
        // make the text unreadable.
        float radius1 = email.getTextSize() / 3;
        BlurMaskFilter giorgio = new BlurMaskFilter(radius1, BlurMaskFilter.Blur.NORMAL);
        email.getPaint().setMaskFilter(giorgio);

        phoneNumber.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        float radius2 = phoneNumber.getTextSize() / 3;
        BlurMaskFilter giorgio2 = new BlurMaskFilter(radius2, BlurMaskFilter.Blur.NORMAL);
        phoneNumber.getPaint().setMaskFilter(giorgio2);

        location.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        float radius3 = location.getTextSize() / 3;
        BlurMaskFilter giorgio3 = new BlurMaskFilter(radius3, BlurMaskFilter.Blur.NORMAL);
        location.getPaint().setMaskFilter(giorgio3);

        Intent intent = getIntent();
        // Without extras, only the blurring above happens: no requests are sent, no text is filled
        // in and no click handlers are attached.
        if(intent.getExtras() != null){

            // The "data" extra must hold a User, because every step below reads from it.
            final User user = (User)intent.getSerializableExtra("data");

            final int selectedUserId = user.getUserId();
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // "defaultStringIfNothingFound" marks a missing preference. The same fallback is used
            // for the token and passed to the tasks as it stands.
            final String loggedInUser = sharedPreferences.getString("LoggedIn", "defaultStringIfNothingFound");

            final String jwt = sharedPreferences.getString("jwt", "defaultStringIfNothingFound");

            System.out.println("======="+loggedInUser);
            if(!loggedInUser.equalsIgnoreCase("defaultStringIfNothingFound")){
                loggedIn = gson.fromJson(loggedInUser, User.class);
                System.out.println("USER: "+loggedIn);
            }

            //GET VOLUNTEER 
            if(user.getRoles().equalsIgnoreCase("Volunteer")){
                // Sent only when the role is exactly "Volunteer", ignoring case. For other roles,
                // the emergency centre, about text and certificate views keep their layout
                // defaults.
                LifetimeApiAsyncTask lifetimeApiAsyncTaskVolunteer = new LifetimeApiAsyncTask(this, jwt, false, "GET");
                lifetimeApiAsyncTaskVolunteer.taskResult=this;
                // For a user id of 42, this requests UtilVariables.URL + "/api/volunteer/user/42".
                String url = UtilVariables.URL + "/api/volunteer/user/" + user.getUserId();
                lifetimeApiAsyncTaskVolunteer.execute(url);
            }
                         //GET VOLUNTEER



           //GET USER PREFERENCES
            LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(this, jwt, false, "GET");
            lifetimeApiAsyncTask.taskResult=this;
            // The privacy reply decides, in postResult, whether the mask filters set above are
            // cleared and the contact texts filled in.
            String url = UtilVariables.URL + "/api/privacy/" + user.getUserId();
            lifetimeApiAsyncTask.execute(url);
            //GET USER PREFERENCES


            arrowBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            startConversion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The conversation screen receives only a Chat wrapping the selected user.
                    Chat chat = new Chat();
                    chat.setUser(user);
                    startActivity(new Intent(SelectedVolunteer.this, Conversation.class).putExtra("chat", chat));
                    overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            });

            sendFriendRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the pending icon before the server answers. A later status reply
                    // handled in postResult can still change the icons.
                    add_friend.setVisibility(View.GONE);
                    pending_friend.setVisibility(View.VISIBLE);
                    friends.setVisibility(View.GONE);

                    LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(SelectedVolunteer.this, jwt, false, "POST");
                    lifetimeApiAsyncTask.taskResult=SelectedVolunteer.this;
                    String url = UtilVariables.URL + "/api/friends/add/" + selectedUserId;
                    // The request body is the logged-in user's JSON exactly as stored in
                    // preferences.
                    lifetimeApiAsyncTask.execute(url, loggedInUser);
                    Toast.makeText(getApplicationContext(), "Friend Request Sent", Toast.LENGTH_SHORT).show();
                    // Disabled after one tap so the same request is not sent twice from this
                    // button.
                    sendFriendRequest.setEnabled(false);
                }
            });



            // Asked each time the screen opens. The reply ("0", "1" or "2") sets the friend icons
            // and the conversation button in postResult.
            String url2 = UtilVariables.URL + "/api/friends/status/" + selectedUserId;
            LifetimeApiAsyncTask lifetimeApiAsyncTaskCheckStatus = new LifetimeApiAsyncTask(this, jwt, false, "POST");
            lifetimeApiAsyncTaskCheckStatus.taskResult=SelectedVolunteer.this;
            lifetimeApiAsyncTaskCheckStatus.execute(url2, loggedInUser);


            // Sends the same request as sendFriendRequest, but its toast text comes from a string
            // resource.
            add_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add_friend.setVisibility(View.GONE);
                    pending_friend.setVisibility(View.VISIBLE);
                    friends.setVisibility(View.GONE);

                    String url = UtilVariables.URL + "/api/friends/add/" + selectedUserId;
                    LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(SelectedVolunteer.this, jwt, false, "POST");
                    lifetimeApiAsyncTask.taskResult=SelectedVolunteer.this;
                    lifetimeApiAsyncTask.execute(url, loggedInUser);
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

            // A stored photo is loaded from its own address. Without one, the server's default
            // avatar is used.
            if(user.getPhoto()!=null) {

                String image= user.getPhoto();

                // For a relative path such as "/img/u/5.png", the server address is put in front.
                // A value starting with "https" is loaded unchanged.
                if(!image.startsWith("https")){
                    //relative path: prefix with the server address
                    image= UtilVariables.URL + user.getPhoto();
                }

                Picasso.with(selUserImage.getContext()).load(image).into(selUserImage);
            }else if(user.getPhoto()==null){
                String profilePictureDefault = UtilVariables.URL + "/img/avatar_default.png";
                Picasso.with(selUserImage.getContext()).load(profilePictureDefault).into(selUserImage);
            }
            selectedUser.setText(user.getName()+" "+user.getSurname());

            // Roles are compared ignoring case. A role other than these three leaves the role text
            // as the layout sets it.
            if(user.getRoles().equalsIgnoreCase("GUEST")) {
                role.setText(getString(R.string.guest) + " " + user.getUsername());
            }
            if(user.getRoles().equalsIgnoreCase("VOLUNTEER")) {
                role.setText(getString(R.string.volunteer_text) + " " + user.getUsername());
            }
            if(user.getRoles().equalsIgnoreCase("DOCTOR")){
                role.setText("Doctor" + " " + user.getUsername());
            }

            phoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is only filled in when privacy allows it, so empty text means the
                    // number is hidden and the tap does nothing.
                    if (phoneNumber.length() == 0) return;
                    // ACTION_CALL dials straight away instead of opening the dialer, and it needs
                    // the call-phone permission.
                    Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+user.getPhoneNumber()));
                    startActivity(dialIntent);
                }
            });

            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty field means the email is hidden, so no mail intent is built.
                    if (email.length() == 0) return;
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
                    if (loggedIn != null) emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email from: "+loggedIn.getName()+" "+loggedIn.getSurname());
                    // Checking for a handler first avoids the exception startActivity throws when
                    // no mail app can take a mailto intent.
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                }
            });
                                           }
    }


    @Override
    public void postResult(String result, String url) {
      if(url.contains(UtilVariables.URL + "/api/friends/add/") ||
           url.contains(UtilVariables.URL + "/api/friends/status/") ){
        if (result != null) {
            System.out.println("===ASYNC RESULT===" + result);
            // Only these three exact strings are parsed, so parseInt cannot throw here. A reply of
            // "1", for example, shows the friends icon and makes the conversation button visible.
            if (result.equalsIgnoreCase("0") || result.equalsIgnoreCase("1") || result.equalsIgnoreCase("2")) {
                int number = Integer.parseInt(result);
                if (number == 0) {
                    System.out.println("===FRIEND REQUEST PENDING===");
                    add_friend.setVisibility(View.GONE);
                    pending_friend.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the button's space in the layout, so the screen does not
                    // reflow when the status changes.
                    startConversion.setVisibility(View.INVISIBLE);
                    friends.setVisibility(View.GONE);
                }
                if (number == 1) {
                    System.out.println("===FRIEND REQUEST APPROVED===");
                    add_friend.setVisibility(View.GONE);
                    pending_friend.setVisibility(View.GONE);
                    startConversion.setVisibility(View.VISIBLE);
                    friends.setVisibility(View.VISIBLE);
                }
                if (number == 2) {
                    System.out.println("===FRIEND REQUEST DECLINED===");
                    add_friend.setVisibility(View.VISIBLE);
                    pending_friend.setVisibility(View.GONE);
                    startConversion.setVisibility(View.INVISIBLE);
                    friends.setVisibility(View.GONE);
                    sendFriendRequest.setEnabled(false);
                }
            } else {
                // Any other reply is read as an ApiResponse. Text that is not JSON ends in the
                // catch and is only logged, leaving the UI unchanged.
                try {
                    JSONObject js = new JSONObject(result);
                    if (js.equals(0)) {
                        System.out.println("===FRIEND REQUEST PENDING===" + js);
                    }

                    ApiResponse apiResponse = (new Gson().
                            fromJson(js.toString(),
                                    ApiResponse.class));

                    // Status 200 only affects logging. The icons stay as the click handler left
                    // them.
                    if (apiResponse.getStatusCode() == 200) {
                        System.out.println("===FRIEND REQUEST SEND===");
                    } else {
                        System.out.println("===FRIEND REQUEST NOT SEND===");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } }else if(url.contains(UtilVariables.URL + "/api/volunteer/user/")){
            // A null or empty reply leaves all volunteer views unchanged.
            if(result!=null && !result.isEmpty()){


                Volunteer volunteer= gson.fromJson(result, Volunteer.class);
                System.out.println("vol re "+result);
                // This requires the reply to contain an emergency centre, since its organisation
                // name is read without a check.
                emergencyCenterProfile.setText(volunteer.getEmergencyCenter().getOrganisationName());
                // The raw expiry string is appended to the label as received, before any parsing.
                certificatoExpiation.setText(getString(R.string.valid_certification)+volunteer.getCertificationExpiry());
                aboutText.setText(volunteer.getAbout());

                if(volunteer.getCertificationExpiry()!=null) {
                    // Expiry is expected as day/month/year, for example "31/12/2025". A parse
                    // failure leaves expiryDate null and the badge untouched.
                    DateFormat dateFormat= new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                Date expiryDate = null;

                try {
                    // SimpleDateFormat is lenient by default, so out-of-range fields roll over
                    // instead of failing.
                    expiryDate = dateFormat.parse(volunteer.getCertificationExpiry());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (expiryDate != null) {
                // A parsed date is midnight at the start of that day in the default time zone, so
                // from that midnight onward the badge shows the expired text in red.
                if (expiryDate.after(Calendar.getInstance().getTime())) {
                    volunteerIsValidText.setText(getString(R.string.valid_certificate));
                    volunteerIsValidText.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    volunteerIsValidText.setText(getString(R.string.expired_certification));
                    volunteerIsValidText.setBackgroundColor(getResources().getColor(R.color.red));
                }
                }
            }}
        }else if(url.contains(UtilVariables.URL + "/api/privacy/")){

          if(result !=null){
              Privacy privacy = gson.fromJson(result, Privacy.class);
              // The user is read again from the launch intent, since the values held in onCreate
              // are not reachable here.
              User user = (User) getIntent().getSerializableExtra("data");
              // If gson yields null, for example for an empty reply, all three fields stay blurred
              // and empty.
              if(privacy!=null){

                  // When a visibility flag is true, the mask filter set in onCreate is removed
                  // and the text is filled in and drawn without blur; a hidden one stays empty.
                  if(privacy.getVisibleMail()){
                      // The check can only fail below API 11. Apart from that check, each field
                      // repeats the software-layer setup done in onCreate before its mask filter
                      // is cleared.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                          email.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                      }
                      email.getPaint().setMaskFilter(null);
                      email.setText(user.getEmail());
                  }

                  if(privacy.getVisiblePhone()){
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                          phoneNumber.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                      }
                      phoneNumber.getPaint().setMaskFilter(null);
                      phoneNumber.setText(user.getPhoneNumber());
                  }

                  if(privacy.getVisibleCity()){
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                          location.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                      }
                      location.getPaint().setMaskFilter(null);
                      // Shown as "city, country", for example "Paris, France".
                      location.setText(user.getCity()+", "+user.getCountry());
                  }
              }
          }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver is registered on every resume.
        registerReceiver(connectionReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it keeps onPause from crashing.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
