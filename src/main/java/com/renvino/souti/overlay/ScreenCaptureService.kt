package com.renvino.souti.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.annotation.VisibleForTesting
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.renvino.souti.R

/**
 * 截屏服务：把用户的截屏授权变成 MediaProjection，屏幕镜像到一个 ImageReader 上，
 * 需要时取最新的一帧转成 Bitmap 交给悬浮窗。
 */
class ScreenCaptureService : Service() {

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    private val main = Handler(Looper.getMainLooper())
    /** The newest frame the screen produced; older ones are closed so the reader never runs dry. */
    private var latest: Image? = null
    private val lock = Any()

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A mediaProjection service must be in the foreground before it asks for the projection.
        ServiceCompat.startForeground(this, NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_DATA, Intent::class.java) }
        if (data != null) {
            // A new grant replaces the old one: one projection makes only one virtual display.
            release()
            projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(code, data)
            projection?.let { open(it) }
        }
        return START_NOT_STICKY
    }

    private fun open(mp: MediaProjection) {
        val t = HandlerThread("screen-capture").also { it.start() }
        thread = t
        val h = Handler(t.looper)
        mp.registerCallback(object : MediaProjection.Callback() {
            // The user (or the system) ended the projection: nothing more can be captured. A
            // projection this service let go of itself (stop, new grant) is no longer current.
            override fun onStop() { main.post { if (projection === mp) { release(); stopSelf() } } }
        }, h)
        val dm = resources.displayMetrics
        val r = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2)
        r.setOnImageAvailableListener({ rd ->
            synchronized(lock) {
                if (reader !== rd) return@synchronized  // released meanwhile
                // At most one image is held here, so the reader's second buffer is always free.
                val img = rd.acquireLatestImage() ?: return@synchronized
                latest?.close()
                latest = img
            }
        }, h)
        reader = r
        display = mp.createVirtualDisplay(
            "souti-capture", dm.widthPixels, dm.heightPixels, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, h
        )
    }

    /** 当前屏幕的一帧；还没有画面（或没有授权）时为 null。 */
    private fun grab(): Bitmap? = synchronized(lock) { latest?.let { toBitmap(it) } }

    private fun toBitmap(img: Image): Bitmap {
        val plane = img.planes[0]
        // Rows can be padded: the bitmap is made as wide as a row and then cut to the image width.
        val rowPixels = plane.rowStride / plane.pixelStride
        val full = Bitmap.createBitmap(rowPixels, img.height, Bitmap.Config.ARGB_8888)
        full.copyPixelsFromBuffer(plane.buffer.rewind())
        if (rowPixels == img.width) return full
        val out = Bitmap.createBitmap(full, 0, 0, img.width, img.height)
        full.recycle()
        return out
    }

    private fun release() {
        display?.release(); display = null
        synchronized(lock) { latest?.close(); latest = null; reader?.close(); reader = null }
        thread?.quitSafely(); thread = null
        projection?.stop(); projection = null
    }

    override fun onDestroy() {
        release()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "截屏搜题", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle("秒搜悬浮窗运行中")
            .setContentText("点悬浮球即可截屏搜题")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "screen_capture"
        private const val NOTIF_ID = 7101
        private const val EXTRA_CODE = "result_code"
        private const val EXTRA_DATA = "result_data"

        @Volatile private var instance: ScreenCaptureService? = null

        /**
         * Every frame passes here on its way to the caller. Robolectric's screen makes no frames,
         * so a test puts its picture in here.
         */
        @VisibleForTesting
        var handOn: (Bitmap?) -> Bitmap? = { it }

        fun start(ctx: Context, resultCode: Int, data: Intent) {
            val i = Intent(ctx, ScreenCaptureService::class.java)
                .putExtra(EXTRA_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(ctx, i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ScreenCaptureService::class.java))
        }

        /** 截一帧屏幕交给 [cb]（主线程）；截不到时给 null。 */
        fun capture(cb: (Bitmap?) -> Unit) {
            val frame = instance?.grab()
            cb(handOn(frame))
        }
    }
}
