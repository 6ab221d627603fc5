/*
 * Checks for a newer app version, shows the release notes, downloads the package under a progress
 * dialog and then hands it to the system installer. One busy flag, shared by the check and the
 * download, stops a second run from starting while one is in progress. The check clears the flag
 * before the update dialog opens, so the download can claim it. The progress dialog is kept in a
 * field so both the success path and the failure path can dismiss it. Automatic checks are skipped
 * when disabled or within six hours of the last one, and they stay silent unless an update exists.
 */
package com.renvino.souti.ui

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.renvino.souti.net.Updater
import com.renvino.souti.util.Prefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 应用更新入口。
 * 流程：Updater.check → 弹更新说明 → 下载进度框 → 系统安装器。
 * 未授权"安装未知应用"时先引导去系统设置，授权后再点一次立即更新即可。
 */
object UpdateHelper {

    /**
     * Lives only in memory, so it resets with the process; it is never persisted.
     */
    private var busy = false
    private var progressDialog: AlertDialog? = null

    /** 手动检查：失败/已是最新都要提示。 */
    fun checkManually(act: FragmentActivity) = check(act, silent = false)

    /**
     * 自动检查一次（6 小时节流 + 设置关闭则跳过）：无新版/失败完全静默；
     * 有新版才弹 [showUpdateDialog]。
     */
    fun autoCheck(act: FragmentActivity) {
        if (!Prefs.updateAutoCheck(act)) return
        if (System.currentTimeMillis() - Prefs.updateLastCheck(act) < 6L * 3600_000L) return
        // The throttle window is 6L * 3600_000L = 21,600,000 ms, six hours: a check at 10:00
        // blocks auto checks until 16:00. The time is stored before the check runs, so a failed
        // check also counts toward the throttle.
        Prefs.setUpdateLastCheck(act, System.currentTimeMillis())
        check(act, silent = true)
    }

    private fun check(act: FragmentActivity, silent: Boolean) {
        if (busy) return
        busy = true
        act.lifecycleScope.launch {
            // The flag is cleared before the dialog opens; otherwise tapping update would hit the
            // busy check in startDownload and do nothing. finally also clears it when the activity
            // is destroyed during the check.
            val r = try { Updater.check(act) } finally { busy = false }
            when {
                // In silent mode, errors and up-to-date results are dropped; only an available
                // update reaches the user.
                r.error != null -> if (!silent) toast(act, r.error)
                r.info == null -> if (!silent) toast(act, "已是最新版本 v${r.currentName}")
                else -> showUpdateDialog(act, r.info)
            }
        }
    }

    private fun showUpdateDialog(act: FragmentActivity, info: Updater.Info) {
        val msg = buildString {
            append("当前版本 v${Updater.currentVersionName(act)} → 最新 v${info.versionName}")
            // The size is left out when the reported value is zero or negative.
            if (info.size > 0) append("（${fmtSize(info.size)}）")
            if (info.changelog.isNotBlank()) append("\n\n").append(info.changelog)
        }
        AlertDialog.Builder(act)
            .setTitle("发现新版本 v${info.versionName}")
            .setMessage(msg)
            .setPositiveButton("立即更新") { _, _ -> startDownload(act, info) }
            .setNegativeButton(if (info.force) "退出" else "稍后") { d, _ ->
                d.dismiss()
                // For a forced update, declining closes the activity, and
                // setCancelable(!info.force) stops back presses or outside taps from bypassing the
                // choice.
                if (info.force) act.finish()
            }
            .setCancelable(!info.force)
            .show()
    }

    private fun startDownload(act: FragmentActivity, info: Updater.Info) {
        // 先确保有「安装未知应用」权限，否则下载完也装不上
        if (!Updater.canInstall(act)) {
            // Returns without touching busy, so after granting the permission the user taps update
            // again and startDownload runs afresh.
            AlertDialog.Builder(act)
                .setTitle("还差一步")
                .setMessage(
                    "系统要求先允许「秒搜」安装应用。点「去设置」打开「允许安装未知应用」，"
                        + "回来后点立即更新即可。"
                )
                .setPositiveButton("去设置") { _, _ -> Updater.openInstallPermission(act) }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        // Stops repeated taps from starting two downloads at once.
        if (busy) return
        busy = true
        val pb = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0
        }
        val label = TextView(act).apply {
            text = "正在下载 0%"
            setPadding(0, 24, 0, 8)
        }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
            addView(label); addView(pb)
        }
        progressDialog = AlertDialog.Builder(act)
            .setTitle("下载 v${info.versionName}")
            .setView(box)
            .setCancelable(false)
            .create()
        progressDialog?.show()

        act.lifecycleScope.launch {
            try {
                // Progress arrives as a percentage from 0 to 100; runOnUiThread posts the view
                // updates safely whatever thread the callback runs on.
                val apk = Updater.download(act, info) { p ->
                    act.runOnUiThread { pb.progress = p; label.text = "正在下载 $p%" }
                }
                dismissProgress()
                // Cleared before install so a later update attempt is not blocked.
                busy = false
                Updater.install(act, apk)
            } catch (e: Exception) {
                dismissProgress()
                busy = false
                // A destroyed activity cancels the download's coroutine; that is no failure to show.
                if (e is CancellationException) throw e
                AlertDialog.Builder(act)
                    .setTitle("更新失败")
                    .setMessage(e.message ?: "未知错误")
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }
    }

    private fun dismissProgress() {
        // runCatching ignores errors from dismissing a dialog whose window is already gone.
        runCatching { progressDialog?.dismiss() }
        progressDialog = null
    }

    private fun toast(act: FragmentActivity, msg: String) {
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
    }

    private fun fmtSize(b: Long): String = when {
        // For example, 1,572,864 bytes gives "1.5 MB"; the KB branch uses integer division, so
        // 1,500 bytes shows "1 KB".
        b >= 1024 * 1024 -> "%.1f MB".format(b / 1_048_576.0)
        b >= 1024 -> "${b / 1024} KB"
        else -> "$b B"
    }
}
