/*
 * Checks each provider's listModels against a Ktor MockEngine that answers every request with one
 * fixed JSON body. The mock records the request it received, so the URL and authentication header
 * can be asserted afterwards. The tests also pin the exception message for a refused model list,
 * and which config fields each provider's isConfigComplete needs.
 */
package com.alravia.common_ai.provider

import com.alravia.common_ai.http.StreamingHttpClient
import com.alravia.common_ai.newClient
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
import com.alravia.common_ai.testJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The MockEngine answers requests to this host without any network access.
 */
private const val BASE = "http://models.test"
private val config = AiProviderConfig(apiKey = "k", model = "m", endpointUrl = BASE)
/**
 * The extra fields per model check that decoding keeps only ids and ignores the other keys.
 */
private const val OPENAI_STYLE = """{"object":"list","data":[
    {"id":"m-1","object":"model","created":1,"owned_by":"o"},{"id":"m-2","object":"model","created":2,"owned_by":"o"}]}"""

class ProviderModelsTest {

    /**
     * Set by the mock on every request. listed must run before assertAsked, which reads it with
     * !!.
     */
    private var request: HttpRequestData? = null

    /** Lists the models of the provider that [create] makes, answered with [body]. */
    private fun listed(
        body: String,
        status: HttpStatusCode = HttpStatusCode.OK,
        create: (StreamingHttpClient, HttpClient) -> AiProvider,
    ): List<String> = runBlocking {
        // The JSON content type lets ContentNegotiation decode the body into the provider's
        // response class.
        val client = newClient(MockEngine { request = it; respond(body, status, headersOf(HttpHeaders.ContentType, "application/json")) })
        create(StreamingHttpClient(client), client).listModels(config)
    }

    /**
     * Compares the full URL string, including any query, and one header value.
     */
    private fun assertAsked(url: String, header: String, value: String) {
        assertEquals(url, request!!.url.toString())
        assertEquals(value, request!!.headers[header])
    }

