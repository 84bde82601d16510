/*
 * Serializable request body holding a model name, a streaming flag and an ordered list of
 * role/content messages.
 */
package com.alravia.common_ai.provider.impl.mistral.http

import kotlinx.serialization.Serializable

@Serializable
data class MistralRequest(
    val model : String,
    val stream : Boolean,
    val messages : List<MistralMessage>
){
    @Serializable
    data class MistralMessage(
        val role: String,
        val content: String
    )
}
