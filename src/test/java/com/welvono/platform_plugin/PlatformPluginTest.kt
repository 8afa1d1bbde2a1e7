/*
 * Exercises platform_plugin over its channel on a started MainActivity. Each test checks the reply
 * and what reached the device through Robolectric's shadows: started activities, media scanner
 * paths, resolver inserts, connectivity callbacks and the bound network. Wi-Fi connection is
 * asynchronous, so connectWifi is sent without waiting, and the test completes the system's
 * network callback itself before awaiting the reply. Failures arrive as reply codes, not
 * exceptions.
 */
package com.welvono.platform_plugin

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.provider.Settings
import com.welvono.wifi_camera.Reply
import com.welvono.wifi_camera.await
import com.welvono.wifi_camera.call
import com.welvono.wifi_camera.send
import com.welvono.wifi_camera.startApp
import java.io.File
import kotlin.concurrent.thread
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
class PlatformPluginTest {
    private val app = startApp()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * This is the reply of calls that succeed with no value.
     */
    private val done = Reply("success", null)

    private fun call(method: String, arguments: Map<String, Any?>? = null) = app.call("platform_plugin", method, arguments)

    /**
     * Writes the bytes into the app's cache directory and returns the path that the plugin is
     * given.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }.path

    @Test
    fun sdkVersionAndTaskToBack() {
        // 35 is the SDK level that this Robolectric run reports.
        assertEquals(Reply("success", 35), call("getSdkVersion"))
        assertEquals(done, call("moveTaskToBack"))
        assertTrue(shadowOf(app).isTaskMovedToBack)
    }

    @Test
    fun scanFileReachesTheScannerAndAMissingFileAnswersScanError() {
        val path = file("photo.jpg", byteArrayOf(1))
        assertEquals(done, call("scanFile", mapOf("path" to path)))
        assertTrue(path in ShadowMediaScannerConnection.getSavedPaths())
        // A path with no file behind it answers SCAN_ERROR.
        assertEquals("SCAN_ERROR", call("scanFile", mapOf("path" to "$path.missing")).code)
        // Without arguments the reply is "error", the code the messenger gives when a handler
        // throws a RuntimeException.
        assertEquals("error", call("scanFile").code)
    }

    @Test
    fun sendEmailAndOpenLocationSettingStartTheirScreens() {
        assertEquals(done, call("sendEmail", mapOf("email" to "user@example.com")))
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        // The address travels as a one-element EXTRA_EMAIL array, while the mailto: data limits
        // the intent to mail apps.
        assertEquals(listOf("user@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(done, call("openLocationSetting"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun saveFileToGalleryWritesImagesAndVideosUnderTheAlbum() {
        val resolver = shadowOf(app.contentResolver)
        // Only the file name differs between the two rounds: png must land in the Images
        // collection and mp4 in Video, each with its own MIME type.
        for ((id, entry) in listOf(Triple("a.png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png"),
                Triple("b.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4")).withIndex()) {
            val (name, collection, type) = entry
            val bytes = name.toByteArray()
            assertEquals(done, call("saveFileToGallery", mapOf("path" to file(name, bytes), "albumName" to "Camera", "fileName" to name)))
            val insert = resolver.insertStatements.last()
            assertEquals(collection, insert.uri)
            assertEquals(name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            assertEquals(type, insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            // The album becomes a folder under DCIM in the relative path.
            assertEquals("DCIM/Camera", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            // The resolver's stand-in numbers its inserts from 1
            val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(collection, id + 1L))!!.use { it.readBytes() }
            assertEquals(bytes.toList(), saved.toList())
        }
        // A source path with no file answers SAVE_FAILED.
        assertEquals("SAVE_FAILED", call("saveFileToGallery", mapOf("path" to "/missing.png", "albumName" to "Camera", "fileName" to "c.png")).code)
    }

    @Test
    fun locationAndWifiFollowTheirSwitches() {
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Both switch states are checked, so neither reply can be a constant.
        for (enabled in listOf(true, false)) {
            location.setLocationEnabled(enabled)
            wifi.isWifiEnabled = enabled
            assertEquals(Reply("success", enabled), call("isLocationEnabled"))
            assertEquals(Reply("success", enabled), call("isWifiEnabled"))
        }
    }

    /**
     * A network with id 7, which the tests hand to the request's callback.
     */
    private val network = ShadowNetwork.newInstance(7)
    /**
     * Only bssid varies across calls. first is true here, and the call is sent without waiting so
     * that the test can complete the request.
     */
    private fun connect(bssid: String = "02:00:00:00:00:01") = app.send("platform_plugin", "connectWifi", mapOf("ssid" to "camera", "bssid" to bssid,
        "password" to "secret", "first" to true, "timeout" to 15))

    @Test
    fun connectWifiAnswersFromTheRequestAndDisconnectReleasesIt() {
        var reply = connect()
        // The system calls back on its connectivity thread; the answer still comes on the main thread
        val callback = shadowOf(connectivity).networkCallbacks.single()
        thread { callback.onAvailable(network) }.join()
        val answer = await(reply)
        assertEquals(Reply("success", true), answer)
        // Reply records its thread when the result arrives, so this shows the plugin moved the
        // answer from the callback's thread onto the main looper.
        assertTrue(answer.onMainThread)
        // On success the plugin binds the process to the new network.
        assertEquals(network, connectivity.boundNetworkForProcess)
        // Disconnecting by an SSID list unbinds the process and unregisters the request's
        // callback.
        assertEquals(Reply("success", true), call("disconnectWifi", mapOf("ssidList" to listOf("camera"))))
        assertNull(connectivity.boundNetworkForProcess)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        // An empty bssid asks for any access point with the SSID
        reply = connect("")
        // onUnavailable makes the request answer false rather than an error.
        shadowOf(connectivity).networkCallbacks.single().onUnavailable()
        assertEquals(Reply("success", false), await(reply))

        wifi.isWifiEnabled = false
        // With Wi-Fi off, connectWifi answers WIFI_DISABLED.
        assertEquals("WIFI_DISABLED", await(connect()).code)
    }
}
