/*
 * Shows a dialog with the result of one search, as either the online answer or one local bank
 * candidate. show() inflates the layout and reads the candidates and the optional online answer
 * from the outcome. It keeps two local variables, idx and showingOnline, that its nested functions
 * and click listeners share. render() sends the work to renderOnline or renderLocal, and each of
 * these rewrites every text view and both buttons. The copy and next buttons read the same two
 * variables to choose what to copy and which view to switch to. The first render runs before the
 * dialog is shown, so it opens already filled.
 */
package com.renvino.souti.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.renvino.souti.R
import com.renvino.souti.data.MatchResult
import com.renvino.souti.data.Question
import com.renvino.souti.data.SearchEngine
import com.renvino.souti.net.OnlineSearcher
import com.renvino.souti.util.AnswerFormatter

object ResultDialog {

    // 区分本地答案 / 联网答案的配色
    private const val ONLINE_COLOR = "#7C3AED"   // 紫色
    private const val ONLINE_BG = "#F3EBFF"

    fun show(ctx: Context, outcome: SearchEngine.Outcome, onRetry: (() -> Unit)? = null) {
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_result, null, false)
        val tvScore = view.findViewById<TextView>(R.id.tvScore)
        val tvMeta = view.findViewById<TextView>(R.id.tvMeta)
        val tvQuestion = view.findViewById<TextView>(R.id.tvQuestion)
        val tvAnswer = view.findViewById<TextView>(R.id.tvAnswer)
        val tvAnalysis = view.findViewById<TextView>(R.id.tvAnalysis)
        val btnCopy = view.findViewById<Button>(R.id.btnCopy)
        val btnNext = view.findViewById<Button>(R.id.btnNext)

        // 候选题目列表 + 当前本地候选的索引
        val candidates: List<MatchResult> = outcome.candidates
        val online: OnlineSearcher.Answer? = outcome.online
        // idx and showingOnline are locals captured by the nested functions and listeners, so
        // changes made in a click handler last for the life of the dialog.
        var idx = 0
        var showingOnline = online != null  // 联网答案默认优先展示

        // The close button has a null listener, so clicking it only dismisses the dialog by the
        // AlertDialog default.
        val dialog = AlertDialog.Builder(ctx)
            .setView(view)
            .setPositiveButton("关闭", null)
            .create()

