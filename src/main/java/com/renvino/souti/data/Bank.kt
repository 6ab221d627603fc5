/*
 * One question-bank row; count mirrors the stored cnt column.
 */
package com.renvino.souti.data

data class Bank(val id: Long, val name: String, val count: Int, val createdAt: Long)
