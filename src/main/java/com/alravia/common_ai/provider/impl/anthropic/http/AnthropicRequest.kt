/*
 * Serializable request body whose property names, including max_tokens, become the JSON keys by
 * default.
 */
package com.alravia.common_ai.provider.impl.anthropic.http

import kotlinx.serialization.Serializable

@Serializable
data class AnthropicRequest(
    val model: String,
    val stream: Boolean,
    val max_tokens: Int,
    val messages: List<AnthropicMessage>
)
