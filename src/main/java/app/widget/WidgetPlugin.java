/*
 * Connects a single method channel to a WidgetUpdateHandler so that Dart can trigger home-screen
 * widget refreshes. It can be wired through the engine-attachment callbacks or through the static
 * registerWith entry of the registrar API; detaching clears the handler.
 */
package app.widget;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class WidgetPlugin implements FlutterPlugin {

    private MethodChannel channel;

    private void setUpChannel(Context context, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "miqat_widgets");
        WidgetUpdateHandler handler = new WidgetUpdateHandler(context);
        channel.setMethodCallHandler(handler);
    }

    /**
     * Creates a separate instance from the registrar's context and messenger, with no link to any
     * instance made for engine attachment.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        Log.d("MIQAT", "registerWith inside Java");
        WidgetPlugin widgetPlugin = new WidgetPlugin();
        widgetPlugin.setUpChannel(registrar.context(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Log.d("MIQAT", "onAttachedToEngine");
        setUpChannel(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

}
