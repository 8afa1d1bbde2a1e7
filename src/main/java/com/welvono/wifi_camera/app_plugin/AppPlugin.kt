/*
 * Bridges the "app_plugin" method channel to Android services so Dart code can send email, open
 * location settings, check Wi-Fi and location state, join or leave a Wi-Fi network, register files
 * with the media scanner and send the app to the background. onAttachedToEngine must run first,
 * because it creates the channel and sets the lateinit context that every handler reads.
 * onMethodCall routes each call by name. The Wi-Fi handlers do their work on new threads and post
 * the answer back to the main looper. On Android Q and later, the connect, disconnect, onLost and
 * engine-detach paths share one pending network request, which they claim through
 * takeNetworkCallback.
 */
package com.welvono.wifi_camera.app_plugin

import android.app.Activity
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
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
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.lang.Thread.sleep

class AppPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  lateinit var context: Context
  /**
   * Null between a detach and the next attach. Handlers that need an activity then do nothing, yet
   * still answer success.
   */
  private var activity: Activity? = null
    /**
     * Holds at most one outstanding Android Q+ Wi-Fi request at a time. Paths that release it take
     * it through takeNetworkCallback, so that only one of them unregisters it.
     */
    var networkCallback: NetworkCallback? = null


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel under this exact name for any call to arrive here.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "app_plugin")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  /**
   * Any method name not listed below is answered with notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "sendEmail" -> sendEmail(call, result)
      "openLocationSetting" -> openLocationSetting(result)
      "isWifiEnabled" -> isWifiEnabled(result)
      "connectWifi" -> connectWifi(call, result)
      "disconnectWifi" -> disconnectWifi(call, result)
      "isLocationEnabled" -> isLocationEnabled(result)
      "scanFile" -> scanFile(call, result)
      "moveTaskToBack" -> moveTaskToBack(result)
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // A Wi-Fi request still held goes with the plugin, and so does the process's binding to it.
    takeNetworkCallback()?.let {
      bindProcessToNetwork(null)
      try {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * Reads and clears the callback field in one step under the plugin's lock, since connectWifi,
   * disconnectWifi and onLost run on different threads, so only one of them releases a callback.
   */
  private fun takeNetworkCallback() = synchronized(this) { networkCallback.also { networkCallback = null } }

  /**
   * Passing null clears the binding, so sockets go back to the system default network. Android M
   * and later use the instance method; older versions use the static setProcessDefaultNetwork.
   */
  fun bindProcessToNetwork(network: Network?) {
      val connectivityManager =
          context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          connectivityManager.bindProcessToNetwork(network)
      } else {
          ConnectivityManager.setProcessDefaultNetwork(network)
      }
  }

    private fun moveTaskToBack(result: Result) {
        // The true argument moves the task back even when this activity is not the root of its
        // task.
        activity?.moveTaskToBack(true)
        result.success(null)
    }

    private fun scanFile(call: MethodCall, result: Result) {
        // The "path" argument is required, and a missing one throws before any result is sent.
        val file = File(call.argument<String>("path")!!)
        // Below Android Q the scan is requested with a broadcast. From Q on,
        // MediaScannerConnection is used with no completion callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)
                )
            )
        } else {
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.toString()),
                arrayOf(file.name),
                null
            )
        }
        // Answers at once, without waiting for the scan to finish.
        result.success(null)
    }

    private fun sendEmail(call: MethodCall, result: Result) {
    val email: String = call.argument("email")!!
    // Sending to a bare mailto: URI with ACTION_SENDTO limits the handlers to email apps. The
    // recipient is passed as a one-element EXTRA_EMAIL array.
    val uri = Uri.parse("mailto:")
    val intent = Intent(Intent.ACTION_SENDTO, uri)

    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

    activity?.startActivity(intent)
    result.success(null)
}

    /**
     * From Android P the answer comes from LocationManager. Before that it is read from
     * LOCATION_MODE, which defaults to off when unset, so any other mode counts as enabled.
     */
    private fun isLocationEnabled(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            result.success(locationManager.isLocationEnabled())
        } else {
            result.success(
                Settings.Secure.getInt(
                    context.applicationContext.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                ) != Settings.Secure.LOCATION_MODE_OFF
            )
        }
    }

    private fun openLocationSetting(result: MethodChannel.Result) {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // Sets NEW_TASK so the settings screen opens in its own task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    activity?.startActivity(intent)
    result.success(null)
}

/**
 * Reports only whether the Wi-Fi radio is on, not whether a network is joined.
 */
private fun isWifiEnabled(result: MethodChannel.Result) {
  val wifiManager =
      context.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager
  result.success(wifiManager.isWifiEnabled())
}

    private val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {}
        override fun onStartFailure(errorCode: Int) {}
    }

/**
 * Every argument is required, and timeout is in seconds; for example, 20 becomes 20000 ms. The
 * work runs on a new thread because it polls and sleeps. Each answer is posted to the main looper,
 * so the Result is replied to on the platform thread.
 */
