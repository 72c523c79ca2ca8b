package com.galveto.visualqiblah;

import android.content.Context;

import com.galveto.visualqiblah.utils.DeviceSupport;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static java.lang.Math.*;

/**
 * The observer, the date and the sun: its position, rise and set, and the day's prayer times.
 * Sun after Meeus, Astronomical Algorithms (2nd ed.) ch. 12, 13, 15, 25; a prayer time is the hour
 * angle of the sun at the method's depression angle (or an interval from sunrise/maghrib), Asr the
 * altitude where a shadow is its object's length times 1 (standard) or 2 (Hanafi) plus the noon shadow.
 */
public class MoonParams {
    static final double D = PI / 180;
    /** The six times in field order; PrayerPrefs' per-time keys. */
    static final String[] KEYS = {"Fajr", "Sunrise", "Zuhr", "Asr", "Maghrib", "Isha"};

    /** Degrees N+/E+, height in metres, °C, mbar; refraction and horizon correction in degrees. */
    public double latitude, longitude, altitude, temperature = 10, pressure = 1010, refraction = 0.5667, horizonCorrection;
    /** Standard UTC offset and daylight saving in hours; taken from the date's zone when timeZone is NaN. */
    public double timeZone = Double.NaN, daylightSaving;
    /** Depression angles overriding the method's criteria when above 0. */
    public double fajrAngle, ishaAngle;
    /** PrayerPrefs values (method key, "standard"/"hanafi", "none"/"nearest_day"/"nearest_latitude"); null = stored. */
    public String calculationMethod, asrMethod, highLatitudeRule;
    public GregorianCalendar date = new GregorianCalendar();
    /** Julian day (UT) of date; local midnight of its day in ms. */
    public double julianDay;
    public long baseTime;
    /** The sun at date, degrees: azimuth from north through east, altitude without refraction. */
    public double sunDeclination, sunAzimuth, sunAltitude, sunriseAzimuth, sunsetAzimuth;
    /** Local instants; cleared (HOUR_OF_DAY unset) when the sun never reaches the angle. */
    public GregorianCalendar fajr = blank(), sunrise = blank(), zuhr = blank(), asr = blank(), sunset = blank(),
            maghrib = blank(), isha = blank();
    TimeZone zone;
    /** timeZone came from date's own zone, so a copy for another date takes that date's offset. */
    private boolean zoneOfDate;
    /** Bit i set: time KEYS[i] was supplied by a high-latitude rule. */
    int unnatural;

    static GregorianCalendar blank() {
        GregorianCalendar c = new GregorianCalendar();
        c.clear();
        return c;
    }

    /** Copies the calendar: later changes to either side don't reach the other. */
    public void setDate(GregorianCalendar date) {
        this.date = (GregorianCalendar) date.clone();
    }

    public void addToDate(int field, int amount) {
        date.add(field, amount);
    }

