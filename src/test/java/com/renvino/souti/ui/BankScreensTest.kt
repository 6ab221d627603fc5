/*
 * Builds banks directly in a fresh Db, then drives MainActivity and BankDetailActivity through
 * their views and dialogs. It covers filtering, renaming and deleting banks, paging and searching
 * a large bank, a search that races a page load, and choosing the active bank on Home. Loads run
 * off the main thread, so each step polls with idleUntil until the screen reaches the expected
 * state.
 */
package com.renvino.souti.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.Question
import com.renvino.souti.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

/** The bank list, the bank detail and choosing the bank on Home, as a user meets them. */
@RunWith(RobolectricTestRunner::class)
class BankScreensTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var db: Db

    @Before fun freshDb() {
        Db::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        db = Db.get(ctx)
    }

    /**
     * Creates a bank holding n questions, each with answer A and text like "数学 第1道题目内容", and
     * returns its id.
     */
    private fun bank(name: String, n: Int): Long = db.createBank(name).also { id ->
        db.insertQuestions(id, (1..n).map { Question(question = "$name 第${it}道题目内容", answer = "A") })
    }

    /**
     * Runs up to 200 rounds of draining the looper and sleeping 10 ms. idleUntil { true } just
     * drains once.
     */
    private fun idleUntil(cond: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Fires an item click with a view built from the adapter, so the list's click listener runs as
     * if that row were tapped.
     */
    private fun pick(d: AlertDialog, i: Int) =
        d.listView.performItemClick(d.listView.adapter.getView(i, null, d.listView), i, i.toLong())

    /**
     * Reads only the rows currently attached to the RecyclerView.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }

    @Test fun bankListFiltersRenamesAndDeletes() {
        val math = bank("数学", 3); bank("语文", 2)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_bank
        idleUntil { act.findViewById<RecyclerView>(R.id.rvBanks)?.childCount == 2 }
        val rv = act.findViewById<RecyclerView>(R.id.rvBanks)
        // Two banks hold 3 + 2 = 5 questions.
        assertEquals("2 个题库 · 共 5 道题", act.findViewById<TextView>(R.id.tvSummary).text)

        // The spaces around 数 are ignored, so only 数学 matches.
        act.findViewById<EditText>(R.id.etSearch).setText(" 数 ")
        idleUntil { rv.childCount == 1 }
        assertEquals(listOf("数学"), names(rv))

        rv.getChildAt(0).findViewById<TextView>(R.id.btnMore).performClick(); idleUntil { true }
        pick(dialog(), 1); idleUntil { true }                                 // 重命名
        val rename = dialog()
        findEdit(rename).setText("高数")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the database first, then for the list to show the new name.
        idleUntil { db.listBanks().any { it.name == "高数" } }
        idleUntil { names(rv) == listOf("高数") }

        // Deleting the active bank must reset the choice to -1.
        Prefs.setActiveBank(ctx, math)
        rv.getChildAt(0).findViewById<TextView>(R.id.btnMore).performClick(); idleUntil { true }
        pick(dialog(), 3); idleUntil { true }                                 // 删除题库
        val confirm = dialog()
        assertTrue(confirm.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains("高数"))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rv.childCount == 0 }
        assertEquals(listOf("语文"), db.listBanks().map { it.name })
        // The bank's questions are deleted along with it.
        assertEquals(0, db.pageQuestions(math, "", 0, 60).size)
        assertEquals(-1L, Prefs.activeBank(ctx))
    }

    private fun findEdit(d: AlertDialog): EditText {
        fun walk(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(d.window!!.decorView)!!
    }

    /**
     * 131 questions load 60 per page, and scrolling down loads the next 60. A search after the 400
     * ms wait shows the one match. Confirming its dialog makes the bank active and closes the
     * screen.
     */
    @Test fun bankDetailPagesPast60AndSearches() {
        val id = bank("大题库", 130)
        db.insertQuestions(id, listOf(Question(question = "光合作用发生在叶绿体", answer = "对")))
        val act = Robolectric.buildActivity(BankDetailActivity::class.java,
            Intent(ctx, BankDetailActivity::class.java).putExtra("bank_id", id).putExtra("bank_name", "大题库")).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv)
        idleUntil { rv.adapter!!.itemCount == 60 }
        assertEquals("共 131 题", act.findViewById<TextView>(R.id.tvSub).text)
        // Each round scrolls 2000 px, so the list reaches its end and asks for page two, giving 60
        // + 60 = 120.
        idleUntil { rv.scrollBy(0, 2000); rv.adapter!!.itemCount == 120 }

        act.findViewById<EditText>(R.id.etSearch).setText("叶绿体")
        // 400 ms on the looper lets the delayed search run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        idleUntil { rv.adapter!!.itemCount == 1 }
        assertEquals("搜到 1 条", act.findViewById<TextView>(R.id.tvSub).text)
        rv.getChildAt(0).performClick(); idleUntil { true }
        val d = dialog()
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains("答案：对"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleUntil { true }
        assertEquals(id, Prefs.activeBank(ctx))
        assertTrue(act.isFinishing)
    }

    /**
     * A search typed while the second page is still loading must end with only the search's own
     * single row, even after the page fetch completes.
     */
    @Test fun searchTypedWhileTheNextPageLoadsShowsOnlyItsOwnRows() {
        val id = bank("大题库", 130)
        db.insertQuestions(id, listOf(Question(question = "光合作用发生在叶绿体", answer = "对")))
        val act = Robolectric.buildActivity(BankDetailActivity::class.java,
            Intent(ctx, BankDetailActivity::class.java).putExtra("bank_id", id)).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv)
        idleUntil { rv.adapter!!.itemCount == 60 }
        // another thread holds the database, so the next page's fetch waits
        val held = CountDownLatch(1); val release = CountDownLatch(1)
        // The open transaction holds the database until release is counted down.
        val holder = Thread { db.writableDatabase.beginTransaction(); held.countDown(); release.await(); db.writableDatabase.endTransaction() }
        holder.start(); held.await()
        val lm = rv.layoutManager as LinearLayoutManager
        // Scrolling until row 59 is visible triggers the second page's fetch, which then blocks.
        while (lm.findLastVisibleItemPosition() < 59) rv.scrollBy(0, 2000)
        // Gives the blocked fetch time to start before the search is typed.
        Thread.sleep(100)
        act.findViewById<EditText>(R.id.etSearch).setText("叶绿体")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        release.countDown(); holder.join()
        idleUntil { act.findViewById<TextView>(R.id.tvSub).text == "搜到 1 条" }
        // Gives the released page fetch extra time to post its rows, so a late append would show
        // in the count.
        Thread.sleep(200); idleUntil { true }
        assertEquals("no rows of the old page after the search's own", 1, rv.adapter!!.itemCount)
    }

    @Test fun choosingBankOnHomeUpdatesHeaderAndRecentList() {
        bank("物理", 2); Thread.sleep(5); val chem = bank("化学", 4)      // a later created_at, so the order is fixed
        // One history entry feeds the recent list.
        db.addHistory("化学 第1道题目内容", "A", 0.9)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { act.findViewById<TextView>(R.id.tvBankStat)?.text == "2 个题库 · 共 6 道题" }
        // With no bank chosen, the header shows 全部题库.
        assertEquals("全部题库", act.findViewById<TextView>(R.id.tvBankName).text)
        assertEquals("最近 1 条", act.findViewById<TextView>(R.id.tvRecentCount).text)
        assertEquals("化学 第1道题目内容", act.findViewById<TextView>(R.id.tvQ).text)

        act.findViewById<TextView>(R.id.tvBankChange).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = dialog()
        assertEquals("化学（4 题）", d.listView.adapter.getItem(1))             // newest first
        pick(d, 1)
        idleUntil { act.findViewById<TextView>(R.id.tvBankName).text == "化学" }
        // Choosing the bank in the dialog stores its id as the active bank.
        assertEquals(chem, Prefs.activeBank(ctx))
    }
}
