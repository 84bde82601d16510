/*
 * Sealed, serializable message content; its one variant, Text, is tagged "TEXT" when serialized.
 */
package com.alravia.common_ai.conversation.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AiContent {

    @Serializable
    @SerialName("TEXT")
    data class Text(val text: String): AiContent
}
