/*
 * Robolectric tests that drive the calculation screens (Fajr/Isha criteria, advanced calculations,
 * nearest day, nearest latitude) through their views. Each test then checks two things: what
 * PrayerPrefs stored, and what a fresh CalendarChecks computes from those same preferences. The
 * helpers build today's times for a given latitude and height, store a single location, and pick a
 * latitude where Fajr and Isha are missing. Another helper waits for worker-thread results by
 * idling the main looper between sleeps. The nearest-day and nearest-latitude tests store the
 * location before building the screen, because the screen reads it when it is built.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galveto.visualqiblah.billing.Billing;
import com.galveto.visualqiblah.utils.AngleFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.GregorianCalendar;

/** The calculation screens through their views; the prayer screen's calculation reads what they store. */
@RunWith(RobolectricTestRunner.class)
public class CalculationScreensTest {
    /**
     * Cast to MiqatApplication so the tests can call its accuracy helper; this holds only while
     * Robolectric runs the app's own application class.
     */
    private final MiqatApplication app = (MiqatApplication) RuntimeEnvironment.getApplication();

    /** Today's times as the prayer screen computes them. */
    private CalendarChecks times(double lat, double height) {
        // Longitude 10 matches saveLocation and openPrayers, and the last two arguments stay
        // fixed, so latitude and height are the only inputs that vary between calls.
        CalendarChecks c = CalendarChecks.create(app, new GregorianCalendar(), lat, 10, height, 1010, 20);
        // Fills the time fields the tests read (fajrTime, ishaTime, sunriseTime, maghribTime).
        c.compute(true);
        return c;
    }

    private void saveLocation(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(10);
        // A one-entry list, so the screens built after this call have only this latitude to search
        // from.
        PrayerPrefs.saveLocations(app, Collections.singletonList(l), false);
    }

    /** A latitude where Fajr and Isha are missing today: 80° in the hemisphere that has summer now. */
    private double summerLatitude() {
        MoonParams p = new MoonParams();
        p.calculate(app, false, false);
        // Math.signum keeps only the sign of the declination. For example, +15° gives +80
        // (northern summer) and −20° gives −80.
        return 80 * Math.signum(p.sunDeclination);
    }

    /**
     * The generic return lets the caller's variable type choose the cast, so call sites need no
     * explicit cast.
     */
    private static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Runs the main looper until the screen's worker thread has posted text containing the expected part. */
    private static void awaitText(TextView v, String part) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 s in total. Each round idles the main looper so
        // that text posted by the worker thread is applied to the view.
        for (int i = 0; i < 600 && !v.getText().toString().contains(part); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message is the view's current text, so a failure shows what the screen displayed
        // instead.
        assertTrue(v.getText().toString(), v.getText().toString().contains(part));
    }

