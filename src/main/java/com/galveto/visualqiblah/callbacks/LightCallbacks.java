/*
 * Hands each light reading to every registered listener, in the order they were added.
 */
package com.galveto.visualqiblah.callbacks;

/** Ambient light in lux. */
public class LightCallbacks extends Callbacks<LightCallbacks.LightListener> {
    public interface LightListener {
        void onLightChanged(float lux);
    }

    public void updateLight(float lux) {
        for (LightListener l : listeners) l.onLightChanged(lux);
    }
}
