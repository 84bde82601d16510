/*
 * Models Grok chat-completion events for kotlinx.serialization, covering both streamed chunks and
 * whole responses; every field has a default, so chunks that omit choices or usage still decode.
 */
package com.alravia.common_ai.provider.impl.grok.http

import kotlinx.serialization.Serializable

@Serializable
data class GrokEvent(
    val choices: List<GrokChoice>? = null,
    val usage: GrokUsage? = null
) {
    @Serializable
    data class GrokChoice(
        val delta: GrokDelta? = null,
        val message: GrokDelta? = null,
        val finish_reason: String? = null
    ) {
        /**
         * Streamed chunks fill delta and whole responses fill message; delta wins when both are
         * present.
         */
        val effectiveContent: String?
            get() = (delta ?: message)?.content

        /**
         * Any other finish_reason, or null, yields false.
         */
        fun isFinished(): Boolean = finish_reason == "stop"
    }

    @Serializable
    data class GrokDelta(
        val content: String? = null,
        val role: String? = null
    )

    @Serializable
    data class GrokUsage(
        val prompt_tokens: Long = 0,
        val completion_tokens: Long = 0,
        val prompt_tokens_details: PromptTokensDetails = PromptTokensDetails()
    ) {
        @Serializable
        data class PromptTokensDetails(
            val cached_tokens: Long = 0
        )
    }
}
