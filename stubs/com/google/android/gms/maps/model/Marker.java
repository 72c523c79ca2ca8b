/*
 * Holds state with setters only; the real Marker also has getters, such as getPosition, and
 * remove.
 */
package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' Marker: its state on the map, drawn by nothing. */
public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible, flat;
    private float rotation, anchorU = 0.5f, anchorV = 1f;
    public final float zIndex;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        visible = options.visible;
        rotation = options.rotation;
        zIndex = options.zIndex;
    }

    public void setPosition(LatLng position) { this.position = position; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
}
