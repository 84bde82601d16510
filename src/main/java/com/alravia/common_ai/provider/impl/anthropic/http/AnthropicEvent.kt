package com.alravia.common_ai.provider.impl.anthropic.http

import kotlinx.serialization.Serializable

/**
 * One event of the Messages API stream. Only type is required; text arrives in
 * content_block_delta events, usage in message_delta. Absent counts decode as zero.
 */
@Serializable
data class AnthropicEvent(
    val type: String,
    val delta: Delta? = null,
    val usage: Usage? = null,
) {
    @Serializable
    data class Delta(val text: String? = null)

    @Serializable
    data class Usage(
        val input_tokens: Long = 0,
        val cache_creation: CacheCreation? = null,
        val cache_read_input_tokens: Long = 0,
        val output_tokens: Long = 0,
    ) {
        @Serializable
        data class CacheCreation(
            val ephemeral_5m_input_tokens: Long = 0,
            val ephemeral_1h_input_tokens: Long = 0,
        )
    }
}
