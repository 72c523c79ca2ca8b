/*
 * Hands each rotation vector to every registered listener; each receives the same array instance
 * that updateRotation was given.
 */
package com.galveto.visualqiblah.callbacks;

/** The raw rotation vector. */
public class RotationCallbacks extends Callbacks<RotationCallbacks.RotationListener> {
    public interface RotationListener {
        void onRotationVector(float[] rotationVector);
    }

    public void updateRotation(float[] rotation) {
        for (RotationListener l : listeners) l.onRotationVector(rotation);
    }
}
