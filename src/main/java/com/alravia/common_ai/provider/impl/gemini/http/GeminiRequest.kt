/*
 * Serializable request body holding role-tagged contents made of text parts, plus optional
 * generation settings.
 */
package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.Serializable

@Serializable
data class GeminiRequest(
    val contents: List<Content>,
    val generationConfig: GenerationConfig?
)
{
    @Serializable
    data class Content(
        val role: String,
        val parts: List<Part>
    ) {
        @Serializable
        data class Part(val text: String)
    }

    /**
     * Both settings are nullable, so either may be left unset independently.
     */
    @Serializable
    data class GenerationConfig(
        val temperature: Double?,
        val maxOutputTokens: Int?
    )
}
