package com.welvono.wifi_camera

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedActivityRegistersThreePluginsAndUnregistersThemOnDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get()
        assertEquals(Reply("success", 35), app.call("platform_plugin", "getSdkVersion"))
        assertEquals(Reply("success", true), app.call("app_plugin", "isWifiEnabled"))
        assertEquals("ERROR", app.call("mnn_plugin", "model/initialize", mapOf("modelBuffer" to ByteArray(3),
            "mean" to listOf(0.0), "normal" to listOf(1.0), "format" to 1, "precision" to 0, "useGpu" to false)).code)
        val channels = listOf("platform_plugin", "app_plugin", "mnn_plugin")
        channels.forEach { assertEquals(Reply("notImplemented", null), app.call(it, "unknown")) }
        controller.destroy()
        channels.forEach { assertEquals(Reply("notImplemented", null), app.call(it, "getSdkVersion")) }
    }
}
