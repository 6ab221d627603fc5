/*
 * Runs a capture screen that turns a camera shot, a gallery image or typed text into a
 * SearchEngine query and shows the answer in ResultDialog. onCreate checks camera permission and
 * starts startCamera, which binds preview and capture to the back camera and stores imageCapture;
 * shoot refuses to run until that field is set. Image searches share the busy flag and the loading
 * mask, and every success, failure or decode error hides the mask and clears the flag again. All
 * coroutine work runs in a main-thread scope that onDestroy cancels.
 */
package com.renvino.souti.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.renvino.souti.data.SearchEngine
import com.renvino.souti.databinding.ActivityCaptureBinding
import com.renvino.souti.util.BitmapUtils
import com.renvino.souti.util.ImageLoader

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureActivity : AppCompatActivity() {

    private lateinit var b: ActivityCaptureBinding
    /**
     * Stays null until the provider listener in startCamera binds successfully.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Used only for the torch; while null, the flash button just flips flashOn and its alpha.
     */
    private var camera: Camera? = null
    /**
     * Runs takePicture callbacks, so decoding and EXIF rotation happen off the main thread; being
     * lazy, it is first created by the first shot, or by onDestroy's shutdown.
     */
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Bound to Main, so code after each suspend call can touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var flashOn = false
    /**
     * Set and cleared only on the main thread; it blocks a second shot or pick while an image
     * search is running.
     */
    private var busy = false

    private val camPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) startCamera() else toast("不给相机权限就拍不了照，可以从相册选图")
    }

    /**
     * The returned uri is null when the user backs out of the picker, and then nothing happens.
     */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { searchFromUri(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCaptureBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnClose.setOnClickListener { finish() }
        b.btnAlbum.setOnClickListener { pickLauncher.launch("image/*") }
        b.btnShutter.setOnClickListener { shoot() }
        b.btnManual.setOnClickListener { manualInput() }
        // The alpha shows the torch state: 1.0 when on, 0.5 when off, and the initial 0.5 below
        // matches flashOn starting false.
        b.btnFlash.setOnClickListener {
            flashOn = !flashOn
            camera?.cameraControl?.enableTorch(flashOn)
            b.btnFlash.alpha = if (flashOn) 1.0f else 0.5f
        }
        b.btnFlash.alpha = 0.5f

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            camPerm.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
        // Drops a search still running, so it shows nothing on the closed screen.
        scope.cancel()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the camera and imageCapture fields are
        // written on the UI thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(b.preview.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(b.preview.display?.rotation ?: android.view.Surface.ROTATION_0)
                    .build()
                // Clears earlier bindings, so calling startCamera a second time does not bind the
                // use cases twice.
                provider.unbindAll()
                camera = provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture
                )
                imageCapture = capture
            } catch (e: Exception) {
                Log.e("Capture", "bind failed", e)
                toast("相机启动失败：${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun shoot() {
        val capture = imageCapture ?: run { toast("相机还没准备好"); return }
        if (busy) return
        busy = true
        showLoading("正在识别…")

        // The timestamp gives each shot its own cache file name.
        val outFile = File(cacheDir, "shot_${System.currentTimeMillis()}.jpg")
        val opts = ImageCapture.OutputFileOptions.Builder(outFile).build()
        capture.takePicture(opts, executor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // This callback runs on the executor thread, so the UI updates below go through
                // runOnUiThread.
                val bmp = BitmapFactory.decodeFile(outFile.path)
                if (bmp == null) {
                    runOnUiThread { hideLoading(); busy = false; toast("照片解码失败") }
                    return
                }
                // 有的机型方向在 EXIF 里不在像素里，不转过来就是倒图
                val oriented = BitmapUtils.applyExifRotation(outFile, bmp)
                // runCatching ignores any failure to delete the temp file.
                runCatching { outFile.delete() }
                // Called from the executor thread; doSearch moves the work onto the main scope.
                doSearch(oriented)
            }
            override fun onError(e: ImageCaptureException) {
                runOnUiThread { hideLoading(); busy = false; toast("拍照失败：${e.message}") }
            }
        })
    }

    private fun searchFromUri(uri: Uri) {
        if (busy) return
        busy = true
        showLoading("正在识别…")
        scope.launch {
            // Loads the image on the IO dispatcher; a null result means the image could not be
            // read.
            val bmp = withContext(Dispatchers.IO) { ImageLoader.fromUri(this@CaptureActivity, uri) }
            if (bmp == null) {
                hideLoading(); busy = false; toast("图片读不出来")
                return@launch
            }
            doSearch(bmp)
        }
    }

    /**
     * Takes ownership of the bitmap: the finally block recycles it after success, failure or
     * cancellation.
     */
    private fun doSearch(bitmap: Bitmap) {
        scope.launch {
            try {
                val out = SearchEngine.byBitmap(this@CaptureActivity, bitmap)
                hideLoading()
                busy = false
                ResultDialog.show(this@CaptureActivity, out) {}
            } catch (e: Exception) {
                hideLoading()
                busy = false
                // A search cancelled by leaving the screen is no error to show.
                if (e is CancellationException) throw e
                toast("识别出错：${e.message}")
            } finally {
                // 识别结束后释放位图
                bitmap.recycle()
            }
        }
    }

    // —— 手动输入题目搜索 ——
    private fun manualInput() {
        // Converts 20 dp to pixels; at density 3.0 this gives 60 px of padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val et = EditText(this).apply {
            hint = "把题目粘进来，或者手打"
            minLines = 3
            setPadding(pad, pad, pad, pad)
        }
        // The wrapper gives the dialog a container for the padded EditText.
        val wrap = FrameLayout(this).apply { addView(et) }
        AlertDialog.Builder(this)
            .setTitle("手动搜题")
            .setView(wrap)
            .setPositiveButton("搜") { _, _ ->
                val q = et.text.toString().trim()
                // The length is checked after trimming, so "  abc " becomes "abc", length 3, and
                // is rejected.
                if (q.length < 4) { toast("太短了"); return@setPositiveButton }
                showLoading("正在匹配…")
                // Text search never reads or sets busy, so it can run alongside an image search.
                scope.launch {
                    val out = SearchEngine.byText(this@CaptureActivity, q)
                    hideLoading()
                    ResultDialog.show(this@CaptureActivity, out) {}
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showLoading(text: String) {
        b.tvLoadingHint.text = text
        b.loadingMask.isVisible = true
    }
    private fun hideLoading() { b.loadingMask.isVisible = false }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
