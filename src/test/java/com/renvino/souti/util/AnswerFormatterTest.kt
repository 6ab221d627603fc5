/*
 * Checks AnswerFormatter on one fixture question, varied with copy(): extracting answer letters,
 * mapping them to option lines, and ticking correct options in the detail and clipboard texts.
 */
package com.renvino.souti.util

import com.renvino.souti.data.Question
import org.junit.Assert.assertEquals
import org.junit.Test

class AnswerFormatterTest {
    /**
     * Answer "CA" is unsorted and options use three separators, yet expected output is sorted and
     * rewritten as "A. ".
     */
    private val q = Question(question = "题", answer = "CA", options = "A. 甲\nB、乙\nC：丙", analysis = "因为如此")

    @Test fun lettersAcceptSeparatedOrJoinedLettersOnly() {
        assertEquals("AB", AnswerFormatter.letters("B, A"))
        assertEquals("AC", AnswerFormatter.letters("a 和 c"))
        // ImportManager stores multi-choice answers joined and sorted, like "ABD".
        assertEquals("ABD", AnswerFormatter.letters("ABD"))
        // An answer with no option letters yields an empty string.
        assertEquals("", AnswerFormatter.letters("正确"))
    }

    @Test fun headlineMapsLettersToOptionsElseRawAnswer() {
        assertEquals("A. 甲\nC. 丙", AnswerFormatter.headline(q))
        assertEquals("D", AnswerFormatter.headline(q.copy(answer = "D")))
        // A blank answer gives the placeholder, not the whitespace.
        assertEquals("（这道题没有答案字段）", AnswerFormatter.headline(q.copy(answer = " ")))
    }

    @Test fun detailAndClipboardTickTheRightOptions() {
        assertEquals("A. 甲   ✔\nB. 乙\nC. 丙   ✔\n\n因为如此", AnswerFormatter.detail(q))
        assertEquals("CA\nA. 甲 ✔\nB. 乙\nC. 丙 ✔", AnswerFormatter.toClipboard(q))
        // Without letters, the clipboard holds only the raw answer.
        assertEquals("对", AnswerFormatter.toClipboard(q.copy(answer = "对")))
    }
}
