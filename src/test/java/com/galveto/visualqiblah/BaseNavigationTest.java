/*
 * Starts QiblahMapNotSupportedActivity under Robolectric and checks the navigation base through
 * it. It covers tab switching, the location-permission flow and its rationale, where the location
 * comes from, the pro check, and location and orientation delivered through the application's
 * helpers. setUp clears ActivityCounter.count and turns location and GPS on. tearDown clears the
 * test purchase flag. denyLocationAndResume accepts a controller of any BaseNavigationActivity
 * subclass.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galveto.visualqiblah.billing.Billing;
import com.galveto.visualqiblah.callbacks.OrientationCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The base through the smallest tabs, the not-supported screens, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class BaseNavigationTest {
    private MiqatApplication app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // The counter is static, so it is reset here; otherwise a value left by an earlier test
        // would carry into this one.
        ActivityCounter.count = 0;
        app = (MiqatApplication) RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location services and the GPS provider are on, so only the permission decides whether
        // location flows.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Clears the purchase flag set in proCheckStaysClosed, so no later test starts as pro.
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, false);
    }

    private static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Each location carries its own time stamp: 1, 2 and 3 in these tests.
        l.setTime(time);
        return l;
    }

    private ActivityController<QiblahMapNotSupportedActivity> mapTab() {
        // setup() takes the screen through create, start, resume and visible, so its location flow
        // has already run when the test looks.
        return Robolectric.buildActivity(QiblahMapNotSupportedActivity.class).setup();
    }

    /**
     * Denies the screen's location request as a first denial (Android then asks for a rationale):
     * the resume after it shows one dialog and asks nothing more. Returns that request.
     */
    static Object denyLocationAndResume(ActivityController<? extends BaseNavigationActivity> controller) {
        BaseNavigationActivity screen = controller.get();
        // The request made during setup, kept to prove later that no new request replaces it.
        Object request = shadowOf(screen).getLastRequestedPermission();
        // Paused first, as when the permission dialog covers the screen, so the result arrives
        // before the next resume.
        controller.pause();
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Set after the denial is delivered and before resume, the way Android reports a first
        // denial: a rationale is wanted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new dialog; the unchanged last request shows that no second permission
        // request was made.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        return request;
    }

    @Test
    public void bottomNavigationStartsTheChosenTab() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        QiblahMapNotSupportedActivity tab = mapTab().get();
        // The screen's own item starts checked.
        assertTrue(tab.bottomNavigation.getMenu().findItem(R.id.navigation_qiblah_map).isChecked());

        tab.bottomNavigation.setSelectedItemId(R.id.navigation_moon);
        // getNextStartedActivity consumes the recorded intent, so each check sees only the latest
        // selection.
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(MoonNotSupportedActivity.class.getName(), next.getComponent().getClassName());
        tab.bottomNavigation.setSelectedItemId(R.id.navigation_prayers_next);
        assertEquals(PrayersNextActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

        // Its own item starts nothing.
        tab.bottomNavigation.setSelectedItemId(R.id.navigation_qiblah_map);
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void permissionResultsReachTheHooksAndFlags() {
        ActivityController<QiblahMapNotSupportedActivity> controller = mapTab();
        QiblahMapNotSupportedActivity tab = controller.get();
        // Without the permission the location flow asks for it under code 1.
        assertEquals(1, shadowOf(tab).getLastRequestedPermission().requestCode);
        // The request is left pending until a result arrives.
        assertTrue(tab.locationPermissionPending);

        tab.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(tab.locationPermissionDenied);
        // The denial is acted on at the next resume, after the main looper is idled.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The rationale follows the denial once.
        assertNotNull(tab.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Showing the rationale clears the denied flag, so the rationale appears once per denial.
        assertFalse(tab.locationPermissionDenied);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tab.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(tab.locationPermissionPending);
        // The running engine now asks for location updates.
        assertTrue(locations.getRequestLocationUpdateListeners().contains(tab.sensorTracker));
    }

    @Test
    public void locationComesFromTheLastFixThenTheSavedOneElseAWait() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<QiblahMapNotSupportedActivity> controller = mapTab();
        QiblahMapNotSupportedActivity tab = controller.get();
        assertNull(tab.currentLocation);
        assertTrue(tab.locationSearching);
        // With nothing saved and no last location, searching ends by itself within 16 s of looper
        // time, and currentLocation stays null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(tab.locationSearching);

        // A saved location is picked up at the next resume.
        PrayerPrefs.saveLocations(app, Collections.singletonList(fix(21.4, 39.8, 1)), false);
        controller.pause().resume();
        assertEquals(21.4, tab.currentLocation.getLatitude(), 1e-9);

        // A last-known GPS location wins over the saved one, which moves to previousLocation.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.5, -0.1, 2));
        controller.pause().resume();
        assertEquals(51.5, tab.currentLocation.getLatitude(), 1e-9);
        assertEquals(21.4, tab.previousLocation.getLatitude(), 1e-9);
    }

    @Test
    public void proCheckStaysClosed() {
        QiblahMapNotSupportedActivity tab = mapTab().get();
        assertFalse(tab.isPro());
        // Starting a purchase alone does not make the screen pro; only the recorded purchased
        // state does.
        tab.purchase(BaseActivity.PRO_SKU, "inapp");
        assertFalse(tab.isPro());
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, true);
        assertTrue(tab.isPro());
    }

    @Test
    public void aStartedTabGetsLocationAndOrientationThroughTheEngine() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is added before the tab starts, so the engine can find it when it starts.
        shadowOf(sensors).addSensor(rotation);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Location> fixes = new ArrayList<>();
        // An array, so the anonymous listener can write into it: bearing, pitch, azimuth.
        float[] seen = new float[3];
        // Listeners attach to the application's helpers before the tab starts, so they receive
        // what its engine delivers.
        app.getLocationHelper().addListener((location, latLng) -> fixes.add(location));
        OrientationCallbacks.OrientationListener orientation = new OrientationCallbacks.OrientationListener() {
            @Override
            public void onBearingChanged(float bearing) {
                seen[0] = bearing;
            }

            @Override
            public void onAlignmentChanged(float azimuth, float pitch, float roll) {
                seen[1] = pitch;
                seen[2] = azimuth;
            }
        };
        app.getSensorHelper().addListener(orientation);

        QiblahMapNotSupportedActivity tab = mapTab().get();
        assertTrue(tab.sensorTracker.isRunning());
        locations.simulateLocation(fix(30.0, 31.2, 3));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest location seen is the simulated one.
        assertEquals(30.0, fixes.get(fixes.size() - 1).getLatitude(), 1e-9);

        // A quarter turn about the vertical axis: the device's top points magnetic west, 270 plus
        // the declination from true north; the 3D view's alignment turns the other way.
        float s = (float) Math.sqrt(0.5);
        // The quaternion (x, y, z, w) = (0, 0, √½, √½) has sin(θ/2) = cos(θ/2), so θ = 90° about
        // the vertical axis.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, s, s}).build());
        // Declination at the simulated location, at sea level, at the current time: the expected
        // bearings are from true north.
        float declination = new GeomagneticField(30f, 31.2f, 0f, System.currentTimeMillis()).getDeclination();
        assertEquals(270f + declination, seen[0], 0.5f);
        assertEquals(0f, seen[1], 0.5f);
        assertEquals(90f - declination, seen[2], 0.5f);
        // The helper belongs to the application, so the listener is removed at the end.
        app.getSensorHelper().removeListener(orientation);
    }
}
