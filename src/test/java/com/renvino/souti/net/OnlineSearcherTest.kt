/*
 * Exercises online answering end to end against a local HTTP server, which runs as a python3 child
 * process started once for the class. Each test writes its connection settings through Prefs, then
 * drives the settings screen, the capture screen's result dialog, or OnlineSearcher and
 * SearchEngine directly, and checks the text they produce. The Db singleton is closed and cleared
 * before every test, so each test starts from an empty database. Main-looper work and the
 * background network calls are joined by polling the looper until a condition holds.
 */
package com.renvino.souti.net

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.Question
import com.renvino.souti.data.SearchEngine
import com.renvino.souti.ui.CaptureActivity
import com.renvino.souti.ui.OnlineSettingsActivity
import com.renvino.souti.util.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** Online settings and online answers against the stand-in server stubs/openai-server/server.py on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OnlineSearcherTest {
    companion object {
        const val KEY = "sk-stub-key"
        lateinit var server: Process
        var port = 0

        @BeforeClass @JvmStatic fun startServer() {
            // Port 0 lets the server choose a free port. Stderr is discarded, so only stdout is
            // read below.
            server = ProcessBuilder("python3", "stubs/openai-server/server.py", "--port", "0", "--key", KEY)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The first line the server prints ends with its port after the last colon, so a line
            // ending ":54321" gives 54321. readLine blocks until that line has been printed.
            port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').toInt()
        }

        @AfterClass @JvmStatic fun stopServer() { server.destroy() }
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun freshDb() {
        // Db keeps one instance for the process; each test has its own application and files.
        val inst = Db::class.java.getDeclaredField("inst").apply { isAccessible = true }
        (inst.get(null) as Db?)?.close(); inst.set(null, null)
    }

    /**
     * Turns online answering on with the custom provider pointed at the local server. The defaults
     * give a ready setup, and tests pass a blank key or a different base to break one part of it.
     */
    private fun configure(key: String = KEY, base: String = "http://127.0.0.1:$port") {
        Prefs.setOnline(ctx, true); Prefs.setProvider(ctx, "custom")
        Prefs.setOnlineBase(ctx, base); Prefs.setOnlineModel(ctx, "stub-model"); Prefs.setOnlineKey(ctx, key)
    }

    /**
     * Runs up to 500 rounds of draining the main looper and sleeping 20 ms. That gives background
     * results about ten seconds to post back before the assertion error is thrown.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out waiting for $what")
    }

    private fun <T : View> Dialog.find(id: Int): T = window!!.decorView.findViewById(id)
    /**
     * Searches depth-first and returns the first EditText under v, or null when the tree has none.
     */
    private fun firstEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEdit(g.getChildAt(it)) } }

    /**
     * Walks the settings screen as a user would. A provider chip fills in its defaults and the
     * custom chip clears them. Switches and the timeout bar save at once. The connection test
     * reports a rejected key, a success and a closed port, and all values must survive a rebuild
     * of the activity.
     */
    @Test fun j11_onlineSettingsScreen() {
        val ctl = Robolectric.buildActivity(OnlineSettingsActivity::class.java).setup()
        val a = ctl.get()
        // Finds the chip by its label among chipBox's children. first throws if no chip has that
        // text.
        fun chip(name: String) = (0 until a.findViewById<ViewGroup>(R.id.chipBox).childCount)
            .map { a.findViewById<ViewGroup>(R.id.chipBox).getChildAt(it) as TextView }.first { it.text == name }
        val base = a.findViewById<EditText>(R.id.etBase); val model = a.findViewById<EditText>(R.id.etModel)
        val key = a.findViewById<EditText>(R.id.etKey); val result = a.findViewById<TextView>(R.id.tvTestResult)

        chip("通义千问").performClick()
        assertEquals("qwen", Prefs.provider(a))
        assertEquals("https://dashscope.aliyuncs.com/compatible-mode/v1", base.text.toString())
        assertEquals("qwen-plus", Prefs.onlineModel(a))
        chip("自定义").performClick()   // fields still hold qwen's defaults, so they are cleared
        assertEquals("" to "", base.text.toString() to model.text.toString())
        base.setText("http://127.0.0.1:$port"); model.setText("stub-model"); key.setText("sk-wrong")
        // One click flips each switch. The end of the test reads back online on and cache off.
        a.findViewById<View>(R.id.swOnline).performClick()
        a.findViewById<View>(R.id.swCache).performClick()
        // Progress 4 is read back after the rebuild as the 12-second timeout label.
        a.findViewById<SeekBar>(R.id.sbTimeout).progress = 4
        // The status line now counts the setup as ready and names the custom provider and the
        // model.
        assertEquals("已就绪 · 自定义 / stub-model", a.findViewById<TextView>(R.id.tvOnlineState).text)

        // Showing the key switches the field to visible-password input and relabels the toggle 隐藏.
        a.findViewById<View>(R.id.tvToggleKey).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, key.inputType)
        assertEquals("隐藏", a.findViewById<TextView>(R.id.tvToggleKey).text)

        // Clicks the test button, waits until the result no longer starts with the in-progress
        // text 正在连接, and returns the final message.
        fun test(): String {
            a.findViewById<View>(R.id.btnTest).performClick()
            waitFor("test result") { !result.text.startsWith("正在连接") }
            return result.text.toString().also { println("== 测试连接 $it") }
        }
        val refused = test()
        assertTrue(refused, refused.startsWith("连接失败：Key 被拒绝（HTTP 401）"))
        key.setText(KEY)
        val ok = test()
        // The success text quotes the model's reply, which must start with the answer label and
        // mention the model name.
        assertTrue(ok, ok.startsWith("连接成功 ✓\n模型回复：答案：") && ok.contains("stub-model"))
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so the
        // connect is refused.
        val closed = ServerSocket(0).use { it.localPort }
        base.setText("http://127.0.0.1:$closed")
        assertEquals("连接失败：连不上 127.0.0.1:$closed（Connection refused）", test())

        // With an empty cache the clear action only shows a toast. With entries it asks for
        // confirmation and quotes the count.
        a.findViewById<View>(R.id.tvClearCache).performClick()
        assertEquals("缓存是空的", ShadowToast.getTextOfLatestToast())
        // The two entries are written straight into Db so the clear action has something to count.
        Db.get(a).putOnlineCache("q1", "q1", "答案：A"); Db.get(a).putOnlineCache("q2", "q2", "答案：B")
        a.findViewById<View>(R.id.tvClearCache).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dlg.find<TextView>(android.R.id.message).text.contains("现在有 2 条"))
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, Db.get(a).onlineCacheCount())

        // Destroying and rebuilding the activity shows that the fields and switches were
        // persisted, not just held in the views.
        ctl.pause().stop().destroy()
        val again = Robolectric.buildActivity(OnlineSettingsActivity::class.java).setup().get()
        assertEquals("http://127.0.0.1:$closed", again.findViewById<EditText>(R.id.etBase).text.toString())
        assertEquals(KEY, again.findViewById<EditText>(R.id.etKey).text.toString())
        assertEquals("超时时间  12 秒", again.findViewById<TextView>(R.id.tvTimeout).text)
        assertEquals(true to false, Prefs.online(again) to Prefs.onlineCache(again))
    }

    /**
     * Sends a typed question through the capture screen. A question missing from the bank is
     * answered online, and the same question again comes from the cache. With fallback-only off, a
     * bank hit is still asked online, but the bank answer is one tap away.
     */
    @Test fun j12_onlineAnswerInResultDialog() {
        configure()
        val bank = Db.get(ctx).createBank("生物")
        Db.get(ctx).insertQuestions(bank, listOf(Question(question = "光合作用的主要场所是细胞中的哪种细胞器", answer = "叶绿体")))
        val act = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        // Opens the manual input dialog, types q, confirms and waits for a different dialog to be
        // showing. The result dialog is dismissed at once and returned, and its views can still be
        // read.
        fun search(q: String): Dialog {
            act.findViewById<View>(R.id.btnManual).performClick()
            val input = ShadowDialog.getLatestDialog() as AlertDialog
            firstEdit(input.window!!.decorView)!!.setText(q)
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("result dialog") { ShadowDialog.getLatestDialog().let { it !== input && it.isShowing } }
            return ShadowDialog.getLatestDialog().also { d -> d.dismiss()
                println("== 联网 $q → " + listOf(R.id.tvScore, R.id.tvMeta, R.id.tvAnswer, R.id.tvAnalysis, R.id.btnNext)
                    .joinToString(" | ") { d.find<TextView>(it).text.toString().replace('\n', ' ') }) }
        }
        val miss = "地球绕太阳公转一周大约需要多少天？ A. 30 B. 365 C. 24 D. 7"
        val first = search(miss)
        assertEquals("联网", first.find<TextView>(R.id.tvScore).text)
        val meta = first.find<TextView>(R.id.tvMeta).text.toString()
        // The meta line starts with the model name and ends with the total time in ms.
        assertTrue(meta, meta.startsWith("stub-model  ·  ") && meta.endsWith("ms 总计"))
        // The server's answer letter is not fixed, so only its range is checked.
        assertTrue(first.find<TextView>(R.id.tvAnswer).text.toString() in listOf("A", "B", "C", "D"))
        val analysis = first.find<TextView>(R.id.tvAnalysis).text.toString()
        assertTrue(analysis, analysis.startsWith("题目「地球绕太阳公转一周"))

        val second = search(miss)   // the server's reply counts requests, so equal text means no new one
        assertEquals("联网 · 缓存", second.find<TextView>(R.id.tvScore).text)
        assertEquals(analysis, second.find<TextView>(R.id.tvAnalysis).text.toString())

        Prefs.setOnlineFallbackOnly(ctx, false)   // asked even on a bank hit
        val hit = search("光合作用的主要场所是细胞中的哪种细胞器")
        assertEquals("联网", hit.find<TextView>(R.id.tvScore).text)
        val toLocal = hit.find<Button>(R.id.btnNext)
        // The button names the bank alternative with its score as a whole percentage, such as 题库答案
        // 87%.
        assertTrue(toLocal.text.toString(), toLocal.text.matches(Regex("题库答案 \\d+%")))
        // Tapping it swaps the same dialog to the bank answer, so the score label turns into a 命中
        // hit.
        toLocal.performClick()
        assertTrue(hit.find<TextView>(R.id.tvScore).text.startsWith("命中"))
        assertTrue(hit.find<TextView>(R.id.tvAnswer).text.contains("叶绿体"))
    }

    /**
     * shouldAsk needs online on and a usable key. Its second argument tells whether the bank
     * already hit, and that blocks asking only while fallback-only is on. A key of one space
     * counts as missing.
     */
    @Test fun shouldAskFollowsReadinessAndFallbackOnly() {
        assertFalse(OnlineSearcher.shouldAsk(ctx, false))          // off
        configure(key = " ")
        assertFalse(OnlineSearcher.shouldAsk(ctx, false))          // on, key missing
        configure()
        assertTrue(OnlineSearcher.shouldAsk(ctx, false))
        assertFalse(OnlineSearcher.shouldAsk(ctx, true))           // fallback-only with a local hit
        Prefs.setOnlineFallbackOnly(ctx, false)
        assertTrue(OnlineSearcher.shouldAsk(ctx, true))
    }

    /**
     * Shows that the cache lookup ignores whitespace and that a hit makes no request and costs 0
     * ms. Turning the cache off skips both reading it and writing it.
     */
    @Test fun cacheHitMissAndSwitch() = runBlocking {
        configure()
        val a1 = OnlineSearcher.ask(ctx, "三角形内角和是多少度")
        assertFalse(a1.fromCache)
        Prefs.setOnlineKey(ctx, "sk-revoked")   // a hit never reaches the server
        // Spaces and a newline around and inside the text still find the entry stored for the
        // first question.
        val hit = OnlineSearcher.ask(ctx, " 三角形 内角和\n是多少度 ")
        assertEquals(Triple(true, a1.full, 0), Triple(hit.fromCache, hit.full, hit.costMs))
        // The revoked key makes any real request fail, so this failure proves a miss goes to the
        // server.
        assertTrue(runCatching { OnlineSearcher.ask(ctx, "水的化学式是什么") }.isFailure)   // miss asks
        Prefs.setOnlineKey(ctx, KEY)
        Prefs.setOnlineCache(ctx, false)
        val off = OnlineSearcher.ask(ctx, "三角形内角和是多少度")
        assertFalse(off.fromCache)
        // The server's replies count requests, so a fresh request gives different text.
        assertTrue(off.full != a1.full)
        OnlineSearcher.ask(ctx, "水的化学式是什么")
        // Only the first answer was stored. The failed ask stored nothing, and asks made with the
        // cache off store nothing.
        assertEquals(1, Db.get(ctx).onlineCacheCount())
    }

    /**
     * A rejected key reaches SearchEngine's result as onlineError with online left null, while
     * OnlineSearcher itself throws. The server's own message follows the status in the text, and a
     * failed ask leaves the cache empty.
     */
    @Test fun errorsOn401AndClosedPortReachTheResult() = runBlocking {
        configure(key = "sk-wrong")
        val out = SearchEngine.byText(ctx, "牛顿第一定律又叫什么定律")
        assertEquals(null to "Key 被拒绝（HTTP 401）：Incorrect API key provided", out.online to out.onlineError)
        val closed = ServerSocket(0).use { it.localPort }
        // Even with the /v1 path, the error names only the host and port.
        configure(base = "http://127.0.0.1:$closed/v1")
        val e = runCatching { OnlineSearcher.ask(ctx, "牛顿第一定律又叫什么定律") }.exceptionOrNull()!!
        assertEquals("连不上 127.0.0.1:$closed（Connection refused）", e.message)
        assertEquals(0, Db.get(ctx).onlineCacheCount())
    }

    /**
     * With web search on, a request through the custom provider asks the server to search, and the
     * reply echoes that. After switching to another provider id, the reply no longer mentions a
     * search. The cache is off so the second ask is a real request.
     */
    @Test fun webSearchOnlyWhereProviderSupportsIt() = runBlocking {
        configure(); Prefs.setOnlineCache(ctx, false); Prefs.setOnlineWebSearch(ctx, true)
        assertTrue(OnlineSearcher.ask(ctx, "今天的新闻头条").analysis.contains("已按要求联网检索"))
        Prefs.setProvider(ctx, "deepseek")
        assertFalse(OnlineSearcher.ask(ctx, "今天的新闻头条").analysis.contains("联网检索"))
    }

    /**
     * split separates a reply into a headline answer and an analysis. It handles labelled answer
     * and analysis in either order, bold markdown labels, and an answer on the line after its
     * label. Unlabelled text gives its first line as the answer and the rest as the analysis, and
     * full keeps the reply unchanged.
     */
    @Test fun splitsAnswerFromAnalysis() {
        fun s(t: String) = OnlineSearcher.split(t, "m", 5, false).let { it.headline to it.analysis }
        assertEquals("B" to "因为 7 是质数。\n其余都是合数。", s("答案：B\n解析：因为 7 是质数。\n其余都是合数。"))
        assertEquals("C" to "见课本", s("**答案：** C\n\n**解析：** 见课本"))
        assertEquals("叶绿体" to "光合作用在叶绿体进行", s("答案：\n叶绿体\n解析：光合作用在叶绿体进行"))
        assertEquals("D" to "先算面积", s("解析：先算面积\n答案：D"))
        assertEquals("365 天" to "地球公转一周", s("365 天\n\n地球公转一周"))
        val a = OnlineSearcher.split("答案：A\n解析：x", "m", 5, false)
        assertEquals("答案：A\n解析：x", a.full)
    }
}
