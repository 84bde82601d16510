/*
 * Holds one decoded streaming event as kotlinx.serialization data classes: a type tag, an optional
 * text delta, and an optional response whose usage carries token counts.
 */
package com.alravia.common_ai.provider.impl.openai.http

import kotlinx.serialization.Serializable

@Serializable
data class OpenAiStreamingEvent(
    val type: String,
    val delta: String? = null,
    val response: OpenAiResponse? = null,
) {

    @Serializable
    data class OpenAiResponse(
        val usage: OpenAiUsage? = null,
    ) {

        /**
         * Property names stay snake_case because kotlinx.serialization matches JSON keys to
         * property names by default. The three token totals have no default, so decoding fails if
         * one is missing. Absent detail objects decode with zero counts.
         */
        @Serializable
        data class OpenAiUsage(
            val input_tokens: Long,
            val input_tokens_details: InputTokensDetails = InputTokensDetails(),
            val output_tokens: Long,
            val output_tokens_details: OutputTokensDetails = OutputTokensDetails(),
            val total_tokens: Long,
        )

        @Serializable
        data class InputTokensDetails(val cached_tokens: Long = 0)

        @Serializable
        data class OutputTokensDetails(val reasoning_tokens: Long = 0)

    }

}
