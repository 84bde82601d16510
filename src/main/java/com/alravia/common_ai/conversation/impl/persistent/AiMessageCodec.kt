package com.alravia.common_ai.conversation.impl.persistent

import com.alravia.common_ai.conversation.message.AiMessage
import kotlinx.serialization.json.Json

/**
 * Converts each AiMessage to and from one compact JSON line. Lines carrying keys unknown to
 * AiMessage still decode.
 */
object AiMessageCodec {
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    fun encode(message: AiMessage): String {
        return json.encodeToString(AiMessage.serializer(), message)
    }

    fun decode(jsonString: String): AiMessage {
        return json.decodeFromString(AiMessage.serializer(), jsonString)
    }
}
