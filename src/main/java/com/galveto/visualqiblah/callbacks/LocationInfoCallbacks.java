package com.galveto.visualqiblah.callbacks;

import android.os.Handler;
import android.os.Looper;

import com.galveto.visualqiblah.LocationInfo;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;

/**
 * The reverse-geocoded address. It is itself the listener given to AngleFormatter.geocode and hands
 * each result to its listeners on the main thread.
 */
public class LocationInfoCallbacks extends Callbacks<LocationInfoListener> implements LocationInfoListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    public volatile LocationInfo last;

    @Override
    public void onLocationUpdated(LocationInfo info) {
        last = info;
        main.post(() -> {
            for (LocationInfoListener l : listeners) l.onLocationUpdated(info);
        });
    }
}
