/*
 * Models each event of a streamed response as one case of a sealed interface, so
 * kotlinx.serialization picks the case from the class discriminator matching each SerialName.
 */
package com.alravia.common_ai.provider.impl.subscription.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface DbsStreamEvent {

    @Serializable
    @SerialName("ERROR_INVALID_MODEL")
    data object ErrorInvalidModel : DbsStreamEvent

    @Serializable
    @SerialName("ERROR_REQUEST_TOO_LARGE")
    data object ErrorRequestTooLarge : DbsStreamEvent

    @Serializable
    @SerialName("ERROR_NO_USABLE_LICENSE")
    data object ErrorNoUsableLicense : DbsStreamEvent

    /**
     * Carries one piece of the stream as chunk; Delta and Error are the only cases with a field.
     */
    @Serializable
    @SerialName("DELTA")
    data class Delta(val chunk: String) : DbsStreamEvent

    @Serializable
    @SerialName("DONE")
    data object Done : DbsStreamEvent

    @Serializable
    @SerialName("ERROR")
    data class Error(val message: String) : DbsStreamEvent
}
