/*
 * Serializable model-list reply, where each entry carries a name, a version and a display name.
 */
package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.Serializable

@Serializable
data class GeminiModelsResponse(
    val models: List<Model>
) {
    /**
     * No field has a default, so decoding fails if any of the three is missing.
     */
    @Serializable
    data class Model(
        val name: String,
        val version: String,
        val displayName: String,
    )
}
