/*
 * Defines the serializable body of a chat stream request: a model id plus an ordered list of
 * role-tagged input items, each holding polymorphic content.
 */
package com.alravia.common_ai.provider.impl.subscription.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DbsChatStreamRequest(
    val modelId: String,
    val input: List<InputItem>
) {
    @Serializable
    data class InputItem(
        val role: Role,
        val content: Content
    ) {
        @Serializable
        enum class Role { SYSTEM, USER, ASSISTANT }

        @Serializable
        sealed interface Content

        /**
         * Because Content is a sealed polymorphic type, text items are written with the
         * discriminator value TEXT instead of the class name.
         */
        @Serializable
        @SerialName("TEXT")
        data class TextContent(val text: String) : Content
    }
}
