/*
 * Builds the settings screen. Each switch, seek bar and row is bound to a Prefs value, and every
 * change is written straight back. The binding exists only between onCreateView and onDestroyView.
 * refresh() reads the overlay service state and the online configuration to update the status
 * rows. It runs at the end of onViewCreated, on every onResume, and after the delayed restarts
 * that the stealth and secure switches trigger. Delayed work runs on the view lifecycle scope, so
 * it never touches a cleared binding.
 */
package com.renvino.souti.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvino.souti.R
import com.renvino.souti.databinding.FragmentSettingsBinding
import com.renvino.souti.net.Updater
import com.renvino.souti.overlay.OverlayService
import com.renvino.souti.util.Prefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    private var _b: FragmentSettingsBinding? = null
    /**
     * The !! throws if the binding is used after onDestroyView, which is why delayed UI updates
     * are launched on viewLifecycleOwner.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentSettingsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()

        // The stored value is restored before the listener is attached, so restoring it neither
        // writes Prefs nor stops the overlay.
        b.swStealth.isChecked = Prefs.stealth(ctx)
        // 切换后关闭悬浮窗，需重新开启才生效
        b.swStealth.setOnCheckedChangeListener { _, on ->
            Prefs.setStealth(ctx, on)
            // The new mode only applies when the overlay starts, so a running overlay is stopped.
            // refresh is delayed so the toggle row is read after the service has had time to stop;
            // it runs on the view's lifecycle, so leaving 我的 cancels it.
            if (OverlayService.alive) {
                OverlayService.stop(ctx)
                (activity as? MainActivity)?.toast("已切换，重新开启悬浮窗生效")
                viewLifecycleOwner.lifecycleScope.launch { delay(400); refresh() }
            }
        }

        // Follows the same stop-then-refresh pattern as the stealth switch, because this setting
        // also applies only when the overlay starts.
        b.swSecure.isChecked = Prefs.secureOverlay(ctx)
        b.swSecure.setOnCheckedChangeListener { _, on ->
            Prefs.setSecureOverlay(ctx, on)
            if (OverlayService.alive) {
                OverlayService.stop(ctx)
                (activity as? MainActivity)?.toast("已切换，重新开启悬浮窗生效")
                viewLifecycleOwner.lifecycleScope.launch { delay(400); refresh() }
            }
        }

        // Progress is stored directly as a percentage. The listener is attached after setting it
        // and then writes on every change, including each step of a drag.
        b.sbAlpha.progress = Prefs.alpha(ctx)
        b.tvAlphaLabel.text = "悬浮球透明度  ${Prefs.alpha(ctx)}%"
        b.sbAlpha.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                b.tvAlphaLabel.text = "悬浮球透明度  $p%"
                Prefs.setAlpha(ctx, p)
            }
        })

        // The stored value is in seconds; zero or less means results never hide on their own.
        val ah = Prefs.autoHide(ctx)
        b.sbAutoHide.progress = ah
        b.tvAutoHideLabel.text = autoHideLabel(ah)
        b.sbAutoHide.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                b.tvAutoHideLabel.text = autoHideLabel(p)
                Prefs.setAutoHide(ctx, p)
            }
        })

        val th = Prefs.threshold(ctx)
        // Maps the threshold onto the bar as p = (t − 0.4) / 0.015, so progress 0 to 30 covers
        // 0.40 to 0.85; a stored 0.7 gives about 20. coerceIn keeps out-of-range stored values on
        // the bar.
        b.sbThreshold.progress = ((th - 0.4f) / 0.015f).toInt().coerceIn(0, 30)
        b.tvThresholdLabel.text = "匹配阈值  ${(th * 100).toInt()}%"
        b.sbThreshold.setOnSeekBarChangeListener(object : SimpleSeek() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                // This is the inverse of the mapping above, so every bar position writes a
                // threshold in the same range.
                val threshold = 0.4f + p * 0.015f
                b.tvThresholdLabel.text = "匹配阈值  ${(threshold * 100).toInt()}%"
                Prefs.setThreshold(ctx, threshold)
            }
        })

        b.swAutoCopy.isChecked = Prefs.autoCopy(ctx)
        b.swAutoCopy.setOnCheckedChangeListener { _, on -> Prefs.setAutoCopy(ctx, on) }

        // 联网设置入口
        b.rowOnline.setOnClickListener {
            // Changes made in that activity show up here when onResume calls refresh.
            startActivity(Intent(requireContext(), OnlineSettingsActivity::class.java))
        }

        // 在线更新：展示当前版本；立即检查把"检查中"反馈到状态行。
        b.tvUpdateState.text = "当前 v" + Updater.currentVersionName(ctx)
        b.tvVersion.text = "秒搜 v" + Updater.currentVersionName(ctx) + " · 本地离线识别，题目不出手机"
        b.rowUpdate.setOnClickListener {
            // If the fragment is detached there is no activity, and the handler returns without
            // changing the status text.
            val act = activity ?: return@setOnClickListener
            b.tvUpdateState.text = "检查中…"
            UpdateHelper.checkManually(act)
            // 2.5s 后恢复显示当前版本（离开本页时随视图一起取消）
            viewLifecycleOwner.lifecycleScope.launch {
                delay(2500)
                // The coroutine is cancelled along with the view, so requireContext and b are
                // still valid when it resumes.
                b.tvUpdateState.text = "当前 v" + Updater.currentVersionName(requireContext())
            }
        }
        b.swAutoUpdate.isChecked = Prefs.updateAutoCheck(ctx)
        b.swAutoUpdate.setOnCheckedChangeListener { _, on -> Prefs.setUpdateAutoCheck(ctx, on) }

        // If the host is not MainActivity, the click does nothing.
        b.rowOverlayToggle.setOnClickListener {
            (activity as? MainActivity)?.toggleOverlay()
        }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Picks up overlay and online-setting changes made while this screen was not visible.
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after the view is destroyed.
        _b = null
    }

    fun refresh() {
        val live = OverlayService.alive
        b.tvOverlayToggleState.text = if (live) "已开启 · 点击关闭" else "未开启 · 点击开启"
        b.tvOverlayToggleState.setTextColor(
            if (live) ContextCompat.getColor(requireContext(), R.color.green)
            else ContextCompat.getColor(requireContext(), R.color.primary)
        )
        // 联网补救状态：关闭 / 已开启=厂商 / 待配置
        val ctx = requireContext()
        val online = Prefs.online(ctx)
        val ready = Prefs.onlineReady(ctx)
        // Shows one of three states: the switch is off, it is on and fully configured (showing the
        // provider name), or it is on but not configured yet.
        b.tvOnlineState.text = when {
            !online -> "已关闭"
            ready -> Prefs.onlineProviderName(ctx)
            else -> "待配置"
        }
        b.tvOnlineState.setTextColor(
            ContextCompat.getColor(ctx, when {
                online && ready -> R.color.green
                online -> R.color.amber
                else -> R.color.text_sub
            })
        )
    }

    /**
     * For example, 0 shows "不自动" and 5 shows "5 秒".
     */
    private fun autoHideLabel(sec: Int): String =
        if (sec <= 0) "结果自动消失  不自动" else "结果自动消失  $sec 秒"

    /**
     * A no-op base listener, so the seek bars above override only onProgressChanged.
     */
    private open class SimpleSeek : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {}
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) {}
    }
}
