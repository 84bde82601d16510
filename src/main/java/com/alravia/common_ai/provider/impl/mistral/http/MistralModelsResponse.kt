/*
 * Maps a JSON body holding a list of model entries into Kotlin objects through
 * kotlinx.serialization.
 */
package com.alravia.common_ai.provider.impl.mistral.http

import kotlinx.serialization.Serializable

@Serializable
data class MistralModelsResponse(
    val data: List<MistralModel>
) {
    /**
     * With no SerialName annotations, property names are the JSON keys, so the backticked object
     * and owned_by must match them exactly.
     */
    @Serializable
    data class MistralModel(
        val id: String,
        val created: Long,
        val `object`: String,
        val owned_by: String
    )
}
