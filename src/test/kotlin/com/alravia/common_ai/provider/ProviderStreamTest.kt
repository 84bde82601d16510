/*
 * Drives each provider's stream against a LocalServer that replies with a canned event body,
 * through StreamCase. It checks the single request sent (path, auth header and JSON body), then
 * the chunks, usage and completion that the callbacks received. Each StreamCase holds one
 * provider's events, its expected usage and the prefixes of its parse and process errors. The
 * cross-provider tests loop over allCases to cover an unparsable line, a failing onChunk, a
 * cancelled body and a missing key or model. The OpenAI-compatible providers share chatEvents.
 */
package com.alravia.common_ai.provider

import com.alravia.common_ai.StreamCase
import com.alravia.common_ai.StreamResult
import com.alravia.common_ai.assertJson
import com.alravia.common_ai.conversation
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.http.StreamingHttpException
import com.alravia.common_ai.LocalServer
import com.alravia.common_ai.newClient
import com.alravia.common_ai.provider.impl.anthropic.AnthropicAiProvider
import com.alravia.common_ai.provider.impl.azure.openai.AzureOpenAiAiProvider
import com.alravia.common_ai.provider.impl.deepseek.DeepSeekAiProvider
import com.alravia.common_ai.provider.impl.gemini.GeminiAiProvider
import com.alravia.common_ai.provider.impl.grok.GrokAiProvider
import com.alravia.common_ai.provider.impl.mistral.MistralAiProvider
import com.alravia.common_ai.provider.impl.ollama.OllamaAiProvider
import com.alravia.common_ai.provider.impl.openai.OpenAiAiProvider
import com.alravia.common_ai.provider.impl.subscription.SubscriptionAiProvider
import com.alravia.common_ai.provider.impl.venice.VeniceAiProvider
import com.alravia.common_ai.testJson
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * The server URL is ignored here, because these providers receive it through their constructor.
 */
private val keyAndModel = { _: String -> AiProviderConfig(apiKey = "k", model = "m") }

/**
 * The text is inserted without escaping, so it must contain no quote or backslash.
 */
private fun chat(text: String) = """{"id":"c1","created":1,"model":"m","choices":[{"index":0,"delta":{"content":"$text"}}]}"""

/** A chat-completions stream; the usage chunk fits the usage class of every provider that reads it. */
private val chatEvents = listOf(
    chat("a"), chat(" b"),
    """{"id":"c1","created":1,"model":"m","choices":[],"usage":{"prompt_tokens":10,"completion_tokens":2,"total_tokens":12,
       "prompt_cache_hit_tokens":4,"prompt_cache_miss_tokens":6,"prompt_tokens_details":{"cached_tokens":4}}}""".replace("\n", ""),
    "[DONE]",
)

/** 10 input tokens of which 4 are cached, 2 output tokens. */
private val cachedSplit = AiUsage(6, 0, 0, 4, 2)

/**
 * The TestSupport conversation as role/content pairs, with lowercase roles and plain string
 * content.
 */
private const val CHAT_MESSAGES = """[{"role":"system","content":"be brief"},{"role":"user","content":"hello there"},
    {"role":"assistant","content":"there hello"},{"role":"user","content":"bye now"}]"""

/**
 * Usage comes from response.completed: 10 input tokens with 4 cached becomes 6 uncached and 4
 * cached, which is cachedSplit.
 */
private val openAi = StreamCase(
    { url, s, c -> OpenAiAiProvider(url, s, c, testJson) }, keyAndModel,
    listOf(
        """{"type":"response.created"}""",
        """{"type":"response.output_text.delta","delta":"a"}""",
        """{"type":"response.output_text.delta","delta":" b"}""",
        """{"type":"response.completed","response":{"usage":{"input_tokens":10,"input_tokens_details":{"cached_tokens":4},"output_tokens":2,"total_tokens":12}}}""",
    ),
    cachedSplit, "failed to parse OpenAi event", "failed to process OpenAi event",
)
/**
 * The input_tokens of 99 in message_start is not in the expected usage; the message_delta counts
 * 3, 5, 7, 4 and 2 are. The process error is the onChunk's own "boom".
 */
