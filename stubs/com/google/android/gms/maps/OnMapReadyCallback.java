package com.google.android.gms.maps;

/** Stand-in for play-services-maps' OnMapReadyCallback (the map renderer is not used here). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
