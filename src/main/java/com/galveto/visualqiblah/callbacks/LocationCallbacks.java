package com.galveto.visualqiblah.callbacks;

import android.location.Location;

import com.galveto.visualqiblah.utils.AngleFormatter;
import com.google.android.gms.maps.model.LatLng;

/**
 * Location fixes, and the target point the qiblah is computed from (the user or a point picked on
 * the map).
 */
public class LocationCallbacks extends Callbacks<LocationCallbacks.LocationListener> {
    public interface LocationListener {
        void onLocationChanged(Location location, LatLng latLng);

        /** After setTarget, with the target as a Location. */
        default void onSunMoonUpdated(Location location, LatLng latLng) {
        }
    }

    private LatLng target;

    public LocationCallbacks(LatLng target) {
        this.target = target;
    }

    public LatLng getTarget() {
        return target;
    }

    public void updateLocation(Location location) {
        LatLng latLng = AngleFormatter.toLatLng(location);
        for (LocationListener l : listeners) l.onLocationChanged(location, latLng);
    }

    public void setTarget(LatLng target) {
        this.target = target;
        Location location = AngleFormatter.toLocation(target);
        for (LocationListener l : listeners) l.onSunMoonUpdated(location, target);
    }
}
