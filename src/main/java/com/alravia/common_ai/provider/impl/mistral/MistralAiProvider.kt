package com.alravia.common_ai.provider.impl.mistral

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.mistral.http.MistralEvent
import com.alravia.common_ai.provider.impl.mistral.http.MistralModelsResponse
import com.alravia.common_ai.provider.impl.mistral.http.MistralRequest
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * This class is the implementation of an [AiProvider] for Mistral.
 */
class MistralAiProvider(
    private val baseUrl: String = "https://api.mistral.ai",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id: String = "Mistral"
    override val apiDocumentationUrl: String =  "https://www.mistral.ai/docs"
    override val modelsDocumentationUrl: String =  "https://www.mistral.ai/docs/models"
    override val description: String = "Cloud"
    override val tip =  "<html>Requires an account at <a href='https://www.mistral.ai/'>Mistral</a>"
    override val providesUsageInfo: Boolean = true

    override fun toString(): String  = id

    internal suspend fun parseEvent(
        line: String,
        onError: suspend (Exception) -> Unit
    ): MistralEvent? {
        try {
            // Surrounding whitespace is trimmed before decoding.
            return json.decodeFromString<MistralEvent>(line.trim())
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse Mistral event [$line]", e))
        }
        return null
    }

    internal fun getUsage(event: MistralEvent):AiUsage? {
        // Only events that carry a usage block produce a value, so content-only events yield null.
        val usage = event.usage ?: return null
        // Cached prompt tokens are split out of the prompt count. For example, 100 prompt tokens
        // with 30 cached and 50 completion tokens gives 70, 0, 0, 30, 50.
        return AiUsage(
            usage.prompt_tokens -  usage.prompt_tokens_details.cached_tokens,
            0L,
            0L,
            usage.prompt_tokens_details.cached_tokens,
            usage.completion_tokens
        )
    }

    /**
     * Streams a chat completion message with the Mistral API using SSE.
     *
     * This function initiates a streaming request to the Mistral API, sending the conversation
     * history and configuration. It emits the generated response text chunk by chunk and
     * captures usage statistics upon completion.
     *
     * @param config The provider configuration, including the API key and model name.
     * @param conversation The conversation history to be sent to the AI model.
     * @param onChunk A suspend lambda called for every chunk of text received from the model.
     * @param onComplete A suspend lambda called when the stream finishes successfully, receiving
     * the final [AiUsage] statistics, or null if none were received.
     * @param onError A suspend lambda called with any [Exception] that occurs during the stream.
     */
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
                url("$baseUrl/v1/chat/completions")
                header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
                contentType(ContentType.Application.Json)
                setBody(
                    toMistralRequest(
                        conversation,
                        config.requiredModel,
                        true
                    )
                )
            }
            // The flow is cold, so nothing is sent until firstOrNull collects it. Collection stops
            // at the first event whose usage is non-null; that event's text is still passed to
            // onChunk first, and any later events are never read.
            val usage = unparsedEventFlow
                .filter { it != "[DONE]" }
                .map { parseEvent(it, onError) }
                .filterNotNull()
                .map { event ->
                    try {
                        event.choices?.mapNotNull { it.delta?.content }?.forEach { onChunk(it) }
                        getUsage(event)
                    } catch (e: Exception) {
                        onError(RuntimeException("failed to process Mistral event [$event]", e))
                        null
                    }
                }
                .filterNotNull().firstOrNull()
            // Receives null when no event carried usage. It is still called after per-event
            // errors, but not when the request or stream itself throws.
            onComplete(usage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure while building the request or reading the stream ends up here, and
            // onComplete is then skipped.
            onError(e)
        }
    }

    /**
     * Retrieves a list of available model IDs from the Mistral API.
     *
     * This function fetches the list of models accessible with the provided [AiProviderConfig]
     * and decodes the response to extract only the model identifiers.
     *
     * @param config The configuration containing the API key.
     * @return A list of model IDs as strings.
     * @throws Exception if the network request fails or the response cannot be parsed.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> {
        val responseBody = httpClient.get("$baseUrl/v1/models") {
            header(HttpHeaders.Authorization, "Bearer ${config.requiredApiKey}")
        }.body<String>()
        val response = json.decodeFromString<MistralModelsResponse>(responseBody)
        // Only the model ids are kept, in the order the response lists them.
        return response.data.map { model -> model.id }
    }

    /**
     * Checks if the Mistral configuration is complete.
     *
     * @param config The provider configuration to check.
     * @return `true` if both the API key and the model name are not null, `false` otherwise.
     */
    override fun isConfigComplete(config: AiProviderConfig): Boolean =
        config.apiKey != null && config.model != null

    /**
     * Maps a generic [AiConversation] to a Mistral-specific [MistralRequest].
     *
     * @param conversation The conversation to map.
     * @param model The name of the Mistral model to use.
     * @param stream Whether the response should be streamed.
     * @return A [MistralRequest] formatted for the Mistral API.
     */
    private fun toMistralRequest(
        conversation: AiConversation,
        model: String,
        stream: Boolean
    ): MistralRequest {
        return MistralRequest(
            model = model,
            stream = stream,
            messages = conversation.messages.map { message ->
                when (val content = message.content) {
                    is AiContent.Text -> MistralRequest.MistralMessage(
                        role = message.role.toMistralRole(),
                        content = content.text
                    )
                }
            }
        )
    }

    /**
     * Converts an [AiRole] to its corresponding string representation used by Mistral.
     */
    private fun AiRole.toMistralRole(): String = when (this) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }
}
