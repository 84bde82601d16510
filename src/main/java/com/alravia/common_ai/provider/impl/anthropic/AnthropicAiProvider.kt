/*
 * Streams chat replies from a remote messages endpoint over server-sent events and lists the
 * models it offers. stream builds a JSON body with toClaudeRequest and toClaudeRole, and sends it
 * through the streaming client. It decodes each line with parseEvent, forwards text deltas to
 * onChunk, and stops at the first event that carries usage, which it passes to onComplete. A
 * failure on a single event goes to onError and the stream goes on; other failures reach onError
 * once, and cancellation is rethrown. listModels uses the plain HTTP client instead.
 */
package com.alravia.common_ai.provider.impl.anthropic

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicMessage
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicModelsResponse
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class AnthropicAiProvider(
    private val baseUrl: String = "https://api.anthropic.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {
    override val id = "Claude"
    override val apiDocumentationUrl = "https://platform.claude.com/settings/keys"
    override val modelsDocumentationUrl = "https://platform.claude.com/docs/en/about-claude/models/overview"
    override val description = "Cloud"
    override val tip: String = "<html>Require an account by <a href='https://console.anthropic.com'>Anthropic</a>"
    /**
     * The setter is private and this class never reassigns the value, so callers always see true.
     */
    override var providesUsageInfo: Boolean = true
        private set

    override fun toString(): String = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {

        // onComplete runs only when the flow finishes without throwing; otherwise onError gets the
        // exception.
        try {
            // Text deltas go to onChunk; the first event carrying usage ends the stream
            val usage = streamingHttpClient.streamSse {
                method = HttpMethod.Post
                url("$baseUrl/v1/messages")

                header("x-api-key", config.requiredApiKey)
                header("anthropic-version", "2023-06-01")

                contentType(ContentType.Application.Json)

                setBody(
                    toClaudeRequest(conversation, config.requiredModel)
                )
            }
                .map { line ->
                    parseEvent(line, onError)
                }
                .filterNotNull()
                .map { event ->
                    try {
                        // Only content_block_delta events produce output, and only when they hold
                        // delta text; other event types pass through for their usage alone.
                        if (event.type == "content_block_delta") {
                            event.delta?.text?.let { onChunk(it) }
                        }
                        // A non-null result here ends collection through firstOrNull, so later
                        // events are never read. An event that has both delta text and usage still
                        // forwards its text first.
                        event.usage?.let {
                            // Absent cache_creation counts become 0, so a usage event without
                            // cache data gives 0 for both cache-write fields.
                            AiUsage(
                                it.input_tokens,
                                it.cache_creation?.ephemeral_5m_input_tokens ?: 0L,
                                it.cache_creation?.ephemeral_1h_input_tokens ?: 0L,
                                it.cache_read_input_tokens,
                                it.output_tokens
                            )
                        }
                    } catch (e: Exception) {
                        // This also catches exceptions thrown by onChunk. They are reported, and
                        // the stream moves on to the next event.
                        onError(e)
                        null
                    }
                }
                .filterNotNull()
                .firstOrNull()

            // usage is null when the stream ends without any event that carries usage.
            onComplete(usage)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported through
            // onError.
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Trims the line and decodes it as an event. On any failure it reports a wrapped exception
     * that includes the raw line and returns null, so the caller skips that line.
     */
    private suspend fun parseEvent(line: String,  onError: suspend (Exception) -> Unit):AnthropicEvent?{
        return try {
            val serializedEvent = line.trim()
            json.decodeFromString<AnthropicEvent>(serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse Claude event [$line]", e))
            null
        }
    }


    /**
     * Returns the model ids in the order the response lists them. Request and decoding errors are
     * not caught here and reach the caller, unlike in stream.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        return httpClient.prepareRequest {
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            header("x-api-key", config.apiKey)
            header("anthropic-version", "2023-06-01")
        }.execute { response ->
            json.decodeFromString<AnthropicModelsResponse>(response.bodyAsText()).data.map { it.id }
        }
    }

    /**
     * Both apiKey and model must be non-null.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean =
        config.apiKey != null && config.model != null

    /**
     * Each conversation message becomes one request message, in the same order, with its role
     * mapped by toClaudeRole. By default the reply is capped at 1024 tokens and streaming is on.
     */
    private fun toClaudeRequest(
        conversation: AiConversation,
        model: String,
        maxTokens: Int = 1024,
        stream: Boolean = true
    ): AnthropicRequest {
        return AnthropicRequest(
            model,
            stream,
            maxTokens,
            conversation.messages.map { msg ->
                when (val c = msg.content) {
                    is AiContent.Text -> AnthropicMessage(
                        toClaudeRole(msg.role),
                        c.text
                    )
                }
            }
        )
    }


    private fun toClaudeRole(role: AiRole): String =
        when (role) {
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
            AiRole.SYSTEM -> "user" // system messages are sent with the user role
        }

}
