/*
 * Drives the mnn_plugin channel as the Dart side would: each test loads a small fully connected
 * model through model/initialize and keeps the returned value as the model id. That id is then
 * passed to classification or yoloDetection, and after model/release the same id answers ERROR.
 * The models are built from plain weights and biases, so every expected label and box follows from
 * arithmetic on them.
 */
package com.welvono.mnn_plugin

import android.graphics.Color
import com.welvono.wifi_camera.call
import com.welvono.wifi_camera.colourModel
import com.welvono.wifi_camera.model
import com.welvono.wifi_camera.png
import com.welvono.wifi_camera.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MnnPluginTest {
    private val app = startApp()

    /**
     * Mean zero and normal 1/255 scale each 0..255 channel value to 0..1. The tests use format 1
     * as RGB order and format 2 as BGR.
     */
    private fun initialize(modelBuffer: ByteArray, format: Int = 1) = app.call("mnn_plugin", "model/initialize", mapOf(
        "modelBuffer" to modelBuffer, "mean" to listOf(0.0, 0.0, 0.0), "normal" to listOf(1 / 255.0, 1 / 255.0, 1 / 255.0),
        "format" to format, "precision" to 0, "useGpu" to false, "cachePath" to null))

    private fun classify(modelId: Any?, image: ByteArray) = app.call("mnn_plugin", "model/classification",
        mapOf("modelId" to modelId, "imageBuffer" to image, "softmax" to true, "centerCrop" to false))

    @Test
    fun classificationRanksTheImagesColourFirstInTheModelsChannelOrder() {
        val rgb = initialize(colourModel()).value
        val labels = classify(rgb, png(4, 4, Color.RED)).value as List<*>
        // Red fills only class 0's channel. Classes 1 and 2 tie at zero, so the expected order
        // also shows that ties are ranked by the lower class id.
        assertEquals(listOf(0, 1, 2), labels.map { (it as Map<*, *>)["classId"] })
        // With softmax on, the confidences form a distribution and must sum to one within 1e-5.
        assertEquals(1.0, labels.sumOf { (it as Map<*, *>)["confidence"] as Double }, 1e-5)
        // BGR puts blue in the first channel
        val bgr = initialize(colourModel(), format = 2).value
        assertEquals(0, ((classify(bgr, png(4, 4, Color.BLUE)).value as List<*>)[0] as Map<*, *>)["classId"])
    }

    @Test
    fun yoloDetectionSuppressesThresholdsLimitsAndMapsBoxesToTheImage() {
        // Input 3x10x10; output [1, 4 + 2 classes, 4 candidates] from the biases alone
        val candidates = listOf(
            floatArrayOf(5f, 5f, 4f, 4f, 0.9f, 0f),   // class 0
            floatArrayOf(5.5f, 5f, 4f, 4f, 0.8f, 0f), // class 0, overlapping the first
            floatArrayOf(9f, 5f, 4f, 4f, 0f, 0.7f),   // class 1, overlapping it too
            floatArrayOf(2f, 2f, 2f, 2f, 0f, 0.2f))   // class 1, under the threshold
        // Element it is candidates[it % 4][it / 4], so the output is laid out attribute by
        // attribute. For example, biases[4] = candidates[0][1] = 5, which is candidate 0's centre
        // y. With all weights zero, the output equals these biases for any image.
        val biases = FloatArray(24) { candidates[it % 4][it / 4] }
        val modelId = initialize(model(3, 10, 10, 6, 4, FloatArray(300 * 24), biases)).value
        fun detect(centerCrop: Boolean, maxDetections: Int) = (app.call("mnn_plugin", "model/yoloDetection", mapOf(
            "modelId" to modelId, "imageBuffer" to png(20, 10, Color.RED), "centerCrop" to centerCrop,
            "confidenceThreshold" to 0.5, "iouThreshold" to 0.5, "maxDetections" to maxDetections)).value as List<*>)
            .map { box -> listOf("classId", "confidence", "x0", "y0", "x1", "y1").map { (box as Map<*, *>)[it] } }
        // Without cropping, the 20x10 image stretches the 10x10 input by 2 in x and by 1 in y.
        // Candidate 0 spans 3..7 both ways and maps to 6..14 in x and 3..7 in y. Candidate 1 has
        // an IoU of 14/18 ≈ 0.78 with it and is suppressed. Candidate 2 spans 7..11, maps to
        // 14..22 and is clipped to the width of 20. Candidate 3 falls under 0.5. Confidences come
        // back as widened floats.
        assertEquals(listOf(listOf(0, 0.9f.toDouble(), 6.0, 3.0, 14.0, 7.0), listOf(1, 0.7f.toDouble(), 14.0, 3.0, 20.0, 7.0)),
            detect(centerCrop = false, maxDetections = 10))
        // Center crop takes the middle 10x10, offset 5 in x, so candidate 0 maps to 8..12.
        // maxDetections 1 keeps only the highest-confidence box.
        assertEquals(listOf(listOf(0, 0.9f.toDouble(), 8.0, 3.0, 12.0, 7.0)), detect(centerCrop = true, maxDetections = 1))
    }

    @Test
    fun releasedModelsBadModelsFormatsAndImagesAnswerError() {
        val modelId = initialize(colourModel()).value
        // Three bytes are no decodable image, so classification fails while the model is still
        // loaded.
        assertEquals("ERROR", classify(modelId, byteArrayOf(1, 2, 3)).code)
        assertEquals("success", app.call("mnn_plugin", "model/release", mapOf("modelId" to modelId)).code)
        assertEquals("ERROR", classify(modelId, png(4, 4, Color.RED)).code)
        // Forty bytes hold the 20-byte header but only five of the 39 floats that a 3x2x2 input to
        // 3 classes needs.
        assertEquals("ERROR", initialize(colourModel().copyOf(40)).code)
        // Format 3 is outside the formats initialize accepts.
        assertEquals("ERROR", initialize(colourModel(), format = 3).code)
    }
}
