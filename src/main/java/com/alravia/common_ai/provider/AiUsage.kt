/*
 * Token counts for one response, split by input caching state and output.
 */
package com.alravia.common_ai.provider

data class AiUsage(
        val uncachedInputTokens: Long,
        val cachedInputWriteFiveMinutesTokens: Long,
        val cachedInputWriteOneHourTokens: Long,
        val cachedReadInputTokens: Long,
        val outputTokens: Long,
)
