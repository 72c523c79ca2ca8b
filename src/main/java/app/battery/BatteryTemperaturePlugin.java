/*
 * Exposes the battery temperature to Dart in whole degrees, both as a one-shot reply on a method
 * channel and as a stream on an event channel. Attaching to the engine stores the application
 * context and points both channels at this object. onListen then registers a receiver for
 * battery-change broadcasts that pushes each reading into the stored sink until onCancel
 * unregisters it. Detaching cancels any live stream before clearing the context and the channels.
 */
package app.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BatteryTemperaturePlugin
        implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler, FlutterPlugin {
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private Context context;
    private MethodChannel methodChannel;
    /**
     * Non-null only while a stream is active; tearDownChannels uses it to tell whether onCancel
     * still has to run.
     */
    private BroadcastReceiver temperatureReceiver;

    private BroadcastReceiver createTemperatureReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (eventSink != null) {
                    // The extra is in tenths of a degree Celsius, and the cast truncates toward
                    // zero, so 347 becomes 34. The -1 fallback is checked on the raw extra below,
                    // because -1 / 10.0 would truncate to 0.
                    int temperature = (int) (intent.getIntExtra("temperature", -1) / 10.0);
                    if (intent.getIntExtra("temperature", -1) != -1) {
                        eventSink.success(temperature);
                    } else {
                        eventSink.error("UNAVAILABLE", "Temperature unavailable", null);
                    }
                }
            }
        };
    }

    private void setUpChannels(Context context, BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, "plugins.miqat.app/battery/temperature");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "plugins.miqat.app/battery/temperature_event");
        eventChannel.setStreamHandler(this);
    }

    private int readBatteryTemperature() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing; it only returns the last sticky
        // battery intent, so a reading is available without waiting for a broadcast.
        Intent batteryStatus = new ContextWrapper(context).registerReceiver(null, ifilter);
        return batteryStatus.getIntExtra("temperature", -1);
    }

    private void tearDownChannels() {
        // A stream still listened to is cancelled first, so its receiver does not outlive the engine.
        if (temperatureReceiver != null) {
            onCancel(null);
        }
        // The context is cleared only after onCancel, which still needs it to unregister the
        // receiver.
        context = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        setUpChannels(context, binding.getBinaryMessenger());
    }

    @Override
    public void onCancel(Object arguments) {
        context.unregisterReceiver(temperatureReceiver);
        temperatureReceiver = null;
        eventSink = null;

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        tearDownChannels();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        temperatureReceiver = createTemperatureReceiver();
        context.registerReceiver(
                temperatureReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getBatteryTemperature")) {
            int temperature = readBatteryTemperature();
            if (temperature != -1) {
                // Same scaling as the stream: a raw 312 is sent as 31.
                result.success((int) (temperature / 10.0));
            } else {
                result.error("UNAVAILABLE", "Battery Temperature not available.", null);
            }

        } else {
            result.notImplemented();
        }
    }
}
