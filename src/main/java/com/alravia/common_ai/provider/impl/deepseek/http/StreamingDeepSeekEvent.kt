/*
 * Models one streamed response chunk for kotlinx.serialization, where each choice carries a
 * partial delta and any null-defaulted property may be missing.
 */
package com.alravia.common_ai.provider.impl.deepseek.http

import kotlinx.serialization.Serializable

@Serializable
data class StreamingDeepSeekEvent(
    val id: String,
    val created: Long,
    val model: String,
    val system_fingerprint: String? = null,
    val choices: List<Choice>,
    val usage: DeepSeekUsage? = null
) {
    @Serializable
    data class Choice(
        val index: Int,
        val delta: Delta,
        val finish_reason: String? = null
    )

    /**
     * Role and content both default to null, so a delta with either one missing still decodes.
     */
    @Serializable
    data class Delta(
        val role: String? = null,
        val content: String? = null
    )
}
