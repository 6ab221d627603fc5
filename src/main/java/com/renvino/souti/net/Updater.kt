/*
 * Checks a configured URL for a JSON release description, downloads a newer APK into the app
 * cache, and hands it to the system installer. Callers run check first. A non-null Result.info
 * goes to download, whose returned File goes to install, with canInstall and openInstallPermission
 * used before that last step. check tries the configured URL first, then a Gitee contents API
 * address derived from it. Both requests and the APK link get the saved token added by withToken.
 * Versions are compared by the integer versionCode only, and download reuses a cached file named
 * after that code.
 */
package com.renvino.souti.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import com.renvino.souti.util.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 应用内自更新：
 *  - 读一个 version.json；
 *  - versionCode 比当前新才提示；
 *  - 后台下载 apk → FileProvider → 拉起系统安装器完成更新。
 *
 * version.json 格式：
 * {
 *   "versionCode": 15,
 *   "versionName": "1.2.0",
 *   "apkUrl": "https://update.example/souti-1.2.0.apk",
 *   "size": 0,
 *   "sha256": "可选，留空则跳过校验",
 *   "changelog": "更新说明（换行分隔）",
 *   "force": false
 * }
 */
object Updater {

    /**
     * Parsed release description. apkUrl already carries the token, and size is used only for
     * progress when the server sends no length.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long,
        val sha256: String,      // 留空=不校验
        val changelog: String,
        val force: Boolean,
    )

    /**
     * info set means a newer version, error set means the check failed, and both null means
     * already up to date; currentName is always filled.
     */
    data class Result(val info: Info?, val error: String?, val currentName: String)

    // 拉版本描述和下载 apk 都用「浏览器」身份。
    private const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    fun currentVersionCode(ctx: Context): Int = runCatching {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode.toInt() keeps only the low 32 bits. Any failure gives 0, so every
        // positive remote code then counts as newer.
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode.toInt() else @Suppress("DEPRECATION") p.versionCode
    }.getOrDefault(0)

