/*
 * Runs the battery, sensor and widget plug-ins through their channels and prints every reply
 * instead of asserting anything. The inputs come first: a sticky battery broadcast and shadow
 * sensors. Then all three plug-ins attach to one binding built on the shared messenger. Each event
 * channel then gets a fixed sequence: an availability or value call, then listen, deliver one
 * input and cancel. The widget call comes last, followed by the stored default preferences and the
 * explicit broadcasts it caused.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.battery.BatteryTemperaturePlugin;
import app.sensors.SensorsPlugin;
import app.widget.WidgetPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The Flutter engine's part, and no more: attaches the three plug-ins to the stand-in messenger with
 * the application context, calls each method channel, listens once to each event channel and prints
 * the replies. Run: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Handed to all three plug-ins through the binding; every call, listen and cancel below goes
     * through this one object.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    /** Prints each reply under the name of the channel it came from. */
    static class Printer implements MethodChannel.Result, EventChannel.EventSink {
        final String from;
        Printer(String from) { this.from = from; }
        /**
         * A double[] would otherwise print as a type-and-hash string, so it is expanded with
         * Arrays.toString; any other value prints through its own toString.
         */
        public void success(Object o) { System.out.println(from + " -> " + (o instanceof double[] ? Arrays.toString((double[]) o) : o)); }
        public void error(String code, String message, Object details) { System.out.println(from + " -> error " + code + ": " + message); }
        public void notImplemented() { System.out.println(from + " -> notImplemented"); }
    }

    private void call(String channel, String method, Object args) {
        // Each call gets a fresh Printer labelled with the channel and the method, so replies from
        // different calls stay apart in the output.
        messenger.invokeMethod(channel, method, args, new Printer(channel + " " + method));
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // input: the battery's sticky broadcast (31.7 °C) and one sensor of each kind
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 317));
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Compass and Quaternion both read one rotation-vector sensor, so indexes 0 and 1 hold the
        // same object.
        Sensor[] streamed = {rotation, rotation, ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
                ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE), ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)};
        // Starts at 1 so the shared rotation sensor, at both 0 and 1, is added to the manager only
        // once.
        for (int i = 1; i < 5; i++) sensors.addSensor(streamed[i]);
        // Lower-cased, each name gives the event channel and its availability channel: Compass
        // gives ".../sensors/compass", ".../sensors/compass_available" and the method
        // isCompassSensorAvailable.
        String[] names = {"Compass", "Quaternion", "Magnetometer", "Temperature", "Barometer"};
        // the events: turned 60° clockwise (rotation vector), µT, °C, hPa
        float[][] values = {{0, 0, -0.5f}, {0, 0, -0.5f}, {12.5f, -3, 40}, {21.5f}, {1013.25f}};

        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        new BatteryTemperaturePlugin().onAttachedToEngine(binding);
        new SensorsPlugin().onAttachedToEngine(binding);
        new WidgetPlugin().onAttachedToEngine(binding);

        call("plugins.miqat.app/battery/temperature", "getBatteryTemperature", null);
        String event = "plugins.miqat.app/battery/temperature_event";
        messenger.listen(event, null, new Printer(event));
        // Runs what is queued on the main looper before cancelling, so an event posted there
        // reaches the Printer while it still listens.
        shadowOf(Looper.getMainLooper()).idle();
        messenger.cancel(event, null);

        for (int i = 0; i < 5; i++) {
            String channel = "plugins.miqat.app/sensors/" + names[i].toLowerCase();
            call(channel + "_available", "is" + names[i] + "SensorAvailable", null);
            messenger.listen(channel, null, new Printer(channel));
            // The event is sent between listen and cancel, while this channel is the only one
            // listening, so each printed event belongs to its channel.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(streamed[i], values[i]).build(), streamed[i]);
            messenger.cancel(channel, null);
        }

        Map<String, Object> today = new TreeMap<>();
        // keys and texts pair by index, 20 of each; the loop below runs over keys.length, so a
        // shorter texts would throw.
        String[] keys = ("app_name fajr_prayer_name fajr_prayer_time shuruq_name shuruq_time zuhr_prayer_name zuhr_prayer_time"
                + " asr_prayer_name asr_prayer_time maghrib_prayer_name maghrib_prayer_time isha_prayer_name isha_prayer_time"
                + " next next_prayer_name on next_prayer_time next_prayer_type last_update layout_direction").split(" ");
        // split takes a regular expression, so the bar is escaped; a bare "|" would split between
        // every character.
        String[] texts = ("Miqat|Fajr|05:12|Shuruq|06:40|Zuhr|12:31|Asr|15:48|Maghrib|18:20|Isha|19:45"
                + "|next|Asr|at|15:48|Asr|16 Dec 2026 14:05|ltr").split("\\|");
        for (int i = 0; i < keys.length; i++) today.put(keys[i], texts[i]);
        today.put("current_prayer_gone_time_percentage", 42);
        today.put("last_update_millis", 1765893900000L);
        call("miqat_widgets", "updateTodayPrayersWidget", today);
        // Copied into a TreeMap so the stored preferences print in key order.
        System.out.println("default shared preferences: " + new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(app).getAll()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only broadcasts with an explicit component are printed, each with its target class.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getComponent() != null) System.out.println("broadcast: " + sent.getAction() + " to " + sent.getComponent().getClassName());
        call("miqat_widgets", "getVersion", null);
    }
}
