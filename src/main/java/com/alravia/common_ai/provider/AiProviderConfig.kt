/*
 * Holds optional provider settings, all null by default. Each required getter returns its field or
 * throws IllegalArgumentException when the field is null, so a missing setting is reported only
 * when it is read.
 */
package com.alravia.common_ai.provider

/**
 * Temperature has no required getter, so callers must handle its null themselves.
 */
data class AiProviderConfig(
        val apiKey: String? = null,
        val model: String? = null,
        val endpointUrl: String? = null,
        val deploymentId: String? = null,
        val temperature: Double? = null,
) {
    val requiredApiKey: String
        get() = apiKey ?: throw IllegalArgumentException("Missing DbSchema account or AI API key configuration")

    val requiredModel: String
        get() = model ?: throw IllegalArgumentException("Missing AI Model parameter")

    val requiredEndpointUrl: String
        get() = endpointUrl ?: throw IllegalArgumentException("Missing AI Endpoint URL configuration")

    val requiredDeploymentId: String
        get() = deploymentId ?: throw IllegalArgumentException("Missing AI Deployment ID configuration")
}
