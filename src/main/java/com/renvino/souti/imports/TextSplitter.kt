/*
 * Turns pasted text into Question records. split normalises line endings and counts lines that
 * carry a question number: two or more send the lines to splitByNumber, otherwise to
 * splitByPlainLines. splitByNumber reads the lines once into a Block, and prevKind decides where
 * an unlabelled line goes; flush turns the finished Block into a Question. splitByPlainLines
 * groups lines at blank lines and cuts answer and analysis labels out by regex. Both paths drop
 * any stem shorter than 4 characters.
 */
package com.renvino.souti.imports

import com.renvino.souti.data.Question

/** 把一段文本里的多道题目切分为 [Question]。 */
object TextSplitter {

    /**
     * Group 1 is the number, one to three digits, in any of three forms: "12." style, "(12)"
     * style, or "第12题"/"第12小".
     */
    private val RE_Q_NUM = listOf(
        // 题号：编号分隔符后必须紧跟非空白（lookahead \S），以区分真编号与题干内的数字小数点。
        Regex("^\\s*(\\d{1,3})\\s*[.、．)）]\\s*(?=\\S)"),
        Regex("^\\s*[（(]\\s*(\\d{1,3})\\s*[)）]\\s*(?=\\S)"),
        Regex("^\\s*第\\s*(\\d{1,3})\\s*[题小]")
    )

    // 题型节标题，如 "一、选择题"：分隔符后最多 12 个非空白字符直到行尾
    private val RE_SECTION = Regex(
        "^\\s*[（(]?\\s*[一二三四五六七八九十百]+\\s*[)）]?\\s*[、.．，,：:]\\s*\\S{1,12}$"
    )
    // 题干行尾括号里的判断题答案：如 "……商品。（ √ ）" / "……根本动力。(×)"。
    // 右括号后必须到行尾。
    private val RE_INLINE_JUDGE = Regex(
        "[（(]\\s*(对|错|正确|错误|是|否|√|×|✓|✗|T|F|true|false)\\s*[)）]\\s*\$",
        RegexOption.IGNORE_CASE
    )

    /**
     * The colon is optional, so a line that is only "答案" matches with an empty group 1.
     */
    private val RE_ANSWER = Regex("^\\s*(?:参考|正确|标准)?答案\\s*[:：]?\\s*(.*)$")
    /**
     * A bare "答" needs a colon, so stem lines that merely start with 答 are not taken as answers.
     */
    private val RE_ANSWER2 = Regex("^\\s*答\\s*[:：]\\s*(.*)$")
    private val RE_ANALYSIS = Regex("^\\s*(?:答案)?(?:解析|分析|详解|解答|点评|考点)\\s*[:：]?\\s*(.*)$")
    // 选项行：字母 + 分隔符 + 选项内容
    private val RE_OPT_HEAD = Regex("^\\s*([A-Ha-h])\\s*[.、．)）:：]\\s*(.*)$")
    /**
     * This has no anchor, takes only uppercase letters and no colon separators; it finds several
     * options on one line.
     */
    private val RE_OPT_ALL = Regex("([A-H])\\s*[.、．)）]\\s*")
    private val RE_CATEGORY = Regex("^\\s*(?:分类|类别|章节|知识点|科目|题型)\\s*[:：]\\s*(.*)$")

    fun split(text: String): List<Question> {
        // "\r\n" is replaced before lone '\r', so Windows line endings do not become an extra
        // empty line each.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')

        // A text with only one numbered line goes to the blank-line path.
        val numbered = lines.count { line -> RE_Q_NUM.any { it.containsMatchIn(line) } }
        if (numbered >= 2) return splitByNumber(lines)
        return splitByPlainLines(lines)
    }

    /**
     * Collects one question while lines are read; a later answer line replaces answer, while
     * analysis and stem only grow.
     */
    data class Block(
        val stem: StringBuilder = StringBuilder(),
        val options: MutableList<String> = mutableListOf(),
        var answer: String = "",
        val analysis: StringBuilder = StringBuilder(),
        var category: String = ""
    )

