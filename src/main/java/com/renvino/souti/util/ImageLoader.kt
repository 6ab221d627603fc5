/*
 * Decodes images into bitmaps whose longer side is limited to about maxSide. fromUri opens the
 * content URI twice: first to read only the bounds, then to decode the pixels with a power-of-two
 * sample size. fromStream decodes at full size and scales down afterwards. Both return null when
 * decoding fails or throws.
 */
package com.renvino.souti.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.InputStream
import kotlin.math.max

/**
 * 图片加载：先用 BitmapFactory.Options.inJustDecodeBounds=true 拿尺寸，按长边下采样到 maxSide（默认 2000px）以内。
 */
object ImageLoader {
    fun fromUri(ctx: Context, uri: Uri, maxSide: Int = 2000): Bitmap? {
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            // Doubling stops once the long side divided by the sample fits. For a 5000-pixel side
            // and maxSide 2000, the values tried are 5000, 2500 and 1250, so the sample is 4. If
            // the bounds pass read no size, the sample stays 1.
            var sample = 1
            val max = max(opts.outWidth, opts.outHeight)
            while (max / sample > maxSide) sample *= 2
            val opts2 = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A second stream is opened because the first one was consumed by the bounds pass.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
        } catch (e: Exception) {
            Log.e("ImageLoader", "decode failed", e); null
        }
    }

    fun fromStream(ins: InputStream, maxSide: Int = 2000): Bitmap? {
        return try {
            val bmp = BitmapFactory.decodeStream(ins)
            if (bmp == null) return null
            val s = max(bmp.width, bmp.height)
            if (s <= maxSide) bmp else {
                // Both sides use the same factor, so the aspect ratio is kept. A 4000x3000 image
                // with maxSide 2000 gives f=0.5 and a 2000x1500 result. The full-size original is
                // then recycled.
                val f = maxSide.toFloat() / s
                Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
                    .also { bmp.recycle() }
            }
        } catch (_: Exception) { null }
    }
}
