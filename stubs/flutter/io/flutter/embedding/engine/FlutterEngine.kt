// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine), which no registry here
// serves: an activity's engine with its messenger and plugin registry, and no Dart VM or renderer.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(activity: Activity) {
    val binaryMessenger = BinaryMessenger()
    val plugins = PluginRegistry()
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, binaryMessenger)
    private val activityBinding = ActivityPluginBinding(activity)
    private val added = mutableListOf<FlutterPlugin>()

    inner class PluginRegistry {
        /** Attaches the plugin to the engine and, when it is ActivityAware, to the engine's activity. */
        fun add(plugin: FlutterPlugin) {
            // Adds duplicates; Flutter's registry skips a plugin class it already holds.
            added += plugin
            plugin.onAttachedToEngine(pluginBinding)
            (plugin as? ActivityAware)?.onAttachedToActivity(activityBinding)
        }
    }

    /** Detaches every plugin from the activity and the engine. */
    fun destroy() {
        added.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
        added.forEach { it.onDetachedFromEngine(pluginBinding) }
        added.clear()
    }
}
