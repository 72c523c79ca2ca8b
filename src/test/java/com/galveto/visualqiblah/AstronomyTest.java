/*
 * Compares the app's prayer times, moon data, crescent visibility, qiblah and country presets
 * against independently computed instants, each within a tolerance in minutes. local() places a
 * UTC instant in a time zone. near() checks that a time exists and lies close enough to the
 * expected instant. place() builds MoonParams for a spot and calculates it. A preference set
 * inside a test changes every later calculate or compute call in that test, so several tests
 * recompute one object under other rules.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.*;

/**
 * Expected instants were worked out apart from this code: sun and moon altitude searches of the
 * astronomy-engine library (VSOP87/ELP based) with the standard rules (depression angle, Asr shadow,
 * −0.8334° rise and set, Meeus' moon h0), Yallop's q from its geocentric positions, published phase
 * times, Meeus' example 47.a, and great-circle formulas for the qiblah.
 */
@RunWith(RobolectricTestRunner.class)
public class AstronomyTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The calendar holds exactly the given instant; only its field values follow the zone.
     */
    private static GregorianCalendar local(String zone, String utc) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(zone));
        c.setTimeInMillis(Instant.parse(utc).toEpochMilli());
        return c;
    }

    private static void near(String utc, GregorianCalendar actual, double minutes) {
        // Checked first, so an absent time fails as "missing" instead of as a meaningless
        // difference.
        assertTrue(utc + " missing", CalendarChecks.isValidTime(actual));
        // Signed difference in minutes: a result 30 s late gives 0.5 and passes a tolerance of 1.
        double diff = (actual.getTimeInMillis() - Instant.parse(utc).toEpochMilli()) / 60000.0;
        assertEquals(utc + " vs " + actual.toInstant(), 0, diff, minutes);
    }

    private MoonParams place(double lat, double lon, String zone, String utc) {
        MoonParams p = new MoonParams();
        p.latitude = lat;
        p.longitude = lon;
        // Coordinates are set before the date and before calculate, which reads them.
        p.setDate(local(zone, utc));
        p.calculate(ctx, true, false);
        return p;
    }

    @Test
    public void midLatitudeAngleCriteriaAndBothAsrSchools() {
        MoonParams p = place(51.5074, -0.1278, "Europe/London", "2025-01-15T12:00:00Z");
        near("2025-01-15T05:59:01Z", p.fajr, 1);
        near("2025-01-15T07:59:15Z", p.sunrise, 1);
        near("2025-01-15T12:10:00Z", p.zuhr, 0.5);
        near("2025-01-15T14:01:35Z", p.asr, 1);
        near("2025-01-15T16:21:09Z", p.maghrib, 1);
        near("2025-01-15T18:14:53Z", p.isha, 1);
        assertTrue(CalendarChecks.hasRegularTimes(p));
        // The Hanafi school moves Asr about 32 minutes later at this place and day.
        PrayerPrefs.setAsrMethod(ctx, "hanafi");
        p.calculate(ctx, true, false);
        near("2025-01-15T14:33:52Z", p.asr, 1);
    }

    @Test
    public void intervalCriterionOfUmmAlQura() {
        PrayerPrefs.setCalculationMethod(ctx, "umm_al_qura");
        MoonParams p = place(21.4225, 39.8262, "Asia/Riyadh", "2025-01-15T09:00:00Z");
        // Under this method Isha is a fixed interval after Maghrib: the expected Maghrib and Isha
        // are exactly 90 minutes apart.
        near("2025-01-15T02:40:38Z", p.fajr, 1);
        near("2025-01-15T14:59:26Z", p.maghrib, 1);
        near("2025-01-15T16:29:26Z", p.isha, 1);
    }

    @Test
    public void highLatitudeSummerAndEachRule() {
        String oslo = "Europe/Oslo", now = "2025-06-21T10:00:00Z";
        MoonParams p = place(59.9139, 10.7522, oslo, now);
        // At this latitude in midsummer the sun never sinks far enough for Fajr and Isha, while
        // sunrise, Zuhr and Maghrib still occur.
        assertFalse(CalendarChecks.isFajrValid(p) || CalendarChecks.isIshaValid(p) || CalendarChecks.hasValidTimes(p));
        near("2025-06-21T01:53:46Z", p.sunrise, 1);
        near("2025-06-21T11:18:51Z", p.zuhr, 0.5);
        near("2025-06-21T20:43:53Z", p.maghrib, 1);
        assertTrue(CalendarChecks.isZuhrValid(p));

        PrayerPrefs.setHighLatitudeMethod(ctx, "nearest_day");
        PrayerPrefs.setNearestDayDate(ctx, 1);
        // Both values are milliseconds after local midnight: 2 × 3,600,000 is 2 h and 47 ×
        // 1,800,000 is 23.5 h, that is 02:00 and 23:30 in Oslo summer time (UTC+2), the 00:00 and
        // 21:30 UTC expected below.
        PrayerPrefs.setNearestDayFajr(ctx, 2 * 3600000L);
        PrayerPrefs.setNearestDayIsha(ctx, 47 * 1800000L);
        CalendarChecks c = CalendarChecks.create(ctx, local(oslo, now), 59.9139, 10.7522, 0, 1010, 10);
        c.compute(true);
        // Tolerance 0: a substituted time must match to the millisecond.
        near("2025-06-21T00:00:00Z", c.fajrTime, 0);
        near("2025-06-21T21:30:00Z", c.ishaTime, 0);
        // Substituted times are flagged as not natural; sunrise and Maghrib, which really occur,
        // stay natural.
        assertFalse(c.fajrNaturality || c.ishaNaturality);
        assertTrue(c.sunriseNaturality && c.maghribNaturality);

        PrayerPrefs.setHighLatitudeMethod(ctx, "nearest_latitude");
        PrayerPrefs.setNearestLatitude(ctx, 48.0);
        // Columns: option, Fajr, Isha, sunrise. Only ReplaceAll moves sunrise away from the real
        // one; the other options keep it.
        String[][] expected = {
                {"prefNearestLatitudeOptionReplaceMissing", "2025-06-20T23:58:47Z", "2025-06-21T22:11:58Z", "2025-06-21T01:53:46Z"},
                {"prefNearestLatitudeOptionReplaceAll", "2025-06-20T23:58:47Z", "2025-06-21T22:11:58Z", "2025-06-21T03:17:25Z"},
                {"prefNearestLatitudeOptionAddSubstract", "2025-06-20T22:35:08Z", "2025-06-21T23:35:35Z", "2025-06-21T01:53:46Z"},
                {"prefNearestLatitudeOptionApplyNightPortions", "2025-06-20T23:44:46Z", "2025-06-21T22:35:24Z", "2025-06-21T01:53:46Z"}};
        for (String[] e : expected) {
            PrayerPrefs.setNearestLatitudeOption(ctx, e[0]);
            // The same MoonParams is recalculated under each option without being rebuilt.
            p.calculate(ctx, true, false);
            near(e[1], p.fajr, 1);
            near(e[2], p.isha, 1);
            near(e[3], p.sunrise, 1);
        }
    }

    @Test
    public void statesAtAMomentWithAdjustments() {
        PrayerPrefs.setPrayerAdjustment(ctx, "Asr", 5);
        CalendarChecks c = CalendarChecks.create(ctx, local("Europe/London", "2025-01-15T13:00:00Z"),
                51.5074, -0.1278, 0, 1010, 10);
        c.compute(false);
        // The +5 adjustment gives the plain Asr of this place and day plus five minutes.
        near("2025-01-15T14:06:35Z", c.asrTime, 1);
        // Order: Fajr, sunrise, Zuhr, Asr, Maghrib, Isha. At this moment Fajr and sunrise are past
        // (−1), Zuhr is current (0), Asr is next (1), and Maghrib and Isha are later (2).
        assertArrayEquals(new int[]{-1, -1, 0, 1, 2, 2},
                new int[]{c.fajrStatus, c.sunriseStatus, c.zuhrStatus, c.asrStatus, c.maghribStatus, c.ishaStatus});
        assertEquals("Asr", c.nextPrayerKey);
        assertEquals(ctx.getString(R.string.asr), c.nextPrayerName);
        assertEquals(ctx.getString(R.string.zuhr), c.zuhrName);
        // 50 of the 116.6 minutes from Zuhr to the adjusted Asr.
        assertEquals(42, c.progress, 1);
        // The rest of that interval: 116.6 − 50 = 66.6 minutes.
        assertEquals(66.6, c.remainingMillis / 60000.0, 1);
        assertTrue(c.fajrNaturality && c.ishaNaturality);
        // With true the adjustment is left out, and Asr falls back to the unadjusted time.
        c.compute(true);
        near("2025-01-15T14:01:35Z", c.asrTime, 1);
        assertTrue(c.midnightTime.after(c.ishaTime) && c.qiyamTime.after(c.midnightTime));
    }

    @Test
    public void moonPositionNewMoonAndPhases() {
        MoonParams p = place(0, 0, "UTC", "1992-04-11T23:59:01Z");
        MoonEphemeris m = new MoonEphemeris(p);
        m.calculate();
        // Meeus, example 47.a: 368409.7 km at 1992 April 12, 0h TD.
        assertEquals(368409.7, m.geoDistance, 5);

        p = place(51.5074, -0.1278, "Europe/London", "2024-04-10T12:00:00Z");
        m = new MoonEphemeris(p);
        m.calculate();
        // The phase search is called after calculate, as in every test here that uses it.
        m.calculatePhases();
        near("2024-04-08T18:21:25Z", m.previousNewMoon, 1);
        near("2024-04-15T19:13:46Z", m.firstQuarter, 1);
        near("2024-04-23T23:49:38Z", m.fullMoon, 1);
        near("2024-05-01T11:27:50Z", m.thirdQuarter, 1);
        near("2024-05-08T03:22:29Z", m.nextNewMoon, 1);
        // The topocentric conjunction only has to fall within two hours of the geocentric new
        // moon.
        near("2024-04-08T18:21:25Z", m.topoConjunction, 120);
        // The previous new moon lies 41 h 38 min before the chosen instant, which splits as 1 day
        // and 17 hours.
        assertEquals(1, m.ageDays);
        assertEquals(17, m.ageHours);
        assertTrue(m.phaseAngle > 0 && m.phaseAngle < 30 && m.illumination < 0.05);
    }

    @Test
    public void moonriseTransitMoonset() {
        MoonParams p = place(51.5074, -0.1278, "Europe/London", "2024-04-15T11:00:00Z");
        MoonEphemeris m = new MoonEphemeris(p);
        // Rise, transit and set are searched on the local day of p.date; on this day the moonset
        // comes before the moonrise.
        m.calculateRiseSet(p.date, p.timeZone);
        near("2024-04-15T09:21:32Z", m.moonrise, 2);
        near("2024-04-15T18:18:30Z", m.transit, 2);
        near("2024-04-15T02:27:28Z", m.moonset, 2);
    }

    @Test
    public void yallopCategoriesOverThreeEvenings() {
        MoonParams p = place(34.05, -118.24, "America/Los_Angeles", "2024-03-12T20:00:00Z");
        MoonEphemeris m = new MoonEphemeris(p);
        m.calculate();
        // The conjunction search runs before the AstroResults, which take previousNewMoon as their
        // start.
        m.findConjunctions(p.julianDay, p.timeZone);
        near("2024-03-10T09:00:58Z", m.previousNewMoon, 1);
        AstroResult[] r = new AstroResult[3];
        // One result per evening, for i = 0, 1, 2.
        for (int i = 0; i < 3; i++) r[i] = new AstroResult(ctx, p, m.previousNewMoon, i);
        near("2024-03-11T01:57:16Z", r[0].sunset, 1);
        near("2024-03-11T02:41:02Z", r[0].moonset, 1.5);
        // Best time is sunset plus four ninths of the lag: 43 min 46 s of lag gives 19 min 27 s
        // after sunset.
        near("2024-03-11T02:16:43Z", r[0].bestTime, 1);
        assertEquals(-0.036, r[0].qValue, 0.01);
        assertEquals(ctx.getString(R.string.yallop_c), r[0].description);
        // Moon age in hours at the best time: 17 h 15 min 45 s after the conjunction, which is
        // 17.26 h.
        assertEquals(17.26, r[0].age, 0.05);
        assertFalse(r[0].visible);
        assertEquals(2.064, r[1].qValue, 0.02);
        assertEquals(ctx.getString(R.string.yallop_a), r[1].description);
        assertTrue(AstroResult.isCalculable(r[0], r[1], r[2]));
        // assertSame: the first visible evening is returned as r[1]'s own bestTime object.
        assertSame(r[1].bestTime, AstroResult.getFirstVisibilityDate(r[0], r[1], r[2]));

        // Mecca, 8 April 2024: the moon is born after sunset and sets before the sun.
        p = place(21.4225, 39.8262, "Asia/Riyadh", "2024-04-08T10:00:00Z");
        AstroResult d0 = new AstroResult(ctx, p, local("Asia/Riyadh", "2024-04-08T18:21:25Z"), 0);
        // A negative lag in minutes means the moon sets about 11.7 minutes before the sun, so no
        // category applies.
        assertEquals(-11.7, d0.lag, 1);
        assertEquals(ctx.getString(R.string.yallop_none), d0.description);
        assertFalse(AstroResult.isCalculable(d0, d0, d0));
    }

    @Test
    public void qiblahFromLondon() {
        Location london = new Location("test");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        SunMoonInfo info = new SunMoonInfo();
        info.update(ctx, london);
        // trueNorth starts with the bearing in degrees, before the degree sign.
        assertEquals(118.99, Double.parseDouble(info.trueNorth.split("\u00b0")[0]), 0.5);
        // distance starts with a number that may hold thousands separators, which are removed
        // before parsing.
        assertEquals(4794, Double.parseDouble(info.distance.split(" ")[0].replace(",", "")), 20);
    }

    @Test
    public void countryPresets() {
        PrayerSettings.fromCountry("pk").reset(ctx);
        // The "pk" preset sets both the calculation method and the Asr school.
        assertEquals("karachi", PrayerPrefs.getCalculationMethod(ctx));
        assertEquals("hanafi", PrayerPrefs.getAsrMethod(ctx));
        // An unknown code still yields a preset object, marked unavailable.
        assertFalse(PrayerSettings.fromCountry("XX").available);
    }
}
