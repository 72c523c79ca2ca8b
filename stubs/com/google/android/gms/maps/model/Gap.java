package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Gap: a gap of the given length (px) in a stroke pattern. */
public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