private val claude = StreamCase(
    { url, s, c -> AnthropicAiProvider(url, s, c, testJson) }, keyAndModel,
    listOf(
        """{"type":"message_start","message":{"usage":{"input_tokens":99}}}""",
        """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":"a"}}""",
        """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":" b"}}""",
        """{"type":"message_delta","delta":{"stop_reason":"end_turn"},"usage":{"input_tokens":3,"cache_creation":
           {"ephemeral_5m_input_tokens":5,"ephemeral_1h_input_tokens":7},"cache_read_input_tokens":4,"output_tokens":2}}""".replace("\n", ""),
    ),
    AiUsage(3, 5, 7, 4, 2), "failed to parse Claude event", "boom",
)
/**
 * The whole request URL comes from endpointUrl, and no model is set.
 */
private val azure = StreamCase(
    { _, s, _ -> AzureOpenAiAiProvider(s, testJson) },
    { url -> AiProviderConfig(apiKey = "k", endpointUrl = "$url/openai/deployments/d/chat/completions?api-version=1") },
    chatEvents, cachedSplit, "failed to parse AzureOpenAi event", "failed to process",
)
private val deepSeek = StreamCase(
    { url, s, c -> DeepSeekAiProvider(url, s, c, testJson) }, keyAndModel,
    chatEvents, cachedSplit, "failed to parse DeepSeek event", "failed to process DeepSeek event",
)
/**
 * Both events carry usage, and the expected usage keeps all 10 prompt tokens uncached, with 4
 * cached and 2 output taken from the last event.
 */
private val gemini = StreamCase(
    { url, s, c -> GeminiAiProvider(url, s, c, testJson) }, keyAndModel,
    listOf(
        """{"candidates":[{"content":{"parts":[{"text":"a"}]}}],"usageMetadata":{"promptTokenCount":10,"candidatesTokenCount":1,"cachedContentTokenCount":4}}""",
        """{"candidates":[{"content":{"parts":[{"text":" b"}]},"finishReason":"STOP"}],"usageMetadata":{"promptTokenCount":10,"candidatesTokenCount":2,"cachedContentTokenCount":4}}""",
    ),
    AiUsage(10, 0, 0, 4, 2), "failed to parse Gemini event", "failed to process Gemini event",
)
private val grok = StreamCase(
    { url, s, c -> GrokAiProvider(url, s, c, testJson) }, keyAndModel,
    chatEvents, cachedSplit, "failed to parse Grok event", "failed to process Grok event",
)
private val mistral = StreamCase(
    { url, s, c -> MistralAiProvider(url, s, c, testJson) }, keyAndModel,
    chatEvents, cachedSplit, "failed to parse Mistral event", "failed to process Mistral event",
)
/**
 * The closing line carries eval_count, but the expected usage is null.
 */
private val ollama = StreamCase(
    { _, s, c -> OllamaAiProvider(s, c, testJson) },
    { url -> AiProviderConfig(model = "m", endpointUrl = url) },
    listOf(
        """{"message":{"role":"assistant","content":"a"},"done":false}""",
        """{"message":{"role":"assistant","content":" b"},"done":false}""",
        """{"done":true,"eval_count":2}""",
    ),
    null, "failed to parse Ollama event", "failed to process Ollama event", ndjson = true,
)
/**
 * DELTA events carry the text in chunk, and no usage is expected.
 */