    /**
     * Computes the sun for date and, with prayerTimes, the prayer times by the settings (fields set
     * here, else PrayerPrefs) and the high-latitude rule; adjusted adds the user's minute corrections.
     */
    public void calculate(Context ctx, boolean prayerTimes, boolean adjusted) {
        if (Double.isNaN(timeZone)) {
            zoneOfDate = true;
            zone = date.getTimeZone();
            timeZone = zone.getRawOffset() / 3.6e6;
            daylightSaving = zone.inDaylightTime(date.getTime()) ? zone.getDSTSavings() / 3.6e6 : 0;
        } else {
            zone = new SimpleTimeZone((int) round((timeZone + daylightSaving) * 3.6e6), "UTC");
        }
        GregorianCalendar day = at(date.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        baseTime = day.getTimeInMillis();
        julianDay = jd(date.getTimeInMillis());
        double[] s = sun(julianDay), h = horizontal(julianDay, s[0], s[1]);
        sunDeclination = s[1];
        sunAzimuth = h[0];
        sunAltitude = h[1];

        boolean affect = PrayerPrefs.isAffectRiseSet(ctx);
        double h0 = horizonCorrection - 0.2667 - refraction * (affect ? pressure / 1010 * 283 / (273 + temperature) : 1)
                - (affect ? 0.0347 * sqrt(max(altitude, 0)) : 0);
        double noon = event(jd(baseTime) + 0.5, 0, 0, 0), rise = event(noon, h0, -1, 0), set = event(noon, h0, 1, 0);
        sunriseAzimuth = Double.isNaN(rise) ? 0 : sunAt(rise)[0];
        sunsetAzimuth = Double.isNaN(set) ? 0 : sunAt(set)[0];
        sunset = at(ms(set));
        double[] t = {Double.NaN, ms(rise), ms(noon), Double.NaN, ms(set), Double.NaN};
        unnatural = 0;
        if (prayerTimes) {
            String[] criteria = PrayerPrefs.getCalculationMethods(ctx,
                    calculationMethod != null ? calculationMethod : PrayerPrefs.getCalculationMethod(ctx));
            t[0] = twilight(criteria[0], fajrAngle, noon, t[1], -1);
            t[3] = ms(event(noon, 0, 1, "hanafi".equals(asrMethod != null ? asrMethod : PrayerPrefs.getAsrMethod(ctx)) ? 2 : 1));
            t[5] = twilight(criteria[1], ishaAngle, noon, t[4], 1);
            highLatitude(ctx, t, highLatitudeRule != null ? highLatitudeRule : PrayerPrefs.getHighLatitudeMethod(ctx));
            for (int i = 0; adjusted && i < 6; i++) t[i] += PrayerPrefs.getPrayerAdjustment(ctx, KEYS[i]) * 60000.0;
        }
        fajr = at(t[0]);
        sunrise = at(t[1]);
        zuhr = at(t[2]);
        asr = at(t[3]);
        maghrib = at(t[4]);
        isha = at(t[5]);
    }

    /** Fajr (sign -1) or Isha (+1) in ms: at the depression angle, or the interval in minutes from edge. */
    private double twilight(String criteria, double angle, double noon, double edge, int sign) {
        if (angle <= 0 && DeviceSupport.isIntervalCriteria(criteria)) {
            return edge + sign * DeviceSupport.getCriteriaValue(criteria) * 60000;
        }
        return ms(event(noon, -(angle > 0 ? angle : DeviceSupport.getCriteriaValue(criteria)), sign, 0));
    }

    /** Fills times the sun doesn't give by the stored nearest day or nearest latitude. */
    private void highLatitude(Context ctx, double[] t, String rule) {
        if ("nearest_day".equals(rule) && PrayerPrefs.getNearestDayDate(ctx) > 0) {
            if (Double.isNaN(t[0])) set(t, 0, baseTime + PrayerPrefs.getNearestDayFajr(ctx));
            if (Double.isNaN(t[5])) set(t, 5, baseTime + PrayerPrefs.getNearestDayIsha(ctx));
        }
        if (!"nearest_latitude".equals(rule) || PrayerPrefs.getNearestLatitude(ctx) == 0) return;
        MoonParams std = new MoonParams();
        copyTo(std);
        std.latitude = signum(latitude) * abs(PrayerPrefs.getNearestLatitude(ctx));
        std.highLatitudeRule = "none";
        std.calculate(ctx, true, false);
        double[] o = {std.fajr.getTimeInMillis(), std.sunrise.getTimeInMillis(), std.zuhr.getTimeInMillis(),
                std.asr.getTimeInMillis(), std.maghrib.getTimeInMillis(), std.isha.getTimeInMillis()};
        double night = 86400000.0 - (t[4] - t[1]), stdNight = 86400000.0 - (o[4] - o[1]);
        switch (PrayerPrefs.getNearestLatitudeOption(ctx)) {
            case "prefNearestLatitudeOptionReplaceMissing":
                for (int i = 0; i < 6; i++) if (Double.isNaN(t[i])) set(t, i, o[i]);
                break;
            case "prefNearestLatitudeOptionReplaceAll":
                for (int i = 0; i < 6; i++) if (t[i] != o[i]) set(t, i, o[i]);
                break;
            case "prefNearestLatitudeOptionAddSubstract":
                set(t, 0, t[1] - (o[1] - o[0]));
                set(t, 5, t[4] + (o[5] - o[4]));
                break;
            case "prefNearestLatitudeOptionApplyNightPortions":
                set(t, 0, t[1] - (o[1] - o[0]) / stdNight * night);
                set(t, 5, t[4] + (o[5] - o[4]) / stdNight * night);
                break;
        }
    }

    /** Sets time i from a rule; a rule based on a missing time leaves it as it was. */
    private void set(double[] t, int i, double value) {
        if (Double.isNaN(value)) return;
        t[i] = value;
        unnatural |= 1 << i;
    }

    /**
     * UT Julian day near jd when the sun's hour angle is sign times its hour angle at altitude h
     * (sign 0: transit), or with shadow factor k > 0 at the Asr altitude; NaN when the sun never
     * gets there (Meeus ch. 15, iterated on the sun's position at each estimate).
     */
    private double event(double jd, double h, int sign, double k) {
        for (int i = 0; i < 6; i++) {
            double[] s = sun(jd);
            double target = 0;
            if (sign != 0) {
                double lat = latitude * D, dec = s[1] * D;
                double alt = k > 0 ? atan(1 / (k + tan(abs(lat - dec)))) : h * D;
                double c = (sin(alt) - sin(lat) * sin(dec)) / (cos(lat) * cos(dec));
                if (abs(c) > 1) return Double.NaN;
                target = sign * acos(c) / D;
            }
            jd += norm180(target - norm180(gmst(jd) + longitude - s[0])) / 360.9856;
        }
        return jd;
    }

    /** The sun's azimuth and altitude here at UT Julian day jd. */
    double[] sunAt(double jd) {
        double[] s = sun(jd);
        return horizontal(jd, s[0], s[1]);
    }

    /** Azimuth (from north, through east) and altitude here of right ascension ra, declination dec (Meeus 13.5, 13.6). */
    double[] horizontal(double jd, double ra, double dec) {
        double h = (gmst(jd) + longitude - ra) * D, lat = latitude * D, d = dec * D;
        double alt = asin(sin(lat) * sin(d) + cos(lat) * cos(d) * cos(h));
        double az = atan2(sin(h), cos(h) * sin(lat) - tan(d) * cos(lat)) / D + 180;
        return new double[]{norm360(az), alt / D};
    }

    /** Apparent right ascension, declination (degrees), distance (AU) and longitude of the sun at UT Julian day jd (Meeus ch. 25). */
    static double[] sun(double jd) {
        double t = tt(jd);
        double m = (357.52911 + 35999.05029 * t) * D, e = 0.016708634 - 0.000042037 * t;
        double c = (1.914602 - 0.004817 * t) * sin(m) + (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m);
        double om = (125.04 - 1934.136 * t) * D;
        double lon = (280.46646 + 36000.76983 * t + c - 0.00569 - 0.00478 * sin(om)) * D;
        double eps = (23.4392911 - 0.0130042 * t + 0.00256 * cos(om)) * D;
        double r = 1.000001018 * (1 - e * e) / (1 + e * cos(m + c * D));
        return new double[]{norm360(atan2(cos(eps) * sin(lon), cos(lon)) / D), asin(sin(eps) * sin(lon)) / D, r, norm360(lon / D)};
    }

    /** Julian centuries of dynamical time from J2000 at UT Julian day jd (ΔT: Espenak and Meeus, 2005-2050 fit). */
    static double tt(double jd) {
        double y = (jd - 2451545) / 365.25;
        return (jd + (62.92 + 0.32217 * y + 0.005589 * y * y) / 86400 - 2451545) / 36525;
    }

    /** Greenwich mean sidereal time in degrees (Meeus 12.4). */
    static double gmst(double jd) {
        double t = (jd - 2451545) / 36525;
        return norm360(280.46061837 + 360.98564736629 * (jd - 2451545) + t * t * (0.000387933 - t / 38710000));
    }

    static double jd(double ms) {
        return ms / 86400000 + 2440587.5;
    }

    static double ms(double jd) {
        return (jd - 2440587.5) * 86400000;
    }

    static double norm360(double a) {
        return a - 360 * floor(a / 360);
    }

    static double norm180(double a) {
        return a - 360 * floor((a + 180) / 360);
    }

    TimeZone zone() {
        return zone != null ? zone : date.getTimeZone();
    }

    /** A calendar in this zone at ms, cleared when ms is NaN. */
    GregorianCalendar at(double ms) {
        GregorianCalendar c = new GregorianCalendar(zone());
        if (Double.isNaN(ms)) c.clear();
        else c.setTimeInMillis(round(ms));
        return c;
    }

    /** Copies every input and result into target, with its own calendars. */
    public void copyTo(MoonParams o) {
        o.latitude = latitude;
        o.longitude = longitude;
        o.altitude = altitude;
        o.temperature = temperature;
        o.pressure = pressure;
        o.refraction = refraction;
        o.horizonCorrection = horizonCorrection;
        o.timeZone = zoneOfDate ? Double.NaN : timeZone;
        o.daylightSaving = daylightSaving;
        o.fajrAngle = fajrAngle;
        o.ishaAngle = ishaAngle;
        o.calculationMethod = calculationMethod;
        o.asrMethod = asrMethod;
        o.highLatitudeRule = highLatitudeRule;
        o.date = (GregorianCalendar) date.clone();
        o.julianDay = julianDay;
        o.baseTime = baseTime;
        o.sunDeclination = sunDeclination;
        o.sunAzimuth = sunAzimuth;
        o.sunAltitude = sunAltitude;
        o.sunriseAzimuth = sunriseAzimuth;
        o.sunsetAzimuth = sunsetAzimuth;
        o.fajr = (GregorianCalendar) fajr.clone();
        o.sunrise = (GregorianCalendar) sunrise.clone();
        o.zuhr = (GregorianCalendar) zuhr.clone();
        o.asr = (GregorianCalendar) asr.clone();
        o.sunset = (GregorianCalendar) sunset.clone();
        o.maghrib = (GregorianCalendar) maghrib.clone();
        o.isha = (GregorianCalendar) isha.clone();
        o.zone = zone;
        o.unnatural = unnatural;
    }
}