    /**
     * Gives "?" when the lookup throws or versionName is null.
     */
    fun currentVersionName(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" }.getOrDefault("?")

    /** 拉 version.json 判断是否有新版。失败/无源不抛，返回 error 文案。 */
    suspend fun check(ctx: Context): Result = withContext(Dispatchers.IO) {
        val cur = currentVersionName(ctx)
        val rawUrl = Prefs.updateUrl(ctx).trim()
        // A blank URL returns before any network access.
        if (rawUrl.isBlank()) return@withContext Result(null, "还没配置更新地址", cur)
        val url = withToken(ctx, rawUrl)
        // 先试原地址，非 200 或失败再走 Gitee API contents 端点（返回 base64 内容）。
        var fallbackErr: String? = null
        var bodyRaw: String? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", BROWSER_UA)
            // A non-200 status leaves bodyRaw null and records the status, which sends control to
            // the fallback below.
            if (conn.responseCode != 200) { fallbackErr = "更新服务器返回 ${conn.responseCode}" }
            else bodyRaw = conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { fallbackErr = "连不上更新服务器：${e.message}" }
        // Gitee API（contents）作后备，返回 JSON{content:base64}。
        if (bodyRaw == null) {
            // Built from the untokenized rawUrl, with the token added on the next request. URLs
            // that don't match the Gitee raw pattern give null, so no fallback is tried.
            giteeApiFallback(rawUrl)?.let { api ->
                try {
                    val conn = URL(withToken(ctx, api)).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000; conn.readTimeout = 10000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("User-Agent", BROWSER_UA)
                    if (conn.responseCode == 200) {
                        val obj = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                        // The base64 content may contain line breaks, so all whitespace is removed
                        // before decoding.
                        val b64 = obj.optString("content", "").replace(Regex("\\s"), "")
                        if (b64.isNotBlank()) {
                            bodyRaw = String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
                            // A decoded body clears the first error, so only a failed fallback
                            // keeps the original message.
                            fallbackErr = null
                        }
                    }
                } catch (e: Exception) { /* 后备失败 → 沿用首错 */ }
            }
        }
        val body = bodyRaw ?: return@withContext Result(null, fallbackErr ?: "检查失败", cur)
        try {
            val j = JSONObject(body)
            val vc = j.optInt("versionCode", 0)
            val apk = j.optString("apkUrl", "")
            // optInt turns a missing or non-numeric versionCode into 0, which is rejected here
            // together with a blank apkUrl.
            if (vc <= 0 || apk.isBlank()) return@withContext Result(null, "version.json 格式不对（缺 versionCode/apkUrl）", cur)
            // Example: remote 15 and installed 15 gives Result(null, null, cur), meaning already
            // up to date.
            if (vc <= currentVersionCode(ctx)) return@withContext Result(null, null, cur) // 已是最新（无错误也无 info）
            val info = Info(
                versionCode = vc,
                versionName = j.optString("versionName", vc.toString()),
                // apkUrl 同样带上 token。
                apkUrl = withToken(ctx, apk),
                size = j.optLong("size", 0L),
                sha256 = j.optString("sha256", ""),
                changelog = j.optString("changelog", ""),
                force = j.optBoolean("force", false),
            )
            Result(info, null, cur)
        } catch (e: Exception) {
            // Also catches a body that isn't valid JSON, since JSONObject throws on it.
            Result(null, "version.json 解析失败：${e.message}", cur)
        }
    }

    // 配置了 token 且 url 里还没有 access_token 时追加
    private fun withToken(ctx: Context, url: String): String {
        val tk = Prefs.updateToken(ctx).trim()
        // An existing access_token is left alone, so tokenizing an already-tokenized URL adds
        // nothing. "…/v.json" with token t becomes "…/v.json?access_token=t".
        if (tk.isBlank() || url.contains("access_token=")) return url
        return if (url.contains("?")) "$url&access_token=$tk" else "$url?access_token=$tk"
    }

    // 把 …gitee.com/{u}/{r}/raw/{分支}/{路径} 转成 Gitee API contents 地址（自带 ref=分支），首次拉取失败时兜底。
    private fun giteeApiFallback(url: String): String? {
        // Example: gitee.com/a/b/raw/master/dir/v.json becomes
        // …/repos/a/b/contents/dir/v.json?ref=master. The branch stops at the first slash, and the
        // path runs to the end of the string.
        val m = Regex("""gitee\.com/([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+)/raw/([^/]+)/(.+)$""").find(url) ?: return null
        val (u, r, ref, path) = m.destructured
        return "https://gitee.com/api/v5/repos/$u/$r/contents/$path?ref=$ref"
    }

    /** 下载到缓存目录，带进度(0-100)回调，下载失败抛异常；有 sha256 则校验，不符删文件报错。 */
    suspend fun download(ctx: Context, info: Info, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        val out = File(dir, "souti-${info.versionCode}.apk")
        // A cached file for the same versionCode is reused if it is non-empty and either no hash
        // is given or the hash matches.
        if (out.exists() && out.length() > 0 && (info.sha256.isBlank() || sha256Of(out).equals(info.sha256, true))) {
            onProgress(100); return@withContext out
        }
        // Removes a stale or mismatched file before rewriting it.
        out.delete()
        val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000; conn.readTimeout = 30000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", BROWSER_UA)
        conn.setRequestProperty("Referer", "https://gitee.com/")
        // error() throws IllegalStateException to the caller.
        if (conn.responseCode != 200) { conn.disconnect(); error("下载失败 HTTP ${conn.responseCode}") }
        // Uses Content-Length first, then Info.size. If both are 0 or less, no intermediate
        // progress is reported, only the final 100.
        val total = conn.contentLengthLong.let { if (it > 0) it else info.size }
        var read: Long = 0
        var lastPct = -1
        // A download that breaks off or comes up short is deleted, so a retry fetches it again.
        try {
            conn.inputStream.use { input ->
                out.outputStream().use { o ->
                    val buf = ByteArray(65536); var n: Int
                    while (input.read(buf).also { n = it } > 0) {
                        o.write(buf, 0, n); read += n
                        if (total > 0) {
                            // Example: 3,000,000 of 12,000,000 bytes gives 25. coerceIn caps the
                            // value if more bytes arrive than expected, and the callback fires
                            // only when the percentage changes.
                            val pct = (read * 100 / total).toInt().coerceIn(0, 100)
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
            // The short-read check only works when the total is known.
            if (total > 0 && read < total) error("下载不完整（$read/$total）")
        } catch (e: Exception) { out.delete(); throw e }
        if (info.sha256.isNotBlank() && !sha256Of(out).equals(info.sha256, true)) {
            // Deleting the file on a hash mismatch means the next call downloads it again instead
            // of reusing it.
            out.delete(); error("安装包校验失败，已删除重下")
        }
        onProgress(100)
        out
    }

    /** 是否已具备「安装来自未知来源」权限。 */
    fun canInstall(ctx: Context): Boolean = runCatching {
        // Any throw from the call gives false.
        ctx.packageManager.canRequestPackageInstalls()
    }.getOrDefault(false)

    fun openInstallPermission(ctx: Context) {
        runCatching {
            // Opens this app's unknown-sources settings screen. NEW_TASK is needed because ctx may
            // not be an Activity, and failures are dropped.
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** 拉起系统安装器完成更新。 */
    fun install(ctx: Context, apk: File) {
        // getUriForFile throws if the cache "update" directory is not covered by the provider
        // registered under this authority.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536); var n: Int
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Produces lowercase hex, which callers compare with the sha256 field ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
