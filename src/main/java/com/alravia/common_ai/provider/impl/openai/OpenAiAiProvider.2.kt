package com.alravia.common_ai.provider.impl.openai

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest

/**
 * Maps every message in conversation order; an empty conversation gives an empty input list, and
 * model, stream and store pass through unchanged.
 */
fun AiConversation.toOpenAiRequest(model: String, stream: Boolean, store: Boolean): OpenAiRequest {
    return OpenAiRequest(
        model = model,
        stream = stream,
        store = store,
        input = messages.map { it.toOpenAiMessage() }
    )
}

private fun AiMessage.toOpenAiMessage(): OpenAiRequest.OpenAiMessage {
    // Assistant turns are sent back as output text, everything else as input text
    val type = when (role) {
        AiRole.SYSTEM,
        AiRole.USER -> "input_text"
        AiRole.ASSISTANT -> "output_text"
    }

    // Each message becomes exactly one content part; a new AiContent subtype breaks compilation
    // here until it is mapped.
    val content = when (val c = content) {
        is AiContent.Text ->
            listOf(
                OpenAiRequest.OpenAiMessage.OpenAiContent(
                    type = type,
                    text = c.text
                )
            )
    }

    return OpenAiRequest.OpenAiMessage(
        role = role.toOpenAiRole(),
        content = content
    )
}

/**
 * Exhaustive, so adding an AiRole forces choosing its wire string here.
 */
private fun AiRole.toOpenAiRole(): String = when (this) {
    AiRole.SYSTEM -> "system"
    AiRole.USER -> "user"
    AiRole.ASSISTANT -> "assistant"
}
