/*
 * Tests the 3D qiblah tab on a simulated device. setUp declares OpenGL ES 2.0, a magnetometer and
 * an accelerometer, and start3D adds a rotation vector sensor, grants location and sets a fresh
 * last fix before opening the tab through the map tab's bottom navigation. Renderer state is read
 * by reflection from the private qiblahRenderer and its state map. face() steers the tab with
 * synthetic rotation-vector events. The camera tests swap in the PreviewWithSurface shadow, and
 * tearDown clears any pro purchase.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galveto.visualqiblah.billing.Billing;
import com.galveto.visualqiblah.render.CameraPreview;
import com.galveto.visualqiblah.render.QiblahRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The 3D qiblah tab through the bottom navigation, its renderer state, success indicator and camera FAB. */
@RunWith(RobolectricTestRunner.class)
public class Qiblah3DTest {
    private MiqatApplication app;
    private LocationManager locations;

    @Before
    public void setUp() {
        ActivityCounter.count = 0;
        app = (MiqatApplication) RuntimeEnvironment.getApplication();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the overall location switch and the GPS provider are turned on.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only these two sensors are present by default. Without a rotation vector the navigation
        // opens Qiblah3DNotSupportedActivity, so start3D adds one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, false);
    }

    /** The item the map tab's bottom navigation opens for the 3D tab. */
    private Intent open3DTab() {
        QiblahMapNotSupportedActivity tab = Robolectric.buildActivity(QiblahMapNotSupportedActivity.class).setup().get();
        tab.bottomNavigation.setSelectedItemId(R.id.navigation_qiblah_3d);
        // Returns the intent recorded by the navigation, without checking which activity it
        // targets.
        return shadowOf(tab).getNextStartedActivity();
    }

    /** On a device with a rotation vector sensor, with a last fix at lat, lon. */
    private ActivityController<Qiblah3DActivity> start3D(double lat, double lon) {
        // Adding the sensor before the navigation runs is what routes the intent to
        // Qiblah3DActivity, as checked below.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Intent intent = open3DTab();
        assertEquals(Qiblah3DActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Qiblah3DActivity.class, intent).setup();
    }

    private static float[] state(Qiblah3DActivity tab, String key) {
        // Returns null when the key has no entry, and throws ClassCastException if the field types
        // differ.
        QiblahRenderer renderer = ReflectionHelpers.getField(tab, "qiblahRenderer");
        Map<String, float[]> state = ReflectionHelpers.getField(renderer, "state");
        return state.get(key);
    }

