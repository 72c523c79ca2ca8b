package com.galveto.visualqiblah.callbacks;

/**
 * Compass accuracy with the heading it belongs to, and the last barometer reading. Accuracy codes:
 * 0 unreliable, 1 good, 2 low or magnetic interference, 3 no reading.
 */
public class AccuracyCallbacks extends Callbacks<AccuracyCallbacks.AccuracyListener> {
    public interface AccuracyListener {
        void onAccuracyChanged(float heading, int accuracy, int status);
    }

    /** hPa; NaN until the barometer reports. */
    public volatile float pressure = Float.NaN;

    public void updateAccuracy(float heading, int accuracy, int status) {
        for (AccuracyListener l : listeners) l.onAccuracyChanged(heading, accuracy, status);
    }

    public void updatePressure(float uncalibrated, float calibrated) {
        pressure = uncalibrated;
    }
}
