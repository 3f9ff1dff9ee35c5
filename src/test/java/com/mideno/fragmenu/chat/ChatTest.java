/*
 * Drives the chat screens under Robolectric against the backend reached through TestBackend, with
 * other participants joined over STOMP clients built the same way the app builds its own. chatAs
 * subscribes a client to one user's topic and collects the message texts. say publishes to both
 * the recipient's and the sender's destination, so the sender's own screens show the message too.
 * open keeps each screen's ActivityController so close can disconnect the sockets and tear the
 * screens down after each test. rows lays a RecyclerView out at a fixed size so row views can be
 * found by their text. field reads private screen fields by reflection to check the socket and the
 * recorder.
 */
package com.mideno.fragmenu.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.RemoteInput;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.utilities.UtilVariables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/** The chat jobs, as two users talking through the stand-in server (STOMP and REST). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Each client chatAs creates is collected here, so close can disconnect it.
     */
    private final List<StompClient> sockets = new ArrayList<>();
    /**
     * Controllers are kept rather than activities so screens can be paused, stopped, restarted and
     * destroyed. Tests index this list in open order, as in screens.get(0).
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        // Sockets are disconnected before the screens are destroyed.
        for (StompClient socket : sockets) socket.disconnect();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /** A second user's STOMP client, as the app uses it; what reaches its topic lands in received. */
    private StompClient chatAs(String username, List<String> received) throws Exception {
        StompClient client = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
        sockets.add(client);
        // The subscription is set up before connect. Each payload is JSON whose message field is
        // added to received, possibly from another thread, which is why callers pass synchronized
        // lists.
        client.topic("/topic/messages/" + username).subscribe(message -> received.add(new JSONObject(message.getPayload()).getString("message")));
        client.connect();
        TestBackend.waitUntil(client::isConnected);
        // The extra 200 ms after the connection gives the subscription time to settle before the
        // test sends anything.
        Thread.sleep(200);
        return client;
    }

    private static void say(StompClient client, String from, String to, String text) throws Exception {
        String body = new JSONObject().put("fromLogin", from).put("message", text).toString();
        // The text goes to the recipient's destination and to the sender's own. Both sends are
        // RxJava Completables that do nothing until subscribed.
        client.send("/app/chat/" + to, body).subscribe();
        client.send("/app/chat/" + from, body).subscribe();
    }

    /** The partner's photo for the menu is fetched off the main thread (which allows no network), then shown. */
    private static void photoArrivesLater(AppCompatActivity screen) throws Exception {
        MenuBuilder menu = new MenuBuilder(screen);
        // The icon is null right after the menu is built and set only later, which the two steps
        // below assert in order.
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.user_photo).getIcon());
        TestBackend.waitUntil(() -> menu.findItem(R.id.user_photo).getIcon() != null);
    }

    /** Opens the stopped chat screen again: the partner's next message shows there. */
    private static void backAgain(ActivityController<?> screen, StompClient partner, String from, String to, RecyclerView list) throws Exception {
        // restart, start, resume brings the stopped screen back; it must reconnect its own STOMP
        // client before the partner speaks.
        screen.restart().start().resume();
        TestBackend.waitUntil(() -> connected(screen.get()));
        Thread.sleep(200);
        // The nanoTime suffix makes the text unique, so the row lookup cannot match an older
        // message.
        String text = "back again " + System.nanoTime();
        say(partner, from, to, text);
        TestBackend.waitUntil(() -> row(list, R.id.text, text) != null);
    }

    private static User user(String username, String password) throws Exception {
        // The user object from the authenticate reply is mapped onto User with Gson.
        return new Gson().fromJson(TestBackend.authenticate(username, password).getJSONObject("user").toString(), User.class);
    }

    private <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Lays the list out and gives its row views. */
    private static List<View> rows(RecyclerView list) {
        // Idling first applies pending adapter updates. The measure at exactly 1080 by 20000 px
        // then gives the RecyclerView room to create views for all rows that fit, since it only
        // creates views for rows inside its bounds.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        // Only attached children are returned, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static View row(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            // Returns the first row whose view with this id shows exactly the text, or null; rows
            // without the id are skipped.
            if (view != null && text.equals(view.getText().toString())) return row;
        }
        return null;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
        return names;
    }

    private static Intent started(AppCompatActivity activity, Class<?> screen) {
        // Each call takes one intent off the shadow's queue of started activities, so calls must
        // follow the order in which the screen launched them.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static boolean blurred(AppCompatActivity activity, int id) {
        // Any mask filter on the text paint counts as blurred.
        return ((TextView) activity.findViewById(id)).getPaint().getMaskFilter() != null;
    }

    /** The screen's own field, read as the test has no other way to it. */
    private static Object field(Object screen, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so the field must be
            // declared there and not on a superclass. Reflection failures become
            // IllegalStateException.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void installMailApp(AppCompatActivity activity) {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // Registers a resolver for ACTION_SENDTO with mailto:, so the package manager reports an
        // app that can handle mail intents.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
    }

    private static boolean connected(Object screen) {
        // A screen whose mStompClient is still null counts as not connected.
        return field(screen, "mStompClient") != null && ((StompClient) field(screen, "mStompClient")).isConnected();
    }

    /** An inline reply to giorgos's notification, with its text filled in as the system does. */
    private static Intent reply(Class<?> screen, String text) {
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("notificationFrom", "giorgos");
        Bundle typed = new Bundle();
        typed.putCharSequence("KEY", text);
        // The typed text is attached under the key "KEY", the way the system fills an inline
        // notification reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("KEY").build()}, reply, typed);
        return reply;
    }

    @Test
    public void chatTabListsLastMessagesMarksOnlineAndOpensConversations() throws Exception {
        String giorgosToken = TestBackend.authenticate("giorgos", "Giorgos123").getString("message");
        String text = "tab check " + System.nanoTime();
        // giorgos's message is sent first, and the server's stored conversation is polled until it
        // holds the text. The lambda wraps checked exceptions because the wait condition cannot
        // throw them.
        say(chatAs("giorgos", new ArrayList<>()), "giorgos", "maria", text);
        TestBackend.waitUntil(() -> {
            try {
                return TestBackend.call("POST", "/api/messages/conversation/1", "{}", giorgosToken).contains(text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The app logs in as maria only after the message is stored, so the chat tab loads it from
        // the start.
        TestBackend.login(RuntimeEnvironment.getApplication(), "maria", "Maria1234");

        AppCompatActivity host = open(AppCompatActivity.class, null);
        FragmentHomeChat tab = new FragmentHomeChat();
        // A bare AppCompatActivity hosts the fragment, and commitNow attaches it before the test
        // looks up its views.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        TestBackend.waitUntil(() -> row(list, R.id.tv_user_name, "Giorgos Vlachos") != null);
        View giorgos = row(list, R.id.tv_user_name, "Giorgos Vlachos");
        assertEquals(text, ((TextView) giorgos.findViewById(R.id.tv_last_chat)).getText().toString());
        // The time column must read as two digits, a colon and two digits.
        assertTrue(((TextView) giorgos.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, giorgos.findViewById(R.id.iv_online).getVisibility());

        // The online dot starts hidden. A refresh is triggered by calling the swipe layout's
        // private listener directly, and the dot then shows because giorgos's client from above is
        // still connected.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.swipe_chat_layout))).onRefresh();
        TestBackend.waitUntil(() -> row(list, R.id.tv_user_name, "Giorgos Vlachos").findViewById(R.id.iv_online).getVisibility() == View.VISIBLE);

        row(list, R.id.tv_user_name, "Giorgos Vlachos").performClick();
        assertEquals("giorgos", ((Chat) started(host, Conversation.class).getSerializableExtra("chat")).getUser().getUsername());
        // A long click enters selection mode, and the label counts one selected conversation.
        row(list, R.id.tv_user_name, "Giorgos Vlachos").performLongClick();
        TestBackend.waitUntil(() -> host.findViewById(R.id.tv_selection).getVisibility() == View.VISIBLE);
        assertEquals("Delete (1)", ((TextView) host.findViewById(R.id.tv_selection)).getText().toString());

        // The two menu items open the friend list and the people search, checked in that launch
        // order.
        shadowOf(host).clickMenuItem(R.id.new_chat);
        started(host, AllMyFriends.class);
        shadowOf(host).clickMenuItem(R.id.add_contact);
        started(host, AddNewContact.class);

        List<String> giorgosGot = Collections.synchronizedList(new ArrayList<>());
        chatAs("giorgos", giorgosGot);
        // A screen opened with an inline-reply intent and given a chat tab must send the typed
        // reply, which reaches giorgos's topic.
        AppCompatActivity replied = open(AppCompatActivity.class, reply(AppCompatActivity.class, "On my way"));
        replied.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentHomeChat()).commitNow();
        TestBackend.waitUntil(() -> giorgosGot.contains("On my way"));
    }

    @Test
    public void conversationSendsTextAndVoiceAndReceivesThePartnersMessages() throws Exception {
        TestBackend.login(RuntimeEnvironment.getApplication(), "giorgos", "Giorgos123");
        User dimitra = user("dimitra", "Dimitra123");
        List<String> dimitraGot = Collections.synchronizedList(new ArrayList<>());
        StompClient dimitraChat = chatAs("dimitra", dimitraGot);
        // RECORD_AUDIO is granted so the record button can start the recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Chat chat = new Chat();
        chat.setUser(dimitra);
        Conversation screen = open(Conversation.class, new Intent(RuntimeEnvironment.getApplication(), Conversation.class).putExtra("chat", chat));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The progress bar turning invisible marks the history as loaded; the empty label then
        // shows because the two have no messages yet.
        TestBackend.waitUntil(() -> screen.findViewById(R.id.pBar).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_results_list).getVisibility());
        photoArrivesLater(screen);

        TextView input = screen.findViewById(R.id.et_message);
        // A blank-only text is tried first; the exact list asserted for dimitraGot below shows it
        // was never sent.
        input.setText("   ");
        screen.findViewById(R.id.bt_send).performClick();
        input.setText("Hello Dimitra");
        input.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));   // breaks no line
        screen.findViewById(R.id.bt_send).performClick();
        // The message must show in the screen's own list and also reach dimitra's topic.
        TestBackend.waitUntil(() -> row(list, R.id.text, "Hello Dimitra") != null && dimitraGot.contains("Hello Dimitra"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.no_results_list).getVisibility());
        assertEquals("", input.getText().toString());

        say(dimitraChat, "dimitra", "giorgos", "Hi Giorgos");
        TestBackend.waitUntil(() -> row(list, R.id.text, "Hi Giorgos") != null);
        // Rows from the partner carry a profile image view, which sets them apart from the user's
        // own rows.
        assertNotNull(row(list, R.id.text, "Hi Giorgos").findViewById(R.id.profileImageChat));
        assertEquals(2, rows(list).size());
        assertEquals(List.of("Hello Dimitra", "Hi Giorgos"), dimitraGot);   // the blank one was not sent

        View record = screen.findViewById(R.id.record_button);
        // A 300 ms hold is too short: the release shows less_than_sec and leaves the recorder
        // released.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(screen.getString(R.string.less_than_sec), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf((MediaRecorder) field(screen, "recorder")).getState());

        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The file is written while the second press is held, so it exists when the recording
        // ends.
        try (FileOutputStream recorded = new FileOutputStream(new File(screen.getFilesDir(), "audio.wav"))) {
            recorded.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});   // what the shadow recorder leaves out
        }
        // A 1500 ms hold passes the minimum length, so the release uploads and sends the recording
        // as a third message and a third row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestBackend.waitUntil(() -> dimitraGot.size() == 3 && rows(list).size() == 3);
        String voice = dimitraGot.get(2);
        assertTrue(voice.matches("/voice_messages/\\d{14}_6\\.wav"));   // giorgos is user 6
        assertNotNull(rows(list).get(2).findViewById(R.id.voicePlayerView));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf((MediaRecorder) field(screen, "recorder")).getState());
        // Polls until the uploaded file's path can be fetched from the server.
        TestBackend.waitUntil(() -> {
            try {
                return TestBackend.call("GET", voice, null, null) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        screens.get(0).pause().stop();   // the socket stays closed while the screen is away
        // The sleep and idle let the disconnect land before the socket is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connected(screen));
        backAgain(screens.get(0), dimitraChat, "dimitra", "giorgos", list);
    }

    @Test
    public void newChatListsFriendsAndTalksToTheChosenOne() throws Exception {
        String dimitraToken = TestBackend.authenticate("dimitra", "Dimitra123").getString("message");
        String nikosToken = TestBackend.authenticate("nikos", "Nikos1234").getString("message");
        // Each side posts a friend request with its own token before the app logs in as dimitra.
        TestBackend.call("POST", "/api/friends/add/2", "{}", dimitraToken);
        TestBackend.call("POST", "/api/friends/add/7", "{}", nikosToken);
        TestBackend.login(RuntimeEnvironment.getApplication(), "dimitra", "Dimitra123");

        AllMyFriends friends = open(AllMyFriends.class, null);
        RecyclerView list = friends.findViewById(R.id.recyclerViewFriends);
        TestBackend.waitUntil(() -> names(list).contains("Nikos Georgiou"));
        SearchView search = (SearchView) ((Toolbar) friends.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_view).getActionView();
        // setQuery without submit filters as typed: "zzz" empties the list and "geor" leaves a
        // single friend.
        search.setQuery("zzz", false);
        TestBackend.waitUntil(() -> names(list).isEmpty());
        search.setQuery("geor", false);
        TestBackend.waitUntil(() -> names(list).equals(Collections.singletonList("Nikos Georgiou")));
        rows(list).get(0).performClick();
        Intent intent = started(friends, SelectedFriend.class);

        // The intent the list started is reused, so SelectedFriend opens exactly as the tap
        // launched it.
        SelectedFriend screen = open(SelectedFriend.class, intent);
        RecyclerView talk = screen.findViewById(R.id.recyclerView_select);
        TestBackend.waitUntil(() -> screen.findViewById(R.id.pBar).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty).getVisibility());
        photoArrivesLater(screen);
        TestBackend.waitUntil(() -> connected(screen));
        // The extra 200 ms lets the screen's subscription settle before the partner speaks.
        Thread.sleep(200);
        List<String> nikosGot = Collections.synchronizedList(new ArrayList<>());
        StompClient nikosChat = chatAs("nikos", nikosGot);
        say(nikosChat, "nikos", "dimitra", "Are you on call today?");
        TestBackend.waitUntil(() -> row(talk, R.id.text, "Are you on call today?") != null);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_empty).getVisibility());

        ((TextView) screen.findViewById(R.id.et_message_select)).setText("Yes, until eight");
        screen.findViewById(R.id.bt_send_select).performClick();
        TestBackend.waitUntil(() -> row(talk, R.id.text, "Yes, until eight") != null && nikosGot.contains("Yes, until eight"));

        // Index 1 is SelectedFriend, because AllMyFriends was opened first at index 0.
        screens.get(1).pause().stop();
        backAgain(screens.get(1), nikosChat, "nikos", "dimitra", talk);
    }

    @Test
    public void screensTakeTapsMessagesAndSearchesBeforeTheirListsArrive() throws Exception {
        PausedExecutorService held = new PausedExecutorService();   // the screens' requests wait here
        // AsyncTasks now wait on the held executor until runAll, so the lists are still empty
        // while the test searches, taps and sends.
        ShadowPausedAsyncTask.overrideExecutor(held);
        TestBackend.login(RuntimeEnvironment.getApplication(), "giorgos", "Giorgos123");
        // Searching on both list screens before any data exists must not crash.
        for (Class<? extends AppCompatActivity> type : List.of(AllMyFriends.class, AddNewContact.class)) {
            Toolbar toolbar = open(type, null).findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView()).setQuery("a", false);
        }

        User dimitra = user("dimitra", "Dimitra123");
        Chat chat = new Chat();
        chat.setUser(dimitra);
        Conversation talk = open(Conversation.class, new Intent(RuntimeEnvironment.getApplication(), Conversation.class).putExtra("chat", chat));
        SelectedFriend friend = open(SelectedFriend.class, new Intent(RuntimeEnvironment.getApplication(), SelectedFriend.class).putExtra("data", dimitra));
        TestBackend.waitUntil(() -> connected(talk) && connected(friend));
        Thread.sleep(200);
        List<String> echo = Collections.synchronizedList(new ArrayList<>());
        chatAs("giorgos", echo);
        talk.findViewById(R.id.et_message).performClick();
        friend.findViewById(R.id.et_message_select).performClick();
        String text = "before the history " + System.nanoTime();
        ((TextView) talk.findViewById(R.id.et_message)).setText(text);
        talk.findViewById(R.id.bt_send).performClick();
        // The echo on giorgos's own topic shows the server took the message.
        TestBackend.waitUntil(() -> echo.contains(text));
        // the screens play a sound before they take the message to the main thread
        for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // Once the held requests run, the early message must still be in both screens' lists after
        // their histories load.
        held.runAll();
        TestBackend.waitUntil(() -> row(talk.findViewById(R.id.recyclerView), R.id.text, text) != null
                && row(friend.findViewById(R.id.recyclerView_select), R.id.text, text) != null);
    }

    @Test
    public void findPeopleFiltersByRoleAndSearchAndOpensTheRightProfile() throws Exception {
        TestBackend.login(RuntimeEnvironment.getApplication(), "maria", "Maria1234");
        AddNewContact people = open(AddNewContact.class, null);
        RecyclerView list = people.findViewById(R.id.recyclerView);
        // The list leaves out the logged-in user and three other accounts.
        TestBackend.waitUntil(() -> names(list).contains("Dimitra Alexiou"));
        List<String> all = names(list);
        assertTrue(all.contains("Giorgos Vlachos") && all.contains("Nikos Georgiou"));
        assertFalse(all.contains("Maria Papadopoulou") || all.contains("Petros Ioannou") || all.contains("Sofia Dimitriou"));

        Toolbar toolbar = people.findViewById(R.id.toolbar);
        MenuItem volunteer = toolbar.getMenu().findItem(R.id.volunteer);
        MenuItem doctor = toolbar.getMenu().findItem(R.id.doctor);
        // Choosing the volunteer filter keeps only volunteers, and a volunteer's row opens
        // SelectedVolunteer with that user as data.
        people.onOptionsItemSelected(volunteer);
        List<String> volunteers = names(list);
        assertTrue(volunteers.contains("Nikos Georgiou"));
        assertFalse(volunteers.contains("Giorgos Vlachos") || volunteers.contains("Dimitra Alexiou"));
        rows(list).get(volunteers.indexOf("Nikos Georgiou")).performClick();
        assertEquals("nikos", ((User) started(people, SelectedVolunteer.class).getSerializableExtra("data")).getUsername());

        // With the volunteer filter still on, adding doctor widens the list to both roles, so the
        // filters act as toggles.
        people.onOptionsItemSelected(doctor);
        List<String> helpers = names(list);
        assertTrue(helpers.contains("Nikos Georgiou") && helpers.contains("Dimitra Alexiou"));
        assertFalse(helpers.contains("Giorgos Vlachos"));
        ((SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView()).setQuery("alex", false);
        TestBackend.waitUntil(() -> names(list).equals(Collections.singletonList("Dimitra Alexiou")));
        rows(list).get(0).performClick();
        // A doctor's row opens SelectedUser instead.
        assertEquals("dimitra", ((User) started(people, SelectedUser.class).getSerializableExtra("data")).getUsername());

        // Selecting volunteer and doctor again switches both off; with only the user filter on,
        // the list holds only plain users.
        people.onOptionsItemSelected(volunteer);
        people.onOptionsItemSelected(doctor);
        people.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.user));
        List<String> guests = names(list);
        assertTrue(guests.contains("Giorgos Vlachos"));
        assertFalse(guests.contains("Nikos Georgiou") || guests.contains("Dimitra Alexiou"));
    }

    @Test
    public void profilesBlurHiddenContactsAndHandleFriendRequests() throws Exception {
        TestBackend.login(RuntimeEnvironment.getApplication(), "maria", "Maria1234");
        SelectedUser giorgos = open(SelectedUser.class, new Intent(RuntimeEnvironment.getApplication(), SelectedUser.class).putExtra("data", user("giorgos", "Giorgos123")));
        // Waiting for the location and the friends marker means the profile has loaded. Phone and
        // email stay blurred and empty because giorgos hides them from maria.
        TestBackend.waitUntil(() -> !blurred(giorgos, R.id.location) && giorgos.findViewById(R.id.friends).getVisibility() == View.VISIBLE);
        assertTrue(blurred(giorgos, R.id.phoneNumber) && blurred(giorgos, R.id.email));
        assertEquals("", ((TextView) giorgos.findViewById(R.id.phoneNumber)).getText().toString() + ((TextView) giorgos.findViewById(R.id.email)).getText());
        assertEquals(View.VISIBLE, giorgos.findViewById(R.id.startConversion).getVisibility());
        // With a mail app present, the hidden email and phone taps still start nothing, as the
        // null below shows.
        installMailApp(giorgos);
        giorgos.findViewById(R.id.email).performClick();
        giorgos.findViewById(R.id.phoneNumber).performClick();
        assertNull(shadowOf(giorgos).getNextStartedActivity());   // hidden: no mail, no call
        giorgos.findViewById(R.id.startConversion).performClick();
        assertEquals("giorgos", ((Chat) started(giorgos, Conversation.class).getSerializableExtra("chat")).getUser().getUsername());
        SelectedUser dimitra = open(SelectedUser.class, new Intent(RuntimeEnvironment.getApplication(), SelectedUser.class).putExtra("data", user("dimitra", "Dimitra123")));
        // Visible contacts lead to a mail intent with the address in EXTRA_EMAIL and to a call
        // intent on a tel: URI.
        TestBackend.waitUntil(() -> !blurred(dimitra, R.id.email) && !blurred(dimitra, R.id.phoneNumber));
        dimitra.findViewById(R.id.email).performClick();
        assertEquals("dimitra@example.com", shadowOf(dimitra).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        dimitra.findViewById(R.id.phoneNumber).performClick();
        Intent call = shadowOf(dimitra).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+30 6907890123", call.getData().toString());

        // The app switches its login to giorgos, and the token is kept to poll the friend status
        // later.
        String giorgosToken = TestBackend.login(RuntimeEnvironment.getApplication(), "giorgos", "Giorgos123");
        Intent showNikos = new Intent(RuntimeEnvironment.getApplication(), SelectedVolunteer.class).putExtra("data", user("nikos", "Nikos1234"));
        SelectedVolunteer nikos = open(SelectedVolunteer.class, showNikos);
        // The profile counts as loaded once the certificate validity text is non-empty.
        TestBackend.waitUntil(() -> !blurred(nikos, R.id.email) && ((TextView) nikos.findViewById(R.id.volunteerIsValidText)).length() > 0);
        assertFalse(blurred(nikos, R.id.phoneNumber) || blurred(nikos, R.id.location));
        assertEquals("Athens Rescue Team", ((TextView) nikos.findViewById(R.id.emergencyCenterProfile)).getText().toString());
        assertEquals(nikos.getString(R.string.valid_certification) + "31/12/2030", ((TextView) nikos.findViewById(R.id.certificatoExpiation)).getText().toString());
        assertEquals(nikos.getString(R.string.valid_certificate), ((TextView) nikos.findViewById(R.id.volunteerIsValidText)).getText().toString());
        nikos.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(nikos).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("nikos@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(View.VISIBLE, nikos.findViewById(R.id.add_friend).getVisibility());
        // Sending a request shows the pending marker at once. The server's status for the request
        // is then polled until it reads "0".
        nikos.findViewById(R.id.sendFriendRequest).performClick();
        assertEquals(View.VISIBLE, nikos.findViewById(R.id.pending_friend).getVisibility());
        TestBackend.waitUntil(() -> {
            try {
                return "0".equals(TestBackend.call("POST", "/api/friends/status/2", "{}", giorgosToken));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // nikos posts his side of the friendship; reopening the profile with the same intent then
        // shows friends and the chat button and hides pending.
        TestBackend.call("POST", "/api/friends/add/6", "{}", TestBackend.authenticate("nikos", "Nikos1234").getString("message"));
        SelectedVolunteer again = open(SelectedVolunteer.class, showNikos);
        TestBackend.waitUntil(() -> again.findViewById(R.id.friends).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.startConversion).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.pending_friend).getVisibility());
    }

    @Test
    public void withoutAStoredUserProfilesMailAndRepliesDoNotCrash() throws Exception {
        TestBackend.login(RuntimeEnvironment.getApplication(), "giorgos", "Giorgos123");
        // Removing LoggedIn leaves the app with no stored user while the login token remains.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("LoggedIn").commit();
        SelectedVolunteer nikos = open(SelectedVolunteer.class, new Intent(RuntimeEnvironment.getApplication(), SelectedVolunteer.class).putExtra("data", user("nikos", "Nikos1234")));
        TestBackend.waitUntil(() -> !blurred(nikos, R.id.email));
        installMailApp(nikos);
        nikos.findViewById(R.id.email).performClick();
        assertEquals("nikos@example.com", shadowOf(nikos).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The reply screen must finish at once instead of crashing when no user is stored.
        assertTrue(open(DirectReplyActivity.class, reply(DirectReplyActivity.class, "Later")).isFinishing());
    }

    @Test
    public void dateRowsMarkEachNewDayOfAConversation() {
        // setData is called on a Conversation that was never launched. The first two messages
        // share a day and get no header. The third and fourth each fall on a new day, so a type-0
        // row whose text is that date comes before each.
        List<ChatData> rows = new Conversation().setData(new String[]{"a", "b", "c", "d"}, new String[]{"10:00", "10:01", "09:00", "08:00"},
                new String[]{"1", "2", "1", "2"}, new String[]{"20/01/2025", "20/01/2025", "10/02/2025", "11/02/2025"});
        List<String> shown = new ArrayList<>();
        for (ChatData row : rows) shown.add(row.getType() + ":" + row.getText());
        assertEquals(List.of("1:a", "2:b", "0:10/02/2025", "1:c", "0:11/02/2025", "2:d"), shown);
        // The header row at index 2 carries no time.
        assertNull(rows.get(2).getTime());
    }
}
