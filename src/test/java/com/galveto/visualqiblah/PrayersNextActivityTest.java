/*
 * Tests the prayer-times screen reached from OnboardingActivity. start grants location, enables
 * GPS with a fix stamped now, follows onboarding's start intent and builds PrayersNextActivity
 * from it. Expected times come from CalendarChecks run on the same coordinates, so the screen is
 * compared against the calculator rather than against fixed clock times. Most tests turn the
 * assistant off first; firstLaunchOpensTheAssistantAndFinishEndsIt leaves it on so the screen
 * opens AssistantActivity.
 */
package com.galveto.visualqiblah;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveto.visualqiblah.utils.CountryLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PrayersNextActivityTest {
    /**
     * Read from Robolectric's environment when the test object is constructed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher with a fix at lat/lon, followed to the screen it opens. */
    private ActivityController<PrayersNextActivity> start(double lat, double lon) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Intent next = shadowOf(Robolectric.setupActivity(OnboardingActivity.class)).getNextStartedActivity();
        assertEquals(PrayersNextActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PrayersNextActivity.class, next).setup();
    }

    /**
     * Each prayer card reuses the tvPrayerTime id, so the card is found first and the id looked up
     * inside it.
     */
    private static String text(View parent, int card, int id) {
        return ((TextView) parent.findViewById(card).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheSixTimesOfTheFix() {
        PrayerPrefs.setShowAssistant(app, false);
        PrayersNextActivity screen = start(21.4225, 39.8262).get();
        // Same coordinates as the fix, computed for the current moment in the default zone. The
        // remaining arguments are passed as they stand.
        CalendarChecks day = CalendarChecks.create(app, new GregorianCalendar(), 21.4225, 39.8262, 0, 1010, 20);
        day.compute(false);
        View root = screen.getWindow().getDecorView();
        // cards and times are index-aligned, Fajr through Isha, so card i must show time i
        // formatted as the screen formats it.
        int[] cards = {R.id.prayerViewFajrLess, R.id.prayerViewSunriseLess, R.id.prayerViewZuhrLess,
                R.id.prayerViewAsrLess, R.id.prayerViewMaghribLess, R.id.prayerViewIshaLess};
        GregorianCalendar[] times = {day.fajrTime, day.sunriseTime, day.zuhrTime, day.asrTime, day.maghribTime, day.ishaTime};
        for (int i = 0; i < 6; i++) {
            assertEquals(DateFormatter.formatTime(app, times[i], false, false).toString(),
                    text(root, cards[i], R.id.tvPrayerTime));
        }
        assertTrue(((TextView) screen.findViewById(R.id.tvNextPrayerNameTime)).getText().toString()
                .contains(day.nextPrayerName));
    }

    @Test
    public void theCountdownEndMovesToTheNextPrayer() throws InterruptedException {
        PrayerPrefs.setShowAssistant(app, false);
        // a longitude whose Zuhr comes 8 s from now (noon moves 4 min per degree)
        long zuhr = System.currentTimeMillis() + 8000;
        double lon = 0;
        CalendarChecks day = null;
        for (int i = 0; i < 3; i++) {
            day = CalendarChecks.create(app, new GregorianCalendar(), 0, lon, 0, 1010, 20);
            day.compute(false);
            lon += (day.zuhrTime.getTimeInMillis() - zuhr) / 240000.0;
        }
        PrayersNextActivity screen = start(0, lon).get();
        TextView next = screen.findViewById(R.id.tvNextPrayerNameTime);
        assertTrue(next.getText().toString().contains(day.zuhrName));
        // A real sleep to half a second past Zuhr, because the screen reads the system clock.
        // Idling the looper for 10 s then runs the countdown's scheduled work, so the label moves
        // on to Asr.
        Thread.sleep(Math.max(0, zuhr - System.currentTimeMillis() + 500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(next.getText().toString().contains(app.getString(R.string.asr)));
    }

    @Test
    public void firstLaunchOpensTheAssistantAndFinishEndsIt() {
        // The assistant flag is left at its default here, so the screen's next started activity is
        // the assistant.
        PrayersNextActivity screen = start(21.4225, 39.8262).get();
        Intent intro = shadowOf(screen).getNextStartedActivity();
        assertEquals(AssistantActivity.class.getName(), intro.getComponent().getClassName());
        AssistantActivity assistant = Robolectric.buildActivity(AssistantActivity.class, intro).setup().get();
        ((ViewPager) assistant.findViewById(R.id.container)).setCurrentItem(9);
        assertEquals(R.drawable.indicator_selected,
                shadowOf(assistant.findViewById(R.id.intro_indicator_9).getBackground()).getCreatedFromResId());
        assistant.findViewById(R.id.intro_btn_finish).performClick();
        assertTrue(assistant.isFinishing());
        assertFalse(PrayerPrefs.isShowAssistant(app));
    }

    @Test
    public void aDrawerItemOpensItsScreen() {
        PrayerPrefs.setShowAssistant(app, false);
        PrayersNextActivity screen = start(21.4225, 39.8262).get();
        // items and screens are index-aligned. performIdentifierAction with flags 0 acts as a tap,
        // and each resulting intent is popped before the next item.
        int[] items = {R.id.nav_help, R.id.nav_device_check, R.id.nav_sensors_info, R.id.nav_about};
        Class<?>[] screens = {HelpActivity.class, DeviceCheckActivity.class, SensorsInfoActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aDenialShowsOneRationaleAndALaterGrantStillBringsTheTimes() {
        PrayerPrefs.setShowAssistant(app, false);
        Intent next = shadowOf(Robolectric.setupActivity(OnboardingActivity.class)).getNextStartedActivity();
        ActivityController<PrayersNextActivity> controller = Robolectric.buildActivity(PrayersNextActivity.class, next).setup();
        PrayersNextActivity screen = controller.get();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        BaseNavigationTest.denyLocationAndResume(controller);
        DialogFragment rationale = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.permission_rationale_location),
                ((TextView) rationale.getDialog().findViewById(android.R.id.message)).getText().toString());
        // allowed later in the system settings, with no fix yet: one "not available" message after 15 s
        controller.pause().stop();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.restart().start().resume();
        ViewGroup coordinator = screen.findViewById(R.id.coordinator);
        // Child count taken before the wait, to show afterwards that no snackbar was added to the
        // coordinator.
        int children = coordinator.getChildCount();
        // 16 s covers the 15 s wait, and exactly one toast must have been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.location_not_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(children, coordinator.getChildCount()); // and no snackbar
        // a fix that arrives later fills the times
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.4225);
        fix.setLongitude(39.8262);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to registered listeners. After idling, the Fajr card
        // must no longer show the "--" placeholder.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(screen.getWindow().getDecorView(), R.id.prayerViewFajrLess, R.id.tvPrayerTime).contains("--"));
    }

    /**
     * Dialogs are indexed in the order they were shown since the test began.
     */
    private static String message(int i) {
        return ((TextView) ShadowDialog.getShownDialogs().get(i).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void warningsAndTheCountryPreset() {
        PrayerPrefs.setShowAssistant(app, false);
        PrayerPrefs.setCalculationMethod(app, "custom_fajr_isha_criteria");
        // Dialog 0 is the time-zone warning, and dialog 1 is the missing Fajr or Isha warning from
        // this criterion.
        PrayerPrefs.saveFajrCriteria(app, "89.0"); // the sun never sinks that far: no Fajr anywhere
        PrayersNextActivity screen = start(21.4225, 39.8262).get();
        // The host's clock isn't set automatically (AUTO_TIME 0).
        assertEquals(app.getString(R.string.time_zone_not_automatic_warning), message(0));
        assertEquals(app.getString(R.string.fajr_isha_missing_use_high_latitude), message(1));

        // A location in PK raises a third dialog naming the country. Its positive button applies
        // that country's preset, the karachi method with hanafi Asr.
        screen.onLocationUpdated(new LocationInfo(24.86, 67.0, "Karachi", "PK"));
        assertTrue(message(2).contains(CountryLookup.getCountryName("PK")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("karachi", PrayerPrefs.getCalculationMethod(app));
        assertEquals("hanafi", PrayerPrefs.getAsrMethod(app));
    }
}
