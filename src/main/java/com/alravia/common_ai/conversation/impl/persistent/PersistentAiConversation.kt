package com.alravia.common_ai.conversation.impl.persistent

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import java.io.IOException

/**
 * Implements AiConversation with an in-memory message list that is persisted
 * to an [AiConversationFile] once the first user text message is added.
 */
class PersistentAiConversation(
    private val repository: AiConversationRepository,
    file: AiConversationFile?
) : AiConversation {

    private val lock = Any()

    var file: AiConversationFile? = file
        private set

    /**
     * An existing file is read in full here, so a malformed file makes the constructor throw.
     */
    private val _messages: MutableList<AiMessage> = file?.getMessages()?.toMutableList() ?: mutableListOf()

    /**
     * Null until a file exists, which only happens after the first user text message.
     */
    val title: String?
        get() = synchronized(lock) { this.file?.title }

    override val messages: List<AiMessage>
        get() = synchronized(lock) { _messages.toList() }

    fun isEmpty(): Boolean = synchronized(lock) { _messages.isEmpty() }

    fun hasMessagesWithRole(role: AiRole): Boolean = synchronized(lock) {
        _messages.any { it.role == role }
    }

    fun addTextMessage(
        role: AiRole,
        text: String
    ) {
        addMessage(
            AiMessage(
                role = role,
                content = AiContent.Text(text)
            )
        )
    }

    fun addMessage(
        message: AiMessage
    ) {
        synchronized(lock) {
            // The message goes into memory first. When this call creates the file, the
            // appendMessages below writes it together with the earlier messages.
            _messages += message
            appendMessageToFile(message)
        }
    }

    @Throws(IOException::class)
    fun delete() {
        synchronized(lock) {
            // If this throws, the file reference and the messages stay unchanged. After success,
            // the next user text message creates a new file.
            file?.delete()
            file = null
            _messages.clear()
        }
    }


    private fun appendMessageToFile(
        message: AiMessage
    ) {
        val openedFile = file
        if (openedFile != null) {
            openedFile.appendMessage(message)
            return
        }

        // Only create a conversation file once the first user text message exists.
        if (message.role != AiRole.USER) {
            return
        }

        val content = message.content
        if (content !is AiContent.Text) {
            return
        }

        val createdFile = repository.createFile(content.text)
        file = createdFile

        // Ensure we don't lose messages that might exist prior to the file creation.
        createdFile.appendMessages(this.messages)
    }
}
