package com.galveto.visualqiblah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galveto.visualqiblah.services.AlarmReceiver;
import com.galveto.visualqiblah.services.BootReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The day's times for a place and the state of each prayer at a given moment; and the checks on a
 * calculated MoonParams. A missing time is a cleared calendar (HOUR_OF_DAY unset).
 */
public class CalendarChecks {
    private static final int[] NAMES = {R.string.fajr, R.string.sunrise, R.string.zuhr, R.string.asr,
            R.string.maghrib, R.string.isha};

    /** The times an alarm can be set for, and the event types of the alarm (at, before, after the time). */
    private static final String[] TYPES = {"Fajr", "Sunrise", "Duha", "Zuhr", "Asr", "Maghrib", "Isha", "Midnight", "Qiyam"};
    private static final String[] EVENTS = {"PrayerNotification", "BeforePrayerNotification", "IqamaNotification"};

    public GregorianCalendar fajrTime, sunriseTime, duhaTime, zuhrTime, asrTime, maghribTime, ishaTime, midnightTime,
            qiyamTime;
    /** -1 done, 0 current, 1 next, 2 coming. */
    public int fajrStatus, sunriseStatus, zuhrStatus, asrStatus, maghribStatus, ishaStatus;
    /** False where a high-latitude rule supplied the time. */
    public boolean fajrNaturality, sunriseNaturality, zuhrNaturality, asrNaturality, maghribNaturality, ishaNaturality;
    /** Zuhr's name today (Jumu'ah on Friday); the next time's name, PrayerPrefs key and instant (null when none). */
    public String zuhrName, nextPrayerName, nextPrayerKey;
    public GregorianCalendar nextPrayerTime;
    /** Percent of the way from the current time to the next one, and the millis left to the next one. */
    public int progress;
    public long remainingMillis;

    final Context context;
    final MoonParams params = new MoonParams();

    private CalendarChecks(Context context) {
        this.context = context;
    }

    /** Height in metres, pressure in mbar, temperature in °C. */
    public static CalendarChecks create(Context context, GregorianCalendar now, double latitude, double longitude,
                                        double height, double pressure, double temperature) {
        CalendarChecks c = new CalendarChecks(context);
        c.params.latitude = latitude;
        c.params.longitude = longitude;
        c.params.altitude = height;
        c.params.pressure = pressure;
        c.params.temperature = temperature;
        c.params.setDate(now);
        return c;
    }

    /** Computes the times of now's day and the states at now; raw leaves out the user's minute corrections. */
    public void compute(boolean raw) {
        MoonParams today = day(0, raw), tomorrow = day(1, raw);
        GregorianCalendar[] t = {today.fajr, today.sunrise, today.zuhr, today.asr, today.maghrib, today.isha};
        fajrTime = t[0];
        sunriseTime = t[1];
        zuhrTime = t[2];
        asrTime = t[3];
        maghribTime = t[4];
        ishaTime = t[5];
        // Duha from 20 minutes after sunrise; midnight and the last third of the night from maghrib to the next Fajr.
        duhaTime = shifted(today, t[1], null, 0, 20 * 60000L);
        GregorianCalendar dawn = isValidTime(tomorrow.fajr) ? tomorrow.fajr : tomorrow.sunrise;
        midnightTime = shifted(today, t[4], dawn, 1, 2);
        qiyamTime = shifted(today, t[4], dawn, 2, 3);
        zuhrName = context.getString(params.date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? R.string.jumuah : R.string.zuhr);
        fajrNaturality = (today.unnatural & 1) == 0;
        sunriseNaturality = (today.unnatural & 2) == 0;
        zuhrNaturality = (today.unnatural & 4) == 0;
        asrNaturality = (today.unnatural & 8) == 0;
        maghribNaturality = (today.unnatural & 16) == 0;
        ishaNaturality = (today.unnatural & 32) == 0;

        long now = params.date.getTimeInMillis();
        int current = -1, next = -1;
        int[] status = new int[6];
        for (int i = 0; i < 6; i++) {
            status[i] = 2;
            if (!isValidTime(t[i])) continue;
            if (t[i].getTimeInMillis() <= now) {
                status[i] = -1;
                current = i;
            } else if (next < 0) {
                status[i] = 1;
                next = i;
            }
        }
        if (current >= 0) status[current] = 0;
        fajrStatus = status[0];
        sunriseStatus = status[1];
        zuhrStatus = status[2];
        asrStatus = status[3];
        maghribStatus = status[4];
        ishaStatus = status[5];

        Long from = current >= 0 ? (Long) t[current].getTimeInMillis() : last(day(-1, raw));
        nextPrayerName = nextPrayerKey = null;
        nextPrayerTime = null;
        if (next < 0) {
            GregorianCalendar[] n = {tomorrow.fajr, tomorrow.sunrise, tomorrow.zuhr};
            for (int i = 0; i < 3 && next < 0; i++) if (isValidTime(n[i])) next = i;
            if (next >= 0) nextPrayerTime = n[next];
        } else {
            nextPrayerTime = t[next];
        }
        progress = 0;
        remainingMillis = 0;
        if (nextPrayerTime == null) return;
        nextPrayerKey = MoonParams.KEYS[next];
        nextPrayerName = next == 2 ? zuhrName : context.getString(NAMES[next]);
        remainingMillis = nextPrayerTime.getTimeInMillis() - now;
        if (from != null) progress = (int) (100 * (now - from) / (nextPrayerTime.getTimeInMillis() - from));
    }

