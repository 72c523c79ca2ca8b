package com.galveto.visualqiblah.callbacks;

/**
 * Device orientation in degrees: the bearing the device points to, clockwise from true north (the
 * map), and the same turn counter-clockwise with pitch and roll (the 3D view's alignment).
 */
public class OrientationCallbacks extends Callbacks<OrientationCallbacks.OrientationListener> {
    public interface OrientationListener {
        default void onBearingChanged(float bearing) {
        }

        default void onAlignmentChanged(float azimuth, float pitch, float roll) {
        }
    }

    public void updateOrientation(float bearing, float pitch, float roll) {
        for (OrientationListener l : listeners) {
            l.onBearingChanged(bearing);
            l.onAlignmentChanged((360 - bearing) % 360, pitch, roll);
        }
    }
}
