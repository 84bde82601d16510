/*
 * Parsed shape of a model listing: a data array whose entries each hold one string id.
 */
package com.alravia.common_ai.provider.impl.deepseek.http

import kotlinx.serialization.Serializable

@Serializable
data class DeepseekModelsResponse(
    val `data`: List<ModelId>
) {
    @Serializable
    data class ModelId(
        val id: String
    )
}
