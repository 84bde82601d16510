package com.alravia.common_ai.provider.impl.azure.openai.http

import kotlinx.serialization.Serializable

/**
 * One chat-completions chunk. Property names are the JSON keys; absent parts decode as null and
 * absent counts as zero.
 */
@Serializable
data class AzureOpenAiEvent(
    val choices: List<AzureChoice>? = null,
    val usage: AzureUsage? = null,
) {
    @Serializable
    data class AzureChoice(val delta: AzureDelta? = null)

    @Serializable
    data class AzureDelta(val content: String? = null)

    @Serializable
    data class AzureUsage(
        val prompt_tokens: Long = 0,
        val completion_tokens: Long = 0,
        val prompt_tokens_details: PromptTokensDetails = PromptTokensDetails(),
    ) {
        @Serializable
        data class PromptTokensDetails(val cached_tokens: Long = 0)
    }
}
