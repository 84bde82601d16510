/*
 * Tests two conversation stores against a fresh temporary directory. The first is the
 * ".conversation" file repository, which creates a file only when the first user text arrives and
 * names it from that text. The second is the JSON Lines repository, reached through static-style
 * calls and pointed at a directory with setStorePath. A separate test checks how a conversation
 * file's version header and message lines fail to read. The AfterTest hook deletes the directory
 * and everything the stores wrote into it.
 */
package com.alravia.common_ai.conversation

import com.alravia.common_ai.conversation.impl.persistent.AiConversationFile
import com.alravia.common_ai.conversation.impl.persistent.AiConversationRepository
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.conversation.persistance.PersistentAiConversation
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import com.alravia.common_ai.conversation.persistance.AiConversationRepository as JsonlRepository

class ConversationStoreTest {

    private val dir: Path = createTempDirectory("conversations")

    @AfterTest
    fun cleanUp() {
        dir.toFile().deleteRecursively()
    }

    /**
     * Builds the message shape that the stores return when read back.
     */
    private fun text(role: AiRole, text: String) = AiMessage(role, AiContent.Text(text))

    @Test
    fun `a conversation file starts at the first user text and holds every message`() {
        val repository = AiConversationRepository(dir / "store")
        val first = repository.newConversation()
        first.addTextMessage(AiRole.SYSTEM, "be brief")
        // A system message alone creates no file and no title, so the repository still lists
        // nothing.
        assertNull(first.file)
        assertNull(first.title)
        assertEquals(emptyList(), repository.list())

        first.addTextMessage(AiRole.USER, "Café à la carte!")
        first.addTextMessage(AiRole.ASSISTANT, "done")
        // The same first user text is used twice to force a name clash.
        val second = repository.newConversation().apply { addTextMessage(AiRole.USER, "Café à la carte!") }

        // Accents lose their marks, spaces become underscores and punctuation is dropped: "Café à
        // la carte!" becomes "Cafe_a_la_carte".
        assertEquals("Cafe_a_la_carte.conversation", first.file!!.path.name)
        // Titles keep their spaces, and a clashing title gets a "-1" suffix.
        assertEquals("Cafe a la carte-1", second.title)
        // The system message written before the file existed is still stored, so earlier messages
        // are held and written once the file appears.
        val stored = listOf(text(AiRole.SYSTEM, "be brief"), text(AiRole.USER, "Café à la carte!"), text(AiRole.ASSISTANT, "done"))
        // The first line of every file is the version header.
        assertEquals("version: 1", first.file!!.path.readLines().first())
        val listed = repository.list()
        assertEquals(setOf("Cafe a la carte", "Cafe a la carte-1"), listed.map { it.title }.toSet())
        // Loading the listed entry by its title returns all three messages in order.
        assertEquals(stored, repository.load(listed.single { it.title == "Cafe a la carte" }).messages)

        second.delete()
        assertNull(second.file)
        // Deleting the second conversation clears its file field and removes it from the listing,
        // leaving only the first file.
        assertEquals(listOf(first.file!!.path), repository.list().map { it.path })
    }

    @Test
    fun `a conversation file with a missing or other version line or an undecodable line fails to read`() {
        // Maps each file content to a fragment that the resulting error message must contain.
        val cases = mapOf(
            """{"role":"USER","content":{"type":"TEXT","text":"hi"}}""" to "missing version line",
            "version: 2\n" to "Unsupported conversation file version: [2]",
            "version: 1\nnot json\n" to "Failed to decode message from line: [not json]",
        )
        cases.entries.forEachIndexed { i, (content, message) ->
            val path = (dir / "bad-$i.conversation").apply { writeText(content) }
            // forExisting followed by getMessages must throw for each bad file.
            val error = assertFailsWith<RuntimeException> { AiConversationFile.forExisting(path).getMessages() }
            assertContains(error.message!!, message)
        }
    }

    @Test
    fun `the JSON Lines store lists, writes, reads and deletes conversations`() {
        // Two .jsonl files and one .txt file check that only the .jsonl files are listed.
        val line = """{"role":"USER","content":{"type":"TEXT","text":"old"}}"""
        (dir / "kept.jsonl").writeText("$line\n")
        (dir / "listed.jsonl").writeText("$line\n")
        (dir / "notes.txt").writeText("not a conversation")
        JsonlRepository.setStorePath(dir)
        // Ids are the file names without their .jsonl extension.
        assertEquals(setOf("kept", "listed"), JsonlRepository.conversations.map { (it as PersistentAiConversation).id }.toSet())

        val created = JsonlRepository.createConversation()
        created.addMessage("be brief", AiRole.SYSTEM)
        created.addMessage("hello there", AiRole.USER)
        created.addMessage("there hello", AiRole.ASSISTANT)
        // The id "be_brief" is derived from the first message even though that message has the
        // system role.
        assertEquals("be_brief", created.id)
        val reread = PersistentAiConversation("be_brief").apply { load() }
        // Only the user and assistant messages are read back, so the system message is not
        // persisted.
        assertEquals(listOf(text(AiRole.USER, "hello there"), text(AiRole.ASSISTANT, "there hello")), reread.messages)

        // A first message with no ASCII letter or digit still names one file that keeps every message.
        val unnamed = JsonlRepository.createConversation().apply { addMessage("¿¡!", AiRole.USER); addMessage("no", AiRole.ASSISTANT) }
        val other = JsonlRepository.createConversation().apply { addMessage("こんにちは", AiRole.USER) }
        // A first text with no ASCII letter or digit is named "Unnamed", and a second one becomes
        // "Unnamed-1".
        assertEquals(listOf("Unnamed", "Unnamed-1"), listOf(unnamed.id, other.id))
        assertEquals(2, (dir / "Unnamed.jsonl").readLines().size)

        val kept = JsonlRepository.conversations.first { (it as PersistentAiConversation).id == "kept" } as PersistentAiConversation
        // The text format is a "Conversation ID:" line followed by "[ROLE] " and the content's
        // toString for each message.
        assertEquals("Conversation ID: kept\n[USER] ${AiContent.Text("old")}\n", kept.getConversationText())

        // One made in this run and one listed but never loaded.
        JsonlRepository.deleteConversation(created)
        // A conversation that was listed but never loaded can still be deleted, and its file is
        // removed.
        JsonlRepository.deleteConversation(JsonlRepository.conversations.first { (it as PersistentAiConversation).id == "listed" } as PersistentAiConversation)
        // The .txt file and the unrelated .jsonl files survive both deletions.
        assertEquals(setOf("kept.jsonl", "notes.txt", "Unnamed.jsonl", "Unnamed-1.jsonl"), dir.listDirectoryEntries().map { it.name }.toSet())
        // Calling setStorePath again rescans the directory, so the listing reflects the files now
        // on disk.
        JsonlRepository.setStorePath(dir)
        assertEquals(setOf("kept", "Unnamed", "Unnamed-1"), JsonlRepository.conversations.map { (it as PersistentAiConversation).id }.toSet())
    }
}
