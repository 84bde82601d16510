/*
 * Streams chat completions from a remote chat API and lists the models it offers. The
 * callback-style `stream` collects the Flow-returning `stream`, which builds a request from the
 * conversation through toVeniceRequest and toVeniceRole, reads server-sent event lines, decodes
 * each with parseEvent, and forwards text as Chunk events until getUsage finds a usage report.
 * Failures inside the flow become Error events instead of exceptions, except cancellation, and one
 * Complete event carrying the usage or null is sent last. listModels and isConfigComplete are
 * independent one-shot helpers.
 */
package com.alravia.common_ai.provider.impl.venice

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiProviderEvent
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.venice.http.VeniceEvent
import com.alravia.common_ai.provider.impl.venice.http.VeniceModelsResponse
import com.alravia.common_ai.provider.impl.venice.http.VeniceRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json

class VeniceAiProvider(
    private val baseUrl: String = "https://api.venice.ai",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id: String = "Venice"
    override val apiDocumentationUrl: String = "https://venice.ai/settings/api"
    override val modelsDocumentationUrl: String = "https://docs.venice.ai/api-reference/endpoint/models/list"
    override val description: String = "Cloud"
    override val tip: String = "<html>Require an account by <a href='https://venice.ai'>Venice AI</a>"
    override val providesUsageInfo: Boolean = true

    override fun toString(): String {
        return id
    }

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
        // Callbacks run in event order on the collecting coroutine, so onComplete fires once after
        // every onChunk and onError, even when errors occurred.
        stream(config, conversation).collect { event ->
            when (event) {
                is AiProviderEvent.Chunk -> onChunk(event.text)
                is AiProviderEvent.Complete -> onComplete(event.usage)
                is AiProviderEvent.Error -> onError(event.exception)
            }
        }
    }

    suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation
    ): Flow<AiProviderEvent> = channelFlow {
        // Stays null when the request fails or no event reports usage, and is then sent as
        // Complete(null).
        var usage: AiUsage? = null

        try {
            val unparsedEventFlow = streamingHttpClient.streamSse {
                method = HttpMethod.Post
                // A configured endpoint URL replaces baseUrl for chat requests only.
                url("${config.endpointUrl ?: baseUrl}/api/v1/chat/completions")
                header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
                contentType(ContentType.Application.Json)
                setBody(
                    toVeniceRequest(
                        conversation = conversation,
                        model = config.requiredModel,
                        stream = true,
                        temperature = config.temperature,
                    )
                )
            }

            // The "[DONE]" terminator is dropped before decoding so it does not surface as a parse
            // error. Lines that fail to decode are reported and skipped, and the stream continues.
            val eventFlow = unparsedEventFlow
                .filter { it != "[DONE]" }
                .mapNotNull { parseEvent(it, this) }

            // Text chunks are forwarded as they arrive; the first event carrying usage ends the stream
            val usageFlow = eventFlow.mapNotNull { event ->
                try {
                    // Each choice's non-null content is sent as its own Chunk, in choice order.
                    event.choices?.mapNotNull { it.effectiveContent }?.forEach { chunk ->
                        send(AiProviderEvent.Chunk(chunk))
                    }
                    getUsage(event)
                } catch (e: Exception) {
                    // A failure while handling one event is reported and the event yields no
                    // usage, so collection moves on to the next event.
                    send(AiProviderEvent.Error(RuntimeException("failed to process Venice event [$event]", e)))
                    null
                }
            }

            // firstOrNull stops collecting at the first non-null usage, which ends the upstream
            // SSE flow. If no event carries usage, the whole stream is read and null is returned.
            usage = usageFlow.firstOrNull()
        } catch (e: CancellationException) {
            // Rethrown so cancellation by the collector ends the flow instead of being turned into
            // an Error and a Complete.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as the request or stream failing, is reported once, after
            // which Complete is still sent.
            send(AiProviderEvent.Error(e))
        }

        send(AiProviderEvent.Complete(usage))
    }

    private suspend fun parseEvent(
        line: String,
        producerScope: ProducerScope<AiProviderEvent>
    ): VeniceEvent? {
        return try {
            // Surrounding whitespace from the SSE line is removed before JSON decoding.
            val serializedEvent = line.trim()
            json.decodeFromString<VeniceEvent>(serializedEvent)
        } catch (e: Exception) {
            producerScope.send(AiProviderEvent.Error(RuntimeException("failed to parse Venice event [$line]", e)))
            null
        }
    }

    private fun getUsage(event: VeniceEvent): AiUsage? {
        val usage = event.usage ?: return null
        // Cached prompt tokens are split out of the input count. For example, 1000 prompt tokens
        // with 200 cached give uncachedInputTokens 800 and cachedReadInputTokens 200.
        return AiUsage(
            uncachedInputTokens = usage.prompt_tokens - usage.prompt_tokens_details.cached_tokens,
            cachedInputWriteFiveMinutesTokens = 0,
            cachedInputWriteOneHourTokens = 0,
            cachedReadInputTokens = usage.prompt_tokens_details.cached_tokens,
            outputTokens = usage.completion_tokens,
        )
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        // https://docs.venice.ai/api-reference/endpoint/models/list
        val apiKey = config.requiredApiKey

        // The models query always targets baseUrl and sends only the authorization header.
        val response: String = httpClient.get("$baseUrl/api/v1/models") {
            header(HttpHeaders.Authorization, "Bearer $apiKey")
        }.body()

        // Model ids are returned in ascending string order. An empty data list gives an empty
        // result.
        return json.decodeFromString<VeniceModelsResponse>(response).data.map { it.id }.sorted()
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        // Only the key and the model are required. The endpoint falls back to baseUrl, and
        // temperature may be null.
        return config.apiKey != null && config.model != null
    }

    private fun toVeniceRequest(
        conversation: AiConversation,
        model: String,
        stream: Boolean,
        temperature: Double?,
    ): VeniceRequest {
        // Messages map one-to-one and keep the conversation's order.
        val veniceMessages = conversation.messages.map { msg ->
            when (val content = msg.content) {
                is AiContent.Text -> VeniceRequest.VeniceMessage(
                    role = toVeniceRole(msg.role),
                    content = content.text,
                )
            }
        }
        // The stream options object is built with true on every request, whatever the stream
        // argument is.
        return VeniceRequest(
            model = model,
            stream = stream,
            stream_options = VeniceRequest.VeniceStreamOptions(true),
            messages = veniceMessages,
            temperature = temperature,
        )
    }

    /**
     * The when has no else branch, so adding an AiRole value stops this from compiling until the
     * new role is mapped.
     */
    private fun toVeniceRole(role: AiRole): String = when (role) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }
}
