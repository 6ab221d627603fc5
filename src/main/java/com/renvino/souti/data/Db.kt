/*
 * Stores question banks, questions, answer history and a cache of online answers in one SQLite
 * database, reached through the single helper that Db.get returns. Questions are saved with a
 * normalized copy of their text. match turns an OCR string into several short substring probes,
 * runs them through SQL LIKE to gather a limited candidate set, then ranks only those candidates
 * with Matcher.score. The banks.cnt column is recalculated from the questions table after
 * insertQuestions. History and the online cache each trim themselves to their newest rows after
 * every insert.
 */
package com.renvino.souti.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log


private const val CACHE_SQL = """
    CREATE TABLE IF NOT EXISTS online_cache(
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      key TEXT NOT NULL UNIQUE,
      q TEXT NOT NULL DEFAULT '',
      a TEXT NOT NULL DEFAULT '',
      model TEXT NOT NULL DEFAULT '',
      ts INTEGER NOT NULL
    )
"""


/**
 * 单一 SQLite 数据库：题库、题目、历史、在线缓存。
 * 无任何网络/远端依赖；匹配用「探针 LIKE 召回 + 召回层打分」，避免全表扫描。
 */
class Db private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, NAME, null, VERSION) {

    companion object {
        private const val TAG = "Db"
        private const val NAME = "souti.db"
        /**
         * Raising this makes existing installs call onUpgrade with their old number, so each new
         * schema step needs its own oldVersion branch there.
         */
        private const val VERSION = 2
        @Volatile private var inst: Db? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the helper exists, and the
         * second check inside synchronized stops two threads from each building one. The
         * application context is kept, so the singleton holds no Activity.
         */
        fun get(ctx: Context): Db = inst ?: synchronized(this) {
            inst ?: Db(ctx).also { inst = it }
        }
    }

