/*
 * Drives the Moon tab and the hilal visibility screen under Robolectric, each test saving a
 * location through PrayerPrefs before the screen is built so the screen computes for that place.
 * The Moon tab is reached through the map tab. A map-tab activity is built, its bottom navigation
 * is switched to the Moon item, and the recorded start intent is replayed into a new MoonActivity.
 * showMoonAt calls the private updateMoonData by reflection to pin the shown moment. Tests that
 * change the default time zone or grant the pro purchase rely on tearDown to restore both.
 */
package com.galveto.visualqiblah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galveto.visualqiblah.billing.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The Moon tab and the hilal screen as the bottom navigation, the FAB and the date picker reach them. */
@RunWith(RobolectricTestRunner.class)
public class MoonScreensTest {
    /**
     * The running application, cast to MiqatApplication so that its shadow can grant permissions
     * and PrayerPrefs can store locations against it.
     */
    private MiqatApplication app;
    /**
     * Read when the test object is built, before any test calls TimeZone.setDefault, so tearDown
     * can restore the host's own zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Each test starts with the static ActivityCounter.count at zero.
        ActivityCounter.count = 0;
        app = (MiqatApplication) RuntimeEnvironment.getApplication();
        // GPS is enabled and fine location granted, so screens take the path with location access.
        // The test that needs a denial revokes it itself with denyPermissions.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Clears a pro grant made by datePickerIsAProFeature so later tests start unpurchased, and
        // undoes the Riyadh zone set by two of the tests.
        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, false);
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Saves a one-element location list. Only latitude and longitude are set, and the provider
     * name is arbitrary.
     */
    private void storeLocation(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        PrayerPrefs.saveLocations(app, Collections.singletonList(l), false);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if root has
     * no view with that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MoonActivity moonTab() {
        return openMoonTab().setup().get();
    }

    /**
     * Returns the controller before any lifecycle call, so a caller can deny permissions before
     * setup, as the denial test does.
     */
    private ActivityController<MoonActivity> openMoonTab() {
        // Declares OpenGL ES 2.0, with the major version in the upper 16 bits of reqGlEsVersion,
        // before the map-tab activity is built.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        QiblahMapNotSupportedActivity map = Robolectric.buildActivity(QiblahMapNotSupportedActivity.class).setup().get();
        // Selecting the item only records an intent under Robolectric. The intent is checked to
        // target MoonActivity and then handed to buildActivity, so the tab receives the same
        // extras the navigation sends.
        map.bottomNavigation.setSelectedItemId(R.id.navigation_moon);
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(MoonActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MoonActivity.class, open);
    }

    /**
     * t holds year, Calendar month (0-based), day, hour and minute in UTC. Fewer than five values
     * throw ArrayIndexOutOfBoundsException. clear() zeroes seconds and milliseconds, so hour 18
     * and minute 21 give exactly 18:21:00.000 UTC. The same calendar is returned so callers can
     * recompute from it.
     */
    private static GregorianCalendar showMoonAt(MoonActivity tab, int... t) throws Exception {
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(t[0], t[1], t[2], t[3], t[4]);
        // The tab's own currentLocation is passed, so the place stays the stored one. A failure
        // inside the method surfaces as InvocationTargetException through the throws clause.
        Method update = MoonActivity.class.getDeclaredMethod("updateMoonData", GregorianCalendar.class, Location.class, boolean.class);
        update.setAccessible(true);
        update.invoke(tab, date, tab.currentLocation, false);
        return date;
    }

    @Test
    public void moonTabShowsThePhaseAndTheDaysMoonEventsForTheGivenDateAndPlace() throws Exception {
        storeLocation(51.48, 0);
        MoonActivity tab = moonTab();

        // The 2024-04-08 new moon (total solar eclipse), 18:21 UT, seen from Greenwich.
        GregorianCalendar date = showMoonAt(tab, 2024, Calendar.APRIL, 8, 18, 21);
        // The phase label is read right after the reflective update, with no looper idling.
        assertEquals("New moon", text(tab.getWindow().getDecorView(), R.id.tvMoonPhase));

        // Recomputes rise, transit and set with the app's own calculators from the same date. The
        // hours are checked loosely, and the three labels must show exactly these times in the
        // same format.
        MoonParams p = new MoonParams();
        p.latitude = 51.48;
        p.setDate(date);
        p.calculate(app, false, false);
        MoonEphemeris e = new MoonEphemeris(p);
        e.calculateRiseSet(p.date, p.timeZone);
        // At new moon the moon rises with the sun, culminates near noon and sets with the sun.
        assertEquals(5, e.moonrise.get(Calendar.HOUR_OF_DAY), 1);
        assertEquals(12, e.transit.get(Calendar.HOUR_OF_DAY), 1);
        assertEquals(19, e.moonset.get(Calendar.HOUR_OF_DAY), 1);
        assertEquals(DateFormatter.formatTime(app, e.moonrise, false, false), text(tab.getWindow().getDecorView(), R.id.tvMoonEventFirst));
        assertEquals(DateFormatter.formatTime(app, e.transit, false, false), text(tab.getWindow().getDecorView(), R.id.tvMoonEventSecond));
        assertEquals(DateFormatter.formatTime(app, e.moonset, false, false), text(tab.getWindow().getDecorView(), R.id.tvMoonEventThird));

        // The FAB and the summary's "See more" link open the hilal screen.
        tab.fab.performClick();
        assertEquals(HilalVisibilityActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        TextView summary = tab.findViewById(R.id.tvFirstCrescentVisibilitySummary);
        Spanned s = (Spanned) summary.getText();
        // Only the first ClickableSpan is clicked. An empty span array throws.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(summary);
        Intent more = shadowOf(tab).getNextStartedActivity();
        assertEquals(HilalVisibilityActivity.class.getName(), more.getComponent().getClassName());
        // The lastKnownAddress extra is required only on the intent sent from the summary link.
        assertTrue(more.hasExtra("lastKnownAddress"));
    }

    /**
     * Built with no intent, so the screen works only from the location saved in PrayerPrefs.
     */
    private HilalVisibilityActivity hilalScreen() {
        return Robolectric.buildActivity(HilalVisibilityActivity.class).setup().get();
    }

    @Test
    public void hilalScreenShowsTheFirstEveningTheCrescentIsVisible() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh")); // the dates read as at Makkah
        // Polar night: no evening can be computed, so the timeline is hidden.
        storeLocation(80, 0);
        HilalVisibilityActivity hilal = hilalScreen();
        // Calls the picker callback directly with a null picker view. Calling it again below after
        // storing another location recomputes without rebuilding the activity.
        hilal.onDateSet(null, 2024, Calendar.DECEMBER, 1);
        View root = hilal.getWindow().getDecorView();
        assertEquals(hilal.getString(R.string.sorry_calculating_hilal_visibility_not_possible_in_your_location),
                text(root, R.id.tvVisibilitySummaryTitle));
        // With no computable evening, the conjunction-day card is hidden along with the timeline.
        assertEquals(View.GONE, root.findViewById(R.id.viewConjunctionDay).getVisibility());

        // Makkah after the new moon of 2024-03-10 09:00 UT: the crescent is not seen that evening
        // (moon ~6 h old), it is on the next (Ramadan 1445 began on 11 March).
        storeLocation(21.4225, 39.8262);
        // The picked day is the day before the conjunction. The summary must name the second
        // evening after it, and the timeline's new-moon row must name the day between.
        hilal.onDateSet(null, 2024, Calendar.MARCH, 9);
        assertTrue(text(root, R.id.tvVisibilitySummaryTitle).contains("11 Mar 2024"));
        TimeLineView newMoon = hilal.findViewById(R.id.timeLineViewConjunctionEvent);
        assertEquals(View.VISIBLE, newMoon.getVisibility());
        assertTrue(text(newMoon, R.id.timeLineRowDate).contains("10 Mar 2024"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.viewConjunctionDay).getVisibility());
        assertEquals("Crescent not visible", text(root.findViewById(R.id.viewTimeLineConjunctionDay), R.id.timeLineRowTitle));
        assertEquals("Crescent visible", text(root.findViewById(R.id.viewTimeLineConjunctionDayPlusOne), R.id.timeLineRowTitle));
        // With the crescent already seen on the day after the conjunction, the third evening's row
        // is expected to stay hidden.
        assertEquals(View.GONE, root.findViewById(R.id.viewTimeLineConjunctionDayPlusTwo).getVisibility());
    }

    @Test
    public void withoutALocationTheHilalScreenSaysSoAndCloses() {
        // No location is stored in this test, so building the screen raises an AlertDialog. Its
        // neutral button is clicked, and idling the main looper runs any posted work before
        // isFinishing is read.
        HilalVisibilityActivity hilal = hilalScreen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hilal.isFinishing());
    }

