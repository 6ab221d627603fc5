/*
 * Hosts a bottom navigation bar that swaps Home, Bank and Settings fragments into one container,
 * and runs the floating-ball and picture-search flows. Turning the overlay on first checks the
 * draw-over-apps permission, detouring through system settings and resuming in onResume via
 * pendingOverlayPermission. It then asks for screen-capture consent through projectionLauncher and
 * starts the capture and overlay services. Picking an image decodes it off the main thread,
 * searches it, shows the result and refreshes the fragments. After services start or stop,
 * refreshOverlayUi asks the attached Home and Settings fragments to redraw.
 */
package com.renvino.souti.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renvino.souti.R
import com.renvino.souti.data.SearchEngine
import com.renvino.souti.databinding.ActivityMainBinding
import com.renvino.souti.overlay.OverlayService
import com.renvino.souti.overlay.ScreenCaptureService
import com.renvino.souti.util.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Runs on Main, so the code after each withContext touches views on the main thread; onDestroy
     * cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds the one loading dialog on show; showLoading closes any earlier one before making a new
     * one.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Set only just before leaving for overlay settings, and cleared on the next onResume, so only
     * that return triggers the projection step.
     */
    private var pendingOverlayPermission = false

    // 系统授权弹窗：允许截屏 → 拿到结果，交给截屏服务
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data
        // The capture service needs both the OK code and the returned consent intent; a missing
        // intent counts as a refusal.
        if (res.resultCode == Activity.RESULT_OK && data != null) {
            ScreenCaptureService.start(this, res.resultCode, data)
            OverlayService.start(this)
            toast("悬浮球已出现，点它就能截屏搜题")
            // The 600 ms delay runs the fragment refresh after the services have been asked to
            // start.
            binding.container.postDelayed({ refreshOverlayUi() }, 600)
        } else {
            toast("没有截屏授权，悬浮窗暂时用不了")
        }
    }

    /**
     * The result is ignored, so a refused notification permission does not block anything.
     */
    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val pickLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) handlePickedImage(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.tab_home -> { show(HomeFragment()); true }
                R.id.tab_bank -> { show(BankFragment()); true }
                R.id.tab_me -> { show(SettingsFragment()); true }
                else -> false
            }
        }

        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null) {
            binding.nav.selectedItemId = R.id.tab_home
            show(HomeFragment())
        }

        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)

        UpdateHelper.autoCheck(this)
    }

    /**
     * Allowing state loss lets the swap commit even after state is saved, at the cost of it being
     * dropped on restore.
     */
    private fun show(f: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, f)
            .commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        if (pendingOverlayPermission) {
            pendingOverlayPermission = false
            if (Settings.canDrawOverlays(this)) startProjection()
            else toast("还没给「显示在其他应用上层」权限")
        }
        // Refreshes on every resume, so changes made while the screen was away are shown.
        refreshOverlayUi()
    }

    override fun onDestroy() {
        // Drops a picture search still running and its loading dialog with the screen.
        scope.cancel()
        dismissLoading()
        super.onDestroy()
    }

    private fun refreshOverlayUi() {
        val fm = supportFragmentManager
        // Only attached Home and Settings fragments redraw; Bank is skipped.
        fm.fragments.forEach { f ->
            when (f) {
                is HomeFragment -> f.refresh()
                is SettingsFragment -> f.refresh()
            }
        }
    }

    /** 悬浮窗开关 */
    fun toggleOverlay() {
        // When the overlay is running, both services stop together and the refresh waits 300 ms.
        if (OverlayService.alive) {
            OverlayService.stop(this)
            ScreenCaptureService.stop(this)
            toast("悬浮窗已关闭")
            binding.container.postDelayed({ refreshOverlayUi() }, 300)
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            pendingOverlayPermission = true
            toast("请打开「显示在其他应用上层」开关")
            // Opens this package's own overlay-permission page; the outcome is read in onResume.
            startActivity(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            ))
            return
        }
        startProjection()
    }

    private fun startProjection() {
        val mgr = getSystemService(MediaProjectionManager::class.java)
        try {
            // A device without a handler for the consent intent lands in the catch and only gets a
            // toast.
            projectionLauncher.launch(mgr.createScreenCaptureIntent())
        } catch (e: Exception) {
            toast("这台设备不支持截屏授权：${e.message}")
        }
    }

    /** 选图识别 */
    fun pickImage() = pickLauncher.launch("image/*")

    private fun handlePickedImage(uri: Uri) {
        showLoading("正在识别…")
        scope.launch {
            // Decoding runs on IO; a null result means the image could not be read.
            val bmp = withContext(Dispatchers.IO) { ImageLoader.fromUri(this@MainActivity, uri) }
            if (bmp == null) { dismissLoading(); toast("图片读不出来"); return@launch }
            val outcome = SearchEngine.byBitmap(this@MainActivity, bmp)
            // The bitmap is released once byBitmap has returned with its outcome.
            bmp.recycle()
            dismissLoading()
            // The retry action reopens the picker for another image.
            ResultDialog.show(this@MainActivity, outcome) { pickImage() }
            // The search wrote its history after Home last refreshed, so Home's recent list is
            // read again.
            refreshOverlayUi()
        }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    fun showLoading(text: String) {
        dismissLoading()
        // Not cancelable, so the user cannot close it while work runs; only dismissLoading removes
        // it.
        loadingDialog = AlertDialog.Builder(this).setMessage(text).setCancelable(false).create().also { it.show() }
    }

    /**
     * Dismiss errors are swallowed and the field is cleared either way, so repeat calls are
     * harmless.
     */
    fun dismissLoading() { runCatching { loadingDialog?.dismiss() }; loadingDialog = null }
}
