package io.flutter.plugin.common;

import android.content.Context;

/** Stand-in for Flutter's PluginRegistry: only the old embedding's Registrar, as WidgetPlugin.registerWith reads it. */
public interface PluginRegistry {
    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }
}
