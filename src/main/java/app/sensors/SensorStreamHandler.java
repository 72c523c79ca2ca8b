/*
 * Streams readings from one Android sensor to Dart over an event channel, shaped by the stream
 * name and sensor type given to the constructor. onListen registers a listener, and for a
 * magnetometer-based compass also the accelerometer; onCancel unregisters the same ones. For the
 * compass, each event updates shared state, either the rotation vector or smoothed accelerometer
 * and magnetometer values. computeOrientation turns that state into heading, pitch and roll in
 * degrees, remapped for the display rotation. Quaternion streams convert the rotation vector, and
 * every other stream forwards the raw event values.
 */
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import io.flutter.plugin.common.EventChannel;

class SensorStreamHandler implements EventChannel.StreamHandler {

    private final SensorManager sensorManager;
    private final int sensorType;
    private final String sensorName;
    private final Sensor sensor;
    private final Display display;
    /**
     * These start at zero and are smoothed in place by lowPassFilter; only the magnetometer-based
     * compass writes them.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    /**
     * Scratch buffer reused by truncateValues, so a truncated array it returns is overwritten by
     * the next long event.
     */
    private float[] quaternionValues = new float[4];
    /**
     * Null until a rotation-vector compass event arrives; while it is null, computeOrientation
     * builds the matrix from the accelerometer and magnetometer values instead.
     */
    private float[] rotationVector;
    private float[] rotationMatrix = new float[9];
    private SensorEventListener listener;

    SensorStreamHandler(SensorManager sensorManager,
                        int sensorType, String sensorName, Display display) {
        this.sensorManager = sensorManager;
        this.sensorType = sensorType;
        this.sensorName = sensorName;
        this.sensor = sensorManager.getDefaultSensor(sensorType);
        this.display = display;
    }

    private double[] computeOrientation() {
        if (this.rotationVector != null) {
            SensorManager.getRotationMatrixFromVector(this.rotationMatrix, this.rotationVector);
        } else {
            // Gravity and geomagnetic vectors give the rotation matrix; passing null skips the
            // inclination matrix.
            SensorManager.getRotationMatrix(this.rotationMatrix, null, this.accelerometerValues, this.magnetometerValues);
        }

        // Assume default orientation
        int camX = SensorManager.AXIS_X;
        int camY = SensorManager.AXIS_Y;

        // Remap the axes according to the display rotation
        switch (this.display.getRotation()) {
            // ROTATION_0 matches no case and keeps X and Y.
            case Surface.ROTATION_90:
                camX = SensorManager.AXIS_Y;
                camY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_270:
                camX = SensorManager.AXIS_MINUS_Y;
                camY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_180:
                camX = SensorManager.AXIS_MINUS_X;
                camY = SensorManager.AXIS_MINUS_Y;
                break;
        }

        // This first remap only measures pitch and roll so that the final axes can be picked
        // below; its orientation result is overwritten.
        float[] adjustedRotationMatrix = new float[9];
        SensorManager.remapCoordinateSystem(this.rotationMatrix, camX, camY, adjustedRotationMatrix);
        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);

        // A pitch beyond -45 or +45 degrees needs the axes remapped again
        if (orientation[1] < -Math.PI / 4) {
            // With pitch below about -45 degrees, device Z takes the place of Y in the remap, so
            // for ROTATION_0 the pair becomes X, Z.
            switch (this.display.getRotation()) {
                case Surface.ROTATION_90:
                    camX = SensorManager.AXIS_Z;
                    camY = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    camX = SensorManager.AXIS_MINUS_X;
                    camY = SensorManager.AXIS_MINUS_Z;
                    break;
                case Surface.ROTATION_270:
                    camX = SensorManager.AXIS_MINUS_Z;
                    camY = SensorManager.AXIS_X;
                    break;
                default:
                    camX = SensorManager.AXIS_X;
                    camY = SensorManager.AXIS_Z;
                    break;
            }
        } else if (orientation[1] > Math.PI / 4) {
            switch (this.display.getRotation()) {
                case Surface.ROTATION_90:
                    camX = SensorManager.AXIS_MINUS_Z;
                    camY = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    camX = SensorManager.AXIS_MINUS_X;
                    camY = SensorManager.AXIS_Z;
                    break;
                case Surface.ROTATION_270:
                    camX = SensorManager.AXIS_Z;
                    camY = SensorManager.AXIS_X;
                    break;
                default:
                    camX = SensorManager.AXIS_X;
                    camY = SensorManager.AXIS_MINUS_Z;
                    break;
            }
        } else {
            // Roll beyond +-90 degrees: the device faces down
            if (Math.abs(orientation[2]) > Math.PI / 2) {
                // Here pitch is within 45 degrees either way. The device Y axis is flipped in
                // whichever slot holds it, so ROTATION_0 goes from X, Y to X, minus Y and
                // ROTATION_90 from Y, minus X to minus Y, minus X.
                switch (this.display.getRotation()) {
                    case Surface.ROTATION_90:
                        camX = SensorManager.AXIS_MINUS_Y;
                        camY = SensorManager.AXIS_MINUS_X;
                        break;
                    case Surface.ROTATION_180:
                        camX = SensorManager.AXIS_MINUS_X;
                        camY = SensorManager.AXIS_Y;
                        break;
                    case Surface.ROTATION_270:
                        camX = SensorManager.AXIS_Y;
                        camY = SensorManager.AXIS_X;
                        break;
                    default:
                        camX = SensorManager.AXIS_X;
                        camY = SensorManager.AXIS_MINUS_Y;
                        break;
                }
            }
        }

