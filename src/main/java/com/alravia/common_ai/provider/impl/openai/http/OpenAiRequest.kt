/*
 * Kotlinx-serializable request body nesting model, stream and store flags with input messages,
 * each holding a role and typed text parts.
 */
package com.alravia.common_ai.provider.impl.openai.http

import kotlinx.serialization.Serializable

@Serializable
data class OpenAiRequest(
    val model: String,
    val stream: Boolean,
    val store: Boolean,
    val input: List<OpenAiMessage>,
) {
    @Serializable
    data class OpenAiMessage(
        val role: String,
        val content: List<OpenAiContent>,
    ) {
        /**
         * Property names serialize unchanged as keys.
         */
        @Serializable
        data class OpenAiContent(
            val type: String,
            val text: String,
        )
    }
}
