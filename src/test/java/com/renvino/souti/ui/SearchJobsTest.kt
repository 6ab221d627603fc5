/*
 * Runs question search end to end through MainActivity and CaptureActivity. @Before rebuilds the
 * Db singleton and seeds one active bank with three questions. pick() answers a screen's
 * GET_CONTENT request with a PNG from test resources, and resultDialog() waits for the dialog that
 * shows either a hit or the not-found text. Picture searches wait on OCR, so the waits allow about
 * a minute. One test watches for tesseract child processes to show that destroyed screens get no
 * late dialog or toast. Typed searches go through CaptureActivity's manual-entry dialog.
 */
package com.renvino.souti.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.Question
import com.renvino.souti.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Picture, album and typed search through the real screens, OCR by tesseract (stubs/mlkit). */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The full stems are kept in fields so that results can be compared as exact text.
     */
    private val blood = "人体血液循环中，负责运输氧气的主要成分是下列哪一种？"
    private val compass = "我国古代四大发明中，最早用于航海辨别方向的是哪一项？"

    @Before fun bank() {
        // Db keeps its instance in the static field inst. Closing that instance and nulling the
        // field through reflection makes the Db.get below build a fresh one for each test.
        Db::class.java.getDeclaredField("inst").apply { isAccessible = true; (get(null) as Db?)?.close(); set(null, null) }
        val db = Db.get(ctx)
        val id = db.createBank("综合练习")
        val opts = "A. 红细胞\nB. 白细胞\nC. 血小板\nD. 血浆蛋白"
        // The first two stems differ in only a few words and share their options, so a search for
        // the first also turns up the second as another hit, which 换一条 moves to.
        db.insertQuestions(id, listOf(
            Question(question = blood, answer = "A", options = opts),
            Question(question = "人体血液循环中，负责凝血止血的主要成分是下列哪一种？", answer = "C", options = opts),
            Question(question = compass, answer = "C", options = "A. 造纸术\nB. 印刷术\nC. 指南针\nD. 火药"),
        ))
        Prefs.setActiveBank(ctx, id)
    }

    @Test fun pickedImageFromHomeShowsAnswer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cardGallery).performClick()
        pick(main, "q1.png")
        val d = resultDialog()
        // The score depends on OCR quality, so only its form is checked.
        assertTrue(text(d, R.id.tvScore), text(d, R.id.tvScore).matches(Regex("命中 \\d+%")))
        assertTrue(text(d, R.id.tvMeta).startsWith("综合练习"))
        assertEquals(blood, text(d, R.id.tvQuestion))
        assertEquals("A. 红细胞", text(d, R.id.tvAnswer))
        // tvAnalysis starts with the option list, with the correct option marked by ✔.
        assertTrue(text(d, R.id.tvAnalysis).startsWith("A. 红细胞   ✔\nB. 白细胞\n"))
        val next = d.findViewById<TextView>(R.id.btnNext)
        assertEquals("换一条", next.text)
        next.performClick()
        assertTrue(text(d, R.id.tvQuestion).contains("凝血"))
        assertTrue(text(d, R.id.tvMeta).endsWith("2/2"))
        // A second 换一条 after 2/2 goes back to the first hit, as the copied answer A below
        // confirms.
        next.performClick()
        d.findViewById<View>(R.id.btnCopy).performClick()
        val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The copied text is the answer letter followed by the options, with the correct one
        // marked.
        assertEquals("A\nA. 红细胞 ✔\nB. 白细胞\nC. 血小板\nD. 血浆蛋白", clip)
        // The recent list fills only after the search is recorded, so its first row is polled for.
        val recent = waitFor { main.findViewById<ViewGroup>(R.id.recentList).getChildAt(0) }
        assertEquals(blood, recent.findViewById<TextView>(R.id.tvQ).text)
    }

    @Test fun albumInCaptureShowsAnswer() {
        val cap = capture().get()
        // camera refused: the screen stays, for the album its message offers
        val ask = shadowOf(cap).lastRequestedPermission
        // The denial is sent straight to onRequestPermissionsResult, using the request code and
        // permissions the activity asked for.
        cap.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("不给相机权限就拍不了照，可以从相册选图", ShadowToast.getTextOfLatestToast())
        assertFalse(cap.isFinishing)
        cap.findViewById<View>(R.id.btnAlbum).performClick()
        pick(cap, "q2.png")
        val d = resultDialog()
        assertEquals(compass, text(d, R.id.tvQuestion))
        assertEquals("C. 指南针", text(d, R.id.tvAnswer))
    }

    @Test fun leavingWhileAPictureIsSearchedLeavesNothingOnTheClosedScreens() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.get().findViewById<View>(R.id.cardGallery).performClick()
        pick(home.get(), "q1.png")
        // The screen is destroyed only once OCR is running, so it goes away in the middle of a
        // search.
        untilOcrRuns()
        home.pause().stop().destroy()
        val cap = capture()
        cap.get().findViewById<View>(R.id.btnAlbum).performClick()
        pick(cap.get(), "q2.png")
        untilOcrRuns()
        cap.pause().stop().destroy()
        var quiet = 0
        // Any poll that still sees OCR running starts the count again, so both searches have ended
        // before the checks.
        while (quiet < 40) { idle(); Thread.sleep(50); if (ocrRuns()) quiet = 0 else quiet++ }   // 2 s with no OCR running
        // After both screens are gone, no dialog may be showing and no toast may have appeared.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test fun typedTextFound() {
        // A partial wording of the stem still finds the compass question.
        assertEquals("C. 指南针", text(typed("四大发明中最早用于航海辨别方向的是"), R.id.tvAnswer))
    }

    @Test fun typedTextNotFound() {
        val d = typed("牛顿第二定律描述的是力与加速度的关系吗")
        assertEquals("没找到", text(d, R.id.tvScore))
        assertEquals("题库里没这道题", text(d, R.id.tvMeta))
    }

    @Test fun typedTextTooShort() {
        // With wait set to false, typed() only idles and returns null, since a too-short query
        // gives a toast and no result dialog.
        typed("血液", wait = false)
        assertEquals("太短了", ShadowToast.getTextOfLatestToast())
    }

    /** Opens CaptureActivity from Home's 拍照 card, as the user does (camera permission not given). */
    private fun capture(): ActivityController<CaptureActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cardCamera).performClick()
        // The card's started intent is handed to a new controller, because Robolectric does not
        // launch started activities by itself.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(CaptureActivity::class.java, intent).setup()
    }

    /** Whether tesseract (the OCR under stubs/mlkit) is running for this process. */
    private fun ocrRuns() = ProcessHandle.current().descendants().anyMatch { it.info().command().orElse("").contains("tesseract") }
    /**
     * Polls every 5 ms for up to 60 s. check throws IllegalStateException once the time runs out.
     */
    private fun untilOcrRuns() { val end = System.currentTimeMillis() + 60_000; while (!ocrRuns()) { check(System.currentTimeMillis() < end); idle(); Thread.sleep(5) } }

    /**
     * Opens the manual-entry dialog from a fresh CaptureActivity, types q into the first EditText
     * in its view tree and confirms.
     */
    private fun typed(q: String, wait: Boolean = true): Dialog? {
        val cap = capture().get()
        cap.findViewById<View>(R.id.btnManual).performClick()
        val input = ShadowDialog.getLatestDialog() as AlertDialog
        find(input.window!!.decorView).setText(q)
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return if (wait) resultDialog() else { idle(); null }
    }

    /** Answers the GetContent request with a file Uri of a PNG drawn for the test. */
    private fun pick(act: Activity, png: String) {
        val req = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, req.action)
        val f = File(ctx.cacheDir, png)
        // use closes both streams, even when the copy fails.
        javaClass.getResourceAsStream("/ocr/$png")!!.use { i -> f.outputStream().use { i.copyTo(it) } }
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun resultDialog(): Dialog = waitFor {
        // The manual-entry dialog is also an AlertDialog, so only a showing dialog that has
        // tvScore counts as the result.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tvScore) != null }
    }

    private fun <T> waitFor(f: () -> T?): T {
        // 1200 polls of 50 ms allow about 60 s for OCR on a picture. The first non-null value is
        // returned.
        repeat(1200) { idle(); f()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * d is non-null only when typed() ran with wait on.
     */
    private fun text(d: Dialog?, id: Int) = d!!.findViewById<TextView>(id).text.toString()
    /**
     * Searches depth-first for the first EditText. runCatching drops the ClassCastException from a
     * leaf that is neither an EditText nor a ViewGroup, and the NoSuchElementException from a
     * group with no EditText.
     */
    private fun find(v: View): EditText =
        v as? EditText ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i ->
            runCatching { find(v.getChildAt(i)) }.getOrNull() }
}
