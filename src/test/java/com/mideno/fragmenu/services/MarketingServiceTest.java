/*
 * Drives MarketingService under Robolectric against the test backend. A logged-in volunteer's
 * service is started, and an owner token posts announcements for two centers. The test decides
 * which announcements became notifications by polling log lines and the shadow notification
 * manager. It then destroys the service, starts a fresh one and counts log lines to show that only
 * the live instance reacts. Finally it replays the kept notification's content intent to open
 * CommunicationsActivity and reads the title and center shown there.
 */
package com.mideno.fragmenu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.CommunicationsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Center announcements: MarketingService for nikos, a volunteer of center 1. */
@RunWith(RobolectricTestRunner.class)
public class MarketingServiceTest {

    /**
     * Counts the log entries under the tag whose message contains the text. Entries pile up over
     * the whole test, so later waits must compare against what was already logged: greater than 0
     * at first, greater than 1 after the restart.
     */
    private static long logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Posts as the owner token a body like {title: ..., emergencyCenter: {emergencyCenterId: 2}},
     * so the center is nested rather than a plain field.
     */
    private static void announce(String owner, int center, String title) throws Exception {
        JSONObject message = new JSONObject().put("title", title).put("emergencyCenter", new JSONObject().put("emergencyCenterId", center));
        TestBackend.call("POST", "/api/marketing/channel/send", message.toString(), owner);
    }

    @Test
    public void anAnnouncementOfTheVolunteersCenterIsNotifiedAndOpensCommunications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.login(app, "nikos", "Nikos1234");
        // The owner's token is the message field of the authenticate reply; it is only used to
        // send announcements.
        String owner = TestBackend.authenticate("centerowner", "Owner1234").getString("message");
        // startCommand(0, 1) passes no flags and start id 1; the service's readiness is then
        // awaited through its log rather than assumed.
        ServiceController<MarketingService> service = Robolectric.buildService(MarketingService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Announcements sent before this log entry appears could go out before the service
        // listens, and the checks below would then time out.
        TestBackend.waitUntil(() -> logs("TAG", "Open") > 0);

        // another center's announcement reaches the service but is no notification
        announce(owner, 2, "Drill at the port");
        // The log entry proves the center 2 message arrived; idling the main looper runs any
        // posted notification work before id 0 is checked to be still empty.
        TestBackend.waitUntil(() -> logs("Logs", "Drill at the port") > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(0));

        announce(owner, 1, "Training on Saturday");
        // The matching center's announcement is the first to fill notification id 0.
        TestBackend.waitUntil(() -> shadowOf(manager).getNotification(0) != null);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Training on Saturday", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        service.destroy();
        // the destroyed service listens no more: only the one started after it takes the next announcements
        ServiceController<MarketingService> next = Robolectric.buildService(MarketingService.class).create().startCommand(0, 1);
        // The count must reach 2 because the first instance's Open entry is still in the log.
        TestBackend.waitUntil(() -> logs("TAG", "Open") > 1);
        announce(owner, 2, "First aid course");
        announce(owner, 2, "Blood drive");
        // Blood drive is sent after First aid course, so once it is logged the earlier one has
        // been handled too; a count of exactly 1 shows that the destroyed instance did not log it
        // a second time.
        TestBackend.waitUntil(() -> logs("Logs", "Blood drive") > 0);
        assertEquals(1, logs("Logs", "First aid course"));
        next.destroy();

        // The content intent was saved before both services were destroyed, so the tap opens the
        // announcement on its own, with center 1's name filled in by the screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        CommunicationsActivity screen = Robolectric.buildActivity(CommunicationsActivity.class, tap).setup().get();
        assertEquals("Training on Saturday", ((TextView) screen.findViewById(R.id.communicationTitle)).getText().toString());
        assertEquals("Athens Rescue Team", ((TextView) screen.findViewById(R.id.communicationEmergencyCenter)).getText().toString());
    }
}
