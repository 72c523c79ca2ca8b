package com.galveto.visualqiblah.callbacks;

import com.galveto.visualqiblah.LocationInfo;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;

/**
 * The reverse-geocoded address. It is itself the listener given to AngleFormatter.geocode (which
 * delivers on the main thread) and hands each result to its listeners.
 */
public class LocationInfoCallbacks extends Callbacks<LocationInfoListener> implements LocationInfoListener {
    @Override
    public void onLocationUpdated(LocationInfo info) {
        for (LocationInfoListener l : listeners) l.onLocationUpdated(info);
    }
}
