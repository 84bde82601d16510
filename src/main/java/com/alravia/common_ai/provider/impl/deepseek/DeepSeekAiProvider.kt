/*
 * Streams DeepSeek chat completions over server-sent events and lists the models available to an
 * API key. stream turns the conversation into a JSON request and parses each SSE line into an
 * event. It passes the delta text of every choice to onChunk and finishes with the first usage
 * report, which goes to onComplete. A bad line or a failed event is sent to onError and skipped
 * without ending the stream, while coroutine cancellation is rethrown. listModels sends a GET and
 * returns the model ids.
 */
package com.alravia.common_ai.provider.impl.deepseek

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.deepseek.http.DeepseekModelsResponse
import com.alravia.common_ai.provider.impl.deepseek.http.DeepseekRequest
import com.alravia.common_ai.provider.impl.deepseek.http.StreamingDeepSeekEvent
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

class DeepSeekAiProvider(
    private val baseUrl: String = "https://api.deepseek.com",
    private val streamingHttpClient: StreamingHttpClient,
    private val httpClient: HttpClient,
    private val json: Json
) : AiProvider {

    override val id: String = "DeepSeek"
    override val apiDocumentationUrl = "https://platform.deepseek.com/api_keys"
    override val modelsDocumentationUrl = "https://api-docs.deepseek.com/quick_start/pricing"
    override val description = "Cloud"
    override val tip = "<html>Require an account by <a href='https://platform.deepseek.com'>DeepSeek</a>"
    override fun toString() = id
    /**
     * Set to true here and never changed within this class, since getUsage reads token counts from
     * events.
     */
    override var providesUsageInfo: Boolean = true
        private set

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
        try {
            // The flow is cold: the request goes out only when firstOrNull starts collecting it
            // below.
            streamingHttpClient.streamSse {
                method = HttpMethod.Post
                url("$baseUrl/v1/chat/completions")
                header("Authorization", "Bearer ${config.requiredApiKey}")
                contentType(ContentType.Application.Json)
                setBody(
                    conversation.toDeepseekRequest(
                        model = config.requiredModel,
                        stream = true
                    )
                )
            }
            .map { line ->
                parseEvent(line = line, onError = onError)
            }
            .filterNotNull()
            .map { event ->
                var usage: AiUsage? = null
                // If a chunk callback or the usage mapping throws, the error is reported and usage
                // stays null, so the filter below drops this event and the stream continues.
                try {
                    for(choice in event.choices) {
                        choice.delta.content?.let {
                            onChunk(it)
                        }
                    }
                    // Usage is read after the chunks, so an event that carries both still delivers
                    // its text first.
                    usage = event.getUsage()
                } catch (e: Exception) {
                    onError(RuntimeException("failed to process DeepSeek event [$event]", e))
                }
                usage
            }
            .filterNotNull()
            .firstOrNull()
            .also {
                // firstOrNull stops collecting once the first non-null usage arrives, so later
                // lines are not read. If the stream ends without a usage event, onComplete
                // receives null.
                onComplete(it)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of being reported through
            // onError.
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }

    internal suspend fun parseEvent(
        line: String,
        onError: suspend (Exception) -> Unit
    ): StreamingDeepSeekEvent? {
        // A line that fails to decode is reported and turned into null, which the filter in stream
        // drops, so one malformed line does not abort the response.
        try {
            val serializedEvent = line.trim()
            return json.decodeFromString<StreamingDeepSeekEvent>(serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse DeepSeek event [$line]", e))
        }
        return null
    }

    private fun StreamingDeepSeekEvent.getUsage(): AiUsage? {
        if( usage == null ) {
            return null
        }
        val cacheReadTokens = usage.prompt_cache_hit_tokens
        // Prompt tokens include the cache hits, so these are subtracted. For example, 1000 prompt
        // tokens with 600 cache hits gives 400 uncached and 600 cached-read tokens.
        val inputTokens = usage.prompt_tokens - cacheReadTokens
        val outputTokens = usage.completion_tokens
        // Cache-write tokens are always reported as zero.
        return AiUsage(
            uncachedInputTokens = inputTokens,
            cachedInputWriteFiveMinutesTokens = 0,
            cachedInputWriteOneHourTokens = 0,
            cachedReadInputTokens = cacheReadTokens,
            outputTokens = outputTokens
        )
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        // The body is read inside the execute block, because the Ktor response is only valid while
        // that block runs.
        return httpClient.prepareRequest {
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            header("Authorization", "Bearer ${config.requiredApiKey}")
        }.execute { httpResponse ->

            val responseBody = httpResponse.bodyAsText()
            val parsed = json.decodeFromString<DeepseekModelsResponse>(
                responseBody
            )

            // Returns only the ids, in the order the response lists them.
            parsed.data.map { it.id }
        }
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean{
        // Checks only that the key and model are present, which is what stream needs before it
        // reads requiredApiKey and requiredModel.
        return config.apiKey != null && config.model != null
    }

    private fun AiConversation.toDeepseekRequest(
        model: String,
        stream: Boolean
    ): DeepseekRequest = DeepseekRequest(
        model = model,
        stream = stream,
        messages = messages.map { msg ->
            DeepseekRequest.DeepseekMessage(
                role = msg.role.toDeepseekRole(),
                content = when (val content = msg.content) {
                    is AiContent.Text -> content.text
                }
            )
        }
    )

    /**
     * Turns each role into the lowercase role name sent in the request messages.
     */
    private fun AiRole.toDeepseekRole(): String = when (this) {
        AiRole.USER -> "user"
        AiRole.ASSISTANT -> "assistant"
        AiRole.SYSTEM -> "system"
    }
}
