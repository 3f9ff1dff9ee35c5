/*
 * Checks MessagingService end to end over STOMP. The receiver's service is started, and a second
 * STOMP client publishes to the receiver's chat destination while listening on its own topic. The
 * test finds the resulting notification in the shadow notification manager and checks its text and
 * tap intent. It then fills the notification's remote input the way the system would and launches
 * DirectReplyActivity with that intent. It expects the reply JSON on the sender's topic and no
 * notification for the receiver's own copy. Both STOMP clients and the service are shut down at
 * the end, the activity's client through reflection.
 */
package com.mideno.fragmenu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.chat.DirectReplyActivity;
import com.mideno.fragmenu.utilities.UtilVariables;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/** Chat notifications of MessagingService for maria, while giorgos writes to her. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Scans every posted notification and returns the first whose title equals the text, or null
     * if none does. Titles are the sender's login, so the lookup does not depend on notification
     * ids.
     */
    private static Notification notificationTitled(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void aMessageFromAnotherUserIsNotifiedAndItsInlineReplyReachesTheSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.login(app, "maria", "Maria1234");
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        StompClient giorgos = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
        // A copy-on-write list because the subscription callback adds from the STOMP client's
        // thread while the test thread reads it.
        List<String> toGiorgos = new CopyOnWriteArrayList<>();
        giorgos.topic("/topic/messages/giorgos").subscribe(message -> toGiorgos.add(message.getPayload()));
        giorgos.connect();
        String hello = new JSONObject().put("fromLogin", "giorgos").put("message", "Are you ok?").toString();
        // sent again until the service's subscription is in place
        TestBackend.waitUntil(() -> {
            // Each poll sends a fresh copy, and subscribe() is what fires the send. Duplicates do
            // no harm, since only the presence of a notification with that title is checked.
            giorgos.send("/app/chat/maria", hello).subscribe();
            return notificationTitled(manager, "giorgos") != null;
        });
        Notification notification = notificationTitled(manager, "giorgos");
        assertEquals("Are you ok?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap opens MainActivity, and the message_service extra names the chat fragment to
        // show.
        assertEquals("com.mideno.fragmenu.activities.MainActivity", tap.getComponent().getClassName());
        assertEquals("fragment_home_chat", tap.getStringExtra("message_service"));

        // the inline reply, filled in as the system does, to the action's target
        Notification.Action action = notification.actions[0];
        // The saved intent of the action's PendingIntent is the one the system would deliver.
        // RemoteInput.addResultsToIntent stores the typed text under the input's result key, as a
        // real inline reply does.
        Intent reply = shadowOf(action.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(action.getRemoteInputs()[0].getResultKey(), "Yes, thanks");
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, typed);
        // setup() runs the activity's lifecycle, which reads the reply and sends it; the wait
        // matches the exact JSON with the receiver as fromLogin.
        DirectReplyActivity replyScreen = Robolectric.buildActivity(DirectReplyActivity.class, reply).setup().get();
        String answer = new JSONObject().put("fromLogin", "maria").put("message", "Yes, thanks").toString();
        TestBackend.waitUntil(() -> toGiorgos.contains(answer));
        // maria's own copy of the reply is no notification
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notificationTitled(manager, "maria"));

        // The activity holds its STOMP client in the private mStompClient field, reached by
        // reflection so its connection is closed and does not outlive the test.
        Field replyClient = DirectReplyActivity.class.getDeclaredField("mStompClient");
        replyClient.setAccessible(true);
        ((StompClient) replyClient.get(replyScreen)).disconnect();
        giorgos.disconnect();
        service.destroy();
    }
}
