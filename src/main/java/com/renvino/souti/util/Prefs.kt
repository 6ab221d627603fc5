/*
 * Stores and reads the app's settings in one private SharedPreferences file, grouped as overlay
 * look, match tuning, update checking and online AI access. Every accessor takes a Context and
 * reopens the file by name, so callers can pass any Context and need no setup or call order. Each
 * setter writes with apply, so later reads in the same process see the new value at once while the
 * disk write finishes in the background. No value is range-checked when written.
 */
package com.renvino.souti.util

import android.content.Context

import com.renvino.souti.net.Providers

object Prefs {
    private const val FILE = "souti_pref"
    /**
     * The file is looked up on each call rather than held, so the object keeps no Context
     * reference. Android hands back the same instance for the same file name within a process.
     */
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private const val K_BANK = "active_bank"
    /**
     * Returns -1 until a bank has been stored, so callers can treat -1 as meaning no bank has been
     * chosen.
     */
    fun activeBank(c: Context) = sp(c).getLong(K_BANK, -1L)
    fun setActiveBank(c: Context, v: Long) = sp(c).edit().putLong(K_BANK, v).apply()

    private const val K_STEALTH = "overlay_stealth"
    fun stealth(c: Context) = sp(c).getBoolean(K_STEALTH, false)
    fun setStealth(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_STEALTH, v).apply()

    private const val K_SECURE = "overlay_secure"
    fun secureOverlay(c: Context) = sp(c).getBoolean(K_SECURE, false)
    fun setSecureOverlay(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_SECURE, v).apply()

    private const val K_ALPHA = "overlay_alpha"
    fun alpha(c: Context) = sp(c).getInt(K_ALPHA, 88)
    fun setAlpha(c: Context, v: Int) = sp(c).edit().putInt(K_ALPHA, v).apply()

    private const val K_AUTOHIDE = "overlay_autohide"
    fun autoHide(c: Context) = sp(c).getInt(K_AUTOHIDE, 12)
    fun setAutoHide(c: Context, v: Int) = sp(c).edit().putInt(K_AUTOHIDE, v).apply()

    private const val K_THRESHOLD = "match_threshold"
    /**
     * Reads back as 0.62 until set. The setter stores any float, so the allowed range is up to the
     * callers.
     */
    fun threshold(c: Context) = sp(c).getFloat(K_THRESHOLD, 0.62f)
    fun setThreshold(c: Context, v: Float) = sp(c).edit().putFloat(K_THRESHOLD, v).apply()

    private const val K_BUBBLE_X = "bubble_x"
    private const val K_BUBBLE_Y = "bubble_y"
    /**
     * The two coordinates are read separately, and each stays -1 until setBubblePos has run.
     * Callers can test for -1 to tell that no position has been saved.
     */
    fun bubblePos(c: Context): Pair<Int, Int> =
        sp(c).getInt(K_BUBBLE_X, -1) to sp(c).getInt(K_BUBBLE_Y, -1)
    /**
     * Both coordinates go through one editor, so they are applied together and a later read never
     * sees only one of them updated.
     */
    fun setBubblePos(c: Context, x: Int, y: Int) =
        sp(c).edit().putInt(K_BUBBLE_X, x).putInt(K_BUBBLE_Y, y).apply()

    private const val K_AUTO_COPY = "auto_copy"
    fun autoCopy(c: Context) = sp(c).getBoolean(K_AUTO_COPY, false)
    fun setAutoCopy(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_AUTO_COPY, v).apply()

    // ===== 联网更新 =====
    // 更新地址：指向 version.json
    private const val K_UPDATE_URL = "update_url"
    const val DEFAULT_UPDATE_URL = "https://updates.example/update/version.json"
    /**
     * The elvis covers a stored null. An absent key already yields the default constant.
     */
    fun updateUrl(c: Context) = sp(c).getString(K_UPDATE_URL, DEFAULT_UPDATE_URL) ?: DEFAULT_UPDATE_URL
    fun setUpdateUrl(c: Context, v: String) = sp(c).edit().putString(K_UPDATE_URL, v).apply()

    // 更新令牌（可为空）
    private const val K_UPDATE_TOKEN = "update_token"
    /**
     * An empty string stands for having no token.
     */
    fun updateToken(c: Context) = sp(c).getString(K_UPDATE_TOKEN, "") ?: ""
    fun setUpdateToken(c: Context, v: String) = sp(c).edit().putString(K_UPDATE_TOKEN, v).apply()