    /**
     * Sets the one alarm (request code 1010, to AlarmReceiver) for the first event after now that the
     * user wants: a time's notification, the reminder before it or its iqama after it. Enables
     * BootReceiver and sends the three widget providers what they show. oneTimeOverride (the place
     * changed): an alarm set for the old place is cancelled even when no event is left to set.
     */
    public void schedule(boolean oneTimeOverride) {
        if (oneTimeOverride) new AlarmReceiver().cancelAlarm(context, false);
        long now = params.date.getTimeInMillis();
        String[] event = null;
        long best = Long.MAX_VALUE;
        // Yesterday's midnight and qiyam can still be ahead, and after Isha the next events are tomorrow's.
        for (int day = -1; day <= 1; day++) {
            GregorianCalendar date = (GregorianCalendar) params.date.clone();
            date.add(Calendar.DAY_OF_YEAR, day);
            // Today is this one's own day: its times are left in place for updateWidgets.
            CalendarChecks c = day == 0 ? this : create(context, date, params.latitude, params.longitude, params.altitude,
                    params.pressure, params.temperature);
            c.compute(false);
            GregorianCalendar[] times = {c.fajrTime, c.sunriseTime, c.duhaTime, c.zuhrTime, c.asrTime, c.maghribTime,
                    c.ishaTime, c.midnightTime, c.qiyamTime};
            String[] names = {context.getString(R.string.fajr), context.getString(R.string.sunrise),
                    context.getString(R.string.card_duha), c.zuhrName, context.getString(R.string.asr),
                    context.getString(R.string.maghrib), context.getString(R.string.isha),
                    context.getString(R.string.card_midnight), context.getString(R.string.card_qiyam)};
            for (int i = 0; i < TYPES.length; i++) {
                if (!isValidTime(times[i])) continue;
                String type = TYPES[i];
                long t = times[i].getTimeInMillis();
                // Only the five prayers have an iqama; Friday's Zuhr takes the Juma delay (its row has no notify box).
                boolean prayer = i == 0 || (i >= 3 && i <= 6);
                long[] at = {PrayerPrefs.isNotificationEnabled(context, type) ? t : -1,
                        PrayerPrefs.getPrayerNotify(context, type) ? t - PrayerPrefs.getReminderOffset(context, type) : -1,
                        prayer && PrayerPrefs.isNotifyOnIqama(context, type) ? t + PrayerPrefs.getIqamaInterval(context,
                                i == 3 && c.params.date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? "Juma" : type) : -1};
                for (int k = 0; k < 3; k++) {
                    if (at[k] > now && at[k] < best) {
                        best = at[k];
                        event = new String[]{EVENTS[k], names[i], type};
                    }
                }
            }
        }
        if (event != null) {
            Intent intent = new Intent(context, AlarmReceiver.class).putExtra("event_type", event[0])
                    .putExtra("next_time_name", event[1]).putExtra("next_time_type", event[2]).putExtra("next_time_time", best);
            PendingIntent pending = PendingIntent.getBroadcast(context, 1010, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, best, pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, best, pending);
            }
        }
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        updateWidgets();
    }

    /** APPWIDGET_UPDATE with this day's times and states (computed by schedule) to the three widget providers. */
    private void updateWidgets() {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra("next_prayer_name", nextPrayerName).putExtra("next_prayer_type", nextPrayerKey)
                .putExtra("next_prayer_time", nextPrayerTime == null ? -1 : nextPrayerTime.getTimeInMillis())
                .putExtra("current_prayer_gone_time_percentage", progress).putExtra("zuhr_prayer_name", zuhrName);
        GregorianCalendar[] times = {fajrTime, zuhrTime, asrTime, maghribTime, ishaTime};
        int[] status = {fajrStatus, zuhrStatus, asrStatus, maghribStatus, ishaStatus};
        String[] keys = {"fajr", "zuhr", "asr", "maghrib", "isha"};
        for (int i = 0; i < keys.length; i++) {
            update.putExtra(keys[i] + "_prayer_time", isValidTime(times[i]) ? times[i].getTimeInMillis() : -1)
                    .putExtra(keys[i] + "_prayer_status", status[i]);
        }
        for (Class<?> provider : new Class<?>[]{WidgetNextPrayerProvider.class, WidgetTodayProvider.class, WidgetWatchProvider.class}) {
            context.sendBroadcast(new Intent(update).setClass(context, provider));
        }
    }

    private MoonParams day(int offset, boolean raw) {
        MoonParams p = new MoonParams();
        params.copyTo(p);
        p.addToDate(Calendar.DAY_OF_YEAR, offset);
        p.calculate(context, true, !raw);
        return p;
    }

    /** from + (to - from) × num / den (to null: from + den ms), cleared when a time is missing. */
    private static GregorianCalendar shifted(MoonParams p, GregorianCalendar from, GregorianCalendar to, long num, long den) {
        if (!isValidTime(from) || (to != null && !isValidTime(to))) return p.at(Double.NaN);
        long a = from.getTimeInMillis();
        return p.at(to == null ? a + den : a + (to.getTimeInMillis() - a) * num / den);
    }

    private static Long last(MoonParams p) {
        GregorianCalendar[] t = {p.isha, p.maghrib, p.asr, p.zuhr, p.sunrise, p.fajr};
        for (GregorianCalendar c : t) if (isValidTime(c)) return c.getTimeInMillis();
        return null;
    }

    /** True when the time was computed (HOUR_OF_DAY set). */
    public static boolean isValidTime(GregorianCalendar time) {
        return time != null && time.isSet(Calendar.HOUR_OF_DAY);
    }

    /** All six times computed. */
    public static boolean hasValidTimes(MoonParams p) {
        return isValidTime(p.fajr) && isValidTime(p.sunrise) && isValidTime(p.zuhr) && isValidTime(p.asr)
                && isValidTime(p.maghrib) && isValidTime(p.isha);
    }

    /** All six times computed, in order, with Isha less than a day after Fajr. */
    public static boolean hasRegularTimes(MoonParams p) {
        return hasValidTimes(p) && p.fajr.before(p.sunrise) && p.sunrise.before(p.zuhr) && p.zuhr.before(p.asr)
                && p.asr.before(p.maghrib) && p.maghrib.before(p.isha)
                && p.isha.getTimeInMillis() - p.fajr.getTimeInMillis() <= 86400000L;
    }

    public static boolean isFajrValid(MoonParams p) {
        return isValidTime(p.fajr);
    }

    public static boolean isIshaValid(MoonParams p) {
        return isValidTime(p.isha);
    }

    /** Zuhr on a day with a sunrise and a sunset. */
    public static boolean isZuhrValid(MoonParams p) {
        return isValidTime(p.zuhr) && isValidTime(p.sunrise) && isValidTime(p.maghrib);
    }
}
