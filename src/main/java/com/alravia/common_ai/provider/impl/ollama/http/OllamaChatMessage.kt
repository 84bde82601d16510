/*
 * Ollama chat message: a role string and its text content.
 */
package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatMessage(
    val role: String,
    val content: String
)