    @Test
    fun `OpenAI lists model ids`() {
        assertEquals(listOf("m-1", "m-2"), listed(OPENAI_STYLE) { s, c -> OpenAiAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/v1/models", HttpHeaders.Authorization, "Bearer k")
    }

    @Test
    fun `Claude lists model ids`() {
        // Anthropic decodes the same data/id shape but authenticates with x-api-key rather than a
        // bearer token.
        assertEquals(listOf("m-1", "m-2"), listed(OPENAI_STYLE) { s, c -> AnthropicAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/v1/models", "x-api-key", "k")
    }

    @Test
    fun `DeepSeek lists model ids`() {
        assertEquals(listOf("m-1", "m-2"), listed(OPENAI_STYLE) { s, c -> DeepSeekAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/v1/models", HttpHeaders.Authorization, "Bearer k")
    }

    @Test
    fun `Gemini lists model names without the models prefix`() {
        val body = """{"models":[{"name":"models/g-1","version":"1","displayName":"G 1"},{"name":"models/g-2","version":"2","displayName":"G 2"}]}"""
        // The "models/" prefix is removed: "models/g-1" becomes "g-1".
        assertEquals(listOf("g-1", "g-2"), listed(body) { s, c -> GeminiAiProvider(BASE, s, c, testJson) })
        // Gemini passes the key as a query parameter, not in a header.
        assertEquals("$BASE/v1beta/models?key=k", request!!.url.toString())
    }

    @Test
    fun `Grok lists model ids`() {
        assertEquals(listOf("m-1", "m-2"), listed(OPENAI_STYLE) { s, c -> GrokAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/v1/models", HttpHeaders.Authorization, "Bearer k")
    }

    @Test
    fun `Mistral lists model ids`() {
        assertEquals(listOf("m-1", "m-2"), listed(OPENAI_STYLE) { s, c -> MistralAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/v1/models", HttpHeaders.Authorization, "Bearer k")
    }

    @Test
    fun `Ollama lists the tags of the endpoint`() {
        val body = """{"models":[{"name":"llama3:latest","size":1},{"name":"qwen:7b"}]}"""
        // Ollama takes no base URL, so the request goes to the config's endpointUrl, and no key is
        // asserted.
        assertEquals(listOf("llama3:latest", "qwen:7b"), listed(body) { s, c -> OllamaAiProvider(s, c, testJson) })
        assertEquals("$BASE/api/tags", request!!.url.toString())
    }

    @Test
    fun `Subscription lists the api ids of its models`() {
        // The Subscription body is a bare JSON array, and each model's apiId is returned.
        val body = """[{"apiId":"s-1","displayName":"S 1","providerId":"p"},{"apiId":"s-2","displayName":"S 2","providerId":"p"}]"""
        assertEquals(listOf("s-1", "s-2"), listed(body) { s, c -> SubscriptionAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/ai/v1/models", "X-API-Key", "k")
    }

    @Test
    fun `Venice lists model ids sorted`() {
        val body = """{"data":[{"id":"zeta"},{"id":"alpha"}]}"""
        // The ids come back sorted: "zeta", "alpha" becomes "alpha", "zeta".
        assertEquals(listOf("alpha", "zeta"), listed(body) { s, c -> VeniceAiProvider(BASE, s, c, testJson) })
        assertAsked("$BASE/api/v1/models", HttpHeaders.Authorization, "Bearer k")
    }

    @Test
    fun `a refused model list throws with the status and body`() {
        val refused = """{"error":"no usable license"}"""
        // The explicit type lets both lambdas share the (StreamingHttpClient, HttpClient) ->
        // AiProvider signature.
        for ((name, create) in listOf<Pair<String, (StreamingHttpClient, HttpClient) -> AiProvider>>(
            "OpenAi" to { s, c -> OpenAiAiProvider(BASE, s, c, testJson) },
            "Subscription" to { s, c -> SubscriptionAiProvider(BASE, s, c, testJson) },
        )) {
            val error = assertFailsWith<RuntimeException> { listed(refused, HttpStatusCode.Forbidden, create) }
            // The message is "failed to list", the name, "models:", the status, " - " and the raw
            // body.
            assertEquals("failed to list $name models: 403 Forbidden - $refused", error.message)
        }
    }

    @Test
    fun `config completeness follows what each provider reads`() {
        // These checks only read the config, and the mock is there so the providers can be built.
        val client = newClient(MockEngine { respond("") })
        val streaming = StreamingHttpClient(client)
        val openAi = OpenAiAiProvider(BASE, streaming, client, testJson)
        val azure = AzureOpenAiAiProvider(streaming, testJson)
        val ollama = OllamaAiProvider(streaming, client, testJson)
        val subscription = SubscriptionAiProvider(BASE, streaming, client, testJson)

        // Key and model; only null is missing, so an empty key passes.
        assertTrue(openAi.isConfigComplete(AiProviderConfig(apiKey = "", model = "m")))
        // A missing model is incomplete even with a key present.
        assertFalse(openAi.isConfigComplete(AiProviderConfig(apiKey = "k")))
        // Azure: key and endpoint, no model.
        assertTrue(azure.isConfigComplete(AiProviderConfig(apiKey = "k", endpointUrl = BASE)))
        // Azure needs an endpoint, and a model does not stand in for it.
        assertFalse(azure.isConfigComplete(AiProviderConfig(apiKey = "k", model = "m")))
        // Ollama: endpoint and model, no key.
        assertTrue(ollama.isConfigComplete(AiProviderConfig(model = "m", endpointUrl = BASE)))
        // Ollama needs an endpoint, and a key does not stand in for it.
        assertFalse(ollama.isConfigComplete(AiProviderConfig(apiKey = "k", model = "m")))
        // Subscription refuses a blank key.
        assertTrue(subscription.isConfigComplete(AiProviderConfig(apiKey = "k", model = "m")))
        // A whitespace-only key is refused here, unlike the empty key that OpenAI accepts.
        assertFalse(subscription.isConfigComplete(AiProviderConfig(apiKey = " ", model = "m")))
        client.close()
    }
}
