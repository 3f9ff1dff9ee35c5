/*
 * Checks that MyLocationService forwards a new device location to the backend. A volunteer's token
 * opens a server-sent event stream on the user location endpoint, and the service is started only
 * once that stream reports open. A simulated network fix is then pushed through the shadow
 * location manager. The first real event on the stream must carry the username and coordinates,
 * and a fresh authenticate must return the user with the new longitude stored.
 */
package com.mideno.fragmenu.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.utilities.UtilVariables;
import com.star_zero.sse.EventHandler;
import com.star_zero.sse.EventSource;
import com.star_zero.sse.MessageEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Location sharing: MyLocationService for maria, followed by a volunteer on the location stream. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationServiceTest {

    @Test
    public void aNewLocationReachesTheServerAndItsStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any service code runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestBackend.login(app, "maria", "Maria1234");
        List<String> stream = new CopyOnWriteArrayList<>();
        // The LTT header carries the volunteer's token prefixed with LifeTimeToken. The handler
        // records open as a marker plus each event's data, and it drops errors.
        EventSource locations = new EventSource(UtilVariables.URL + "/api/android/receive/userlocation",
                Collections.singletonMap("LTT", "LifeTimeToken " + TestBackend.authenticate("nikos", "Nikos1234").getString("message")),
                new EventHandler() {
                    public void onOpen() {
                        stream.add("open");
                    }

                    public void onMessage(MessageEvent event) {
                        stream.add(event.getData());
                    }

                    public void onError(Exception e) {
                    }
                });
        locations.connect();
        // The service starts only after the stream is open, so its first event cannot be published
        // before anyone listens.
        TestBackend.waitUntil(() -> stream.contains("open"));
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);

        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(37.9901);
        moved.setLongitude(23.7502);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(moved);
        // Index 0 is the open marker, so a size above 1 means the first location event has
        // arrived.
        TestBackend.waitUntil(() -> stream.size() > 1);
        locations.close();

        JSONObject position = new JSONObject(stream.get(1));
        assertEquals("maria", position.getString("username"));
        assertEquals(37.9901, position.getDouble("lat"), 1e-9);
        assertEquals(23.7502, position.getDouble("lon"), 1e-9);
        // The stored user from a fresh authenticate shows the location was saved as well as
        // streamed.
        JSONObject stored = TestBackend.authenticate("maria", "Maria1234").getJSONObject("user");
        assertEquals(23.7502, stored.getDouble("lon"), 1e-9);
    }
}
