// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android), which no registry here serves:
// it creates its engine on create, registers the app's plugins there and destroys the engine with itself.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /**
     * Public here; Flutter's getFlutterEngine() is protected and nullable.
     */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    /** As Flutter's: runs the app's GeneratedPluginRegistrant, found by its class name. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java).invoke(null, flutterEngine)
    }

    override fun onDestroy() {
        flutterEngine.destroy()
        super.onDestroy()
    }
}
