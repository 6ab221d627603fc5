/*
 * Checks that the 我的 tab of MainActivity writes each control to Prefs and shows stored values
 * again. A threshold outside the slider's range is stored before launch. The test then flips
 * switches and moves sliders from code, reads back Prefs and the labels, and switches tabs away
 * and back so the controls must be rebuilt from what was saved.
 */
package com.renvino.souti.ui

import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import com.renvino.souti.R
import com.renvino.souti.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The 我的 tab's controls persist in Prefs and show their values again. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun settingsControlsPersistInPrefs() {
        Prefs.setThreshold(ctx, 0.9f)                       // beyond the bar's range: clamped to its end
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_me
        shadowOf(Looper.getMainLooper()).idle()
        // 30 is the position shown for the out-of-range 0.9.
        assertEquals(30, act.findViewById<SeekBar>(R.id.sbThreshold).progress)
        assertEquals(0.9f, Prefs.threshold(ctx))            // restoring the bar does not write back

        // Each click flips a switch. The assertion below shows stealth and auto-copy end up on and
        // the update check ends up off.
        act.findViewById<MaterialSwitch>(R.id.swStealth).performClick()
        act.findViewById<MaterialSwitch>(R.id.swAutoCopy).performClick()
        act.findViewById<MaterialSwitch>(R.id.swAutoUpdate).performClick()
        // Progress set from code still reaches Prefs and the labels: threshold progress 10 gives
        // 0.55 and the label 55%, and auto-hide 0 reads 不自动.
        act.findViewById<SeekBar>(R.id.sbThreshold).progress = 10
        act.findViewById<SeekBar>(R.id.sbAutoHide).progress = 0
        act.findViewById<SeekBar>(R.id.sbAlpha).progress = 40
        assertTrue(Prefs.stealth(ctx) && Prefs.autoCopy(ctx) && !Prefs.updateAutoCheck(ctx))
        assertEquals(0.55f, Prefs.threshold(ctx), 0.0001f)
        assertEquals("匹配阈值  55%", act.findViewById<TextView>(R.id.tvThresholdLabel).text)
        assertEquals("结果自动消失  不自动", act.findViewById<TextView>(R.id.tvAutoHideLabel).text)
        // Alpha is stored as the raw slider progress, 40.
        assertEquals(40, Prefs.alpha(ctx))

        Prefs.setOnline(ctx, true)                           // on but not configured
        // The online state line is refreshed on resume, so pause and resume pick up the value
        // written straight to Prefs.
        ctl.pause().resume()
        assertEquals("待配置", act.findViewById<TextView>(R.id.tvOnlineState).text)
        // Leaving the tab and coming back must show the saved switch and slider values again.
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_home
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_me
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.findViewById<MaterialSwitch>(R.id.swStealth).isChecked)
        assertEquals(0, act.findViewById<SeekBar>(R.id.sbAutoHide).progress)
    }
}
