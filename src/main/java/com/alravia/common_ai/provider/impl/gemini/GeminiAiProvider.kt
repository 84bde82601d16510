package com.alravia.common_ai.provider.impl.gemini

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.gemini.http.GeminiEvent
import com.alravia.common_ai.provider.impl.gemini.http.GeminiModelsResponse
import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class GeminiAiProvider(
    private val baseUrl: String = "https://generativelanguage.googleapis.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {


    override val id = "Gemini"
    override val apiDocumentationUrl = "https://aistudio.google.com/app/api-keys"
    override val modelsDocumentationUrl = "https://ai.google.dev/gemini-api/docs/pricing"
    override val description = "Cloud"
    override val tip = "<html>Require an account by <a href='https://cloud.google.com'>Google</a>"
    override var providesUsageInfo = true
        private set
    override fun toString() = id


    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
        try {
            val eventFlow = streamingHttpClient
                .streamSse {
                    method = HttpMethod.Post
                    url(URLBuilder(baseUrl).apply {
                        // The model name and the ":streamGenerateContent" method form one path
                        // segment, and alt=sse asks the server to send Server-Sent Events frames,
                        // which streamSse reads one payload at a time.
                        pathSegments = listOf("v1beta", "models", "${config.requiredModel}:streamGenerateContent")
                        parameter("alt", "sse")
                        parameter("key", config.requiredApiKey)
                    }.buildString())
                    header("x-goog-api-key", config.apiKey)
                    contentType(ContentType.Application.Json)
                    setBody(toGeminiRequest(conversation))
                }
                .map { eventPayload -> parseEvent(eventPayload, onError) }
                .filterNotNull()

            // Only the last usage seen in the stream reaches onComplete. If no event carries usage
            // metadata, onComplete still runs, with null.
            eventFlow
                .map { event ->
                    var resultUsage: AiUsage? = null
                    // A failure inside one event goes to onError and yields null for that event,
                    // so the rest of the stream is still processed.
                    try {
                        event.candidates?.forEach { candidate ->
                            candidate.content?.parts.orEmpty().forEach { part ->
                                part.text?.let { chunk ->
                                    onChunk(chunk)
                                }
                            }
                        }
                        // Usage is read only after all chunks of the event are delivered, so a
                        // throwing onChunk drops this event's usage.
                        resultUsage = getUsage(event)
                    } catch (e: Exception) {
                        onError(RuntimeException("failed to process Gemini event [$event]", e))
                    }
                    resultUsage
                }.filterNotNull()
                .lastOrNull().let { onComplete(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures in the request or stream setup end here, and onComplete is then not called.
            onError(e)
        }
    }


    /**
     * Parses a single SSE event payload from the Gemini streaming generateContent API.
     *
     * Handles the happy path (valid JSON → [GeminiEvent]) and the error path (unparseable payload).
     * Internal to [GeminiAiProvider]; not exposed as a public API.
     *
     * @param eventPayload raw data string from the SSE frame
     * @param onError      called when the payload cannot be deserialized
     * @return the parsed [GeminiEvent], or `null` when parsing failed (error already forwarded)
     */
    private suspend fun parseEvent(eventPayload: String, onError: suspend (Exception) -> Unit): GeminiEvent? {
        // A malformed frame is forwarded to onError and turned into null. The filterNotNull in
        // stream then drops it, so one bad frame does not end the stream.
        try {
            // Leading and trailing whitespace around the frame data is removed before decoding.
            val serializedEvent = eventPayload.trim()
            return json.decodeFromString(GeminiEvent.serializer(), serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse Gemini event [$eventPayload]", e))
        }
        return null
    }

    /**
     * Returns usage information from the Gemini event, or `null` if the event contains
     * no usage metadata.
     */
    private fun getUsage(event: GeminiEvent): AiUsage? {
        val metadata = event.usageMetadata ?: return null
        // The second and third AiUsage fields are always 0 here. The cached count goes fourth and
        // the candidate count last.
        return AiUsage(
            metadata.promptTokenCount,
            0,
            0,
            metadata.cachedContentTokenCount,
            metadata.candidatesTokenCount
        )
    }

    /**
     * Returns the list of available Gemini model names by querying `GET /v1beta/models`.
     *
     * Gemini model names are returned by the API in the form `models/{model-id}`,
     * so the `models/` prefix is trimmed from each entry.
     *
     * @throws Exception if the HTTP call fails or the response cannot be deserialized
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val rawResponse = HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Get
                url(URLBuilder(baseUrl).apply {
                    path("v1beta/models")
                    parameter("key", config.requiredApiKey)
                }.buildString())
            },
            httpClient
        ).execute { response -> response.bodyAsText() }
        // The raw body is kept as text so that a decode failure can include it in the exception
        // message.
        return try {
            json.decodeFromString(GeminiModelsResponse.serializer(), rawResponse)
                .models
                .map { it.name.removePrefix("models/") }
        } catch (e: Exception) {
            throw RuntimeException("failed to parse Gemini models response [$rawResponse]", e)
        }
    }

    /** Returns `true` when both [AiProviderConfig.apiKey] and [AiProviderConfig.model] are set. */
    override fun isConfigComplete(config: AiProviderConfig) = config.apiKey != null && config.model != null

    /** Maps a common [AiRole] to the Gemini wire role string. */
    private fun toGeminiRole(role: AiRole): String = when (role) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "model"
        AiRole.SYSTEM -> "user"   // system messages are sent with the user role
    }

    /**
     * Converts a common [AiConversation] into the Gemini wire JSON body.
     *
     * Only [AiContent.Text] content is supported for Gemini in this implementation.
     */
    private fun toGeminiRequest(conversation: AiConversation): String {
        // The when must cover every AiContent case, so a new content type fails to compile here
        // until it is mapped.
        val geminiContents = conversation.messages.map { msg ->
            when (val content = msg.content) {
                is AiContent.Text -> GeminiRequest.Content(
                    toGeminiRole(msg.role),
                    listOf(GeminiRequest.Content.Part(content.text))
                )
            }
        }
        return json.encodeToString(GeminiRequest.serializer(), GeminiRequest(geminiContents, null))
    }
}