private fun connectWifi(
    call: MethodCall,
    result: MethodChannel.Result
) {
    val handler = Handler(Looper.getMainLooper())

    val ssid = call.argument<String>("ssid")!!
    val bssid = call.argument<String>("bssid")!!
    val password = call.argument<String>("password")!!
    val first = call.argument<Boolean>("first")!!
    val timeout = call.argument<Number>("timeout")!!.toInt()

    Thread {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Drops any earlier binding before joining, so the process is not left tied to the
        // previous network.
        bindProcessToNetwork(null)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val wifiConfig = WifiConfiguration()
                // WifiConfiguration expects the SSID and passphrase wrapped in double quotes.
                wifiConfig.SSID = "\"" + ssid + "\""
                wifiConfig.preSharedKey = "\"" + password + "\""
                wifiConfig.BSSID = bssid
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                val netId = wifiManager.addNetwork(wifiConfig)
                // addNetwork returns -1 when it refuses the configuration, and the call then
                // answers false without trying to connect.
                if (netId != -1) {
                    wifiManager.enableNetwork(netId, true)

                    var isConnected = false

                    val connectedStartTime = System.currentTimeMillis()
                    // Checks every 100 ms until the current network is the one just added and the
                    // supplicant reports COMPLETED. With a timeout of 10, it gives up after about
                    // 10000 ms, which is roughly 100 checks.
                    while (true) {
                        val connectionInfo = wifiManager.connectionInfo

                        val currentNetId = connectionInfo.networkId
                        val supplicantState = connectionInfo.supplicantState

                        if (currentNetId == netId && supplicantState == SupplicantState.COMPLETED) {
                            isConnected = true
                            break
                        }

                        val elapsedTime = System.currentTimeMillis() - connectedStartTime
                        if (elapsedTime >= timeout * 1000) {
                            break
                        }
                        sleep(100)
                    }

                    handler.post {
                        result.success(isConnected)
                    }
                } else {
                    handler.post {
                        result.success(false)
                    }
                }
            } else {
                // A scan is started only when the caller marks this as the first attempt.
                if (first) {
                    wifiManager.startScan()
                }

                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val specifier = WifiNetworkSpecifier.Builder()
                specifier.setSsid(ssid)
                // An empty bssid matches any access point with the SSID.
                if (bssid.isNotEmpty()) specifier.setBssid(MacAddress.fromString(bssid))
                specifier.setWpa2Passphrase(password)

                // The INTERNET capability is removed so that a network without internet access can
                // still satisfy the request.
                val request =
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        .setNetworkSpecifier(specifier.build())
                        .build()

                // An earlier request is answered false if still pending and released, so requests
                // do not pile up.
                takeNetworkCallback()?.let {
                    it.onUnavailable()
                    try {
                        connectivityManager.unregisterNetworkCallback(it)
                    } catch (_: Throwable) {
                    }
                }

                // Each connect creates a new callback object, and its resultSent flag belongs to
                // this call's Result alone.
                networkCallback = object : NetworkCallback() {
                    // Keeps the Result from being answered twice, for example when onUnavailable
                    // is called by hand after onAvailable already replied.
                    var resultSent = false
                    override fun onAvailable(network: Network) {
                        // Called when the network is now available
                        if (resultSent) return
                        resultSent = true
                        // Binds before answering true, so traffic the Dart side starts after the
                        // reply goes over this network.
                        bindProcessToNetwork(network)
                        handler.post {
                            result.success(true)
                        }
                    }

                    override fun onUnavailable() {
                        if (resultSent) return
                        resultSent = true
                        handler.post {
                            result.success(false)
                        }
                    }

                    // Called when the joined network drops: the binding is cleared, and the
                    // request is released only if no other path has claimed it already.
                    override fun onLost(network: Network) {
                        bindProcessToNetwork(null)
                        val callback = takeNetworkCallback()
                        if (callback != null) {
                            val connectivityManager =
                                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            connectivityManager.unregisterNetworkCallback(callback)
                        }
                    }
                }

                // The last argument is in milliseconds. If no matching network appears in time,
                // onUnavailable fires and the call answers false.
                connectivityManager.requestNetwork(request, networkCallback!!, timeout * 1000)
            }
        }.start()
    }

    /**
     * Always answers false, on both Android version paths.
     */
    private fun disconnectWifi(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val handler = Handler(Looper.getMainLooper())

        val ssid = call.argument<String>("ssid")!!

        Thread {
            bindProcessToNetwork(null)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val wifiManager =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                wifiManager.disconnect()

                // Waits briefly after the disconnect before reading the saved networks.
                sleep(100)

                val list: List<WifiConfiguration> = wifiManager.configuredNetworks
                // Removes only the first saved entry whose SSID is exactly equal to the argument;
                // if none matches, nothing is removed.
                list.firstOrNull { it.SSID == ssid }?.let {
                    wifiManager.removeNetwork(it.networkId)
                }
            } else {
                // On Q and later, releasing the network request is what ends the app-specific
                // connection. A connect still pending is answered false first.
                val callback = takeNetworkCallback()
                if (callback != null) {
                    callback.onUnavailable()
                    val connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivityManager.unregisterNetworkCallback(callback)
                }
            }

            handler.post {
                result.success(false)
            }
        }.start()
    }

}
