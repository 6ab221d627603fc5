/*
 * Turns an imported file into draft questions in stages. load picks a reader by file extension and
 * returns a Sheet that holds either a table of cell strings or plain text. For a table,
 * guessColumns proposes a ColumnMap and buildFromRows turns each row into a Question; plain text
 * goes to buildFromText instead. Column guessing first matches keywords in the first row, then
 * fills any still-missing columns from per-column statistics gathered by analyzeColumns. Text
 * input is decoded by its byte-order mark, with a UTF-8 then GB18030 fallback, and CSV is read by
 * a small quote-aware scanner.
 */
package com.renvino.souti.imports

import android.content.Context
import android.net.Uri

import com.renvino.souti.data.Matcher
import com.renvino.souti.data.Question

import java.util.HashSet

/**
 * 导入管理：文件 -> Sheet（统一的二维表或纯文本） -> 用户确认列映射 -> Question 列表。
 *
 *  - 列映射启发式：先看首行关键字；再按内容特征（答案列短且常为字母、选项是一组连续列或
 *    带选项前缀的组合列、题干较长）推断，补齐表头没给出的列
 *  - .xls / .doc 老格式：给出明确提示而不是静默失败
 *  - 文本：自动识别 UTF-8 / UTF-16LE 的 BOM
 */
object ImportManager {

    // 表头关键字
    private val KW_STEM = listOf("题目", "题干", "题面", "试题", "问题", "考题", "question", "stem", "title")
    private val KW_ANS = listOf("答案", "正确答案", "参考答案", "标准答案", "answer", "key")
    private val KW_OPT = listOf("选项", "选择项", "option", "choice")
    private val KW_ANA = listOf("解析", "分析", "详解", "解答", "点评", "考点", "analysis")
    /**
     * Category is only ever taken from the header, because analyzeColumns always returns -1 for
     * it.
     */
    private val KW_CAT = listOf("分类", "类别", "章节", "知识点", "科目", "题型", "category", "type", "chapter")
    // 首行选项标题：A~H，可带 选项/option/choice 前缀
    private val RE_LETTER_HEADER =
        Regex("^(?:选项|option|choice)?\\s*([a-h])\\s*[.．、:：]?$")
    /**
     * Anchored at the start, so find yields group 1 as the option letter and group 2 as the rest;
     * for example "b）text" gives "b" and "text".
     */
    private val RE_OPT_PREFIX = Regex("^\\s*([A-Ha-h])\\s*[.．、)）:：]\\s*(.*)")
    /**
     * One or more letters A to H, optionally separated by spaces, commas, slashes or similar
     * joiners, such as "BD" or "a, c".
     */
    private val RE_LETTERS_ONLY = Regex("^[A-Ha-h](?:[\\s,，、/和]*[A-Ha-h])*$")
    /**
     * True/false style answers; isLetterAnswer counts them as letter-like, so a judgement answer
     * column can still be picked as the answer column.
     */
    private val RE_JUDGE =
        Regex("^(对|错|正确|错误|是|否|√|×|✓|✗|T|F|true|false)$", RegexOption.IGNORE_CASE)

    /**
     * When rows is empty, the content is either in plainText or loading failed, and in the failure
     * case note carries the message for the user.
     */
    data class Sheet(
        val kind: String,
        val rows: List<List<String>>,
        val plainText: String = "",
        val note: String = ""
    )

    /**
     * Each index is -1 when absent; options holds either several columns, one option each, or a
     * single column that holds all options.
     */
    data class ColumnMap(
        val stem: Int = -1,
        val answer: Int = -1,
        val options: List<Int> = emptyList(),
        val analysis: Int = -1,
        val category: Int = -1
    ) {
        // Only the stem is required, because buildFromRows reads any -1 column as an empty string.
        val valid get() = stem >= 0
        val hasOptions get() = options.isNotEmpty()
    }

    /**
     * Compares against the lowercased extension; .xlsx and .csv share one kind, so load checks the
     * extension again to tell them apart.
     */
    fun detectKind(name: String): String {
        val n = name.lowercase(java.util.Locale.ROOT)
        return when {
            n.endsWith(".xlsx") -> "Excel"
            n.endsWith(".csv") -> "Excel"
            n.endsWith(".docx") -> "Word"
            n.endsWith(".txt") || n.endsWith(".md") -> "文本"
            n.endsWith(".xls") -> "UNSUPPORTED_XLS"
            n.endsWith(".doc") -> "UNSUPPORTED_DOC"
            else -> ""
        }
    }

