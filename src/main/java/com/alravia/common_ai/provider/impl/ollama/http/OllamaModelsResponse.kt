package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable

/**
 * The body of /api/tags; only each model's name is decoded.
 */
@Serializable
data class OllamaModelsResponse(
    val models: List<OllamaModel>
) {
    @Serializable
    data class OllamaModel(val name: String)
}
