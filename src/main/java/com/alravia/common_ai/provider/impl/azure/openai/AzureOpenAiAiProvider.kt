/*
 * Streams a chat completion from an Azure OpenAI endpoint over server-sent events and reports
 * text, token usage and errors through callbacks. stream builds a JSON request from the
 * conversation, posts it with a bearer key, drops the "[DONE]" marker, decodes each remaining line
 * into an event, passes every delta text to onChunk, and completes with the first event that
 * carries usage. A line that fails to parse or process is reported to onError and skipped, so the
 * stream keeps going. Any other exception ends the call through onError, but cancellation is
 * rethrown.
 */
package com.alravia.common_ai.provider.impl.azure.openai

import com.alravia.common_ai.conversation.AiConversation
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProvider
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiEvent
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class AzureOpenAiAiProvider(
    private val streamingHttpClient: StreamingHttpClient,
    private val json: Json
) : AiProvider {

    override val id = "AzureOpenAi"

    override fun toString(): String {
        return id
    }

    override val description: String
        get() = "Cloud"
    override val tip: String
        get() = "<html>Require an account by <a href='https://portal.azure.com'>Azure OpenAI</a>"
    override val apiDocumentationUrl = "https://learn.microsoft.com/en-us/azure/api-management/api-management-authenticate-authorize-azure-openai"

    override val modelsDocumentationUrl = "https://learn.microsoft.com/en-us/azure/api-management/api-management-authenticate-authorize-azure-openai"

    override var providesUsageInfo = true
        private set

    override suspend fun stream(
        config: AiProviderConfig,
        conversation: AiConversation,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (AiUsage?) -> Unit,
        onError: suspend (Exception) -> Unit
    ) {
        try {
            val contentFlow = streamingHttpClient.streamSse {
                method = HttpMethod.Post
                url(config.requiredEndpointUrl)
                header("Authorization", "Bearer ${config.requiredApiKey}")
                contentType(ContentType.Application.Json)
                setBody(toAzureOpenAiRequest(conversation))
            }.filter {
                // end-of-stream marker sent by the server
                it != "[DONE]"
            }.map {
                // A parse failure has already been reported here, and the null it returns is
                // dropped by the next filterNotNull.
                parseEvent(it, onError)
            }.filterNotNull().map {
                try {
                    // Events with null choices, or deltas without content, add no chunk; contents
                    // are forwarded in the order received.
                    it.choices?.mapNotNull { it.delta?.content }?.forEach { chunk ->
                        onChunk(chunk)
                    }
                    getUsage(it)
                }catch (e:Exception){
                   // A failing onChunk or usage read is reported for this event only; returning
                   // null lets later events still flow.
                   onError(RuntimeException("failed to process OpenAi event [$it]", e))
                   null
                }
            }.filterNotNull()


            // firstOrNull is what collects the flow, so chunks are delivered as a side effect and
            // collection stops at the first event with usage. If the stream ends without usage,
            // onComplete gets null.
            onComplete.invoke(contentFlow.firstOrNull())

        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the next catch would
            // report cancellation as an error.
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }

    private fun getUsage(event: AzureOpenAiEvent): AiUsage? {
        return if (event.usage != null) {
            // Cached prompt tokens are split out of the prompt count: for example, prompt_tokens
            // 120 with 20 cached gives 100 in the first slot and 20 in the fourth, with
            // completion_tokens last.
            AiUsage(
               event.usage.prompt_tokens - event.usage.prompt_tokens_details.cached_tokens,
                0,
                0,
                event.usage.prompt_tokens_details.cached_tokens,
                event.usage.completion_tokens,
            )
        } else {
            null
        }
    }


    private suspend fun parseEvent(
        line: String,
        onError: suspend (e: Exception) -> Unit
    ): AzureOpenAiEvent? {
        return try {
            val serializedEvent = line.trim()
            json.decodeFromString(AzureOpenAiEvent.serializer(), serializedEvent)
        } catch (e: Exception) {
            onError(RuntimeException("failed to parse AzureOpenAi event [$line]", e))
            null
        }
    }

    override suspend fun listModels(config: AiProviderConfig): List<String> {
        return listOf()
    }

    override fun isConfigComplete(config: AiProviderConfig): Boolean {
        // Only presence is checked, which stream then relies on when it reads the required
        // endpoint and key.
        return config.apiKey != null && config.endpointUrl != null
    }

    private fun toAzureOpenAiRequest(
        conversation: AiConversation,
        stream: Boolean = true
    ): AzureOpenAiRequest {
        // Messages map one-to-one in order, and the when has a single Text branch, so a new
        // AiContent subtype needs its own branch here.
        val azureMessages = conversation.messages.map { msg ->
            when (val content = msg.content) {
                is AiContent.Text -> {
                    AzureOpenAiRequest.AzureMessage(
                        role = toAzureRole(msg.role),
                        content = content.text
                    )
                }
            }
        }

        return AzureOpenAiRequest(
            stream = stream,
            stream_options = AzureOpenAiRequest.AzureOpenAiStreamOptions(true),
            messages = azureMessages
        )
    }

    private fun toAzureRole(role: AiRole): String {
        return when (role) {
            AiRole.SYSTEM -> "system"
            AiRole.USER -> "user"
            AiRole.ASSISTANT -> "assistant"
        }
    }
}
