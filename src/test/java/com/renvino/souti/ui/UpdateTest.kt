/*
 * Tests the update check in MainActivity's 我的 tab against an HttpServer that this class runs on
 * 127.0.0.1. files maps request paths to bodies, asked records every requested URI, and slowMs and
 * cutAt delay or truncate responses. version() writes the version.json a test needs,
 * checkFromMeTab() taps the update row, and waitFor, waitDialog and waitToast poll the main looper
 * for the outcome. The cases cover the install-permission detour, the download handed to the
 * installer through FileProvider, the toasts of a manual check, a wrong hash, a cut download,
 * screens destroyed mid-check or mid-download, and the spacing of the auto check.
 */
package com.renvino.souti.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvino.souti.R
import com.renvino.souti.util.Prefs
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 我的 → 检查更新 against version.json and an .apk served on 127.0.0.1 by the test itself. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A fixed formula fills the 300 000 bytes, so the content and its hash are the same on every
     * run.
     */
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
    /**
     * Lowercase hex SHA-256 of apk, the value version() advertises by default.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Keyed by path only, so query strings such as ?v=2 or access_token do not change which body
     * is served.
     */
    private val files = HashMap<String, ByteArray>()
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private val asked: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Volatile because the test thread changes these while the handler thread reads them.
     */
    @Volatile private var slowMs = 0L
    @Volatile private var cutAt = -1

    @Before fun serve() {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // starts.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler records the URI with its query and waits slowMs. An unknown path gets 404
        // with length -1, meaning no body. A known path gets 200 with the full length announced,
        // but for an .apk with cutAt above zero only cutAt bytes are written, so the client
        // receives fewer bytes than announced.
        server.createContext("/") { ex ->
            asked += ex.requestURI.toString()
            Thread.sleep(slowMs)
            val body = files[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body, 0, if (cutAt > 0 && ex.requestURI.path.endsWith(".apk")) cutAt else body.size) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        files["/souti-1.1.apk"] = apk
        Prefs.setUpdateUrl(ctx, "$base/version.json")
        // The auto check is off so that launch() makes no request of its own unless a test turns
        // it on.
        Prefs.setUpdateAutoCheck(ctx, false)
        // FileProvider keeps each authority's roots for the process; each test has its own cache dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stop() = server.stop(0)

    /**
     * The defaults advertise the true hash, no force, and an apk URL that already carries a query.
     */
    private fun version(code: Int, sha256: String = sha, force: Boolean = false, apkUrl: String = "$base/souti-1.1.apk?v=2") {
        files["/version.json"] = """{"versionCode":$code,"versionName":"1.1","apkUrl":"$apkUrl","size":${apk.size},
            "sha256":"$sha256","changelog":"修复拍照旋转\n新增题库搜索","force":$force}""".toByteArray()
    }

    @Test fun newerVersionIsCheckedDownloadedAndHandedToTheInstaller() {
        // The token must reach both requests, as the last assertions check.
        Prefs.setUpdateToken(ctx, "tk9")
        version(2)
        val act = launch()
        val pm = shadowOf(ctx.packageManager)
        // Without the install permission, the first attempt must take the settings detour.
        pm.setCanRequestPackageInstalls(false)
        checkFromMeTab(act)
        var dlg = waitDialog("发现新版本 v1.1")
        println("== 检查更新: " + texts(dlg).replace('\n', ' '))
        // apk holds 300 000 bytes, and 300000 / 1024 = 292.97 is shown as 292 KB.
        assertTrue(texts(dlg), texts(dlg).contains("当前版本 v1.0 → 最新 v1.1（292 KB）"))
        assertTrue(texts(dlg).contains("修复拍照旋转\n新增题库搜索"))
        // without the install permission: 还差一步 → 去设置 opens the system screen for this app
        click(dlg, DialogInterface.BUTTON_POSITIVE)
        dlg = waitDialog("还差一步")
        click(dlg, DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.renvino.souti", settings.dataString)
        // permission granted: 检查更新 again, 立即更新 downloads with progress and opens the installer
        pm.setCanRequestPackageInstalls(true)
        checkFromMeTab(act)
        dlg = waitDialog("发现新版本 v1.1")
        click(dlg, DialogInterface.BUTTON_POSITIVE)
        // The installer intent comes only after the download ends, so it is polled for.
        val install = waitFor { shadowOf(act).nextStartedActivity }
        // The progress dialog is already dismissed, but ShadowDialog still lists it, so its final
        // progress of 100 can be read.
        val progress = ShadowDialog.getShownDialogs().single { texts(it).contains("下载 v1.1") }
        assertTrue(texts(progress).contains("正在下载 100%"))
        assertEquals(100, views(progress.window!!.decorView).filterIsInstance<ProgressBar>().single().progress)
        assertFalse(progress.isShowing)
        println("== installer: $install ${install.data}")
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.renvino.souti.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(install.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // the installer reads the downloaded file through the provider
        assertTrue(apk.contentEquals(ctx.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))
        // the token goes on both URLs, with ? or & as the URL needs
        assertTrue(asked.toString(), asked.contains("/version.json?access_token=tk9"))
        assertTrue(asked.toString(), asked.contains("/souti-1.1.apk?v=2&access_token=tk9"))
    }

    @Test fun manualCheckTellsWhyThereIsNothingToInstall() {
        val act = launch()
        // Writing version.json after launch still works, because the file is only fetched when the
        // row is tapped.
        version(1)
        checkFromMeTab(act)
        assertEquals("已是最新版本 v1.0", waitToast { it.startsWith("已是") })
        // Each following step breaks the server's answer in another way and waits for its toast:
        // no apkUrl, a body that is not JSON, a 404, then a port with no listener.
        files["/version.json"] = """{"versionCode":5,"versionName":"1.5"}""".toByteArray()
        checkFromMeTab(act)
        assertEquals("version.json 格式不对（缺 versionCode/apkUrl）", waitToast { it.startsWith("version.json 格式") })
        files["/version.json"] = "<html>not found</html>".toByteArray()
        checkFromMeTab(act)
        waitToast { it.startsWith("version.json 解析失败") }
        files.remove("/version.json")
        checkFromMeTab(act)
        waitToast { it == "更新服务器返回 404" }
        // ServerSocket(0) reserves a free port and closes it at once, so nothing listens there and
        // the connection fails.
        Prefs.setUpdateUrl(ctx, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/version.json")
        checkFromMeTab(act)
        waitToast { it.startsWith("连不上更新服务器") }
        // None of these checks may open a dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun leavingTheTabRightAfterACheckKeepsTheRestoreFromCrashing() {
        version(1)
        val act = launch()
        checkFromMeTab(act)
        // Right after the tap the state line reads 检查中…, while the request is still open.
        assertEquals("检查中…", act.findViewById<TextView>(R.id.tvUpdateState).text.toString())
        val nav = act.findViewById<BottomNavigationView>(R.id.nav)
        nav.selectedItemId = R.id.tab_home
        waitToast { it.startsWith("已是") }
        // Advances the main looper clock by 3 s while 我的 is not shown, so delayed work from the
        // check runs without the tab's views. The state line must then show the current version
        // once the tab is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        nav.selectedItemId = R.id.tab_me
        idle()
        assertEquals("当前 v1.0", act.findViewById<TextView>(R.id.tvUpdateState).text.toString())
    }

    @Test fun wrongSha256FailsAndForceUpdateExitCloses() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // A forced update whose sha256 does not match the served bytes.
        version(3, sha256 = "0".repeat(64), force = true)
        val act = launch()
        checkFromMeTab(act)
        var dlg = waitDialog("发现新版本 v1.1")
        // A forced update offers 退出 and cannot be cancelled.
        assertTrue(texts(dlg).contains("退出"))
        assertFalse(shadowOf(dlg).isCancelable)
        click(dlg, DialogInterface.BUTTON_POSITIVE)
        dlg = waitDialog("更新失败")
        assertTrue(texts(dlg), texts(dlg).contains("安装包校验失败"))
        // The failed download is not left in the cache, and no installer starts.
        assertFalse(File(ctx.cacheDir, "update/souti-3.apk").exists())
        assertNull(shadowOf(act).nextStartedActivity)
        checkFromMeTab(act)
        dlg = waitDialog("发现新版本 v1.1")
        // The negative button, 退出, finishes the activity.
        click(dlg, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(act.isFinishing)
    }

    @Test fun cutDownloadIsNotKeptForTheNextTry() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        version(4, sha256 = "")                 // version.json without sha256
        cutAt = 1000                            // the connection ends after 1000 of its bytes
        val act = launch()
        checkFromMeTab(act)
        click(waitDialog("发现新版本 v1.1"), DialogInterface.BUTTON_POSITIVE)
        val failed = waitDialog("更新失败")
        println("== cut download: " + texts(failed))
        failed.dismiss()
        cutAt = -1
        // The second try must fetch the full file, so the installer's bytes show that the cut file
        // from the first try was not reused.
        checkFromMeTab(act)
        click(waitDialog("发现新版本 v1.1"), DialogInterface.BUTTON_POSITIVE)
        val install = waitFor { shadowOf(act).nextStartedActivity }
        assertTrue(apk.contentEquals(ctx.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))
    }

    @Test fun leavingDuringACheckOrADownloadLeavesLaterUpdatesWorking() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        version(2)
        slowMs = 500
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        checkFromMeTab(first.get())
        first.pause().stop().destroy()          // gone while the check waits for the server
        // UpdateHelper's busy flag is polled until it clears, so the next check starts from an
        // idle helper.
        waitFor { busy().takeIf { !it } }       // the check winds down without the screen
        slowMs = 0
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        checkFromMeTab(second.get())
        // slowMs goes back to 500 so the download is still running when the second screen is
        // destroyed.
        slowMs = 500
        click(waitDialog("发现新版本 v1.1"), DialogInterface.BUTTON_POSITIVE)
        second.pause().stop().destroy()         // gone while the package downloads
        // Once no dialog shows, none of the dialogs shown may be an 更新失败 one.
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing }.takeIf { it } }
        assertTrue(ShadowDialog.getShownDialogs().none { texts(it).contains("更新失败") })
        slowMs = 0
        // A third screen must still check, download and install normally.
        val third = launch()
        checkFromMeTab(third)
        click(waitDialog("发现新版本 v1.1"), DialogInterface.BUTTON_POSITIVE)
        val install = waitFor { shadowOf(third).nextStartedActivity }
        assertTrue(apk.contentEquals(ctx.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))
    }

    @Test fun autoCheckAtStartNeedsSwitchRunsOnceInSixHoursAndIsSilent() {
        version(2)
        // the switch in 我的 turned off: no check at start
        Prefs.setUpdateAutoCheck(ctx, true)
        // Last check is set to now, so this launch makes no check. The tab's switch then turns the
        // auto check off.
        Prefs.setUpdateLastCheck(ctx, System.currentTimeMillis())
        val first = launch()
        first.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_me
        idle()
        first.findViewById<View>(R.id.swAutoUpdate).performClick()
        assertFalse(Prefs.updateAutoCheck(ctx))
        asked.clear()
        // With the switch off, even a last-check time of 0 leads to no request.
        Prefs.setUpdateLastCheck(ctx, 0)
        launch(); idle()
        assertTrue(asked.toString(), asked.isEmpty())
        // on, but checked 5 hours ago: still nothing
        Prefs.setUpdateAutoCheck(ctx, true)
        // 5 × 3 600 000 ms is 5 h, inside the six-hour spacing.
        Prefs.setUpdateLastCheck(ctx, System.currentTimeMillis() - 5 * 3600_000L)
        launch(); idle()
        assertTrue(asked.toString(), asked.isEmpty())
        // 7 hours ago: checks once and shows the newer version
        Prefs.setUpdateLastCheck(ctx, System.currentTimeMillis() - 7 * 3600_000L)
        // 7 h is past the six-hour spacing, so this launch checks once and shows the dialog.
        launch()
        val dlg = waitDialog("发现新版本 v1.1")
        dlg.dismiss()
        assertEquals(listOf("/version.json"), asked)
        // The check stamps the last-check time with now, within a minute.
        assertTrue(System.currentTimeMillis() - Prefs.updateLastCheck(ctx) < 60_000)
        // Right after that stamp a new launch makes no request, so asked stays at 1.
        launch(); idle()
        assertEquals(1, asked.size)
        // nothing newer, or no server: silent
        for (url in listOf(Prefs.updateUrl(ctx), "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/v.json")) {
            version(1)
            Prefs.setUpdateUrl(ctx, url)
            Prefs.setUpdateLastCheck(ctx, 0)
            ShadowDialog.reset()
            launch()
            repeat(5) { idle() }
            assertNull(ShadowToast.getTextOfLatestToast())
            assertNull(ShadowDialog.getLatestDialog())
        }
        assertEquals(2, asked.size)
    }

    // drops the POST_NOTIFICATIONS request MainActivity starts, so the next started activity is ours
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    /**
     * ShadowToast.reset lets waitToast see only this check's toast, and selecting the tab and
     * idling makes rowUpdate exist before the click.
     */
    private fun checkFromMeTab(act: MainActivity) {
        ShadowToast.reset()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.tab_me
        idle()
        act.findViewById<View>(R.id.rowUpdate).performClick()
    }

    /**
     * Reads the private busy field of the UpdateHelper object through reflection.
     */
    private fun busy() = UpdateHelper::class.java.getDeclaredField("busy").apply { isAccessible = true }.getBoolean(UpdateHelper)

    /**
     * Idling after the click lets the dialog's reaction reach the screen.
     */
    private fun click(d: Dialog, which: Int) { (d as AlertDialog).getButton(which).performClick(); idle() }

    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    private fun <T : Any> waitFor(what: () -> T?): T {
        // 500 polls of 20 ms allow about 10 s. The failure message carries the last toast and
        // every requested URI.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); what()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out; toast=${ShadowToast.getTextOfLatestToast()} asked=$asked")
    }

    /**
     * Returns the latest dialog only while it is showing and its texts contain title.
     */
    private fun waitDialog(title: String): Dialog =
        waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && texts(it).contains(title) } }

    private fun waitToast(ok: (String) -> Boolean): String =
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf(ok) }

    /**
     * Joins the texts of every TextView in the dialog's window with |, in tree order.
     */
    private fun texts(d: Dialog) = views(d.window!!.decorView).filterIsInstance<TextView>().joinToString("|") { it.text }

    /**
     * Lists v and all its descendants in pre-order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