private val subscription = StreamCase(
    { url, s, c -> SubscriptionAiProvider(url, s, c, testJson) }, keyAndModel,
    listOf("""{"type":"DELTA","chunk":"a"}""", """{"type":"DELTA","chunk":" b"}""", """{"type":"DONE"}"""),
    null, "failed to parse event", "failed to process event",
)
// The callbacks only hand on what the Flow gives, so an exception from onChunk is the caller's own.
private val venice = StreamCase(
    { url, s, c -> VeniceAiProvider(url, s, c, testJson) },
    { AiProviderConfig(apiKey = "k", model = "m", temperature = 0.5) },
    chatEvents, cachedSplit, "failed to parse Venice event", null,
)

/**
 * Every case is listed, including Venice, whose null processError makes the onChunk test skip it.
 */
private val allCases = listOf(openAi, claude, azure, deepSeek, gemini, grok, mistral, ollama, subscription, venice)

class ProviderStreamTest {

    // requests.single() asserts exactly one request. A null header skips the header check, and the
    // body is compared as parsed JSON, so key order and whitespace don't matter.
    private fun StreamResult.assertSent(uri: String, header: Pair<String, String>?, body: String) {
        val request = requests.single()
        assertEquals(uri, request.uri)
        header?.let { (name, value) -> assertEquals(value, request.headers.getFirst(name)) }
        assertJson(body, request.body)
    }

    // The normal outcome: no errors, both chunks in order, onComplete called and the expected
    // usage.
    private fun StreamResult.assertReply(usage: AiUsage?) {
        assertEquals(emptyList(), errors)
        assertEquals(listOf("a", " b"), chunks)
        assertTrue(completed)
        assertEquals(usage, this.usage)
    }

    @Test
    fun `OpenAI streams output text deltas and the completed usage`() {
        val result = openAi.run()
        // OpenAI keeps the system role, sends assistant history as output_text and sets store to
        // false.
        result.assertSent(
            "/v1/responses", "Authorization" to "Bearer k",
            """{"model":"m","stream":true,"store":false,"input":[
               {"role":"system","content":[{"type":"input_text","text":"be brief"}]},
               {"role":"user","content":[{"type":"input_text","text":"hello there"}]},
               {"role":"assistant","content":[{"type":"output_text","text":"there hello"}]},
               {"role":"user","content":[{"type":"input_text","text":"bye now"}]}]}""",
        )
        result.assertReply(cachedSplit)
    }

    @Test
    fun `Claude streams text deltas and maps its cache buckets`() {
        val result = claude.run()
        // The system text is sent as a user-role message, and max_tokens is fixed at 1024.
        result.assertSent(
            "/v1/messages", "x-api-key" to "k",
            """{"model":"m","stream":true,"max_tokens":1024,"messages":[{"role":"user","content":"be brief"},
               {"role":"user","content":"hello there"},{"role":"assistant","content":"there hello"},{"role":"user","content":"bye now"}]}""",
        )
        // The anthropic-version header is sent with a fixed value.
        assertEquals("2023-06-01", result.requests.single().headers.getFirst("anthropic-version"))
        result.assertReply(AiUsage(3, 5, 7, 4, 2))
    }

    @Test
    fun `Azure OpenAI posts to the endpoint URL and splits cached prompt tokens`() {
        val result = azure.run()
        // The Azure body names no model and asks for usage through stream_options.
        result.assertSent(
            "/openai/deployments/d/chat/completions?api-version=1", "Authorization" to "Bearer k",
            """{"stream":true,"stream_options":{"include_usage":true},"messages":$CHAT_MESSAGES}""",
        )
        result.assertReply(cachedSplit)
    }

    @Test
    fun `DeepSeek splits cache hits out of the prompt tokens`() {
        val result = deepSeek.run()
        // DeepSeek sends no stream_options, yet cachedSplit is still expected because the server
        // sends a usage chunk regardless.
        result.assertSent("/v1/chat/completions", "Authorization" to "Bearer k", """{"model":"m","stream":true,"messages":$CHAT_MESSAGES}""")
        result.assertReply(cachedSplit)
    }

