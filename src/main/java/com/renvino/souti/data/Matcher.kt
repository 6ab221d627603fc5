/*
 * Normalizes question text, cuts it into the substring probes that Db.match sends to SQL LIKE, and
 * scores how alike two normalized strings are. probes and shortProbes both run stripNumberPrefix
 * and normalize first, so the probes share the form of stored norm strings. score mixes bigram
 * Dice, length difference, capped Levenshtein distance and the longest common run, and it settles
 * containment cases before the costlier distance work.
 */
package com.renvino.souti.data

import kotlin.math.abs

object Matcher {

    /**
     * Characters that normalize drops; % and _ are among them, so normalized text carries no SQL
     * LIKE wildcards.
     */
    private const val PUNCT = "，。、；：？！“”‘’（）《》【】\u3008\u3009…—～·,.;:?!\"'()<>[]{}_-~`|/\\*#@\$%^&+=\u3000 \t\r\n"

    fun normalize(src: String): String {
        val sb = StringBuilder(src.length)
        for (ch0 in src) {
            var ch = ch0
            // full-width ASCII to half-width
            if (ch in '\uff01'..'\uff5e') ch = (ch.code - 0xFEE0).toChar()
            if (ch == '\u3000') ch = ' '
            if (ch.isWhitespace() || PUNCT.indexOf(ch) >= 0) continue
            sb.append(ch.lowercaseChar())
        }
        return sb.toString()
    }

    /** 去掉开头的题号，如"1."、"(1)"、"①"、"第1题：" */
    fun stripNumberPrefix(src: String): String {
        val patterns = listOf(
            Regex("^第\\s*\\d+\\s*题[.、:：]?"),
            Regex("^[（(]\\s*\\d+\\s*[)）][.、]?"),
            Regex("^\\d+\\s*[.、．)）]\\s*"),
            Regex("^[①-⑳]\\s*"),
        )
        var s = src.trim()
        // Only the first pattern that matches is removed: "第3题：下列" gives "下列" and "(2) 文本" gives
        // "文本"; text with no number comes back only trimmed.
        for (p in patterns) {
            val m = p.find(s)
            if (m != null && m.range.first == 0) {
                s = s.substring(m.range.last + 1).trim()
                break
            }
        }
        return s
    }

    private fun bigrams(s: String): HashSet<String> {
        val set = HashSet<String>(s.length)
        // A one-char string counts as its own single bigram; "abc" gives {ab, bc}.
        if (s.length == 1) { set.add(s); return set }
        for (i in 0 until s.length - 1) set.add(s.substring(i, i + 2))
        return set
    }

    /** bigram Dice 相似度 */
    fun dice(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        if (a.length < 2 || b.length < 2) return if (a == b) 1.0 else 0.0
        val ba = bigrams(a)
        val bb = bigrams(b)
        // Dice over distinct bigrams: "abcd" and "abce" share {ab, bc} out of 3 each, giving 2·2/6
        // ≈ 0.67.
        var inter = 0
        for (x in ba) if (bb.contains(x)) inter++
        return 2.0 * inter / (ba.size + bb.size)
    }

