package com.galveto.visualqiblah.callbacks;

/** Listeners of the magnetic-field warning; MiqatApplication holds it, nothing feeds it. */
public class MagneticCallbacks extends Callbacks<AccuracyCallbacks.AccuracyListener> {
}
