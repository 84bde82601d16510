/*
 * Streams chat replies from the vendor's HTTP API and lists its models. stream turns the
 * conversation into a JSON request and posts it as server-sent events. Each line is parsed into a
 * stream event: deltas go to onChunk, error events go to onError, and onComplete runs once the
 * stream ends. listModels sends a plain GET and returns each model's API id. Both calls send the
 * configured key in the X-API-Key header.
 */
package com.alravia.common_ai.provider.impl.subscription

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.subscription.http.AiModel
import com.alravia.common_ai.provider.impl.subscription.http.DbsChatStreamRequest
import com.alravia.common_ai.provider.impl.subscription.http.DbsStreamEvent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * AI provider implementation for AI subscription licenses.
 */
class SubscriptionAiProvider(
    private val baseUrl: String = "https://vendor.example",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    override val id = "Subscription"

    override val apiDocumentationUrl = "https://vendor.example/documentation/"

    override val modelsDocumentationUrl = "https://vendor.example/documentation/"

    override val description: String = "by Example Vendor"

    /**
     * Usage is never reported, so onComplete always receives null.
     */
    override val providesUsageInfo = false

    override fun toString(): String = id

    override val tip: String = """<html>Purchase an <a href='https://vendor.example/purchase.html#ai'>AI subscription</a>."""

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
        try {
            val unparsedEventFlow = streamingHttpClient.streamSse {
                method = HttpMethod.Post
                url("$baseUrl/ai/v1/chat")
                // requiredApiKey and requiredModel are read while the request is built. If either
                // fails, the outer catch sends that failure to onError.
                header("X-API-Key", config.requiredApiKey)
                contentType(ContentType.Application.Json)
                setBody(conversation.toDbsRequest(config.requiredModel))
            }
            // A line that cannot be parsed is reported by parseEvent and becomes null, which
            // filterNotNull drops. One bad line does not end the stream.
            val eventFlow = unparsedEventFlow
                .map { line -> parseEvent(line, onError) }
                .filterNotNull()
            // Events are handled in arrival order. An exception thrown by a callback is wrapped
            // with the event text and reported, and the remaining events are still processed.
            eventFlow.map { event ->
                try {
                    when (event) {
                        is DbsStreamEvent.Delta -> onChunk(event.chunk)
                        is DbsStreamEvent.Done -> {}
                        is DbsStreamEvent.Error -> onError(RuntimeException("streaming error: ${event.message}"))
                        is DbsStreamEvent.ErrorInvalidModel -> onError(RuntimeException("invalid model: ${config.requiredModel}"))
                        is DbsStreamEvent.ErrorNoUsableLicense -> onError(RuntimeException("no license associated with the API key"))
                        is DbsStreamEvent.ErrorRequestTooLarge -> onError(RuntimeException("request too large"))
                    }
                } catch (e: Exception) {
                    onError(RuntimeException("failed to process event [$event]", e))
                }
            }.collect()
            // This runs even if error events were reported during the stream, since those do not
            // stop collection.
            onComplete(null)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as an
            // ordinary error.
            throw e
        } catch (e: Exception) {
            // Failures while building the request or streaming go here, and onComplete is then
            // skipped.
            onError(e)
        }
    }

    private fun AiConversation.toDbsRequest(modelId: String): DbsChatStreamRequest {
        // Messages keep their conversation order, so system, user and assistant turns reach the
        // API as they were written.
        val input = messages.map { it.toDbsInputItem() }
        return DbsChatStreamRequest(modelId = modelId, input = input)
    }

    private fun AiMessage.toDbsInputItem(): DbsChatStreamRequest.InputItem {
        val role = role.toDbsRole()
        // The when must cover every AiContent type; with only Text it maps directly to a text
        // item.
        val content = when (content) {
            is AiContent.Text ->
                DbsChatStreamRequest.InputItem.TextContent(text = content.text)
        }
        return DbsChatStreamRequest.InputItem(role = role, content = content)
    }

    private fun AiRole.toDbsRole(): DbsChatStreamRequest.InputItem.Role =
        when (this) {
            AiRole.SYSTEM -> DbsChatStreamRequest.InputItem.Role.SYSTEM
            AiRole.USER -> DbsChatStreamRequest.InputItem.Role.USER
            AiRole.ASSISTANT -> DbsChatStreamRequest.InputItem.Role.ASSISTANT
        }

    // Returns null for a line that cannot be parsed; the failure is reported through onError.
    internal suspend fun parseEvent(line: String, onError: suspend (Exception) -> Unit): DbsStreamEvent? =
        try {
            // Trimming removes surrounding whitespace, such as a trailing "\r", before JSON
            // decoding.
            val serializedEvent = line.trim()
            json.decodeFromString<DbsStreamEvent>(serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse event [$line]", e))
            null
        }


    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val response = httpClient.prepareRequest {
            method = HttpMethod.Get
            url("$baseUrl/ai/v1/models")
            header("X-API-Key", config.requiredApiKey)
        }.execute { response ->
            if (response.status != HttpStatusCode.OK) {
                val status = response.status
                val body = response.bodyAsText()
                throw RuntimeException("failed to list Subscription models: $status - $body")
            }
            response.bodyAsText()
        }

        // The response text is decoded as a JSON array of models, and only their API ids are
        // returned.
        return json.decodeFromString<List<AiModel>>(response).map { it.apiId }
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean =
        !config.apiKey.isNullOrBlank() && config.model != null
}
