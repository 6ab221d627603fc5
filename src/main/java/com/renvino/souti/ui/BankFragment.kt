/*
 * Shows the question banks from Db as a searchable list. refresh() loads the banks and the total
 * question count off the main thread and keeps the full list in all. Typing in the search box only
 * re-filters all in memory, while onResume, rename and delete call refresh() to reload from the
 * database. The inner adapter gets a filtered list plus the active bank id from Prefs and marks
 * that row. Its row click and overflow menu write the active id back to Prefs and start the
 * detail, rename or delete flows.
 */
package com.renvino.souti.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvino.souti.R
import com.renvino.souti.data.Bank
import com.renvino.souti.data.Db
import com.renvino.souti.databinding.FragmentBankBinding
import com.renvino.souti.util.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 题库 tab：题库列表
 * - 顶部导入按钮
 * - 列表：每行菜单有 设为当前题库 / 重命名 / 清空历史记录 / 删除题库
 * - 空状态提示
 */
class BankFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView; reading b outside that window throws.
     */
    private var _b: FragmentBankBinding? = null
    private val b get() = _b!!
    private val adapter = BankAdapter()
    /**
     * Unfiltered result of the latest refresh; filter always derives the shown list from it, so
     * searching needs no database access.
     */
    private var all: List<Bank> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, save: Bundle?): View {
        _b = FragmentBankBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b.rvBanks.layoutManager = LinearLayoutManager(requireContext())
        b.rvBanks.adapter = adapter
        b.btnImport.setOnClickListener {
            startActivity(Intent(requireContext(), ImportActivity::class.java))
        }
        b.etSearch.addTextChangedListener(object : TextWatcher {
            // Empty or whitespace-only input becomes "" after trim, which filter treats as "show
            // every bank".
            override fun afterTextChanged(s: Editable?) = filter(s?.toString()?.trim().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        refresh()
    }

    /**
     * Reloads on return from ImportActivity or BankDetailActivity so banks imported or changed
     * there appear.
     */
    override fun onResume() { super.onResume(); refresh() }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }

    fun refresh() {
        // Returns silently when the fragment is detached instead of calling requireContext and
        // throwing.
        val ctx = context ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // Both queries run in one IO block, then the destructured pair is used back on the
            // main thread where views may be touched.
            val (banks, total) = withContext(Dispatchers.IO) {
                val db = Db.get(ctx)
                Pair(db.listBanks(), db.totalQuestions())
            }
            // Fragment 可能已切走 / 视图已销毁（_b 置 null），此时后续 b.xxx 会抛 NullPointerException
            if (_b == null) return@launch
            all = banks
            b.tvSummary.text = "${banks.size} 个题库 · 共 $total 道题"
            b.tvEmpty.visibility = if (banks.isEmpty()) View.VISIBLE else View.GONE
            // Reapplies the current search text so a reload keeps an active filter; the summary
            // line above still counts all banks, not only the filtered ones.
            filter(b.etSearch.text?.toString()?.trim().orEmpty())
        }
    }

    /** 按名字关键字过滤，留当前选中题库高亮 */
    private fun filter(kw: String) {
        // Example: keyword "abc" keeps a bank named "ABC Review" because matching ignores case.
        val list = if (kw.isEmpty()) all else all.filter { it.name.contains(kw, ignoreCase = true) }
        adapter.submit(list, Prefs.activeBank(requireContext()))
    }

    // ===== 适配器 =====
    private inner class BankAdapter : RecyclerView.Adapter<BankAdapter.VH>() {
        private var data: List<Bank> = emptyList()
        /**
         * -1 means no active bank; no row shows the marker until submit passes an id that matches,
         * and confirmDelete writes -1 to Prefs for the same meaning.
         */
        private var activeId: Long = -1L

        fun submit(list: List<Bank>, active: Long) {
            data = list
            activeId = active
            // Rebinds every row, which is what clears the marker from the previously active row.
            notifyDataSetChanged()
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvName)
            val count: TextView = v.findViewById(R.id.tvCount)
            val active: TextView = v.findViewById(R.id.tvActive)
            val more: TextView = v.findViewById(R.id.btnMore)
        }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bank, parent, false)
            return VH(v)
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val bank = data[pos]
            h.name.text = bank.name
            h.count.text = "${bank.count} 题"
            // Only rows whose id equals activeId show the marker, so at most one bank is marked
            // unless ids repeat.
            h.active.visibility = if (bank.id == activeId) View.VISIBLE else View.GONE
            // 点条目：设为当前题库 + 进入详情页
            h.itemView.setOnClickListener {
                // Saves the active bank before opening the detail screen; updating activeId
                // locally moves the marker without a database reload.
                Prefs.setActiveBank(requireContext(), bank.id)
                activeId = bank.id
                notifyDataSetChanged()
                startActivity(Intent(requireContext(), BankDetailActivity::class.java)
                    .putExtra(BankDetailActivity.EXTRA_ID, bank.id)
                    .putExtra(BankDetailActivity.EXTRA_NAME, bank.name))
            }
            h.more.setOnClickListener { showMenu(bank) }
        }

        private fun showMenu(bank: Bank) {
            val items = arrayOf("设为当前题库", "重命名", "清空历史记录", "删除题库")
            AlertDialog.Builder(requireContext())
                .setTitle(bank.name)
                .setItems(items) { _, which ->
                    when (which) {
                        0 -> { Prefs.setActiveBank(requireContext(), bank.id); activeId = bank.id; notifyDataSetChanged() }
                        1 -> rename(bank)
                        2 -> { Db.get(requireContext()).clearHistory(); (activity as? MainActivity)?.toast("历史已清空") }
                        3 -> confirmDelete(bank)
                    }
                }
                .show()
        }

        private fun rename(bank: Bank) {
            val ctx = requireContext()
            // Prefilled with the current name; setPadding takes raw pixels, not dp.
            val et = EditText(ctx).apply { setText(bank.name); setPadding(48, 32, 48, 32) }
            AlertDialog.Builder(ctx)
                .setTitle("重命名")
                .setView(et)
                .setPositiveButton("保存") { _, _ ->
                    val newName = et.text.toString().trim()
                    // A blank or whitespace-only name is ignored: the dialog closes with no change
                    // and no reload.
                    if (newName.isNotEmpty()) {
                        Db.get(ctx).renameBank(bank.id, newName)
                        refresh()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }

        private fun confirmDelete(bank: Bank) {
            AlertDialog.Builder(requireContext())
                .setTitle("删除「${bank.name}」？")
                .setMessage("会一起删掉里面的 ${bank.count} 道题，删了拿不回来。")
                .setPositiveButton("删除") { _, _ ->
                    val ctx = requireContext()
                    Db.get(ctx).deleteBank(bank.id)
                    // Resets the stored selection to -1 when the deleted bank was active, so Prefs
                    // never keeps the id of a removed bank.
                    if (Prefs.activeBank(ctx) == bank.id) Prefs.setActiveBank(ctx, -1L)
                    refresh()
                }
                .setNegativeButton("算了", null)
                .show()
        }
    }
}
