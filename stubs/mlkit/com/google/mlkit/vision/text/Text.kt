// Stand-in for Google ML Kit's com.google.mlkit.vision.text.Text (only text, textBlocks,
// TextBlock.lines, Line.text and Line.boundingBox), filled from tesseract's TSV output by
// TextRecognition.kt.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
