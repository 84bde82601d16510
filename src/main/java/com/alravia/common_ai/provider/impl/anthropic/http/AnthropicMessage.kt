/*
 * A kotlinx-serializable chat message with a role and plain text content.
 */
package com.alravia.common_ai.provider.impl.anthropic.http

import kotlinx.serialization.Serializable

@Serializable data class AnthropicMessage(val role: String, val content: String)
