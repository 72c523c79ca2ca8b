/*
 * Application-wide hub for the device's orientation and environment sensors. At startup it scans
 * the sensor list and records which relevant sensors exist, both in its own flags and in
 * AppPreferences. It then decides whether orientation can be computed and creates a single
 * SensorTracker with itself attached as listener. Each reading the tracker reports is forwarded to
 * one of the long-lived callback helpers, which screens reach through the getters. Screens drive
 * the tracker through the start, stop, pause and resume wrappers, which need sensorTracker to be
 * set, so they work only between onCreate and onTerminate.
 */
package com.galveto.visualqiblah;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.support.v7.app.AppCompatDelegate;

import com.galveto.visualqiblah.callbacks.AccuracyCallbacks;
import com.galveto.visualqiblah.callbacks.GravityCallbacks;
import com.galveto.visualqiblah.callbacks.LightCallbacks;
import com.galveto.visualqiblah.callbacks.LocationCallbacks;
import com.galveto.visualqiblah.callbacks.LocationInfoCallbacks;
import com.galveto.visualqiblah.callbacks.MagneticCallbacks;
import com.galveto.visualqiblah.callbacks.OrientationCallbacks;
import com.galveto.visualqiblah.callbacks.RotationCallbacks;
import com.galveto.visualqiblah.utils.DeviceSupport;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MiqatApplication extends Application implements SensorTracker.SensorListener {
    static {
        // Runs once when the class loads, before any screen inflates a layout, so that AppCompat
        // can resolve vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Volatile so that flags written in onCreate are visible to other threads without locking;
     * sensorsEnabled gates startTracking and both per-sensor wrappers.
     */
    public volatile boolean sensorsEnabled = false;
    public volatile boolean locationEnabled;
    public volatile boolean gyroscopePresent;
    public volatile boolean magnetometerPresent;
    public volatile boolean pressurePresent;
    public volatile boolean ambientTemperaturePresent;
    public volatile boolean rotationVectorPresent;
    private volatile boolean accelerometerPresent;
    private volatile boolean gravityPresent;
    /**
     * Each helper is created once and never replaced, so a reference fetched through its getter
     * stays the same object that the listener overrides below update.
     */
    private final OrientationCallbacks sensorHelper = new OrientationCallbacks();
    private final RotationCallbacks rotationHelper = new RotationCallbacks();
    private final LightCallbacks lightHelper = new LightCallbacks();
    private final AccuracyCallbacks accuracyHelper = new AccuracyCallbacks();
    private final LocationCallbacks locationHelper = new LocationCallbacks(new LatLng(0, 0));
    private final MagneticCallbacks magneticHelper = new MagneticCallbacks();
    private final GravityCallbacks gravityHelper = new GravityCallbacks(new LatLng(0, 0));
    private final LocationInfoCallbacks locationInfoNotifier = new LocationInfoCallbacks();
    /**
     * Null until onCreate reaches its last lines and again after onTerminate; every wrapper that
     * touches it assumes it is set.
     */
    private SensorTracker sensorTracker;
    private boolean moonFlag = false;

    public boolean isMoonFlag() {
        return moonFlag;
    }

    public void setMoonFlag(boolean moonFlag) {
        this.moonFlag = moonFlag;
    }

    public boolean isSunFlag() {
        return sunFlag;
    }

    public void setSunFlag(boolean sunFlag) {
        this.sunFlag = sunFlag;
    }

    private boolean sunFlag = false;

    public OrientationCallbacks getSensorHelper() {
        return sensorHelper;
    }

    public RotationCallbacks getRotationHelper() {
        return rotationHelper;
    }

    public LightCallbacks getLightHelper() {
        return lightHelper;
    }

    public AccuracyCallbacks getAccuracyHelper() {
        return accuracyHelper;
    }

    public LocationCallbacks getLocationHelper() {
        return locationHelper;
    }

    public MagneticCallbacks getMagneticHelper() {
        return magneticHelper;
    }

    public GravityCallbacks getGravityHelper() {
        return gravityHelper;
    }

    public LocationInfoCallbacks getLocationInfoNotifier() {
        return locationInfoNotifier;
    }

    public SensorTracker getSensorTracker() {
        return sensorTracker;
    }

    private Context appContext;
    private String versionName;

    public String getVersionName() {
        return versionName;
    }

    public Location getLastLocation() {
        return sensorTracker.getLastLocation();
    }

    public boolean isSensorsEnabled() {
        return sensorsEnabled;
    }

    public boolean isTrackerReady() {
        return sensorTracker.isLocationEnabled();
    }

    public void resumeTracker() {
        sensorTracker.resume();
    }


    public void pauseTracker() {
        sensorTracker.pause();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        PackageManager manager = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        // Placeholder kept when the package lookup below throws.
        versionName = "N/A";
        try {
            versionName = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Location availability is read once at startup and is not refreshed in this class.
        locationEnabled = DeviceSupport.isLocationEnabled(getApplicationContext());
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // TYPE_ALL returns every sensor, but only the seven types in the switch set a flag, and
        // each flag only goes from false to true, so several sensors of one type change nothing.
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        //iterate through sensor list and determine if device provides any rotation tracking sensors
        for (Sensor sensor : sensorList) {
            int type = sensor.getType();
            switch (type) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magnetometerPresent = true;
                    AppPreferences.setMagnetometerPresent(appContext, magnetometerPresent);
                    continue;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerPresent = true;
                    AppPreferences.setAccelerometerPresent(appContext, accelerometerPresent);
                    continue;
                case Sensor.TYPE_ROTATION_VECTOR:
                    rotationVectorPresent = true;
                    AppPreferences.setRotationVectorPresent(appContext, rotationVectorPresent);
                    continue;
                case Sensor.TYPE_GYROSCOPE:
                    gyroscopePresent = true;
                    AppPreferences.setGyroscopePresent(appContext, gyroscopePresent);
                    continue;
                case Sensor.TYPE_GRAVITY:
                    gravityPresent = true;
                    AppPreferences.setGravityPresent(appContext, gravityPresent);
                    continue;
                case Sensor.TYPE_PRESSURE:
                    pressurePresent = true;
                    AppPreferences.setPressurePresent(appContext, pressurePresent);
                    continue;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    ambientTemperaturePresent = true;
                    AppPreferences.setAmbientTemperaturePresent(appContext, ambientTemperaturePresent);
                default:
                    continue;
            }
        }
        // Orientation needs a rotation vector sensor, or a magnetometer together with an accelerometer or gravity sensor
        if (!rotationVectorPresent && !(accelerometerPresent && magnetometerPresent) & !(gravityPresent && magnetometerPresent)) {
            // Reached when none of the three combinations exists; the preference is still written
            // so that false is stored explicitly.
            sensorsEnabled = false;
            AppPreferences.setSensorsEnabled(appContext, sensorsEnabled);
        }
        else if (rotationVectorPresent | (accelerometerPresent && magnetometerPresent) || (gravityPresent && magnetometerPresent)) {
            // Example: an accelerometer and a magnetometer without a rotation vector sensor make
            // the first test false, so this branch sets sensorsEnabled and writes the combination
            // AM.
            sensorsEnabled = true;
            AppPreferences.setSensorsEnabled(appContext, sensorsEnabled);
            // When several combinations hold, each matching setter runs in turn, so R, if present,
            // is written last, after AM and GM.
            if(gravityPresent && magnetometerPresent){AppPreferences.setSensorCombination(appContext,"GM");}
            if(accelerometerPresent && magnetometerPresent){AppPreferences.setSensorCombination(appContext,"AM");}
            if(rotationVectorPresent){AppPreferences.setSensorCombination(appContext,"R");}

        }
        // Created only after all flags and preferences are set; attach passes this object, which
        // implements SensorTracker.SensorListener.
        sensorTracker = new SensorTracker(this);
        sensorTracker.attach(this);
    }

    @Override
    public void onTerminate() {
        // Releases the tracker, then drops the reference, so that no later call reaches a released
        // instance.
        sensorTracker.release();
        sensorTracker = null;
        super.onTerminate();
    }

    @Override
    public void onRotationVector(float[] rotation) {
        // Each listener override passes its values unchanged to the matching helper; pressure and
        // accuracy readings both go to accuracyHelper.
        rotationHelper.updateRotation(rotation);
    }

    @Override
    public void onLight(float lux) {
        lightHelper.updateLight(lux);
    }

    @Override
    public void onPressure(float pUncalibrated, float pCalibrated) {
        accuracyHelper.updatePressure(pUncalibrated, pCalibrated);
    }

    @Override
    public void onLocation(Location loc) {
        locationHelper.updateLocation(loc);
    }

    @Override
    public void onSensorAccuracy(float azimuth, int azimuthAccuracy, int rotationAccuracy) {
        accuracyHelper.updateAccuracy(azimuth, azimuthAccuracy, rotationAccuracy);
    }

    @Override
    public void onSensorOrientation(float azimuth, float pitch, float roll) {
        sensorHelper.updateOrientation(azimuth, pitch, roll);
    }

    public void startSensorIfEnabled(final int type) {
        // Ignored when no usable sensor combination was found at startup, so this method never
        // asks the tracker to start a sensor in that case.
        if (sensorsEnabled) {
            sensorTracker.startSensor(type);
        }
    }

    public void stopSensorIfEnabled(final int type) {
        if (sensorsEnabled) {
            sensorTracker.stopSensor(type);
        }
    }

    public void setSensorMode(int mode) {
        sensorTracker.setSensorMode(mode);
    }

    public void startTracking() {
        // Same gate as startSensorIfEnabled; stopTracking below calls stop without it.
        if (sensorsEnabled) {
            sensorTracker.start();
        }
    }

    public void stopTracking() {
        sensorTracker.stop();
    }

}
