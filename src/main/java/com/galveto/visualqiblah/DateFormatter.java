package com.galveto.visualqiblah;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Times and dates in the user's locale and 12/24-hour setting. */
public final class DateFormatter {
    private static final String NO_TIME = "--:--";

    private DateFormatter() {
    }

    private static String timePattern(Context ctx, boolean seconds, boolean compact) {
        boolean h24 = DateFormat.is24HourFormat(ctx);
        return (h24 ? "HH:mm" : "h:mm") + (seconds ? ":ss" : "") + (h24 || compact ? "" : " a");
    }

    /** The time of day; seconds on request; compact leaves out the AM/PM marker. "--:--" for a cleared calendar. */
    public static String formatTime(Context ctx, Calendar time, boolean seconds, boolean compact) {
        if (time == null || !time.isSet(Calendar.HOUR_OF_DAY)) return NO_TIME;
        SimpleDateFormat f = new SimpleDateFormat(timePattern(ctx, seconds, compact), Locale.getDefault());
        f.setTimeZone(time.getTimeZone());
        return f.format(time.getTime());
    }

    /** The time of an instant (ms) in the device time zone; "--:--" for a missing (≤ 0) time. */
    public static String formatTime(Context ctx, long millis, boolean seconds, boolean compact) {
        if (millis <= 0) return NO_TIME;
        return new SimpleDateFormat(timePattern(ctx, seconds, compact), Locale.getDefault()).format(new java.util.Date(millis));
    }

    /**
     * Date and/or time: the time (with seconds), the weekday, the day and month, the year, each on
     * request, e.g. (false, false, true, true, true) gives "Wed, 16 Dec 2026".
     */
    public static String formatDateTime(Context ctx, Calendar date, boolean time, boolean seconds,
                                        boolean weekday, boolean dayMonth, boolean year) {
        if (date == null || !date.isSet(Calendar.HOUR_OF_DAY)) return NO_TIME;
        StringBuilder p = new StringBuilder();
        if (weekday) p.append("EEE");
        if (dayMonth) p.append(p.length() > 0 ? ", " : "").append("d MMM");
        if (year) p.append(p.length() > 0 ? " " : "").append("yyyy");
        if (time) p.append(p.length() > 0 ? " " : "").append(timePattern(ctx, seconds, false));
        SimpleDateFormat f = new SimpleDateFormat(p.toString(), Locale.getDefault());
        f.setTimeZone(date.getTimeZone());
        return f.format(date.getTime());
    }

    /** A remaining time as "HH:MM:SS". */
    public static String formatCountdown(long millis) {
        long s = Math.max(0, millis) / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static boolean isAutoTimeEnabled(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean isAutoTimeZoneEnabled(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
    }
}
