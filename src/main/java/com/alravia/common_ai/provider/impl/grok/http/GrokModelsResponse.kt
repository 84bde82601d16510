/*
 * Describes a serializable JSON body whose data array lists model entries.
 */
package com.alravia.common_ai.provider.impl.grok.http

import kotlinx.serialization.Serializable

@Serializable
data class GrokModelsResponse(
  val data   : List<GrokModel>
) {
  /**
   * No field has a default, so decoding fails if an entry lacks any of them.
   */
  @Serializable
  data class GrokModel(
    val id: String,
    val created: Long,
    val `object`: String,
    val owned_by: String
  )
}
