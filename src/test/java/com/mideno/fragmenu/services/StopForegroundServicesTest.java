/*
 * Sends the literal ACTION_STOP_FOREGROUND_SERVICE action to five services in turn. Through the
 * shadow service, it checks that each one called stopSelf and left the foreground on that first
 * command. Shared setup runs once before any service is built: location permissions are granted, a
 * last known GPS fix is set and a volunteer is logged in.
 */
package com.mideno.fragmenu.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mideno.fragmenu.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The stop request that the profile's switch sends to each foreground service. */
@RunWith(RobolectricTestRunner.class)
public class StopForegroundServicesTest {

    /**
     * Builds the service with the stop intent, then runs create and one start command. It asserts
     * both stop flags, using the class name as the failure message, and destroys the service so
     * the next one starts from scratch.
     */
    private static <T extends Service> void assertStops(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent stop = new Intent(app, type).setAction("ACTION_STOP_FOREGROUND_SERVICE");
        ServiceController<T> controller = Robolectric.buildService(type, stop).create().startCommand(0, 1);
        // isStoppedBySelf shows the service called stopSelf, and isForegroundStopped shows it left
        // the foreground; both must hold right after the first command.
        assertTrue(type.getSimpleName(), shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(type.getSimpleName(), shadowOf(controller.get()).isForegroundStopped());
        controller.destroy();
    }

    @Test
    public void eachServiceStopsOnTheStopAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.976);
        here.setLongitude(23.735);
        // The last known fix is set before any service is built, so services that read the
        // location on start find one.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TestBackend.login(app, "nikos", "Nikos1234");

        // Each service is stopped and destroyed before the next is built, so one service's state
        // cannot make another pass.
        assertStops(PowerButtonService.class);
        assertStops(MessagingService.class);
        assertStops(MyLocationService.class);
        assertStops(MarketingService.class);
        assertStops(NotifyNearestService.class);
    }
}
