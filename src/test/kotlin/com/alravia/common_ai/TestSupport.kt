package com.alravia.common_ai

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.impl.in_memory.InMemoryAiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.sse.SSE
import io.ktor.serialization.kotlinx.json.json
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

val testJson = Json { ignoreUnknownKeys = true }

/** The caller's client: SSE and JSON content negotiation over the given engine. */
fun newClient(engine: HttpClientEngine = CIO.create()) = HttpClient(engine) {
    install(SSE)
    install(ContentNegotiation) { json(testJson) }
}

/** More than one message, with every role, as a provider sends it. */
val conversation: AiConversation = InMemoryAiConversation(
    listOf(
        AiMessage(AiRole.SYSTEM, AiContent.Text("be brief")),
        AiMessage(AiRole.USER, AiContent.Text("hello there")),
        AiMessage(AiRole.ASSISTANT, AiContent.Text("there hello")),
        AiMessage(AiRole.USER, AiContent.Text("bye now")),
    )
)

class Recorded(val uri: String, val headers: Headers, val body: String)

/**
 * Answers every request on 127.0.0.1 with the given status and body, and keeps what it got. With
 * holdOpen the body is sent and the connection kept open until close.
 */
class LocalServer(status: Int, contentType: String, body: String, holdOpen: Boolean = false) : AutoCloseable {
    val requests = CopyOnWriteArrayList<Recorded>()
    private val closed = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += Recorded(exchange.requestURI.toString(), exchange.requestHeaders, exchange.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", contentType)
            exchange.sendResponseHeaders(status, if (holdOpen) 0 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes); it.flush(); if (holdOpen) closed.await() }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() {
        closed.countDown()
        server.stop(0)
    }
}

class StreamResult(
    val chunks: List<String>,
    val usage: AiUsage?,
    val completed: Boolean,
    val errors: List<Exception>,
    val requests: List<Recorded>,
)

/**
 * One provider's stream, as the tests drive it: the events a server sends, the usage they carry and
 * the first words of the errors that a line that does not parse, or a failing onChunk, gives.
 */
class StreamCase(
    val create: (url: String, streaming: StreamingHttpClient, client: HttpClient) -> AiProvider,
    val config: (url: String) -> AiProviderConfig,
    val events: List<String>,
    val usage: AiUsage?,
    val parseError: String,
    val processError: String?,
    val ndjson: Boolean = false,
) {
    fun body(events: List<String> = this.events) =
        if (ndjson) events.joinToString("\n", postfix = "\n") else events.joinToString("") { "data: $it\n\n" }

    fun run(
        body: String = body(),
        status: Int = 200,
        config: (String) -> AiProviderConfig = this.config,
        failOn: String? = null,
        holdOpen: Boolean = false,
    ): StreamResult = runBlocking {
        LocalServer(status, if (ndjson) "application/x-ndjson" else "text/event-stream", body, holdOpen).use { server ->
            val client = newClient()
            val chunks = mutableListOf<String>()
            val errors = mutableListOf<Exception>()
            var usage: AiUsage? = null
            var completed = false
            val firstChunk = CompletableDeferred<Unit>()
            val job = launch {
                create(server.url, StreamingHttpClient(client), client).stream(
                    config(server.url),
                    conversation,
                    onChunk = { if (it == failOn) throw IllegalStateException("boom"); chunks += it; firstChunk.complete(Unit) },
                    onComplete = { usage = it; completed = true },
                    onError = { errors += it },
                )
            }
            // A body held open never ends, so the caller cancels once the first chunk is in.
            if (holdOpen) {
                withTimeoutOrNull(10_000) { firstChunk.await() }
                job.cancel()
            }
            job.join()
            client.close()
            StreamResult(chunks, usage, completed, errors, server.requests.toList())
        }
    }
}

fun assertJson(expected: String, actual: String) =
    assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(actual))
