/*
 * Checks the rules that turn OCR text lines into a question. QuestionParser picks the stem above
 * an options cluster, normalizes the options and boxes the stem. Without options it falls back to
 * the densest run of lines. TextSegmenter turns the lines into search keys. ln builds a line with
 * a 40-pixel-high Rect only when right is set.
 */
package com.renvino.souti.ocr

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that turn OCR lines into a stem and search keys. */
@RunWith(RobolectricTestRunner::class)
class OcrRulesTest {
    private fun ln(t: String, top: Int, left: Int = 40, right: Int = 0) =
        TextLine(t, if (right > 0) Rect(left, top, right, top + 40) else null, top, left)

    @Test fun parserTakesStemAboveOptionsDropsNoiseAndBoxesTheStem() {
        val p = QuestionParser.parse(listOf(
            ln("13:36", 10), ln("第3题", 200), ln("下列关于细胞的说法", 300, right = 600),
            ln("正确的是哪一项", 350, right = 400), ln("A.细胞膜 B．细胞核", 420),
            ln("C、线粒体", 470), ln("C.叶绿体", 520), ln("提交", 600),
        ), imgW = 1000, imgH = 1200)!!
        // The clock, the question number and the 提交 line are dropped. The second C line becomes D.
        assertEquals("下列关于细胞的说法正确的是哪一项", p.stem)
        assertEquals("A. 细胞膜\nB. 细胞核\nC. 线粒体\nD. 叶绿体", p.optionsText)
        // a word ending in a-h before a full stop is no option letter
        assertEquals(listOf('A' to "I drink tea.", 'B' to "He is late."), QuestionParser.extractOptions("A. I drink tea. B. He is late."))
        // The stem lines span top 300 to bottom 390 and left 40 to right 600. The box comes out
        // padded to 292..398 and 28..624.
        assertEquals(listOf(292, 398, 28, 624), listOf(p.stemTop, p.stemBottom, p.stemLeft, p.stemRight))
    }

    /**
     * The options cluster nearest the bottom wins, and the stems of earlier clusters are kept in
     * altStems.
     */
    @Test fun parserPrefersLastClusterKeepsOthersAsAltStems() {
        val p = QuestionParser.parse(listOf(
            ln("侧栏里的另一道题目", 100), ln("A.甲 B.乙", 150),
            ln("真正要搜的题干在这", 300), ln("A.丙", 350), ln("B.丁", 400),
        ), 0, 0)!!
        assertEquals("真正要搜的题干在这", p.stem)
        assertEquals(listOf("侧栏里的另一道题目"), p.altStems)
    }

    @Test fun parserFallsBackToDensestBlockOrNothing() {
        val p = QuestionParser.parse(listOf(
            ln("顶部标题栏", 100), ln("这是第一行题干", 400), ln("第二行接着写", 440),
            ln("第三行写完了", 480), ln("第四行", 520), ln("底部的一点说明", 900),
        ), 0, 0)!!
        assertEquals("这是第一行题干第二行接着写第三行写完了第四行", p.stem)
        assertEquals("", p.optionsText)
        assertNull(QuestionParser.parse(listOf(ln("12:30", 100), ln("确定", 200), ln("好的", 300)), 0, 0))
    }

    @Test fun segmenterGivesStrippedStemJoinedLinesAndLongestLine() {
        val keys = TextSegmenter.segment(listOf(
            ln("12:30", 0), ln("第3题", 20), ln("1. 下列哪个是哺乳动物（ ）", 40),
            ln("A. 鲸鱼", 60), ln("B. 鲨鱼", 80),
        ))
        // Keys come in this order: the stem with its 1. numbering removed, all kept lines joined,
        // then the longest line.
        assertEquals(listOf("下列哪个是哺乳动物（ ）", "1. 下列哪个是哺乳动物（ ）A. 鲸鱼B. 鲨鱼",
            "1. 下列哪个是哺乳动物（ ）"), keys)
        assertEquals(emptyList<String>(), TextSegmenter.segment(listOf(ln("100%", 0), ln("返回", 20))))
    }
}
