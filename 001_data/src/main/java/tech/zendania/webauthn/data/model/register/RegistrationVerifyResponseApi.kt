/*
 * Decodes the registration verification result, treating an absent verified field as false.
 */
package tech.zendania.webauthn.data.model.register

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationVerifyResponseApi(
    @SerialName("verified") val verified: Boolean = false,
)
