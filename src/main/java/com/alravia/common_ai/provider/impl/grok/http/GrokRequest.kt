/*
 * Serializable JSON body for a Grok chat request; the snake_case property names are written as
 * JSON keys exactly as spelled.
 */
package com.alravia.common_ai.provider.impl.grok.http

import kotlinx.serialization.Serializable

@Serializable
data class GrokRequest(
    val model: String,
    val stream: Boolean,
    val stream_options: GrokStreamOptions,
    val messages: List<GrokMessage>
) {
    @Serializable
    data class GrokStreamOptions(
        val include_usage: Boolean
    )

    /**
     * Each message serializes as a role and content pair, and the messages keep their list order
     * in the JSON array.
     */
    @Serializable
    data class GrokMessage(
        val role: String,
        val content: String
    )
}
