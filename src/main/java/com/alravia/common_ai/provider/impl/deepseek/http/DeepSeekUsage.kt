/*
 * Token counts decoded by kotlinx.serialization, with each property name used as its JSON key.
 */
package com.alravia.common_ai.provider.impl.deepseek.http

import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekUsage(
    val prompt_tokens: Long,
    val completion_tokens: Long,
    val total_tokens: Long,
    val prompt_cache_hit_tokens: Long,
    val prompt_cache_miss_tokens: Long,
    val prompt_tokens_details: PromptTokensDetails? = null
) {
    /**
     * Optional, because the parent's null default lets input without prompt_tokens_details still
     * decode.
     */
    @Serializable
    data class PromptTokensDetails(
        val cached_tokens: Long
    )
}
