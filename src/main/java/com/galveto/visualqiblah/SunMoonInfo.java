package com.galveto.visualqiblah;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;

import com.galveto.visualqiblah.utils.AngleFormatter;

/**
 * The qiblah texts of the map's sheet: the great-circle bearing to the Kaaba from true north, the
 * same on a magnetic compass (less the magnetic declination of the world magnetic model), and the
 * distance in the user's unit.
 */
public class SunMoonInfo {
    public String trueNorth, magneticNorth, distance;

    public void update(Context context, Location location) {
        float[] result = new float[2];
        Location k = Constants.KAABA_LOCATION;
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), k.getLatitude(), k.getLongitude(), result);
        double bearing = MoonParams.norm360(result[1]);
        float declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
        trueNorth = context.getString(R.string.qiblah_true_north, AngleFormatter.formatAngle(context, bearing));
        magneticNorth = context.getString(R.string.qiblah_magnetic_north,
                AngleFormatter.formatAngle(context, MoonParams.norm360(bearing - declination)));
        distance = context.getString(R.string.qiblah_distance,
                AngleFormatter.formatNumber(Math.round(AngleFormatter.convertDistance(context, result[0] / 1000))),
                context.getString("imperial".equals(PrayerPrefs.getUnits(context)) ? R.string.unit_mi : R.string.unit_km));
    }
}
