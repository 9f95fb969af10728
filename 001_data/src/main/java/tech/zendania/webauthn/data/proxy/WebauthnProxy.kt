/*
 * Declares a callback-based contract for WebAuthn registration and sign-in. Each call takes server
 * options and reports either the resulting public key credential through result or a message
 * through error.
 */
package tech.zendania.webauthn.data.proxy

import tech.zendania.webauthn.data.model.auth.AssertionOptions
import tech.zendania.webauthn.data.model.auth.AuthenticationPublicKey
import tech.zendania.webauthn.data.model.register.CreationOptions
import tech.zendania.webauthn.data.model.register.RegistrationPublicKey

interface WebauthnProxy {

    fun registerUser(
        creationOptions: CreationOptions,
        result: (RegistrationPublicKey) -> Unit,
        error: (String) -> Unit
    )
    fun signInUser(
        publicKey: AssertionOptions,
        result: (AuthenticationPublicKey) -> Unit,
        error: (String) -> Unit
    )
}
