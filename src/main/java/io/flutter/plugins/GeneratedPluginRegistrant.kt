package io.flutter.plugins

import com.welvono.mnn_plugin.MnnPlugin
import com.welvono.platform_plugin.PlatformPlugin
import com.welvono.wifi_camera.app_plugin.AppPlugin
import io.flutter.embedding.engine.FlutterEngine

/** The app's plugin list, as Flutter's tool generates it; the embedding calls registerWith on start. */
object GeneratedPluginRegistrant {
    /**
     * Static so FlutterActivity can invoke registerWith by reflection on the class, with no
     * instance.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(MnnPlugin())
        flutterEngine.plugins.add(PlatformPlugin())
        flutterEngine.plugins.add(AppPlugin())
    }
}
