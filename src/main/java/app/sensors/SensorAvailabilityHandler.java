/*
 * Answers Dart's questions about whether the device has the hardware behind each sensor stream,
 * looking up the default sensor of a type on every call. Each method name maps to one stream kind,
 * and unknown names are reported as not implemented.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SensorAvailabilityHandler implements MethodChannel.MethodCallHandler {

    private final Context context;

    SensorAvailabilityHandler(Context context) {
        this.context = context;
    }

    private boolean hasSensor(int sensorType) {
        final SensorManager sensorManager =
                (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(sensorType) != null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        final Boolean available;

        if ("isCompassSensorAvailable".equals(call.method)) {
            // A rotation vector sensor alone is enough for the compass. Failing that, it needs
            // both a magnetometer and an accelerometer, the pair the compass stream falls back on.
            available = hasSensor(Sensor.TYPE_ROTATION_VECTOR) || (hasSensor(Sensor.TYPE_MAGNETIC_FIELD) && hasSensor(Sensor.TYPE_ACCELEROMETER));
        } else if ("isQuaternionSensorAvailable".equals(call.method)) {
            available = hasSensor(Sensor.TYPE_ROTATION_VECTOR);
        } else if ("isMagnetometerSensorAvailable".equals(call.method)) {
            available = hasSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }  else if ("isTemperatureSensorAvailable".equals(call.method)) {
            available = hasSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        }  else if ("isBarometerSensorAvailable".equals(call.method)) {
            available = hasSensor(Sensor.TYPE_PRESSURE);
        } else {
            result.notImplemented();
            return;
        }

        result.success(available);
    }
}
