/*
 * Receives batched fused location results, stores them through PrayerPrefs, and reschedules the
 * next prayer alarm for the new position. It acts only on the PROCESS_UPDATES action set on
 * AlarmReceiver's location PendingIntent. Other actions, null intents, and intents without a
 * LocationResult are ignored.
 */
package com.galveto.visualqiblah.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.galveto.visualqiblah.PrayerPrefs;
import com.google.android.gms.location.LocationResult;

import java.util.List;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    private AlarmReceiver alarmReceiver = new AlarmReceiver();
    private final boolean isEnabled;

    public LocationUpdatesBroadcastReceiver() {
        isEnabled = false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galveto.visualqiblah.action.PROCESS_UPDATES".equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    PrayerPrefs.saveLocations(context, locations, true);
                    // true asks CalendarChecks for a one-time override of the schedule, where
                    // SchedulingService passes false.
                    alarmReceiver.scheduleNextAlarm(context, true);
                }
            }
        }
    }
}
