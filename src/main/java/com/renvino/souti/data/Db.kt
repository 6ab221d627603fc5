package com.renvino.souti.data

/**
 * IF NOT EXISTS lets this run on every open; UNIQUE key keeps one row per key.
 */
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
