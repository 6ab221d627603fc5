/*
 * Turns a screenshot or typed text into question-bank matches, records the top hit in history, and
 * may add an online answer. analyzeBitmap runs OCR, builds candidate segments and matches each
 * against Db on the IO dispatcher, re-recognizing the stem region when confidence is low. byBitmap
 * and byText both end in finish, which applies the threshold, writes history and consults
 * OnlineSearcher. Calls share no state beyond Prefs settings and the Db instance.
 */
package com.renvino.souti.data

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.renvino.souti.net.OnlineSearcher
import com.renvino.souti.ocr.OcrEngine
import com.renvino.souti.ocr.QuestionParser
import com.renvino.souti.ocr.TextLine
import com.renvino.souti.ocr.TextSegmenter
import com.renvino.souti.util.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 搜索流水线：OCR → 切题 → 本地匹配 → 历史记录 → 联网补答。 */
object SearchEngine {

    data class Outcome(
        val candidates: List<MatchResult>,
        val ocrText: String,
        val elapsedMs: Int,
        val segments: List<String>,
        val best: MatchResult? = candidates.firstOrNull(),
        val online: OnlineSearcher.Answer? = null,
        val onlineError: String? = null,
        /** 位图识别时解析出的题干 / 选项 */
        val ocrStem: String = "",
        val ocrOptions: String = "",
    ) {
        /**
         * best defaults to candidates.firstOrNull(), so hit is true whenever candidates is
         * non-empty and best was not overridden.
         */
        val hit get() = best != null
        val hasOnline get() = online != null
    }

    /** 只做 OCR + 本地匹配的结果（不触发联网） */
    data class Analysis(
        val stem: String,
        val optionsText: String,
        val matches: List<MatchResult>,
        val segs: List<String>,
        val ocrFull: String,
        val elapsedMs: Int,
    )

    /** 截图 → OCR → 题干切题 → 本地题库匹配（不写历史、不联网）。 */
    suspend fun analyzeBitmap(ctx: Context, bitmap: Bitmap): Analysis {
        val t0 = System.currentTimeMillis()
        val ocr = OcrEngine.recognize(bitmap)
        val ocrFull = ocr.fullText.trim()

        // 在「题干/选项区域」内切题：显示尺寸用 bitmap 尺寸乘 ocr.scale，与识别行的坐标保持同一尺度
        val parsed = QuestionParser.parse(
            ocr.lines,
            imgW = (bitmap.width * ocr.scale).toInt(),
            imgH = (bitmap.height * ocr.scale).toInt(),
        )
        val question = parsed?.stem ?: ""
        val optionsText = parsed?.optionsText ?: ""

        /**
         * A LinkedHashSet keeps insertion order, so the parsed stem is tried first, then
         * alternates, then segmenter output, and drops duplicates. Only strings of at least 4
         * characters count, and the full OCR text is used only when nothing else qualifies.
         */
        val segs = LinkedHashSet<String>()
        if (question.length >= 4) segs.add(question)
        parsed?.altStems?.forEach { s -> if (s.length >= 4) segs.add(s) }
        TextSegmenter.segment(ocr.lines).forEach { s -> if (s.length >= 4) segs.add(s) }
        if (segs.isEmpty() && ocrFull.length >= 4) segs.add(ocrFull)

        /**
         * Non-positive bank ids are passed to db.match as null.
         */
        val bankId = Prefs.activeBank(ctx).takeIf { it > 0 }
        val threshold = Prefs.threshold(ctx)
        var best: List<MatchResult> = emptyList()
        var bestSeg = ""
        withContext(Dispatchers.IO) {
            val db = Db.get(ctx)
            val t = System.currentTimeMillis()
            // Tries at most six segments and keeps the list whose first entry scores highest,
            // stopping early once that score reaches 0.93; with scores 0.70 then 0.95, the second
            // list wins and the loop ends.
            for (seg in segs.take(6)) {
                val res = db.match(seg, bankId, 6)
                if (res.isNotEmpty() && (best.isEmpty() || res[0].score > best[0].score)) {
                    best = res; bestSeg = seg
                }
                if (best.isNotEmpty() && best[0].score >= 0.93) break
            }
            val ms = System.currentTimeMillis() - t
            Log.i("SearchEngine", "match ${ms}ms best=${best.firstOrNull()?.score}")

            // 单分段置信度不足时，对题干区域重新识别后再匹配
            if (parsed != null && parsed.hasRect && (best.isEmpty() || best[0].score < threshold)) {
                // The stem rectangle is in OCR-scaled coordinates, so dividing by scale maps it
                // back to bitmap pixels; with scale 0.5, stemLeft 100 becomes x 200. The floor
                // avoids division by zero.
                val ocrScale = ocr.scale.coerceAtLeast(0.001f)
                val t2 = System.currentTimeMillis()
                val stemText = OcrEngine.recognizeRegion(
                    bitmap,
                    (parsed.stemLeft / ocrScale).toInt(),
                    (parsed.stemTop / ocrScale).toInt(),
                    (parsed.stemRight / ocrScale).toInt(),
                    (parsed.stemBottom / ocrScale).toInt(),
                ).fullText.replace('\n', ' ').trim()
                // Skips the extra match when the region text is too short or was already tried as
                // a segment.
                if (stemText.length >= 4 && !segs.contains(stemText)) {
                    segs.add(stemText)
                    val res2 = db.match(stemText, bankId, 6)
                    if (res2.isNotEmpty() && (best.isEmpty() || res2[0].score > best[0].score)) {
                        best = res2; bestSeg = stemText
                    }
                }
            }
        }
        /**
         * segs reports only the winning segment when one matched, otherwise every segment that was
         * tried.
         */
        return Analysis(
            stem = question,
            optionsText = optionsText,
            matches = best,
            segs = if (bestSeg.isNotBlank()) listOf(bestSeg) else segs.toList(),
            ocrFull = ocrFull,
            elapsedMs = (System.currentTimeMillis() - t0).toInt(),
        )
    }

