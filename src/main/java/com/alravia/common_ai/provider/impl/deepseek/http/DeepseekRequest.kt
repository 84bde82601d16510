/*
 * Serializable request body that carries a model name, a streaming flag and an ordered list of
 * messages.
 */
package com.alravia.common_ai.provider.impl.deepseek.http

import kotlinx.serialization.Serializable

@Serializable
data class DeepseekRequest(
    val model: String,
    val stream: Boolean,
    val messages: List<DeepseekMessage>,
) {
    @Serializable
    data class DeepseekMessage(
        val role: String,
        val content: String,
    )
}