    /**
     * Every branch returns a Sheet, so unsupported or unopenable files come back as an empty Sheet
     * with a note rather than a thrown error.
     */
    fun load(ctx: Context, uri: Uri, name: String): Sheet {
        return when (detectKind(name)) {
            "文本" -> Sheet("文本", emptyList(), plainText = readText(ctx, uri))
            "Word" -> {
                // If openInputStream returns null, the elvis return leaves load at once with an
                // error Sheet.
                val content = ctx.contentResolver.openInputStream(uri)?.use { DocxParser.parse(it) }
                    ?: return Sheet("Word", emptyList(), note = "无法打开文件")
                if (content.tables.isNotEmpty()) {
                    // 取行数最多的那个表格
                    var bestRows: List<List<String>>? = null
                    var bestSize = -1
                    // Keeps the table with the most rows; the strict > means a tie keeps the
                    // earlier table.
                    for (t in content.tables) if (t.size > bestSize) { bestSize = t.size; bestRows = t }
                    val chosen = bestRows ?: emptyList()
                    // Word tables are padded so that every row has the same width.
                    Sheet("Word", normalizeTable(chosen), note = "")
                } else {
                    // With no tables, the paragraphs joined by newlines become plainText for the
                    // text splitter.
                    Sheet("Word", emptyList(), plainText = content.paragraphs.joinToString("\n"), note = "")
                }
            }
            "Excel" -> {
                if (name.lowercase(java.util.Locale.ROOT).endsWith(".csv")) {
                    val text = readText(ctx, uri)
                    // CSV rows are returned without padding, so rows can differ in length.
                    Sheet("Excel", parseCsv(text), note = "CSV")
                } else {
                    val rows = ctx.contentResolver.openInputStream(uri)?.use { XlsxParser.parse(it) }
                        ?: return Sheet("Excel", emptyList(), note = "无法打开文件")
                    Sheet("Excel", rows, note = "")
                }
            }
            "UNSUPPORTED_DOC" -> Sheet("Word", emptyList(),
                note = "旧版 .doc 不支持，请用 Word 另存为 .docx")
            "UNSUPPORTED_XLS" -> Sheet("Excel", emptyList(),
                note = "旧版 .xls 不支持，请用 Excel 另存为 .xlsx")
            else -> Sheet("", emptyList(), note = "不支持的文件类型")
        }
    }

    /** 自动猜测列；返回 (columnMap, hasHeader)。 */
    fun guessColumns(rows: List<List<String>>): Pair<ColumnMap, Boolean> {
        // Empty input gives an empty map and reports no header.
        if (rows.isEmpty()) return ColumnMap() to false
        // Lowercasing lets the English keywords match case-insensitively; substring matching means
        // a cell only has to contain a keyword.
        val head = rows[0].map { it.trim().lowercase(java.util.Locale.ROOT) }

        // ===== 1) 首行关键字识别 =====
        fun idxByKW(keywords: List<String>): Int =
            head.indexOfFirst { h -> keywords.any { k -> h == k || h.contains(k) } }

        val stem = idxByKW(KW_STEM)
        // The first row counts as a header only when a stem keyword is found; answer or option
        // keywords alone do not.
        val hasKw = stem >= 0
        // Example: the header 题目, A, B, C, D, 答案 gives stem 0, options [1,2,3,4] from the letter
        // headers, and answer 5.
        val byHeader = if (hasKw) {
            ColumnMap(stem, idxByKW(KW_ANS), optionColsFromHeader(head), idxByKW(KW_ANA), idxByKW(KW_CAT))
        } else {
            ColumnMap()
        }

        // ===== 2) 表头结果优先，缺的列用内容特征分析补齐 =====
        val merged = merge(byHeader, analyzeColumns(rows, skipFirst = hasKw))
        if (hasKw) return merged to true

        // 无表头且仍找不到题干 → 按列数兜底
        return (if (merged.stem < 0) defaultColumns(rows) else merged) to false
    }

