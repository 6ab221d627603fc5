/*
 * Shows the questions of one bank in a paged RecyclerView with a debounced search box. reload()
 * clears the list and loads the first page with the bank's total count off the main thread.
 * Scrolling near the bottom calls loadMore(), which uses the current row count as the offset. The
 * loading and endReached flags keep the scroll listener from starting a fetch while one runs or
 * after a short page. Tapping a row opens a dialog that can make this bank the active one.
 */
package com.renvino.souti.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvino.souti.R
import com.renvino.souti.data.Db
import com.renvino.souti.data.Question
import com.renvino.souti.databinding.ActivityBankDetailBinding
import com.renvino.souti.util.AnswerFormatter
import com.renvino.souti.util.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 单个题库的题目浏览/搜索页（异步分页）。
 * 列表分页加载；搜索带防抖。
 */
class BankDetailActivity : AppCompatActivity() {

    private lateinit var b: ActivityBankDetailBinding
    private val adapter = QAdapter()

    private var bankId = 0L
    private var keyword = ""

    /**
     * Set before each fetch starts and cleared on the main thread once its rows are added, so at
     * most one page request is started from scrolling at a time.
     */
    private var loading = false
    /**
     * Becomes true when a page returns fewer than PAGE rows. For example, 130 rows give pages of
     * 60, 60 and 10, and the third page sets it. Only reload() clears it.
     */
    private var endReached = false
    private val debounce = Handler(Looper.getMainLooper())
    private var searchTask: Runnable? = null
    // The fetch in flight; a reload cancels it, so no rows of an older query or page come after.
    private var fetch: Job? = null

    companion object {
        const val EXTRA_ID = "bank_id"
        const val EXTRA_NAME = "bank_name"
        private const val PAGE = 60
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityBankDetailBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Falls back to 0 when the caller passes no id.
        bankId = intent.getLongExtra(EXTRA_ID, 0L)
        b.tvTitle.text = intent.getStringExtra(EXTRA_NAME) ?: "题库"
        b.btnBack.setOnClickListener { finish() }

        val lm = LinearLayoutManager(this)
        b.rv.layoutManager = lm
        b.rv.adapter = adapter

        // 向下滚动接近底部时加载更多
        b.rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls trigger this. With 60 rows loaded, the next page is
                // requested once position 54 becomes visible.
                if (dy > 0 && !loading && !endReached &&
                    lm.findLastVisibleItemPosition() >= adapter.itemCount - 6
                ) loadMore()
            }
        })

        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString()?.trim().orEmpty()
                // Drops the pending reload so that only the last edit in a burst runs one. For
                // example, three keystrokes 100 ms apart give a single reload 350 ms after the
                // last.
                searchTask?.let { debounce.removeCallbacks(it) }
                val r = Runnable { reload() }
                searchTask = r
                debounce.postDelayed(r, 350)
            }
        })

        reload()
    }

    /** 重置并加载第一页 */
    private fun reload() {
        // Raised before the list is emptied so the scroll listener cannot call loadMore against
        // the cleared adapter.
        loading = true
        endReached = false
        adapter.clear()
        fetch?.cancel()
        fetch = lifecycleScope.launch {
            val (items, total) = withContext(Dispatchers.IO) {
                val dao = Db.get(this@BankDetailActivity)
                val first = dao.pageQuestions(bankId, keyword, 0, PAGE)
                // The total comes from the bank list entry with this id. If no bank matches, it is
                // null and the label falls back to the number of rows loaded.
                val cnt = dao.listBanks().firstOrNull { it.id == bankId }?.count
                Pair(first, cnt)
            }
            adapter.add(items)
            // In search mode, the label counts only the first page, so it shows at most PAGE.
            b.tvSub.text = if (keyword.isEmpty()) "共 ${total ?: adapter.items.size} 题"
            else "搜到 ${items.size} 条"
            loading = false
            if (items.size < PAGE) endReached = true
        }
    }

    /** 追加下一页 */
    private fun loadMore() {
        loading = true
        // The offset is the adapter's current size, so after 120 rows this asks for rows 120 to
        // 179.
        fetch = lifecycleScope.launch {
            val next = withContext(Dispatchers.IO) {
                Db.get(this@BankDetailActivity)
                    .pageQuestions(bankId, keyword, adapter.items.size, PAGE)
            }
            adapter.add(next)
            loading = false
            if (next.size < PAGE) endReached = true
        }
    }

    /**
     * The message shows the question, the headline answer and the detail only when it is not
     * blank. The positive button stores this bank as active and closes the page.
     */
    private fun showDetail(q: Question) {
        val msg = buildString {
            append(q.question)
            append("\n\n答案：").append(AnswerFormatter.headline(q))
            val d = AnswerFormatter.detail(q)
            if (d.isNotBlank()) append("\n\n").append(d)
        }
        AlertDialog.Builder(this)
            .setTitle(if (q.category.isBlank()) "题目" else q.category)
            .setMessage(msg)
            .setPositiveButton("设为当前题库并关闭") { _, _ ->
                Prefs.setActiveBank(this, bankId)
                finish()
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    override fun onDestroy() {
        // Removes any pending debounced reload so it cannot run after destroy. The fetch
        // coroutines belong to lifecycleScope, which cancels them.
        searchTask?.let { debounce.removeCallbacks(it) }
        super.onDestroy()
    }

    private inner class QAdapter : RecyclerView.Adapter<QAdapter.VH>() {
        val items = ArrayList<Question>()

        fun clear() { items.clear(); notifyDataSetChanged() }

        /**
         * Notifies only the appended range, starting at the old size, so the rows already shown
         * are not rebound.
         */
        fun add(list: List<Question>) {
            val start = items.size
            items.addAll(list)
            notifyItemRangeInserted(start, list.size)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val q: TextView = v.findViewById(R.id.tvQ)
            val a: TextView = v.findViewById(R.id.tvA)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_question, p, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val question = items[pos]
            h.q.text = question.question
            // The row's answer text comes from ResultDialog.format. Tapping the row opens the
            // fuller dialog.
            h.a.text = ResultDialog.format(question)
            h.itemView.setOnClickListener { showDetail(question) }
        }
    }
}
