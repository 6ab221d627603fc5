/*
 * Rotates a bitmap upright using the file's EXIF orientation tag, and cuts a clamped rectangle out
 * of a bitmap. Both return the input bitmap unchanged if the operation throws.
 */
package com.renvino.souti.util

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File

/** 图片校正、裁剪的工具方法 */
object BitmapUtils {

    /** 根据 EXIF 把图片转正，读取失败时原样返回。 */
    fun applyExifRotation(file: File, bmp: Bitmap): Bitmap {
        return try {
            val ex = ExifInterface(file.absolutePath)
            val orientation = ex.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
            // Only the three plain rotation values are handled. Mirrored or unknown orientations
            // map to 0, and the bitmap is returned as is.
            val deg = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90  -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (deg == 0f) bmp else {
                val m = Matrix().apply { postRotate(deg) }
                val res = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                // createBitmap can return the same instance, so the source is recycled only when a
                // new bitmap was made. After a rotation, callers must not use the bitmap they
                // passed in.
                if (res !== bmp) bmp.recycle()
                res
            }
        } catch (_: Exception) { bmp }
    }

    /** 包围盒裁剪。越界会被自动收缩到合法区间，避免 IllegalArgumentException */
    fun crop(bmp: Bitmap, l: Int, t: Int, r: Int, b: Int): Bitmap {
        // The origin is clamped first, and the size is then measured from the clamped origin. With
        // width 100, l=-5 and r=50, this gives L=0 and W=50. An r at or left of L still yields a
        // width of 1.
        val L = l.coerceIn(0, bmp.width - 1)
        val T = t.coerceIn(0, bmp.height - 1)
        val W = (r - L).coerceIn(1, bmp.width - L)
        val H = (b - T).coerceIn(1, bmp.height - T)
        return try { Bitmap.createBitmap(bmp, L, T, W, H) } catch (_: Exception) { bmp }
    }
}
