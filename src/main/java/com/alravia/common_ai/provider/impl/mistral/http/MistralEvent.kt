/*
 * Decodes one response event with kotlinx.serialization, using property names as the JSON keys:
 * required id and model, optional choices carrying delta text, and optional token usage.
 */
package com.alravia.common_ai.provider.impl.mistral.http

import kotlinx.serialization.Serializable

/**
 * Events without choices or usage keys still decode, since both default to null.
 */
@Serializable
data class MistralEvent(
    val id: String,
    val model: String,
    val choices: List<Choice>? = null,
    val usage: Usage? = null
) {
    @Serializable
    data class Choice(
        val index: Int, val delta: Delta? = null,
    ) {
        @Serializable
        data class Delta(
            val content: String? = null
        )
    }

    /**
     * Once a usage object is present, all its fields are required, so a missing
     * prompt_tokens_details makes decoding fail.
     */
    @Serializable
    data class Usage(
        val prompt_tokens: Long,
        val total_tokens: Long,
        val completion_tokens: Long,
        val prompt_tokens_details: PromptTokensDetails
    ) {
        @Serializable
        data class PromptTokensDetails(
            val cached_tokens: Long,
        )
    }
}
