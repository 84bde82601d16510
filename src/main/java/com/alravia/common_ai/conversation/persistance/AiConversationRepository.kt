/*
 * Keeps an in-memory list of conversations tied to one store directory. setStorePath rebuilds the
 * list with one PersistentAiConversation per .jsonl file, using the file name as its id, without
 * reading any messages. createConversation and deleteConversation keep that list in step with
 * conversations as they are added or removed.
 */
package com.alravia.common_ai.conversation.persistance

import com.alravia.common_ai.conversation.AiConversation
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension

object AiConversationRepository {

    private val mutableConversations = mutableListOf<AiConversation>()
    val conversations : List<AiConversation>
        get() = mutableConversations

    private var currentStorePath: Path? = null
    val storePath : Path?
        get() = currentStorePath

    fun setStorePath(storePath: Path){
        currentStorePath = storePath
        // The list is cleared even when the directory doesn't exist, so pointing at a missing path
        // leaves it empty.
        mutableConversations.clear()
        if (Files.exists(storePath)) {
            Files.newDirectoryStream(storePath, "*").use { stream ->
                stream.asSequence()
                    .filter { Files.isRegularFile(it) && it.extension == "jsonl" }
                    .forEach { file ->
                        mutableConversations += PersistentAiConversation(file.nameWithoutExtension)
                    }
            }
        }
    }

    fun createConversation() : PersistentAiConversation {
        val conv = PersistentAiConversation()
        mutableConversations += conv
        return conv
    }

    fun deleteConversation(conversation: PersistentAiConversation){
        conversation.delete()
        mutableConversations -= conversation
    }

}
