package com.google.mlkit.vision.common
// PLACEHOLDER on branch base only: issue 3 writes the real stand-in.
class InputImage private constructor(val bitmap: android.graphics.Bitmap) {
    companion object { @JvmStatic fun fromBitmap(b: android.graphics.Bitmap, rotation: Int) = InputImage(b) }
}
