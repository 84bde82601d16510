package com.alravia.common_ai.provider.impl.venice.http

import kotlinx.serialization.Serializable

/**
 * Only each model's id is decoded from data.
 */
@Serializable
data class VeniceModelsResponse(
    val data: List<VeniceModel>
) {
    @Serializable
    data class VeniceModel(val id: String)
}
