/*
 * Lists the three roles a message can come from, serialized by constant name.
 */
package com.alravia.common_ai.conversation.message

enum class AiRole {
    USER, ASSISTANT, SYSTEM
}
