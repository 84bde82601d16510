/*
 * Streams chat replies from an Ollama server and lists its models over HTTP. stream posts the
 * whole conversation as a JSON chat request to the configured endpoint's /api/chat path and reads
 * the reply as newline-delimited JSON. It decodes each non-blank line into an OllamaEvent and
 * passes each message's content text to onChunk. A line that fails to decode, or a chunk whose
 * handling throws, is reported through onError without stopping the stream, and onComplete then
 * runs with no usage data. listModels reads the /api/tags path and returns the model names.
 */
package com.alravia.common_ai.provider.impl.ollama

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatRequest
import com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent
import com.alravia.common_ai.provider.impl.ollama.http.OllamaModelsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class OllamaAiProvider(
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json,
) : AiProvider {

    override val id = "Ollama"
    override val apiDocumentationUrl = "https://ollama.com"
    override val modelsDocumentationUrl = "https://ollama.com/library"
    override val description = "Can run locally"
    override val tip = "<html>Ollama can be <a href='https://ollama.com/'>installed</a> locally."
    override val providesUsageInfo = false

    override fun toString() = id

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit,
    ){
        // A failure outside the per-line handlers, such as the request itself failing, ends the
        // stream and is reported once through onError, and onComplete is then skipped.
        try {
            streamingHttpClient
                .streamNdjson {
                    method = HttpMethod.Post
                    url("${config.requiredEndpointUrl}/api/chat")
                    contentType(ContentType.Application.Json)
                    // The request asks for streaming, so the reply arrives as one JSON event per
                    // line.
                    setBody(conversation.toOllamaChatRequest(config.requiredModel, true))
                }.filter { it.isNotBlank() }
                .map { parseEvent(it,onError) }
                .filterNotNull()
                .map {
                    // If onChunk throws, the error is wrapped with the event text and reported,
                    // and collection moves on to the next line.
                    try {
                        it.message?.content?.let { onChunk(it) }
                    } catch (e: Exception) {
                        onError(RuntimeException("failed to process Ollama event [$it]", e))
                    }
                }.collect()
            // Usage is always passed as null, since no usage figures are read from the events.
            onComplete(null)
        } catch (e: CancellationException) {
            throw e
        }catch (e:Exception){
            onError(e)
        }
    }

    private suspend fun parseEvent(
        line: String,
        onError: suspend (Exception) -> Unit,
    ) = try {
        json.decodeFromString<OllamaEvent>(line.trim())
    } catch (e: Exception) {
        onError(RuntimeException("failed to parse Ollama event [$line]", e))
        null
    }

    /**
     * Unlike stream, this function does not catch errors from the request or from decoding, so
     * they reach the caller.
     */
    override suspend fun listModels(config: AiProviderConfig): List<String> =
        httpClient
            .get("${config.endpointUrl}/api/tags")
            .body<OllamaModelsResponse>()
            .models.map { it.name }

    /**
     * Only checks that both values are non-null, so blank strings still count as a complete
     * config.
     */
    override fun isConfigComplete(config: AiProviderConfig) = config.endpointUrl != null && config.model != null

    private fun AiConversation.toOllamaChatRequest(model: String, stream: Boolean) =
        OllamaChatRequest(
            model = model,
            messages = messages.map {
                // The when lists only AiContent.Text, so each message is sent as plain text
                // together with its role name.
                when(val content = it.content) {
                    is AiContent.Text -> OllamaChatMessage(
                        role = it.role.toOllamaRole(),
                        content = content.text
                    )
                }
            },
            stream = stream,
        )

    private fun AiRole.toOllamaRole(): String =
        when (this) {
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
            AiRole.SYSTEM -> "system"
        }
}
