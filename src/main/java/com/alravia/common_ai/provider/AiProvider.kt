package com.alravia.common_ai.provider

import com.alravia.common_ai.conversation.AiConversation

/**
 * Streamed text and the final usage or failure come back through the suspend callbacks, so stream
 * itself returns nothing.
 */
interface AiProvider {

  // Identifier of the provider
  val id: String

  val apiDocumentationUrl: String

  val modelsDocumentationUrl: String

  val description: String

  val tip: String

  // Fetch the list of available model strings based on the given configuration
  suspend fun listModels(config: AiProviderConfig): List<String>

  // Check if configuration fields are complete
  fun isConfigComplete(config: AiProviderConfig): Boolean

  // Request chat completion streaming
  suspend fun stream(
          config: AiProviderConfig,
          conversation: AiConversation,
          onChunk: suspend (String) -> Unit,
          onComplete: suspend (AiUsage?) -> Unit,
          onError: suspend (Exception) -> Unit
  )

  // indicate if provider exposes usage information
  val providesUsageInfo: Boolean
}
