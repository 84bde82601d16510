/*
 * Exposes a conversation as a read-only list of AI messages.
 */
package com.alravia.common_ai.conversation

import com.alravia.common_ai.conversation.message.AiMessage

interface AiConversation {
    val messages: List<AiMessage>
}
