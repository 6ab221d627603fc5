/*
 * Launches MainActivity with the package manager's launch intent, selects each bottom tab in turn
 * and checks that the container holds the expected fragment type. For each tab it prints the
 * visible texts and saves a PNG of the window. Native graphics mode makes View.draw produce real
 * pixels for those pictures.
 */
package com.renvino.souti.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvino.souti.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches the manifest's launcher activity the way a launcher does, opens
 * each bottom tab in turn, prints the texts on screen and writes a picture of each under
 * target/start/. Run alone with `mvn -q test -Dtest=StartAppTest`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun launcherStartsAndTabsSwitchFragments() {
        val ctx = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest's launcher entry, and !! fails the test if there is
        // none.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val nav = act.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav)
        // The path is relative to the working directory the tests run in.
        val out = File("target/start").apply { mkdirs() }
        for ((tab, type) in listOf(R.id.tab_home to HomeFragment::class.java,
                R.id.tab_bank to BankFragment::class.java, R.id.tab_me to SettingsFragment::class.java)) {
            nav.selectedItemId = tab
            idle()
            val shown = act.supportFragmentManager.findFragmentById(R.id.container)
            // The failure message names the tab and the fragment class actually found.
            assertTrue("${nav.menu.findItem(tab).title} shows ${shown?.javaClass}", type.isInstance(shown))
            val root = act.window.decorView
            val texts = ArrayList<String>().also { collect(root, it) }
            println("== ${nav.menu.findItem(tab).title}: " + texts.joinToString(" | "))
            // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws if
            // either size is zero.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // There is one file per fragment class, overwritten on each run.
            File(out, "${type.simpleName}.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun idle() {
        // Twenty rounds of idling with 20 ms sleeps give posted work and fragment transactions
        // time to settle.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun collect(v: View, out: MutableList<String>) {
        // A view that is not VISIBLE is skipped together with all its children, so GONE and
        // INVISIBLE parts are not printed.
        if (v.visibility != View.VISIBLE) return
        // Newlines become spaces so that each text stays on the one printed line.
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString().replace('\n', ' ')
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
