/*
 * Turns OCR text lines from a screenshot into a question stem, a normalized options text and a
 * padded stem bounding box. parse first drops edge lines, very short lines and noise lines. It
 * then finds option lines with extractOptions and groups them into clusters of consecutive line
 * indices. For each cluster with two or more letters, collectBlock walks upward to gather the stem
 * lines; if no cluster yields a stem, densestBlock picks the largest vertical block instead.
 * medianPitch supplies the line spacing that both gap tests scale from, and the object holds no
 * mutable state.
 */
package com.renvino.souti.ocr

/**
 * OCR 文本行「题干 vs 选项」分类器。
 *
 * 核心问题：题库 app 截图常带悬浮侧栏、"13:36"、搜题面板等，和题干、选项行混在一起。
 * 做法：
 *  1. **选项簇识别**：逐行抽取以字母（^[A-Ha-h][\.\、\．\)）\:：]）开头的选项，按行索引
 *     连续聚成 "选点簇"；含至少两个不同字母的簇，取其上方紧贴的连续非选项文字行作题干，
 *     有多个这样的簇时以最后一个为准。
 *  2. **显式 noise 过滤**：网速 "216 KB/s"、时间 "13:36"、进度 "1/6"、按钮文字等整行
 *     命中时一开始就过滤掉不进入匹配；截图顶部、底部边缘的行也一并剔除。
 *  3. **后备方案**：没有选项簇时按 Y 把行聚成连续块，取字数最多的一块。
 *
 * 返回 stem + optionsText + altStems（其它选项簇上方拼出的候选题干，与最终题干不同且
 * 不短于 4 字的都收进来）。
 */
object QuestionParser {

    /**
     * Result of parse; with the default coordinates top and bottom are both 0, so hasRect is
     * false.
     */
    data class Parsed(
        val stem: String,
        val optionsText: String,
        val altStems: List<String> = emptyList(),
        /** 题干区域在整张截图中的最小外框（image 像素坐标）；掩码用。0,0 表示未识别。 */
        val stemTop: Int = 0,
        val stemBottom: Int = 0,
        val stemLeft: Int = 0,
        val stemRight: Int = 0,
    ) {
        /**
         * Only a box with positive height counts as present.
         */
        val hasRect: Boolean get() = stemBottom > stemTop
    }

    /**
     * One option from a line, carrying that line's top and left so joinOptions can restore reading
     * order.
     */
    private data class Group(val letter: Char, val body: String, val top: Int, val left: Int)

