/*
 * Settings screen for online question lookup, where every control writes its value to Prefs as
 * soon as it changes and refreshState reads Prefs back to redraw the status line and hint.
 * onCreate first fills the controls from Prefs, then builds one chip per provider, then attaches
 * listeners, then draws the state. Because listeners are attached after the fill, the initial
 * values do not trigger saves. Picking a chip switches the provider and may swap in its default
 * address and model. The test button runs OnlineSearcher.test off the main thread, and the cache
 * link clears stored online answers after a confirmation dialog.
 */
package com.renvino.souti.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.databinding.ActivityOnlineSettingsBinding
import com.renvino.souti.net.OnlineSearcher
import com.renvino.souti.net.Providers
import com.renvino.souti.util.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 联网识题的设置页。
 *
 * 每项改动都即时写入 [Prefs]，保存按钮只负责关闭页面。
 */
class OnlineSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOnlineSettingsBinding

    /** loadValues 灌值时压住各监听，免得回填瞬间又跑一遍写盘+刷新。 */
    private var loading = false

    /** provider id → chip 视图。 */
    private val chips = LinkedHashMap<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The order matters: loadValues runs before bindListeners, so filling the controls cannot
        // fire any save or refresh, and refreshState runs last so it sees the finished Prefs.
        loadValues()
        buildChips()
        bindListeners()
        refreshState()
    }

    // ------------------------------------------------------------------ 灌值

    private fun loadValues() {
        // While this flag is true, the listeners skip their Prefs writes and so do not echo loaded
        // values back to storage.
        loading = true
        binding.swOnline.isChecked = Prefs.online(this)
        binding.swFallback.isChecked = Prefs.onlineFallbackOnly(this)
        binding.swWebSearch.isChecked = Prefs.onlineWebSearch(this)
        binding.swCache.isChecked = Prefs.onlineCache(this)
        binding.etBase.setText(Prefs.onlineBase(this))
        binding.etModel.setText(Prefs.onlineModel(this))
        binding.etKey.setText(Prefs.onlineKey(this))
        val timeout = Prefs.onlineTimeout(this)
        // The seek bar stores seconds minus 8, clamped to 0..52, which covers 8..60 s. For
        // example, 30 s becomes progress 22. A stored value outside that range still shows its
        // real number in the label below.
        binding.sbTimeout.progress = (timeout - 8).coerceIn(0, 52)
        binding.tvTimeout.text = "超时时间  $timeout 秒"
        loading = false
    }

    /** 服务商 chip：横向一排，点哪个就把地址/模型/说明整体换成它的。 */
    private fun buildChips() {
        // Clearing both the views and the map lets this run again without leaving duplicate chips.
        binding.chipBox.removeAllViews()
        chips.clear()
        val cur = Prefs.provider(this)
        for (p in Providers.all) {
            val tv = TextView(this).apply {
                text = p.name
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(14), dp(7), dp(14), dp(7))
                setOnClickListener { onProviderPicked(p.id) }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) }
            binding.chipBox.addView(tv, lp)
            // Because the map is a LinkedHashMap, the chips keep the order of Providers.all.
            chips[p.id] = tv
        }
        paintChips(cur)
        updateProviderNote(cur)
        // 布局画完再算位置，否则 left 还是旧的、滚不到对的地方
        binding.chipBox.post { scrollChipIntoView(cur) }
    }

    private fun scrollChipIntoView(id: String) {
        val v = chips[id] ?: return
        // Returns silently if the id has no chip or if the chip row is not directly inside a
        // HorizontalScrollView.
        val sv = binding.chipBox.parent as? HorizontalScrollView ?: return
        // Scrolls so the chip sits 16dp from the left edge, clamped at 0 so that chips near the
        // start do not ask for a negative scroll.
        sv.smoothScrollTo((v.left - dp(16)).coerceAtLeast(0), 0)
    }

    private fun paintChips(selectedId: String) {
        for ((id, tv) in chips) {
            // Exactly one chip is highlighted when selectedId matches a chip, and none is
            // highlighted otherwise.
            val on = id == selectedId
            tv.background = ContextCompat.getDrawable(this, if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
            tv.setTextColor(if (on) Color.WHITE else ContextCompat.getColor(this, R.color.primary_dark))
        }
    }

    /** 服务商说明 + 联网搜索开关的灰态（服务商不支持联网搜索时置灰）。 */
    private fun updateProviderNote(id: String) {
        val p = Providers.byId(id)
        binding.tvProviderNote.text = p.note
        binding.swWebSearch.isEnabled = p.supportsWebSearch
        binding.swWebSearch.alpha = if (p.supportsWebSearch) 1f else 0.45f
        // A provider with a blank keyUrl hides the help link entirely.
        if (p.keyUrl.isBlank()) {
            binding.tvKeyHelp.visibility = View.GONE
        } else {
            binding.tvKeyHelp.visibility = View.VISIBLE
            binding.tvKeyHelp.text = "去 ${p.name} 申请 Key ›"
        }
    }

    private fun onProviderPicked(id: String) {
        val cur = Prefs.provider(this)
        // Tapping the chip that is already selected does nothing, so the fields are not touched.
        if (cur == id) return
        val p = Providers.byId(id)
        Prefs.setProvider(this, id)
        paintChips(id)
        updateProviderNote(id)
        // 地址/模型留空或还是当前服务商的默认值时才整体换成新服务商的示例——
        // 用户自己填过的不动，换服务商别把人家填的值冲掉。
        val oldP = Providers.byId(cur)
        val base = binding.etBase.text.toString().trim()
        val model = binding.etModel.text.toString().trim()
        // For example, if the address still equals the old provider's default base, it is
        // replaced; a custom URL is kept. setText fires the shared text watcher, which saves all
        // three fields and refreshes the state.
        if (base.isBlank() || base == oldP.base) binding.etBase.setText(p.base)
        if (model.isBlank() || model == oldP.model) binding.etModel.setText(p.model)
        // Switching to a provider without web search also unchecks the web-search switch, so a
        // disabled switch is never left on.
        if (!p.supportsWebSearch && binding.swWebSearch.isChecked) {
            binding.swWebSearch.isChecked = false
            Prefs.setOnlineWebSearch(this, false)   // 开关被我们关了，存储也跟着回正
        }
        refreshState()
    }

    // ------------------------------------------------------------------ 监听

    private fun bindListeners() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { finish() }   // 改动已即时保存，这里只需关闭页面

        binding.swOnline.setOnCheckedChangeListener { _, on ->
            if (loading) return@setOnCheckedChangeListener
            Prefs.setOnline(this, on)
            // 配置没填完时不硬拦，只提示一句。
            if (on && !Prefs.onlineReady(this)) toast("先把接口地址、模型名、Key 填完才能真正联网")
            refreshState()
        }
        // refreshState runs even while loading, because the hint text depends on the fallback
        // choice.
        binding.swFallback.setOnCheckedChangeListener { _, on ->
            if (!loading) Prefs.setOnlineFallbackOnly(this, on)
            refreshState()
        }
        binding.swWebSearch.setOnCheckedChangeListener { _, on ->
            if (!loading) Prefs.setOnlineWebSearch(this, on)
        }
        binding.swCache.setOnCheckedChangeListener { _, on ->
            if (!loading) Prefs.setOnlineCache(this, on)
        }
        binding.sbTimeout.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                // Maps progress back to seconds, e.g. progress 0 gives 8 s. Each step of a drag
                // saves a value, not only the moment the user lets go.
                val v = p + 8
                binding.tvTimeout.text = "超时时间  $v 秒"
                if (!loading) Prefs.setOnlineTimeout(this@OnlineSettingsActivity, v)
            }
            override fun onStartTrackingTouch(sb: SeekBar) = Unit
            override fun onStopTrackingTouch(sb: SeekBar) = Unit
        })

        // One watcher serves all three fields, so an edit in any of them saves all three trimmed
        // values together, keeping Prefs in step with the screen.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (loading) return
                Prefs.setOnlineBase(this@OnlineSettingsActivity, binding.etBase.text.toString().trim())
                Prefs.setOnlineModel(this@OnlineSettingsActivity, binding.etModel.text.toString().trim())
                Prefs.setOnlineKey(this@OnlineSettingsActivity, binding.etKey.text.toString().trim())
                refreshState()
            }
        }
        binding.etBase.addTextChangedListener(watcher)
        binding.etModel.addTextChangedListener(watcher)
        binding.etKey.addTextChangedListener(watcher)

        // 显示/隐藏 Key。
        binding.tvToggleKey.setOnClickListener {
            // The key counts as shown only when its inputType exactly matches the visible-password
            // type, so any other type is treated as hidden and the first tap reveals it.
            val shown = binding.etKey.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            binding.etKey.inputType = if (shown) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            binding.tvToggleKey.text = if (shown) "显示" else "隐藏"
            // Moves the cursor to the end, since changing the inputType can move it.
            binding.etKey.setSelection(binding.etKey.text.length)
        }
        binding.tvKeyHelp.setOnClickListener {
            // The link is read from the saved provider at tap time, so it follows the latest chip
            // choice.
            val url = Providers.byId(Prefs.provider(this)).keyUrl
            // runCatching drops a failed launch, for example when no app can open the link.
            if (url.isNotBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        binding.btnTest.setOnClickListener { runTest() }

        binding.tvClearCache.setOnClickListener {
            val n = Db.get(this).onlineCacheCount()
            // The count is read on each tap; with no entries, only a toast appears and no dialog
            // opens.
            if (n == 0) { toast("缓存是空的"); return@setOnClickListener }
            AlertDialog.Builder(this)
                .setTitle("清空答案缓存")
                .setMessage("现在有 $n 条缓存的联网答案，清掉后同样的题会重新联网查询。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空") { _, _ ->
                    Db.get(this).clearOnlineCache()
                    toast("已清空")
                }
                .show()
        }
    }

    /**
     * 用 [OnlineSearcher.test] 测试当前配置能否连通，并把结果显示在页面上。
     */
    private fun runTest() {
        binding.tvTestResult.visibility = View.VISIBLE
        binding.tvTestResult.setTextColor(ContextCompat.getColor(this, R.color.text_sub))
        binding.tvTestResult.text = "正在连接 ${Providers.endpoint(Prefs.onlineBase(this))} …"
        // The button stays disabled until a result arrives, so tests cannot overlap.
        binding.btnTest.isEnabled = false
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher, and runCatching turns any exception into
            // a failure result instead of a crash.
            val r = withContext(Dispatchers.IO) { runCatching { OnlineSearcher.test(this@OnlineSettingsActivity) } }
            // If the screen is closing, the result is dropped without touching any views.
            if (isFinishing) return@launch
            binding.btnTest.isEnabled = true
            r.onSuccess { reply ->
                binding.tvTestResult.setTextColor(ContextCompat.getColor(this@OnlineSettingsActivity, R.color.green))
                // A blank reply is shown as the placeholder text instead of an empty line.
                binding.tvTestResult.text = "连接成功 ✓\n模型回复：${reply.ifBlank { "（空）" }}"
            }.onFailure { e ->
                binding.tvTestResult.setTextColor(ContextCompat.getColor(this@OnlineSettingsActivity, R.color.accent))
                binding.tvTestResult.text = "连接失败：${e.message}"
            }
        }
    }

    // ------------------------------------------------------------------ 状态

    private fun refreshState() {
        // The status text has three cases: off, on but incomplete, and ready. Its colour depends
        // only on readiness, so a complete configuration shows green even when the switch is off.
        val on = Prefs.online(this)
        val ready = Prefs.onlineReady(this)
        binding.tvOnlineHint.visibility = if (on) View.VISIBLE else View.GONE
        binding.tvOnlineState.text = when {
            !on -> "已关闭 · 只用本地题库"
            !ready -> "已打开，但配置还不完整"
            else -> "已就绪 · ${Prefs.onlineProviderName(this)} / ${Prefs.onlineModel(this)}"
        }
        binding.tvOnlineState.setTextColor(
            ContextCompat.getColor(this, if (ready) R.color.green else R.color.text_sub)
        )
        binding.tvOnlineHint.text = when {
            !on -> ""
            // For example, with the model and key blank this reads "还差 模型名、API Key".
            !ready -> "还差 ${missingFields()}，填完点下面的「测试连接」确认一下。"
            Prefs.onlineFallbackOnly(this) -> "题库命中的题直接用题库（更快更准），没命中才联网。"
            else -> "每次搜题都先问联网，答案卡片上还能切回本地题库答案。"
        }
    }

    /**
     * Lists the blank fields in a fixed order (address, model, key), joined with the Chinese
     * enumeration comma.
     */
    private fun missingFields(): String = buildList {
        if (Prefs.onlineBase(this@OnlineSettingsActivity).isBlank()) add("接口地址")
        if (Prefs.onlineModel(this@OnlineSettingsActivity).isBlank()) add("模型名")
        if (Prefs.onlineKey(this@OnlineSettingsActivity).isBlank()) add("API Key")
    }.joinToString("、")

    /**
     * Multiplies by screen density and truncates, e.g. 14 at density 2.75 gives 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
