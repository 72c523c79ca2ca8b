package com.galveto.visualqiblah;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.galveto.visualqiblah.MoonParams.D;
import static com.galveto.visualqiblah.MoonParams.blank;
import static com.galveto.visualqiblah.MoonParams.jd;
import static com.galveto.visualqiblah.MoonParams.ms;
import static com.galveto.visualqiblah.MoonParams.norm180;
import static com.galveto.visualqiblah.MoonParams.norm360;
import static java.lang.Math.*;

/**
 * The moon for the observer and date of a MoonParams: position (Meeus, Astronomical Algorithms ch. 47,
 * the larger terms of the ELP-2000/82 series; nutation ch. 22; parallax ch. 11 and 40), illumination and
 * bright limb (ch. 48), parallactic angle (ch. 14), the lunation's phases (the instants the moon's
 * longitude leads the sun's by 0, 90, 180, 270°) and rise, transit and set (ch. 15).
 */
public class MoonEphemeris {
    /** Table 47.A: D, M, M', F, Σl (1e-6°), Σr (m). */
    private static final int[] LR = {
            0, 0, 1, 0, 6288774, -20905355, 2, 0, -1, 0, 1274027, -3699111, 2, 0, 0, 0, 658314, -2955968,
            0, 0, 2, 0, 213618, -569925, 0, 1, 0, 0, -185116, 48888, 0, 0, 0, 2, -114332, -3149,
            2, 0, -2, 0, 58793, 246158, 2, -1, -1, 0, 57066, -152138, 2, 0, 1, 0, 53322, -170733,
            2, -1, 0, 0, 45758, -204586, 0, 1, -1, 0, -40923, -129620, 1, 0, 0, 0, -34720, 108743,
            0, 1, 1, 0, -30383, 104755, 2, 0, 0, -2, 15327, 10321, 0, 0, 1, 2, -12528, 0,
            0, 0, 1, -2, 10980, 79661, 4, 0, -1, 0, 10675, -34782, 0, 0, 3, 0, 10034, -23210,
            4, 0, -2, 0, 8548, -21636, 2, 1, -1, 0, -7888, 24208, 2, 1, 0, 0, -6766, 30824,
            1, 0, -1, 0, -5163, -8379, 1, 1, 0, 0, 4987, -16675, 2, -1, 1, 0, 4036, -12831,
            2, 0, 2, 0, 3994, -10445, 4, 0, 0, 0, 3861, -11650, 2, 0, -3, 0, 3665, 14403,
            0, 1, -2, 0, -2689, -7003, 2, 0, -1, 2, -2602, 0, 2, -1, -2, 0, 2390, 10056,
            1, 0, 1, 0, -2348, 6322, 2, -2, 0, 0, 2236, -9884, 0, 1, 2, 0, -2120, 5751,
            0, 2, 0, 0, -2069, 0, 2, -2, -1, 0, 2048, -4950, 2, 0, 1, -2, -1773, 4130,
            2, 0, 0, 2, -1595, 0, 4, -1, -1, 0, 1215, -3958, 0, 0, 2, 2, -1110, 0,
            3, 0, -1, 0, -892, 3258, 2, 1, 1, 0, -810, 2616, 4, -1, -2, 0, 759, -1897,
            0, 2, -1, 0, -713, -2117, 2, 2, -1, 0, -700, 2354, 4, 0, 1, 0, 549, -1423,
            0, 0, 4, 0, 537, -1117, 4, -1, 0, 0, 520, -1571, 1, 0, -2, 0, -487, -1739,
            0, 0, 2, -2, -381, -4421, 2, 0, -1, -2, 0, 8752};
    /** Table 47.B: D, M, M', F, Σb (1e-6°). */
    private static final int[] B = {
            0, 0, 0, 1, 5128122, 0, 0, 1, 1, 280602, 0, 0, 1, -1, 277693, 2, 0, 0, -1, 173237,
            2, 0, -1, 1, 55413, 2, 0, -1, -1, 46271, 2, 0, 0, 1, 32573, 0, 0, 2, 1, 17198,
            2, 0, 1, -1, 9266, 0, 0, 2, -1, 8822, 2, -1, 0, -1, 8216, 2, 0, -2, -1, 4324,
            2, 0, 1, 1, 4200, 2, 1, 0, -1, -3359, 2, -1, -1, 1, 2463, 2, -1, 0, 1, 2211,
            2, -1, -1, -1, 2065, 0, 1, -1, -1, -1870, 4, 0, -1, -1, 1828, 0, 1, 0, 1, -1794,
            0, 0, 0, 3, -1749, 0, 1, -1, 1, -1565, 1, 0, 0, 1, -1491, 0, 1, 1, 1, -1475,
            0, 1, 1, -1, -1410, 0, 1, 0, -1, -1344, 1, 0, 0, -1, -1335, 0, 0, 3, 1, 1107,
            4, 0, 0, -1, 1021, 4, 0, -1, 1, 833};
    static final double EARTH_KM = 6378.14, AU_KM = 149597870.7, SYNODIC = 29.530589;

