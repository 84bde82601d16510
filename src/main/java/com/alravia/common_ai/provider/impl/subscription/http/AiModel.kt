/*
 * Serializable record pairing a model's API id, display name and provider id.
 */
package com.alravia.common_ai.provider.impl.subscription.http

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, using the property names as field keys.
 */
@Serializable
data class AiModel(
    val apiId: String,
    val displayName: String,
    val providerId:String)