    // ============ 内容特征分析器 ============
    private data class ColStat(
        val idx: Int,
        val fill: Double,        // 非空占比
        val avgLen: Double,      // 平均长度（字符）
        val letterOnly: Double,  // 像字母答案或判断答案的占比
        val prefixed: Double,    // 带选项前缀的占比
        val numeric: Double      // 能解析为数字的占比
    )

    /**
     * Builds statistics for each column, then chooses answer, options, stem and analysis in that
     * order, marking columns used so that later picks skip them.
     */
    private fun analyzeColumns(rows: List<List<String>>, skipFirst: Boolean): ColumnMap {
        val body = if (skipFirst) rows.drop(1) else rows
        /**
         * Returning an empty map leaves stem at -1, so a headerless table then falls back to
         * defaultColumns.
         */
        if (body.size < 3) return ColumnMap()  // 样本太少没法推断
        val nCols = body.maxOfOrNull { it.size } ?: 0
        if (nCols < 2) return ColumnMap(stem = 0)
        val stats = (0 until nCols).map { idx ->
            val cells = body.map { (it.getOrNull(idx) ?: "").trim() }
            val nonEmpty = cells.filter { it.isNotEmpty() }
            // Coercing the count to 1 keeps the ratios finite for an empty column, while fill
            // divides by body.size, which is at least 3 here.
            val nonEmptyCount = nonEmpty.size.coerceAtLeast(1)
            val fill = nonEmpty.size.toDouble() / body.size
            val avgLen = if (nonEmpty.isEmpty()) 0.0 else nonEmpty.sumOf { it.length }.toDouble() / nonEmpty.size
            val letterOnly = nonEmpty.count { isLetterAnswer(it) }.toDouble() / nonEmptyCount
            val prefixed = nonEmpty.count { RE_OPT_PREFIX.containsMatchIn(it) }.toDouble() / nonEmptyCount
            val numeric = nonEmpty.count { it.toDoubleOrNull() != null }.toDouble() / nonEmptyCount
            ColStat(idx, fill, avgLen, letterOnly, prefixed, numeric)
        }

        // answer：填充够 + 短 + 高字母率 + 不是数字，取平均长度最短者
        val asChar = stats.filter {
            // Example: a column of "A", "BD", "对" has fill 1.0, avgLen near 1.3 and letterOnly
            // 1.0, so it qualifies; a column of "1", "2", "3" fails on numeric.
            it.fill >= 0.55 && it.avgLen <= 12.0 && it.numeric < 0.4 && it.letterOnly >= 0.7
        }
        /**
         * minByOrNull returns the first column with the shortest average, so on a tie the leftmost
         * column wins.
         */
        val answerStat = asChar.minByOrNull { it.avgLen }
        var answer = answerStat?.idx ?: -1
        // 选项候选：方案一（答案列左侧的连续列组） -> 方案二（组合列或一组短列）
        var options = if (answer >= 0) optionGroup(stats, answer) else emptyList()
        if (options.isEmpty()) {
            options = combinedOptionColumn(stats)
        }

        // stem：优先选项组的左邻列；其次答案列左邻（够长时）；否则未用列里平均长度最大者
        val used = HashSet<Int>(options)
        if (answer >= 0) used.add(answer)
        var stem = -1
        /**
         * Taking the column left of the option group matches the usual stem, options, answer
         * layout.
         */
        if (options.isNotEmpty() && options.first() - 1 >= 0 && !used.contains(options.first() - 1)) {
            stem = options.first() - 1
        } else if (answer > 0 && stats[answer - 1].avgLen >= 6.0) {
            stem = answer - 1
        } else {
            stem = stats
                .filter { it.idx !in used && it.numeric < 0.85 && it.fill >= 0.3 }
                .maxByOrNull { it.avgLen }?.idx ?: -1
        }
        if (stem >= 0) used.add(stem)

        // analysis：剩余列里有足够长内容、平均长度最大者
        var analysis = stats
            .filter { it.idx !in used && it.fill >= 0.3 && it.avgLen >= 15.0 && it.numeric < 0.5 }
            .maxByOrNull { it.avgLen }?.idx ?: -1

        // 最后兜底：无 answer 且无选项列时，从题干以外适合的列（非纯数字、有一定长度、填充好）
        // 里认领答案；只有 1~3 个候选才认领，避免误吞备注列
        if (answer < 0 && options.isEmpty() && stem >= 0) {
            // Example: with stem, answer and notes columns whose averages are 20, 3 and 25, the
            // two non-stem columns are candidates, so the 3-character column becomes the answer
            // and the 25-character one the analysis if none was set.
            val candidates = stats.filter {
                it.idx != stem && it.numeric < 0.85 && it.fill >= 0.3 && it.avgLen >= 1.0
            }
            val single = if (candidates.size == 1) candidates.map { it.idx } else emptyList()
            if (single.isNotEmpty()) {
                answer = single.first()
            } else if (candidates.size in 2..3) {
                // 两列/三列：最短的当答案，最长的（若解析未定）当解析
                val sorted = candidates.sortedBy { it.avgLen }
                answer = sorted.first().idx
                if (analysis < 0 && sorted.last().idx != answer) analysis = sorted.last().idx
            }
        }

        return ColumnMap(stem, answer, options, analysis, -1)
    }