    /**
     * Runs only when the database file does not exist yet, so a fresh install gets all four tables
     * at VERSION 2 and never passes through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE banks(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT NOT NULL,
  created_at INTEGER NOT NULL,
  cnt INTEGER NOT NULL DEFAULT 0
)"""
        )
        db.execSQL(
            """CREATE TABLE questions(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  bank_id INTEGER NOT NULL,
  question TEXT NOT NULL,
  answer TEXT NOT NULL DEFAULT '',
  options TEXT NOT NULL DEFAULT '',
  analysis TEXT NOT NULL DEFAULT '',
  category TEXT NOT NULL DEFAULT '',
  norm TEXT NOT NULL DEFAULT ''
)"""
        )
        // The bank_id index serves per-bank paging, deletes and count refreshes; the norm index
        // serves exact lookups such as existsSame.
        db.execSQL("CREATE INDEX idx_q_bank ON questions(bank_id)")
        db.execSQL("CREATE INDEX idx_q_norm ON questions(norm)")
        db.execSQL(
            """CREATE TABLE history(
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  q TEXT NOT NULL,
  a TEXT NOT NULL DEFAULT '',
  s REAL NOT NULL DEFAULT 0,
  ts INTEGER NOT NULL
)"""
        )
        // 在线(AI)识别缓存：同一 key 命中时直接复用答案，不再重复调用大模型。
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS online_cache(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              key TEXT NOT NULL UNIQUE,
              q TEXT NOT NULL DEFAULT '',
              a TEXT NOT NULL DEFAULT '',
              model TEXT NOT NULL DEFAULT '',
              ts INTEGER NOT NULL
            )
        """
        )
    }

    // 增量升級：只加新表，不動 banks/questions/history
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version-1 database lacks only online_cache; IF NOT EXISTS keeps this step harmless if
        // the table is already present.
        if (oldVersion < 2) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS online_cache(
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  key TEXT NOT NULL UNIQUE,
                  q TEXT NOT NULL DEFAULT '',
                  a TEXT NOT NULL DEFAULT '',
                  model TEXT NOT NULL DEFAULT '',
                  ts INTEGER NOT NULL
                )
            """.trimIndent())
        }
    }

    // ---------- 题库 ----------
    fun createBank(name: String): Long = writableDatabase.insert("banks", null,
        ContentValues().apply { put("name", name); put("created_at", System.currentTimeMillis()); put("cnt", 0) })

    fun renameBank(id: Long, name: String) {
        writableDatabase.update("banks", ContentValues().apply { put("name", name) }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Questions and the bank row are removed in one transaction; if either delete throws, success
     * is never marked and endTransaction rolls both back.
     */
    fun deleteBank(id: Long) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("questions", "bank_id=?", arrayOf(id.toString()))
            writableDatabase.delete("banks", "id=?", arrayOf(id.toString()))
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    fun listBanks(): List<Bank> {
        val out = mutableListOf<Bank>()
        // Newest bank first by creation time.
        readableDatabase.rawQuery("SELECT id,name,cnt,created_at FROM banks ORDER BY created_at DESC", null).use { c ->
            while (c.moveToNext()) out += Bank(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3))
        }
        return out
    }

    /**
     * COUNT(*) always yields one row; the 0 branch only guards an empty cursor.
     */
    fun bankCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM banks", null).use { c ->
        if (c.moveToFirst()) c.getInt(0) else 0
    }

    // ---------- 题目 ----------
    fun insertQuestions(bankId: Long, list: List<Question>): Int {
        // Empty input returns 0 before touching the database or the bank count.
        if (list.isEmpty()) return 0
        var n = 0
        writableDatabase.beginTransaction()
        try {
            // One compiled statement is reused for every row, with clearBindings before each
            // rebind, inside a single transaction so the whole batch commits once.
            val st = writableDatabase.compileStatement(
                "INSERT INTO questions(bank_id,question,answer,options,analysis,category,norm) VALUES(?,?,?,?,?,?,?)"
            )
            for (q in list) {
                val norm = q.norm.ifEmpty { Matcher.normalize(q.question) }
                // A supplied norm is used as is, otherwise it is derived here; rows whose norm is
                // under 4 chars are skipped and not counted, the same 4-char minimum match applies
                // to a query.
                if (norm.length < 4) continue
                st.clearBindings()
                st.bindLong(1, bankId); st.bindString(2, q.question); st.bindString(3, q.answer)
                st.bindString(4, q.options); st.bindString(5, q.analysis); st.bindString(6, q.category)
                st.bindString(7, norm)
                st.executeInsert(); n++
            }
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            // The failure is logged and swallowed; because setTransactionSuccessful was never
            // reached, endTransaction rolls back every row of this batch.
            Log.e(TAG, "insertQuestions", e)
        } finally { writableDatabase.endTransaction() }
        // cnt is recomputed from the questions table rather than incremented, so skipped or
        // rolled-back rows never inflate it.
        refreshCount(bankId)
        return n
    }

    private fun refreshCount(bankId: Long) {
        writableDatabase.execSQL(
            "UPDATE banks SET cnt=(SELECT COUNT(*) FROM questions WHERE bank_id=?) WHERE id=?",
            arrayOf<Any>(bankId, bankId)
        )
    }

    fun deleteQuestion(id: Long) {
        writableDatabase.delete("questions", "id=?", arrayOf(id.toString()))
    }

    /**
     * Reads columns by position in COLS order; any query passed here must select $COLS.
     */
    private fun rowToQuestion(c: Cursor) = Question(
        id = c.getLong(0), bankId = c.getLong(1), question = c.getString(2),
        answer = c.getString(3), options = c.getString(4), analysis = c.getString(5),
        category = c.getString(6), norm = c.getString(7)
    )

    fun pageQuestions(bankId: Long, keyword: String, offset: Int, limit: Int): List<Question> {
        val out = mutableListOf<Question>()
        val sql: String; val args: Array<String>
        if (keyword.isBlank()) {
            // Ordered by id so LIMIT/OFFSET pages stay stable between calls.
            sql = "SELECT $COLS FROM questions WHERE bank_id=? ORDER BY id LIMIT ? OFFSET ?"
            args = arrayOf(bankId.toString(), limit.toString(), offset.toString())
        } else {
            sql = "SELECT $COLS FROM questions WHERE bank_id=? AND norm LIKE ? ORDER BY id LIMIT ? OFFSET ?"
            // The keyword goes through the same normalize as the stored norm, so its spaces,
            // punctuation and letter case are ignored; normalize also drops % and _, so the
            // keyword cannot add LIKE wildcards of its own.
            args = arrayOf(bankId.toString(), "%${Matcher.normalize(keyword)}%", limit.toString(), offset.toString())
        }
        readableDatabase.rawQuery(sql, args).use { c -> while (c.moveToNext()) out += rowToQuestion(c) }
        return out
    }

    // 召回 + 打分。bankId=null 搜全部。
    fun match(ocrText: String, bankId: Long?, topN: Int = 5): List<MatchResult> {
        // Scoring uses the text with its leading number removed, normalized and cut to 160 chars;
        // a norm shorter than 4 gives no result.
        val stripped = Matcher.stripNumberPrefix(ocrText)
        val norm = Matcher.normalize(stripped).take(160)
        if (norm.length < 4) return emptyList()

        // 召回段：
        //  - 主探针：Matcher.probes 给出的多段 probe（为空时用前 12 字）
        //  - 兜底：若仍无候选，再用前 6 字扫一次
        val probeList = Matcher.probes(ocrText)
        // probes is empty only when the normalized text is under 6 chars, so this fallback probe
        // is 4 or 5 chars. A 4-char one is skipped at the length check, and neither later fallback
        // can run, so a 4-char query ends up returning empty.
        val primaryProbes = if (probeList.isEmpty()) listOf(norm.take(minOf(12, norm.length))) else probeList
        // Keyed by question id in insertion order, so a row recalled by several probes is kept
        // once and rows from earlier probes come first.
        val candidates = LinkedHashMap<Long, Question>()
        for ((idx, p) in primaryProbes.withIndex()) {
            if (p.length < 5) continue
            // The first probe may return 400 rows and later ones 200. The size check runs after
            // each probe, so candidates can end above 600.
            collectCandidates(p, bankId, if (idx == 0) 400 else 200, candidates)
            if (candidates.size >= 600) break
        }
        // Reached only when every probe found nothing; a 6-char prefix is a shorter, looser
        // substring than the 12-char probes, so it can still hit.
        if (candidates.isEmpty() && norm.length >= 6) {
            collectCandidates(norm.substring(0, 6), bankId, 200, candidates)
        }
        // 最终兜底：若仍无候选，用 shortProbes 再扫一次
        if (candidates.isEmpty()) {
            // shortProbes are 8-char windows every 6 chars, so a single misread character spoils
            // fewer of them than the longer probes.
            for (p in Matcher.shortProbes(ocrText)) {
                if (p.length < 5) continue
                collectCandidates(p, bankId, 120, candidates)
                if (candidates.size >= 300) break
            }
        }
        if (candidates.isEmpty()) return emptyList()

        // Bank names are loaded once per call; a candidate whose bank row no longer exists gets
        // the placeholder name.
        val banks = banksMap()
        val scored = candidates.values.map {
            MatchResult(question = it, score = Matcher.score(norm, it.norm),
                bankName = banks[it.bankId] ?: "未知题库")
        }.sortedByDescending { it.score }.toMutableList()

        // 第一轮打分后若最高分仍低（<0.55）：用 shortProbes 再扫一轮补候选
        if (scored.isEmpty() || scored[0].score < 0.55) {
            for (p in Matcher.shortProbes(ocrText)) {
                if (p.length < 5) continue
                collectCandidates(p, bankId, 120, candidates)
            }
            // Only rows the second scan added beyond those already scored are scored here; if it
            // added none, the first-round list is returned unchanged.
            val extras = candidates.values.filter { q -> scored.none { it.question.id == q.id } }
            if (extras.isNotEmpty()) {
                val more = extras.map {
                    MatchResult(question = it, score = Matcher.score(norm, it.norm),
                        bankName = banks[it.bankId] ?: "未知题库")
                }
                return (scored + more).sortedByDescending { it.score }.take(topN)
            }
        }
        return scored.take(topN)
    }

    private fun collectCandidates(
        probe: String, bankId: Long?, limit: Int, sink: LinkedHashMap<Long, Question>
    ) {
        val sql: String; val args: Array<String>
        if (bankId != null) {
            // The probe is bound as a parameter inside %...%, while limit is an Int written
            // straight into the SQL text.
            sql = "SELECT $COLS FROM questions WHERE bank_id=? AND norm LIKE ? LIMIT $limit"
            args = arrayOf(bankId.toString(), "%$probe%")
        } else {
            sql = "SELECT $COLS FROM questions WHERE norm LIKE ? LIMIT $limit"
            args = arrayOf("%$probe%")
        }
        // A failing query is logged and ignored, so one bad probe loses only its own rows and
        // match carries on with the rest.
        try {
            readableDatabase.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) {
                    val q = rowToQuestion(c)
                    // An id already in the sink is left as is, so the first probe that found it
                    // fixes its position.
                    if (!sink.containsKey(q.id)) sink[q.id] = q
                }
            }
        } catch (e: Exception) { Log.e(TAG, "collectCandidates $probe", e) }
    }

    private fun banksMap(): Map<Long, String> {
        val m = HashMap<Long, String>()
        readableDatabase.rawQuery("SELECT id,name FROM banks", null).use { c ->
            while (c.moveToNext()) m[c.getLong(0)] = c.getString(1)
        }
        return m
    }

    /**
     * Shared column list; rowToQuestion depends on this exact order.
     */
    private val COLS = "id,bank_id,question,answer,options,analysis,category,norm"

    fun totalQuestions(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM questions", null).use { c ->
        if (c.moveToFirst()) c.getInt(0) else 0
    }

    /**
     * Exact comparison on stored norm, so the argument must already be normalized the same way as
     * at insert.
     */
    fun existsSame(bankId: Long, norm: String): Boolean {
        return readableDatabase.rawQuery(
            "SELECT 1 FROM questions WHERE bank_id=? AND norm=? LIMIT 1",
            arrayOf(bankId.toString(), norm)
        ).use { it.moveToFirst() }
    }

    // ---------- 在线(AI)识别缓存 ----------
    // 命中：返回缓存的答案；未命中或出错返回 null。
    fun onlineCache(key: String): String? {
        // Any error is reported as null, exactly like a miss.
        return try {
            readableDatabase.rawQuery(
                "SELECT a FROM online_cache WHERE key=? LIMIT 1", arrayOf(key)
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Throwable) { null }
    }
    // 写入(同 key 覆盖)。
    fun putOnlineCache(key: String, q: String, a: String, model: String = "") {
        try {
            // key is UNIQUE, so CONFLICT_REPLACE deletes the old row and inserts a new one with a
            // fresh AUTOINCREMENT id, making a rewritten key the newest for the trim below; q is
            // cut to 300 chars and a to 2000.
            writableDatabase.insertWithOnConflict("online_cache", null,
                ContentValues().apply {
                    put("key", key); put("q", q.take(300)); put("a", a.take(2000))
                    put("model", model); put("ts", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            // 只保留最近 400 条，防无限增长
            writableDatabase.execSQL(
                "DELETE FROM online_cache WHERE id NOT IN (SELECT id FROM online_cache ORDER BY id DESC LIMIT 400)"
            )
        } catch (_: Throwable) {}
    }
    // 清空全部在线缓存。返回删除条数，出错返回 0。
    fun clearOnlineCache(): Int = try {
        // A null where clause removes every row, and delete returns how many were removed.
        writableDatabase.delete("online_cache", null, null)
    } catch (_: Throwable) { 0 }

    fun onlineCacheCount(): Int = try {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM online_cache", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    } catch (_: Throwable) { 0 }

    // ---------- 历史（只留最近 50 条） ----------
    fun addHistory(q: String, a: String, score: Double) {
        try {
            // q and a are each cut to 300 chars before saving.
            writableDatabase.insert("history", null, ContentValues().apply {
                put("q", q.take(300)); put("a", a.take(300)); put("s", score)
                put("ts", System.currentTimeMillis())
            })
            // Keeps the 50 rows with the highest ids, which are the newest inserts; runs after
            // each insert.
            writableDatabase.execSQL("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY id DESC LIMIT 50)")
        } catch (_: Exception) {}
    }

    fun recentHistory(limit: Int = 6): List<HistoryItem> {
        val out = mutableListOf<HistoryItem>()
        // Newest first by id; the default returns 6 entries.
        readableDatabase.rawQuery("SELECT q,a,s,ts FROM history ORDER BY id DESC LIMIT ?",
            arrayOf(limit.toString())).use { c ->
            while (c.moveToNext()) out += HistoryItem(c.getString(0), c.getString(1), c.getDouble(2), c.getLong(3))
        }
        return out
    }

    fun clearHistory() {
        // Errors are swallowed, so a failed clear leaves history as it was without any signal.
        try { writableDatabase.delete("history", null, null) } catch (_: Throwable) {}
    }
}
