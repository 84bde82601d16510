/*
 * Defines the closed set of events a provider emits: text chunks, completion, or an error.
 */
package com.alravia.common_ai.provider

sealed interface AiProviderEvent {
    data class Chunk(val text: String) : AiProviderEvent
    /**
     * Usage is nullable, so completion can be reported without usage figures.
     */
    data class Complete(val usage: AiUsage?) : AiProviderEvent
    data class Error(val exception: Exception) : AiProviderEvent
}