    /**
     * Counts direct GLSurfaceView children of the container, so the tests can show that a
     * permission or camera cycle leaves exactly one GL view.
     */
    private static int glViews(Qiblah3DActivity tab) {
        FrameLayout container = tab.findViewById(R.id.container);
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) if (container.getChildAt(i) instanceof GLSurfaceView) n++;
        return n;
    }

    @Test
    public void theRendererGetsTheQiblahAndSunPositionsForTheFix() {
        Qiblah3DActivity tab = start3D(51.5, -0.1).get();
        // Initial great-circle bearing and haversine distance to the Kaaba (21.4225 N, 39.8262 E).
        double p1 = Math.toRadians(51.5), p2 = Math.toRadians(21.4225), dl = Math.toRadians(39.8262 + 0.1);
        double bearing = (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))) + 360) % 360;
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        double km = 2 * 6371.0088 * Math.asin(Math.sqrt(a));
        float[] qiblah = state(tab, "qiblah");
        assertEquals(bearing, qiblah[0], 0.3);
        assertEquals(km, qiblah[1], km * 0.005);
        // Every listed key must have an entry in the renderer state.
        for (String key : new String[]{"sun", "sunPath", "moon", "imsak", "fajr", "sunrise", "zuhr", "asr", "maghrib", "isha"})
            assertNotNull(key, state(tab, key));
        assertEquals(1, glViews(tab));
    }

    @Test
    public void successTurnsOnFacingTheQiblahAcrossNorthAndOffPast3Degrees() {
        // Due south of the Kaaba and a little west: the qiblah is about 1° east of north.
        ActivityController<Qiblah3DActivity> controller = start3D(0, 39.4);
        Qiblah3DActivity tab = controller.get();
        SuccessIndicatorView indicator = tab.findViewById(R.id.successIndicatorView);
        float qiblah = state(tab, "qiblah")[0];
        // Offsets of -1.5 and +2.5 degrees keep success on, and +3.5 turns it off.
        face(qiblah - 1.5f);
        assertTrue(ReflectionHelpers.<Boolean>getField(indicator, "success"));
        face(qiblah + 2.5f);
        assertTrue(ReflectionHelpers.<Boolean>getField(indicator, "success"));
        face(qiblah + 3.5f);
        assertFalse(ReflectionHelpers.<Boolean>getField(indicator, "success"));
        // Paused, the tab no longer follows the shared orientation (another tab may drive it); resumed, it does.
        controller.pause();
        app.getSensorHelper().updateOrientation(qiblah, 0, 0);
        assertFalse(ReflectionHelpers.<Boolean>getField(indicator, "success"));
        controller.resume();
        face(qiblah);
        assertTrue(ReflectionHelpers.<Boolean>getField(indicator, "success"));
    }

    @Test
    public void theIndicatorWithoutAnIconStillDrawsItsText() {
        // Built directly rather than inflated, then laid out at 1080 by 1920. The 3 s idle must
        // leave drawText true, and drawing to a bitmap of the same size must not throw.
        SuccessIndicatorView indicator = new SuccessIndicatorView(app);
        indicator.layout(0, 0, 1080, 1920);
        indicator.setSuccess(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ReflectionHelpers.<Boolean>getField(indicator, "drawText"));
        indicator.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** The phone held upright, its camera looking at the horizon toward this true bearing. */
    private void face(float bearing) {
        // Converts the true bearing to magnetic by subtracting the declination at latitude 0,
        // longitude 39.4, the point of the success test that uses face. The result is negated and
        // halved because quaternion components use half angles. A half angle of π/4 is a 90 degree
        // turn.
        double h = -Math.toRadians(bearing - new GeomagneticField(0f, 39.4f, 0f, System.currentTimeMillis()).getDeclination()) / 2;
        double x = Math.PI / 4; // a quarter turn up about the device's x axis, after the turn about the vertical
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The quaternion is the turn about the vertical composed with the turn about x, packed as
        // x, y, z, w. The product has w = cos h cos x and x = cos h sin x.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{
                (float) (Math.cos(h) * Math.sin(x)), (float) (Math.sin(h) * Math.sin(x)), (float) (Math.sin(h) * Math.cos(x)),
                (float) (Math.cos(h) * Math.cos(x))}).build());
    }

    @Test
    public void aDenialShowsOneDialogAndAGrantFromALaterRationaleBuildsOneGlView() {
        // Built without start3D, so location is not granted and request code 1 is the location
        // request.
        ActivityController<Qiblah3DActivity> controller = Robolectric.buildActivity(Qiblah3DActivity.class).setup();
        Qiblah3DActivity tab = controller.get();
        assertEquals(1, shadowOf(tab).getLastRequestedPermission().requestCode);
        // Keeps the denied request object, so the later check can show that the rationale's OK
        // issued a new request.
        Object request = BaseNavigationTest.denyLocationAndResume(controller);
        // a later resume explains again, and its OK asks
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(tab).getLastRequestedPermission());
        // A saved location is stored and the grant delivered while paused. The resume that follows
        // must build exactly one GL view.
        PrayerPrefs.saveLocations(app, java.util.Collections.singletonList(new Location("saved")), false);
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tab.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertEquals(1, glViews(tab));
    }

    @Test
    public void theCameraFabWithThePermissionDeniedResetsAndExplains() {
        ActivityController<Qiblah3DActivity> controller = start3D(51.5, -0.1);
        Qiblah3DActivity tab = controller.get();
        tab.findViewById(R.id.fabCamera).performClick();
        assertEquals(2, shadowOf(tab).getLastRequestedPermission().requestCode);
        tab.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tab.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(PrayerPrefs.isCameraViewEnabled(app));
        FrameLayout container = tab.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        assertEquals(1, glViews(tab));
    }

    /** Robolectric's SurfaceView holder has no Surface; a device's always has one (invalid until shown). */
    @Implements(CameraPreview.class)
    public static class PreviewWithSurface extends ShadowSurfaceView {
        /**
         * The holder's Surface comes from Surface's no-argument constructor via reflection and is
         * created once per shadow.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = ReflectionHelpers.callConstructor(Surface.class);

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    @Config(shadows = PreviewWithSurface.class, instrumentedPackages = "com.galveto.visualqiblah.render.CameraPreview")
    public void theCameraFabGrantedInThePromptShowsOnePreviewAndAPauseKeepsTheChoice() {
        ActivityController<Qiblah3DActivity> controller = start3D(51.5, -0.1);
        Qiblah3DActivity tab = controller.get();
        tab.findViewById(R.id.fabCamera).performClick();
        // allowed in the prompt: Android pauses the screen, delivers the result, then resumes it
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tab.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        FrameLayout container = tab.findViewById(R.id.container);
        // The GL view must be child 0 and the preview child 1.
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(container.getChildAt(1) instanceof CameraPreview);
        assertTrue(PrayerPrefs.isCameraViewEnabled(app));
        // The camera is read before the pause, because the pause releases it and empties the
        // container while keeping the preference.
        android.hardware.Camera camera = ReflectionHelpers.getField(tab, "camera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, container.getChildCount());
        assertTrue(PrayerPrefs.isCameraViewEnabled(app));
        controller.resume(); // the camera comes back under a new GL view
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(1) instanceof CameraPreview);
        // already granted: off, then on again at once
        tab.findViewById(R.id.fabCamera).performClick();
        // With the permission already held, one click removes the preview, leaving only the GL
        // view. A second click adds it back.
        assertEquals(1, container.getChildCount());
        tab.findViewById(R.id.fabCamera).performClick();
        assertTrue(container.getChildAt(1) instanceof CameraPreview);
        assertTrue(PrayerPrefs.isCameraViewEnabled(app));
    }

    @Test
    @Config(instrumentedPackages = "com.galveto.visualqiblah.Qiblah") // as in QiblahMapTest
    public void poorCompassAccuracyWarns() {
        QiblahMapTest.assertCompassWarningCycle(start3D(51.5, -0.1).get());
    }

    @Test
    public void withoutARotationVectorSensorTheTabExplainsWhy() {
        // No rotation vector sensor is added here, so the navigation routes to the not-supported
        // activity, whose label names the missing sensor.
        Intent intent = open3DTab();
        assertEquals(Qiblah3DNotSupportedActivity.class.getName(), intent.getComponent().getClassName());
        Qiblah3DNotSupportedActivity tab = Robolectric.buildActivity(Qiblah3DNotSupportedActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.missing_rotation_vector),
                ((TextView) tab.findViewById(R.id.section_label)).getText().toString());
    }

    @Test
    public void photosphereModeStaysBehindThePurchase() {
        Qiblah3DActivity tab = start3D(51.5, -0.1).get();
        tab.fab.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PrayerPrefs.isPhotosphereEnabled(app));

        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, true);
        tab.fab.performClick();
        assertTrue(PrayerPrefs.isPhotosphereEnabled(app));
        QiblahRenderer renderer = ReflectionHelpers.getField(tab, "qiblahRenderer");
        assertEquals(QiblahRenderer.ViewMode.PHOTOSPEHERIC, ReflectionHelpers.getField(renderer, "viewMode"));
    }

    @Test
    @Config(instrumentedPackages = "com.galveto.visualqiblah.Qiblah") // as in QiblahMapTest
    public void theBarSlidesAwayOnScrollAndTheFabsRiseAboveASnackbar() {
        Qiblah3DActivity tab = start3D(51.5, -0.1).get();
        CoordinatorLayout coordinator = tab.findViewById(R.id.coordinator);
        View content = tab.findViewById(R.id.container), nav = tab.bottomNavigation, fab = tab.findViewById(R.id.fab);
        // the bottom navigation follows a vertical scroll of the content, at most by its own height
        coordinator.onStartNestedScroll(content, content, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        coordinator.onNestedPreScroll(content, 0, 20, new int[2], ViewCompat.TYPE_TOUCH);
        assertEquals(20, nav.getTranslationY(), 0);
        coordinator.onNestedPreScroll(content, 0, 10000, new int[2], ViewCompat.TYPE_TOUCH);
        assertEquals(nav.getHeight(), nav.getTranslationY(), 0);
        // the compass warning's snackbar sits on the bar, and the FAB moves up by its height
        QiblahMapTest.compassWarning(app, tab.getWindow().getDecorView(), SensorManager.SENSOR_STATUS_ACCURACY_LOW, 6);
        View bar = coordinator.getChildAt(coordinator.getChildCount() - 1);
        assertEquals(R.id.navigation, ((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getAnchorId());
        assertTrue(bar.getHeight() > 0);
        assertEquals(bar.getTranslationY() - bar.getHeight(), fab.getTranslationY(), 0);
    }
}
