/*
 * One stored question; norm holds the normalized text used for LIKE recall and scoring.
 */
package com.renvino.souti.data

data class Question(
    val id: Long = 0,
    val bankId: Long = 0,
    val question: String,
    val answer: String = "",
    val options: String = "",
    val analysis: String = "",
    val category: String = "",
    val norm: String = ""
)
