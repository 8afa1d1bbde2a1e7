/*
 * Bridges Flutter method calls on the "mnn_plugin" channel to native model functions in the
 * "mnn_plugin" library. onMethodCall picks a handler by method name. Each handler reads its
 * arguments on the calling thread, runs the native call on a thread pool, and replies through
 * Result from that worker thread. Initialization returns an integer model id, which the release,
 * classification and detection calls pass back to say which model to use. The channel is created
 * when the plugin attaches to the engine, and detaching clears its handler and shuts the pool
 * down.
 */
package com.welvono.mnn_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors

class MnnPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * A cached pool starts threads as needed, so calls run in parallel and are not ordered here,
     * even when they share a model id.
     */
    private val executor = Executors.newCachedThreadPool()
    private lateinit var channel: MethodChannel
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mnn_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "model/initialize" -> handleModelInitialize(call, result)
            "model/release" -> handleModelRelease(call, result)
            "model/classification" -> handleModelClassification(call, result)
            "model/yoloDetection" -> handleModelYoloDetection(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleModelInitialize(call: MethodCall, result: Result) {
        // The !! makes a missing argument throw on the calling thread before any work is queued.
        // Only cachePath is optional, and it may reach native code as null.
        val modelBuffer = call.argument<ByteArray>("modelBuffer")!!
        val mean = call.argument<List<Number>>("mean")!!
        val normal = call.argument<List<Number>>("normal")!!
        val format = call.argument<Int>("format")!!
        val precision = call.argument<Int>("precision")!!
        val useGpu = call.argument<Boolean>("useGpu")!!
        val cachePath = call.argument<String>("cachePath")
        executor.execute {
            // Dart sends doubles; the native side expects float arrays
            val modelId = nativeInitializeModel(modelBuffer, mean.map { it.toFloat() }.toFloatArray(), normal.map { it.toFloat() }.toFloatArray(), format, precision, useGpu, cachePath)
            // Native code reports failure with a negative id, so zero and above are accepted as
            // model ids.
            if (modelId < 0)
                result.error("ERROR", "Failed to initialize model", null)
            else
                result.success(modelId)
        }
    }

    private fun handleModelRelease(call: MethodCall, result: Result) {
        val modelId = call.argument<Int>("modelId")!!
        executor.execute {
            // This call has no runCatching, so an exception here skips the success reply.
            nativeReleaseModel(modelId)
            result.success(null)
        }
    }

    private fun handleModelClassification(call: MethodCall, result: Result) {
        val modelId = call.argument<Int>("modelId")!!
        val imageBuffer = call.argument<ByteArray>("imageBuffer")!!
        val softmax = call.argument<Boolean>("softmax")!!
        val centerCrop = call.argument<Boolean>("centerCrop")!!
        executor.execute {
            // Any exception from the native call or from building the reply becomes a single
            // generic "ERROR" reply.
            runCatching {
                val labels = nativeModelClassification(modelId, imageBuffer, softmax, centerCrop)
                // A Pair (3, 0.9f) becomes {"classId": 3, "confidence": 0.9}, with the Float
                // widened to Double.
                result.success(List(labels.size) { mapOf("classId" to labels[it].first, "confidence" to labels[it].second.toDouble()) })
            }.onFailure { result.error("ERROR", "Failed to classification", null) }
        }
    }

    private fun handleModelYoloDetection(call: MethodCall, result: Result) {
        val modelId = call.argument<Int>("modelId")!!
        val imageBuffer = call.argument<ByteArray>("imageBuffer")!!
        val centerCrop = call.argument<Boolean>("centerCrop")!!
        // The arguments arrive as Double and are narrowed to match the native Float parameters.
        val confidenceThreshold = call.argument<Double>("confidenceThreshold")!!.toFloat()
        val iouThreshold = call.argument<Double>("iouThreshold")!!.toFloat()
        val maxDetections = call.argument<Int>("maxDetections")!!
        executor.execute {
            runCatching {
                // Each detection is (classId, [confidence, x0, y0, x1, y1])
                val objects = nativeModelYoloDetection(modelId, imageBuffer, centerCrop, confidenceThreshold, iouThreshold, maxDetections)
                // Indices 0 to 4 are read from each FloatArray. A shorter array throws, and
                // runCatching turns that into the error reply.
                result.success(List(objects.size) { mapOf(
                    "classId" to objects[it].first,
                    "confidence" to objects[it].second[0].toDouble(),
                    "x0" to objects[it].second[1].toDouble(),
                    "y0" to objects[it].second[2].toDouble(),
                    "x1" to objects[it].second[3].toDouble(),
                    "y1" to objects[it].second[4].toDouble(),
                ) })
            }.onFailure { result.error("ERROR", "Failed to yolo detection", null) }
        }
    }

    companion object {
        /**
         * Companion init runs when the class is initialized, so the library loads before any
         * external function below is called.
         */
        init {
            System.loadLibrary("mnn_plugin")
        }
        /**
         * These are bound through JNI to functions in the loaded library. The array results are
         * copied into maps by the handlers above.
         */
        external fun nativeInitializeModel(modelBuffer: ByteArray, mean: FloatArray, normal: FloatArray, format: Int, precision: Int, useGpu: Boolean, cachePath: String?): Int
        external fun nativeReleaseModel(modelId: Int)
        external fun nativeModelClassification(modelId: Int, imageBuffer: ByteArray, softmax: Boolean, centerCrop: Boolean): Array<Pair<Int, Float>>
        external fun nativeModelYoloDetection(modelId: Int, imageBuffer: ByteArray, centerCrop: Boolean, confidenceThreshold: Float, iouThreshold: Float, maxDetections: Int): Array<Pair<Int, FloatArray>>
    }
}
