/*
 * Records which sensors the device has, whether sensors are enabled, and which sensor combination
 * is chosen. Each flag is stored as a boolean under its own key through PrayerPrefs.setBoolean,
 * while the combination is stored as a string directly on the store from PrayerPrefs.prefs.
 */
package com.galveto.visualqiblah;

import android.content.Context;

/** The sensors MiqatApplication found, in the same store as PrayerPrefs. */
public final class AppPreferences {
    /**
     * The key the ambient temperature flag is stored under. It is package-visible, so other
     * classes can read the flag back by the same key.
     */
    static final String AMBIENT_TEMPERATURE_SENSOR = "uncalibrated_sensor_present";

    private AppPreferences() {
    }

    public static void setMagnetometerPresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, "magnetometer_present", present);
    }

    public static void setAccelerometerPresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, "accelerometer_present", present);
    }

    public static void setRotationVectorPresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, "rotation_vector_present", present);
    }

    public static void setGyroscopePresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, "gyroscope_present", present);
    }

    public static void setGravityPresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, "gravity_present", present);
    }

    public static void setPressurePresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, "pressure_present", present);
    }

    public static void setAmbientTemperaturePresent(Context ctx, boolean present) {
        PrayerPrefs.setBoolean(ctx, AMBIENT_TEMPERATURE_SENSOR, present);
    }

    public static void setSensorsEnabled(Context ctx, boolean enabled) {
        PrayerPrefs.setBoolean(ctx, "sensors_enabled", enabled);
    }

    /** "R" (rotation vector), "AM" (accelerometer + magnetometer) or "GM" (gravity + magnetometer). */
    public static void setSensorCombination(Context ctx, String combination) {
        // This one skips PrayerPrefs.setBoolean and edits the store directly, because the value is
        // a string. The editor change only takes effect when apply() runs.
        PrayerPrefs.prefs(ctx).edit().putString("prefUsedSensors", combination).apply();
    }
}
