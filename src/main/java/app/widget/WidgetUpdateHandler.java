/*
 * Handles one Dart call that saves today's prayer data for home-screen widgets and then asks two
 * widget providers to refresh. Every argument is written to the default SharedPreferences under
 * the key it arrived with. The write is committed synchronously, and only afterwards are the
 * update broadcasts sent, so the widgets read the new values. Any other method name is reported as
 * not implemented.
 */
package app.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WidgetUpdateHandler implements MethodChannel.MethodCallHandler {

    private final Context context;

    WidgetUpdateHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        switch (call.method) {
            case "updateTodayPrayersWidget" :
                // An explicit intent naming the widget's receiver class, with the standard
                // app-widget update action; the second intent targets the mini widget's class in
                // the same way.
                final Intent intent = new Intent()
                        .setClassName("com.galveto.visualqiblah", "com.galveto.visualqiblah.WidgetTodayPrayers")
                        .setAction("android.appwidget.action.APPWIDGET_UPDATE");

                final Intent intent2 = new Intent()
                        .setClassName("com.galveto.visualqiblah", "com.galveto.visualqiblah.WidgetTodayPrayersMini")
                        .setAction("android.appwidget.action.APPWIDGET_UPDATE");

                // The text arguments are cast to String and stored without any checks.
                final String appName = (String) call.argument("app_name");

                final String fajrPrayerName = (String) call.argument("fajr_prayer_name");
                final String fajrPrayerTime = (String) call.argument("fajr_prayer_time");

                final String shuruqName = (String) call.argument("shuruq_name");
                final String shuruqTime = (String) call.argument("shuruq_time");

                final String zuhrPrayerName = (String) call.argument("zuhr_prayer_name");
                final String zuhrPrayerTime = (String) call.argument("zuhr_prayer_time");

                final String asrPrayerName = (String) call.argument("asr_prayer_name");
                final String asrPrayerTime = (String) call.argument("asr_prayer_time");

                final String maghribPrayerName = (String) call.argument("maghrib_prayer_name");
                final String maghribPrayerTime = (String) call.argument("maghrib_prayer_time");

                final String ishaPrayerName = (String) call.argument("isha_prayer_name");
                final String ishaPrayerTime = (String) call.argument("isha_prayer_time");

                final String next = (String) call.argument("next");
                final String nextPrayerName = (String) call.argument("next_prayer_name");
                final String on = (String) call.argument("on");
                final String nextPrayerTime = (String) call.argument("next_prayer_time");
                final String nextPrayerType = (String) call.argument("next_prayer_type");
                // The value is unboxed straight into a primitive, so this argument and
                // last_update_millis must be present with Integer and Long types. A missing value
                // throws NullPointerException, and a different boxed type fails the cast.
                final int currentPrayerGoneTimePercentage = (Integer) call.argument("current_prayer_gone_time_percentage");

                final String lastUpdate = (String) call.argument("last_update");
                final long lastUpdateMillis = (Long) call.argument("last_update_millis");

                final String layoutDirection = (String) call.argument("layout_direction");

                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);

                // commit writes synchronously, so the stored values are in place before the
                // broadcasts below are sent.
                pref.edit()
                        .putString("app_name", appName)

                        .putString("fajr_prayer_name", fajrPrayerName)
                        .putString("fajr_prayer_time", fajrPrayerTime)

                        .putString("shuruq_name", shuruqName)
                        .putString("shuruq_time", shuruqTime)

                        .putString("zuhr_prayer_name", zuhrPrayerName)
                        .putString("zuhr_prayer_time", zuhrPrayerTime)

                        .putString("asr_prayer_name", asrPrayerName)
                        .putString("asr_prayer_time", asrPrayerTime)

                        .putString("maghrib_prayer_name", maghribPrayerName)
                        .putString("maghrib_prayer_time", maghribPrayerTime)

                        .putString("isha_prayer_name", ishaPrayerName)
                        .putString("isha_prayer_time", ishaPrayerTime)

                        .putString("next", next)
                        .putString("next_prayer_name", nextPrayerName)
                        .putString("on", on)
                        .putString("next_prayer_time", nextPrayerTime)
                        .putString("next_prayer_type", nextPrayerType)
                        .putInt("current_prayer_gone_time_percentage", currentPrayerGoneTimePercentage)

                        .putString("last_update", lastUpdate)
                        .putLong("last_update_millis", lastUpdateMillis)

                        .putString("layout_direction", layoutDirection)
                        .commit();

                // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent before this one
                // is created. If send throws CanceledException, the trace is only printed.
                final PendingIntent pending = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                try {
                    pending.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

                // Request code 0 is reused, but the different target class keeps this pending
                // intent from matching and cancelling the first one.
                final PendingIntent pending2 = PendingIntent.getBroadcast(this.context, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
                try {
                    pending2.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

                // Replies with null after both sends, even when one of them failed.
                result.success(null);
                break;
            default:
                result.notImplemented();
        }

    }

}
