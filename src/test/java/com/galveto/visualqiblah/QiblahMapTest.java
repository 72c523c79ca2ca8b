/*
 * Robolectric tests for the map-based qiblah tab: each test sets the device's OpenGL ES version, a
 * last-known GPS fix and optionally a rotation sensor, then opens QiblahMapActivity and checks the
 * GoogleMap's polyline, camera and type, the bottom sheet's numbers and the compass warning bar.
 * setUp enables GPS and grants fine location; tearDown clears the static pro purchase. The helpers
 * at(), open() and map() must run in that order, because the activity reads the fix while it is
 * created. compassWarning and assertCompassWarningCycle are static and package-visible, and take
 * any BaseNavigationActivity.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveto.visualqiblah.billing.Billing;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The map tab as the bottom navigation opens it, on the maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QiblahMapTest {
    /**
     * End point of the qiblah line and target of the bearing and distance that assertQiblahFrom
     * recomputes.
     */
    private static final double KAABA_LAT = 21.422487, KAABA_LON = 39.826206;
    private MiqatApplication app;
    private ShadowLocationManager locations;
    private SensorManager sensors;
    private ActivityController<QiblahMapActivity> controller;

    @Before
    public void setUp() {
        // The counter is static, so rebuilding activities does not reset it; zeroing it keeps one
        // test's activities from counting in the next.
        ActivityCounter.count = 0;
        app = (MiqatApplication) RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both the global switch and the GPS provider must be on for the screen to read the fix
        // that at() stores.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // The purchase flag lives in Billing statically; @After runs even when a test fails, so a
        // pro purchase never reaches the next test.
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, false);
    }

    /**
     * reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low, so
     * 0x20000 is ES 2.0 and 0x10000 is ES 1.0.
     */
    private void setOpenGlEs(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        app.getSensorTracker().start(); // the engine checks the device again at each start
    }

    private void at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(1);
        // Only a last-known fix is set and no updates are pushed, so the screen's location is
        // whatever was stored before it opened.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The activity the map item of another tab's bottom navigation starts. */
    private Intent tapMapTab() {
        // Any screen with the bottom navigation works as the host; selecting the map item makes it
        // start the tab's activity, which is either the map or the not-supported screen.
        MoonNotSupportedActivity other = Robolectric.buildActivity(MoonNotSupportedActivity.class).setup().get();
        other.bottomNavigation.setSelectedItemId(R.id.navigation_qiblah_map);
        return shadowOf(other).getNextStartedActivity();
    }

    private QiblahMapActivity open() {
        // setup() runs create, start and resume; the controller is kept so a test can pause and
        // resume around an activity result.
        controller = Robolectric.buildActivity(QiblahMapActivity.class).setup();
        // Three seconds of looper time let the map callback, camera moves and delayed UI work
        // finish before anything is asserted.
        idle(3);
        return controller.get();
    }

    private static void idle(int seconds) {
        // The main looper is paused, so idleFor moves its clock forward and runs every task due by
        // then; 0 runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static GoogleMap map(QiblahMapActivity a) {
        // A one-element array because the lambda cannot assign a local; getMapAsync delivers on
        // the looper, so idle(0) runs the callback, and the result stays null if it was never
        // delivered.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("mapFragment")).getMapAsync(m -> map[0] = m);
        idle(0);
        return map[0];
    }

    private static double number(QiblahMapActivity a, int id) {
        // Cuts from the first character that is neither digit nor dot, so "358.2°" gives 358.2 and
        // "4794 km" gives 4794; a leading minus sign would leave an empty string and throw.
        return Double.parseDouble(((TextView) a.findViewById(id)).getText().toString().replaceAll("[^0-9.].*", ""));
    }

    /** Spherical initial bearing, degrees 0..360. */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0..360, so from
        // (-20, 41) a bearing of -2° becomes 358°.
        return (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))) + 360) % 360;
    }

    /** The qiblah line starts at the point and the sheet shows its bearing and distance. */
    private static void assertQiblahFrom(QiblahMapActivity a, double lat, double lon) {
        // The first polyline runs from the origin at index 0 to the Kaaba at index 1.
        List<LatLng> line = map(a).polylines.get(0).getPoints();
        assertEquals(lat, line.get(0).latitude, 1e-6);
        assertEquals(lon, line.get(0).longitude, 1e-6);
        // Exact LatLng equality, so the screen must use these same coordinates for the Kaaba.
        assertEquals(new LatLng(KAABA_LAT, KAABA_LON), line.get(1));
        assertTrue(map(a).polylines.get(0).geodesic);
        // The sheet uses the WGS84 ellipsoid; the sphere differs by a few tenths of a degree.
        assertEquals(bearing(lat, lon, KAABA_LAT, KAABA_LON), number(a, R.id.tvBottomSheetQiblahFromTrueNorth), 0.3);
        // Spherical law of cosines with a mean Earth radius of 6371.0088 km.
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(KAABA_LAT);
        double km = 6371.0088 * Math.acos(Math.sin(p1) * Math.sin(p2)
                + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(KAABA_LON - lon)));
        // 0.5 % of the distance covers the ellipsoid-to-sphere gap: about 24 km for the roughly
        // 4,800 km from London.
        assertEquals(km, number(a, R.id.tvBottomSheetDistanceToKabah), km * 0.005);
    }

    @Test
    public void theTabShowsTheQiblahLineBearingAndDistanceFromTheLocation() {
        setOpenGlEs(0x20000);
        // The qiblah line must start exactly at the fix, and the camera must stay centred on it.
        at(51.5074, -0.1278); // London; no compass sensors, so the map stays on the location
        assertEquals(QiblahMapActivity.class.getName(), tapMapTab().getComponent().getClassName());
        QiblahMapActivity a = open();
        assertQiblahFrom(a, 51.5074, -0.1278);
        // Without a rotation sensor the compass frame never shows.
        assertEquals(View.GONE, a.findViewById(R.id.frameMagnetic).getVisibility());
        assertEquals(51.5074, map(a).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void compassFollowTurnsOnAndOffAndFollowsTheHeading() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // A registered rotation vector sensor is what makes compass follow available.
        shadowOf(sensors).addSensor(rotation);
        setOpenGlEs(0x20000);
        at(-20, 41); // the qiblah is about 358°
        QiblahMapActivity a = open();
        // On by default on the first visit.
        assertEquals(View.VISIBLE, a.findViewById(R.id.frameMagnetic).getVisibility());
        // The on state is written to preferences, not only shown.
        assertTrue(PrayerPrefs.wasCompassEnabled(app));

        // The device turned to 2° from true north (magnetic 2° less the declination): the camera
        // follows, and the phone buzzes (358° and 2° are 4° apart).
        double half = Math.toRadians(new GeomagneticField(-20f, 41f, 0f, System.currentTimeMillis()).getDeclination() - 2) / 2;
        float s = (float) Math.sin(half), c = (float) Math.cos(half);
        // Every listener registered on this sensor gets the reading, including the app's sensor
        // engine.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, s, c}).build());
        idle(3);
        assertEquals(2f, map(a).getCameraPosition().bearing, 0.5f);
        assertTrue(map(a).getCameraPosition().zoom >= 17);
        // 250 ms of vibration: the heading is within a few degrees of the qiblah across the 0/360
        // wrap.
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        TextView level = (TextView) a.getSupportFragmentManager().findFragmentByTag("levelFragment").getView();
        // The flat quaternion has no tilt, so the level reads 0 and 0.
        assertEquals(app.getString(R.string.level_reading, 0, 0), level.getText().toString());

        // The fab toggles compass follow; off hides the level frame and stores false, and a second
        // tap restores both.
        a.fab.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.frameLevel).getVisibility());
        assertTrue(!PrayerPrefs.wasCompassEnabled(app));
        a.fab.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.frameLevel).getVisibility());
        assertTrue(PrayerPrefs.wasCompassEnabled(app));
    }

    /** The engine gets this magnetometer accuracy and passes it on with a reading now and after the wait; the warning shown. */
    static TextView compassWarning(MiqatApplication app, View root, int accuracy, int seconds) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accuracy goes straight to the engine's listener method; the magnetometer need not be
        // registered.
        app.getSensorTracker().onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), accuracy);
        // Two identity-quaternion readings, one at once and one after the wait, so the engine sees
        // the accuracy and then how long it has lasted.
        for (int wait : new int[]{0, seconds}) {
            idle(wait);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), new float[]{0, 0, 0, 1}).build());
        }
        idle(1);
        // null when no visible view shows the warning text.
        return find(root, app.getString(R.string.compass_inaccurate_warning));
    }

    private static TextView find(View v, String text) {
        // isShown also checks every ancestor, so text inside a hidden bar does not match;
        // contentEquals compares with any CharSequence, spans included.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        // Depth-first; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Either qiblah tab: poor accuracy for over 5 s warns in red until good accuracy re-arms it; fix calibrates. */
    static void assertCompassWarningCycle(BaseNavigationActivity a) {
        MiqatApplication app = (MiqatApplication) a.getApplication();
        View root = a.getWindow().getDecorView();
        // Low accuracy for exactly 5 s is not yet a warning.
        assertNull(compassWarning(app, root, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 5));
        // The earlier 5 s plus the 1 s idle are now past the limit, so the next reading shows the
        // warning at once.
        TextView warning = compassWarning(app, root, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0);
        // The warning's grandparent is the bar; its background must be a ColorDrawable, or the
        // cast fails.
        View bar = (View) warning.getParent().getParent();
        assertEquals(app.getColor(R.color.red), ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
        idle(60); // indefinite
        assertTrue(warning.isShown());
        // High accuracy hides the warning and re-arms it.
        assertNull(compassWarning(app, root, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0));
        // Unreliable for 6 s warns too; the bar's second child is the fix button.
        warning = compassWarning(app, root, SensorManager.SENSOR_STATUS_UNRELIABLE, 6);
        ((ViewGroup) warning.getParent()).getChildAt(1).performClick();
        idle(1);
        // Fix opens the calibration dialog by its fragment tag and removes the warning.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("compassCalibrationAlertDialog"));
        assertNull(find(root, warning.getText().toString()));
    }

    @Test
    @Config(instrumentedPackages = "com.galveto.visualqiblah.Qiblah") // their System.currentTimeMillis follows the looper's clock
    public void poorCompassAccuracyWarnsUnlessTheSheetIsOpen() {
        // Also the sensor that compassWarning sends its readings from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        setOpenGlEs(0x20000);
        at(-20, 41);
        QiblahMapActivity a = open();
        assertCompassWarningCycle(a);
        View root = a.getWindow().getDecorView(), arrow = a.findViewById(R.id.imgSheetArrow);
        // High accuracy first clears the warning left by the cycle, so the next check starts
        // fresh.
        compassWarning(app, root, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0);
        arrow.performClick(); // the sheet opens
        // With the sheet open, 6 s of unreliable readings show nothing; once it closes, the same
        // readings warn.
        assertNull(compassWarning(app, root, SensorManager.SENSOR_STATUS_UNRELIABLE, 6));
        arrow.performClick();
        assertNotNull(compassWarning(app, root, SensorManager.SENSOR_STATUS_UNRELIABLE, 6));
    }

    @Test
    public void aPickedPlaceMovesTheOriginAndSearchNeedsPro() {
        setOpenGlEs(0x20000);
        at(51.5074, -0.1278);
        QiblahMapActivity a = open();
        // Without pro, search opens the purchase dialog instead of the place picker.
        a.findViewById(R.id.fabSearch).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog()); // the purchase question

        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, true);
        a.findViewById(R.id.fabSearch).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION, picker.getAction());
        // Pausing before the result and resuming after matches the real order, in which
        // onActivityResult comes before onResume.
        controller.pause();
        shadowOf(a).receiveResult(picker, QiblahMapActivity.RESULT_OK,
                new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE, new Place(new LatLng(-6.2, 106.8))));
        controller.resume();
        idle(1);
        // The picked place replaces the GPS fix as the line's origin and as the point the sheet
        // measures from.
        assertQiblahFrom(a, -6.2, 106.8);
    }

    @Test
    public void theLineFollowsThePreferencesAndTheMapTypeCycles() {
        setOpenGlEs(0x20000);
        at(51.5074, -0.1278);
        // commit() writes synchronously before the activity reads the preferences during creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("map_line_pattern", "dots").putString("map_line_color", "red").commit();
        QiblahMapActivity a = open();
        Object line = map(a).polylines.get(0);
        // Colour and width are read by field name through reflection; a dotted line is 25 wide.
        assertEquals(android.graphics.Color.RED, (int) ReflectionHelpers.<Integer>getField(line, "color"));
        assertEquals(25f, ReflectionHelpers.<Float>getField(line, "width"), 0);
        // Three taps cycle satellite, hybrid, then back to normal, and each choice is stored.
        for (int type : new int[]{GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL}) {
            a.findViewById(R.id.fabMapType).performClick();
            assertEquals(type, map(a).getMapType());
            assertEquals(type, PrayerPrefs.getMapType(app));
        }
    }

    @Test
    public void withoutOpenGlEs2TheTabIsTheNotSupportedScreen() {
        setOpenGlEs(0x10000);
        assertEquals(QiblahMapNotSupportedActivity.class.getName(), tapMapTab().getComponent().getClassName());
        // Reached some other way, the map screen says why and closes.
        QiblahMapActivity a = Robolectric.buildActivity(QiblahMapActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.device_check_opengl_not_available), ShadowToast.getTextOfLatestToast());
    }
}
