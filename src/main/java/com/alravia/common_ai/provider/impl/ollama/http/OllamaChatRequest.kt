/*
 * Serializable Ollama chat request body carrying model, message history, streaming flag, and
 * optional thinking and sampling settings.
 */
package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val stream: Boolean,
    val think: Boolean? = null,
    val options: OllamaOptions? = null
) {
    /**
     * Sampling options nested under options, currently holding only an optional temperature.
     */
    @Serializable
    data class OllamaOptions(
        val temperature: Double? = null
    )
}
