package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' PatternItem: one element of a polyline's stroke pattern. */
public class PatternItem {
}
