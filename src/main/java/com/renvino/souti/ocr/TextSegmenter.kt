package com.renvino.souti.ocr

import com.renvino.souti.data.Matcher

/**
 * 题块分割：从 OCR 行列表里挑出"最像一道题题干"的候选 search key。
 *
 * 朴素策略：
 *   1. 各行 trim，去掉空行、纯 UI 噪声行和长度 < 2 的行。
 *   2. 题干起始：第一个非选项行（"A." "B." 开头）、非答案行（"正确答案" "答案：" 开头）且 ≥ 6 字的行，找不到则从第 0 行起。
 *   3. 从起始行连续拼接，遇到选项 / 答案行或总长将超 220 时停止，拼入含 "（ ）" "( )" "____" 的行后也停止。
 *   4. Matcher.stripNumberPrefix 去掉开头的题号。
 *   5. 候选：
 *      a. 去题号后的题干（≥ 4 字）
 *      b. 多于一行时，全部行拼接
 *      c. 最长一行（≥ 8 字）
 *      去重保序，长度 ≥ 4 才保留。
 */
object TextSegmenter {

    private val RE_OPTION = Regex("^\\s*[A-Ha-h]\\s*[.、．)）:：]")
    private val RE_ANSWER_SHOW = Regex("^\\s*(正确答案|答案|参考答案)\\s*[:：]")
    /**
     * Used with matches(), so only a whole line of noise is dropped; "第3题" alone goes, "第3题 下列…"
     * stays.
     */
    private val RE_UI_NOISE = Regex("^(\\d+(\\.\\d+)?\\s*(KB/s|MB/s|M/s|%|℃)?|(\\d{1,2}[:：]\\d{2})|(第\\s*\\d+\\s*题)|(共\\s*\\d+\\s*题)|(\\d+\\s*/\\s*\\d+)|(取消|提交|确定|下一题|上一题|返回|跳过|收藏|纠错|分享|举报))$")

    /**
     * 返回有顺序的去重 search keys。
     */
    fun segment(lines: List<TextLine>): List<String> {
        if (lines.isEmpty()) return emptyList()

        val cleanLines = lines.map { it.text.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { RE_UI_NOISE.matches(it) }
            .filter { it.length >= 2 }
        if (cleanLines.isEmpty()) return emptyList()

        // 找题干起始：第一个非选项 / 非"答案" 且 长度 ≥ 6 的行
        val startIdx = cleanLines.indexOfFirst { line ->
            !RE_OPTION.containsMatchIn(line) &&
                !RE_ANSWER_SHOW.containsMatchIn(line) &&
                line.length >= 6
        }.takeIf { it >= 0 } ?: 0

        // 从题干起始取连续行，到选项 / 答案行之前，或到含 "（ ）"/"( )"/"____" 的行为止
        val stemRaw = StringBuilder()
        var i = startIdx
        while (i < cleanLines.size) {
            val line = cleanLines[i]
            if (RE_OPTION.containsMatchIn(line) || RE_ANSWER_SHOW.containsMatchIn(line)) break
            // The cap is checked before appending, so a first stem line over 220 chars leaves the
            // stem empty and only the joined and longest-line keys remain.
            if (stemRaw.length + line.length > 220) break // 防爆
            stemRaw.append(line)
            // 看到 "（ ）" 或 "____" 后通常已是 stem 完整
            if (line.contains("（ ）") || line.contains("( )") || line.contains("____")) break
            i++
        }

        val raw = stemRaw.toString()
        val stripped = Matcher.stripNumberPrefix(raw)

        // 候选，去重保序
        val keys = LinkedHashSet<String>()
        if (stripped.length >= 4) keys.add(stripped)
        // 多行合并
        if (cleanLines.size > 1) keys.add(cleanLines.joinToString(""))
        // 最长一行
        cleanLines.maxByOrNull { it.length }?.let { if (it.length >= 8) keys.add(it) }

        return keys.toList().filter { it.length >= 4 }
    }
}
