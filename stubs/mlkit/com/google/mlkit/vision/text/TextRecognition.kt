package com.google.mlkit.vision.text
// PLACEHOLDER on branch base only: issue 3 writes the real stand-in.
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: android.graphics.Rect?)
}
class TextRecognizer { fun process(image: InputImage): Task<Text> = TaskCompletionSource<Text>().task }
object TextRecognition { @JvmStatic fun getClient(o: com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions) = TextRecognizer() }
