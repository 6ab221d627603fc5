package com.renvino.souti.ocr

/**
 * OCR 扫一遍的产出：所有识别到的文本行（带位置）+ 拼接后的全文。
 * [elapsedMs] 为耗时毫秒数；[scale] 是 OCR 输入时的缩放比例。
 */
data class OcrResult(
    val lines: List<TextLine>,
    val fullText: String,
    val elapsedMs: Long = 0L,
    val scale: Float = 1f,
)