    @Test
    public void seekBarMovesTheViewingTimeFromSunsetToMoonset() {
        storeLocation(21.4225, 39.8262);
        HilalVisibilityActivity hilal = hilalScreen();
        hilal.onDateSet(null, 2024, Calendar.MARCH, 9);
        View card = hilal.findViewById(R.id.viewConjunctionDayPlusOne);
        SeekBar bar = card.findViewById(R.id.seekBarMoonViewingTime);
        // The best time locks the bar until "use the best time" is unticked.
        assertFalse(bar.isEnabled());
        card.findViewById(R.id.chkUseBestTime).performClick();
        assertTrue(bar.isEnabled());
        assertEquals("Sunset", text(card, R.id.tvFirstBodySetTitle));
        assertEquals("Moonset", text(card, R.id.tvSecondBodySetTitle));

        // At progress 0 the viewing time must equal sunset, and at the maximum it must equal
        // moonset. The viewing time is cut to minutes by minutes() so it matches the set-time
        // text.
        bar.setProgress(0);
        String age = text(card, R.id.tvAge);
        assertTrue(text(card, R.id.tvFirstBodySetTime).endsWith(minutes(text(card, R.id.tvAMoonViewingTime))));
        bar.setProgress(bar.getMax());
        assertTrue(text(card, R.id.tvSecondBodySetTime).endsWith(minutes(text(card, R.id.tvAMoonViewingTime))));
        // The values follow the time: the moon is older at moonset.
        assertFalse(age.equals(text(card, R.id.tvAge)));
    }