        // When no branch above changed the axes, this repeats the first remap and gives the same
        // result.
        SensorManager.remapCoordinateSystem(this.rotationMatrix, camX, camY, adjustedRotationMatrix);
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);

        // Azimuth comes back in radians between -pi and pi. The double modulo maps degrees into 0
        // to 360, so -90 becomes (-90 % 360 + 360) % 360 = 270. Pitch and roll are only converted
        // to degrees.
        double compassHeading = Math.toDegrees(orientation[0]);
        return new double[] {
                (compassHeading % 360 + 360) % 360,
                Math.toDegrees(orientation[1]),
                Math.toDegrees(orientation[2])
        };

    }

    /**
     * Events longer than four values are cut to their first four, copied into the shared
     * quaternionValues buffer. Shorter ones come back as the event's own array, for example a
     * three-value accelerometer reading.
     */
    private float[] truncateValues(SensorEvent event) {
        if (event.values.length > 4) {
            System.arraycopy(event.values, 0, quaternionValues, 0, 4);
            return quaternionValues;
        }
        return event.values;
    }
    /**
     * Exponential smoothing with ALPHA 0.45, writing into current in place: with current 10 and
     * latest 20 the value becomes 10 + 10 * 0.45 = 14.5. A null current returns latest unfiltered.
     * The loop runs over latest's length, so current must be at least that long.
     */
    private float[] lowPassFilter(float[] latest, float[] current) {
        if (current == null) return latest;
        final float ALPHA = 0.45f;
        for (int i=0; i < latest.length; i++) {
            current[i] = current[i] + (latest[i] - current[i]) * ALPHA;
        }
        return current;
    }

    SensorEventListener createListener(final EventChannel.EventSink events) {
        return new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                double[] returnResult = null;
                // The vector is stored for computeOrientation, which then prefers it over the
                // accelerometer and magnetometer data.
                if (sensorName.equals("COMPASS") && sensorType == Sensor.TYPE_ROTATION_VECTOR) {
                    rotationVector = truncateValues(event);
                    returnResult = computeOrientation();
                    events.success(returnResult);
                } else if (sensorName.equals("COMPASS") && sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                        accelerometerValues = lowPassFilter(truncateValues(event), accelerometerValues);
                    else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                        magnetometerValues = lowPassFilter(truncateValues(event), magnetometerValues);
                    returnResult = computeOrientation();
                    events.success(returnResult);
                } else if (sensorName.equals("QUATERNION") && sensorType == Sensor.TYPE_ROTATION_VECTOR){
                    float[] rotation = new float[4];
                    SensorManager.getQuaternionFromVector(rotation, event.values);
                    returnResult = new double[4];
                    for (int i = 0; i < rotation.length; i++) {
                        returnResult[i] = rotation[i];
                    }
                    events.success(returnResult);
                } else {
                    // Every other stream, such as magnetometer, temperature or pressure, sends all
                    // raw values, so the array length depends on the sensor type.
                    returnResult = new double[event.values.length];
                    for (int i = 0; i < event.values.length; i++) {
                        returnResult[i] = event.values[i];
                    }
                    events.success(returnResult);
                }
            }
        };
    }

    @Override
    public void onCancel(Object arguments) {
        // Unregisters the sensor chosen in the constructor. The magnetometer compass also drops
        // the accelerometer registration that onListen added.
        sensorManager.unregisterListener(listener, sensor);
        if (sensorName.equals("COMPASS") && sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.unregisterListener(listener, accelerometer);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // The listener is kept in a field so that onCancel can unregister the same object;
        // SENSOR_DELAY_FASTEST asks for events as fast as the hardware delivers them.
        listener = createListener(events);
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST);

        if (sensorName.equals("COMPASS") && sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }

    }
}
