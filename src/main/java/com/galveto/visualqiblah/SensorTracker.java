package com.galveto.visualqiblah;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Surface;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.galveto.visualqiblah.utils.DeviceSupport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one sensor and location engine. MiqatApplication creates it and is its listener; the screens
 * reach it through the base field sensorTracker and start it while any of them is started
 * (ActivityCounter). Orientation comes from the rotation vector, or from the magnetometer with the
 * accelerometer or the gravity sensor; sensors run only when such a set exists.
 */
public class SensorTracker implements SensorEventListener, LocationListener {
    public interface SensorListener {
        default void onRotationVector(float[] rotation) {
        }

        void onSensorOrientation(float azimuth, float pitch, float roll);

        /** Accuracy codes: 0 unreliable, 1 good, 2 low or magnetic interference, 3 no reading. */
        default void onSensorAccuracy(float azimuth, int azimuthAccuracy, int rotationAccuracy) {
        }

        default void onLight(float lux) {
        }

        default void onPressure(float pUncalibrated, float pCalibrated) {
        }

        default void onLocation(Location loc) {
        }
    }

    /** Rotation matrices and angles, reused from one sensor event to the next. */
    private final float[] r = new float[9], out = new float[9], upright = new float[9], o = new float[3];

    public static final int MODE_ROTATION_VECTOR = 0, MODE_ACCELEROMETER = 1, MODE_GRAVITY = 2;

    public boolean openGlSupported, compassSupported, rotationVectorSupported;
    /** Set once the screens asked for the address of the current fix. */
    public boolean locationInfoRequested;
    /** °C from the ambient temperature sensor once started; NaN until it reports. */
    public volatile float ambientTemperature = Float.NaN;

    private final Context context;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    private final Set<Integer> extraSensors = new HashSet<>();
    private SensorListener listener;
    private int mode, displayRotation, delay = SensorManager.SENSOR_DELAY_UI;
    private boolean running, sensorsOn, modeChosen;
    private float[] gravity, geomagnetic;
    /** At the last fix: magnetic north's angle from true north, added to the compass heading. */
    private float declination;
    private int compassAccuracy = 3, rotationAccuracy = 3;
    private boolean interference;
    private Location lastLocation, lastGeocoded;

    public SensorTracker(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        detect();
    }

    /** What the device offers; checked again at each start. */
    private void detect() {
        boolean magnetic = has(Sensor.TYPE_MAGNETIC_FIELD);
        rotationVectorSupported = has(Sensor.TYPE_ROTATION_VECTOR);
        compassSupported = rotationVectorSupported
                || magnetic && (has(Sensor.TYPE_ACCELEROMETER) || has(Sensor.TYPE_GRAVITY));
        openGlSupported = DeviceSupport.isOpenGlSupported(context);
        if (!modeChosen) mode = rotationVectorSupported ? MODE_ROTATION_VECTOR
                : has(Sensor.TYPE_ACCELEROMETER) ? MODE_ACCELEROMETER : MODE_GRAVITY;
    }

    private boolean has(int type) {
        return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
    }

    public void attach(SensorListener listener) {
        this.listener = listener;
    }

