package tech.zendania.webauthn.data.model.register

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's options for creating a credential, under the WebAuthn wire names. Challenge and user
 * id are base64url; timeout is in milliseconds.
 */
@Serializable
data class CreationOptions(
    val challenge: String,
    val user: User,
    @SerialName("rp") val relyingParty: RelyingParty,
    val attestation: String,
    @SerialName("pubKeyCredParams") val publicKeys: List<PublicKeyParam>,
    val timeout: Long,
    @SerialName("authenticatorSelection") val authenticator: Authenticator,
) {
    @Serializable
    data class User(val id: String, val name: String)

    @Serializable
    data class RelyingParty(val id: String, val name: String)

    @Serializable
    data class PublicKeyParam(val type: String, @SerialName("alg") val algorithm: Int)

    @Serializable
    data class Authenticator(
        @SerialName("authenticatorAttachment") val attachment: String,
        val residentKey: String,
    )
}