    /** "6:41:09 PM" → "6:41 PM". */
    private static String minutes(String time) {
        // Only the first h:mm:ss group loses its seconds. A string without seconds is returned
        // unchanged.
        return time.replaceFirst("(\\d+:\\d\\d):\\d\\d", "$1");
    }

    @Test
    public void datePickerIsAProFeature() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh")); // the dates read as at Makkah
        storeLocation(21.4225, 39.8262);
        HilalVisibilityActivity hilal = hilalScreen();
        hilal.findViewById(R.id.fabChooseDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertNull(hilal.getSupportFragmentManager().findFragmentByTag("datePicker"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(hilal.isPro());

        Billing.setPurchasedForTest(BaseActivity.PRO_SKU, true);
        hilal.findViewById(R.id.fabChooseDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) hilal.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(2024, Calendar.MARCH, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(hilal.getWindow().getDecorView(), R.id.tvVisibilitySummaryTitle).contains("11 Mar 2024"));
    }

    private static double number(View root, int id) {
        // Keeps only digits, minus signs and dots, so "-0.35°" parses as -0.35. Grouping commas
        // are dropped, and a second dot makes parseDouble throw.
        return Double.parseDouble(text(root, id).replaceAll("[^-0-9.]", ""));
    }

    @Test
    public void topocentricSwitchShowsTheObserversAltitudeDistanceAndConjunctionFromTheNextRefresh() {
        storeLocation(51.48, 0);
        MoonActivity tab = moonTab();
        View root = tab.getWindow().getDecorView();
        double geoAltitude = number(root, R.id.tvBottomSheetMoonAltitude);
        String distance = text(root, R.id.tvBottomSheetMoonDistance), conjunction = text(root, R.id.tvBottomSheetConjunction);
        root.findViewById(R.id.switchTopocentric).performClick();
        assertTrue(PrayerPrefs.isTopocentric(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Parallax (under 1.02 deg) lowers the moon for an observer on the surface.
        double lower = geoAltitude - number(root, R.id.tvBottomSheetMoonAltitude);
        assertTrue("lower by " + lower, lower > 0.1 && lower < 1.1);
        assertFalse(distance.equals(text(root, R.id.tvBottomSheetMoonDistance)));
        assertFalse(conjunction.equals(text(root, R.id.tvBottomSheetConjunction)));
    }

    @Test
    public void afterADenialOneDialogAndOnceAllowedTheTabShowsTheMoonEverySecond() throws Exception {
        storeLocation(51.48, 0);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MoonActivity> controller = openMoonTab().setup();
        MoonActivity tab = controller.get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tab).getLastRequestedPermission().requestedPermissions[0]);
        // BaseNavigationTest.denyLocationAndResume delivers the denial and resumes the controller.
        BaseNavigationTest.denyLocationAndResume(controller);
        // allowed later in the system settings
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.restart().start().resume();
        View root = tab.getWindow().getDecorView();
        showMoonAt(tab, 2024, Calendar.APRIL, 8, 18, 21);
        String then = text(root, R.id.tvBottomSheetMoonAge) + text(root, R.id.tvBottomSheetConjunction);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(then.equals(text(root, R.id.tvBottomSheetMoonAge) + text(root, R.id.tvBottomSheetConjunction)));
    }

    @Test
    public void tappingATimelineEveningScrollsItsCardIntoView() {
        storeLocation(21.4225, 39.8262);
        HilalVisibilityActivity hilal = hilalScreen();
        hilal.onDateSet(null, 2024, Calendar.MARCH, 9);
        shadowOf(Looper.getMainLooper()).idle();
        View card = hilal.findViewById(R.id.viewConjunctionDayPlusOne);
        // Assumes the card's grandparent is the ScrollView; the cast fails otherwise.
        ScrollView scroll = (ScrollView) card.getParent().getParent();
        // Before the tap the card starts below the visible height. After the tap the scroll offset
        // must be positive and the card must overlap the window from scrollY to scrollY plus
        // height.
        assertTrue(card.getTop() > scroll.getHeight());
        hilal.findViewById(R.id.viewTimeLineConjunctionDayPlusOne).performClick();
        assertTrue(scroll.getScrollY() > 0);
        assertTrue(card.getTop() < scroll.getScrollY() + scroll.getHeight() && card.getBottom() > scroll.getScrollY());
    }

    @Test
    public void shareLinkOffersTheStoreLinkThroughAChooser() {
        storeLocation(21.4225, 39.8262);
        HilalVisibilityActivity hilal = hilalScreen();
        TextView note = hilal.findViewById(R.id.tvDisclaimer);
        Spanned s = (Spanned) note.getText();
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(note);
        Intent chooser = shadowOf(hilal).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.install_miqat) + ": "
                + app.getString(R.string.app_slogan) + " "));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }
}