    private final MoonParams params;
    /** Degrees: azimuth (from north through east), altitudes without refraction; distances in km. */
    public double azimuth, geoAltitude, topoAltitude, geoDistance, topoDistance;
    /** Illuminated fraction 0..1. */
    public double illumination;
    /** Moon's minus sun's longitude, -180..180: 0 new, ±180 full, + waxing. */
    public double phaseAngle;
    /** Position angle of the bright limb and parallactic angle, degrees. */
    public double positionAngle, parallacticAngle;
    /** Age since previousNewMoon: whole days and the remaining whole hours. */
    public int ageDays, ageHours;
    /** Sun-moon angle (geocentric elongation) and horizontal parallax, degrees. */
    double elongation, parallax;
    public GregorianCalendar previousNewMoon = blank(), firstQuarter = blank(), fullMoon = blank(), thirdQuarter = blank(),
            nextNewMoon = blank(), topoConjunction = blank(), topoFirstQuarter = blank(), topoFullMoon = blank(),
            topoThirdQuarter = blank(), topoNextConjunction = blank();
    /** Local instants on the day given to calculateRiseSet; cleared when the event doesn't happen that day. */
    public GregorianCalendar moonrise = blank(), transit = blank(), moonset = blank();

    public MoonEphemeris(MoonParams params) {
        this.params = params;
    }

    /** Position, distance, illumination and angles at the params' date. */
    public void calculate() {
        double jd = jd(params.date.getTimeInMillis());
        double[] g = moon(jd, false), t = moon(jd, true), s = MoonParams.sun(jd);
        double[] hg = params.horizontal(jd, g[0], g[1]), ht = params.horizontal(jd, t[0], t[1]);
        azimuth = ht[0];
        geoAltitude = hg[1];
        topoAltitude = ht[1];
        geoDistance = g[2];
        topoDistance = t[2];
        parallax = asin(EARTH_KM / g[2]) / D;
        phaseAngle = norm180(g[3] - s[3]);
        double a = g[0] * D, d = g[1] * D, a0 = s[0] * D, d0 = s[1] * D, r = s[2] * AU_KM;
        double psi = acos(sin(d0) * sin(d) + cos(d0) * cos(d) * cos(a0 - a));
        elongation = psi / D;
        illumination = (1 + cos(atan2(r * sin(psi), g[2] - r * cos(psi)))) / 2;
        positionAngle = norm360(atan2(cos(d0) * sin(a0 - a), sin(d0) * cos(d) - cos(d0) * sin(d) * cos(a0 - a)) / D);
        double h = (MoonParams.gmst(jd) + params.longitude - g[0]) * D;
        parallacticAngle = atan2(sin(h), tan(params.latitude * D) * cos(d) - sin(d) * cos(h)) / D;
    }

