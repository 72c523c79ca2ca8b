/*
 * Sets up five sensor streams on event channels when the plugin attaches to a Flutter engine:
 * compass, quaternion, magnetometer, temperature and barometer. Each stream is paired with an
 * availability method channel. Every stream gets its own SensorStreamHandler built from the system
 * SensorManager, while all availability channels share one SensorAvailabilityHandler. Only the
 * compass handler receives the default display, which it needs for remapping orientation.
 * Detaching removes every handler, which relies on all ten channel fields having been assigned at
 * attach time.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.view.Display;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class SensorsPlugin implements FlutterPlugin {

    private EventChannel compassChannel;
    private MethodChannel compassAvailableChannel;

    private EventChannel quaternionChannel;
    private MethodChannel quaternionAvailableChannel;

    private EventChannel magnetometerChannel;
    private MethodChannel magnetometerAvailableChannel;

    private EventChannel temperatureChannel;
    private MethodChannel temperatureAvailableChannel;

    private EventChannel barometerChannel;
    private MethodChannel barometerAvailableChannel;

    /**
     * The handlers are removed but the channel objects stay assigned; every field is dereferenced,
     * so setUpChannels must have run first.
     */
    private void disposeChannels() {
        compassChannel.setStreamHandler(null);
        compassAvailableChannel.setMethodCallHandler(null);

        quaternionChannel.setStreamHandler(null);
        quaternionAvailableChannel.setMethodCallHandler(null);

        magnetometerChannel.setStreamHandler(null);
        magnetometerAvailableChannel.setMethodCallHandler(null);

        temperatureChannel.setStreamHandler(null);
        temperatureAvailableChannel.setMethodCallHandler(null);

        barometerChannel.setStreamHandler(null);
        barometerAvailableChannel.setMethodCallHandler(null);
    }

    private void setUpChannels(Context context, BinaryMessenger messenger) {
        final SensorStreamHandler compassHandler;

        final DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        // Only the compass handler reads the display rotation. The other handlers get null and
        // never reach computeOrientation, which only the COMPASS branches call.
        final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

        compassChannel = new EventChannel(messenger, "plugins.miqat.app/sensors/compass");
        // A rotation vector sensor is preferred. Otherwise the handler is built for the magnetic
        // field type under the same COMPASS name and adds the accelerometer itself when listened
        // to, so Dart sees the same channel either way.
        if (((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            compassHandler = new SensorStreamHandler((SensorManager)context.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_ROTATION_VECTOR, "COMPASS", display);
        } else {
            compassHandler = new SensorStreamHandler((SensorManager)context.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_MAGNETIC_FIELD, "COMPASS", display);
        }
        compassChannel.setStreamHandler(compassHandler);

        // Setup availability channels
        compassAvailableChannel = new MethodChannel(messenger, "plugins.miqat.app/sensors/compass_available");

        // Share one handler for all "available" channels
        final SensorAvailabilityHandler availabilityHandler = new SensorAvailabilityHandler(context);
        compassAvailableChannel.setMethodCallHandler(availabilityHandler);


        // The QUATERNION name makes the handler send getQuaternionFromVector output instead of raw
        // values.
        quaternionChannel = new EventChannel(messenger, "plugins.miqat.app/sensors/quaternion");
        final SensorStreamHandler quaternionHandler =
                new SensorStreamHandler((SensorManager)context.getSystemService(Context.SENSOR_SERVICE),
                        Sensor.TYPE_ROTATION_VECTOR, "QUATERNION", null);
        quaternionChannel.setStreamHandler(quaternionHandler);
        // Setup availability channels
        quaternionAvailableChannel = new MethodChannel(messenger, "plugins.miqat.app/sensors/quaternion_available");
        quaternionAvailableChannel.setMethodCallHandler(availabilityHandler);


        // The MAGNETIC_FIELD name matches no special branch in SensorStreamHandler, so this stream
        // forwards raw readings. Unlike the compass, it never registers the accelerometer.
        magnetometerChannel = new EventChannel(messenger, "plugins.miqat.app/sensors/magnetometer");
        final SensorStreamHandler magnetometerHandler =
                new SensorStreamHandler((SensorManager)context.getSystemService(Context.SENSOR_SERVICE),
                        Sensor.TYPE_MAGNETIC_FIELD, "MAGNETIC_FIELD", null);
        magnetometerChannel.setStreamHandler(magnetometerHandler);
        // Setup availability channels
        magnetometerAvailableChannel = new MethodChannel(messenger, "plugins.miqat.app/sensors/magnetometer_available");
        magnetometerAvailableChannel.setMethodCallHandler(availabilityHandler);



        // Temperature here and pressure below also use names with no special branch, so each
        // event's values are forwarded unchanged.
        temperatureChannel = new EventChannel(messenger, "plugins.miqat.app/sensors/temperature");
        final SensorStreamHandler temperatureHandler =
                new SensorStreamHandler((SensorManager)context.getSystemService(Context.SENSOR_SERVICE),
                        Sensor.TYPE_AMBIENT_TEMPERATURE, "TEMPERATURE", null);
        temperatureChannel.setStreamHandler(temperatureHandler);
        // Setup availability channels
        temperatureAvailableChannel = new MethodChannel(messenger, "plugins.miqat.app/sensors/temperature_available");
        temperatureAvailableChannel.setMethodCallHandler(availabilityHandler);


        barometerChannel = new EventChannel(messenger, "plugins.miqat.app/sensors/barometer");
        final SensorStreamHandler barometerHandler =
                new SensorStreamHandler((SensorManager)context.getSystemService(Context.SENSOR_SERVICE),
                        Sensor.TYPE_PRESSURE, "PRESSURE", null);
        barometerChannel.setStreamHandler(barometerHandler);
        // Setup availability channels
        barometerAvailableChannel = new MethodChannel(messenger, "plugins.miqat.app/sensors/barometer_available");
        barometerAvailableChannel.setMethodCallHandler(availabilityHandler);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        setUpChannels(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        disposeChannels();
    }
}
