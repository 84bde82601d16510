/*
 * Serializable model-list response that holds only the id string of each listed entry.
 */
package com.alravia.common_ai.provider.impl.anthropic.http

import kotlinx.serialization.Serializable

@Serializable
data class AnthropicModelsResponse(
    val data: List<ModelId>
) {
    @Serializable
    data class ModelId(val id: String)
}
