/*
 * Robolectric tests for the settings screens opened from the prayer screen's navigation drawer.
 * Each test reaches its screen through fromDrawer, which also checks that the drawer starts the
 * expected class, changes controls, then checks the stored values through PrayerPrefs and what
 * later code does with them: a notification's channel, a scheduled alarm, or the prayer screen's
 * adjustment. A fresh instance of the same screen is opened last, so the values must come from
 * storage. The @Before hook lets MediaPlayer resolve any sound source.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galveto.visualqiblah.billing.Billing;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Reads back the notifications posted and the channels they use.
     */
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Robolectric plays no media: every sound source gets an empty media info, so ringtones resolve. */
    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> c) {
        return Robolectric.buildActivity(c).setup();
    }

    /** The prayer screen with location allowed and a fix in Mecca. */
    private PrayersNextActivity prayerScreen() {
        PrayerPrefs.setShowAssistant(ctx, false);
        // The prayer screen is opened with location granted and a GPS fix already stored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.4225);
        fix.setLongitude(39.8262);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return open(PrayersNextActivity.class).get();
    }

    /** Opens the screen through the prayer screen's drawer item. */
    private <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> c) {
        PrayersNextActivity p = prayerScreen();
        // Calls the drawer handler directly with the menu item, with no drawer animation.
        p.onNavigationItemSelected(((NavigationView) p.findViewById(R.id.nav_view)).getMenu().findItem(item));
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        // Built from the started intent, so its action and extras reach the screen.
        return Robolectric.buildActivity(c, next).setup();
    }

    private static String text(Activity a, int row, int id) {
        // Each row is an included layout with the same child ids, so the child is found inside the
        // row.
        return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
    }

    /** Taps the seek bar without moving it: the stored value must stay. */
    private static void tap(Activity a, int row, int id) {
        SeekBar bar = a.findViewById(row).findViewById(id);
        // The listener is called directly; start and stop with no progress change must not change
        // the stored value.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onStopTrackingTouch(bar);
    }

    /** The channel the next notification was posted on. */
    private NotificationChannel postedChannel() {
        // The test takes the first posted notification, so one is expected to have been posted.
        return nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void prayerNotifications_adhanChoiceGivesTheNextPrayerNotificationItsChannel() {
        ActivityController<SettingsPrayerNotificationsActivity> c = fromDrawer(R.id.nav_prayer_notifications, SettingsPrayerNotificationsActivity.class);
        Activity a = c.get();
        ((CheckBox) a.findViewById(R.id.notifyOnFajr).findViewById(R.id.checkNotifyForPrayer)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.remindBeforeIsha).findViewById(R.id.checkNotifyOnBeforePrayer)).setChecked(true);
        a.findViewById(R.id.remindBeforeIsha).findViewById(R.id.tvBeforePrayerPlus).performClick();
        assertTrue(PrayerPrefs.getPrayerNotify(ctx, "Isha"));
        // Offsets are stored in milliseconds: 11 minutes is 660000.
        assertEquals(11 * 60000L, PrayerPrefs.getReminderOffset(ctx, "Isha"));
        a.findViewById(R.id.rbAdhan).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 starts a preview; item 2 then starts another and must release the first player.
        d.getListView().performItemClick(null, 1, 1);
        MediaPlayer first = ReflectionHelpers.getField(a, "mediaPlayer");
        d.getListView().performItemClick(null, 2, 2);
        // Each new preview releases the previous player, and leaving the screen releases the last.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer last = ReflectionHelpers.getField(a, "mediaPlayer");
        // Positive saves the choice; idling runs the work it posts before the screen is torn down.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the screen must release the last preview player.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());

        NotificationChannels.showPrayerNotification(ctx, "Fajr", "It is time for Fajr", android.R.drawable.ic_dialog_info);
        NotificationChannel ch = postedChannel();
        // The notification uses the channel id stored for prayers, and that channel carries the
        // chosen adhan as its sound.
        assertEquals(PrayerPrefs.getChannel(ctx, "prefPrayerNotificationChannel"), ch.getId());
        assertEquals("android.resource://com.galveto.visualqiblah/" + R.raw.adhan_medina, ch.getSound().toString());
        assertTrue(PrayerPrefs.isNotificationEnabled(ctx, "Fajr"));

        // A new instance shows the saved sound name and checkboxes.
        a = open(SettingsPrayerNotificationsActivity.class).get();
        assertEquals("Adhan (Prophet's Mosque, Medina)", ((TextView) a.findViewById(R.id.rbAdhan)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.notifyOnFajr).findViewById(R.id.checkNotifyForPrayer)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.notifyOnZuhr).findViewById(R.id.checkNotifyForPrayer)).isChecked());
    }

    @Test
    public void iqamaNotifications_delayStoredCustomSoundNeedsProAndResetRestoresDefaults() {
        Activity a = fromDrawer(R.id.nav_iqama_notifications, SettingsIqamaNotificationsActivity.class).get();
        // The Juma row shows no iqama checkbox.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.adjustJumaIqama).findViewById(R.id.checkNotifyOnIqama).getVisibility());
        tap(a, R.id.adjustFajrIqama, R.id.seekBarAdjustIqama);
        a.findViewById(R.id.adjustFajrIqama).findViewById(R.id.tvIqamaMinus).performClick();
        // Tapping left 30 minutes untouched; one minus click makes 29, shown as text after
        // reopening.
        assertEquals(29 * 60000L, PrayerPrefs.getIqamaInterval(ctx, "Fajr"));
        ((CompoundButton) a.findViewById(R.id.adjustAsrIqama).findViewById(R.id.checkNotifyOnIqama)).setChecked(true);
        assertTrue(PrayerPrefs.isNotifyOnIqama(ctx, "Asr"));
        // on a Friday the schedule sets the next alarm at Zuhr's iqama, Juma's 19 minutes after it
        a.findViewById(R.id.adjustJumaIqama).findViewById(R.id.tvIqamaMinus).performClick();
        ((CompoundButton) a.findViewById(R.id.adjustZuhrIqama).findViewById(R.id.checkNotifyOnIqama)).setChecked(true);
        GregorianCalendar friday = new GregorianCalendar();
        friday.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        CalendarChecks day = CalendarChecks.create(ctx, friday, 21.4225, 39.8262, 0, 1010, 20);
        day.compute(false);
        // The clone keeps the same Friday, so scheduling a minute after Zuhr looks for the next
        // iqama that day.
        GregorianCalendar afterZuhr = (GregorianCalendar) day.zuhrTime.clone();
        afterZuhr.add(Calendar.MINUTE, 1);
        CalendarChecks.create(ctx, afterZuhr, 21.4225, 39.8262, 0, 1010, 20).schedule(false);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm gives the earliest alarm, which must be Zuhr plus 19 minutes.
        assertEquals(day.zuhrTime.getTimeInMillis() + 19 * 60000L, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

        // A ringtone pick that waits for the read permission is dropped when that is denied.
        String type = PrayerPrefs.getType(ctx, "prefIqamaNotificationType");
        // A pick is marked as waiting for the read permission, then the denial arrives; the stored
        // sound type must not change.
        ReflectionHelpers.setField(a, "ringtoneUriPending", true);
        ReflectionHelpers.setField(a, "pendingRingtoneUri", Settings.System.DEFAULT_RINGTONE_URI);
        a.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(type, PrayerPrefs.getType(ctx, "prefIqamaNotificationType"));

        // With the permission granted, a custom sound reaches the pro check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.rbCustom).performClick();
        // Without pro no chooser starts; the purchase dialog appears, and its positive button does
        // not buy.
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.miqat_pro_desc), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(Billing.isPurchased("visual_qiblah_pro"));
        Billing.setPurchasedForTest("visual_qiblah_pro", true);
        // finally clears the static purchase even when an assertion fails, so it cannot reach
        // later tests.
        try {
            a.findViewById(R.id.rbCustom).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        } finally {
            Billing.setPurchasedForTest("visual_qiblah_pro", false);
        }

        a = open(SettingsIqamaNotificationsActivity.class).get();
        assertEquals("29 minutes after Fajr", text(a, R.id.adjustFajrIqama, R.id.tvAdjustIqama));
        assertTrue(((CheckBox) a.findViewById(R.id.adjustAsrIqama).findViewById(R.id.checkNotifyOnIqama)).isChecked());
        // Reset restores Fajr to 30 and Maghrib to 10 minutes, clears Asr's iqama notice and
        // updates the row text.
        a.findViewById(R.id.btnReset).performClick();
        assertEquals(30 * 60000L, PrayerPrefs.getIqamaInterval(ctx, "Fajr"));
        assertEquals(10 * 60000L, PrayerPrefs.getIqamaInterval(ctx, "Maghrib"));
        assertFalse(PrayerPrefs.isNotifyOnIqama(ctx, "Asr"));
        assertEquals("30 minutes after Fajr", text(a, R.id.adjustFajrIqama, R.id.tvAdjustIqama));
    }

    @Test
    public void naflNotifications_vibrationGivesTheNextTimeNotificationANewChannel() {
        ActivityController<SettingsNaflPrayerNotificationsActivity> c = fromDrawer(R.id.nav_nafl_prayer_notifications, SettingsNaflPrayerNotificationsActivity.class);
        Activity a = c.get();
        ((CheckBox) a.findViewById(R.id.notifyOnQiyam).findViewById(R.id.checkNotifyForPrayer)).setChecked(true);
        ((CompoundButton) a.findViewById(R.id.switchVibrate)).setChecked(true);
        // The screen is closed before posting, so the notification is built only from what was
        // stored.
        c.pause().stop().destroy();

        NotificationChannels.showTimeNotification(ctx, "Qiyam", "It is time for Qiyam", android.R.drawable.ic_dialog_info);
        NotificationChannel ch = postedChannel();
        // The time notification's channel is the stored nafl channel, and it vibrates after the
        // switch.
        assertEquals(PrayerPrefs.getChannel(ctx, "prefNaflPrayerNotificationChannel"), ch.getId());
        assertTrue(ch.shouldVibrate());

        a = open(SettingsNaflPrayerNotificationsActivity.class).get();
        assertTrue(((CheckBox) a.findViewById(R.id.notifyOnQiyam).findViewById(R.id.checkNotifyForPrayer)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.switchVibrate)).isChecked());
    }

    @Test
    public void prayerTimesAdjustment_storedShownOnThePrayerScreenAndReset() {
        Activity a = fromDrawer(R.id.nav_prayer_times_adjustment, SettingsPrayerTimesAdjustmentActivity.class).get();
        // Tapping leaves Fajr at 0; one minus click stores -1 for Isha.
        tap(a, R.id.adjustFajr, R.id.seekBarAdjustPrayer);
        a.findViewById(R.id.adjustIsha).findViewById(R.id.tvPrayerMinus).performClick();
        assertEquals(0, PrayerPrefs.getPrayerAdjustment(ctx, "Fajr"));
        assertEquals(-1, PrayerPrefs.getPrayerAdjustment(ctx, "Isha"));

        // A prayer screen opened afterwards shows -1 beside Isha.
        assertEquals("-1", text(prayerScreen(), R.id.prayerViewIshaLess, R.id.tvPrayerAdjustment));
        a = open(SettingsPrayerTimesAdjustmentActivity.class).get();
        assertEquals("-1 min", text(a, R.id.adjustIsha, R.id.tvAdjustPrayer));
        // Reset sets Isha back to 0 and updates the row to "0 min".
        a.findViewById(R.id.btnReset).performClick();
        assertEquals(0, PrayerPrefs.getPrayerAdjustment(ctx, "Isha"));
        assertEquals("0 min", text(a, R.id.adjustIsha, R.id.tvAdjustPrayer));
    }
}
