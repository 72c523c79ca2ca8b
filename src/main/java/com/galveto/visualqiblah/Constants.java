/*
 * Holds the Kaaba's position as one shared Location, with its coordinates set in a static
 * initializer.
 */
package com.galveto.visualqiblah;

import android.location.Location;

public final class Constants {
    /** The Kaaba, Mecca. */
    public static final Location KAABA_LOCATION = new Location("kaaba");

    static {
        KAABA_LOCATION.setLatitude(21.422487);
        KAABA_LOCATION.setLongitude(39.826206);
    }

    private Constants() {
    }
}
