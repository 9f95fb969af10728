/*
 * Models a registration credential as kotlinx-serializable JSON, with type defaulting to
 * public-key and the client data and attestation held in a nested response object.
 */
package tech.zendania.webauthn.data.model.register

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationPublicKey(
    val id: String,
    val rawId: String,
    val type: String = "public-key",
    val response: Response
) {
    /**
     * Its JSON keys are clientDataJSON and attestationObject, not the shorter Kotlin property
     * names.
     */
    @Serializable
    data class Response(
        @SerialName("clientDataJSON") val client: String,
        @SerialName("attestationObject") val attestation: String,
    )
}
