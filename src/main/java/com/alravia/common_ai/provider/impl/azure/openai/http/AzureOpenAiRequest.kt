/*
 * Serializable chat request body with messages and streaming flags; the snake_case property names
 * become the JSON keys unchanged.
 */
package com.alravia.common_ai.provider.impl.azure.openai.http

import kotlinx.serialization.Serializable

@Serializable
data class AzureOpenAiRequest (
    val stream: Boolean,
    val stream_options: AzureOpenAiStreamOptions,
    val messages: List<AzureMessage>,
) {
    /**
     * Each message pairs a role string with plain text content.
     */
    @Serializable
    data class AzureMessage(
        val role: String,
        val content: String
    )

    @Serializable
    data class AzureOpenAiStreamOptions(
        val include_usage: Boolean
    )
}
