// Stand-in for Google ML Kit's com.google.mlkit.vision.text.TextRecognition and TextRecognizer
// (only getClient and process). Instead of the on-device model it hands the bitmap, as a PNG,
// to Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim):
//   tesseract img.png - -l chi_sim tsv
// and returns its lines (TSV level 4) with their boxes, grouped by block (level 2). The work
// runs on its own thread; the Task fails when tesseract cannot be run or exits non-zero.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val tcs = TaskCompletionSource<Text>()
        Thread {
            try { tcs.setResult(recognize(image.bitmap)) } catch (e: Exception) { tcs.setException(e) }
        }.start()
        return tcs.task
    }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "-", "-l", "chi_sim", "tsv")
                .redirectError(File("/dev/null")).start()
            val tsv = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) throw IOException("tesseract exited with ${proc.exitValue()}")
            return parse(tsv)
        } finally { png.delete() }
    }

    // TSV columns: level page block par line word left top width height conf text.
    // Level-4 rows give a line's box; the level-5 rows after it are its words.
    private fun parse(tsv: String): Text {
        val blocks = LinkedHashMap<Int, MutableList<Text.Line>>()
        var box: Rect? = null
        var block = 0
        val words = StringBuilder()
        fun flush() {
            val s = words.toString().trim()
            if (box != null && s.isNotEmpty()) blocks.getOrPut(block) { mutableListOf() } += Text.Line(s, box)
            words.setLength(0); box = null
        }
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val n = c.subList(0, 10).map { it.toIntOrNull() ?: 0 }
            if (n[0] == 4) {
                flush()
                block = n[2]
                box = Rect(n[6], n[7], n[6] + n[8], n[7] + n[9])
            } else if (n[0] == 5) {
                val w = c[11].trim()
                if (w.isEmpty()) continue
                // Chinese words are joined as they stand; a space goes only between Latin/digit runs.
                if (words.isNotEmpty() && words.last().isLetterOrDigit() && words.last().code < 128
                    && w.first().isLetterOrDigit() && w.first().code < 128) words.append(' ')
                words.append(w)
            }
        }
        flush()
        val list = blocks.values.map { Text.TextBlock(it) }
        return Text(list.joinToString("\n") { b -> b.lines.joinToString("\n") { it.text } }, list)
    }
}