    /** 答案列左侧的连续列组：单列需带选项前缀，多列需长度可比。 */
    private fun optionGroup(stats: List<ColStat>, anchor: Int): List<Int> {
        val cand = ArrayList<Int>()
        var i = anchor - 1
        while (i >= 0 && cand.size < 6) {
            val s = stats.getOrNull(i) ?: break
            if (s.fill < 0.25 || s.numeric >= 0.85 || s.avgLen < 1.0) break
            // Inserting at the front keeps the indices in ascending order.
            cand.add(0, i)
            i--
        }
        if (cand.isEmpty()) return emptyList()
        // 从多到少剪枝，找最大的连续子区间：单列需带选项前缀，多列需长度可比
        for (start in 0 until cand.size) {
            val sub = cand.subList(start, cand.size)
            if (sub.size == 1 && stats[sub[0]].prefixed >= 0.5) return sub.toList()
            if (sub.size in 2..6) {
                val avgs = sub.map { stats[it].avgLen.coerceAtLeast(1.0) }
                val maxAvg = avgs.max()
                val minAvg = avgs.min()
                // A two-column group also needs averages of at most 30 so that two long text
                // columns are not read as options.
                if (maxAvg / minAvg <= 2.2 && (sub.size >= 3 || maxAvg <= 30.0)) return sub.toList()
            }
        }
        return emptyList()
    }

    /** 找带选项前缀且长度够的组合列；没有则找一组短而等长、右邻明显更长的分列。 */
    private fun combinedOptionColumn(stats: List<ColStat>): List<Int> {
        // A single combined column needs half of its cells prefixed; on a tie, maxByOrNull keeps
        // the first column.
        stats.filter { it.prefixed >= 0.5 && it.avgLen >= 3.0 }
            .maxByOrNull { it.prefixed }?.let { return listOf(it.idx) }
        // 几列短、等长、明显短于右邻列 —— 三~五个选项分列
        val maxStart = stats.size - 2
        // Scans starts from column 1 with widths 5 down to 3, so wider groups win. Example:
        // averages 30, 4, 5, 4, 60 give [1,2,3], since the ratio is 1.25 and the neighbour's 60 is
        // at least 5 × 1.8.
        for (start in 1 until maxStart) {
            for (len in 5 downTo 3) {
                val end = start + len - 1
                if (end >= stats.size) continue
                val sub = (start..end).toList()
                val avgs = sub.map { stats[it].avgLen.coerceAtLeast(1.0) }
                if (avgs.max() / avgs.min() > 2.0) continue
                val next = stats.getOrNull(end + 1) ?: continue
                if (next.fill < 0.3 || next.avgLen < avgs.max() * 1.8) continue
                return sub
            }
        }
        return emptyList()
    }

    /**
     * Takes each field from a when it is set, otherwise from b.
     */
    private fun merge(a: ColumnMap, b: ColumnMap) = ColumnMap(
        stem = if (a.stem >= 0) a.stem else b.stem,
        answer = if (a.answer >= 0) a.answer else b.answer,
        options = if (a.options.isNotEmpty()) a.options else b.options,
        analysis = if (a.analysis >= 0) a.analysis else b.analysis,
        category = if (a.category >= 0) a.category else b.category
    )

