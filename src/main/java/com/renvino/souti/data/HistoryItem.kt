/*
 * One history row as read back, newest first, by recentHistory.
 */
package com.renvino.souti.data

data class HistoryItem(val question: String, val answer: String, val score: Double, val ts: Long)
