package com.alravia.common_ai.conversation.impl.in_memory

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiMessage

/**
 * Implements AiConversation by delegating to an internal in-memory message list.
 *
 * This class is useful when conversation history is only needed in RAM (ephemeral).
 */
data class InMemoryAiConversation(
    override val messages: List<AiMessage>
) : AiConversation
