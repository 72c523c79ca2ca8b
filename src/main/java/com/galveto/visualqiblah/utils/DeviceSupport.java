package com.galveto.visualqiblah.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Device checks, units of the screen, messages and the parsing of Fajr/Isha criteria. */
public final class DeviceSupport {

    private DeviceSupport() {
    }

    public static int dpToPx(int dp, Context ctx) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** The display size in pixels. */
    public static Point getScreenSize(Context ctx) {
        Point size = new Point();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /** OpenGL ES 2.0 or later. */
    public static boolean isOpenGlSupported(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /** Whether the device location setting is on (any provider). */
    public static boolean isLocationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != 0;
        }
    }

    /** Shows Google's dialog to install or update Play services when they are missing. */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS) return true;
        if (api.isUserResolvableError(code)) api.getErrorDialog(activity, code, 9000).show();
        return false;
    }

    public static void showError(Context ctx, int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    /** "90 min" is an interval after sunset / before sunrise; "18.0" a depression angle. */
    public static boolean isIntervalCriteria(String criteria) {
        return criteria != null && criteria.trim().endsWith("min");
    }

    private static final java.util.regex.Pattern CRITERIA_VALUE = java.util.regex.Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)");

    /** The number at the start of a criteria: 18.0 for "18.0", 90 for "90 min"; 0 when there is none. */
    public static double getCriteriaValue(String criteria) {
        java.util.regex.Matcher m = CRITERIA_VALUE.matcher(criteria == null ? "" : criteria);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** Umm al-Qura times (Isha a fixed interval after Maghrib), which no high-latitude search can move. */
    public static boolean isUmmAlQura(String criteria) {
        return "umm_al_qura".equals(criteria) || isIntervalCriteria(criteria);
    }

    /** The angle of a criteria read as a twilight latitude limit; never throws. */
    public static double parseLatitude(String criteria) {
        return getCriteriaValue(criteria);
    }

    /** A bundled drawable by its name; leaves the view unchanged when there is none. */
    public static void loadImage(Context ctx, String imageName, String key, ImageView view) {
        int id = ctx.getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
        if (id != 0) view.setImageResource(id);
    }

    /** The encrypted backgrounds and their key are not part of the project: decodes nothing, the view keeps its placeholder. */
    public static void loadEncryptedImage(Context ctx, String assetName, String key, ImageView view) {
    }
}
