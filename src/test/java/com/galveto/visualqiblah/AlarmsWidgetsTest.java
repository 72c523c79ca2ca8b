/*
 * Checks under Robolectric that prayer alarms and home-screen widgets react to their triggers: a
 * widget being enabled, a reminder alarm firing, boot, a location batch and widget updates. setUp
 * saves one place and turns notifications on for every prayer key. today() recomputes the day's
 * times from that saved place and the current clock. assertAlarmAtNextPrayer compares the earliest
 * scheduled alarm against those times, so the expectations hold at whatever time of day the tests
 * run.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galveto.visualqiblah.services.AlarmReceiver;
import com.galveto.visualqiblah.services.BootReceiver;
import com.galveto.visualqiblah.services.SchedulingService;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The shadow exposes the scheduled alarms so they can be peeked at and fired by hand.
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        move(21.4225, 39.8262);
        // Every key in MoonParams.KEYS starts with notifications on; the reminder test adds one
        // prayer's reminder on top of this.
        for (String key : MoonParams.KEYS) PrayerPrefs.setNotificationEnabled(app, key, true);
    }

    /**
     * No time is set on the location; only its coordinates are read back through PrayerPrefs.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private void move(double lat, double lon) {
        // Replaces the saved place with this single location; today() reads its latitude and
        // longitude back.
        PrayerPrefs.saveLocations(app, Collections.singletonList(fix(lat, lon)), false);
    }

    /** The day's times at the saved place, as the prayer screen computes them. */
    private CalendarChecks today() {
        // new GregorianCalendar() is now, so nextPrayerTime is whichever prayer follows the moment
        // the test runs.
        CalendarChecks c = CalendarChecks.create(app, new GregorianCalendar(), PrayerPrefs.getLatitude(app),
                PrayerPrefs.getLongitude(app), 0.1, PrayerPrefs.getPressure(app), PrayerPrefs.getTemperature(app));
        c.compute(false);
        return c;
    }

    private Intent alarmIntent() {
        // Returns the intent inside the earliest alarm's PendingIntent; with no alarm scheduled,
        // the peek yields null and this throws a NullPointerException.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    private void assertAlarmAtNextPrayer() {
        CalendarChecks c = today();
        // Exact to the millisecond: the alarm must trigger at the computed prayer instant itself.
        assertEquals(c.nextPrayerTime.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(c.nextPrayerKey, alarmIntent().getStringExtra("next_time_type"));
        assertEquals("PrayerNotification", alarmIntent().getStringExtra("event_type"));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetAddedSetsNextPrayerAlarmAndDrawsTheDay() {
        int id = shadowOf(widgets).createWidget(WidgetTodayProvider.class, R.layout.widget_today_layout);
        // Calls onReceive directly with ENABLED instead of broadcasting; idling the looper then
        // runs whatever it posted.
        new WidgetTodayProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        shadowOf(app.getMainLooper()).idle();

        assertAlarmAtNextPrayer();
        // Enabling the widget must also leave the boot receiver component enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        CalendarChecks c = today();
        View view = shadowOf(widgets).getViewFor(id);
        // The widget must show the same times the prayer screen computes, formatted by the same
        // DateFormatter call.
        assertEquals(DateFormatter.formatTime(app, c.fajrTime, false, true), text(view, R.id.tvFajrTime));
        assertEquals(DateFormatter.formatTime(app, c.ishaTime, false, true), text(view, R.id.tvIshaTime));
        assertEquals(c.zuhrName, text(view, R.id.tvZuhrTitle));
    }

    @Test
    public void reminderAlarmFiresPostsOnReminderChannelThenSetsThePrayerAlarm() throws Exception {
        CalendarChecks c = today();
        long prayer = c.nextPrayerTime.getTimeInMillis();
        // The reminder falls 1.5 s from now: the alarm is fired just after it, as AlarmManager would.
        long offset = prayer - System.currentTimeMillis() - 1500;
        PrayerPrefs.setPrayerNotify(app, c.nextPrayerKey, true);
        PrayerPrefs.setReminderOffset(app, c.nextPrayerKey, offset);
        // The reminder comes before the prayer, so the first alarm scheduled is the
        // BeforePrayerNotification one.
        new AlarmReceiver().scheduleNextAlarm(app, false);
        assertEquals("BeforePrayerNotification", alarmIntent().getStringExtra("event_type"));
        // Waits past the reminder instant on the real clock, so after the alarm fires the
        // rescheduling finds the reminder in the past and moves on to the prayer.
        Thread.sleep(2000);

        // Firing reaches the alarm receiver, which starts SchedulingService; Robolectric only
        // records started services, so the service is built and run by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(SchedulingService.class, started).create().handleIntent();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification must use the channel stored under prefReminderNotificationChannel,
        // whose visible name is Reminders.
        assertEquals(PrayerPrefs.getChannel(app, "prefReminderNotificationChannel"), n.getChannelId());
        assertEquals("Reminders", nm.getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals(app.getString(R.string.prayer_reminder_notification_body, String.valueOf((int) (offset / 60000.0)),
                c.nextPrayerName), n.extras.getString(Notification.EXTRA_TEXT));
        // The title is the reminder instant, prayer − offset, formatted.
        assertEquals(DateFormatter.formatTime(app, prayer - offset, false, false), n.extras.getString(Notification.EXTRA_TITLE));
        // Once the reminder is handled, the next alarm is the prayer alarm again.
        assertAlarmAtNextPrayer();
    }

    @Test
    public void bootSetsTheAlarmAgain() {
        new AlarmReceiver().scheduleNextAlarm(app, false);
        // Cancelling leaves nothing scheduled, so any alarm seen after the boot broadcast was set
        // by BootReceiver.
        new AlarmReceiver().cancelAlarm(app, false);
        assertEquals(null, alarms.peekNextScheduledAlarm());

        // setClass makes the broadcast explicit, so it reaches BootReceiver alone.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        shadowOf(app.getMainLooper()).idle();
        assertAlarmAtNextPrayer();
    }

    @Test
    public void locationBatchSavesTheFixAndReschedulesForThePlace() {
        new AlarmReceiver().scheduleNextAlarm(app, false);
        // Shaped like a location batch delivery: the receiver's action, its class by name, and the
        // LocationResult under the Play services extra key.
        Intent batch = new Intent("com.galveto.visualqiblah.action.PROCESS_UPDATES")
                .setClassName(app, "com.galveto.visualqiblah.services.LocationUpdatesBroadcastReceiver")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(fix(51.5, -0.13))));
        app.sendBroadcast(batch);
        shadowOf(app.getMainLooper()).idle();

        assertEquals(51.5, PrayerPrefs.getLatitude(app), 1e-9);
        // Rescheduling for the new place replaces the earlier alarm instead of adding a second
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // today() now reads the new saved latitude, so the alarm must match the times at that
        // place.
        assertAlarmAtNextPrayer();
    }

    @Test
    public void comingRowLosesTheCurrentHighlight() {
        int id = shadowOf(widgets).createWidget(WidgetTodayProvider.class, R.layout.widget_today_layout);
        // Both updates carry the same fajr time; the copy below replaces only fajr_prayer_status,
        // 0 first and 2 second.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetTodayProvider.class)
                .putExtra("fajr_prayer_time", 1000L).putExtra("fajr_prayer_status", 0);
        app.sendBroadcast(update);
        app.sendBroadcast(new Intent(update).putExtra("fajr_prayer_status", 2));
        // Both broadcasts are queued; idling delivers them in order, so the row ends in the second
        // state.
        shadowOf(app.getMainLooper()).idle();
        View row = shadowOf(widgets).getViewFor(id).findViewById(R.id.layoutFajr);
        // Colour 0 is fully transparent ARGB: after status 2 the row has no highlight.
        assertEquals(0, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void flutterWidgetsDrawWhatTheHandlerStored() {
        int today = shadowOf(widgets).createWidget(WidgetTodayPrayers.class, R.layout.widget_today_layout);
        int mini = shadowOf(widgets).createWidget(WidgetTodayPrayersMini.class, R.layout.widget_watch_layout);
        // commit() writes synchronously, so the values are stored before the update broadcasts are
        // sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fajr_prayer_name", "Fajr")
                .putString("fajr_prayer_time", "05:12").putString("isha_prayer_time", "19:40").putString("next", "Next")
                .putString("next_prayer_name", "Asr").putString("on", "at").putString("next_prayer_time", "15:30").commit();
        for (String provider : new String[]{"WidgetTodayPrayers", "WidgetTodayPrayersMini"}) {
            // Each provider gets its own update, addressed by class name string.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setClassName("com.galveto.visualqiblah", "com.galveto.visualqiblah." + provider));
        }
        shadowOf(app.getMainLooper()).idle();
        View view = shadowOf(widgets).getViewFor(today);
        assertEquals("05:12", text(view, R.id.tvFajrTime));
        assertEquals("19:40", text(view, R.id.tvIshaTime));
        // The line joins next, next_prayer_name, on and next_prayer_time with single spaces.
        assertEquals("Next Asr at 15:30", text(view, R.id.tvNextPrayerName));
        // The mini layout shows next_prayer_time on its own.
        assertEquals("15:30", text(shadowOf(widgets).getViewFor(mini), R.id.tvNextPrayerTime));
    }
}