    /** The lunation around the params' date, geocentric and topocentric, and the moon's age. */
    public void calculatePhases() {
        double jd = jd(params.date.getTimeInMillis());
        double[] p = conjunctions(jd);
        previousNewMoon = at(p[0], params.zone());
        nextNewMoon = at(p[1], params.zone());
        firstQuarter = at(solve(p[0] + 7.4, 90, false), params.zone());
        fullMoon = at(solve(p[0] + 14.8, 180, false), params.zone());
        thirdQuarter = at(solve(p[0] + 22.1, 270, false), params.zone());
        topoConjunction = at(solve(p[0], 0, true), params.zone());
        topoFirstQuarter = at(solve(p[0] + 7.4, 90, true), params.zone());
        topoFullMoon = at(solve(p[0] + 14.8, 180, true), params.zone());
        topoThirdQuarter = at(solve(p[0] + 22.1, 270, true), params.zone());
        topoNextConjunction = at(solve(p[1], 0, true), params.zone());
        double age = jd - p[0];
        ageDays = (int) age;
        ageHours = (int) ((age - ageDays) * 24);
    }

    /** The last new moon at or before Julian day jd and the next one after it, local to timeZone (hours). */
    public void findConjunctions(double julianDay, double timeZone) {
        double[] p = conjunctions(julianDay);
        previousNewMoon = at(p[0], zone(timeZone));
        nextNewMoon = at(p[1], zone(timeZone));
    }

