/*
 * Runs ML Kit's Chinese text recognizer on a whole bitmap or a cropped rectangle, and returns the
 * lines sorted by top, then left. Both entry points upscale small images first. They store the
 * ratio of recognised width to original or crop width in the result's scale. process wraps ML
 * Kit's task callbacks in a suspend call, and a recognition failure yields an empty result instead
 * of an exception.
 */
package com.renvino.souti.ocr

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.sqrt

object OcrEngine {

    // 短边放大到 1300 以上，总像素不超过 400 万
    private const val TARGET_MIN_SIDE = 1300
    private const val MAX_PIXELS = 4_000_000L

    private val client by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    private fun prep(bitmap: Bitmap): Bitmap {
        // m is the shorter side. For example, 720×1600 gives a scale of about 1.806, about 3.76M
        // pixels, which is under the cap, so the result is 1300×2888.
        val m = minOf(bitmap.width, bitmap.height)
        if (m >= TARGET_MIN_SIDE) return bitmap
        var scale = TARGET_MIN_SIDE.toFloat() / m
        val pixels = bitmap.width * bitmap.height * scale * scale
        // The pixel cap overrides the short-side target. For 1000×5000, 1.3 would give 8.45M
        // pixels, so scale becomes sqrt(0.8) ≈ 0.894.
        if (pixels > MAX_PIXELS) scale = sqrt(MAX_PIXELS / (bitmap.width * bitmap.height).toDouble()).toFloat()
        // A capped scale at or below 1.01 keeps the original, so prep never shrinks an image.
        if (scale <= 1.01f) return bitmap
        // runCatching catches any Throwable from scaling, including out-of-memory, and falls back
        // to the unscaled bitmap.
        return runCatching {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(bitmap.width),
                (bitmap.height * scale).toInt().coerceAtLeast(bitmap.height),
                true
            )
        }.getOrDefault(bitmap)
    }

    /**
     * 识别一张 Bitmap，返回带坐标的行列表。
     */
    suspend fun recognize(bitmap: Bitmap): OcrResult {
        val src = prep(bitmap)
        val t0 = System.currentTimeMillis()
        val res = process(src)
        // scale：把 OCR 坐标从"预处理后的大图"映射回原图
        val s = if (src !== bitmap) src.width.toFloat() / bitmap.width else 1f
        // elapsedMs covers only recognition, not the upscaling.
        return res.copy(elapsedMs = System.currentTimeMillis() - t0, scale = s)
    }

    /**
     * 只识别截图的某个区域，区域外的文字不会进入结果。
     * 坐标为原图像素坐标。区域宽度不足时先放大再识别。
     */
    suspend fun recognizeRegion(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): OcrResult {
        // Clamping forces right past left and bottom past top, so an out-of-range or inverted
        // rectangle still yields a crop of at least 1×1.
        val l = left.coerceIn(0, bitmap.width - 1)
        val t = top.coerceIn(0, bitmap.height - 1)
        val r = right.coerceIn(l + 1, bitmap.width)
        val b = bottom.coerceIn(t + 1, bitmap.height)
        val w = r - l
        val h = b - t
        var region = try {
            Bitmap.createBitmap(bitmap, l, t, w, h)
        } catch (_: Exception) {
            // A failed crop returns an empty result without calling ML Kit.
            return OcrResult(emptyList(), "", 0L)
        }
        // 区域宽度放大到至少 1200，高度按同比例放大
        if (region.width < 1200) {
            // For example, a 400×150 region gets a scale of 3 and becomes 1200×450.
            val scale = 1200f / region.width
            region = runCatching {
                Bitmap.createScaledBitmap(
                    region,
                    1200,
                    (region.height * scale).toInt().coerceAtLeast(region.height),
                    true
                )
            }.getOrDefault(region)
        }
        val t0 = System.currentTimeMillis()
        // Boxes are relative to the crop's top-left corner, and no l/t offset is added. scale is
        // 1200/400 = 3 in the example, or 1 when the region was not upscaled.
        val res = process(region)
        // As in recognize: the upscale of the region, region pixels → recognised pixels.
        return res.copy(elapsedMs = System.currentTimeMillis() - t0, scale = region.width.toFloat() / w)
    }

    /**
     * The image is passed with rotation 0. Cancelling the coroutine does not stop the ML Kit task,
     * and the isActive checks only skip resuming.
     */
    private suspend fun process(bitmap: Bitmap): OcrResult = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        client.process(image)
            .addOnSuccessListener { text ->
                val lines = mutableListOf<TextLine>()
                for (block in text.textBlocks) {
                    for (line in block.lines) {
                        val str = line.text.trim()
                        if (str.isEmpty()) continue
                        val box = line.boundingBox
                        // Lines without a bounding box are kept with top and left set to 0, so
                        // they sort first.
                        lines += TextLine(str, box, box?.top ?: 0, box?.left ?: 0)
                    }
                }
                lines.sortWith(compareBy({ it.top }, { it.left }))
                if (cont.isActive) cont.resume(OcrResult(lines, text.text))
            }
            .addOnFailureListener { e ->
                Log.e("OcrEngine", "mlkit recognize failed: ${e.message}")
                // The error is only logged, and callers see the same empty shape as a blank image.
                if (cont.isActive) cont.resume(OcrResult(emptyList(), ""))
            }
    }
}
