package com.welvono.wifi_camera

import android.graphics.Color
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example: launches MainActivity under Robolectric and plays the Dart side on its three
 * channels, printing each reply. Run by the README's start command, outside the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = startApp()
        // show returns the Reply, so the model id can feed the next calls.
        fun show(channel: String, method: String, arguments: Map<String, Any?>? = null) =
            app.call(channel, method, arguments).also { println("$channel $method -> ${it.code}: ${it.value}") }
        show("platform_plugin", "getSdkVersion")
        show("platform_plugin", "isWifiEnabled")
        show("app_plugin", "isLocationEnabled")
        // cachePath is left out; argument() gives null for a missing key, as for the explicit null
        // in MnnPluginTest.
        val modelId = show("mnn_plugin", "model/initialize", mapOf("modelBuffer" to colourModel(), "mean" to listOf(0.0, 0.0, 0.0),
            "normal" to listOf(1 / 255.0, 1 / 255.0, 1 / 255.0), "format" to 1, "precision" to 0, "useGpu" to false)).value
        show("mnn_plugin", "model/classification", mapOf("modelId" to modelId, "imageBuffer" to png(4, 4, Color.RED),
            "softmax" to true, "centerCrop" to false))
        show("mnn_plugin", "model/release", mapOf("modelId" to modelId))
    }
}
