/*
 * Describes, for kotlinx serialization, a JSON object whose "data" array holds entries carrying an
 * "id" string.
 */
package com.alravia.common_ai.provider.impl.openai.http

import kotlinx.serialization.Serializable

@Serializable
data class OpenAiModelsResponse(
    val data: List<ModelId>
) {
    @Serializable
    data class ModelId(
        val id: String
    )
}
