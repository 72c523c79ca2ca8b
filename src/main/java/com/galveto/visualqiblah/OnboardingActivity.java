/*
 * Shows nothing itself: a stored calculation method of "custom_angles" is rewritten to
 * "custom_fajr_isha_criteria", then PrayersNextActivity starts and this activity finishes.
 */
package com.galveto.visualqiblah;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OnboardingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // switch the custom angles preference to custom fajr/isha criteria
      String calculationMethod = PrayerPrefs.getCalculationMethod(this);

      if(calculationMethod.equals("custom_angles")) {
        PrayerPrefs.setCalculationMethod(this, "custom_fajr_isha_criteria");
      }

      startActivity(new Intent(this, PrayersNextActivity.class));
      finish();
    }
}