    @Test
    public void prayerScreenOpensTheCalculationScreens() {
        // The assistant is switched off before the screen is built, as openPrayers also does.
        PrayerPrefs.setShowAssistant(app, false);
        PrayersNextActivity prayers = Robolectric.buildActivity(PrayersNextActivity.class).setup().get();
        view(prayers, R.id.fab).performClick();
        assertEquals(AdvancedCalculationsActivity.class.getName(),
                shadowOf(prayers).getNextStartedActivity().getComponent().getClassName());
        Menu drawer = ((NavigationView) view(prayers, R.id.nav_view)).getMenu();
        // items and screens are parallel arrays: the drawer item at index i must start the screen
        // at index i.
        int[] items = {R.id.nav_fajr_isha_criteria, R.id.nav_nearest_day, R.id.nav_nearest_latitude};
        Class<?>[] screens = {FajrIshaCriteriaActivity.class, NearestDayActivity.class, NearestLatitudeActivity.class};
        for (int i = 0; i < 3; i++) {
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(prayers).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void criteriaScreenChecksRangesAndItsIntervalMovesIsha() {
        FajrIshaCriteriaActivity screen = Robolectric.buildActivity(FajrIshaCriteriaActivity.class).setup().get();
        EditText fajr = view(screen, R.id.inputFajrCriteria), isha = view(screen, R.id.inputIshaCriteria);
        // The Fajr field starts with the default angle, formatted with one decimal.
        assertEquals("18.0", fajr.getText().toString());

        // A lone decimal point counts as empty: typing it is fine and OK marks the field.
        fajr.setText(".");
        view(screen, R.id.btnOK).performClick();
        // An entry with no number gets the field's prompt text as its error, not a range error.
        assertEquals(app.getString(R.string.custom_fajr_criteria), fajr.getError().toString());

        fajr.setText("21");
        view(screen, R.id.btnOK).performClick();
        // 21 lies outside the accepted angle range; the screen stays open and nothing is saved.
        assertEquals(app.getString(R.string.custom_criteria_angle_range_error), fajr.getError().toString());
        assertFalse(screen.isFinishing());

        fajr.setText("18");
        ((RadioButton) view(screen, R.id.rbIshaInterval)).setChecked(true);
        isha.setText("59");
        view(screen, R.id.btnOK).performClick();
        // 59 minutes is rejected as an interval. The stored Isha criteria is still the angle
        // "17.0", so a rejected entry writes nothing.
        assertEquals(app.getString(R.string.custom_criteria_interval_range_error), isha.getError().toString());
        assertEquals("17.0", PrayerPrefs.getFajrIshaCriteria(app)[1]);

        isha.setText("90");
        view(screen, R.id.btnOK).performClick();
        assertTrue(screen.isFinishing());
        // An accepted interval is stored as "N min", the form DeviceSupport.isIntervalCriteria
        // recognises.
        assertEquals("90 min", PrayerPrefs.getFajrIshaCriteria(app)[1]);
        CalendarChecks c = times(21.4, 0);
        // 90 min × 60000 = 5,400,000 ms between Maghrib and Isha at 21.4°, where both times exist.
        assertEquals(90 * 60000L, c.ishaTime.getTimeInMillis() - c.maghribTime.getTimeInMillis());
    }

    @Test
    public void advancedScreenStoresSourcesAndKeepsManualBehindPro() {
        // Baseline sunrise at 1000 m, taken before the switch below lets height affect rise and
        // set.
        long plain = times(21.4, 1000).sunriseTime.getTimeInMillis();
        AdvancedCalculationsActivity screen = Robolectric.buildActivity(AdvancedCalculationsActivity.class).setup().get();
        ((CompoundButton) view(screen, R.id.switchAdvancedCalculationsAffectRiseSet)).setChecked(true);
        // From a hill 1000 m high the sun rises earlier (about 4 min) once height affects rise and set.
        assertTrue(plain - times(21.4, 1000).sunriseTime.getTimeInMillis() > 3 * 60000L);

        view(screen, R.id.rbHeightGPS).performClick();
        assertEquals("gps_height", PrayerPrefs.getHeightMode(app));
        // With GPS height chosen, the ambient temperature option is disabled on this device.
        assertFalse(view(screen, R.id.rbTemperatureAmbient).isEnabled());

        view(screen, R.id.rbHeightManual).performClick();
        // Choosing manual height without pro shows a prompt instead of the entry dialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gps_height", PrayerPrefs.getHeightMode(app));
        // Cancelling the prompt leaves the stored mode at gps_height and checks the GPS radio
        // again.
        assertTrue(((RadioButton) view(screen, R.id.rbHeightGPS)).isChecked());

        // Once pro, the manual height entered reaches the prayer screen's times.
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, true);
        // A lone decimal point stores the empty entry's 0 m; a comma reads as the decimal point.
        enterManualHeight(screen, ".");
        assertEquals(0.0, PrayerPrefs.getHeight(app), 0);
        enterManualHeight(screen, "1000,5");
        assertEquals(1000.5, PrayerPrefs.getHeight(app), 0);
        enterManualHeight(screen, "1000");
        assertEquals("manual_height", PrayerPrefs.getHeightMode(app));
        // openPrayers gives a GPS fix at 500 m. A sunrise matching the 1000 m computation
        // therefore shows that the manual height, not the fix's altitude, reaches the prayer
        // screen.
        assertEquals(DateFormatter.formatTime(app, times(21.4, 1000).sunriseTime, false, false),
                ((TextView) openPrayers().findViewById(R.id.prayerViewSunriseLess).findViewById(R.id.tvPrayerTime)).getText().toString());
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, false);
    }

