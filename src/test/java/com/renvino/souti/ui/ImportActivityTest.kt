/*
 * Drives ImportActivity in Robolectric from the document picker through to a stored bank. open()
 * answers the activity's ACTION_OPEN_DOCUMENT request with a test resource copied into the cache
 * dir and waits for the file to be read. import() names the bank, taps 导入 and reads the stored
 * questions back from Db. The first test starts from MainActivity's bank tab, checks the
 * column-role header and the parse preview, remaps a column and restores it, then follows the new
 * bank into the bank list, the home tab and SearchEngine. The other tests cover CSV, docx, GBK
 * text and the refused old formats.
 */
package com.renvino.souti.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.Question
import com.renvino.souti.data.SearchEngine
import com.renvino.souti.util.AnswerFormatter
import com.renvino.souti.util.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A bank file picked through 导入 ends as the current bank, found by a typed search. */
@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 300 times, each time running queued main-looper tasks and then sleeping 20 ms,
     * so it waits about 6 s at most. It returns as soon as cond holds and fails the test with the
     * given label otherwise.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what")
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Opens ImportActivity (from [intent]) and answers its document picker with a copy of [name]. */
    private fun open(name: String, intent: Intent = Intent(ctx, ImportActivity::class.java)): ImportActivity {
        // setup() takes the activity through create, start and resume, and the picker request must
        // already be started by then, since the next line fetches it.
        val a = Robolectric.buildActivity(ImportActivity::class.java, intent).setup().get()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // The picker result needs a real file Uri, so the resource under /import/ is first copied
        // into the app cache dir. A missing resource fails on the !!.
        val bytes = javaClass.getResourceAsStream("/import/$name")!!.readBytes()
        val f = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The info line starts with 正在读取 while the file is being read, so waiting for it to change
        // means the file line, header and previews are final.
        waitFor("file line") { !text(a, R.id.tvFileInfo).startsWith("正在读取") }
        return a
    }

    /** Taps 导入 and returns the questions of the bank it stored, which became the current one. */
    private fun import(a: ImportActivity, name: String): List<Question> {
        a.findViewById<EditText>(R.id.etBankName).setText(name)
        a.findViewById<View>(R.id.btnDoImport).performClick()
        // The activity finishing marks the end of the import.
        waitFor("import") { a.isFinishing }
        val db = Db.get(ctx)
        // single fails when no bank, or more than one bank, has this name, so each test uses a
        // name of its own.
        val bank = db.listBanks().single { it.name == name }
        // The new bank must also be the active one in Prefs.
        assertEquals(bank.id, Prefs.activeBank(ctx))
        return db.pageQuestions(bank.id, "", 0, 60)
    }

    @Test fun xlsxFromBankTabToTypedSearch() {
        // The update auto check is switched off, so MainActivity makes no update check at start.
        Prefs.setUpdateAutoCheck(ctx, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = main.get().findViewById<BottomNavigationView>(R.id.nav)
        nav.selectedItemId = R.id.tab_bank
        shadowOf(Looper.getMainLooper()).idle()
        main.get().findViewById<View>(R.id.btnImport).performClick()
        // MainActivity may start other activities first, so started intents are drained until the
        // one for ImportActivity. first throws if none matches.
        val started = generateSequence { shadowOf(main.get()).nextStartedActivity }
            .first { it.component?.className == ImportActivity::class.java.name }
        val a = open("header.xlsx", started)

        val line = text(a, R.id.tvFileInfo)
        // header.xlsx is read as 4 rows by 8 columns, and the preview below counts 3 questions
        // from them.
        assertTrue(line, line.startsWith("文件：header.xlsx\n类型：Excel") && line.endsWith("\n读到 4 行 × 8 列"))
        val heads = a.findViewById<ViewGroup>(R.id.headerRow)
        // Each header cell shows a column label, a newline and the column's role, so the role is
        // the text after the first newline. roles() joins them for columns A to H in order.
        fun roles() = (0 until heads.childCount).joinToString(",") { (heads.getChildAt(it) as TextView).text.toString().substringAfter('\n') }
        assertEquals("忽略,题干,选项,选项,选项,选项,答案,解析", roles())
        assertTrue(text(a, R.id.tvParsePreview), text(a, R.id.tvParsePreview).startsWith("预计 3 道题"))
        // The answer line shows the answer letter with its option text. The option list marks
        // correct options with ✔, and for the multi-answer question both A and C are marked.
        assertTrue(text(a, R.id.tvParsePreview).contains("答案：B. 100\nA. 90\nB. 100 ✔"))
        assertTrue(text(a, R.id.tvParsePreview).contains("答案：A. 鲸\nC. 蝙蝠\nA. 鲸 ✔\nB. 鲨鱼\nC. 蝙蝠 ✔"))
        assertEquals(8, a.findViewById<ViewGroup>(R.id.previewTable).childCount) // 4 rows, each with its rule

        // column A (题号) taken as the stem: the old stem column is let go, nothing parses
        heads.getChildAt(0).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        dlg.listView.performItemClick(null, 1, 1)
        assertEquals("题干,忽略,选项,选项,选项,选项,答案,解析", roles())
        assertTrue(text(a, R.id.tvParsePreview).startsWith("按当前列对应关系没解析出题目"))
        // The auto-map button restores the original roles, and its toast names them by column
        // letter.
        a.findViewById<View>(R.id.btnAutoMap).performClick()
        assertEquals("忽略,题干,选项,选项,选项,选项,答案,解析", roles())
        assertEquals("已重新识别列：题干=B，选项=C/D/E/F，答案=G，解析=H", ShadowToast.getTextOfLatestToast())

        // A blank name is refused with a toast. import() below then goes on with a real name.
        a.findViewById<EditText>(R.id.etBankName).setText(" ")
        a.findViewById<View>(R.id.btnDoImport).performClick()
        assertEquals("给题库起个名字", ShadowToast.getTextOfLatestToast())
        val qs = import(a, "常识题库")
        val db = Db.get(ctx)
        assertEquals("导入完成，共 ${db.totalQuestions()} 道题", ShadowToast.getTextOfLatestToast())
        // Answers are stored as option letters, AC for the two-answer row. Options are stored as
        // lettered lines joined by newlines.
        assertEquals(listOf("B", "AC", "B"), qs.map { it.answer })
        assertEquals("A. 鲸\nB. 鲨鱼\nC. 蝙蝠\nD. 企鹅", qs[1].options)

        // Pausing and resuming lets the bank tab show the new bank, and the summary line is polled
        // until it matches the counts read from Db.
        main.pause().resume()
        val summary = "${db.listBanks().size} 个题库 · 共 ${db.totalQuestions()} 道题"
        waitFor("bank list") { text(main.get(), R.id.tvSummary) == summary }
        val rv = main.get().findViewById<RecyclerView>(R.id.rvBanks)
        // The RecyclerView has no child views until it is measured and laid out, so it gets an
        // exact 1080×1920 size before its first row is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        assertEquals("常识题库", rv.getChildAt(0).findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById<View>(R.id.tvActive).visibility)
        nav.selectedItemId = R.id.tab_home
        // The lookup is nullable because tvBankName exists only once the home fragment is shown.
        waitFor("home") { main.get().findViewById<TextView?>(R.id.tvBankName)?.text?.toString() == "常识题库" }

        // byText is a suspend call, run here with runBlocking. The best hit must come from the new
        // bank, and its headline lists both correct options of the AC answer.
        val out = runBlocking { SearchEngine.byText(main.get(), "下列哪些动物属于哺乳动物") }
        assertEquals("常识题库", out.best!!.bankName)
        assertEquals("A. 鲸\nC. 蝙蝠", AnswerFormatter.headline(out.best!!.question))
    }

    @Test fun csvWithQuotedOptionCell() {
        val a = open("bank.csv")
        assertEquals("文件：bank.csv\n类型：Excel（CSV）\n读到 3 行 × 4 列", text(a, R.id.tvFileInfo))
        val qs = import(a, "直辖市")
        // The quoted cell 广州, 深圳 stays one option despite its comma.
        assertEquals("A. 北京\nB. 广州, 深圳\nC. 上海\nD. 杭州", qs[0].options)
        assertEquals(listOf("AC", "B"), qs.map { it.answer })
        assertEquals("A. 春分\nB. 夏至\nC. 秋分\nD. 冬至", qs[1].options)
    }

    @Test fun docxParagraphsShowSplitPreview() {
        val a = open("para.docx")
        // A docx of plain paragraphs goes to text mode: the file line counts the questions cut
        // from it, and the column section is hidden.
        assertTrue(text(a, R.id.tvFileInfo).contains("纯文本，预计切出 3 道题"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.columnSection).visibility)
        assertTrue(text(a, R.id.tvTextMode).startsWith("切题预览（共 3 道）\n\n1. 中国的首都是哪座城市？\n   答案：B"))
        val qs = import(a, "地理")
        // The second question keeps √ as its answer instead of an option letter.
        assertEquals(listOf("B", "√", "B"), qs.map { it.answer })
        assertEquals("地球绕着太阳公转一周大约需要一年。", qs[1].question)
        assertEquals("木星是太阳系最大的行星。", qs[2].analysis)
    }

    @Test fun gbkTextFile() {
        val a = open("gbk.txt")
        assertTrue(text(a, R.id.tvFileInfo).startsWith("文件：gbk.txt\n类型：文本"))
        // The Chinese text must come out intact in the preview, which needs the file's bytes
        // decoded with the right charset.
        assertTrue(text(a, R.id.tvTextMode).contains("1. 秦始皇统一六国是在哪一年\n   答案：公元前221年"))
        assertEquals(listOf("公元前221年", "地动仪"), import(a, "历史").map { it.answer })
    }

    @Test fun oldFormatsAreRefused() {
        // Each old format gets its note on the file line and leaves 导入 disabled, so no import can
        // start.
        for ((f, note) in listOf("old.xls" to "旧版 .xls 不支持，请用 Excel 另存为 .xlsx", "old.doc" to "旧版 .doc 不支持，请用 Word 另存为 .docx")) {
            val a = open(f)
            assertEquals("文件：$f\n$note", text(a, R.id.tvFileInfo))
            assertFalse(a.findViewById<View>(R.id.btnDoImport).isEnabled)
        }
    }
}