    @Test
    fun `Gemini sends the key and model in the URL and reports the last usage`() {
        val result = gemini.run()
        // The key travels both as a query parameter and as the x-goog-api-key header, and the
        // assistant role is renamed "model".
        result.assertSent(
            "/v1beta/models/m:streamGenerateContent?alt=sse&key=k", "x-goog-api-key" to "k",
            """{"contents":[{"role":"user","parts":[{"text":"be brief"}]},{"role":"user","parts":[{"text":"hello there"}]},
               {"role":"model","parts":[{"text":"there hello"}]},{"role":"user","parts":[{"text":"bye now"}]}],"generationConfig":null}""",
        )
        // The last usage event wins: the output count is 2 from the second event, not 1 from the
        // first.
        result.assertReply(AiUsage(10, 0, 0, 4, 2))
    }

    @Test
    fun `Grok asks for usage and splits cached prompt tokens`() {
        val result = grok.run()
        result.assertSent(
            "/v1/chat/completions", "Authorization" to "Bearer k",
            """{"model":"m","stream":true,"stream_options":{"include_usage":true},"messages":$CHAT_MESSAGES}""",
        )
        result.assertReply(cachedSplit)
    }

    @Test
    fun `Mistral streams chunk deltas and splits cached prompt tokens`() {
        val result = mistral.run()
        result.assertSent("/v1/chat/completions", "Authorization" to "Bearer k", """{"model":"m","stream":true,"messages":$CHAT_MESSAGES}""")
        result.assertReply(cachedSplit)
    }

    @Test
    fun `Ollama reads NDJSON lines from the endpoint and reports no usage`() {
        val result = ollama.run()
        // No auth header is checked (null), and the JSON places stream after messages.
        result.assertSent("/api/chat", null, """{"model":"m","messages":$CHAT_MESSAGES,"stream":true}""")
        result.assertReply(null)
    }

    @Test
    fun `Subscription sends typed input items and streams delta events`() {
        val result = subscription.run()
        // Roles stay uppercase and content stays a typed object, matching the conversation's own
        // model.
        result.assertSent(
            "/ai/v1/chat", "X-API-Key" to "k",
            """{"modelId":"m","input":[{"role":"SYSTEM","content":{"type":"TEXT","text":"be brief"}},
               {"role":"USER","content":{"type":"TEXT","text":"hello there"}},
               {"role":"ASSISTANT","content":{"type":"TEXT","text":"there hello"}},
               {"role":"USER","content":{"type":"TEXT","text":"bye now"}}]}""",
        )
        result.assertReply(null)
    }

    @Test
    fun `Venice sends the temperature and streams through the callbacks`() {
        val result = venice.run()
        // The temperature of 0.5 from the config is added to the body.
        result.assertSent(
            "/api/v1/chat/completions", "Authorization" to "Bearer k",
            """{"model":"m","stream":true,"stream_options":{"include_usage":true},"messages":$CHAT_MESSAGES,"temperature":0.5}""",
        )
        result.assertReply(cachedSplit)
    }

    // Besides the callbacks, Venice exposes stream as a Flow of AiProviderEvent, collected here
    // with toList until it completes.
    @Test
    fun `Venice streams a flow of provider events`() = runBlocking {
        LocalServer(200, "text/event-stream", venice.body()).use { server ->
            val client = newClient()
            // The config has no temperature, so the body differs from the callback test, but the
            // events are the same.
            val events = VeniceAiProvider(server.url, StreamingHttpClient(client), client, testJson)
                .stream(AiProviderConfig(apiKey = "k", model = "m"), conversation).toList()
            client.close()
            // Usage arrives as a Complete event after both Chunk events.
            assertEquals(listOf(AiProviderEvent.Chunk("a"), AiProviderEvent.Chunk(" b"), AiProviderEvent.Complete(cachedSplit)), events)
        }
    }

