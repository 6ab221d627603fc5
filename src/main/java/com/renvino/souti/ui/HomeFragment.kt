/*
 * Drives the home screen: its cards open capture, image picking, the overlay toggle and bank
 * selection, and refresh() fills in the status texts. refresh() runs when the view is created and
 * on every resume. It sets the overlay label from OverlayService.alive at once, then loads banks,
 * the question total and recent history on the IO dispatcher and writes them to the views. The
 * chosen bank is stored through Prefs, and choosing one triggers another refresh.
 */
package com.renvino.souti.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.HistoryItem
import com.renvino.souti.databinding.FragmentHomeBinding
import com.renvino.souti.overlay.OverlayService
import com.renvino.souti.util.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：统计、悬浮窗开关（主功能）、上次搜题、题库状态、子功能入口。 */
class HomeFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; b throws if it is read
     * outside that window.
     */
    private var _b: FragmentHomeBinding? = null
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        b.cardCamera.setOnClickListener {
            startActivity(Intent(requireContext(), CaptureActivity::class.java))
        }
        b.cardGallery.setOnClickListener {
            (activity as? MainActivity)?.pickImage()
        }
        b.cardOverlay.setOnClickListener {
            (activity as? MainActivity)?.toggleOverlay()
        }
        b.cardBank.setOnClickListener { chooseBank() }
        b.tvBankChange.setOnClickListener { chooseBank() }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh() // 刷新悬浮窗状态 / 上次搜题
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    /**
     * Does nothing once the fragment has no context; the database results are applied in a
     * coroutine tied to the view lifecycle.
     */
    fun refresh() {
        val ctx = context ?: return
        val alive = OverlayService.alive
        if (alive) {
            b.tvOverlayState.text = "运行中 · 点我关闭"
            b.tvOverlayState.setTextColor(ContextCompat.getColor(ctx, R.color.green))
            b.tvOverlayTitle.text = "悬浮窗搜题 ●"
        } else {
            b.tvOverlayState.text = "未开启 · 点我开启"
            b.tvOverlayState.setTextColor(ContextCompat.getColor(ctx, R.color.text_sub))
            b.tvOverlayTitle.text = "悬浮窗搜题"
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val (banks, total, recent) = withContext(Dispatchers.IO) {
                val db = Db.get(ctx)
                Triple(db.listBanks(), db.totalQuestions(), db.recentHistory(4))
            }
            // Skips every view update when the binding was cleared while the IO read was running.
            if (_b == null) return@launch
            val active = Prefs.activeBank(ctx)
            // An active id with no matching bank, such as the -1 stored for "all banks", leaves ab
            // null and shows the all-banks label.
            val ab = banks.find { it.id == active }
            b.tvBankName.text = ab?.name ?: "全部题库"
            b.tvBankStat.text = if (banks.isEmpty()) "还没有题库，点这里去导入"
            else "${banks.size} 个题库 · 共 $total 道题"
            b.tvSubtitle.text = if (total == 0) "先导入题库，再开始搜" else "已备好 $total 道题"
            renderRecent(recent)
        }
    }

    private fun renderRecent(list: List<HistoryItem>) {
        // Clears earlier rows so that repeated refreshes do not stack duplicates.
        b.recentList.removeAllViews()
        b.tvRecentEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        b.tvRecentCount.text = if (list.isEmpty()) "" else "最近 ${list.size} 条"
        val inflater = LayoutInflater.from(requireContext())
        for (h in list) {
            val row = inflater.inflate(R.layout.item_question, b.recentList, false)
            row.findViewById<TextView>(R.id.tvQ).text = h.question
            // A blank answer shows a dash in the row, while the dialog shows the raw answer text.
            row.findViewById<TextView>(R.id.tvA).text = h.answer.ifBlank { "—" }
            row.setOnClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle("上次搜到的")
                    .setMessage(h.question + "\n\n答案：" + h.answer)
                    .setPositiveButton("知道了", null).show()
            }
            b.recentList.addView(row)
        }
    }

    private fun chooseBank() {
        val ctx = context ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val banks = withContext(Dispatchers.IO) { Db.get(ctx).listBanks() }
            // With no banks there is nothing to choose from, so this opens the import screen
            // instead.
            if (banks.isEmpty()) {
                startActivity(Intent(ctx, ImportActivity::class.java))
                return@launch
            }
            val names = ArrayList<String>().apply {
                add("全部题库（不分学科）")
                banks.forEach { add("${it.name}（${it.count} 题）") }
            }
            val active = Prefs.activeBank(ctx)
            // Dialog positions are shifted by one because position 0 is "all banks". If the active
            // id matches banks[2], checked becomes 3; with no match it stays 0.
            var checked = 0
            banks.forEachIndexed { i, bk -> if (bk.id == active) checked = i + 1 }
            AlertDialog.Builder(ctx)
                .setTitle("选择题库")
                .setSingleChoiceItems(names.toTypedArray(), checked) { di, which ->
                    val id = if (which == 0) -1L else banks[which - 1].id
                    // Position 0 stores -1L; position 3 stores banks[2].id.
                    Prefs.setActiveBank(ctx, id)
                    di.dismiss(); refresh()
                }
                .setNegativeButton("取消", null).show()
        }
    }
}
