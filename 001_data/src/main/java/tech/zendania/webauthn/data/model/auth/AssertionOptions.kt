/*
 * Holds a challenge string and relying party ID for an assertion.
 */
package tech.zendania.webauthn.data.model.auth

import kotlinx.serialization.SerialName

data class AssertionOptions(
    @SerialName("challenge")
    val challenge: String,

    @SerialName("rpId")
    val relyingPartyId: String
)
