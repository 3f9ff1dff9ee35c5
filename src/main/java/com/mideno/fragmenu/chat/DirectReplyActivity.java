/*
 * Sends a reply typed into a notification's reply field without showing a screen: onCreate loads
 * the stored user, opens a STOMP connection, sends the reply and finishes at once. The reply goes
 * to the user's own destination and to the sender named in the "notificationFrom" extra, in the
 * same "fromLogin"/"message" JSON the chat screen uses. The order in onCreate matters, since
 * sendMessage needs loggedIn and mStompClient from connectSocket.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.RemoteInput;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

public class DirectReplyActivity extends AppCompatActivity {

    private User loggedIn;
    private String jwt;
    private StompClient mStompClient;
    /**
     * Key under which RemoteInput returns the typed text; it must match the key of the
     * notification's reply action.
     */
    private static String KEY_TEXT_REPLY="KEY";



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("my create");

        // connectSocket must come first, because sendMessage reads loggedIn and mStompClient,
        // which only it sets.
        connectSocket();

        sendMessage();
        finish();

    }

    public void sendMessage(){

        Intent intent=this.getIntent();
        System.out.println("test ok");
        if(intent!=null)
        {
            Bundle bundle= RemoteInput.getResultsFromIntent(intent);
            // Nothing is sent when the intent carries no reply results or no user is stored.
            if(bundle!=null && loggedIn!=null)
            {
                String replyText=bundle.getCharSequence(KEY_TEXT_REPLY).toString();
                String notificationFrom=intent.getStringExtra("notificationFrom");
                System.out.println("my notification text " + replyText);

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("fromLogin", loggedIn.getUsername());
                    jsonObject.put("message", replyText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mStompClient.send("/app/chat/" + loggedIn.getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                // "Message sent." shows once the reply is sent; a failed send only logs.
                mStompClient.send("/app/chat/" + notificationFrom, jsonObject.toString()).subscribe(
                        () -> runOnUiThread(() -> Toast.makeText(this,getString(R.string.success_sending_message),Toast.LENGTH_SHORT).show()), Throwable::printStackTrace);
            }

        }

    }

    public void connectSocket() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        jwt = preferences.getString("jwt", "defaultStringIfNothingFound");


        System.out.println("onCreate Service direct");
        Gson gson=new Gson();
        String user= preferences.getString("LoggedIn","defaultStringIfNothingFound");
        Log.e("user",user);
        // Reset so a missing entry leaves it null, which skips both connecting and sending.
        loggedIn=null;
        if(!user.equalsIgnoreCase("defaultStringIfNothingFound")){
            loggedIn=gson.fromJson(user,User.class);

        }

        mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
        if(mStompClient!=null && !mStompClient.isConnected() && loggedIn!=null)
            connectWebSocket(loggedIn.getUsername());
    }


    private void connectWebSocket(String username) {

        CompositeDisposable compositeDisposable = new CompositeDisposable();
        // A second client is built here and replaces the one made in connectSocket; this one is
        // what sendMessage uses.
        mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
        Disposable lifecycle = mStompClient.lifecycle()
                .subscribe(lifecycleEvent -> {
                    switch (lifecycleEvent.getType()) {
                        case OPENED:
                            Log.i("TAG", "Stomp Connection Opened");
                            break;
                        case ERROR:
                            Log.d("TAG", "Error ", lifecycleEvent.getException());
                            break;
                        case CLOSED:
                            Log.w("TAG", "Stomp Connection Closed");
                            break;
                        case FAILED_SERVER_HEARTBEAT:
                            Log.d("TAG", "Failed Server Heartbeat ");
                            break;
                    }
                });
        // connect is only called when not yet connected.
        if (!mStompClient.isConnected()) {
            mStompClient.connect();
        }

        // The lifecycle subscription is held only in this local container.
        compositeDisposable.add(lifecycle);

    }


}
