/*
 * Handles each alarm that AlarmReceiver forwards, one at a time on IntentService's worker thread.
 * It turns the extras into a notification and then schedules the next alarm. event_type selects a
 * reminder, a time or prayer notification, or an iqama notification. next_time_type selects the
 * icon and whether a PrayerNotification counts as a prayer. next_time_time is formatted as the
 * notification title. Only the three listed event types are handled.
 */
package com.galveto.visualqiblah.services;

import android.app.IntentService;
import android.content.Intent;

import com.galveto.visualqiblah.DateFormatter;
import com.galveto.visualqiblah.NotificationChannels;
import com.galveto.visualqiblah.PrayerPrefs;
import com.galveto.visualqiblah.R;

import java.util.GregorianCalendar;

public class SchedulingService extends IntentService {

    /**
     * If next_time_type matches no case below, these two fields keep what an earlier intent in
     * this service instance set, or these defaults.
     */
    private int iconResId = R.drawable.fajr_md;
    private boolean isPrayer = false;

    public SchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String nextTimeEventType = intent.getStringExtra("event_type");
        switch (nextTimeEventType) {
            case "PrayerNotification":
            case "BeforePrayerNotification":
            case "IqamaNotification":
                String nextTimeName = intent.getStringExtra("next_time_name");
                String nextTimeType = intent.getStringExtra("next_time_type");
                long nextTimeTime = intent.getLongExtra("next_time_time", -1);
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(nextTimeTime);
                // nTime, the event's clock time, is the title for all three kinds of notification.
                String nTime = DateFormatter.formatTime(getApplicationContext(), calendar, false, false);
                // Names map to 0–9 in the order they fall in the day; an unknown name stays -1 and
                // matches no icon case.
                int value = -1;
                switch (nextTimeType) {
                    case "Fajr":
                        value = 0;
                        break;
                    case "Sunrise":
                        value = 1;
                        break;
                    case "Duha":
                        value = 2;
                        break;
                    case "Zuhr":
                        value = 3;
                        break;
                    case "Asr":
                        value = 4;
                        break;
                    case "Sunset":
                        value = 5;
                        break;
                    case "Maghrib":
                        value = 6;
                        break;
                    case "Isha":
                        value = 7;
                        break;
                    case "Midnight":
                        value = 8;
                        break;
                    case "Qiyam":
                        value = 9;
                        break;
                }
                // isPrayer picks the prayer notification for Fajr, Zuhr, Asr, Maghrib and Isha.
                // Sunrise, Duha, Sunset, Midnight and Qiyam get the plain time notification
                // instead.
                switch (value) {
                    case 0:
                        iconResId = R.drawable.fajr_md;
                        isPrayer = true;
                        break;
                    // Sunrise and Duha share the sunrise icon and are not prayers.
                    case 1:
                    case 2:
                        iconResId = R.drawable.sunrise_md;
                        isPrayer = false;
                        break;
                    case 3:
                        iconResId = R.drawable.zuhr_md;
                        isPrayer = true;
                        break;
                    case 4:
                        iconResId = R.drawable.asr_md;
                        isPrayer = true;
                        break;
                    // Sunset uses Maghrib's icon but gets the plain time notification.
                    case 5:
                        iconResId = R.drawable.maghrib_md;
                        isPrayer = false;
                        break;
                    case 6:
                        iconResId = R.drawable.maghrib_md;
                        isPrayer = true;
                        break;
                    case 7:
                        iconResId = R.drawable.isha_md;
                        isPrayer = true;
                        break;
                    case 8:
                    case 9:
                        iconResId = R.drawable.isha_md;
                        isPrayer = false;
                        break;
                }
                switch (nextTimeEventType) {
                    case "BeforePrayerNotification":
                        // The offset is in milliseconds and the cast truncates: 900000 ms gives 15
                        // minutes, and 90000 ms gives 1.
                        double ms = PrayerPrefs.getReminderOffset(getApplicationContext(), nextTimeType);
                        NotificationChannels.showReminderNotification(this, nTime,
                            getString(R.string.prayer_reminder_notification_body,
                                String.valueOf((int)(ms / 60000.0)), nextTimeName), iconResId);
                        break;
                    case "PrayerNotification":
                        // isPrayer only matters here; reminders and iqama notifications use just
                        // the icon.
                        String niceTimeString = getString(R.string.time_notification_body, nextTimeName);
                        if (isPrayer) {
                            NotificationChannels.showPrayerNotification(this, nTime, niceTimeString, iconResId);
                        } else {
                            NotificationChannels.showTimeNotification(this, nTime, niceTimeString, iconResId);
                        }
                        break;
                    case "IqamaNotification":
                        NotificationChannels.showIqamaNotification(this, nTime, getString(R.string.iqama_notification_body,
                            nextTimeName), iconResId);
                        break;
                }
                // Then the following event's alarm.
                new AlarmReceiver().scheduleNextAlarm(getApplicationContext(), false);
                // Releases the wake lock taken by startWakefulService, only after the notification
                // and rescheduling are done.
                AlarmReceiver.completeWakefulIntent(intent);
                break;
        }
    }
}
