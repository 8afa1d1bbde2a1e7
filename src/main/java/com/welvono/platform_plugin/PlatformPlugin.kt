/*
 * Answers calls on the "platform_plugin" method channel with Android device services: the SDK
 * level, sending the task to the back, media scanning, email, copying a file into the shared DCIM
 * gallery, location and Wi-Fi state, and joining or leaving a Wi-Fi network. onAttachedToEngine
 * must run before any call arrives, because it sets the channel and the application context that
 * every handler reads. The activity callbacks keep an optional Activity that only the UI-launching
 * handlers use. onMethodCall dispatches by name to one private handler per method, and each
 * handler answers its Result with a value or an error code. Wi-Fi joining splits by API level:
 * below Android 10 a coroutine polls WifiManager, while from Android 10 a WifiNetworkSpecifier
 * request is kept in networkCallback and shared with disconnectWifi and engine detach, which
 * release it and clear the process network binding.
 */
package com.welvono.platform_plugin

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** PlatformPlugin */
class PlatformPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    /**
     * Application context from the engine binding, used for system services and the content
     * resolver; it outlives activity detaches, so handlers that only need services keep working
     * without an activity.
     */
    private lateinit var context: Context

    /**
     * Null before attach, during configuration changes and after detach; handlers reach it through
     * ?. or let, so they still answer success without acting when it is null.
     */
    private var activity: Activity? = null

    /**
     * The Android 10+ specifier request that is currently registered, or null; connectWifi
     * releases any earlier one before storing a new one, so at most one is kept.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null


    // --- FlutterPlugin Lifecycle Methods ---

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Only calls sent on the channel named "platform_plugin" reach this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "platform_plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }


    // --- ActivityAware Lifecycle Methods ---

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Cleared so that no handler uses the old activity while it is being recreated;
     * onReattachedToActivityForConfigChanges sets the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() { activity = null }


    // --- MethodCall Handler ---

    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        // Unknown names get notImplemented, which completes the Dart call with a
        // MissingPluginException.
        when (call.method) {
            "getSdkVersion" -> getSdkVersion(call, result)
            "moveTaskToBack" -> moveTaskToBack(call, result)
            "scanFile" -> scanFile(call, result)
            "sendEmail" -> sendEmail(call, result)
            "saveFileToGallery" -> saveFileToGallery(call, result)
            "isLocationEnabled" -> isLocationEnabled(call, result)
            "openLocationSetting" -> openLocationSetting(call, result)
            "isWifiEnabled" -> isWifiEnabled(call, result)
            "connectWifi" -> connectWifi(call, result)
            "disconnectWifi" -> disconnectWifi(call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed first, so no new call can start a Wi-Fi request while the current
        // one is being torn down.
        channel.setMethodCallHandler(null)
        // A Wi-Fi request still held goes with the plugin, and so does the process's binding to it.
        networkCallback?.let { callback ->
            bindProcessToNetwork(null)
            // Unregistering can fail if onLost already released the request; the error is ignored
            // so that detach always finishes and clears the field.
            try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
            }
        }
        networkCallback = null
    }


    // --- Method Call Handlers ---

    private fun getSdkVersion(call: MethodCall, result: Result) {
        // Returns the integer API level, e.g. 29 on Android 10, for the Dart side to branch on.
        result.success(Build.VERSION.SDK_INT)
    }

    private fun moveTaskToBack(call: MethodCall, result: Result) {
        // Passing true moves the whole task back even when this activity is not the task root.
        activity?.moveTaskToBack(true)
        result.success(null)
    }

    private fun scanFile(call: MethodCall, result: Result) {
        // A missing path throws here, before the try, so it is not reported as SCAN_ERROR.
        val path = call.argument<String>("path")!!
        try {
            val file = File(path)
            // A path that does not exist is reported as SCAN_ERROR instead of scanning nothing.
            if (!file.exists()) throw Exception("File not found")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val broadcastIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                broadcastIntent.data = Uri.fromFile(file)
                context.sendBroadcast(broadcastIntent)
            } else {
                // No completion callback is given, so success means the scan was requested, not
                // that it finished.
                MediaScannerConnection.scanFile(context, arrayOf(file.toString()), arrayOf(file.name), null)
            }
            result.success(null)
        } catch (e: Throwable) {
            result.error("SCAN_ERROR", "Failed to scan file: ${e.message}", null)
        }
    }

    private fun sendEmail(call: MethodCall, result: Result) {
        val email = call.argument<String>("email")!!
        val intent = Intent(Intent.ACTION_SENDTO)
        // A mailto: URI with no address limits the targets to email apps, and the recipient
        // travels in EXTRA_EMAIL as a one-element array.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        // Without an activity nothing opens, yet success is still returned.
        activity?.startActivity(intent)
        result.success(null)
    }

    private fun saveFileToGallery(call: MethodCall, result: Result) {
        val path = call.argument<String>("path")!!
        val albumName = call.argument<String>("albumName")!!
        val fileName = call.argument<String>("fileName")!!
        try {
            val file = File(path)
            // The extension picks both the MIME type and the collection, e.g. "clip.MP4" gives
            // "mp4", video/mp4 and the Video collection, while any other extension such as "webp"
            // falls back to image/jpeg.
            val extension = file.extension.lowercase()
            val mimeType = when (extension) {
                "png" -> "image/png"
                "mp4" -> "video/mp4"
                else -> "image/jpeg"
            }
            val values = ContentValues().apply {
                // The gallery name comes from the fileName argument, not from the source file's
                // name.
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // Below Android 10 an absolute DATA path such as DCIM/Holiday/a.jpg under public
                // storage is written; from Android 10 only RELATIVE_PATH "DCIM/Holiday" is given
                // and MediaStore places the file.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val galleryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + albumName + File.separator + fileName
                    put(MediaStore.MediaColumns.DATA, galleryPath)
                } else {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + albumName)
                }
            }
            val collection = if (mimeType.startsWith("video")) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            // insert returns null when the record cannot be created, which is turned into a
            // SAVE_FAILED error.
            val newUri = context.contentResolver.insert(collection, values)
                ?: throw Exception("Failed to create new MediaStore record")
            // The album folder is created before the output stream opens, so the DATA path set
            // above has an existing parent directory on older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val targetDir = File(dcim, albumName)
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                }
            }
            val outputStream = context.contentResolver.openOutputStream(newUri) ?: throw Exception("Failed to open output stream")
            // use closes both streams even when the copy throws, and the exception then becomes
            // SAVE_FAILED.
            outputStream.use { out ->
                file.inputStream().use { input ->
                    input.copyTo(out)
                }
            }
            result.success(null)
        } catch (e: Throwable) {
            result.error("SAVE_FAILED", "Exception: ${e.message}", null)
        }
    }

    private fun isLocationEnabled(call: MethodCall, result: Result) {
        try {
            // Android 9 and later ask LocationManager; earlier releases read the LOCATION_MODE
            // setting, where a missing value counts as OFF and any other mode counts as enabled.
            val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.isLocationEnabled
            } else {
                val mode = Settings.Secure.getInt(context.applicationContext.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
                mode != Settings.Secure.LOCATION_MODE_OFF
            }
           result.success(enabled)
        } catch (e: Throwable) {
           result.error("LOCATION_ERROR", "Failed to check location state: ${e.message}", null)
        }
    }

    private fun openLocationSetting(call: MethodCall, result: Result) {
        activity?.let {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // NEW_TASK opens the settings screen in its own task, and it is only started when an
            // activity is attached.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.startActivity(intent)
        }
        result.success(null)
    }

    private fun isWifiEnabled(call: MethodCall, result: Result) {
        try {
            // A disabled radio is answered as false rather than an error here, unlike connectWifi.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
           result.success(wifiManager.isWifiEnabled)
        } catch (e: Throwable) {
           result.error("WIFI_ERROR", "Failed to check WiFi state: ${e.message}", null)
        }
    }

    private fun connectWifi(call: MethodCall, result: Result) {
        // All five arguments are required; timeout is in seconds, e.g. 15 becomes 15000 ms for
        // both the polling loop and requestNetwork.
        val ssid = call.argument<String>("ssid")!!
        val bssid = call.argument<String>("bssid")!!
        val password = call.argument<String>("password")!!
        // The first flag matters only on Android 10 and later, where it triggers a scan before the
        // request.
        val first = call.argument<Boolean>("first")!!
        val timeout = call.argument<Number>("timeout")!!.toInt()

        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // Disabled Wi-Fi is reported as a WIFI_DISABLED error, not as a false result.
            if (!wifiManager.isWifiEnabled) {
                result.error("WIFI_DISABLED", "WiFi is not enabled", null)
                return
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Polling runs on the IO dispatcher so that the main thread is not blocked, and
                // every answer is switched back to Main, where Flutter expects results.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val wifiConfig = WifiConfiguration()
                        // WifiConfiguration wants the SSID and passphrase in double quotes, e.g.
                        // MyNet becomes "MyNet" with the quotes included.
                        wifiConfig.SSID = "\"$ssid\""
                        wifiConfig.BSSID = bssid
                        // An empty password produces an open network with no key management.
                        if (password.isNotEmpty()) {
                            wifiConfig.preSharedKey = "\"$password\""
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        } else {
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        }
                        var netId = -1
                        // A saved configuration with the same quoted SSID is reused by its id, so
                        // its stored settings apply instead of wifiConfig.
                        for (config in wifiManager.configuredNetworks) {
                            if (config.SSID == "\"$ssid\"") {
                                netId = config.networkId
                                break
                            }
                        }
                        if (netId == -1) {
                            // addNetwork returns -1 when the configuration is refused, which leads
                            // to CONFIG_ERROR below.
                            netId = wifiManager.addNetwork(wifiConfig)
                        }
                        if (netId != -1) {
                            // Passing true also disables the other saved networks so that this one
                            // is joined.
                            wifiManager.enableNetwork(netId, true)
                            // 轮询检查连接状态，而不是一次性检查
                            var isConnected = false
                            val startTime = System.currentTimeMillis()
                            var delayCount = 0

                            // The loop sleeps 100 ms per pass, so a 10-second timeout allows about
                            // 100 checks.
                            while (System.currentTimeMillis() - startTime < timeout * 1000) {
                                // The target counts as reached when the supplicant is COMPLETED,
                                // the SSID or network id matches, and either no BSSID was given or
                                // the BSSID matches.
                                val wifiInfo = wifiManager.connectionInfo
                                val currentSSID = wifiInfo.ssid
                                val currentBSSID = wifiInfo.bssid

                                // 检查是否已连接到目标网络
                                // 在Android 9及以下，SSID格式为"SSID"（带引号）
                                if (wifiInfo.supplicantState == SupplicantState.COMPLETED &&
                                    (currentSSID == "\"$ssid\"" || wifiInfo.networkId == netId) &&
                                    (bssid.isEmpty() || currentBSSID == bssid)) {
                                    isConnected = true
                                    break
                                }

                                // 如果已经等待了一段时间但还没连接上，重新尝试启用网络
                                if (delayCount % 5 == 0) {
                                    // This runs every fifth pass, about every 500 ms, starting on
                                    // the first pass because delayCount begins at 0.
                                    wifiManager.enableNetwork(netId, true)
                                }

                                delayCount++
                                kotlinx.coroutines.delay(100)
                            }

                            withContext(Dispatchers.Main) {
                                // True if a match was seen, false when the timeout ran out first.
                                result.success(isConnected)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                result.error("CONFIG_ERROR", "Failed to add network configuration", null)
                            }
                        }
                    } catch (e: Throwable) {
                        // Any failure inside the coroutine, including a SecurityException from
                        // WifiManager, is posted to Main as CONNECT_ERROR.
                        withContext(Dispatchers.Main) {
                            result.error("CONNECT_ERROR", "Connection failed: ${e.message}", null)
                        }
                    }
                }
            } else {
                try {
                    // Only one specifier request is kept at a time; the earlier one is answered false
                    // if it is still pending and released first, so its network and callback do
                    // not stay registered next to the new one.
                    networkCallback?.let { callback ->
                        callback.onUnavailable()
                        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        try {
                            cm.unregisterNetworkCallback(callback)
                        } catch (_: Throwable) {
                        }
                    }
                    networkCallback = null

                    if (first) {
                        // A scan is requested only on a first attempt, before the specifier search
                        // begins.
                        wifiManager.startScan()
                    }

                    // An empty bssid matches any access point with the SSID, as on the legacy path.
                    val specifierBuilder = WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                    // A malformed BSSID makes MacAddress.fromString throw, which is reported as
                    // SYSTEM_ERROR.
                    if (bssid.isNotEmpty()) specifierBuilder.setBssid(MacAddress.fromString(bssid))
                    if (password.isNotEmpty()) {
                        specifierBuilder.setWpa2Passphrase(password)
                    } else {
                        // Without a password the specifier describes a plain open network, not an
                        // Enhanced Open one.
                        specifierBuilder.setIsEnhancedOpen(false)
                    }
                    val specifier = specifierBuilder.build()

                    // INTERNET and VALIDATED are removed, so an access point without internet
                    // access, such as a device hotspot, still satisfies the request.
                    val request = NetworkRequest.Builder().apply {
                        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        setNetworkSpecifier(specifier)
                    }.build()

                    // A network request can report more than once; this flag makes sure the
                    // Flutter result is answered exactly once, since a second reply on the same
                    // Result throws. The callbacks run on a connectivity thread, so the answer is
                    // posted to the main thread.
                    val handler = Handler(Looper.getMainLooper())
                    var resultSent = false
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            if (!resultSent) {
                                resultSent = true
                                // The process is bound before Dart sees true, so its sockets
                                // already go over this network.
                                bindProcessToNetwork(network)
                                handler.post { result.success(true) }
                            }
                        }

                        // Called when the timeout expires or the user rejects the system dialog,
                        // and also invoked directly by this plugin to answer a pending connect
                        // with false.
                        override fun onUnavailable() {
                            if (!resultSent) {
                                resultSent = true
                                handler.post { result.success(false) }
                            }
                        }

                        // A lost network undoes the binding and releases the stored request,
                        // leaving networkCallback null for later connect or disconnect calls.
                        override fun onLost(network: Network) {
                            bindProcessToNetwork(null)
                            networkCallback?.let { callback ->
                                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                try {
                                    cm.unregisterNetworkCallback(callback)
                                } catch (_: Throwable) {
                                }
                                networkCallback = null
                            }
                        }
                    }

                    networkCallback = callback
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // The timeout is in milliseconds; if no network matches in time, onUnavailable
                    // answers false.
                    cm.requestNetwork(request, callback, timeout * 1000)

                } catch (e: Throwable) {
                    result.error("SYSTEM_ERROR", "System error: ${e.message}", null)
                }
            }
        } catch (e: Throwable) {
            // Failures before the branch, such as getting WifiManager, end up here.
            result.error("UNEXPECTED_ERROR", "Unexpected error: ${e.message}", null)
        }
    }

    private fun disconnectWifi(call: MethodCall, result: Result) {
        // Each name is quoted to match WifiConfiguration.SSID, e.g. ["Cam"] becomes ["\"Cam\""].
        val ssidList = call.argument<List<String>>("ssidList")!!.map { "\"$it\"" }

        try {
            // 清除进程网络绑定
            bindProcessToNetwork(null)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Older releases drop the current link, then remove every saved network whose
                // quoted SSID is in the list, and persist the change with saveConfiguration.
                wifiManager.disconnect()
                for (config in wifiManager.configuredNetworks) {
                    if (ssidList.contains(config.SSID)) {
                        wifiManager.removeNetwork(config.networkId)
                    }
                }
                wifiManager.saveConfiguration()
            } else {
                // A connect still pending is answered false before its request is released.
                networkCallback?.let { cb ->
                    cb.onUnavailable()
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // This unregister has no inner catch, so a failure here is reported as
                    // DISCONNECT_ERROR.
                    connectivityManager.unregisterNetworkCallback(cb)
                    networkCallback = null
                }
            }
            // Success is true even when nothing matched or no request was held.
            result.success(true)
        } catch (e: Throwable) {
            result.error("DISCONNECT_ERROR", "Failed to disconnect: ${e.message}", null)
        }
    }

    /**
     * The binding is process-wide: a network routes all of the app's new sockets over it, and null
     * returns them to the default network.
     */
    private fun bindProcessToNetwork(network: Network?) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.bindProcessToNetwork(network)
    }
}
