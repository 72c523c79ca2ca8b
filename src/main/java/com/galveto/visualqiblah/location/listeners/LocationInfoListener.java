package com.galveto.visualqiblah.location.listeners;

import com.galveto.visualqiblah.LocationInfo;

/** Receives the result of AngleFormatter.geocode, on the main thread. */
public interface LocationInfoListener {
    void onLocationUpdated(LocationInfo info);
}
