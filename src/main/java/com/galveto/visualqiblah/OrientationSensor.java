package com.galveto.visualqiblah;

import android.content.Context;

/**
 * A screen's own orientation feed (the 3D camera view): a private SensorTracker that runs only its
 * sensors, between start and stop, and only on a device with a usable sensor set.
 */
public class OrientationSensor implements SensorTracker.SensorListener {
    public interface OrientationListener {
        void setYaw(float yaw);

        void setPitchAndRoll(float pitch, float roll);
    }

    private final SensorTracker tracker;
    private OrientationListener listener;

    public OrientationSensor(Context context) {
        tracker = new SensorTracker(context);
        tracker.attach(this);
    }

    public void start(OrientationListener listener) {
        this.listener = listener;
        tracker.resume();
    }

    public void stop() {
        tracker.pause();
    }

    @Override
    public void onSensorOrientation(float azimuth, float pitch, float roll) {
        if (listener == null) return;
        listener.setYaw(azimuth);
        listener.setPitchAndRoll(pitch, roll);
    }
}
