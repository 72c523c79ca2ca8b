/*
 * Robolectric tests for helper classes. They cover how DeviceSupport reads criteria strings,
 * PrayerPrefs' calculation methods and per-prayer settings, AngleFormatter's unit conversion and
 * its geocoding fallback, and how NotificationChannels creates and deletes channels. Every test
 * stores its data through the Robolectric application context.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DeviceSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void criteriaAreAnglesOrIntervals() {
        assertFalse(DeviceSupport.isIntervalCriteria("18.0"));
        assertTrue(DeviceSupport.isIntervalCriteria("90 min"));
        // getCriteriaValue returns the number whether the string is an angle or an interval.
        assertEquals(18.0, DeviceSupport.getCriteriaValue("18.0"), 0);
        assertEquals(90.0, DeviceSupport.getCriteriaValue("90 min"), 0);
        // An interval string counts as Umm al-Qura and an angle string does not.
        assertTrue(DeviceSupport.isUmmAlQura("90 min"));
        assertFalse(DeviceSupport.isUmmAlQura("18.5"));

        // Umm al-Qura: Fajr by angle, Isha by interval, so Isha has no angle.
        PrayerPrefs.setCalculationMethod(ctx, "umm_al_qura");
        assertEquals(18.5, PrayerPrefs.getFajrAngle(ctx), 0);
        assertEquals(0.0, PrayerPrefs.getIshaAngle(ctx), 0);
        // The custom method uses the criteria the user saved.
        PrayerPrefs.setCalculationMethod(ctx, "custom_fajr_isha_criteria");
        PrayerPrefs.saveFajrCriteria(ctx, "16.5");
        PrayerPrefs.saveIshaCriteria(ctx, "75 min");
        // Entry 1 of getCalculationMethods is the saved Isha criteria, kept in its "N min" form.
        assertEquals("75 min", PrayerPrefs.getCalculationMethods(ctx)[1]);
        // Fajr's angle comes from the saved "16.5" string.
        assertEquals(16.5, PrayerPrefs.getFajrAngle(ctx), 0);
    }

    @Test
    public void perTimeSettingsOfOneTimeDoNotShareAKey() {
        // Each setting gets a distinct value, so a shared key would show up as a wrong read. For
        // example, if the reminder offset and the iqama interval shared a key, the offset would
        // read back 1200000.
        PrayerPrefs.setPrayerAdjustment(ctx, "Fajr", -3);
        PrayerPrefs.setReminderOffset(ctx, "Fajr", 900000);
        PrayerPrefs.setNotificationEnabled(ctx, "Fajr", true);
        PrayerPrefs.setPrayerNotify(ctx, "Fajr", true);
        PrayerPrefs.setIqamaInterval(ctx, "Fajr", 1200000);
        PrayerPrefs.setNotifyOnIqama(ctx, "Fajr", true);

        assertEquals(-3, PrayerPrefs.getPrayerAdjustment(ctx, "Fajr"));
        assertEquals(900000, PrayerPrefs.getReminderOffset(ctx, "Fajr"));
        assertTrue(PrayerPrefs.isNotificationEnabled(ctx, "Fajr"));
        assertTrue(PrayerPrefs.getPrayerNotify(ctx, "Fajr"));
        assertEquals(1200000, PrayerPrefs.getIqamaInterval(ctx, "Fajr"));
        assertTrue(PrayerPrefs.isNotifyOnIqama(ctx, "Fajr"));
        // untouched times keep their defaults
        assertEquals(600000, PrayerPrefs.getIqamaInterval(ctx, "Maghrib"));
        assertFalse(PrayerPrefs.isNotificationEnabled(ctx, "Asr"));
        // MiqatApplication's sensor scan is what AdvancedCalculations reads
        AppPreferences.setAmbientTemperaturePresent(ctx, true);
        assertTrue(PrayerPrefs.isAmbientSensorAvailable(ctx));
    }

    @Test
    public void distancesAndHeightsFollowTheUnitsSetting() {
        // With the default units, both conversions return their input.
        assertEquals(100.0, AngleFormatter.convertDistance(ctx, 100), 1e-9);
        assertEquals(10.0, AngleFormatter.convertHeight(ctx, 10), 1e-9);
        PrayerPrefs.setUnits(ctx, "imperial");
        // Imperial scales distance by 0.62137 (km to miles) and height by 3.2808 (m to ft), giving
        // 62.137 and 32.808.
        assertEquals(62.137, AngleFormatter.convertDistance(ctx, 100), 1e-3);
        assertEquals(32.808, AngleFormatter.convertHeight(ctx, 10), 1e-3);
    }

    @Test
    public void geocodingWithoutAServiceDeliversTheCoordinatesOnTheMainThread() throws Exception {
        final LocationInfo[] got = new LocationInfo[1];
        // The callback stores its result in a one-element array, so the lambda writes no local
        // variable.
        AngleFormatter.geocode(21.4225, -39.8262, ctx, info -> got[0] = info);
        // At most 100 rounds of 20 ms; each round idles the main looper, where the result is
        // delivered.
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        // With no geocoding service, the address is the formatted coordinates: a negative
        // longitude appears as its absolute value followed by W.
        assertTrue(got[0].address, got[0].address.startsWith("21.4225° N, 39.8262° W"));
        assertEquals("", got[0].countryCode);
    }

    @Test
    public void aChangedSettingReplacesTheChannel() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        File sound = new File(ctx.getExternalFilesDir(null), "tone.mp3");
        // An empty file is enough; the channel needs an existing path to build its sound uri.
        new FileOutputStream(sound).close();

        String first = NotificationChannels.createChannel(ctx, "Iqama", sound.getPath(), false);
        // The same name with a different vibration flag must produce a second channel id.
        String second = NotificationChannels.createChannel(ctx, "Iqama", sound.getPath(), true);
        NotificationChannels.deleteChannel(ctx, first);
        NotificationChannels.deleteChannel(ctx, "");

        assertNotEquals(first, second);
        assertNull(nm.getNotificationChannel(first));
        NotificationChannel channel = nm.getNotificationChannel(second);
        // The second channel was created with vibration on.
        assertTrue(channel.shouldVibrate());
        // a bare file path is handed to the system as a content uri of the app's FileProvider
        assertEquals("content://com.galveto.visualqiblah.fileprovider/sounds/tone.mp3", channel.getSound().toString());
    }
}
