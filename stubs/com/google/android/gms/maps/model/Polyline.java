package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-maps' Polyline: its points and stroke, drawn by nothing. */
public final class Polyline {
    private List<LatLng> points;
    private List<PatternItem> pattern;
    private float width;
    private int color;
    public final boolean geodesic;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
    }

    /** A copy, as on the real map. */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public void setPattern(List<PatternItem> pattern) { this.pattern = pattern; }
    public void setWidth(float width) { this.width = width; }
    public void setColor(int color) { this.color = color; }
}
