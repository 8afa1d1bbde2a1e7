package com.welvono.wifi_camera

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The Dart side's part, for the start example and the tests: starts MainActivity and sends method
 * calls to its engine's channels, as Flutter's Dart code would.
 */
data class Reply(val code: String, val value: Any?) {
    /**
     * Set when the Reply is built, so it records whether the plugin answered on the main thread.
     */
    val onMainThread = Looper.myLooper() == Looper.getMainLooper()
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends the call; the reply arrives later, on whatever thread the plugin answers. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?>? = null): AtomicReference<Reply?> {
    // Atomic because the plugin may set the reply on another thread while the test polls it.
    val reply = AtomicReference<Reply?>()
    flutterEngine.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) = reply.set(Reply("success", result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply.set(Reply(errorCode, errorMessage))
        override fun notImplemented() = reply.set(Reply("notImplemented", null))
    })
    return reply
}

/** Waits up to ten seconds for done(), idling the main looper where plugins post their replies. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // Gives up silently after ten seconds; await then throws "No reply".
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // Replies posted to the main looper run only on idle; the sleep lets worker threads catch
        // up.
        Thread.sleep(5)
    }
}

fun await(reply: AtomicReference<Reply?>): Reply {
    waitFor { reply.get() != null }
    return reply.get() ?: error("No reply")
}

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    await(send(channel, method, arguments))

/** A model in the MNN stand-in's format: one fully connected layer, weights then biases. */
fun model(channels: Int, height: Int, width: Int, rows: Int, columns: Int, weights: FloatArray, biases: FloatArray): ByteArray {
    // Five Int header fields, then 4 bytes per float: colourModel() gives 20 + 4 * 39 = 176 bytes.
    val buffer = ByteBuffer.allocate(20 + 4 * (weights.size + biases.size)).order(ByteOrder.LITTLE_ENDIAN)
    listOf(channels, height, width, rows, columns).forEach { buffer.putInt(it) }
    (weights + biases).forEach { buffer.putFloat(it) }
    return buffer.array()
}

fun png(width: Int, height: Int, color: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, color)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** A classifier of RGB images into red, green and blue: each class sums its channel's pixels. */
fun colourModel(size: Int = 2): ByteArray {
    val pixels = size * size
    // it = class * 3 * pixels + channel * pixels + pixel; weight 1 where channel equals class.
    val weights = FloatArray(3 * 3 * pixels) { if (it / pixels % 3 == it / (3 * pixels)) 1f else 0f }
    return model(3, size, size, 1, 3, weights, FloatArray(3))
}