    /** Manual height, then the text into the entry dialog and OK. */
    private static void enterManualHeight(Activity screen, String text) {
        view(screen, R.id.rbHeightManual).performClick();
        // The latest dialog is the height entry, which appears only because pro is set.
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) entry.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0)).setText(text);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the OK button has run before the stored height
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The prayer screen opened at 21.4° N, 10° E. */
    private PrayersNextActivity openPrayers() {
        ActivityCounter.count = 0;
        PrayerPrefs.setShowAssistant(app, false);
        // The fine-location grant, the enabled provider and the last known fix are all set before
        // the activity is built, so the screen finds the fix during setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.4);
        fix.setLongitude(10);
        fix.setAltitude(500);
        // Location's time defaults to 0, so the fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return Robolectric.buildActivity(PrayersNextActivity.class).setup().get();
    }

    @Test
    public void prayerScreenReadsTheGpsBatteryAndBarometerSources() {
        PrayerPrefs.setHeightMode(app, "gps_height");
        PrayerPrefs.setTemperatureMode(app, "battery_temperature");
        PrayerPrefs.setPressureMode(app, "barometer_pressure");
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 350 is the 35.0 °C expected
        // below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 350));
        // Sets 950 mbar as the barometer reading that the prayer screen shows.
        app.getAccuracyHelper().updatePressure(950, 950);
        PrayersNextActivity prayers = openPrayers();
        // 500 m is the altitude of the GPS fix set in openPrayers.
        assertEquals(AngleFormatter.formatValue(500.0) + " " + app.getString(R.string.meter),
                ((TextView) view(prayers, R.id.tvHeight)).getText().toString());
        assertEquals(AngleFormatter.formatValue(35.0) + app.getString(R.string.celsius),
                ((TextView) view(prayers, R.id.tvTemperature)).getText().toString());
        assertEquals(AngleFormatter.formatValue(950.0) + " " + app.getString(R.string.millibar),
                ((TextView) view(prayers, R.id.tvPressure)).getText().toString());
    }

    @Test
    public void nearestDayFillsFajrAndIshaOrSaysItIsNotPossible() throws InterruptedException {
        double lat = summerLatitude();
        saveLocation(lat);
        // Precondition: at the summer latitude, today's Fajr is missing before any high-latitude
        // rule is set.
        assertFalse(CalendarChecks.isValidTime(times(lat, 0).fajrTime));
        NearestDayActivity screen = Robolectric.buildActivity(NearestDayActivity.class).setup().get();
        TextView results = view(screen, R.id.tvResults);
        view(screen, R.id.fabFindNearestDay).performClick();
        // Off at once, so a second tap can't start a second search on the same parameters.
        assertFalse(view(screen, R.id.fabFindNearestDay).isEnabled());
        // Formatting the result string with an empty argument leaves its fixed part, which any
        // result contains.
        awaitText(results, app.getString(R.string.nearest_day_results, ""));
        view(screen, R.id.fabSetNearestDay).performClick();
        assertTrue(screen.isFinishing());
        CalendarChecks c = times(lat, 0);
        // After Set, both times exist, and fajrNaturality is false for the filled-in Fajr.
        assertTrue(CalendarChecks.isValidTime(c.fajrTime) && CalendarChecks.isValidTime(c.ishaTime));
        assertFalse(c.fajrNaturality);

        // Find again, then Back without Set: the stored rule and the prayer screen's times stay.
        screen = Robolectric.buildActivity(NearestDayActivity.class).setup().get();
        view(screen, R.id.fabFindNearestDay).performClick();
        awaitText(view(screen, R.id.tvResults), app.getString(R.string.nearest_day_results, ""));
        screen.onBackPressed();
        assertEquals("nearest_day", PrayerPrefs.getHighLatitudeMethod(app));
        // Comparing with the times computed after Set shows that leaving the second search with
        // Back changed nothing.
        assertEquals(c.fajrTime, times(lat, 0).fajrTime);

        // Near the pole no day of the year has all six times; a second search works too.
        saveLocation(89.5);
        screen = Robolectric.buildActivity(NearestDayActivity.class).setup().get();
        results = view(screen, R.id.tvResults);
        for (int i = 0; i < 2; i++) {
            // The text is cleared on each round, so awaitText passes only on the not-possible
            // message from this search.
            results.setText("");
            view(screen, R.id.fabFindNearestDay).performClick();
            awaitText(results, app.getString(R.string.nearest_day_not_possible));
        }
    }

    @Test
    public void nearestLatitudeFillsAHighLatitudeNight() throws InterruptedException {
        double lat = summerLatitude();
        saveLocation(lat);
        NearestLatitudeActivity screen = Robolectric.buildActivity(NearestLatitudeActivity.class).setup().get();
        TextView results = view(screen, R.id.tvResults);
        view(screen, R.id.fabFindNearestLatitude).performClick();
        awaitText(results, app.getString(R.string.nearest_latitude_result, ""));
        // The replace-missing option is the one checked when a result arrives.
        assertTrue(((RadioButton) view(screen, R.id.rbNearestLatitudeOptionReplaceMissing)).isChecked());
        view(screen, R.id.fabSetNearestLatitude).performClick();
        assertEquals("nearest_latitude", PrayerPrefs.getHighLatitudeMethod(app));
        double found = Math.abs(PrayerPrefs.getNearestLatitude(app));
        // The stored latitude is kept with its sign; its absolute value must lie strictly between
        // 30° and 80°.
        assertTrue(found > 30 && found < 80);
        CalendarChecks c = times(lat, 0);
        assertTrue(CalendarChecks.isValidTime(c.fajrTime) && CalendarChecks.isValidTime(c.ishaTime));
        // ishaNaturality is false, so Isha is the filled-in time at this latitude.
        assertFalse(c.ishaNaturality);
        // A southern result is a previous result too when the screen reopens.
        PrayerPrefs.setNearestLatitude(app, -found);
        screen = Robolectric.buildActivity(NearestLatitudeActivity.class).setup().get();
        assertEquals(app.getString(R.string.nearest_latitude_last_found, AngleFormatter.formatAngle(app, -found)),
                ((TextView) view(screen, R.id.tvResults)).getText().toString());
        view(screen, R.id.fabFindNearestLatitude).performClick();
        awaitText(view(screen, R.id.tvResults), app.getString(R.string.nearest_latitude_result, ""));
        screen.onBackPressed();
        // Back after a new search keeps the stored method, as in the nearest-day test.
        assertEquals("nearest_latitude", PrayerPrefs.getHighLatitudeMethod(app));

        PrayerPrefs.setCalculationMethod(app, "umm_al_qura");
        screen = Robolectric.buildActivity(NearestLatitudeActivity.class).setup().get();
        view(screen, R.id.fabFindNearestLatitude).performClick();
        // With Umm al-Qura, the refusal is shown right after the click, with no wait, so no worker
        // search runs.
        assertEquals(app.getString(R.string.high_latitude_umm_alqura_not_compatible),
                ((TextView) view(screen, R.id.tvResults)).getText().toString());
    }
}
