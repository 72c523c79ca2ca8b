package com.galveto.visualqiblah;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;
import java.util.TimeZone;

/**
 * The app's settings over the default SharedPreferences. Getters that callers switch on or compare
 * never return null. Methods taking a bare key such as "Fajr" prefix it per method, so one stored key
 * never holds two types.
 */
public final class PrayerPrefs {

    private PrayerPrefs() {
    }

    static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    private static String str(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    private static void put(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    private static boolean bool(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    private static void put(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    private static long lng(Context ctx, String key, long def) {
        return prefs(ctx).getLong(key, def);
    }

    private static void put(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    private static double dbl(Context ctx, String key, double def) {
        SharedPreferences p = prefs(ctx);
        return p.contains(key) ? Double.longBitsToDouble(p.getLong(key, 0)) : def;
    }

    private static void put(Context ctx, String key, double value) {
        prefs(ctx).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    // ---- calculation method and Fajr/Isha criteria ("18.0" = angle in degrees, "90 min" = interval)

    /** Method key: muslim_world_league, isna, egypt, umm_al_qura, karachi, tehran, jafari, custom_fajr_isha_criteria. */
    public static String getCalculationMethod(Context ctx) {
        return str(ctx, "calculation_method", "muslim_world_league");
    }

    public static void setCalculationMethod(Context ctx, String method) {
        put(ctx, "calculation_method", method);
    }

    /** The user's own criteria {fajr, isha}, used by the custom_fajr_isha_criteria method. */
    public static String[] getFajrIshaCriteria(Context ctx) {
        return new String[]{str(ctx, "fajr_criteria", "18.0"), str(ctx, "isha_criteria", "17.0")};
    }

    public static void saveFajrCriteria(Context ctx, String criteria) {
        put(ctx, "fajr_criteria", criteria);
    }

    public static void saveIshaCriteria(Context ctx, String criteria) {
        put(ctx, "isha_criteria", criteria);
    }

    /** The criteria {fajr, isha} of the selected calculation method. */
    public static String[] getCalculationMethods(Context ctx) {
        return getCalculationMethods(ctx, getCalculationMethod(ctx));
    }

    /** The criteria {fajr, isha} of the given method. */
    public static String[] getCalculationMethods(Context ctx, String method) {
        switch (method) {
            case "isna":
                return new String[]{"15.0", "15.0"};
            case "egypt":
                return new String[]{"19.5", "17.5"};
            case "umm_al_qura":
                return new String[]{"18.5", "90 min"};
            case "karachi":
                return new String[]{"18.0", "18.0"};
            case "tehran":
                return new String[]{"17.7", "14.0"};
            case "jafari":
                return new String[]{"16.0", "14.0"};
            case "custom_fajr_isha_criteria":
                return getFajrIshaCriteria(ctx);
            default:
                return new String[]{"18.0", "17.0"};
        }
    }

    /** The Fajr depression angle of the selected method, or 0 when Fajr is set by an interval. */
    public static double getFajrAngle(Context ctx) {
        return angleOf(getCalculationMethods(ctx)[0]);
    }

    /** The Isha depression angle of the selected method, or 0 when Isha is set by an interval. */
    public static double getIshaAngle(Context ctx) {
        return angleOf(getCalculationMethods(ctx)[1]);
    }

    private static double angleOf(String criteria) {
        return com.galveto.visualqiblah.utils.DeviceSupport.isIntervalCriteria(criteria) ? 0
                : com.galveto.visualqiblah.utils.DeviceSupport.getCriteriaValue(criteria);
    }

    /** "standard" (shadow factor 1) or "hanafi" (2). */
    public static String getAsrMethod(Context ctx) {
        return str(ctx, "asr_method", "standard");
    }

    public static void setAsrMethod(Context ctx, String method) {
        put(ctx, "asr_method", method);
    }

    /** "none", "nearest_day" or "nearest_latitude". */
    public static String getHighLatitudeMethod(Context ctx) {
        return str(ctx, "high_latitude_method", "none");
    }

    public static void setHighLatitudeMethod(Context ctx, String method) {
        put(ctx, "high_latitude_method", method);
    }

    /** The day found by the nearest-day search (ms), 0 when never searched. */
    public static long getNearestDayDate(Context ctx) {
        return lng(ctx, "nearest_day_date", 0);
    }

    public static void setNearestDayDate(Context ctx, long millis) {
        put(ctx, "nearest_day_date", millis);
    }

    /** Fajr of the nearest day, ms from that day's base time (may be negative or over 24 h). */
    public static long getNearestDayFajr(Context ctx) {
        return lng(ctx, "nearest_day_fajr", 0);
    }

    public static void setNearestDayFajr(Context ctx, long offset) {
        put(ctx, "nearest_day_fajr", offset);
    }

    public static long getNearestDayIsha(Context ctx) {
        return lng(ctx, "nearest_day_isha", 0);
    }

    public static void setNearestDayIsha(Context ctx, long offset) {
        put(ctx, "nearest_day_isha", offset);
    }

    /** The latitude found by the nearest-latitude search, 0 when never searched. */
    public static double getNearestLatitude(Context ctx) {
        return dbl(ctx, "nearest_latitude", 0);
    }

    public static void setNearestLatitude(Context ctx, double latitude) {
        put(ctx, "nearest_latitude", latitude);
    }

    public static String getNearestLatitudeOption(Context ctx) {
        return str(ctx, "nearest_latitude_option", "prefNearestLatitudeOptionReplaceMissing");
    }

    public static void setNearestLatitudeOption(Context ctx, String option) {
        put(ctx, "nearest_latitude_option", option);
    }

    // ---- observer height, temperature, pressure

    /** "default_height", "gps_height" or "manual_height". */
    public static String getHeightMode(Context ctx) {
        return str(ctx, "height_mode", "default_height");
    }

    public static void setHeightMode(Context ctx, String mode) {
        put(ctx, "height_mode", mode);
    }

    /** The manual height in metres. */
    public static double getHeight(Context ctx) {
        return dbl(ctx, "manual_height", 0.0);
    }

    public static void setHeight(Context ctx, double metres) {
        put(ctx, "manual_height", metres);
    }

    /** The altitude of the last saved fix that had one, in metres. */
    public static double getGpsHeight(Context ctx) {
        return dbl(ctx, "gps_height", 0.0);
    }

    /** "default_temperature", "ambient_temperature", "battery_temperature" or "manual_temperature". */
    public static String getTemperatureMode(Context ctx) {
        return str(ctx, "temperature_mode", "default_temperature");
    }

    public static void setTemperatureMode(Context ctx, String mode) {
        put(ctx, "temperature_mode", mode);
    }

    /** °C. */
    public static double getTemperature(Context ctx) {
        return dbl(ctx, "temperature", 20.0);
    }

    public static void setTemperature(Context ctx, double celsius) {
        put(ctx, "temperature", celsius);
    }

    /** "default_pressure", "barometer_pressure" or "manual_pressure". */
    public static String getPressureMode(Context ctx) {
        return str(ctx, "pressure_mode", "default_pressure");
    }

    public static void setPressureMode(Context ctx, String mode) {
        put(ctx, "pressure_mode", mode);
    }

    /** mbar. */
    public static double getPressure(Context ctx) {
        return dbl(ctx, "pressure", 1010.0);
    }

    public static void setPressure(Context ctx, double mbar) {
        put(ctx, "pressure", mbar);
    }

    /** Whether height, temperature and pressure change sunrise and sunset. */
    public static boolean isAffectRiseSet(Context ctx) {
        return bool(ctx, "affect_rise_set", false);
    }

    public static void setAffectRiseSet(Context ctx, boolean affect) {
        put(ctx, "affect_rise_set", affect);
    }

    /** What MiqatApplication stored through AppPreferences for the ambient temperature sensor. */
    public static boolean isAmbientSensorAvailable(Context ctx) {
        return bool(ctx, AppPreferences.AMBIENT_TEMPERATURE_SENSOR, false);
    }

    /** The device's standard time zone, hours east of UTC. */
    public static double getTimeZone(Context ctx) {
        return TimeZone.getDefault().getRawOffset() / 3600000.0;
    }

    /** The device's daylight-saving shift now, in hours (0 outside DST). */
    public static double getDaylightSaving(Context ctx) {
        TimeZone tz = TimeZone.getDefault();
        return tz.inDaylightTime(new java.util.Date()) ? tz.getDSTSavings() / 3600000.0 : 0;
    }

    // ---- per-time settings ("Fajr", "Sunrise", "Zuhr", "Asr", "Maghrib", "Isha", ...)

    /** The user's correction of a prayer time, in minutes. */
    public static long getPrayerAdjustment(Context ctx, String time) {
        return lng(ctx, "adjust_" + time, 0);
    }

    public static void setPrayerAdjustment(Context ctx, String time, long minutes) {
        put(ctx, "adjust_" + time, minutes);
    }

    /** How long before the time its reminder fires, in ms (default 10 min). */
    public static long getReminderOffset(Context ctx, String time) {
        return lng(ctx, "remind_" + time, 10 * 60 * 1000L);
    }

    public static void setReminderOffset(Context ctx, String time, long millis) {
        put(ctx, "remind_" + time, millis);
    }

    /** Whether the reminder before the time is on. */
    public static boolean getPrayerNotify(Context ctx, String time) {
        return bool(ctx, "remind_notify_" + time, false);
    }

    public static void setPrayerNotify(Context ctx, String time, boolean notify) {
        put(ctx, "remind_notify_" + time, notify);
    }

    /** Whether the time itself is notified. */
    public static boolean isNotificationEnabled(Context ctx, String time) {
        return bool(ctx, "notify_" + time, false);
    }

    public static void setNotificationEnabled(Context ctx, String time, boolean notify) {
        put(ctx, "notify_" + time, notify);
    }

    /** Delay from the prayer time to its iqama, in ms: Fajr 30, Maghrib 10, others 20 min. */
    public static long getIqamaInterval(Context ctx, String prayer) {
        return lng(ctx, "iqama_" + prayer, ("Fajr".equals(prayer) ? 30 : "Maghrib".equals(prayer) ? 10 : 20) * 60000L);
    }

    public static void setIqamaInterval(Context ctx, String prayer, long millis) {
        put(ctx, "iqama_" + prayer, millis);
    }

    public static boolean isNotifyOnIqama(Context ctx, String prayer) {
        return bool(ctx, "iqama_notify_" + prayer, false);
    }

    public static void setNotifyOnIqama(Context ctx, String prayer, boolean notify) {
        put(ctx, "iqama_notify_" + prayer, notify);
    }

    // ---- notification sounds (full keys such as "prefPrayerNotificationAdhanUri")

    /** Sound type: prayer "adhan", iqama "iqama", others "notification" until chosen. */
    public static String getType(Context ctx, String key) {
        return str(ctx, key, key.startsWith("prefPrayer") ? "adhan" : key.startsWith("prefIqama") ? "iqama" : "notification");
    }

    public static void setType(Context ctx, String key, String type) {
        put(ctx, key, type);
    }

    public static String getUri(Context ctx, String key) {
        return str(ctx, key, "");
    }

    public static void setUri(Context ctx, String key, String uri) {
        put(ctx, key, uri);
    }

    public static String getTitle(Context ctx, String key) {
        return str(ctx, key, "");
    }

    public static void setTitle(Context ctx, String key, String title) {
        put(ctx, key, title);
    }

    public static String getRaw(Context ctx, String key) {
        return str(ctx, key, "");
    }

    public static void setRaw(Context ctx, String key, String rawName) {
        put(ctx, key, rawName);
    }

    /** Id of the live notification channel, "" while none was created. */
    public static String getChannel(Context ctx, String key) {
        return str(ctx, key, "");
    }

    public static void setChannel(Context ctx, String key, String channelId) {
        put(ctx, key, channelId);
    }

    public static boolean getBoolean(Context ctx, String key) {
        return bool(ctx, key, false);
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        put(ctx, key, value);
    }

    // ---- location

    /** The last saved fix (latitude, longitude, altitude, accuracy, time), or null before the first. */
    public static Location getLastLocation(Context ctx) {
        if (!prefs(ctx).contains("location_lat")) return null;
        Location l = new Location("saved");
        l.setLatitude(getLatitude(ctx));
        l.setLongitude(getLongitude(ctx));
        if (prefs(ctx).contains("gps_height")) l.setAltitude(getGpsHeight(ctx));
        l.setAccuracy(prefs(ctx).getFloat("location_accuracy", 0f));
        l.setTime(lng(ctx, "location_time", 0));
        return l;
    }

    public static double getLatitude(Context ctx) {
        return dbl(ctx, "location_lat", 0.0);
    }

    public static double getLongitude(Context ctx) {
        return dbl(ctx, "location_lon", 0.0);
    }

    /** Saves the newest fix of the list; with withAltitude its altitude (if any) becomes the GPS height. */
    public static void saveLocations(Context ctx, List<Location> locations, boolean withAltitude) {
        if (locations == null || locations.isEmpty()) return;
        Location l = locations.get(locations.size() - 1);
        put(ctx, "location_lat", l.getLatitude());
        put(ctx, "location_lon", l.getLongitude());
        put(ctx, "location_time", l.getTime());
        prefs(ctx).edit().putFloat("location_accuracy", l.getAccuracy()).apply();
        if (withAltitude && l.hasAltitude()) put(ctx, "gps_height", l.getAltitude());
    }

    /** ISO code of the country whose presets were last offered, "" when none. */
    public static String getSavedCountry(Context ctx) {
        return str(ctx, "saved_country", "");
    }

    public static void saveCountry(Context ctx, String countryCode) {
        put(ctx, "saved_country", countryCode);
    }

    // ---- screens

    public static boolean isShowAssistant(Context ctx) {
        return bool(ctx, "show_assistant", true);
    }

    public static void setShowAssistant(Context ctx, boolean show) {
        put(ctx, "show_assistant", show);
    }

    public static boolean isTimeZoneWarningHidden(Context ctx) {
        return bool(ctx, "time_zone_warning_hidden", false);
    }

    public static void setTimeZoneWarningHidden(Context ctx, boolean hidden) {
        put(ctx, "time_zone_warning_hidden", hidden);
    }

    public static boolean isHighLatitudeWarningHidden(Context ctx) {
        return bool(ctx, "high_latitude_warning_hidden", false);
    }

    public static void setHighLatitudeWarningHidden(Context ctx, boolean hidden) {
        put(ctx, "high_latitude_warning_hidden", hidden);
    }

    public static boolean isSettingsPromptHidden(Context ctx) {
        return bool(ctx, "settings_prompt_hidden", false);
    }

    public static void setSettingsPromptHidden(Context ctx, boolean hidden) {
        put(ctx, "settings_prompt_hidden", hidden);
    }

    /** Whether the prayers screen shows height, temperature and pressure. */
    public static boolean isEnvironmentDataEnabled(Context ctx) {
        return bool(ctx, "environment_data_enabled", true);
    }

    /** "metric" (km, m) or "imperial" (miles, feet). */
    public static String getUnits(Context ctx) {
        return str(ctx, "units", "metric");
    }

    public static void setUnits(Context ctx, String units) {
        put(ctx, "units", units);
    }

    public static boolean isTopocentric(Context ctx) {
        return bool(ctx, "topocentric", false);
    }

    public static void setTopocentric(Context ctx, boolean topocentric) {
        put(ctx, "topocentric", topocentric);
    }

    public static boolean isCameraViewEnabled(Context ctx) {
        return bool(ctx, "camera_view_enabled", false);
    }

    public static void setCameraViewEnabled(Context ctx, boolean enabled) {
        put(ctx, "camera_view_enabled", enabled);
    }

    public static boolean isPhotosphereEnabled(Context ctx) {
        return bool(ctx, "photosphere_enabled", false);
    }

    public static void setPhotosphereEnabled(Context ctx, boolean enabled) {
        put(ctx, "photosphere_enabled", enabled);
    }

    // ---- map (camera keys are separate from the saved location)

    public static float getZoom(Context ctx, float def) {
        return prefs(ctx).getFloat("map_zoom", def);
    }

    public static float getBearing(Context ctx) {
        return prefs(ctx).getFloat("map_bearing", 0f);
    }

    public static void saveCameraPosition(Context ctx, CameraPosition position) {
        prefs(ctx).edit().putFloat("map_zoom", position.zoom).putFloat("map_bearing", position.bearing).apply();
    }

    /** GoogleMap.MAP_TYPE_* (1 = normal). */
    public static int getMapType(Context ctx) {
        return prefs(ctx).getInt("map_type", 1);
    }

    public static void saveMapType(Context ctx, int type) {
        prefs(ctx).edit().putInt("map_type", type).apply();
    }

    /** "line" or "dots". */
    public static String getLinePattern(Context ctx) {
        return str(ctx, "map_line_pattern", "line");
    }

    /** "green", "red" or "blue". */
    public static String getLineColor(Context ctx) {
        return str(ctx, "map_line_color", "green");
    }

    public static boolean wasCompassEnabled(Context ctx) {
        return bool(ctx, "map_compass_enabled", true);
    }

    public static void setCompassEnabled(Context ctx, boolean enabled) {
        put(ctx, "map_compass_enabled", enabled);
    }
}