    @Test
    fun `a non-2xx answer ends in onError with the response body and no onComplete`() {
        // A 401 status gives exactly one StreamingHttpException, whose message carries the
        // response body, and onComplete never runs.
        val result = grok.run(body = """{"error":"invalid key"}""", status = 401)
        val error = assertIs<StreamingHttpException>(result.errors.single())
        assertContains(error.message!!, """responseBody=[{"error":"invalid key"}]""")
        assertFalse(result.completed)
        val refused = ollama.run(body = """{"error":"model 'm' not found"}""", status = 404)
        // Ollama's failure message uses a different format: the status, then ". Text:" and the
        // quoted body.
        assertContains(assertIs<StreamingHttpException>(refused.errors.single()).message!!, """404 Not Found. Text: "{"error":"model 'm' not found"}"""")
        assertFalse(refused.completed)
    }

    @Test
    fun `a line that does not parse is reported and the stream goes on`() {
        for (case in allCases) {
            // "{not json" is inserted after the first event, as an SSE data event or an NDJSON
            // line to match the case.
            val result = case.run(body = case.body(case.events.take(1) + "{not json" + case.events.drop(1)))
            // The only error starts with the case's parseError. Everything else matches a clean
            // stream, so the bad line is skipped and the stream goes on.
            assertTrue(result.errors.single().message!!.startsWith(case.parseError), "${result.errors}")
            assertEquals(listOf("a", " b"), result.chunks)
            assertTrue(result.completed)
            assertEquals(case.usage, result.usage)
        }
    }

    @Test
    fun `a failing onChunk is reported and the stream goes on`() {
        for (case in allCases.filter { it.processError != null }) {
            // onChunk throws on "a" before recording it, so only " b" is kept.
            val result = case.run(failOn = "a")
            // The error must start with the case's processError, which Claude leaves as "boom".
            assertTrue(result.errors.single().message!!.startsWith(case.processError!!), "${result.errors}")
            assertEquals(listOf(" b"), result.chunks)
            assertTrue(result.completed)
            assertEquals(case.usage, result.usage)
        }
    }

    @Test
    fun `a stream cancelled while its body is read ends with no error and no onComplete`() {
        for (case in allCases) {
            // The body stops at the first event that contains "a". For openAi, indexOfFirst gives
            // 1, so the first two events are sent while the server holds the connection open.
            val result = case.run(body = case.body(case.events.take(case.events.indexOfFirst { "\"a\"" in it } + 1)), holdOpen = true)
            // Cancelling after the first chunk reports no error, and onComplete never runs.
            assertEquals(emptyList(), result.errors)
            assertEquals(listOf("a"), result.chunks)
            assertFalse(result.completed)
        }
    }

    @Test
    fun `a missing key or model ends in onError before any request`() {
        for (case in allCases) {
            // Key and model are both cleared, while the Azure and Ollama configs keep their
            // endpoint.
            val result = case.run(config = { case.config(it).copy(apiKey = null, model = null) })
            val error = result.errors.single()
            // The IllegalArgumentException may be wrapped, so the whole cause chain is searched.
            assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is IllegalArgumentException }, "$error")
            // The config is rejected before anything reaches the server.
            assertEquals(emptyList(), result.requests)
        }
    }

    @Test
    fun `Subscription error events each reach onError with their message`() {
        // Each of the four ERROR event types maps to its own onError message, and the
        // invalid-model message names the configured model "m".
        val result = subscription.run(
            body = subscription.body(
                listOf(
                    """{"type":"ERROR","message":"overloaded"}""", """{"type":"ERROR_INVALID_MODEL"}""",
                    """{"type":"ERROR_NO_USABLE_LICENSE"}""", """{"type":"ERROR_REQUEST_TOO_LARGE"}""",
                )
            )
        )
        assertEquals(
            listOf("streaming error: overloaded", "invalid model: m", "no license associated with the API key", "request too large"),
            result.errors.map { it.message },
        )
        // Error events do not end the stream early, so onComplete still runs.
        assertTrue(result.completed)
    }
}
