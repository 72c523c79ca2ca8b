package com.galveto.visualqiblah.callbacks;

/** Device orientation in degrees: azimuth 0-360 from magnetic north, pitch and roll. */
public class OrientationCallbacks extends Callbacks<OrientationCallbacks.OrientationListener> {
    public interface OrientationListener {
        void onAlignmentChanged(float azimuth, float pitch, float roll);
    }

    public void updateOrientation(float azimuth, float pitch, float roll) {
        for (OrientationListener l : listeners) l.onAlignmentChanged(azimuth, pitch, roll);
    }
}