    /** Sensors and location updates; called when the first screen starts. */
    public void start() {
        running = true;
        detect();
        resume();
        if (!hasPermission()) return;
        Location last = getLastLocation();
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            locationManager.requestLocationUpdates(provider, 5000, 5f, this, Looper.getMainLooper());
        }
        if (last != null) onLocationChanged(last);
    }

    /** Called when the last screen stops. */
    public void stop() {
        running = false;
        pause();
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isRunning() {
        return running;
    }

    /** Registers the sensors of the current mode, when the device has a usable set. */
    public void resume() {
        if (sensorManager == null) return;
        sensorManager.unregisterListener(this);
        sensorsOn = compassSupported;
        if (sensorsOn) {
            register(mode == MODE_ROTATION_VECTOR ? Sensor.TYPE_ROTATION_VECTOR
                    : mode == MODE_ACCELEROMETER ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_GRAVITY);
            register(Sensor.TYPE_MAGNETIC_FIELD);
        }
        for (int type : extraSensors) register(type);
    }

    /** Stops the sensors; location updates go on. */
    public void pause() {
        sensorsOn = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    private void register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) sensorManager.registerListener(this, sensor, delay);
    }

    /** Light, pressure and other single sensors, on top of the orientation set. */
    public void startSensor(int type) {
        extraSensors.add(type);
        if (running && sensorManager != null) register(type);
    }

    public void stopSensor(int type) {
        extraSensors.remove(type);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(type);
        if (sensor != null) sensorManager.unregisterListener(this, sensor);
    }

    public void setSensorMode(int mode) {
        this.mode = mode;
        modeChosen = true;
        if (sensorsOn) resume();
    }

    public void setDisplayRotation(int rotation) {
        displayRotation = rotation;
    }

    /** A SensorManager.SENSOR_DELAY_* constant or a period in microseconds. */
    public void setUpdateInterval(int delay) {
        this.delay = delay;
        if (running) resume();
    }

    public boolean isLocationEnabled() {
        return DeviceSupport.isLocationEnabled(context);
    }

    private boolean hasPermission() {
        return locationManager != null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest fix seen or known to the providers; null without one or without permission. */
    public Location getLastLocation() {
        if (lastLocation != null || !hasPermission()) return lastLocation;
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
        PrayerPrefs.saveLocations(context, Collections.singletonList(location), true);
        if (listener != null) listener.onLocation(location);
        // The address is fetched again only after a move of more than 1 km.
        if (context instanceof MiqatApplication && (lastGeocoded == null || location.distanceTo(lastGeocoded) > 1000)) {
            lastGeocoded = location;
            AngleFormatter.geocode(location.getLatitude(), location.getLongitude(), context,
                    ((MiqatApplication) context).getLocationInfoNotifier());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) return;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                listener.onRotationVector(event.values);
                SensorManager.getRotationMatrixFromVector(r, event.values);
                orient(r);
                break;
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_GRAVITY:
                gravity = event.values.clone();
                if (mode != MODE_ROTATION_VECTOR && geomagnetic != null
                        && SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) orient(r);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                // The earth's field is 25-65 µT; readings well outside mean interference.
                double field = Math.sqrt(geomagnetic[0] * geomagnetic[0] + geomagnetic[1] * geomagnetic[1]
                        + geomagnetic[2] * geomagnetic[2]);
                interference = field < 20 || field > 70;
                break;
            case Sensor.TYPE_LIGHT:
                listener.onLight(event.values[0]);
                break;
            case Sensor.TYPE_PRESSURE:
                listener.onPressure(event.values[0], event.values[0]);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                ambientTemperature = event.values[0];
                break;
        }
    }

    private void orient(float[] r) {
        int x = SensorManager.AXIS_X, y = SensorManager.AXIS_Y;
        switch (displayRotation) {
            case Surface.ROTATION_90: x = SensorManager.AXIS_Y; y = SensorManager.AXIS_MINUS_X; break;
            case Surface.ROTATION_180: x = SensorManager.AXIS_MINUS_X; y = SensorManager.AXIS_MINUS_Y; break;
            case Surface.ROTATION_270: x = SensorManager.AXIS_MINUS_Y; y = SensorManager.AXIS_X; break;
        }
        SensorManager.remapCoordinateSystem(r, x, y, out);
        SensorManager.getOrientation(out, o);
        if (Math.abs(o[1]) > Math.PI / 4) {
            // held upright: the heading and pitch of the camera's axis
            SensorManager.remapCoordinateSystem(out, SensorManager.AXIS_X, SensorManager.AXIS_Z, upright);
            SensorManager.getOrientation(upright, o);
        }
        // from true north, as the qiblah bearing is
        float azimuth = ((float) Math.toDegrees(o[0]) + declination + 360) % 360;
        listener.onSensorOrientation(azimuth, (float) Math.toDegrees(o[1]), (float) Math.toDegrees(o[2]));
        listener.onSensorAccuracy(azimuth, interference ? 2 : compassAccuracy, rotationAccuracy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // SensorManager: -1 no contact, 0 unreliable, 1 low, 2 medium, 3 high.
        int code = accuracy <= SensorManager.SENSOR_STATUS_UNRELIABLE ? 0
                : accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW ? 2 : 1;
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) compassAccuracy = code;
        else if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) rotationAccuracy = code;
    }
}
