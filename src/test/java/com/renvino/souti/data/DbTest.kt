package com.renvino.souti.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Db rules that the bank, detail, search and history jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DbTest {
    private lateinit var db: Db

    @Before fun freshDb() {
        Db::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        db = Db.get(RuntimeEnvironment.getApplication())
    }

    @Test fun insertSkipsShortNormsAndRecounts() {
        val id = db.createBank("b")
        val n = db.insertQuestions(id, listOf(
            Question(question = "细胞的基本结构包括哪些"),
            Question(question = "《A，b》"),                                 // norm "ab": skipped
            Question(question = "x", norm = "有效的规范化文本")))
        assertEquals(2, n)
        assertEquals(2, db.listBanks().single().count)
        db.insertQuestions(id, listOf(Question(question = "第三道有效的题目")))
        assertEquals(3, db.listBanks().single().count)
    }

    @Test fun pageQuestionsKeywordIsNormalizedAndPaged() {
        val id = db.createBank("b"); val other = db.createBank("c")
        db.insertQuestions(id, (1..5).map { Question(question = "水的沸点是多少度 $it") } +
            Question(question = "铁的熔点是多少度"))
        db.insertQuestions(other, listOf(Question(question = "水的沸点是多少度 其他库")))
        assertEquals(6, db.pageQuestions(id, "", 0, 60).size)
        val hits = db.pageQuestions(id, "水的，沸点", 1, 3)                // punctuation dropped like norm
        assertEquals(listOf("水的沸点是多少度 2", "水的沸点是多少度 3", "水的沸点是多少度 4"), hits.map { it.question })
    }

    @Test fun matchFindsAndRanksTheRightQuestion() {
        val id = db.createBank("生物"); val other = db.createBank("化学")
        db.insertQuestions(id, listOf(
            Question(question = "光合作用的场所是细胞中的哪一个结构", answer = "B"),
            Question(question = "呼吸作用的场所是细胞中的哪一个结构", answer = "C"),
            Question(question = "细胞膜的主要成分是什么物质", answer = "A")))
        db.insertQuestions(other, listOf(Question(question = "光合作用的场所是细胞中的哪一个结构", answer = "D")))
        val res = db.match("3. 光合作用的场所是细胞中哪一个结构？", id, 5)
        assertEquals("B", res[0].question.answer)
        assertEquals("生物", res[0].bankName)
        assertTrue(res[0].score > res.getOrNull(1)?.score ?: 0.0)
        assertTrue(res.none { it.question.answer == "D" })               // the bank filter holds
        assertEquals(2, db.match("光合作用的场所是细胞中的哪一个结构", null, 5).count { it.score == 1.0 })
        assertTrue(db.match("是？", id).isEmpty())
    }

    @Test fun historyAndOnlineCacheAreTrimmed() {
        repeat(55) { db.addHistory("q$it", "a$it", 0.5) }
        val recent = db.recentHistory(100)
        assertEquals(50, recent.size)
        assertEquals("q54", recent.first().question)
        assertEquals("q5", recent.last().question)

        repeat(405) { db.putOnlineCache("k$it", "q", "a$it") }
        db.putOnlineCache("k5", "q", "again")                               // re-cached: newest now
        db.putOnlineCache("k405", "q", "a")                                 // so k6 is the oldest to go
        assertEquals(400, db.onlineCacheCount())
        assertNull(db.onlineCache("k6"))
        assertEquals("again", db.onlineCache("k5"))
        assertEquals(400, db.clearOnlineCache())
        assertEquals(0, db.onlineCacheCount())
    }
}