    /**
     * Keyword hits take priority over letter headers; head is already lowercased, which is why
     * RE_LETTER_HEADER only needs a-h.
     */
    private fun optionColsFromHeader(head: List<String>): List<Int> {
        // 表头含选项关键字的列
        val hits = head.indices.filter { i ->
            KW_OPT.any { k -> head[i].contains(k) }
        }
        if (hits.isNotEmpty()) return hits
        // 或单独的字母列标题 A~H
        return head.indices.filter { RE_LETTER_HEADER.matches(head[it]) }
    }

    /**
     * Example: with 4 or more columns, the map is stem 0, a single combined option column 1,
     * answer 2 and analysis 3, and any further columns are ignored.
     */
    private fun defaultColumns(rows: List<List<String>>): ColumnMap {
        val nCols = rows.maxOfOrNull { it.size } ?: 0
        if (nCols <= 1) return ColumnMap(stem = 0)
        if (nCols == 2) return ColumnMap(stem = 0, answer = 1)
        if (nCols == 3) return ColumnMap(stem = 0, answer = 2, options = listOf(1))
        return ColumnMap(stem = 0, answer = 2, options = listOf(1), analysis = 3)
    }

    /** 把映射后的二维表转成 Question 草稿列表（尚未入库）。 */
    fun buildFromRows(
        rows: List<List<String>>,
        map: ColumnMap,
        skipHeader: Boolean
    ): List<Question> {
        val list = mutableListOf<Question>()
        val start = if (skipHeader) 1 else 0
        for (i in start until rows.size) {
            val row = rows[i]
            val stem = cellAt(row, map.stem)
            // Skips rows whose stem is shorter than 4 characters, including every row when
            // map.stem is -1, since cellAt then returns "".
            if (stem.length < 4) continue
            // 退化情况：无答案/无选项/无解析，且行上只有 1 列 → 把该格当纯文本交给 TextSplitter 拆题
            if (!map.hasOptions && map.answer < 0 && map.analysis < 0 && row.size <= 1) {
                list += TextSplitter.split(stem)
                continue
            }
            val q = Question(
                question = stem,
                answer = normalizeAnswer(cellAt(row, map.answer)),
                options = buildOptions(row, map.options),
                analysis = cellAt(row, map.analysis),
                category = cellAt(row, map.category),
                norm = Matcher.normalize(stem)
            )
            list += q
        }
        return list
    }

    /** 安全读取一格，越界返回空串。 */
    private fun cellAt(row: List<String>, i: Int): String =
        if (i in row.indices) row[i].trim() else ""

    /** 把纯文本拆成草稿列表。 */
    fun buildFromText(text: String): List<Question> = TextSplitter.split(text)

    /**
     * Produces newline-joined lines of the form "X. text", or "" when no option columns are
     * mapped.
     */
    private fun buildOptions(row: List<String>, cols: List<Int>): String {
        if (cols.isEmpty()) return ""
        val out = mutableListOf<String>()
        var letter = 'A'
        // 1) 多列 → 每列一个选项
        if (cols.size > 1) {
            cols.forEach { c ->
                val cell = row.getOrNull(c)?.trim().orEmpty()
                if (cell.isEmpty()) { letter++; return@forEach }
                val m = RE_OPT_PREFIX.find(cell)
                if (m != null) {
                    val l = m.groupValues[1].uppercase()
                    val body = m.groupValues[2].trim()
                    // A cell with its own prefix keeps that letter, and one whose prefix has no
                    // text is dropped.
                    if (body.isNotEmpty()) out += "$l. $body"
                } else {
                    // Newlines inside a cell are flattened so that each option stays on one line.
                    out += "$letter. ${cell.replace("\n", " ").trim()}"
                }
                letter++
            }
        } else {
            // 2) 单列内一个选项格 → 按分隔符切分成多条
            val raw = row.getOrNull(cols[0])?.trim().orEmpty()
            if (raw.isNotEmpty()) out.addAll(splitOptionCell(raw))
        }
        return out.joinToString("\n")
    }