    fun parse(lines: List<TextLine>, imgW: Int, imgH: Int): Parsed? {
        if (lines.isEmpty()) return null
        /**
         * Example: for imgH 2000, only lines with top between 110 and 1820 survive; a height of 0
         * or less disables the edge cut.
         */
        val topCut = if (imgH > 0) (imgH * 0.055).toInt() else 0
        val botCut = if (imgH > 0) imgH - (imgH * 0.09).toInt() else Int.MAX_VALUE
        val cleaned = lines
            .map { it.text.trim() to it }
            .filter { (t, l) -> t.length >= 2
                && (imgH <= 0 || (l.top in topCut..botCut))
                && !isNoise(t) }
            .map { it.second }
        if (cleaned.isEmpty()) return null

        // 收集所有选点：(行索引, 该行的选点列表)。
        val groups = mutableListOf<Pair<Int, List<Group>>>()
        /**
         * Indices refer to cleaned, so noise lines already removed do not break the adjacency of
         * option lines.
         */
        for ((i, ln) in cleaned.withIndex()) {
            val opts = extractOptions(ln.text)
            if (opts.isNotEmpty()) {
                groups += i to opts.map { (letter, body) -> Group(letter, body, ln.top, ln.left) }
            }
        }

        // 按行索引连续性聚类——同一题的选项行索引紧挨。
        // 左题库侧栏的 E．xxx 画在后面、索引会跳变，自动分开。
        val clusters = mutableListOf<MutableList<Pair<Int, List<Group>>>>()
        for (entry in groups) {
            val last = clusters.lastOrNull()
            // An entry joins the current cluster only if its line directly follows the cluster's
            // last line; indices 4, 5, 6, 9 give clusters [4, 5, 6] and [9].
            if (last != null && entry.first == last.last().first + 1) {
                last.add(entry)
            } else {
                clusters.add(mutableListOf(entry))
            }
        }

        var stemLinesPicked: List<TextLine> = emptyList()
        val altStems = mutableSetOf<String>()
        var opts = ""

        val pitch = medianPitch(cleaned)
        /**
         * Each qualifying cluster overwrites the earlier pick, so the last cluster with a stem
         * block wins. The others are left only in altStems.
         */
        for (cluster in clusters) {
            val letters = cluster.flatMap { it.second }.map { it.letter.uppercaseChar() }.toSet()
            // A cluster whose options all share one letter, such as two lines both starting with
            // "A.", is not treated as an option list.
            if (letters.size < 2) continue
            // 找这个簇第一条选之前、紧贴着的连续文字行——OCR 常把题干断成多帧，每帧一行，
            // 后面帧尾才接回真正的选点。扫到第一个断档停，避免右侧 pills / 面板标题混进来。
            val firstIdx = cluster.first().first
            val collected = collectBlock(cleaned, firstIdx, pitch)
            // A cluster with nothing collectable above it leaves the earlier stem and options
            // untouched.
            if (collected.isNotEmpty()) {
                stemLinesPicked = collected
                altStems.add(collected.joinToString("") { it.text.trim() })
                opts = joinOptions(cluster)
            }
        }

        // 后备：没找到可识别选点时，用最长连续块作题干。
        if (stemLinesPicked.isEmpty()) {
            // opts stays empty on this path, so the fallback result carries no options text.
            stemLinesPicked = densestBlock(cleaned)
        }

        // stem 直接按顺序拼接，不加任何分隔符。
        var stem = stemLinesPicked.joinToString("") { it.text.trim() }
        /**
         * Fewer than four characters counts as no question, even if options were found.
         */
        if (stem.length < 4) return null

        /**
         * altStems also contains the chosen stem itself, which is removed here.
         */
        val alts = altStems.filter { it != stem && it.length >= 4 }
        val base = Parsed(stem, opts, alts)
        if (stemLinesPicked.isEmpty()) return base

        // 计算题干连续块在 image 坐标系下的最小外框。
        // 1) 右边、下边优先用每条 TextLine 的 box；没有 box 时按字数 × 40、行高 48 估算。
        // 2) left/top 各减 margin 并 clamp 到 0；right 加 24 并 clamp 到图宽，bottom 加 8。
        val left0 = stemLinesPicked.minOf { it.left }.let { x -> (x - 12).coerceAtLeast(0) }
        /**
         * Without a box the width is estimated at 40 px per character; with imgW 0 or less no
         * clamp is applied.
         */
        val right0 = stemLinesPicked.maxOf { l -> l.box?.right ?: (l.left + l.text.length * 40) }
            .let { x -> if (imgW > 0) (x + 24).coerceAtMost(imgW) else x + 24 }
        val top0 = stemLinesPicked.minOf { it.top }.let { y -> (y - 8).coerceAtLeast(0) }
        /**
         * Only the top and left edges are clamped; the bottom may exceed the image height.
         */
        val bottom0 = stemLinesPicked.maxOf { l -> l.top + (l.box?.height() ?: 48) }
            .let { y -> y + 8 }

        return base.copy(stemTop = top0, stemBottom = bottom0, stemLeft = left0, stemRight = right0)
    }