    /** Moonrise, transit and moonset on the local day of date in timeZone (hours). */
    public void calculateRiseSet(GregorianCalendar date, double timeZone) {
        TimeZone z = zone(timeZone);
        GregorianCalendar day = new GregorianCalendar(z);
        day.setTimeInMillis(date.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        double start = jd(day.getTimeInMillis());
        moonrise = at(crossing(start, -1), z);
        transit = at(crossing(start, 0), z);
        moonset = at(crossing(start, 1), z);
    }

    private TimeZone zone(double timeZone) {
        return timeZone == params.timeZone ? params.zone()
                : new SimpleTimeZone((int) round((timeZone + params.daylightSaving) * 3.6e6), "UTC");
    }

    private static GregorianCalendar at(double jd, TimeZone z) {
        GregorianCalendar c = new GregorianCalendar(z);
        if (Double.isNaN(jd)) c.clear();
        else c.setTimeInMillis(round(ms(jd)));
        return c;
    }

    /** Julian days of the new moons before (or at) and after jd. */
    double[] conjunctions(double jd) {
        double prev = solve(jd - elong(jd, false) / 12.19, 0, false);
        if (prev > jd) prev = solve(prev - SYNODIC, 0, false);
        double next = solve(prev + SYNODIC, 0, false);
        if (next <= jd) {
            prev = next;
            next = solve(next + SYNODIC, 0, false);
        }
        return new double[]{prev, next};
    }

    /** The instant near jd when the moon's longitude leads the sun's by target degrees. */
    private double solve(double jd, double target, boolean topo) {
        for (int i = 0; i < 30; i++) {
            double d = norm180(elong(jd, topo) - target);
            jd -= d / 12.19;
            if (abs(d) < 1e-5) break;
        }
        return jd;
    }

    private double elong(double jd, boolean topo) {
        return norm360(moon(jd, topo)[3] - MoonParams.sun(jd)[3]);
    }

    /**
     * The first event within a day from Julian day start: type -1 rise, 1 set (geocentric altitude at
     * 0.7275 × parallax − refraction, Meeus 15), 0 transit; NaN when none.
     */
    double crossing(double start, int type) {
        double step = 1 / 24.0, f0 = f(start, type);
        for (int i = 1; i <= 24; i++) {
            double t1 = start + i * step, f1 = f(t1, type);
            boolean hit = type == 0 ? f0 < 0 && f1 >= 0 && f1 - f0 < 180 : type * f0 > 0 && type * f1 <= 0;
            if (hit) {
                double lo = t1 - step, hi = t1;
                for (int k = 0; k < 22; k++) {
                    double mid = (lo + hi) / 2, fm = f(mid, type);
                    if (type == 0 ? fm < 0 : type * fm > 0) lo = mid;
                    else hi = mid;
                }
                return (lo + hi) / 2;
            }
            f0 = f1;
        }
        return Double.NaN;
    }

    private double f(double jd, int type) {
        double[] g = moon(jd, false);
        if (type == 0) return norm180(MoonParams.gmst(jd) + params.longitude - g[0]);
        return params.horizontal(jd, g[0], g[1])[1] - (0.7275 * asin(EARTH_KM / g[2]) / D - params.refraction);
    }

    /**
     * Apparent right ascension, declination (degrees), distance (km), longitude and latitude (degrees)
     * of the moon at UT Julian day jd, from the earth's centre or, with topo, from the observer.
     */
    double[] moon(double jd, boolean topo) {
        double t = MoonParams.tt(jd);
        double lp = 218.3164477 + 481267.88123421 * t - 0.0015786 * t * t;
        double d = (297.8501921 + 445267.1114034 * t - 0.0018819 * t * t) * D;
        double m = (357.5291092 + 35999.0502909 * t - 0.0001536 * t * t) * D;
        double mp = (134.9633964 + 477198.8675055 * t + 0.0087414 * t * t) * D;
        double f = (93.2720950 + 483202.0175233 * t - 0.0036539 * t * t) * D;
        double a1 = (119.75 + 131.849 * t) * D, a2 = (53.09 + 479264.290 * t) * D, a3 = (313.45 + 481266.484 * t) * D;
        double e = 1 - 0.002516 * t - 0.0000074 * t * t, sl = 0, sr = 0, sb = 0;
        for (int i = 0; i < LR.length; i += 6) {
            double arg = LR[i] * d + LR[i + 1] * m + LR[i + 2] * mp + LR[i + 3] * f, k = pow(e, abs(LR[i + 1]));
            sl += LR[i + 4] * k * sin(arg);
            sr += LR[i + 5] * k * cos(arg);
        }
        for (int i = 0; i < B.length; i += 5) {
            sb += B[i + 4] * pow(e, abs(B[i + 1])) * sin(B[i] * d + B[i + 1] * m + B[i + 2] * mp + B[i + 3] * f);
        }
        double l = lp * D;
        sl += 3958 * sin(a1) + 1962 * sin(l - f) + 318 * sin(a2);
        sb += -2235 * sin(l) + 382 * sin(a3) + 175 * sin(a1 - f) + 175 * sin(a1 + f) + 127 * sin(l - mp) - 115 * sin(l + mp);
        double om = (125.04452 - 1934.136261 * t) * D, ls = (280.4665 + 36000.7698 * t) * D;
        double dpsi = (-17.20 * sin(om) - 1.32 * sin(2 * ls) - 0.23 * sin(2 * l) + 0.21 * sin(2 * om)) / 3600;
        double eps = (23.4392911 - 0.0130042 * t + (9.20 * cos(om) + 0.57 * cos(2 * ls) + 0.10 * cos(2 * l) - 0.09 * cos(2 * om)) / 3600) * D;
        double lon = (lp + sl / 1e6 + dpsi) * D, lat = sb / 1e6 * D, dist = 385000.56 + sr / 1000;
        double x = dist * cos(lat) * cos(lon), y = dist * (cos(lat) * sin(lon) * cos(eps) - sin(lat) * sin(eps)),
                z = dist * (cos(lat) * sin(lon) * sin(eps) + sin(lat) * cos(eps));
        if (topo) {
            double phi = params.latitude * D, u = atan(0.99664719 * tan(phi)), th = (MoonParams.gmst(jd) + params.longitude) * D;
            double hr = params.altitude / 1000 / EARTH_KM;
            double rc = (cos(u) + hr * cos(phi)) * EARTH_KM, rs = (0.99664719 * sin(u) + hr * sin(phi)) * EARTH_KM;
            x -= rc * cos(th);
            y -= rc * sin(th);
            z -= rs;
        }
        double r = sqrt(x * x + y * y + z * z), ra = atan2(y, x), dec = asin(z / r);
        double elon = atan2(sin(ra) * cos(eps) + tan(dec) * sin(eps), cos(ra));
        double elat = asin(sin(dec) * cos(eps) - cos(dec) * sin(eps) * sin(ra));
        return new double[]{norm360(ra / D), dec / D, r, norm360(elon / D), elat / D};
    }
}
