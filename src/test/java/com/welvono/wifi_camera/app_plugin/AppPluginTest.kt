/*
 * Exercises app_plugin, which offers the same device jobs as platform_plugin on its own channel,
 * against Robolectric's shadows. Unlike platform_plugin, its connectWifi registers the network
 * request on another thread. So the helper waits for a new callback to appear before the test
 * completes it. Connecting again releases any request still registered, and disconnect always
 * answers false.
 */
package com.welvono.wifi_camera.app_plugin

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import com.welvono.wifi_camera.Reply
import com.welvono.wifi_camera.await
import com.welvono.wifi_camera.call
import com.welvono.wifi_camera.send
import com.welvono.wifi_camera.startApp
import com.welvono.wifi_camera.waitFor
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AppPluginTest {
    private val app = startApp()
    private val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val connectivity = shadowOf(manager)
    private val done = Reply("success", null)

    private fun call(method: String, arguments: Map<String, Any?>? = null) = app.call("app_plugin", method, arguments)

    @Test
    fun eachJobAnswersAndReachesTheDevice() {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        // Location is switched off first, so false shows the reply follows the setting. Wi-Fi is
        // on in a fresh run.
        assertEquals(Reply("success", false), call("isLocationEnabled"))
        assertEquals(Reply("success", true), call("isWifiEnabled"))
        val path = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1)) }.path
        assertEquals(done, call("scanFile", mapOf("path" to path)))
        assertTrue(path in ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(done, call("moveTaskToBack"))
        assertTrue(shadowOf(app).isTaskMovedToBack)
        assertEquals(done, call("sendEmail", mapOf("email" to "user@example.com")))
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:", "user@example.com"),
            listOf(mail.action, mail.dataString, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()))
        assertEquals(done, call("openLocationSetting"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /** Sends connectWifi and waits for its thread to register a new Wi-Fi request. */
    private fun connect(bssid: String = "02:00:00:00:00:01"): AtomicReference<Reply?> {
        // The snapshot is taken before sending, so a callback left over from an earlier request
        // cannot end the wait.
        val before = connectivity.networkCallbacks.toSet()
        return app.send("app_plugin", "connectWifi", mapOf("ssid" to "camera", "bssid" to bssid, "password" to "secret",
            "first" to false, "timeout" to 15)).also { waitFor { (connectivity.networkCallbacks - before).isNotEmpty() } }
    }

    @Test
    fun connectWifiAnswersFromTheRequestAndDisconnectReleasesIt() {
        val network = ShadowNetwork.newInstance(7)
        var reply = connect()
        // The callback is completed on the test thread, and await then idles the main looper until
        // the reply is set.
        connectivity.networkCallbacks.single().onAvailable(network)
        assertEquals(Reply("success", true), await(reply))
        // Success binds the process to the network that was handed in.
        assertEquals(network, manager.boundNetworkForProcess)
        // Its disconnect answers false, whatever the outcome
        assertEquals(Reply("success", false), call("disconnectWifi", mapOf("ssid" to "camera")))
        // Disconnecting by a single ssid unbinds the process and unregisters the request.
        assertNull(manager.boundNetworkForProcess)
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // An empty bssid asks for any access point with the SSID
        reply = connect("")
        // onUnavailable answers false and, as the next lines show, leaves the callback registered.
        connectivity.networkCallbacks.single().onUnavailable()
        assertEquals(Reply("success", false), await(reply))
        // Connecting again releases the earlier request
        val earlier = connectivity.networkCallbacks.single()
        connect()
        // Once the new request is registered, the earlier callback is gone.
        assertTrue(earlier !in connectivity.networkCallbacks)
    }
}
