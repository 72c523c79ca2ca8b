package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for play-services-maps' Projection: Web Mercator for the camera and view size it was
 * taken at. The camera target sits at the centre of the padded area, the map turned by the camera
 * bearing (tilt is not modelled); a world is 256 * 2^zoom pixels wide.
 */
public final class Projection {
    private final double world, cx, cy, sin, cos, centreX, centreY;

    Projection(CameraPosition camera, int width, int height, int[] padding) {
        world = 256 * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude);
        cy = y(camera.target.latitude);
        double b = Math.toRadians(camera.bearing);
        sin = Math.sin(b);
        cos = Math.cos(b);
        centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * world;
    }

    private double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - cx, dy = y(location.latitude) - cy;
        dx -= Math.rint(dx / world) * world; // the shorter way round the date line
        return new Point((int) Math.round(centreX + dx * cos + dy * sin), (int) Math.round(centreY - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centreX, sy = point.y - centreY;
        double wx = cx + sx * cos - sy * sin, wy = cy + sx * sin + sy * cos;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(latitude, wx / world * 360 - 180);
    }
}
