package com.alravia.common_ai.provider

/**
 * All fields are nullable so one config fits every provider. Each getRequired accessor throws
 * IllegalArgumentException only on null, so an empty string passes.
 */
data class AiProviderConfig(
        val apiKey: String? = null,
        val model: String? = null,
        val endpointUrl: String? = null,
        val deploymentId: String? = null,
) {
    fun getRequiredApiKey(): String {
        return apiKey ?: throw IllegalArgumentException("Missing DbSchema account or AI API key configuration")
    }

    fun getRequiredModel(): String {
        return model ?: throw IllegalArgumentException("Missing AI Model parameter")
    }

    fun getRequiredEndpointUrl(): String {
        return endpointUrl ?: throw IllegalArgumentException("Missing AI Endpoint URL configuration")
    }

    fun getRequiredDeploymentId(): String {
        return deploymentId ?: throw IllegalArgumentException("Missing AI Deployment ID configuration")
    }
}