    /**
     * 把选点簇里形如 `A.套接字本身`、`B.应用层`... 的行转成规范化展示文本。
     * 规则：
     *  1. 按 top 优先、left 次级升序（先从上到下，再同行从左到右）——OCR 顺序错时也能恢复阅读序。
     *  2. 字母修正：字母重复出现或不在 A–H 内时，按已输出的选项个数换成对应字母；换后仍重复则丢弃。
     */
    private fun joinOptions(cluster: List<Pair<Int, List<Group>>>): String {
        // Sorting by top, then left, turns a row "B. x  A. y" into A before B.
        val ordered = cluster.flatMap { it.second }
            .sortedWith(compareBy({ it.top }, { it.left }))
        val sb = StringBuilder()
        val seen = HashSet<Char>()
        var emitted = 0
        for (g in ordered) {
            var letter = g.letter
            // Example: letters A, B, A emit A, B, then the repeat becomes 'A' + 2 = C.
            if (letter in seen || letter !in 'A'..'H') {
                letter = ('A' + emitted)
            }
            // Example: A, C, A gives the third option 'A' + 2 = C, which is already taken, so it
            // is dropped.
            if (letter in seen) continue
            seen.add(letter); emitted++
            if (sb.isNotEmpty()) sb.append('\n')
            sb.append("$letter. ${g.body.trim()}")
        }
        return sb.toString()
    }

    /**
     * 向上把选点簇之前紧贴的连续文字行收集进来，最多 8 行。
     * 断档判定：已收两行及以上时，相邻两行 top 差 > 最下两行间距（至少 40）× 1.9 视为断档；
     * 只收了一行时，阈值为行距 × 1.6。遇到选项行或短纯字母行也停止。
     * 选点簇上方没有任何文字行则直接返回空。
     */
    private fun collectBlock(lines: List<TextLine>, anchorIdx: Int, pitch: Int): List<TextLine> {
        // Index 0 means the cluster starts at the first kept line, so nothing lies above it.
        if (anchorIdx <= 0) return emptyList()
        val block = mutableListOf<TextLine>()
        block.add(lines[anchorIdx - 1])
        var i = anchorIdx - 2
        while (i >= 0 && block.size < 8) {
            val lower = block.last()
            val upper = lines[i]
            val dTop = lower.top - upper.top
            val maxGap = if (block.size >= 2)
                (block[0].top - block[1].top).coerceAtLeast(40) * 19 / 10
            else pitch * 16 / 10
            val isAsciiShort = upper.text.trim().length <= 5 && RE_ASCII_SHORT.matches(upper.text.trim())
            val isOption = extractOptions(upper.text).isNotEmpty()
            // A gap of 0 or less means the earlier list entry is not above the current line, which
            // ends the block.
            if (dTop <= 0 || dTop > maxGap || isOption || isAsciiShort) break
            block.add(upper)
            i--
        }
        // Lines were gathered bottom-up, so reversing restores top-to-bottom reading order.
        block.reverse()
        return block
    }

    private fun densestBlock(lines: List<TextLine>): List<TextLine> {
        val pitch = medianPitch(lines)
        val blocks = mutableListOf<MutableList<TextLine>>()
        var cur = mutableListOf<TextLine>()
        var lastTop = Int.MIN_VALUE
        for (ln in lines) {
            // Example with pitch 50: a rise of more than 80 px, or any upward jump, closes the
            // current block.
            if (cur.isNotEmpty() && (ln.top - lastTop > pitch * 16 / 10 || ln.top < lastTop)) {
                blocks.add(cur); cur = mutableListOf()
            }
            cur.add(ln); lastTop = ln.top
        }
        if (cur.isNotEmpty()) blocks.add(cur)
        // cleaned is never empty here, so blocks has at least one entry; on a tie maxBy keeps the
        // earliest block.
        val best = blocks.maxBy { blockChars(it) }
        // 块内混入 "E．xxx" 这种选项行时剔除；剔光了就保留原块。
        return best.filter { extractOptions(it.text).isEmpty() }.ifEmpty { best }
    }

    private fun blockChars(b: List<TextLine>): Int = b.sumOf { it.text.length }

