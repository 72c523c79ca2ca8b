/*
 * Receives the scheduled prayer-time alarm and passes its extras to SchedulingService under a wake
 * lock, unless the alarm arrives more than five minutes from its target time. Other classes also
 * create instances as a helper. scheduleNextAlarm reads location, height and weather settings from
 * PrayerPrefs and asks CalendarChecks to schedule the next event. cancelAlarm cancels the
 * broadcast and can also disable BootReceiver. buildLocationClient, then connectClient, sets up a
 * Google Play services client, and onConnected then registers low-power fused location updates
 * that are delivered to LocationUpdatesBroadcastReceiver.
 */
package com.galveto.visualqiblah.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galveto.visualqiblah.CalendarChecks;
import com.galveto.visualqiblah.PrayerPrefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.GregorianCalendar;

public class AlarmReceiver extends WakefulBroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private AlarmManager alarmManager;
    /**
     * Static, so a PendingIntent built by one instance's cancelAlarm is reused by later instances
     * in the same process.
     */
    private static PendingIntent pendingAlarmIntent;
    /**
     * Set by buildLocationClient and used in onConnected to build the location PendingIntent, so
     * buildLocationClient must run before the client connects.
     */
    private Context context;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    public AlarmReceiver() {
    }

    /**
     * A fixed request code of 0 with FLAG_UPDATE_CURRENT makes every call return the same
     * broadcast PendingIntent, not a new one.
     */
    private PendingIntent getLocationPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction("com.galveto.visualqiblah.action.PROCESS_UPDATES");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wraps connectClient so that a SecurityException is printed rather than thrown.
     */
    private void startLocationUpdatesSafely(Context context) {
        try {
            connectClient();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when buildLocationClient has not run yet, or when the client is already
     * connected.
     */
    public void connectClient() {
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    public void disconnectClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * The context is replaced on every call, but the client and request are built only once, so a
     * second call keeps the first client.
     */
    public void buildLocationClient(Context origin) {
        context = origin;
        if (googleApiClient != null) {
          return;
        }
        googleApiClient = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks( this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();

        locationRequest = new LocationRequest();
        // Asks for updates every 60 s, accepts them as often as every 30 s, and lets them be
        // batched for up to 3 minutes. PRIORITY_NO_POWER only passes on locations that other apps
        // have already requested.
        locationRequest.setInterval(60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        locationRequest.setMaxWaitTime(3 * 60 * 1000);
    }

    /**
     * Height comes from the mode stored in preferences. An unknown mode keeps 0.100, and any lower
     * value, such as a manual 0 or a negative GPS altitude, is raised to 0.100. oneTimeOverride is
     * passed straight to CalendarChecks.schedule.
     */
    public void scheduleNextAlarm(Context context, boolean oneTimeOverride) {
        double latitude = PrayerPrefs.getLatitude(context);
        double longitude = PrayerPrefs.getLongitude(context);
        String altitudeSource = PrayerPrefs.getHeightMode(context);
        double height = 0.100d;
        switch (altitudeSource) {
            case "default_height":
                height = 0.100d;
                break;
            case "gps_height":
                height = PrayerPrefs.getGpsHeight(context);
                break;
            case "manual_height":
                height = PrayerPrefs.getHeight(context);
                break;
        }
        if (height < 0.100d) {
            height = 0.100d;
        }
        //build calendar checks
        double pressure = PrayerPrefs.getPressure(context);
        double temperature = PrayerPrefs.getTemperature(context);

        // The next event is worked out from the current time.
        GregorianCalendar now = new GregorianCalendar();
        CalendarChecks calCheck = CalendarChecks.create(context, now, latitude, longitude, height, pressure, temperature);
        calCheck.schedule(oneTimeOverride);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, getLocationPendingIntent(context));
            startLocationUpdatesSafely(context);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * The PendingIntent targets this receiver with request code 1010. If none is cached, a new one
     * is built with FLAG_CANCEL_CURRENT before it is cancelled with AlarmManager. When
     * shouldClearAll is set, BootReceiver is also disabled, and DONT_KILL_APP keeps the running
     * app alive.
     */
    public void cancelAlarm(Context context, boolean shouldClearAll) {
      if (alarmManager == null) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      }
      if (alarmManager != null) {
        if (pendingAlarmIntent == null) {
          Intent intent = new Intent(context, AlarmReceiver.class);
          int requestCode = 1010;
          pendingAlarmIntent = PendingIntent
            .getBroadcast(context, requestCode,
              intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.cancel(pendingAlarmIntent);
      }
      if (shouldClearAll) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String nextTimeEventType = intent.getStringExtra("event_type");
      String nextTimeName = intent.getStringExtra("next_time_name");
      String nextTimeType = intent.getStringExtra("next_time_type");
      // The -1 default marks an intent with no time; such intents are never treated as missed.
      long nextTimeTime = intent.getLongExtra("next_time_time", -1);

      // Alarms delivered more than five minutes away from their time are dropped
      long millisLastAlarmHappened = Math.abs(System.currentTimeMillis() - nextTimeTime);
      // For an alarm set for 12:00:00, delivery at 12:06 is 360000 ms away, more than 300000, so
      // it is dropped; delivery at 12:04 passes. Because of Math.abs, early delivery counts the
      // same way.
      boolean missed = (nextTimeTime != -1) && millisLastAlarmHappened > (5 * 60 * 1000);

      if (!missed) {
        Intent intentServiceIntent = new Intent(context, SchedulingService.class);
        intentServiceIntent.putExtra("event_type", nextTimeEventType);
        intentServiceIntent.putExtra("next_time_name", nextTimeName);
        intentServiceIntent.putExtra("next_time_type", nextTimeType);
        intentServiceIntent.putExtra("next_time_time", nextTimeTime);
        // The wake lock taken here is held until SchedulingService calls completeWakefulIntent.
        startWakefulService(context, intentServiceIntent);
      }
    }
}
