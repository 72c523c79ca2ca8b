package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Stand-in for play-services-places' Place (that library is not served): a picked place, carried
 * in the picker's result intent.
 */
public class Place implements Serializable {
    private final double latitude, longitude;

    public Place(LatLng latLng) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
