package com.renvino.souti.net

/**
 * 支持的模型服务商（OpenAI 兼容接口）。
 */
data class Provider(
    val id: String,
    val name: String,
    val base: String,          // OpenAI 兼容地址
    val model: String,
    val note: String,
    val supportsWebSearch: Boolean = false,
    val keyUrl: String = ""       // "管理密钥"页面地址
)
