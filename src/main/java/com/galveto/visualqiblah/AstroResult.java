package com.galveto.visualqiblah;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.galveto.visualqiblah.MoonParams.D;
import static com.galveto.visualqiblah.MoonParams.jd;
import static com.galveto.visualqiblah.MoonParams.ms;
import static java.lang.Math.*;

/**
 * The young crescent on one evening after a new moon, by Yallop's q test (NAO Technical Note 69):
 * best time = sunset + 4/9 of the lag to moonset; q = (ARCV − (11.8371 − 6.3226 W′ + 0.7319 W′² −
 * 0.1018 W′³)) / 10 with the geocentric arc of vision ARCV and the topocentric crescent width W′ (′).
 */
public class AstroResult {
    /** Category A-F (q above 0.216, −0.014, −0.160, −0.232, −0.293, below), then "not calculable". */
    private static final int[] TEXTS = {R.string.yallop_a, R.string.yallop_b, R.string.yallop_c, R.string.yallop_d,
            R.string.yallop_e, R.string.yallop_f, R.string.yallop_none};
    private static final int[] IMAGES = {R.drawable.yallop_a, R.drawable.yallop_b, R.drawable.yallop_c,
            R.drawable.yallop_d, R.drawable.yallop_e, R.drawable.yallop_f, R.drawable.yallop_none};
    private static final double[] LIMITS = {0.216, -0.014, -0.160, -0.232, -0.293};

    /** The sun and the view for the sky drawing; degrees. */
    public static class Sun {
        public double azimuth, altitude, apparentAzimuth, apparentAltitude, viewAzimuth, viewAltitude;
        /** Twilight depth 0 (sun at the horizon or above) to 1 (18° below). */
        public double skyPosition;
        /** The moon is drawn between these: sunset and moonset. */
        public GregorianCalendar visibilityStart, visibilityEnd;
    }

    /** The moon from the observer: degrees, illuminated fraction 0..1. */
    public static class Moon {
        public double azimuth, altitude, illumination, phaseAngle, positionAngle;
    }

    public final Sun sun = new Sun();
    public final Moon moon = new Moon();
    public GregorianCalendar sunset, moonset, bestTime;
    /** Moonset minus sunset (min), elongation (°), age since the new moon (h), crescent width W′ (′), moon altitude and azimuth (°). */
    public double lag, elongation, age, width, altitude, azimuth;
    public double qValue = -9.99;
    /** Seen with the naked eye (categories A and B). */
    public boolean visible;
    /** The category's text (no final period) and image. */
    public String description;
    public int imageResId;
    /** There is a sunset and a moonset, and the new moon is before sunset. */
    boolean calculable;

    private final MoonParams params = new MoonParams();
    private final long newMoon;

    /** The evening of the new moon's local date plus dayOffset days, for the observer of params. */
    public AstroResult(Context context, MoonParams params, GregorianCalendar newMoon, int dayOffset) {
        params.copyTo(this.params);
        this.newMoon = newMoon.getTimeInMillis();
        GregorianCalendar day = this.params.at(this.newMoon);
        day.add(Calendar.DAY_OF_YEAR, dayOffset);
        day.set(Calendar.HOUR_OF_DAY, 12);
        this.params.setDate(day);
        this.params.calculate(context, false, false);
        sunset = this.params.sunset;
        double set = CalendarChecks.isValidTime(sunset) ? sunset.getTimeInMillis() : Double.NaN;
        double mset = Double.isNaN(set) ? Double.NaN : ms(new MoonEphemeris(this.params).crossing(jd(set) - 0.5, 1));
        moonset = this.params.at(mset);
        calculable = !Double.isNaN(mset) && this.newMoon < set;
        if (!Double.isNaN(mset)) lag = (mset - set) / 60000;
        bestTime = this.params.at(Double.isNaN(set) ? day.getTimeInMillis() : set + lag * 60000 * 4 / 9);
        calculate(context, bestTime);
    }

    /** Recomputes every value at time. */
    public void calculate(Context context, GregorianCalendar time) {
        params.setDate(time);
        MoonEphemeris me = new MoonEphemeris(params);
        me.calculate();
        double[] s = params.sunAt(jd(time.getTimeInMillis()));
        age = (time.getTimeInMillis() - newMoon) / 3.6e6;
        elongation = me.elongation;
        altitude = me.topoAltitude;
        azimuth = me.azimuth;
        double sd = 0.27245 * me.parallax * 60 * (1 + sin(me.geoAltitude * D) * sin(me.parallax * D));
        width = sd * (1 - cos(elongation * D));
        qValue = (me.geoAltitude - s[1] - (11.8371 - 6.3226 * width + 0.7319 * width * width - 0.1018 * pow(width, 3))) / 10;
        int category = 0;
        while (category < 5 && qValue <= LIMITS[category]) category++;
        if (!calculable) category = 6;
        visible = category < 2;
        description = context.getString(TEXTS[category]);
        imageResId = IMAGES[category];

        sun.azimuth = sun.apparentAzimuth = s[0];
        sun.altitude = s[1];
        sun.apparentAltitude = s[1] + refraction(s[1]);
        sun.viewAzimuth = s[0] + MoonParams.norm180(me.azimuth - s[0]) / 2;
        sun.viewAltitude = max(0, (me.topoAltitude + s[1]) / 2);
        sun.skyPosition = min(1, max(0, -s[1] / 18));
        sun.visibilityStart = sunset;
        sun.visibilityEnd = moonset;
        moon.azimuth = me.azimuth;
        moon.altitude = me.topoAltitude;
        moon.illumination = me.illumination;
        moon.phaseAngle = me.phaseAngle;
        moon.positionAngle = me.positionAngle;
    }

    /** Refraction at true altitude h (Sæmundsson, Meeus 16.4) for the params' pressure and temperature, degrees. */
    private double refraction(double h) {
        if (h < -1) return 0;
        return 1.02 / tan((h + 10.3 / (h + 5.11)) * D) / 60 * params.pressure / 1010 * 283 / (273 + params.temperature);
    }

    /** True when at least one of the evenings can be evaluated. */
    public static boolean isCalculable(AstroResult first, AstroResult second, AstroResult third) {
        return first.calculable || second.calculable || third.calculable;
    }

    /** The best time of the first evening with a visible crescent, else of the last evening. */
    public static GregorianCalendar getFirstVisibilityDate(AstroResult first, AstroResult second, AstroResult third) {
        return first.visible ? first.bestTime : second.visible ? second.bestTime : third.bestTime;
    }
}
