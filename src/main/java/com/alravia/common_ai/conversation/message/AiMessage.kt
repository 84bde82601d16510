/*
 * Pairs a sender role with one content item as a serializable message.
 */
package com.alravia.common_ai.conversation.message

import kotlinx.serialization.Serializable

@Serializable
data class AiMessage(
    val role: AiRole,
    val content: AiContent,
)
