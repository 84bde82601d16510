package com.alravia.common_ai.conversation.persistance

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.text.Normalizer
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.useLines
import kotlin.io.path.writeText

/**
 * A persistent AI conversation that stores all messages in a file (JSON Lines format)
 * with a file name based on the truncated first message to avoid duplication.
 */
@Serializable
data class PersistentAiConversation(
    var id: String = "",
) : AiConversation {

    override val messages: MutableList<AiMessage> = mutableListOf()

    @Transient
    private var loaded = false

    val isEmpty
        get() = messages.isEmpty()

    /**
     * Adds a message to the conversation and saves it immediately to disk.
     */
    fun addMessage(text: String?, role: AiRole) {
        // A null text adds nothing and returns early.
        val message = AiMessage(role, AiContent.Text(text ?: return))
        messages.add(message)

        // Assign ID based on the first message content
        if (id.isBlank()) {
            // Set before the system check, so a leading system message names the file without ever
            // being written to it.
            id = generateUniqueConversationId(text)
        }

        // Skip persisting system messages
        if (role == AiRole.SYSTEM) return

        // Save message to file in JSON Lines format
        AiConversationRepository.storePath?.let { path ->
            val file = path.resolve("$id.jsonl")
            Files.createDirectories(path)
            // Appends one line per message and creates the file on the first write.
            file.writeText(json.encodeToString(message) + "\n", Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }

    /**
     * Loads all messages from the persisted file if not already loaded.
     */
    fun load() {
        if (loaded || id.isBlank()) return
        AiConversationRepository.storePath?.let { path ->
            val file = path.resolve("$id.jsonl")
            // With no file yet, loaded stays false and the in-memory messages are kept.
            if (!file.exists()) return
            // Once the file exists it replaces what is in memory, so unsaved system messages are
            // dropped here.
            messages.clear()
            file.useLines { lines ->
                lines.forEach { line ->
                    messages.add(json.decodeFromString<AiMessage>(line))
                }
            }
            loaded = true
        }
    }

    /**
     * Deletes the conversation file from disk.
     */
    fun delete() {
        messages.clear()
        if (id.isNotBlank()) {
            AiConversationRepository.storePath?.let { path ->
                val file = path.resolve("$id.jsonl")
                if (!file.exists()) return
                file.deleteIfExists()
            }
        }
    }

    /**
     * Retrieves the full conversation text, including messages.
     */
    fun getConversationText(): String {
        val sb = StringBuilder()
        load()
        sb.appendLine("Conversation ID: $id")
        messages.forEach {
            sb.appendLine("[${it.role}] ${it.content}")
        }
        return sb.toString()
    }

    /**
     * Generates a unique, filesystem-safe conversation ID based on the first message.
     */
    private fun generateUniqueConversationId(firstMessage: String?, maxLength: Int = 50): String {
        // Example: "Héllo wörld!" becomes "Hello_world_" and then "Hello_world". Truncation runs
        // before the trim, so the result can be shorter than maxLength. Input that leaves nothing,
        // such as "???", becomes "Unnamed".
        val normalized = Normalizer.normalize(firstMessage, Normalizer.Form.NFD)
            .replace(Regex("[^\\p{ASCII}]"), "") // Remove diacritics
            .replace(Regex("[^a-zA-Z0-9_-]"), "_") // Replace invalid characters with underscore
            .take(maxLength)
            .trim('_')
            .ifBlank { "Unnamed" }

        val basePath = AiConversationRepository.storePath
        if (basePath != null) {
            // Takes the first free name: base, then base-1, base-2, and so on.
            var file = basePath.resolve("$normalized.jsonl")
            var counter = 1
            while (file.exists()) {
                file = basePath.resolve("$normalized-$counter.jsonl")
                counter++
            }
            return file.nameWithoutExtension
        }
        return normalized
    }

    companion object {
        /**
         * Shared JSON configuration for AI messages.
         */
        private val json = Json {
            // Must stay false: JSON Lines needs each message on one line, and load() decodes the
            // file line by line.
            prettyPrint = false
            isLenient = true
            // Extra fields in stored lines are skipped instead of failing the decode.
            ignoreUnknownKeys = true
        }
    }
}
