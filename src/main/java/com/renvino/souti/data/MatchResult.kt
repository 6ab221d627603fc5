/*
 * One scored candidate from Db.match with its bank's display name.
 */
package com.renvino.souti.data

data class MatchResult(val question: Question, val score: Double, val bankName: String)