    private const val K_UPDATE_AUTO = "update_auto"
    fun updateAutoCheck(c: Context) = sp(c).getBoolean(K_UPDATE_AUTO, true)
    fun setUpdateAutoCheck(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_UPDATE_AUTO, v).apply()

    private const val K_UPDATE_LAST = "update_last_check"
    /**
     * Reads 0 until a check time has been stored.
     */
    fun updateLastCheck(c: Context) = sp(c).getLong(K_UPDATE_LAST, 0L)
    fun setUpdateLastCheck(c: Context, v: Long) = sp(c).edit().putLong(K_UPDATE_LAST, v).apply()

    // ===== 联网 AI（兜底 / 全局） =====
    private const val K_ONLINE = "online_enabled"
    fun online(c: Context) = sp(c).getBoolean(K_ONLINE, false)
    fun setOnline(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_ONLINE, v).apply()

    private const val K_ONLINE_FALLBACK = "online_fallback_only"
    /**
     * Defaults to true, while the online switch itself defaults to false.
     */
    fun onlineFallbackOnly(c: Context) = sp(c).getBoolean(K_ONLINE_FALLBACK, true)
    fun setOnlineFallbackOnly(c: Context, v: Boolean) =
        sp(c).edit().putBoolean(K_ONLINE_FALLBACK, v).apply()

    private const val K_ONLINE_PROVIDER = "online_provider"
    /**
     * Holds a provider id, not a display name; onlineProviderName turns it into a name.
     */
    fun provider(c: Context) = sp(c).getString(K_ONLINE_PROVIDER, "deepseek") ?: "deepseek"
    fun setProvider(c: Context, v: String) =
        sp(c).edit().putString(K_ONLINE_PROVIDER, v).apply()

    private const val K_ONLINE_BASE = "online_base"
    fun onlineBase(c: Context) = sp(c).getString(K_ONLINE_BASE, "") ?: ""
    fun setOnlineBase(c: Context, v: String) =
        sp(c).edit().putString(K_ONLINE_BASE, v).apply()

    private const val K_ONLINE_MODEL = "online_model"
    fun onlineModel(c: Context) = sp(c).getString(K_ONLINE_MODEL, "") ?: ""
    fun setOnlineModel(c: Context, v: String) =
        sp(c).edit().putString(K_ONLINE_MODEL, v).apply()

    private const val K_ONLINE_KEY = "online_key"
    fun onlineKey(c: Context) = sp(c).getString(K_ONLINE_KEY, "") ?: ""
    fun setOnlineKey(c: Context, v: String) =
        sp(c).edit().putString(K_ONLINE_KEY, v).apply()

    /** 联网请求超时 */
    private const val K_ONLINE_TIMEOUT = "online_timeout"
    fun onlineTimeout(c: Context) = sp(c).getInt(K_ONLINE_TIMEOUT, 30)
    fun setOnlineTimeout(c: Context, v: Int) =
        sp(c).edit().putInt(K_ONLINE_TIMEOUT, v).apply()

    /** 联网搜索开关 */
    private const val K_ONLINE_WEBSEARCH = "online_websearch"
    fun onlineWebSearch(c: Context) = sp(c).getBoolean(K_ONLINE_WEBSEARCH, false)
    fun setOnlineWebSearch(c: Context, v: Boolean) =
        sp(c).edit().putBoolean(K_ONLINE_WEBSEARCH, v).apply()

    /** 联网答案缓存开关 */
    private const val K_ONLINE_CACHE = "online_cache_on"
    fun onlineCache(c: Context) = sp(c).getBoolean(K_ONLINE_CACHE, true)
    fun setOnlineCache(c: Context, v: Boolean) =
        sp(c).edit().putBoolean(K_ONLINE_CACHE, v).apply()

    /**
     * True only when the online switch is on and base, model and key are all non-blank. Provider,
     * timeout and the other flags are not checked. For example, with online on and a blank key,
     * the result is false.
     */
    fun onlineReady(c: Context) =
        online(c) && onlineBase(c).isNotBlank() && onlineModel(c).isNotBlank() && onlineKey(c).isNotBlank()

    /**
     * Resolves the stored id through Providers.byId and returns the name of the result.
     */
    fun onlineProviderName(c: Context) = Providers.byId(provider(c)).name
}