    /** 所有相邻 top 差的中位数，作为栅格行距估算。 */
    private fun medianPitch(lines: List<TextLine>): Int {
        // distinct keeps lines on the same row from adding zero gaps.
        val tops = lines.map { it.top }.distinct().sorted()
        if (tops.size < 2) return 48
        val gaps = (1 until tops.size).map { tops[it] - tops[it - 1] }.sorted()
        // Example: tops 100, 150, 200, 260 give gaps 50, 50, 60, and index 1 yields 50.
        return gaps[gaps.size / 2].coerceIn(12, 200)
    }

    /** 从一行文本里抠出 (letter, body) 列表；同一行有多个选点时逐一拆出。 */
    fun extractOptions(text: String): List<Pair<Char, String>> {
        val t = text.trim()
        // The head needs A–H with a marker and a non-blank body at the line start, so a bare "A."
        // returns nothing.
        val head = RE_OPT_HEAD.find(t) ?: return emptyList()
        val letter = head.groupValues[1].first().uppercaseChar()
        if (letter !in 'A'..'H') return emptyList()
        val out = mutableListOf<Pair<Char, String>>()
        val splits = RE_OPT_SPLIT.findAll(t).toList()
        // Example: "A．x B．y" gives two splits, each body running up to the next marker.
        if (splits.size >= 2) {
            // 同行多选，如 "A．林纲 B．赵坎 C．甘地"
            for ((i, m) in splits.withIndex()) {
                val L = m.groupValues[1].first().uppercaseChar()
                if (L !in 'A'..'H') continue
                val start = m.range.last + 1
                val end = splits.getOrNull(i + 1)?.range?.first ?: t.length
                val body = t.substring(start, end).trim(' ', '　', '，', ',')
                if (body.isNotEmpty()) out.add(L to body)
            }
        } else {
            // With at most one split, the head's second group is the whole body.
            val body = head.groupValues[2].trim()
            if (body.isNotEmpty()) out.add(letter to body)
        }
        return out
    }

    private val RE_OPT_HEAD = Regex("""^\s*([A-Ha-h])\s*[.、．)）:：]\s*(\S.*)${'$'}""")
    // A letter that ends a word ("tea.") is no option marker.
    private val RE_OPT_SPLIT = Regex("""(?<![A-Za-z])([A-Ha-h])\s*[.、．)）]\s*""")

    /** 整行命中的显式 noise 模式：剪一遍不让进入匹配。*/
    private val RE_NOISE = Regex("""^(\d+(\.\d+)?\s*(KB/s|MB/s|M/s|%|℃)?|\d{1,2}[:：]\d{2}(:\d{2})?|\d{4}[-/.]\d{1,2}[-/.]\d{1,2}|(第\s*\d+\s*题)|(共\s*\d+\s*题)|(\d+\s*/\s*\d+)|(单选题|多选题|判断题|不定项选择题)|(取消|提交|确定|下一题|上一题|返回|跳过|收藏|纠错|分享|举报|拍照|重拍|相册))$""")
    private val RE_SYMBOL_ONLY = Regex("""^[\d\s.::%℃°/\-+、,，。;；|\\*#@$%^&~=～·]+$""")
    private val RE_ASCII_SHORT = Regex("""^[A-Za-z\s]+$""")
    /**
     * Matches only at line start, with or without a prefix word and the middle character.
     */
    private val RE_ANSWER_SHOW = Regex("""^\s*(正确|参考|标准)?答(案)?\s*[:：]""")

    private fun isNoise(t: String): Boolean {
        val s = t.trim()
        if (RE_NOISE.matches(s)) return true
        if (RE_ANSWER_SHOW.containsMatchIn(s)) return true
        // Short symbol-only lines such as "1.5%" or "--" are dropped; longer ones are kept.
        if (s.length <= 12 && RE_SYMBOL_ONLY.matches(s)) return true
        // Short Latin-only lines such as "OK" count as noise, while longer English text passes
        // through.
        if (s.length <= 10 && RE_ASCII_SHORT.matches(s)) return true
        return false
    }
}
