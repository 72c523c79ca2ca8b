package com.galveto.visualqiblah.callbacks;

import com.google.android.gms.maps.model.LatLng;

/** Listeners of the level (gravity) reading; MiqatApplication holds it, nothing feeds it. */
public class GravityCallbacks extends Callbacks<OrientationCallbacks.OrientationListener> {
    public final LatLng origin;

    public GravityCallbacks(LatLng origin) {
        this.origin = origin;
    }
}
