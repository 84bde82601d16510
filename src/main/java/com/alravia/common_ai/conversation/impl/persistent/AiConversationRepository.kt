/*
 * Finds conversation files in one root directory and hands out PersistentAiConversation objects
 * bound to this repository. Those conversations call createFile to get their backing file.
 */
package com.alravia.common_ai.conversation.impl.persistent

import java.nio.file.Files
import java.nio.file.Path

class AiConversationRepository(
    private val rootDirectory: Path,
) {
    fun list(): List<AiConversationFile> {
        if (!Files.exists(rootDirectory)) {
            return emptyList()
        }
        // The glob matches only direct children with the extension. use closes the directory
        // stream.
        return Files.newDirectoryStream(rootDirectory, "*.${AiConversationFile.FILE_EXTENSION}").use { stream ->
            stream.map { filePath -> AiConversationFile.forExisting(filePath) }
        }
    }

    fun newConversation(): PersistentAiConversation {
        return PersistentAiConversation(this, null)
    }

    fun load(aiConversationFile: AiConversationFile): PersistentAiConversation {
        return PersistentAiConversation(this, aiConversationFile)
    }

    fun createFile(firstMessageContent: String): AiConversationFile {
        return AiConversationFile.create(rootDirectory, firstMessageContent)
    }
}