    private fun splitByNumber(lines: List<String>): List<Question> {
        val out = mutableListOf<Question>()
        var cur: Block? = null
        // 上一个“归属行”的段落：0=题干/未知 1=解析 2=答案 3=选项
        var prevKind = 0

        fun flush() {
            val b = cur
            if (b != null) {
                // 解析 trim 末尾 \n，答案同理去除首尾空白。
                // 答案为空时，从题干行尾的判断题括号里取出答案，并从题干摘掉。
                var stemStr = b.stem.toString().trim()
                // Example: a stem "……商品。（ √ ）" with no answer line gives answer "√" and stem
                // "……商品。".
                var ansStr = b.answer
                if (ansStr.isBlank()) {
                    val m = RE_INLINE_JUDGE.find(stemStr)
                    if (m != null) {
                        ansStr = m.groupValues[1]
                        stemStr = stemStr.substring(0, m.range.first).trim()
                    }
                }
                // A stem under 4 characters drops the whole block, including its options and
                // answer.
                if (stemStr.length >= 4) {
                    out.add(
                        Question(
                            question = stemStr, answer = ansStr.trim(),
                            options = b.options.joinToString("\n"), analysis = b.analysis.toString().trim(),
                            category = b.category
                        )
                    )
                }
            }
            // Clearing cur makes the next unnumbered line open a new Block at the fallback below.
            cur = null
        }

        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // 题型节标题（"一、选择题"）— 仅当当前块尚无题干、选项和答案时才识别
            val isBlockEmpty = cur == null || (cur!!.stem.isEmpty() && cur!!.options.isEmpty() && cur!!.answer.isEmpty())
            if (RE_SECTION.matches(line) && isBlockEmpty) continue

            // The length check stops very short lines such as "1.a" from starting a question.
            val isNumberedLine = RE_Q_NUM.any { it.containsMatchIn(line) } && line.length > 3
            // 当前块已有题干时，编号行才开始新题；题干为空时编号行按普通内容处理。
            if (isNumberedLine && (cur == null || cur!!.stem.isNotEmpty())) {
                flush()
                run {
                    // 新开一个 block
                    val nb = Block()
                    cur = nb
                    nb.stem.append(stripNum(line))
                    prevKind = 0
                }
                continue
            }
            // Lines before the first numbered line, or after a dropped flush, open a fresh Block.
            val b = cur ?: Block().also { cur = it; prevKind = 0 }

            // 关键字头需要"行就是关键字 + 可选冒号 + 有内容"，避免把含 "答案"/"解析"/"A." 字样的题干行误判。
            val am = RE_ANSWER.find(line) ?: RE_ANSWER2.find(line)
            // An answer keyword with nothing after it still switches to answer mode, so the next
            // line is taken as the answer.
            if (am != null) {
                // A blank value keeps any earlier answer, but prevKind still switches to answer
                // mode.
                if (am.groupValues[1].isNotBlank()) b.answer = am.groupValues[1].trim()
                prevKind = 2; continue
            }
            val cm = RE_ANALYSIS.find(line)
            if (cm != null) {
                if (cm.groupValues[1].isNotBlank()) b.analysis.append(cm.groupValues[1]).append('\n')
                prevKind = 1; continue
            }
            val catm = RE_CATEGORY.find(line)
            // A category line leaves prevKind as it is, so the next lines continue the earlier
            // section.
            if (catm != null) { b.category = catm.groupValues[1].trim(); continue }

            // This check runs before the analysis-mode guard, so a line with two option markers
            // becomes options even inside an analysis.
            val optMatches = RE_OPT_ALL.findAll(line).toList()
            if (optMatches.size >= 2) {
                // “A. xx B. yy” 在同一行的情况
                for (i in optMatches.indices) {
                    val m = optMatches[i]
                    // Example "A. 红 B. 蓝": the matches cover 0..2 and 5..7, giving substrings
                    // (3,5) and (8,9), which are "A. 红" and "B. 蓝".
                    val start = m.range.last + 1
                    val end = if (i + 1 < optMatches.size) optMatches[i + 1].range.first else line.length
                    val opt = line.substring(start, end).trim()
                    if (opt.isNotEmpty()) b.options.add("${m.groupValues[1]}. $opt")
                }
                prevKind = 3
            } else {
                val om = RE_OPT_HEAD.find(line)
                // 仅当没进入"解析"段时，把 "A.xxx" 形状的行当选项。
                if (om != null && prevKind != 1) {
                    b.options.add("${om.groupValues[1]}. ${om.groupValues[2].trim()}")
                    prevKind = 3; continue
                }
                when (prevKind) {
                    1 -> { b.analysis.append(line).append('\n') }
                    2 -> {
                        // 答案为空则作为答案，否则续到解析
                        if (b.answer.isEmpty()) b.answer = line else b.analysis.append(line).append('\n')
                    }
                    3 -> { b.analysis.append(line).append('\n') }   // 选项后的非匹配行通常是解析
                    else -> b.stem.append(line)
                }
            }
        }
        /**
         * The last block has no following numbered line, so it is flushed here.
         */
        flush()
        return out
    }

    private fun splitByPlainLines(lines: List<String>): List<Question> {
        // 非编号格式：按空行分段，每段至少 4 字当候选题干
        val out = mutableListOf<Question>()
        val groups = mutableListOf<StringBuilder>()
        var cur: StringBuilder? = null
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) {
                if (cur != null && cur!!.isNotEmpty()) groups.add(cur!!)
                cur = null
                continue
            }
            if (cur == null) cur = StringBuilder()
            cur!!.append(line).append('\n')
        }
        if (cur != null && cur!!.isNotEmpty()) groups.add(cur!!)
        // With one paragraph or none, each trimmed line of 4 or more characters becomes a question
        // by itself, and labels are not stripped.
        if (groups.size <= 1) {
            // 单段退化：每行一题
            for (raw in lines) {
                val line = raw.trim()
                if (line.length >= 4) out.add(Question(question = line))
            }
            return out
        }
        for (g in groups) {
            val s = g.toString().trim()
            if (s.length < 4) continue
            // 默认把整段当题干 — 但若含“答案：X”“解析：…”，剥离
            // The answer runs to the end of its line. The stem is everything before "答案" (with its
            // 参考/正确/标准 prefix) or "解析", whichever comes first.
            val answerMatch = Regex("(?:参考|正确|标准)?答案\\s*[:：]\\s*([^\\n]+)").find(s)
            val answer = answerMatch?.groupValues?.get(1)?.trim().orEmpty()
            // The analysis runs to the end of the paragraph, so an answer line placed after it is
            // kept in the analysis text too.
            val analysisMatch = Regex("解析\\s*[:：]\\s*([\\s\\S]+)").find(s)
            val analysis = analysisMatch?.groupValues?.get(1)?.trim().orEmpty()
            val cut = listOfNotNull(answerMatch, analysisMatch).minOfOrNull { it.range.first }
            // Example "地球是圆的吗\n答案：是\n解析：略" gives answer "是", analysis "略" and stem "地球是圆的吗".
            val stem = if (cut != null) s.substring(0, cut).trim() else s
            if (stem.length >= 4) out.add(Question(question = stem, answer = answer, analysis = analysis))
        }
        return out
    }

    private fun stripNum(line: String): String {
        // Patterns are tried in order, and only a match at index 0 is cut; "（3）下列" fails the first
        // pattern and the second one turns it into "下列".
        for (r in RE_Q_NUM) {
            val m = r.find(line)
            if (m != null && m.range.first == 0) return line.substring(m.range.last + 1).trim()
        }
        return line.trim()
    }
}
