package com.galveto.visualqiblah;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.TimeZone;

/**
 * The app's start (README): runs the launcher under Robolectric with a location fix, follows each
 * activity it starts and prints what that screen shows. The first launch shows the assistant, which
 * is finished, back to the prayer times.
 * mvn -B -q test -Dtest=StartApp [-Dlat=21.4225 -Dlon=39.8262 -Dtz=Asia/Riyadh]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("tz", "Asia/Riyadh")));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "21.4225")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "39.8262")));
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Activity launcher = Robolectric.buildActivity(OnboardingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ActivityController<PrayersNextActivity> prayers = Robolectric.buildActivity(PrayersNextActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        Intent assistant = shadowOf(prayers.get()).getNextStartedActivity();
        if (assistant != null) {
            Activity intro = Robolectric.buildActivity(AssistantActivity.class, assistant).setup().get();
            print(intro);
            intro.findViewById(R.id.intro_btn_finish).performClick();
            prayers.pause().stop().restart().start().resume();
        }
        print(prayers.get());
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof DonutProgress) {
            System.out.println(view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
