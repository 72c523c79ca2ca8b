package com.galveto.visualqiblah.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.galveto.visualqiblah.LocationInfo;
import com.galveto.visualqiblah.PrayerPrefs;
import com.galveto.visualqiblah.location.listeners.LocationInfoListener;
import com.google.android.gms.maps.model.LatLng;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/** Angles, numbers, distances, heights and coordinates in the user's locale and units; positions; reverse geocoding. */
public final class AngleFormatter {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private AngleFormatter() {
    }

    private static String number(double value, int decimals, boolean fixed) {
        NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
        f.setGroupingUsed(false);
        f.setMaximumFractionDigits(decimals);
        f.setMinimumFractionDigits(fixed ? decimals : 0);
        return f.format(value);
    }

    private static boolean imperial(Context ctx) {
        return "imperial".equals(PrayerPrefs.getUnits(ctx));
    }

    /** A direction in whole degrees, e.g. "292°". */
    public static String format(float degrees) {
        return number(degrees, 0, false) + "\u00b0";
    }

    /** An angle with up to two decimals, e.g. "57.43°". */
    public static String formatAngle(Context ctx, double degrees) {
        return number(degrees, 2, false) + "\u00b0";
    }

    /** A small angle in arc-minutes, e.g. "0.35′". */
    public static String formatSmallAngle(double arcMinutes) {
        return number(arcMinutes, 2, true) + "\u2032";
    }

    /** A number with up to two decimals. */
    public static String formatNumber(double value) {
        return number(value, 2, false);
    }

    /** A number with one decimal always shown (hours, minutes). */
    public static String formatDecimal(double value) {
        return number(value, 1, true);
    }

    /** A measured value (height, temperature, pressure) with at most one decimal. */
    public static String formatValue(double value) {
        return number(value, 1, false);
    }

    /** A location accuracy in whole metres. */
    public static String formatAccuracy(float metres) {
        return number(Math.round(metres), 0, false);
    }

    /** Writes "21.4225° N, 39.8262° E" into the view. */
    public static void formatCoordinates(double latitude, double longitude, Context ctx, TextView view) {
        view.setText(coordinates(latitude, longitude));
    }

    private static String coordinates(double latitude, double longitude) {
        return number(Math.abs(latitude), 4, true) + "\u00b0 " + (latitude < 0 ? "S" : "N") + ", "
                + number(Math.abs(longitude), 4, true) + "\u00b0 " + (longitude < 0 ? "W" : "E");
    }

    /** Kilometres in the user's unit (miles for imperial). */
    public static double convertDistance(Context ctx, double km) {
        return imperial(ctx) ? km / 1.609344 : km;
    }

    /** Metres in the user's unit (feet for imperial). */
    public static double convertHeight(Context ctx, double metres) {
        return imperial(ctx) ? metres / 0.3048 : metres;
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static Location toLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static Double[] toBoxedArray(double[] values) {
        Double[] boxed = new Double[values.length];
        for (int i = 0; i < values.length; i++) boxed[i] = values[i];
        return boxed;
    }

    public static double average(Double[] values) {
        double sum = 0;
        for (Double v : values) sum += v;
        return values.length == 0 ? 0 : sum / values.length;
    }

    /** The point reached from start after metres along the great circle with the initial bearing (degrees). */
    public static LatLng destination(LatLng start, double metres, double bearing) {
        double d = metres / EARTH_RADIUS_M, b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(start.latitude), lon1 = Math.toRadians(start.longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Reverse geocodes the point through android.location.Geocoder on a background thread and hands
     * the result to the listener on the main thread. Without a result the address is the coordinates.
     */
    public static void geocode(final double latitude, final double longitude, Context ctx, final LocationInfoListener listener) {
        final Context app = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String address = null, country = "";
            try {
                List<Address> found = Geocoder.isPresent()
                        ? new Geocoder(app, Locale.getDefault()).getFromLocation(latitude, longitude, 1) : null;
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (String part : new String[]{a.getLocality(), a.getAdminArea(), a.getCountryName()}) {
                        if (part != null && !part.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(part);
                    }
                    address = sb.length() > 0 ? sb.toString() : a.getAddressLine(0);
                    if (a.getCountryCode() != null) country = a.getCountryCode();
                }
            } catch (Exception e) {
                // no service or no network: the coordinates stand in for the address
            }
            final LocationInfo info = new LocationInfo(latitude, longitude,
                    address != null ? address : coordinates(latitude, longitude), country);
            main.post(() -> listener.onLocationUpdated(info));
        }, "geocode").start();
    }
}
