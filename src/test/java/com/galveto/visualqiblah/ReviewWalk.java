package com.galveto.visualqiblah;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.galveto.visualqiblah.render.QiblahRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** Throwaway review walk (not committed). */
@RunWith(RobolectricTestRunner.class)
public class ReviewWalk {
    MiqatApplication app;

    void shape(int gl, int... sensors) {
        app = (MiqatApplication) RuntimeEnvironment.getApplication();
        ActivityCounter.count = 0;
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = gl;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        for (int s : sensors) shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(s));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2); fix.setLongitude(106.8); fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        PrayerPrefs.setShowAssistant(app, false);
    }

    PrayersNextActivity prayers() {
        Activity launcher = Robolectric.buildActivity(OnboardingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        return Robolectric.buildActivity(PrayersNextActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    static Intent tap(BaseNavigationActivity from, int item) {
        from.bottomNavigation.setSelectedItemId(item);
        Intent i = shadowOf(from).getNextStartedActivity();
        System.out.println("WALK " + from.getClass().getSimpleName() + " --" + from.getResources().getResourceEntryName(item)
                + "--> " + (i == null ? "NOTHING" : i.getComponent().getShortClassName()));
        return i;
    }

    static void idle(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }

    @Test
    public void fullDevice() {
        shape(0x20000, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        PrayersNextActivity p = prayers();
        Intent mapI = tap(p, R.id.navigation_qiblah_map);
        QiblahMapActivity map = Robolectric.buildActivity(QiblahMapActivity.class, mapI).setup().get();
        idle(3);
        GoogleMap[] gm = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentByTag("mapFragment")).getMapAsync(m -> gm[0] = m);
        idle(1);
        System.out.println("WALK map line " + gm[0].polylines.get(0).getPoints() + " sheet: "
                + ((TextView) map.findViewById(R.id.tvBottomSheetQiblahFromTrueNorth)).getText() + " | "
                + ((TextView) map.findViewById(R.id.tvBottomSheetDistanceToKabah)).getText() + " | "
                + ((TextView) map.findViewById(R.id.tvBottomSheetLocation)).getText() + " | "
                + ((TextView) map.findViewById(R.id.tvBottomSheetLocationAccuracy)).getText()
                + " markers=" + gm[0].markers.size());
        tap(map, R.id.navigation_prayers_next);
        Intent q3 = tap(map, R.id.navigation_qiblah_3d);
        Qiblah3DActivity t = Robolectric.buildActivity(Qiblah3DActivity.class, q3).setup().get();
        QiblahRenderer r = ReflectionHelpers.getField(t, "qiblahRenderer");
        Map<String, float[]> st = ReflectionHelpers.getField(r, "state");
        for (Map.Entry<String, float[]> e : st.entrySet()) System.out.println("WALK 3d " + e.getKey() + Arrays.toString(e.getValue()));
        tap(t, R.id.navigation_prayers_next);
        Intent moonI = tap(t, R.id.navigation_moon);
        MoonActivity moon = Robolectric.buildActivity(MoonActivity.class, moonI).setup().get();
        idle(2);
        System.out.println("WALK moon phase " + ((TextView) moon.findViewById(R.id.tvMoonPhase)).getText());
        QiblahRenderer mr = ReflectionHelpers.getField(moon, "moonRenderer");
        Map<String, float[]> ms = ReflectionHelpers.getField(mr, "state");
        for (Map.Entry<String, float[]> e : ms.entrySet()) System.out.println("WALK moon " + e.getKey() + Arrays.toString(e.getValue()));
        System.out.println("WALK moon mode " + ReflectionHelpers.getField(mr, "viewMode"));
        tap(moon, R.id.navigation_prayers_next);
        tap(moon, R.id.navigation_qiblah_map);
        moon.fab.performClick();
        Intent hil = shadowOf(moon).getNextStartedActivity();
        HilalVisibilityActivity h = Robolectric.buildActivity(HilalVisibilityActivity.class, hil).setup().get();
        System.out.println("WALK hilal " + ((TextView) h.findViewById(R.id.tvVisibilitySummaryTitle)).getText());
        StartApp.print(h);

        NavigationView drawer = p.findViewById(R.id.nav_view);
        for (int item : new int[]{R.id.nav_device_check, R.id.nav_sensors_info, R.id.nav_help, R.id.nav_about}) {
            drawer.getMenu().performIdentifierAction(item, 0);
            Intent i = shadowOf(p).getNextStartedActivity();
            System.out.println("WALK drawer " + p.getResources().getResourceEntryName(item) + " -> " + i.getComponent().getShortClassName());
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) classOf(i), i).setup().get();
            if (a instanceof HelpActivity) {
                ListView lv = a.findViewById(R.id.listViewHelp);
                lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnHelpReadMore).performClick();
                Intent rm = shadowOf(a).getNextStartedActivity();
                HelpReadMoreActivity page = Robolectric.buildActivity(HelpReadMoreActivity.class, rm).setup().get();
                System.out.println("WALK readmore " + shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
            }
            if (a instanceof SensorsInfoActivity) {
                ListView lv = a.findViewById(R.id.ListViewSensorList);
                System.out.println("WALK sensors rows " + lv.getAdapter().getCount());
            }
            StartApp.print(a);
        }
    }

    static Class<?> classOf(Intent i) {
        try { return Class.forName(i.getComponent().getClassName()); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void noGl() {
        shape(0x10000, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        PrayersNextActivity p = prayers();
        tap(p, R.id.navigation_qiblah_map);
        Intent q3 = tap(p, R.id.navigation_qiblah_3d);
        StartApp.print(Robolectric.buildActivity(Qiblah3DNotSupportedActivity.class, q3).setup().get());
        Intent m = tap(p, R.id.navigation_moon);
        StartApp.print(Robolectric.buildActivity(MoonNotSupportedActivity.class, m).setup().get());
    }

    @Test
    public void noSensors() {
        shape(0x20000);
        PrayersNextActivity p = prayers();
        Intent q3 = tap(p, R.id.navigation_qiblah_3d);
        StartApp.print(Robolectric.buildActivity(Qiblah3DNotSupportedActivity.class, q3).setup().get());
        tap(p, R.id.navigation_qiblah_map);
    }

    @Test
    public void noRv() {
        shape(0x20000, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        PrayersNextActivity p = prayers();
        Intent q3 = tap(p, R.id.navigation_qiblah_3d);
        StartApp.print(Robolectric.buildActivity(Qiblah3DNotSupportedActivity.class, q3).setup().get());
    }
}
