/*
 * Drives the floating bubble both through the main screen and through the overlay services. It
 * covers starting them, tapping the bubble to capture and search, the result card's buttons and
 * auto-hide, the bubble settings, and stopping. Services start by draining Robolectric's
 * started-service queue into ServiceControllers held in services, and windows are read from the
 * shadow window manager. ScreenCaptureService.handOn is swapped for a hook that records the
 * bubble's visibility at capture time and returns picture, so every search runs on a known image.
 * Each test gets a fresh Db holding two near-duplicate bank questions.
 */
package com.renvino.souti.overlay

import android.app.Activity
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.Question
import com.renvino.souti.databinding.ViewResultCardBinding
import com.renvino.souti.ui.MainActivity
import com.renvino.souti.util.Prefs
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The floating bubble. Robolectric's screen makes no frames, so the question picture
 * src/test/resources/overlay/question.png goes in where ScreenCaptureService hands its frame on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val services = ArrayList<ServiceController<out Service>>()
    /**
     * The default decodes the resource on each capture. One test replaces it with a blank bitmap.
     */
    private var picture: () -> Bitmap = { javaClass.getResourceAsStream("/overlay/question.png").use { BitmapFactory.decodeStream(it) } }
    /**
     * Stays -1 until a capture has run.
     */
    private var bubbleSeen = -1

    @Before fun bank() {
        // Db keeps one instance per process; each test gets its own app directory.
        Db::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        val db = Db.get(app)
        val id = db.createBank("历史常识")
        db.insertQuestions(id, listOf(
            Question(question = "我国古代四大发明中，用于航海辨别方向的是哪一项？", answer = "B",
                options = "A. 造纸术\nB. 指南针\nC. 火药\nD. 印刷术", analysis = "指南针在宋代用于航海。"),
            Question(question = "我国古代四大发明中，用于航海的是哪一项发明？", answer = "A",
                options = "A. 指南针\nB. 火药\nC. 造纸术\nD. 印刷术"),
        ))
        // The hook ignores the frame it is handed.
        ScreenCaptureService.handOn = { bubbleSeen = bubble().visibility; picture() }
    }

    @After fun reset() {
        ScreenCaptureService.handOn = { it }
        if (OverlayService.alive) services.forEach { runCatching { it.destroy() } }   // no bubble left for later tests
    }

    /**
     * Switching the overlay on from Home asks for a grant, and a RESULT_OK reply starts the
     * services. A tap shows the bank hit on the card. The 我的 tab's row then stops both services
     * and clears every overlay window.
     */
    @Test fun toggleGrantTapShowsBankAnswerAndToggleStops() {
        ShadowSettings.setCanDrawOverlays(true)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        act.findViewById<View>(R.id.cardOverlay).performClick()
        val ask = shadowOf(act).nextStartedActivityForResult
        // The services start only after the started request is answered with RESULT_OK and an
        // empty Intent.
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        runStartedServices()
        // 700 ms lets the delayed posts from service start-up run before the state is read.
        looper.idleFor(Duration.ofMillis(700))
        assertTrue(OverlayService.alive)
        assertEquals("运行中 · 点我关闭", act.findViewById<TextView>(R.id.tvOverlayState).text.toString())

        val card = tapAndWait()
        // The bubble must be hidden while the frame is taken, so it stays out of the picture, and
        // shown again afterwards.
        assertEquals("bubble left the picture", View.INVISIBLE, bubbleSeen)
        assertEquals(View.VISIBLE, bubble().visibility)
        println("card: " + listOf(card.tvStatus, card.tvBank, card.tvQuestion, card.tvAnswer, card.tvAnalysis).joinToString(" | ") { it.text })
        assertTrue(card.tvStatus.text.toString(), card.tvStatus.text.startsWith("命中 "))
        assertTrue(card.tvBank.text.startsWith("历史常识"))
        assertEquals("我国古代四大发明中，用于航海辨别方向的是哪一项？", card.tvQuestion.text.toString())
        assertEquals("B. 指南针", card.tvAnswer.text.toString())
        assertTrue(card.tvAnalysis.text.endsWith("指南针在宋代用于航海。"))

        // 我的 tab: its overlay row shows the state and switches the bubble off.
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_me
        idle()
        val state = act.findViewById<TextView>(R.id.tvOverlayToggleState)
        assertEquals("已开启 · 点击关闭", state.text.toString())
        act.findViewById<View>(R.id.rowOverlayToggle).performClick()
        // Drains every stop request. As a set they must name both services.
        val stopped = generateSequence { shadowOf(app).nextStoppedService?.component?.className }.toSet()
        assertEquals(setOf(OverlayService::class.java.name, ScreenCaptureService::class.java.name), stopped)
        // The controllers are destroyed by hand to finish the stop before alive is checked.
        services.forEach { it.destroy() }
        looper.idleFor(Duration.ofMillis(400))
        assertFalse(OverlayService.alive)
        assertTrue(windows().isEmpty())
        assertEquals("未开启 · 点击开启", state.text.toString())
    }

    /**
     * The stored position, alpha and stealth are applied when the bubble window is made, so alpha
     * 40 becomes 0.4. Secure-overlay sets FLAG_SECURE on every overlay window.
     */
    @Test fun bubbleWindowTakesSettingsAndKeepsDraggedPosition() {
        Prefs.setStealth(app, true); Prefs.setSecureOverlay(app, true); Prefs.setAlpha(app, 40)
        Prefs.setBubblePos(app, 30, 400)
        startOverlay()
        val b = bubble()
        val lp = b.layoutParams as WindowManager.LayoutParams
        assertEquals(30 to 400, lp.x to lp.y)
        assertEquals(0.4f, lp.alpha, 0.001f)
        val stealth = app.getDrawable(R.drawable.bg_bubble_stealth) as BitmapDrawable
        assertTrue((b.background as BitmapDrawable).bitmap.sameAs(stealth.bitmap))
        for (v in windows()) assertTrue(((v.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_SECURE) != 0)

        // A drag from (10,10) to (110,60) moves the bubble by (100,50). The saved position goes
        // from (30,400) to (130,450), and no click follows.
        touch(b, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(b, MotionEvent.ACTION_MOVE, 110f, 60f)
        touch(b, MotionEvent.ACTION_UP, 110f, 60f)
        assertEquals(130 to 450, Prefs.bubblePos(app))
        assertEquals("a drag is no tap", View.VISIBLE, b.visibility)
    }

    /**
     * Turning stealth on while the bubble runs stops OverlayService, and the 我的 tab shows the
     * overlay off when visited again.
     */
    @Test fun stealthSwitchedWhileRunningStopsTheBubbleAndLeavingMeKeepsTheAppUp() {
        startOverlay()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = act.findViewById<BottomNavigationView>(R.id.nav)
        nav.selectedItemId = R.id.tab_me; idle()
        act.findViewById<View>(R.id.swStealth).performClick()
        assertTrue(Prefs.stealth(app))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        nav.selectedItemId = R.id.tab_home                 // leaves 我的 before the 400 ms refresh
        // The services are destroyed by hand, so OverlayService is no longer alive when the tab is
        // reopened.
        services.forEach { it.destroy() }
        looper.idleFor(Duration.ofMillis(500))
        nav.selectedItemId = R.id.tab_me; idle()
        assertEquals("未开启 · 点击开启", act.findViewById<TextView>(R.id.tvOverlayToggleState).text.toString())
    }

    /**
     * Covers auto-copy of a hit, stepping through the matches, the copy button, auto-hide after 3
     * s, and a retry that finds nothing.
     */
    @Test fun cardCopiesStepsHidesAndRetries() {
        Prefs.setAutoCopy(app, true); Prefs.setAutoHide(app, 3)
        startOverlay()
        val card = tapAndWait()
        assertTrue(clip().contains("B. 指南针 ✔"))   // auto-copy of the hit

        card.btnNext.performClick()                   // 换一条
        assertEquals("我国古代四大发明中，用于航海的是哪一项发明？", card.tvQuestion.text.toString())
        // The bank line ends with the position among the matches, which is 2/2 on the second of
        // two.
        assertTrue(card.tvBank.text.endsWith("2/2"))
        card.btnCopy.performClick()
        assertTrue(clip().contains("A. 指南针 ✔"))
        // Stepping past the last match wraps back to the first.
        card.btnNext.performClick()
        assertEquals("B. 指南针", card.tvAnswer.text.toString())

        // At 2.9 s the 3-second auto-hide has not fired yet. 200 ms more passes it.
        looper.idleFor(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, card.root.visibility)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals("auto-hidden after 3 s", View.GONE, card.root.visibility)

        // 重新截屏 of a blank screen with auto-hide off: 没找到, and the card stays.
        Prefs.setAutoHide(app, 0)
        // A plain white 720x420 picture has no text to read.
        picture = { Bitmap.createBitmap(720, 420, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) } }
        tapAndWait(card.btnRetry)
        assertEquals("没找到", card.tvStatus.text.toString())
        // With auto-hide set to 0, the card stays up even after a minute.
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(View.VISIBLE, card.root.visibility)
        card.btnClose.performClick()
        assertEquals(View.GONE, card.root.visibility)
    }

    /**
     * Takes each queued start Intent, loads its class by name, and builds, creates and starts the
     * service with startId 1. The controller is kept for a later destroy.
     */
    private fun runStartedServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(i.component!!.className) as Class<Service>
            services += Robolectric.buildService(cls, i).create().startCommand(0, 1)
        }
    }

    private fun startOverlay() { OverlayService.start(app); runStartedServices(); idle() }

    /**
     * Only windows of the overlay type count, so the bubble and card are found among any other
     * views the shadow holds.
     */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * The bubble is the first ImageView overlay window. first throws if none is showing.
     */
    private fun bubble() = windows().first { it is ImageView } as ImageView
    private fun card() = ViewResultCardBinding.bind(windows().first { it.id == R.id.cardRoot })

    /** Taps [v] and waits for the search (OCR runs off the main thread) to fill the card. */
    private fun tapAndWait(v: View = bubble()): ViewResultCardBinding {
        v.performClick()
        looper.idleFor(Duration.ofMillis(200))
        val card = card()
        // After 200 ms the card must show 识别中… while the result is still pending.
        assertEquals("识别中…", card.tvStatus.text.toString())
        // Wall-clock time bounds the wait, up to 120 s, because OCR runs on another thread and
        // looper time alone would not move it.
        val end = System.currentTimeMillis() + 120_000
        while (card.tvStatus.text.toString() == "识别中…") {
            check(System.currentTimeMillis() < end) { "no result on the card" }
            looper.idle(); Thread.sleep(50)
        }
        return card
    }

    /**
     * Builds one event whose down time and event time are both now, dispatches it, and recycles
     * it.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Ten rounds of draining the looper with 20 ms sleeps let background work post its results
     * back.
     */
    private fun idle() = repeat(10) { looper.idle(); Thread.sleep(20) }
}