        fun renderLocal(list: List<MatchResult>) {
            // getOrNull returns null when the list is empty or idx is out of range, and that case
            // draws the no-match state.
            val hit = list.getOrNull(idx)
            if (hit == null) {
                // 本地没命中
                tvScore.text = if (online != null) "本地没命中" else "没找到"
                tvScore.setTextColor(Color.parseColor("#C2410C"))
                tvScore.background = GradientDrawable().apply {
                    cornerRadius = dp(ctx, 10).toFloat()
                    setColor(Color.parseColor("#FFF1E6"))
                }
                tvMeta.text = if (online != null) "已用联网答案" else "题库里没这道题"
                // Falls back to the full OCR text when no stem was split out, and trims the result
                // before the 160-character cap.
                val stemShort = (outcome.ocrStem.ifBlank { outcome.ocrText }).trim()
                tvQuestion.text = stemShort.take(160)
                tvQuestion.visibility = if (stemShort.isBlank()) View.GONE else View.VISIBLE
                tvAnswer.text = if (online != null)
                    "题库里没有这道题，上面展示的是联网答案。"
                else
                    "没匹配到。可以换个角度重拍，或者确认当前题库选对了。"
                tvAnswer.setTextColor(Color.parseColor("#8A5A2B"))
                tvAnalysis.text = buildString {
                    // Wraps only the OCR options in a throwaway Question with an empty stem and
                    // passes it to AnswerFormatter.detail; a blank result adds nothing.
                    val opt = AnswerFormatter.detail(Question(question = "", options = outcome.ocrOptions))
                    if (opt.isNotBlank()) append("\n").append(opt).append("\n\n")
                    outcome.onlineError?.let { append("联网也没成功：").append(it) }
                }
                tvAnalysis.visibility = if (tvAnalysis.text.isBlank()) View.GONE else View.VISIBLE
                btnCopy.isEnabled = online != null
                btnCopy.visibility = if (online != null) View.VISIBLE else View.GONE
                btnNext.visibility = if (online != null) View.VISIBLE else View.GONE
                btnNext.text = "看联网答案"
                return
            }

            // The score is a fraction, and toInt truncates it; for example 0.873 becomes 87.3,
            // which shows as "命中 87%".
            tvScore.text = "命中 ${(hit.score * 100).toInt()}%"
            tvScore.setTextColor(Color.parseColor("#15803D"))
            tvScore.background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 10).toFloat()
                setColor(Color.parseColor("#E8F7EE"))
            }

            val meta = buildString {
                append(hit.bankName)
                append("  ·  ${outcome.elapsedMs}ms")
                // The position counter appears only when there are several candidates; idx 1 of 3
                // shows "2/3".
                if (list.size > 1) append("  ·  ${idx + 1}/${list.size}")
            }
            tvMeta.text = meta

            // When the bank entry has no options but OCR found some, a copy carrying the OCR
            // options is displayed, and the bank question itself is left unchanged.
            val enriched = if (hit.question.options.isBlank() && outcome.ocrOptions.isNotBlank())
                hit.question.copy(options = outcome.ocrOptions) else hit.question
            tvQuestion.text = enriched.question
            tvQuestion.visibility = View.VISIBLE

            tvAnswer.text = format(enriched)
            tvAnswer.setTextColor(Color.parseColor("#2E4FD8"))

            val analysis = AnswerFormatter.detail(enriched)
            tvAnalysis.text = analysis
            tvAnalysis.visibility = if (analysis.isBlank()) View.GONE else View.VISIBLE

            btnCopy.isEnabled = true
            btnCopy.text = "复制答案"

            // The button shows when there is an online answer to switch to or another candidate to
            // cycle to. The online label wins, in the same order as the click handler.
            val showNext = online != null || list.size > 1
            btnNext.visibility = if (showNext) View.VISIBLE else View.GONE
            btnNext.text = when {
                online != null -> "看联网答案"
                list.size > 1 -> "换一条"
                else -> "换一条"
            }
        }

        fun renderOnline(a: OnlineSearcher.Answer) {
            // Set here so the copy and next handlers act on the online answer after this render.
            showingOnline = true
            tvScore.text = if (a.fromCache) "联网 · 缓存" else "联网"
            tvScore.setTextColor(Color.parseColor(ONLINE_COLOR))
            tvScore.background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 10).toFloat()
                setColor(Color.parseColor(ONLINE_BG))
            }

            val meta = buildString {
                append(a.model)
                if (!a.fromCache) append("  ·  ${a.costMs}ms")
                // The total adds the local search time to the online cost, for example 300 + 1200
                // shows "1500ms 总计"; a cached answer leaves out its own time but still adds costMs
                // to the total.
                append("  ·  ${outcome.elapsedMs + a.costMs}ms 总计")
            }
            tvMeta.text = meta

            val stemShort = (outcome.ocrStem.ifBlank { outcome.ocrText }).trim()
            tvQuestion.text = stemShort.take(120)
            tvQuestion.visibility = if (stemShort.isBlank()) View.GONE else View.VISIBLE

            // Falls back to the full answer when no headline was extracted.
            tvAnswer.text = a.headline.ifBlank { a.full }
            tvAnswer.setTextColor(Color.parseColor(ONLINE_COLOR))

            tvAnalysis.text = a.analysis
            tvAnalysis.visibility = if (a.analysis.isBlank()) View.GONE else View.VISIBLE

            btnCopy.isEnabled = true
            btnCopy.text = "复制答案"

            // From the online view, next leads back to the top local candidate, and the button
            // label shows that candidate's score.
            val first = candidates.firstOrNull()
            btnNext.visibility = if (first != null) View.VISIBLE else View.GONE
            btnNext.text = if (first != null) "题库答案 ${(first.score * 100).toInt()}%" else "换一条"
        }

        fun render() {
            // showingOnline becomes true only when online is non-null, at its initial value,
            // inside renderOnline or in the next handler's online branch, so this branch draws.
            if (showingOnline) {
                online?.let { renderOnline(it) }
                return
            }
            renderLocal(candidates)
        }

        btnCopy.setOnClickListener {
            // Online mode copies the full answer; local mode copies the clipboard form of the
            // current candidate. With nothing to copy, the handler returns with no toast.
            val (text, label) = if (showingOnline) {
                val a = online ?: return@setOnClickListener
                a.full to "answer"
            } else {
                val h = candidates.getOrNull(idx) ?: return@setOnClickListener
                AnswerFormatter.toClipboard(h.question) to "answer"
            }
            val cm = ctx.getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
            Toast.makeText(ctx, "答案已复制", Toast.LENGTH_SHORT).show()
        }

        // The order of checks matters. From online, next goes to candidate 0. From local, next
        // goes online if an answer exists, so with an online answer the button alternates between
        // it and the first candidate. Otherwise it cycles with wraparound, for example idx 2 of 3
        // goes to 0.
        btnNext.setOnClickListener {
            if (showingOnline) {
                if (candidates.isNotEmpty()) {
                    showingOnline = false
                    idx = 0
                    render()
                }
                return@setOnClickListener
            }

            if (online != null) {
                showingOnline = true
                render()
                return@setOnClickListener
            }

            if (candidates.size > 1) {
                idx = (idx + 1) % candidates.size
                render()
            }
        }

        render()
        dialog.show()
    }

    /**
     * Converts dp to whole pixels by truncation; 10dp at density 2.75 gives 27.5, which becomes
     * 27.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Supplies the short answer line that renderLocal puts in tvAnswer.
     */
    fun format(q: Question): String = AnswerFormatter.headline(q)
}