    /** 带上限的编辑距离 */
    fun levenshtein(a: String, b: String, limit: Int = Int.MAX_VALUE): Int {
        val n = a.length
        val m = b.length
        if (n == 0) return m
        if (m == 0) return n
        // Two rolling rows keep memory linear in m. A length gap over limit, or a row whose
        // minimum already exceeds limit, returns limit + 1 early, since the distance cannot shrink
        // after that.
        if (abs(n - m) > limit) return limit + 1
        var prev = IntArray(m + 1) { it }
        var cur = IntArray(m + 1)
        for (i in 1..n) {
            cur[0] = i
            var rowMin = i
            for (j in 1..m) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                val v = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + cost)
                cur[j] = v
                if (v < rowMin) rowMin = v
            }
            if (rowMin > limit) return limit + 1
            val t = prev; prev = cur; cur = t
        }
        return prev[m]
    }

    /** 召回后精排：bigram Dice + 长度惩罚词面相似度，命中子串给 0.95/0.9 的下限 */
    fun score(queryNorm: String, candNorm: String): Double {
        // Empty input scores 0 and identical input scores 1 before any other work.
        if (queryNorm.isEmpty() || candNorm.isEmpty()) return 0.0
        if (queryNorm == candNorm) return 1.0
        val maxLen = maxOf(queryNorm.length, candNorm.length)
        var forced = 0.0
        // A query of 8+ chars lying wholly inside the candidate returns 0.95 at once; a candidate
        // inside the query only sets a 0.9 floor that later steps may beat.
        if (candNorm.contains(queryNorm) && queryNorm.length >= 8) forced = 0.95
        else if (queryNorm.contains(candNorm) && candNorm.length >= 8) forced = 0.9
        if (forced >= 0.95) return forced

        val d = dice(queryNorm, candNorm)
        val ld = abs(queryNorm.length - candNorm.length)
        val wordSim = 0.45 * d + 0.55 * (1.0 - ld / maxLen.toDouble())

        val matchedLen = minOf(queryNorm.length, candNorm.length).toDouble()
        var localFloor = 2.0 * matchedLen / maxLen.toDouble()
        // Example: the query "abcdefghijkl" contains "abcdefgh". Dice is 14/18 ≈ 0.78 and wordSim
        // ≈ 0.72, while localFloor = 2·8/12·0.8 ≈ 1.07, so the 0.9 floor does not end the scoring
        // here.
        if (matchedLen < 10) localFloor *= matchedLen / 10.0
        if (forced >= wordSim && forced >= localFloor) return forced

        // The distance is capped at maxLen/2 + 2. In the example, dist 4 gives ratio 1 − 4/12 ≈
        // 0.67 and simScore ≈ 0.72, which is below the floor. localRatio (0.64) is then tried as
        // well, and the 0.9 floor wins.
        val dist = levenshtein(queryNorm, candNorm, maxLen / 2 + 2)
        val ratio = if (dist > maxLen) 0.0 else (1.0 - dist / maxLen.toDouble())
        val simScore = 0.45 * d + 0.55 * ratio
        if (simScore >= localFloor) return maxOf(simScore, forced)
        return maxOf(simScore, localRatio(queryNorm, candNorm), forced)
    }

    private fun localRatio(a: String, b: String): Double {
        val match = lcsLength(a, b)
        if (match == 0) return 0.0
        // 2·run/(la+lb), scaled by run/10 for runs under 10: a run of 8 across 12 + 8 chars gives
        // 0.8 · 0.8 = 0.64.
        val r = 2.0 * match / (a.length + b.length).toDouble()
        return if (match < 10) r * (match / 10.0) else r
    }

    private fun lcsLength(a: String, b: String): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        var prev = IntArray(b.length + 1)
        var cur = IntArray(b.length + 1)
        var best = 0
        for (i in 1..a.length) {
            val ca = a[i - 1]
            var rowBest = 0
            for (j in 1..b.length) {
                // Resets to 0 on a mismatch, so this measures the longest contiguous common run:
                // "xabcy" and "zabcw" give 3.
                val v = if (ca == b[j - 1]) prev[j - 1] + 1 else 0
                cur[j] = v
                if (v > rowBest) rowBest = v
            }
            if (rowBest > best) best = rowBest
            val t = prev; prev = cur; cur = t
        }
        return best
    }

    /** 去题号→归一化→按步长 8 切最长 12 字的探针，用于本地搜索 */
    fun probes(ocrText: String, count: Int = 8): List<String> {
        val norm = normalize(stripNumberPrefix(ocrText))
        if (norm.length < 6) return emptyList()
        val set = LinkedHashSet<String>()
        val n = norm.length
        // Up to 16 chars, the whole text is one probe. Longer text gets 12-char windows every 8
        // chars plus the last 12, so 30 chars yield [0,12), [8,20), [16,28) and [18,30).
        if (n <= 16) { set.add(norm); return set.toList() }
        var start = 0
        while (start + 8 <= n && set.size < count) {
            val len = minOf(12, n - start)
            set.add(norm.substring(start, start + len))
            start += 8
        }
        if (set.size < count && n >= 10) set.add(norm.substring(n - minOf(12, n)))
        return set.toList()
    }

    fun shortProbes(ocrText: String, count: Int = 10): List<String> {
        val norm = normalize(stripNumberPrefix(ocrText))
        if (norm.length < 6) return emptyList()
        val set = LinkedHashSet<String>()
        val n = norm.length
        // Up to 10 chars, the whole text is one probe; otherwise 8-char windows every 6 plus the
        // last 8, with duplicates dropped, so 20 chars yield [0,8), [6,14) and [12,20).
        if (n <= 10) { set.add(norm); return set.toList() }
        var start = 0
        while (start + 8 <= n && set.size < count) {
            set.add(norm.substring(start, start + 8))
            start += 6
        }
        if (set.size < count) set.add(norm.substring(n - 8))
        return set.toList()
    }
}