    /** 选项单元格里支持用 | 或换行分隔多个选项。 */
    private fun splitOptionCell(raw: String): List<String> {
        // Treats | and newlines alike as separators and drops \r and blank chunks.
        val chunks = raw.replace('|', '\n').replace("\r", "").split('\n')
            .map { it.trim() }.filter { it.isNotEmpty() }
        if (chunks.isEmpty()) return emptyList()
        // The counter advances only for chunks without their own prefix, so "foo|bar" becomes "A.
        // foo" and "B. bar".
        var letter = 'A'
        val out = chunks.map { c ->
            val m = RE_OPT_PREFIX.find(c)
            if (m != null) {
                val l = m.groupValues[1].uppercase()
                val body = m.groupValues[2].trim()
                if (body.isEmpty()) "$l." else "$l. $body"
            } else {
                val line = "$letter. $c"
                letter++
                line
            }
        }
        // Drops the bare "X." entries produced for prefixed chunks that have no text.
        return out.filter { it.length > 2 }
    }

    private fun normalizeAnswer(a: String): String {
        // Strips trailing punctuation first, so "B。" is then seen as a letter answer.
        var t = a.trim().trimEnd('.', '．', '。', ',', '，', '、', ';', '；')
        if (t.isEmpty()) return ""
        if (RE_LETTERS_ONLY.matches(t)) {
            // 全字母 -> 排序去重
            t = t.uppercase().filter { it in 'A'..'H' }.toSortedSet().joinToString("")
            return t
        }
        return t
    }

    private fun isLetterAnswer(s: String): Boolean =
        RE_LETTERS_ONLY.matches(s.trim()) || RE_JUDGE.matches(s.trim())

    private fun charset(name: String) = java.nio.charset.Charset.forName(name)

    /** 读整个 URI 文本内容，自动识别 BOM。 */
    private fun readText(ctx: Context, uri: Uri): String {
        // A stream that cannot be opened yields "" instead of an error.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return ""
        return decodeText(bytes)
    }

    private fun decodeUtf(bs: ByteArray, offset: Int = 0): String =
        String(bs.copyOfRange(offset, bs.size), Charsets.UTF_8)

    /** 无 BOM 时优先按 UTF-8；出现替换符时改用备用编码，备用编码无替换符才采用。 */
    fun decodeText(bytes: ByteArray): String {
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return decodeUtf(bytes, 3)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        }
        val utf8 = decodeUtf(bytes)
        if ('\uFFFD' in utf8) {
            val fallback = String(bytes, charset("GB18030"))
            // The fallback is accepted only if it decodes without any replacement character;
            // otherwise the UTF-8 result is kept.
            if (fallback.count { it == '\uFFFD' } == 0) return fallback
        }
        return utf8
    }

    /** 把各行用空串补齐到最大列数。 */
    internal fun normalizeTable(table: List<List<String>>): List<List<String>> {
        val width = table.maxOfOrNull { it.size } ?: 0
        return table.map { row ->
            row + List((width - row.size).coerceAtLeast(0)) { "" }
        }
    }

    // ----- 最简 CSV 解析（处理引号、逗号、换行） -----
    /** 简易 CSV 解析：支持双引号包裹、双引号转义、引号内的逗号和换行；全空白的行丢弃。 */
    internal fun parseCsv(text: String): List<List<String>> {
        val out = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Checked before the toggle branch, so a doubled quote inside quotes adds one literal
            // quote and skips its partner.
            if (quoted && c == '"' && i + 1 < text.length && text[i + 1] == '"') {
                cell.append('"'); i++
            } else if (c == '"') {
                // Any other quote flips the state, even in the middle of a cell, and is not kept
                // in the text.
                quoted = !quoted
            } else if (c == ',' && !quoted) {
                row += cell.toString(); cell.setLength(0)
            } else if (c == '\n' && !quoted) {
                row += cell.toString(); cell.setLength(0)
                out += row.toList(); row.clear()
            } else if (c != '\r') {
                cell.append(c)
            }
            i++
        }
        // Flushes a final row that has no trailing newline; after a trailing newline, cell and row
        // are both empty, so nothing extra is added.
        if (cell.isNotEmpty() || row.isNotEmpty()) {
            row += cell.toString(); out += row.toList()
        }
        // Drops rows whose cells are all blank, such as empty lines between records.
        return out.filter { r -> r.any { it.isNotBlank() } }
    }
}
