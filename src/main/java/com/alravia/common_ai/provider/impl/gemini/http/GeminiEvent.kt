/*
 * Serializable model of one Gemini response event, holding candidates with text parts and an
 * optional finish reason, plus token usage counts.
 */
package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.Serializable

@Serializable
data class GeminiEvent(
    val candidates: List<Candidate>?,
    val usageMetadata: Usage?,
) {

    @Serializable
    data class Candidate(
        val content: Content?,
        val finishReason: String? = null,
    )

    @Serializable
    data class Content(
        val parts: List<Part>?,
    )

    @Serializable
    data class Part(
        val text: String?,
    )

    @Serializable
    data class Usage(
        val promptTokenCount: Long = 0,
        val candidatesTokenCount: Long = 0,
        val cachedContentTokenCount: Long = 0,
        val totalTokenCount: Long = 0,
    )

}
