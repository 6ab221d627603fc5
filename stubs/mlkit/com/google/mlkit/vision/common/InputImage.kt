// Stand-in for Google ML Kit's com.google.mlkit.vision.common.InputImage (only fromBitmap),
// which no reachable registry serves. It just carries the bitmap to the tesseract-backed
// TextRecognizer in ../text/TextRecognition.kt.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
