/*
 * A settings screen with six prayer-time adjustment views (Fajr, Sunrise, Zuhr, Asr, Maghrib,
 * Isha) and a reset button. onCreate sets the toolbar as the action bar, looks up the views, and
 * wires the button to resetAdjustments, which calls resetAdjustment on each of them.
 */
package com.galveto.visualqiblah;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class SettingsPrayerTimesAdjustmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_prayer_times_adjustment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The views are final so the reset lambda can capture them; each lookup needs a matching
        // id in the layout.
        final PrayerTimesAdjustmentView fjrAdjustmentView = (PrayerTimesAdjustmentView) findViewById(R.id.adjustFajr);
        final PrayerTimesAdjustmentView srnAdjustmentView = (PrayerTimesAdjustmentView) findViewById(R.id.adjustSunrise);
        final PrayerTimesAdjustmentView zhrAdjustmentView = (PrayerTimesAdjustmentView) findViewById(R.id.adjustZuhr);
        final PrayerTimesAdjustmentView asrAdjustmentView = (PrayerTimesAdjustmentView) findViewById(R.id.adjustAsr);
        final PrayerTimesAdjustmentView mgrAdjustmentView = (PrayerTimesAdjustmentView) findViewById(R.id.adjustMaghrib);
        final PrayerTimesAdjustmentView ishAdjustmentView = (PrayerTimesAdjustmentView) findViewById(R.id.adjustIsha);
        final Button resetButton = (Button) findViewById(R.id.btnReset);


        // The lambda passes all six captured views to the static resetAdjustments, which calls
        // resetAdjustment on each in order.
        resetButton.setOnClickListener(v -> resetAdjustments(fjrAdjustmentView, srnAdjustmentView,
                zhrAdjustmentView, asrAdjustmentView, mgrAdjustmentView, ishAdjustmentView, v));

    }

    private static void resetAdjustments(PrayerTimesAdjustmentView fjrAdjustmentView,
                                         PrayerTimesAdjustmentView srnAdjustmentView,
                                         PrayerTimesAdjustmentView zhrAdjustmentView,
                                         PrayerTimesAdjustmentView asrAdjustmentView,
                                         PrayerTimesAdjustmentView mgrAdjustmentView,
                                         PrayerTimesAdjustmentView ishAdjustmentView,
                                         View view) {

        fjrAdjustmentView.resetAdjustment();
        srnAdjustmentView.resetAdjustment();
        zhrAdjustmentView.resetAdjustment();
        asrAdjustmentView.resetAdjustment();
        mgrAdjustmentView.resetAdjustment();
        ishAdjustmentView.resetAdjustment();
    }
}
