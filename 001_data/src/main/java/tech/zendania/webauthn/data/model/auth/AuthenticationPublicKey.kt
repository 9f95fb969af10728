/*
 * Describes a WebAuthn assertion as a kotlinx-serializable object; type, card type and session id
 * fall back to defaults when not supplied.
 */
package tech.zendania.webauthn.data.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationPublicKey(

    val id: String,

    val rawId: String,

    val type: String = "public-key",

    val response: Response,

    @SerialName("card_type")
    val cardType: String = "SANDBOX",

    @SerialName("session_id")
    val sessionId: String = ""
) {

    /**
     * Nested signed assertion data, where assertionDataJSON maps to the JSON key clientDataJSON
     * and userHandle may be null.
     */
    @Serializable
    data class Response(

        val userHandle: String?,

        val signature: String,

        @SerialName("clientDataJSON")
        val assertionDataJSON: String
    )
}
