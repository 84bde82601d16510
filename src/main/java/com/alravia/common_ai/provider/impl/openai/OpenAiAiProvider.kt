/*
 * Streams a conversation to the OpenAI Responses endpoint as server-sent events and reports
 * progress through callbacks. Each event line is parsed into an event; text deltas go to onChunk,
 * and the token usage from the completed event goes to onComplete. Conversation messages are
 * mapped to request messages by the extension functions at the end, where the role picks both the
 * role string and the content type. A plain HTTP client lists the available models. A failure on a
 * single event is reported to onError and the stream continues, while cancellation is rethrown
 * rather than reported.
 */
package com.alravia.common_ai.provider.impl.openai

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.openai.http.OpenAiModelsResponse
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest
import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class OpenAiAiProvider(
    private val baseUrl: String = "https://api.openai.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id: String = "OpenAI"
    override val apiDocumentationUrl: String = "https://platform.openai.com/account/api-keys"
    override val modelsDocumentationUrl: String = "https://platform.openai.com/docs/models/compare"
    override val description: String = "Cloud"
    override val tip: String = "<html>Require an account by <a href='https://platform.openai.com/'>OpenAI</a>"
    override val providesUsageInfo: Boolean = true

    override fun toString() = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
        try {
            // The request is a POST with a bearer key and a JSON body built with stream on and
            // store off; requiredApiKey and requiredModel are read inside the builder.
            streamingHttpClient.streamSse(
                requestBuilder = {
                    method = HttpMethod.Post
                    url("$baseUrl/v1/responses")
                    header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)
                    setBody(conversation.toOpenAiRequest(config.requiredModel, stream = true, false))
                }
            ).let { unparsedEventFlow ->
                unparsedEventFlow
                    .map { line -> parseEvent(line, onError) }
                    .filterNotNull()
                    // text deltas go to onChunk; only the completed event yields usage
                    .map { event ->
                        var usage: AiUsage? = null
                        // Each event gets its own try, so a failing onChunk or usage read is
                        // reported for that event and later events are still processed.
                        try {
                            when (event.type) {
                                "response.output_text.delta" -> event.delta?.let { onChunk(it) }
                                "response.completed" -> {
                                    usage = getUsage(event)
                                }
                            }
                        } catch (e: Exception) {
                            onError(RuntimeException("failed to process OpenAi event [$event]", e))
                        }
                        // Only a completed event gives a non-null value here, and firstOrNull
                        // stops collecting at the first one, so later events are not read; if the
                        // stream ends without one, onComplete receives null.
                        usage
                    }.filterNotNull()
                    .firstOrNull().let { usage -> onComplete(usage) }
            }
        } catch (e: CancellationException) {
            // Cancellation must keep propagating, so it is rethrown here before the general
            // handler below can pass it to onError.
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }


    /**
     * The line is trimmed and decoded; on a decode failure the error goes to onError and null is
     * returned, which the caller's filterNotNull then drops.
     */
    internal suspend fun parseEvent(line: String, onError: suspend (Exception) -> Unit): OpenAiStreamingEvent? {
        try {
            val serializedEvent = line.trim()
            return json.decodeFromString<OpenAiStreamingEvent>(serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse OpenAi event [$line]", e))
        }
        return null
    }

    /**
     * Cached tokens are taken out of the input count: for 1000 input tokens with 300 cached and
     * 200 output, this yields 700, 0, 0, 300, 200. It returns null when the event carries no
     * response or no usage.
     */
    internal fun getUsage(event: OpenAiStreamingEvent): AiUsage? {
        return event.response?.usage?.let { usage ->
            AiUsage(
                usage.input_tokens - usage.input_tokens_details.cached_tokens,
                0,
                0,
                usage.input_tokens_details.cached_tokens,
                usage.output_tokens
            )
        }
    }


    /**
     * Any status other than 200 throws with the status and body text; a 200 body is decoded, and
     * only the id of each model entry is returned.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        return httpClient.prepareRequest {
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
        }.execute { response ->
            if (response.status == HttpStatusCode.OK) {
                response.bodyAsText()
            } else {
                throw RuntimeException("failed to list OpenAi models: ${response.status} - ${response.bodyAsText()}")
            }
        }.let { json.decodeFromString<OpenAiModelsResponse>(it).data.map { it.id } }
    }

    /**
     * Only checks that the key and model are present, not that they are valid.
     */
    override fun isConfigComplete(config: AiProviderConfig) =
        config.apiKey != null && config.model != null

}

/**
 * Messages are mapped in order, one request message per conversation message.
 */
fun AiConversation.toOpenAiRequest(model: String, stream: Boolean, store: Boolean): OpenAiRequest {
    return OpenAiRequest(
        model = model,
        stream = stream,
        store = store,
        input = messages.map { it.toOpenAiMessage() }
    )
}

private fun AiMessage.toOpenAiMessage(): OpenAiRequest.OpenAiMessage {
    // Assistant turns are sent back as output text, everything else as input text
    val type = when (role) {
        AiRole.SYSTEM,
        AiRole.USER -> "input_text"
        AiRole.ASSISTANT -> "output_text"
    }

    // Text is the only content case handled, and it gives a one-element content list that uses the
    // type chosen from the role.
    val content = when (val c = content) {
        is AiContent.Text ->
            listOf(
                OpenAiRequest.OpenAiMessage.OpenAiContent(
                    type = type,
                    text = c.text
                )
            )
    }

    return OpenAiRequest.OpenAiMessage(
        role = role.toOpenAiRole(),
        content = content
    )
}

/**
 * This mapping covers each role so that the when is exhaustive with no else branch.
 */
private fun AiRole.toOpenAiRole(): String = when (this) {
    AiRole.SYSTEM -> "system"
    AiRole.USER -> "user"
    AiRole.ASSISTANT -> "assistant"
}
