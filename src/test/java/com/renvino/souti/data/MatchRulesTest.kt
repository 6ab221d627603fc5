package com.renvino.souti.data

import com.renvino.souti.util.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Matcher's text rules and SearchEngine's threshold rules the searches rest on. */
@RunWith(RobolectricTestRunner::class)
class MatchRulesTest {

    @Test fun normalizeAndStripNumberPrefix() {
        assertEquals("abcd题目", Matcher.normalize("Ａ，Ｂ　c（D） 题目？"))
        assertEquals("1. x", Matcher.stripNumberPrefix("第1题：1. x"))
        assertEquals("题干", Matcher.stripNumberPrefix("(2) 题干"))
        assertEquals("题干", Matcher.stripNumberPrefix("③ 题干"))
        assertEquals("题干", Matcher.stripNumberPrefix("12、题干"))
        assertEquals("2024年的题", Matcher.stripNumberPrefix("2024年的题"))
    }

    @Test fun probesCutOverlappingWindows() {
        val s = "abcdefghijklmnopqrstuvwxyz0123"
        assertEquals(listOf("abcdefghijkl", "ijklmnopqrst", "qrstuvwxyz01", "stuvwxyz0123"), Matcher.probes("3. $s"))
        assertEquals(listOf("abcdefg"), Matcher.probes("abc，defg"))
        assertEquals(emptyList<String>(), Matcher.probes("1. abcde"))
    }

    @Test fun scoreRanksTheRightQuestionFirst() {
        val ocr = Matcher.normalize("人体血液循环中负责运输氧气的主要成份是下列那一种")
        val right = Matcher.normalize("人体血液循环中，负责运输氧气的主要成分是下列哪一种？")
        val ranked = listOf("人体血液循环中，负责凝血止血的主要成分是下列哪一种？", right,
            "植物进行光合作用时，主要吸收的气体是下列哪一种？")
            .map { Matcher.normalize(it) }.sortedByDescending { Matcher.score(ocr, it) }
        assertEquals(right, ranked[0])
        assertEquals(1.0, Matcher.score(right, right), 0.0)
        assertEquals(0.95, Matcher.score("负责运输氧气的主要成分", right), 0.0)
    }

    @Test fun searchKeepsScoresOverThresholdElseTopOneOverSixtyPercent() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        Db::class.java.getDeclaredField("inst").apply { isAccessible = true; (get(null) as Db?)?.close(); set(null, null) }
        val db = Db.get(ctx)
        val id = db.createBank("生物")
        db.insertQuestions(id, listOf(Question(question = "人体血液循环中，负责运输氧气的主要成分是哪一种"),
            Question(question = "人体血液循环中，负责凝血止血的主要成分是哪一种")))
        val q = "人体血液循环中的主要成分是哪一种"
        val scores = db.match(q, null).map { it.score }
        assertEquals(2, scores.size)
        Prefs.setThreshold(ctx, scores[1].toFloat() - 0.01f)
        assertEquals(2, SearchEngine.byText(ctx, q).candidates.size)
        Prefs.setThreshold(ctx, scores[0].toFloat() + 0.01f)
        assertEquals(listOf(scores[0]), SearchEngine.byText(ctx, q).candidates.map { it.score })
        assertEquals(2, db.recentHistory().size)
        Prefs.setThreshold(ctx, (scores[0] / 0.6).toFloat() + 0.01f)
        assertTrue(SearchEngine.byText(ctx, q).candidates.isEmpty())
        assertEquals(2, db.recentHistory().size)
    }
}
