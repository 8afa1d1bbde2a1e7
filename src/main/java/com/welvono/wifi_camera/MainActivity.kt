/*
 * Hosts the Flutter app as a plain FlutterActivity with nothing added.
 */
package com.welvono.wifi_camera

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
