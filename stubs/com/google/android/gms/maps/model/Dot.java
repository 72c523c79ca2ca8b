package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Dot: a dot in a stroke pattern. */
public final class Dot extends PatternItem {
}
