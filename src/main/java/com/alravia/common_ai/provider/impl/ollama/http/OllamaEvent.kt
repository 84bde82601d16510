/*
 * Holds one decoded Ollama event; absent fields default to not done, with no message content.
 */
package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable

@Serializable
data class OllamaEvent(
    val done: Boolean = false,
    val message: OllamaMessage? = null ) {

    @Serializable
    data class OllamaMessage(val content:String? = null )
}
