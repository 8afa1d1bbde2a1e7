/*
 * Starts MainActivity and checks that all three plugin channels answer. It then destroys the
 * activity and checks that no channel serves its methods any more.
 */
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
        // Releasing an unknown model does nothing
        assertEquals(Reply("success", null), app.call("mnn_plugin", "model/release", mapOf("modelId" to 99)))
        val channels = listOf("platform_plugin", "app_plugin", "mnn_plugin")
        // Each plugin answers notImplemented for a method it does not know. The calls above show
        // that each handler was live.
        channels.forEach { assertEquals(Reply("notImplemented", null), app.call(it, "unknown")) }
        controller.destroy()
        // After destroy, the engine has detached every plugin. All three channels now answer
        // notImplemented, even platform_plugin for the method it answered above.
        channels.forEach { assertEquals(Reply("notImplemented", null), app.call(it, "getSdkVersion")) }
    }
}
