/*
 * Turns a question's stored answer and its newline-separated options text into display and
 * clipboard strings. optionMap parses the options into an ordered letter-to-text map, and letters
 * reduces a letters-only answer to sorted, de-duplicated uppercase letters. headline, detail and
 * toClipboard each combine the two results. headline and toClipboard fall back to the raw answer
 * text when no answer letter matches an option. The object keeps no state between calls, so the
 * methods can be called in any order.
 */
package com.renvino.souti.util

import com.renvino.souti.data.Question

/**
 * 将题库里 "A / B / C / D" 这种纯字母答案，结合本题选项转换为人能读懂的形式：
 *   A. 5的平方根
 *   B. √5
 */
object AnswerFormatter {
    /** 匹配 "A . xxx" / "A、xxx" / "A：xxx" / "A) xxx" 等标准开头 */
    private val RE_PREFIX = Regex("""^([A-Ha-h])\s*[.．、)）:：]\s*(.*)$""")

    /** 全是选项字母（连写或用逗号/空格等分隔），如 "A" / "AC" / "A, C" / "A 和 D"。至少 1 个。 */
    private val RE_LETTERS = Regex("""^[A-Ha-h](?:[\s,，、/和]*[A-Ha-h])*$""")

    /**
     * 从 options 文本里提取 { 字母 -> 内容 }。
     *  - 形如 "A. xxx" / "A、xxx" 直接按字母建索引；
     *  - 否则按出现顺序分配 A/B/C/D...（粗处理）。
     */
    fun optionMap(options: String): LinkedHashMap<Char, String> {
        val map = LinkedHashMap<Char, String>()
        val lines = options.split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A line without a prefix takes its letter from its index among the non-empty lines, so an
        // unprefixed third line becomes C. A later line with the same letter overwrites the
        // content but keeps the first position in the map.
        lines.forEachIndexed { idx, line ->
            val m = RE_PREFIX.find(line)
            if (m != null) {
                // Lowercase prefixes are uppercased, so "b) x" is stored under B and matches the
                // uppercase output of letters.
                val letter = m.groupValues[1].uppercase()[0]
                val content = m.groupValues[2].trim()
                map[letter] = content
            } else {
                val letter = ('A' + idx)
                map[letter] = line
            }
        }
        return map
    }

    /** 纯字母答案去重 + 排序，如 "B, A" / "a c" / "C, B, C" → "AB" / "AC" / "BC"；不是纯字母答案时返回空串 */
    fun letters(answer: String): String {
        val t = answer.trim()
        // The separators allowed between letters are limited to whitespace, commas, 、, / and 和. So
        // "A 和 D" passes, but "A and D" fails on the n and returns an empty string.
        if (t.isEmpty() || !RE_LETTERS.matches(t)) return ""
        val up = t.uppercase()
        // The filter drops the separators, and toSortedSet removes repeats and orders the rest.
        // For example, "C, B, C" gives {B, C} and then "BC".
        return up.filter { it in 'A'..'H' }.toSortedSet().joinToString("")
    }

    /**
     * 顶部一行大字：
     *  - 纯字母答案且能映射到选项内容 → 每行 "A. 内容"（可能多行）
     *  - 其他情况（含题库已是文本答案）→ 原样返回
     */
    fun headline(q: Question): String {
        val raw = q.answer.trim()
        val map = optionMap(q.options)
        val letters = letters(raw)
        // Answer letters with no matching option are skipped. For an answer of "E" with options A
        // to D, no parts are built and the raw answer is returned instead.
        if (letters.isNotEmpty() && map.isNotEmpty()) {
            val parts = ArrayList<String>()
            for (l in letters) {
                val content = map[l] ?: continue
                parts.add("$l. $content")
            }
            if (parts.isNotEmpty()) return parts.joinToString("\n")
        }
        return if (raw.isEmpty()) "（这道题没有答案字段）" else raw
    }

    /**
     * 详情下方更大的说明：保留选项全文 + 解析，并把正确项打 "✔" 标记，方便对照。
     */
    fun detail(q: Question): String {
        val sb = StringBuilder()
        val map = optionMap(q.options)
        if (map.isNotEmpty()) {
            val ansLetters = letters(q.answer)
            for ((l, content) in map) {
                sb.append(l).append(". ").append(content)
                // A text answer gives an empty letter string, so no option gets the check mark.
                if (ansLetters.contains(l)) sb.append("   ✔")
                sb.append('\n')
            }
        }
        if (q.analysis.isNotBlank()) {
            // The blank separator line is added only when option lines were written before the
            // analysis.
            if (sb.isNotEmpty()) {
                if (!sb.endsWith("\n")) sb.append('\n')
                sb.append('\n')
            }
            sb.append(q.analysis.trim())
        }
        // The final trim removes the trailing newline left by the last option when there is no
        // analysis.
        return sb.toString().trim()
    }

    /**
     * 复制到剪贴板的格式：
     * 同时包含原答案和全部选项内容，正确项打 "✔" 标记。
     */
    fun toClipboard(q: Question): String {
        val raw = q.answer.trim()
        val map = optionMap(q.options)
        val letters = letters(raw)
        // Without both answer letters and options, the clipboard text is the same as the headline.
        if (letters.isEmpty() || map.isEmpty()) return headline(q)
        // The output starts with the raw answer, such as "B, A", and then lists every option, not
        // only the correct ones.
        val sb = StringBuilder(raw)
        for ((l, content) in map) {
            sb.append('\n').append(l).append(". ").append(content)
            if (letters.contains(l)) sb.append(" ✔")
        }
        return sb.toString().trim()
    }

    fun hasOptions(q: Question): Boolean = optionMap(q.options).isNotEmpty()
}
