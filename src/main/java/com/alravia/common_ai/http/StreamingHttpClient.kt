package com.alravia.common_ai.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.readLine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * A streaming HTTP client that wraps Ktor Client for SSE and NDJSON streaming.
 */
class StreamingHttpClient(
    private val httpClient: HttpClient
) : AutoCloseable {

    /**
     * Perform a streaming request and return the data of each event as a flow of strings.
     * Uses Server-Sent Events (SSE) protocol.
     */
    fun streamSse(
        requestBuilder: HttpRequestBuilder.() -> Unit
    ): Flow<String> = channelFlow {
        try {
            httpClient.sse(
                request = requestBuilder
            ) {
                // Events without data are dropped and only data payloads reach the flow; send
                // suspends while the collector is behind.
                incoming.collect { event ->
                    event.data?.let { data ->
                        send(data)
                    }
                }
            }
        } catch (e: SSEClientException) {
            // If no response exists, the message shows responseBody=[null].
            throw StreamingHttpException(
                "Failed to connect to SSE endpoint: ${e.message}; responseBody=[${e.response?.bodyAsText()}]",
                e
            )
        }
    }

    /**
     * Perform a streaming request and return the response as flow of text lines.
     * Uses Newline-Delimited JSON (NDJSON) protocol.
     */
    fun streamNdjson(
        requestBuilder: HttpRequestBuilder.() -> Unit
    ): Flow<String> = channelFlow {
        try {
            // A non-2xx answer throws with its status and body instead of being read as events.
            val call = httpClient.prepareRequest { requestBuilder(); expectSuccess = true }
            // The response stays open only inside this block, so the whole body is read here.
            call.execute { response ->
                response.bodyAsChannel().let { channel ->
                    while (!channel.isClosedForRead) {
                        // readLine returns null once the stream ends without a final line, so null
                        // is skipped and the loop stops when the channel closes.
                        val line = channel.readLine()
                        if (line != null) {
                            send(line)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw StreamingHttpException("Failed to connect to NDJSON endpoint: ${e.message}", e)
        }
    }

    /**
     * Closes the wrapped client, which ends both stream methods.
     */
    override fun close() {
        httpClient.close()
    }
}
