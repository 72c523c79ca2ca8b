/*
 * Runs three Flutter plug-ins under Robolectric and reaches them only through channel names on one
 * shared messenger. attach binds all three, call records a method call's replies, and stream
 * listens, feeds sensor events and cancels. Shadowed sensors and sticky battery broadcasts supply
 * the inputs. Each test sets up its sensors or battery broadcast before calling attach.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The three plug-ins attached to the engine stand-in's messenger, as the Flutter engine attaches them. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginsTest {
    /**
     * Prefix of every sensor channel. The availability channels append "_available" to the
     * lower-case sensor name.
     */
    private static final String S = "plugins.miqat.app/sensors/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all three plug-ins, so a test tells them apart only by channel name.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Shadow of the application's SensorManager: sensors added here are the ones the plug-ins
     * find, and events sent through it reach their registered listeners.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

    /** Records every reply of a method call or event stream. */
    static class Replies extends ArrayList<Object> implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * Success values are recorded as they are and errors as one "error CODE: message" string,
         * so whole reply lists can be compared with assertEquals.
         */
        public void success(Object o) { add(o); }
        public void error(String code, String message, Object details) { add("error " + code + ": " + message); }
        public void notImplemented() { add("notImplemented"); }
    }

    private void attach() {
        // One binding over the application and the shared messenger is handed to every plug-in, in
        // the order listed.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        for (FlutterPlugin p : new FlutterPlugin[] {new BatteryTemperaturePlugin(), new SensorsPlugin(), new WidgetPlugin()})
            p.onAttachedToEngine(binding);
    }

    private Replies call(String channel, String method, Object args) {
        Replies r = new Replies();
        // The replies are read as soon as this returns, so the tests expect the answer to arrive
        // during the call.
        messenger.invokeMethod(channel, method, args, r);
        return r;
    }

    private Sensor sensor(int type) {
        // Registers a sensor of the given type. Without it, the plug-ins report that sensor as
        // missing, as the no-sensor test checks.
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    /** Listens to a sensor stream, feeds one event per value set, cancels; returns the replies. */
    private Replies stream(String name, Sensor s, float[]... values) {
        Replies r = new Replies();
        messenger.listen(S + name, null, r);
        // Each value set becomes one event for sensor s. Cancelling afterwards means only these
        // events are recorded.
        for (float[] v : values) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).build(), s);
        messenger.cancel(S + name, null);
        return r;
    }

    private void battery(Intent sticky) {
        // A sticky broadcast stays available to receivers registered later, so a reading sent
        // before attach is still seen. Idling the main looper delivers it to receivers that are
        // already registered.
        app.sendStickyBroadcast(sticky.setAction(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryTemperatureInWholeDegrees() {
        // The extra is in tenths of a degree: 317 becomes 31, with the fraction dropped.
        battery(new Intent().putExtra("temperature", 317));
        attach();
        assertEquals(List.of(31), call("plugins.miqat.app/battery/temperature", "getBatteryTemperature", null));
        Replies events = new Replies();
        messenger.listen("plugins.miqat.app/battery/temperature_event", null, events);
        // -15 tenths truncates toward zero to -1. It follows the 31 that the stream sends as soon
        // as it is listened to.
        battery(new Intent().putExtra("temperature", -15)); // -1.5 °C is a reading, not "unavailable"
        messenger.cancel("plugins.miqat.app/battery/temperature_event", null);
        // Sent after cancel, so 250 must not appear among the events.
        battery(new Intent().putExtra("temperature", 250));
        assertEquals(List.of(31, -1), events);
    }

    @Test
    public void noBatteryReadingIsUnavailable() {
        // A battery broadcast with no temperature extra.
        battery(new Intent());
        attach();
        assertEquals(List.of("error UNAVAILABLE: Battery Temperature not available."),
                call("plugins.miqat.app/battery/temperature", "getBatteryTemperature", null));
        Replies events = new Replies();
        messenger.listen("plugins.miqat.app/battery/temperature_event", null, events);
        // Listening reports the error at once instead of waiting for a broadcast.
        assertEquals(List.of("error UNAVAILABLE: Temperature unavailable"), events);
    }

    @Test
    public void sensorStreamsAndAvailability() {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR), magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor heat = sensor(Sensor.TYPE_AMBIENT_TEMPERATURE), pressure = sensor(Sensor.TYPE_PRESSURE);
        attach();
        // Each sensor has its own availability channel and method. For example, "Quaternion" calls
        // isQuaternionSensorAvailable on S + "quaternion_available".
        for (String q : new String[] {"Compass", "Quaternion", "Magnetometer", "Temperature", "Barometer"})
            assertEquals(q, List.of(true), call(S + q.toLowerCase() + "_available", "is" + q + "SensorAvailable", null));
        // turned 60° clockwise about the vertical: rotation vector (x, y, z) = (0, 0, -sin 30°)
        float[] turned = {0, 0, -0.5f};
        // The heading comes first, then two zeros. The 1e-3 tolerance absorbs float rounding.
        assertArrayEquals(new double[] {60, 0, 0}, first(stream("compass", rotation, turned)), 1e-3);
        // The quaternion's w is sqrt(1 - 0.5²) ≈ 0.866, followed by the rotation vector's x, y and
        // z.
        assertArrayEquals(new double[] {0.866, 0, 0, -0.5}, first(stream("quaternion", rotation, turned)), 1e-3);
        // Raw readings pass through unchanged, hence the zero tolerance.
        assertArrayEquals(new double[] {12.5, -3, 40}, first(stream("magnetometer", magnetic, new float[] {12.5f, -3, 40})), 0);
        assertArrayEquals(new double[] {21.5}, first(stream("temperature", heat, new float[] {21.5f})), 0);
        assertArrayEquals(new double[] {1013.25}, first(stream("barometer", pressure, new float[] {1013.25f})), 0);
    }

    @Test
    public void compassFallsBackToMagnetometerAndAccelerometer() {
        Sensor gravity = sensor(Sensor.TYPE_ACCELEROMETER), magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        attach();
        // With no rotation vector sensor, an accelerometer plus a magnetometer still makes the
        // compass available, while the quaternion is not.
        assertEquals(List.of(true), call(S + "compass_available", "isCompassSensorAvailable", null));
        assertEquals(List.of(false), call(S + "compass_available", "isQuaternionSensorAvailable", null));
        Replies r = new Replies();
        messenger.listen(S + "compass", null, r);
        // Gravity lies along +z only: the device lies flat, face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.81f}).build(), gravity);
        // magnetic north along the device's right edge: it points west
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {30, 0, -40}).build(), magnetic);
        // Reads the second recorded reply, index 1, as the heading once both readings are in. 270°
        // is west.
        assertEquals(270, ((double[]) r.get(1))[0], 1e-3);
    }

    @Test
    public void noSensorAnswersFalseAndStreamsNothing() {
        attach();
        assertEquals(List.of(false), call(S + "temperature_available", "isTemperatureSensorAvailable", null));
        // A null sensor and no value sets: the stream is listened to and cancelled with no events,
        // so the reply list stays empty.
        assertEquals(List.of(), stream("temperature", null));
    }

    @Test
    public void updateTodayPrayersWidgetStoresValuesAndUpdatesWidgets() {
        attach();
        Map<String, Object> args = new HashMap<>();
        // Every string argument is its own key plus "!", so each stored value can be matched to
        // its key.
        for (String k : ("app_name fajr_prayer_name fajr_prayer_time shuruq_name shuruq_time zuhr_prayer_name zuhr_prayer_time"
                + " asr_prayer_name asr_prayer_time maghrib_prayer_name maghrib_prayer_time isha_prayer_name isha_prayer_time"
                + " next next_prayer_name on next_prayer_time next_prayer_type last_update layout_direction").split(" "))
            args.put(k, k + "!");
        args.put("current_prayer_gone_time_percentage", 42);
        args.put("last_update_millis", 1765900000000L);
        // The call succeeds with a null result, which is recorded as a single null.
        assertEquals(Arrays.asList((Object) null), call("miqat_widgets", "updateTodayPrayersWidget", args));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the app's own start (MiqatApplication's sensor scan) writes to the same store
        assertTrue(prefs.getAll().entrySet().containsAll(args.entrySet()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one update broadcast per widget class: the full widget first, then the mini one.
        assertEquals(2, sent.size());
        assertEquals("com.galveto.visualqiblah.WidgetTodayPrayers", sent.get(0).getComponent().getClassName());
        assertEquals("com.galveto.visualqiblah.WidgetTodayPrayersMini", sent.get(1).getComponent().getClassName());
        for (Intent i : sent) assertEquals("android.appwidget.action.APPWIDGET_UPDATE", i.getAction());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        attach();
        // Each of the three method channels answers a method it does not know with notImplemented.
        for (String channel : new String[] {"plugins.miqat.app/battery/temperature", S + "compass_available", "miqat_widgets"})
            assertEquals(List.of("notImplemented"), call(channel, "getVersion", null));
    }

    private static double[] first(Replies r) {
        // A stream must have produced exactly one reply, which is then read as a double array.
        assertEquals(1, r.size());
        return (double[]) r.get(0);
    }
}
