package com.renvino.souti.ocr

import android.graphics.Rect

/**
 * 一行识别文本。
 * [text] 行文本；[box] 外接矩形，可能为空；[top]/[left] 为行的位置。
 */
data class TextLine(
    val text: String,
    val box: Rect?,
    val top: Int,
    val left: Int,
)
