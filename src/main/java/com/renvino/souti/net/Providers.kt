/*
 * Holds a fixed list of OpenAI-compatible providers with lookup by id, and turns a user-entered
 * base address into a full chat/completions URL. byId falls back to the first entry, so callers
 * always get a Provider. endpoint does not use the list and accepts any base string.
 */
package com.renvino.souti.net

object Providers {
    val all = listOf(
        Provider("deepseek", "DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat", "便宜、中文理科强，答题首选", false, "https://platform.deepseek.com/api_keys"),
        Provider("qwen", "通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus", "阿里云百炼，支持联网检索", true, "https://bailian.console.aliyun.com/?tab=model#/api-key"),
        Provider("glm", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4-flash", "glm-4-flash 有免费额度", false, "https://open.bigmodel.cn/usercenter/apikeys"),
        Provider("kimi", "Kimi", "https://api.moonshot.cn/v1", "moonshot-v1-8k", "长文本理解好", false, "https://platform.moonshot.cn/console/api-keys"),
        Provider("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", "Qwen/Qwen2.5-7B-Instruct", "聚合平台，常有免费小模型", false, "https://cloud.siliconflow.cn/account/ak"),
        Provider("custom", "自定义", "", "", "任何 OpenAI 兼容接口，含中转站 / 自建 Ollama", true, "")
    )

    /**
     * An unknown id returns the first entry in the list instead of null or an exception.
     */
    fun byId(id: String): Provider = all.firstOrNull { it.id == id } ?: all[0]

    /** 把用户只填的顶层地址补全成真正的 chat/completions 端点。 */
    fun endpoint(base: String): String {
        // Dropping trailing slashes first lets the suffix checks match "…/v1/" as well as "…/v1".
        var b = base.trim().trimEnd('/')
        if (b.isEmpty()) return ""
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://$b"
        return when {
            b.endsWith("/chat/completions") -> b
            b.endsWith("/v1") -> "$b/chat/completions"
            b.endsWith("/v4") -> "$b/chat/completions"            // 智谱
            b.contains("/compatible-mode/") -> "$b/chat/completions" // 通义
            else -> "$b/v1/chat/completions"
        }
    }
}
