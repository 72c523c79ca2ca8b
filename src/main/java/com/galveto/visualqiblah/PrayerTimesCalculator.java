package com.galveto.visualqiblah;

import java.util.GregorianCalendar;

/** The sun's place at each of the day's times of a calculated MoonParams (NaN where a time is missing). */
public class PrayerTimesCalculator {
    /** Azimuth (from north through east) and altitude, degrees. */
    public static class Position {
        public double azimuth = Double.NaN, altitude = Double.NaN;
    }

    /** Imsak is 10 minutes before Fajr. */
    public final Position imsak, fajr, sunrise, zuhr, asr, sunset, maghrib, isha;

    public PrayerTimesCalculator(MoonParams params) {
        imsak = at(params, params.fajr, -600000);
        fajr = at(params, params.fajr, 0);
        sunrise = at(params, params.sunrise, 0);
        zuhr = at(params, params.zuhr, 0);
        asr = at(params, params.asr, 0);
        sunset = at(params, params.sunset, 0);
        maghrib = at(params, params.maghrib, 0);
        isha = at(params, params.isha, 0);
    }

    private static Position at(MoonParams params, GregorianCalendar time, long shift) {
        Position p = new Position();
        if (CalendarChecks.isValidTime(time)) {
            double[] h = params.sunAt(MoonParams.jd(time.getTimeInMillis() + shift));
            p.azimuth = h[0];
            p.altitude = h[1];
        }
        return p;
    }
}
