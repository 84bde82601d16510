package com.alravia.common_ai.provider.impl.venice.http

import kotlinx.serialization.Serializable

/**
 * One chat-completions chunk. Property names are the JSON keys; absent counts decode as zero.
 */
@Serializable
data class VeniceEvent(
    val choices: List<VeniceChoice>? = null,
    val usage: VeniceUsage? = null
) {
    @Serializable
    data class VeniceChoice(
        val delta: VeniceDelta? = null,
        val message: VeniceDelta? = null
    ) {
        /**
         * Prefers delta over message when both are set.
         */
        val effectiveContent: String?
            get() = (delta ?: message)?.content
    }

    @Serializable
    data class VeniceDelta(val content: String? = null)

    @Serializable
    data class VeniceUsage(
        val prompt_tokens: Long = 0,
        val completion_tokens: Long = 0,
        val prompt_tokens_details: PromptTokensDetails = PromptTokensDetails()
    ) {
        @Serializable
        data class PromptTokensDetails(val cached_tokens: Long = 0)
    }
}
