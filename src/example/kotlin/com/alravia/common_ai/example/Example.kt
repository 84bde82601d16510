/*
 * A command-line driver that picks one provider by id from a fixed list, builds an
 * AiProviderConfig from the arguments, and then either lists that provider's models or streams the
 * reply to one user message. Every provider shares one Ktor CIO client with SSE and JSON content
 * negotiation. That client is wrapped in a single StreamingHttpClient, which is closed when the
 * work ends. While streaming, the reply is printed and collected at the same time. Errors and
 * usage are reported only after stream returns, and then the reply is saved into a new persistent
 * conversation.
 */
package com.alravia.common_ai.example

import com.alravia.common_ai.conversation.impl.persistent.AiConversationRepository
import com.alravia.common_ai.conversation.message.AiRole
import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.provider.AiProviderConfig
import com.alravia.common_ai.provider.AiUsage
import com.alravia.common_ai.provider.impl.anthropic.AnthropicAiProvider
import com.alravia.common_ai.provider.impl.azure.openai.AzureOpenAiAiProvider
import com.alravia.common_ai.provider.impl.deepseek.DeepSeekAiProvider
import com.alravia.common_ai.provider.impl.gemini.GeminiAiProvider
import com.alravia.common_ai.provider.impl.grok.GrokAiProvider
import com.alravia.common_ai.provider.impl.mistral.MistralAiProvider
import com.alravia.common_ai.provider.impl.ollama.OllamaAiProvider
import com.alravia.common_ai.provider.impl.openai.OpenAiAiProvider
import com.alravia.common_ai.provider.impl.subscription.SubscriptionAiProvider
import com.alravia.common_ai.provider.impl.venice.VeniceAiProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.sse.SSE
import io.ktor.serialization.kotlinx.json.json
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Usage: PROVIDER_ID URL API_KEY MODEL [MESSAGE...]; "-" leaves a value unset.
 * With no message the provider's models are listed, else the reply is streamed to standard output.
 */
fun main(args: Array<String>) = runBlocking {
    // At least four arguments are expected. Any of the four given as "-" becomes null, so that
    // field of the config stays unset.
    val (providerId, url, apiKey, model) = args.take(4).map { it.takeUnless { value -> value == "-" } }
    // Every argument after the fourth is joined with single spaces into one message. With none,
    // the message is empty, which selects model listing below.
    val message = args.drop(4).joinToString(" ")

    // ignoreUnknownKeys lets the provider data classes decode responses that carry more fields
    // than they declare.
    val json = Json { ignoreUnknownKeys = true }
    val httpClient = HttpClient(CIO) {
        // SSE is needed by the providers that read text/event-stream bodies.
        install(SSE)
        // The same Json instance decodes plain JSON responses, such as model lists.
        install(ContentNegotiation) { json(json) }
    }
    val streaming = StreamingHttpClient(httpClient)
    // Providers that take a base URL in their constructor get this value. Azure and Ollama take
    // none and read the endpoint from the config instead.
    val base = url ?: ""
    val providers = listOf(
        OpenAiAiProvider(base, streaming, httpClient, json),
        AnthropicAiProvider(base, streaming, httpClient, json),
        AzureOpenAiAiProvider(streaming, json),
        DeepSeekAiProvider(base, streaming, httpClient, json),
        GeminiAiProvider(base, streaming, httpClient, json),
        GrokAiProvider(base, streaming, httpClient, json),
        MistralAiProvider(base, streaming, httpClient, json),
        OllamaAiProvider(streaming, httpClient, json),
        SubscriptionAiProvider(base, streaming, httpClient, json),
        VeniceAiProvider(base, streaming, httpClient, json),
    )
    // An unknown id prints the known ids and returns from runBlocking, so no request is made.
    val provider = providers.firstOrNull { it.id == providerId }
        ?: return@runBlocking println("unknown provider [$providerId]; one of ${providers.map { it.id }}")
    // url fills endpointUrl as well as the base, so endpoint-driven providers see the same
    // address.
    val config = AiProviderConfig(apiKey = apiKey, model = model, endpointUrl = url)

    // use closes the streaming client on every exit from the block, including a thrown exception.
    streaming.use {
        // Each provider decides which fields it needs. An incomplete config only prints itself and
        // sends nothing.
        if (!provider.isConfigComplete(config)) {
            println("the config is incomplete for $provider: $config")
        } else if (message.isEmpty()) {
            try {
                provider.listModels(config).forEach { println(it) }
            } catch (e: Exception) {
                // Only listing failures are caught here. A failure while streaming reaches onError
                // instead.
                println("error: ${e.message}")
            }
        } else {
            // The file repository writes nothing until the first user text arrives, so the
            // directory stays empty until the next line.
            val conversation = AiConversationRepository(Path.of("conversations")).newConversation()
            conversation.addTextMessage(AiRole.USER, message)
            val reply = StringBuilder()
            // Exception.message is nullable, so a message-less error prints as "error: null".
            val errors = mutableListOf<String?>()
            var usage: AiUsage? = null
            // The lines after this call read reply, errors and usage, so they rely on stream
            // returning only after its callbacks have run.
            provider.stream(
                config,
                conversation,
                onChunk = { chunk -> reply.append(chunk); print(chunk); System.out.flush() },
                onComplete = { usage = it },
                onError = { e -> errors += e.message },
            )
            println()
            errors.forEach { println("error: $it") }
            // A stream that produced no chunks leaves only the user message in the stored
            // conversation.
            if (reply.isNotEmpty()) conversation.addTextMessage(AiRole.ASSISTANT, reply.toString())
            // usage stays null when onComplete never ran, or when the provider reports no usage.
            println("usage: ${usage ?: "none"}")
            // file is null until the conversation has been written, and then "null" is printed.
            println("conversation: ${conversation.file?.path}")
        }
    }
}
