package tech.zendania.user.domain

import kotlinx.serialization.Serializable

/**
 * A user as the server returns it, with the WebAuthn challenge and relying party id for signing in.
 */
@Serializable
data class User(val webauth: Webauth) {
    @Serializable
    data class Webauth(val challenge: String, val rpId: String)
}
