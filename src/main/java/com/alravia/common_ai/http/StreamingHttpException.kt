package com.alravia.common_ai.http

/**
 * Thrown by [StreamingHttpClient] when a stream cannot be opened or read; the message carries
 * the response body where one arrived.
 */
class StreamingHttpException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