    suspend fun byBitmap(ctx: Context, bitmap: Bitmap): Outcome {
        val a = analyzeBitmap(ctx, bitmap)
        return finish(ctx, a.matches, a.ocrFull, a.stem, a.optionsText, a.elapsedMs)
    }

    suspend fun byText(ctx: Context, text: String): Outcome {
        val t0 = System.currentTimeMillis()
        // Wraps each typed line in a TextLine so the same segmenter used for OCR output can split
        // the text; if it yields nothing, the whole text becomes the only query.
        val pseudo = text.split('\n').mapIndexed { i, l -> TextLine(l.trim(), null, i * 20, 0) }
        val segs = TextSegmenter.segment(pseudo)
        val query = segs.ifEmpty { listOf(text) }
        val bankId = Prefs.activeBank(ctx).takeIf { it > 0 }
        var best: List<MatchResult> = emptyList()
        withContext(Dispatchers.IO) {
            val db = Db.get(ctx)
            for (seg in query.take(6)) {
                // Short segments are skipped, including a raw-text fallback shorter than 4
                // characters.
                if (seg.length < 4) continue
                val res = db.match(seg, bankId, 6)
                if (res.isNotEmpty() && (best.isEmpty() || res[0].score > best[0].score)) best = res
                if (best.isNotEmpty() && best[0].score >= 0.93) break
            }
        }
        // 文本输入没有 OCR 解析，题干就用第一个切分片段
        val stem = query.firstOrNull() ?: ""
        val elapsed = (System.currentTimeMillis() - t0).toInt()
        return finish(ctx, best, text, stem, optionsText = "", elapsedMs = elapsed)
    }

    /** 公共收尾：相似题候选 + 历史记录 + 联网补答 */
    private suspend fun finish(
        ctx: Context,
        best: List<MatchResult>,
        rawText: String,
        stem: String,
        optionsText: String,
        elapsedMs: Int,
    ): Outcome {
        val threshold = Prefs.threshold(ctx)
        // If nothing passes the threshold, only the first entry is kept, and only when it reaches
        // 60% of the threshold; with threshold 0.8, a 0.55 score survives and 0.45 does not.
        var candidates = best.filter { it.score >= threshold }
        if (candidates.isEmpty()) candidates = best.take(1).filter { it.score >= threshold * 0.6 }

        if (candidates.isNotEmpty()) {
            val top = candidates[0]
            withContext(Dispatchers.IO) {
                Db.get(ctx).addHistory(top.question.question, top.question.answer, top.score)
            }
        }

        var online: OnlineSearcher.Answer? = null
        var err: String? = null
        // shouldAsk is told whether local candidates exist, so that setting decides whether the
        // network is used.
        if (OnlineSearcher.shouldAsk(ctx, candidates.isNotEmpty())) {
            // Sends the raw input, or the top candidate's question when the input is blank.
            val q = rawText.trim().ifBlank { candidates.firstOrNull()?.question?.question ?: "" }
            // Any failure is caught and its message stored as onlineError, with a default text
            // when the message is null.
            runCatching { OnlineSearcher.ask(ctx, q) }
                .onSuccess { ans ->
                    online = ans
                    // The online answer is stored in history with the question cut to 150
                    // characters and a fixed score of 1.0.
                    withContext(Dispatchers.IO) { Db.get(ctx).addHistory(q.take(150), ans.headline, 1.0) }
                }
                .onFailure { err = it.message ?: "联网失败" }
        }

        // segments holds a single entry: the stem, or the raw text when the stem is blank.
        return Outcome(
            candidates = candidates,
            ocrText = rawText,
            elapsedMs = elapsedMs,
            segments = listOf(stem.ifBlank { rawText }),
            online = online,
            onlineError = err,
            ocrStem = stem,
            ocrOptions = optionsText,
        )
    }
}
