// Stand-in support for the FIDO2 authenticator of stubs/: the library's response constructors are
// package-private, so the authenticator builds its responses through this file in their package.
package com.google.android.gms.fido.fido2.api.common

object AuthenticatorResponses {
    fun attestation(keyHandle: ByteArray, clientDataJSON: ByteArray, attestationObject: ByteArray) =
        AuthenticatorAttestationResponse(keyHandle, clientDataJSON, attestationObject, arrayOf("internal"))

    fun assertion(
        keyHandle: ByteArray,
        clientDataJSON: ByteArray,
        authenticatorData: ByteArray,
        signature: ByteArray,
        userHandle: ByteArray,
    ) = AuthenticatorAssertionResponse(keyHandle, clientDataJSON, authenticatorData, signature, userHandle)

    fun error(errorCode: ErrorCode, errorMessage: String) = AuthenticatorErrorResponse(errorCode.code, errorMessage, 0)
}
