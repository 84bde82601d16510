/*
 * Connects the shared AI provider interface to Grok's chat completions HTTP API. stream builds a
 * JSON request from the conversation and posts it through the streaming client. Each server-sent
 * data line is decoded by parseEvent, its text pieces go to onChunk, and getUsage turns the usage
 * event into an AiUsage that is passed to onComplete. Failures on a single event are reported
 * through onError and the stream keeps going. listModels fetches model ids with a plain GET, and
 * isConfigComplete tells whether a key and a model are set.
 */
package com.alravia.common_ai.provider.impl.grok

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.grok.http.GrokEvent
import com.alravia.common_ai.provider.impl.grok.http.GrokModelsResponse
import com.alravia.common_ai.provider.impl.grok.http.GrokRequest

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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Both endpoints are built by appending "/v1/..." to baseUrl, so a trailing slash in it would
 * produce a double slash in the URL.
 */
class GrokAiProvider(
    private val baseUrl: String = "https://api.x.ai",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    override val id = "Grok"
    override val apiDocumentationUrl = "https://console.x.ai/"
    override val modelsDocumentationUrl = "https://docs.x.ai/docs"
    override val description: String = "Cloud"
    override val tip: String = "<html>Require an account by <a href='https://console.x.ai'>Grok</a>"
    override val providesUsageInfo = true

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
        // Errors outside the per-event handling, such as a failed request, land in the outer catch
        // and go to onError.
        try {
            // Chunks are forwarded while collecting; collection ends at the first event carrying usage.
            val usage = streamingHttpClient
                .streamSse {
                    method = HttpMethod.Post
                    url("$baseUrl/v1/chat/completions")
                    header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
                    contentType(ContentType.Application.Json)
                    setBody(
                        toGrokRequest(
                            conversation,
                            config.requiredModel,
                            stream = true
                        )
                    )
                }
                .filter { it != "[DONE]" }
                .map { dataJson ->
                    parseEvent(dataJson, onError)
                }
                .filterNotNull()
                .map { event ->
                    try {
                        // A null choices list, or a choice without effectiveContent, adds no
                        // chunk. Several choices in one event are forwarded in their order.
                        event.choices
                            ?.mapNotNull { choice ->
                                choice.effectiveContent
                            }
                            ?.forEach { text ->
                                onChunk(text)
                            }
                        // Events without usage give null here, and the following filterNotNull
                        // drops them. firstOrNull therefore keeps collecting until a usage event
                        // arrives or the stream ends.
                        getUsage(event)
                    } catch (e: Exception) {
                        // The failing event gives null, so it is dropped like any event without
                        // usage and the stream is not ended.
                        onError(RuntimeException("failed to process Grok event [" + event + "]", e))
                        null
                    }
                }
                .filterNotNull()
                .firstOrNull()

            // If the stream ends without any usage event, onComplete still runs and receives null.
            // Once usage is found, no later events are read.
            onComplete(usage)

        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the caller instead of being reported
            // as an ordinary error.
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Returns null after reporting any decode failure, with the raw line in the message, so that
     * one malformed line is skipped rather than ending the stream.
     */
    suspend fun parseEvent(
        line: String,
        onError: suspend (Exception) -> Unit
    ): GrokEvent? {
        try {
            val serializedEvent = line.trim()
            return json.decodeFromString<GrokEvent>(serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse Grok event [" + line + "]", e))
        }
        return null
    }

    /**
     * Returns null for events that carry no usage. Both cache-write counts are always 0, because
     * only cached reads come from the usage data.
     */
    fun getUsage(event: GrokEvent) : AiUsage? {
        return event.usage?.let {
            // Cached tokens are split out of the prompt count, e.g. prompt_tokens 1000 with 200
            // cached gives uncachedInputTokens 800 and cachedReadInputTokens 200.
            AiUsage(
                uncachedInputTokens = it.prompt_tokens - it.prompt_tokens_details.cached_tokens,
                cachedInputWriteFiveMinutesTokens = 0,
                cachedInputWriteOneHourTokens = 0,
                cachedReadInputTokens = it.prompt_tokens_details.cached_tokens,
                outputTokens = it.completion_tokens
            )
        }
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val apiKey = config.requiredApiKey
        // The body is read as raw text and decoded with the injected Json, and only each entry's
        // id is returned.
        val response = httpClient.get {
            url("$baseUrl/v1/models")
            header(HttpHeaders.Authorization, "Bearer $apiKey")
        }.body<String>()
        return json
            .decodeFromString<GrokModelsResponse>(response)
            .data
            .map { it.id }
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        // Checks only that both values are present. It does not check that the server accepts the
        // key or the model.
        return config.apiKey != null && config.model != null
    }

    private fun toGrokRequest(
        conversation: AiConversation,
        model: String,
        stream: Boolean
    ): GrokRequest {

        // Keeps the conversation's message order. Each text content becomes one Grok message with
        // its mapped role.
        val grokMessages = conversation.messages.map { message ->
            when (val content = message.content) {
                is AiContent.Text -> {
                    GrokRequest.GrokMessage(
                        role = toGrokRole(message.role),
                        content = content.text
                    )
                }
            }
        }

        // include_usage asks the server for the usage event that stream waits for before it calls
        // onComplete.
        return GrokRequest(
            model = model,
            stream = stream,
            stream_options = GrokRequest.GrokStreamOptions(include_usage = true),
            messages = grokMessages
        )
    }


    /**
     * Maps each AiRole to the lower-case role string that is sent in the request JSON.
     */
    private fun toGrokRole(role: AiRole): String =
        when (role) {
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
            AiRole.SYSTEM -> "system"
        }
}
