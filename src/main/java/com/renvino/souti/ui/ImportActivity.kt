/*
 * Lets the user pick a file, reads it off the main thread through ImportManager, and then shows
 * one of two screens: a column-mapping screen for tabular data, or an auto-split preview for plain
 * text. For tables, roles holds one role code per column. guessColumns fills it first, taps on the
 * column headers change it through pickRole, and every change redraws the headers and the parse
 * preview. currentMap turns roles back into the ColumnMap that both the preview and the import
 * use. doImport builds the questions, creates a bank, inserts the questions whose normalized stem
 * has at least 4 characters, makes that bank active and closes the screen.
 */
package com.renvino.souti.ui

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renvino.souti.data.Db
import com.renvino.souti.data.Matcher
import com.renvino.souti.data.Question
import com.renvino.souti.databinding.ActivityImportBinding
import com.renvino.souti.imports.ImportManager
import com.renvino.souti.util.AnswerFormatter
import com.renvino.souti.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 导入题库文件。
 *
 * 表格 → 显示列 → 用户点列头指认（题干 / 答案 / 选项 / 解析 / 分类）→ 导入。
 * 非表格 → 按题号 / 答案 / 解析自动切题。
 */
class ImportActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any view is touched.
     */
    private lateinit var b: ActivityImportBinding
    /**
     * Stays null until loading finishes, so autoMap, updatePreview and doImport return early while
     * it is null.
     */
    private var sheet: ImportManager.Sheet? = null
    /**
     * Runs on the main thread; file reading and database work move to Dispatchers.IO through
     * withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Set by queryName before the load starts; render cuts off the extension to suggest a bank
     * name.
     */
    var fileName = ""
    /**
     * Holds one ROLE_* code per column, sized to the widest row. The codes index ROLE_NAMES and
     * ROLE_COLORS, so they must stay within 0..5.
     */
    private var roles = IntArray(0)
    /**
     * Says whether the first row is a header. It changes what buildFromRows reads, the estimated
     * total and how many sample rows are drawn.
     */
    private var skipHeader = true
    /**
     * Replaced in onCreate by 140 dp in pixels; for example, at density 2.0 it becomes 280.
     */
    private var colWidth = 150

    /**
     * A null uri means the picker was dismissed, so the activity closes because there is nothing
     * to import.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) { finish(); return@registerForActivityResult }
        loadFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityImportBinding.inflate(layoutInflater)
        setContentView(b.root)
        colWidth = (140 * resources.displayMetrics.density).toInt()
        b.btnCancel.setOnClickListener { finish() }
        b.btnDoImport.setOnClickListener { doImport() }
        b.btnAutoMap.setOnClickListener { autoMap() }
        // Accepts any MIME type; ImportManager decides how to read the file.
        picker.launch(arrayOf("*/*"))
    }

    override fun onDestroy() {
        // Drops a load still running with the screen; an import's database work still finishes.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Falls back to the last path segment, then to "未命名", when the query returns no cursor,
     * returns no row, or throws.
     */
    private fun queryName(uri: Uri): String {
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "未命名"
        } catch (e: Exception) { uri.lastPathSegment ?: "未命名" }
    }

    private fun loadFile(uri: Uri) {
        fileName = queryName(uri)
        b.tvFileInfo.text = "正在读取 $fileName …"
        scope.launch {
            // Catching Throwable turns any read failure into an empty Sheet that carries the
            // message in note, so render takes its empty-content branch instead of the app
            // crashing.
            val s = withContext(Dispatchers.IO) {
                try { ImportManager.load(this@ImportActivity, uri, fileName) }
                catch (e: Throwable) {
                    ImportManager.Sheet("未知", emptyList(), note = "读取失败：${e.message}")
                }
            }
            sheet = s
            render(s)
        }
    }

    private fun render(s: ImportManager.Sheet) {
        val nameDefault = fileName.substringBeforeLast('.')
        // When there are no rows and no text, the import button is disabled and the method returns
        // before a bank name is filled in.
        if (s.rows.isEmpty() && s.plainText.isBlank()) {
            b.tvFileInfo.text = "文件：$fileName\n${s.note.ifBlank { "没读到内容" }}"
            b.columnSection.visibility = View.GONE
            b.tvTextMode.visibility = View.VISIBLE
            b.tvTextMode.text = "这个文件没解析出内容。\n如果是 .xls / .doc 老格式，请先用 Office 另存为 .xlsx / .docx。"
            b.btnDoImport.isEnabled = false; b.btnDoImport.alpha = 0.4f
            return
        }
        // Cuts off the last extension and keeps at most 40 characters; for example,
        // "math.final.xlsx" becomes "math.final".
        b.etBankName.setText(nameDefault.take(40))

        // —— 表格 vs 纯文本 ——
        val typeLine: String
        if (s.rows.isNotEmpty()) {
            // Rows can have different lengths, so the column count is taken from the widest row.
            typeLine = "文件：$fileName\n类型：${s.kind}（${s.note}）\n读到 ${s.rows.size} 行 × ${s.rows.maxOf { it.size }} 列"
        } else {
            val preview = ImportManager.buildFromText(s.plainText)
            typeLine = "文件：$fileName\n类型：${s.kind}（${s.note}）\n纯文本，预计切出 ${preview.size} 道题\n下面按题号 / 答案 / 解析自动识别"
        }
        b.tvFileInfo.text = typeLine

        if (s.rows.isNotEmpty()) {
            b.columnSection.visibility = View.VISIBLE
            b.tvTextMode.visibility = View.GONE
            val (g, head) = ImportManager.guessColumns(s.rows)
            // The first row is skipped only when guessColumns reports a header and the row also
            // contains one of the keywords.
            skipHeader = head && looksLikeHeader(s.rows)
            // Every column starts as ROLE_SKIP (0) before the guess is applied.
            roles = IntArray(s.rows.maxOf { it.size })
            applyMap(g)
            // 默认题干列 0（如果没被指派）
            if (!roles.contains(ROLE_STEM)) roles[0] = ROLE_STEM
            renderTable(s.rows, roles.size)
            updatePreview()
        } else {
            b.columnSection.visibility = View.GONE
            b.tvTextMode.visibility = View.VISIBLE
            val preview = ImportManager.buildFromText(s.plainText)
            b.tvTextMode.text = buildString {
                append("切题预览（共 ${preview.size} 道）\n\n")
                preview.take(3).forEachIndexed { i, q ->
                    append("${i + 1}. ${q.question.take(60)}")
                    if (q.answer.isNotBlank()) append("\n   答案：${q.answer.take(30)}")
                    append("\n\n")
                }
                if (preview.isEmpty()) append("没切出题目 —— 这个文件可能不是题库格式。")
            }
            b.btnDoImport.isEnabled = preview.isNotEmpty()
            b.btnDoImport.alpha = if (preview.isNotEmpty()) 1f else 0.4f
        }
    }

    /**
     * Guessed indexes outside the column range, such as -1, are ignored. When two guessed fields
     * share a column, the later one wins, in the order stem, answer, options, analysis, category.
     */
    private fun applyMap(g: ImportManager.ColumnMap) {
        val n = roles.size
        g.stem.takeIf { it in 0 until n }?.let { roles[it] = ROLE_STEM }
        g.answer.takeIf { it in 0 until n }?.let { roles[it] = ROLE_ANSWER }
        g.options.filter { it in 0 until n }.forEach { roles[it] = ROLE_OPTION }
        g.analysis.takeIf { it in 0 until n }?.let { roles[it] = ROLE_ANALYSIS }
        g.category.takeIf { it in 0 until n }?.let { roles[it] = ROLE_CATEGORY }
    }

    /** btnAutoMap：重新识别各列的用途。 */
    private fun autoMap() {
        val s = sheet ?: return
        if (s.rows.isEmpty()) return
        val (g, head) = ImportManager.guessColumns(s.rows)
        skipHeader = head && looksLikeHeader(s.rows)
        // Resets every column, keeping the count, so any roles the user picked by hand are
        // dropped.
        roles = IntArray(roles.size)
        applyMap(g)
        if (!roles.contains(ROLE_STEM)) roles[0] = ROLE_STEM
        updateHeaders()
        updatePreview()
        // The toast describes the raw guess, not the column-0 fallback, and leaves out the
        // category column.
        toast("已重新识别列：${describeMap(g)}")
    }

    private fun describeMap(g: ImportManager.ColumnMap): String {
        val parts = mutableListOf<String>()
        // Turns a column index into a letter: 0 gives A and 2 gives C.
        if (g.stem >= 0) parts += "题干=${(g.stem + 'A'.code).toChar()}"
        if (g.options.isNotEmpty()) parts += "选项=${g.options.joinToString("/") { ((it + 'A'.code).toChar()).toString() }}"
        if (g.answer >= 0) parts += "答案=${(g.answer + 'A'.code).toChar()}"
        if (g.analysis >= 0) parts += "解析=${(g.analysis + 'A'.code).toChar()}"
        return if (parts.isEmpty()) "没认出" else parts.joinToString("，")
    }

    private fun currentMap(): ImportManager.ColumnMap {
        // indexOf returns the first column with that role, or -1 if there is none; only options
        // can span several columns.
        val stem = roles.indexOf(ROLE_STEM)
        val answer = roles.indexOf(ROLE_ANSWER)
        val options = roles.indices.filter { roles[it] == ROLE_OPTION }
        val analysis = roles.indexOf(ROLE_ANALYSIS)
        val category = roles.indexOf(ROLE_CATEGORY)
        return ImportManager.ColumnMap(stem, answer, options, analysis, category)
    }

    private fun updatePreview() {
        val s = sheet ?: return
        if (s.rows.isEmpty()) return
        val map = currentMap()
        if (!map.valid) {
            b.tvParsePreview.text = "还没指定「题干」列"
            return
        }
        // The full build runs even though only two questions are shown.
        val all = ImportManager.buildFromRows(s.rows, map, skipHeader)
        val sample = all.take(2)
        // The total counts rows, not built questions: 101 rows with a header gives 100.
        val total = (s.rows.size - if (skipHeader) 1 else 0).coerceAtLeast(0)
        if (sample.isEmpty()) {
            b.tvParsePreview.text = "按当前列对应关系没解析出题目，检查一下题干列。"
            return
        }
        val sb = StringBuilder().append("预计 $total 道题，下面是前 ${sample.size} 道：")
        sample.forEachIndexed { i, q ->
            sb.append("\n\n").append(i + 1).append(". ").append(q.question.take(60))
            sb.append("\n答案：").append(AnswerFormatter.headline(q))
            val opts = AnswerFormatter.optionMap(q.options)
            if (opts.isNotEmpty()) {
                val ansSet = AnswerFormatter.letters(q.answer)
                opts.forEach { (letter, body) ->
                    sb.append("\n").append(letter).append(". ").append(body.take(24))
                    // Marks the options whose letters appear in the parsed answer.
                    if (letter in ansSet) sb.append(" ✔")
                }
            }
        }
        if (map.options.isEmpty()) {
            sb.append("\n\n⚠ 没有指定「选项」列，选择题只会显示答案字母。")
        }
        b.tvParsePreview.text = sb.toString()
    }

    /**
     * The first row's cells are joined and checked for keywords: the Chinese ones
     * case-sensitively, "question" and "answer" in any case.
     */
    private fun looksLikeHeader(rows: List<List<String>>): Boolean {
        if (rows.isEmpty()) return false
        val row0 = rows[0].joinToString("")
        return row0.contains("题目") || row0.contains("题干") || row0.contains("答案")
            || row0.contains("question", true) || row0.contains("answer", true)
    }

    private fun renderTable(rows: List<List<String>>, cols: Int) {
        b.headerRow.removeAllViews(); b.previewTable.removeAllViews()
        for (c in 0 until cols) {
            val tv = TextView(this).apply {
                width = colWidth; gravity = Gravity.CENTER; setPadding(4, dp(10), 4, dp(10))
                textSize = 11f; setBackgroundColor(0xFFF2F4FA.toInt())
                setOnClickListener { pickRole(c) }
            }
            b.headerRow.addView(tv)
        }
        // Shows five data rows, plus the header row when it is skipped.
        val sample = rows.take(if (skipHeader) 6 else 5)
        sample.forEach { r ->
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (c in 0 until cols) {
                val tv = TextView(this).apply {
                    width = colWidth; setPadding(dp(8), dp(8), dp(8), dp(8))
                    textSize = 11f; maxLines = 3; setTextColor(0xFF3A4050.toInt())
                    text = r.getOrNull(c)?.take(60) ?: ""
                    // indexOf finds the first equal row, so duplicate rows share the same stripe
                    // colour.
                    setBackgroundColor(if (sample.indexOf(r) % 2 == 0) 0xFFFFFFFF.toInt() else 0xFFFAFBFE.toInt())
                }
                line.addView(tv)
            }
            b.previewTable.addView(line)
            b.previewTable.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
                setBackgroundColor(0xFFE9EBF2.toInt())
            })
        }
        // Header text and colours come from roles, drawn after the header views exist.
        updateHeaders()
    }

    /** 头部文字按当前 role 重画 */
    private fun updateHeaders() {
        val n = b.headerRow.childCount
        for (i in 0 until n) {
            val tv = b.headerRow.getChildAt(i) as TextView
            // A header beyond the roles array is drawn as ignored.
            val r = roles.getOrElse(i) { ROLE_SKIP }
            tv.text = "${(i + 'A'.code).toChar()} 列\n${ROLE_NAMES[r]}"
            tv.setTextColor(ROLE_COLORS[r])
            tv.setTypeface(null, if (r == ROLE_SKIP) Typeface.NORMAL else Typeface.BOLD)
        }
    }

    private fun pickRole(col: Int) {
        // Preselects the column's current role in the dialog.
        val current = roles.getOrElse(col) { ROLE_SKIP }
        AlertDialog.Builder(this)
            .setTitle("${(col + 'A'.code).toChar()} 列用来做什么")
            .setSingleChoiceItems(ROLE_NAMES, current) { d, which ->
                // 除「忽略」和「选项」外，同一用途只能指给一列
                if (which != ROLE_SKIP && which != ROLE_OPTION) {
                    // Frees the earlier holder of the role: giving C the answer role while B has
                    // it resets B to ignored.
                    for (i in roles.indices) if (roles[i] == which) roles[i] = ROLE_SKIP
                }
                // After the change, the headers and preview are redrawn so they match roles.
                roles[col] = which; d.dismiss(); updateHeaders(); updatePreview()
            }.show()
    }

    private fun doImport() {
        val s = sheet ?: return
        // A blank name stops the import before anything is built.
        val name = b.etBankName.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) { toast("给题库起个名字"); return }
        val qs: List<Question> = if (s.rows.isNotEmpty()) {
            val map = currentMap()
            if (!map.valid) { toast("至少给一列指定「题干」"); return }
            ImportManager.buildFromRows(s.rows, map, skipHeader)
        } else {
            ImportManager.buildFromText(s.plainText)
        }
        // The same 4-character floor as the filter below, so no empty bank is made.
        if (qs.none { Matcher.normalize(it.question).length >= 4 }) { toast("没解析出题目，检查一下列的对应关系"); return }
        // Disabling the button keeps a second tap from creating a second bank.
        b.btnDoImport.isEnabled = false; b.btnDoImport.text = "导入中…"
        scope.launch {
            val total = withContext(Dispatchers.IO) {
                val db = Db.get(this@ImportActivity)
                // The bank is created first so the insert can reference its id.
                val bid = db.createBank(name)
                // 过滤掉 normalize 后太短的题（<4 字）
                val cleaned = qs.filter { Matcher.normalize(it.question).length >= 4 }
                db.insertQuestions(bid, cleaned)
                // The new bank becomes the active one before the screen closes.
                Prefs.setActiveBank(this@ImportActivity, bid)
                db.totalQuestions()
            }
            // Toasts the count returned by db.totalQuestions after the insert, then closes the
            // screen.
            toast("导入完成，共 $total 道题"); finish()
        }
    }

    /**
     * Converts dp to whole pixels, truncating; for example, 10 dp at density 2.75 gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    companion object {
        // The role codes also serve as positions in ROLE_NAMES, ROLE_COLORS and the choice dialog,
        // so all three must stay in this order.
        private const val ROLE_SKIP = 0
        private const val ROLE_STEM = 1
        private const val ROLE_ANSWER = 2
        private const val ROLE_OPTION = 3
        private const val ROLE_ANALYSIS = 4
        private const val ROLE_CATEGORY = 5

        private val ROLE_NAMES = arrayOf("忽略", "题干", "答案", "选项", "解析", "分类")
        private val ROLE_COLORS = intArrayOf(
            0xFF9AA1B1.toInt(), 0xFF4C6FFF.toInt(), 0xFF16A34A.toInt(),
            0xFF7C3AED.toInt(), 0xFF0EA5E9.toInt(), 0xFFB45309.toInt(),
        )
    }
}
