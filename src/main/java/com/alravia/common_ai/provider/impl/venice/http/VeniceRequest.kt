/*
 * Defines a chat request body for kotlinx.serialization, holding the model, streaming flags,
 * message list and optional temperature, with snake_case property names serialized directly as
 * JSON keys.
 */
package com.alravia.common_ai.provider.impl.venice.http

import kotlinx.serialization.Serializable

@Serializable
data class VeniceRequest(
    val model: String,
    val stream: Boolean,
    val stream_options: VeniceStreamOptions,
    val messages: List<VeniceMessage>,
    val temperature: Double? = null,
) {
    @Serializable
    data class VeniceMessage(val role: String, val content: String)

    @Serializable
    data class VeniceStreamOptions(val include_usage: Boolean)
}
