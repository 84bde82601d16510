/*
 * Stores one conversation as a UTF-8 text file: a version header line, then one JSON-encoded
 * message per line. create picks a unique file name from the first message's text and writes the
 * header, while forExisting wraps a file already on disk. getMessages rereads and checks the
 * header, then decodes each non-blank line through AiMessageCodec. appendMessage and
 * appendMessages only encode and append lines, so they rely on the header having been written by
 * create.
 */
package com.alravia.common_ai.conversation.impl.persistent

import com.alravia.common_ai.conversation.message.AiMessage
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer
import kotlin.io.path.appendText
import kotlin.io.path.writeText

class AiConversationFile private constructor(path: Path) {

    companion object {

        const val FILE_EXTENSION = "conversation"

        /**
         * After NFD decomposition, accented letters become a base letter plus combining marks;
         * this strips those marks and any other non-ASCII runs.
         */
        private val NON_ASCII_REGEX = Regex("[^\\p{ASCII}]+")
        private val INVALID_FILENAME_CHARS_REGEX = Regex("[^a-zA-Z0-9_-]+")
        private const val MAX_FILENAME_LENGTH = 50

        private const val FILE_FORMAT_VERSION = 1
        private const val VERSION_PREFIX = "version: "

        /**
         * Only existence is checked here; the header and version are checked later, in
         * getMessages.
         */
        fun forExisting(path: Path): AiConversationFile {
            if (!Files.exists(path)) {
                throw IllegalArgumentException("Conversation file does not exist: [$path]")
            }

            return AiConversationFile(path)
        }

        fun create(rootDirectory: Path, firstMessageContent: String): AiConversationFile {
            val path = createFile(firstMessageContent, rootDirectory)
            // Without this header line, getMessages rejects the file.
            path.writeText("$VERSION_PREFIX${FILE_FORMAT_VERSION}\n")
            return AiConversationFile(path)
        }

        /**
         * Files.createFile fails when the name is taken, so the loop tries base, base-1, base-2
         * and so on until one succeeds. For example, Hello_world.conversation becomes
         * Hello_world-1.conversation. Other IO errors propagate.
         */
        private fun createFile(firstMessageContent: String, rootDirectory: Path): Path {
            val baseName = sanitizeFileName(firstMessageContent)

            val fileName = "$baseName.$FILE_EXTENSION"

            Files.createDirectories(rootDirectory)
            var candidatePath = rootDirectory.resolve(fileName)

            var counter = 1
            while (true) {
                try {
                    return Files.createFile(candidatePath)
                } catch (_: FileAlreadyExistsException) {
                    candidatePath = rootDirectory.resolve("$baseName-$counter.$FILE_EXTENSION")
                    counter++
                }
            }
        }

        /**
         * Example: "Café au lait!" becomes "Cafe au lait!", then "Cafe_au_lait_", then
         * "Cafe_au_lait". Truncation to 50 happens before trimming, so the result can be shorter.
         * Input with nothing usable yields "Unnamed".
         */
        private fun sanitizeFileName(firstMessageContent: String): String {
            // Replace diacritics with base ASCII characters (é -> e, ó -> o, etc.)
            val withoutDiacritics = Normalizer.normalize(firstMessageContent, Normalizer.Form.NFD)
                .replace(NON_ASCII_REGEX, "")

            // Replace any non-alphanumeric characters with underscore
            val sanitized = withoutDiacritics.replace(INVALID_FILENAME_CHARS_REGEX, "_")

            // Trim to max length of 50 characters
            val finalText = sanitized.take(MAX_FILENAME_LENGTH).trim('_')

            return finalText.ifBlank { "Unnamed" }
        }
    }

    val path: Path = path.toAbsolutePath().normalize()

    /**
     * Example: Cafe_au_lait-1.conversation gives "Cafe au lait-1"; hyphens and counter suffixes
     * stay.
     */
    val title: String by lazy {
        val fileName = path.fileName.toString()
        fileName.substringBeforeLast('.').replace('_', ' ')
    }

    fun getMessages(): List<AiMessage> {
        val messages = mutableListOf<AiMessage>()

        // useLines closes the file even when one of the exceptions below is thrown.
        path.toFile().useLines(Charsets.UTF_8) { lines ->
            val lineIterator = lines.iterator()

            if (!lineIterator.hasNext()) {
                throw RuntimeException("Conversation file is empty: [$path]")
            }

            val versionLine = lineIterator.next()
            if (!versionLine.startsWith(VERSION_PREFIX)) {
                throw RuntimeException("Invalid conversation file format: missing version line in [$path]")
            }

            val version = versionLine.substringAfter(VERSION_PREFIX).trim()
            if (version != FILE_FORMAT_VERSION.toString()) {
                throw RuntimeException("Unsupported conversation file version: [$version] in [$path]")
            }

            while (lineIterator.hasNext()) {
                val line = lineIterator.next()
                // Blank lines are skipped rather than treated as decode errors.
                if (line.isBlank()) {
                    continue
                }
                try {
                    val message = AiMessageCodec.decode(line)
                    messages.add(message)
                } catch (e: Exception) {
                    throw RuntimeException("Failed to decode message from line: [$line] in file [$path]", e)
                }
            }
        }

        return messages
    }


    fun appendMessage(message: AiMessage) {
        // The newline is the record separator, which works because the codec writes compact JSON
        // with no raw line breaks.
        val encodedMessage = "${AiMessageCodec.encode(message)}\n"
        path.appendText(encodedMessage)
    }

    fun appendMessages(messages: List<AiMessage>) {
        // All lines are joined first, so the batch is written with a single append call.
        val encodedMessages = messages.joinToString(separator = "") { message ->
            "${AiMessageCodec.encode(message)}\n"
        }
        path.appendText(encodedMessages)
    }

    @Throws(IOException::class)
    fun delete() {
        Files.delete(path)
    }


    override fun toString(): String {
        return "AiConversationFile(path=$path, title='$title')"
    }
}
