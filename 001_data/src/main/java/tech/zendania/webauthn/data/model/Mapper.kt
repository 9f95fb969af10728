/*
 * Converts server-sent registration and sign-in option models into the FIDO2 API's creation and
 * request option objects, decoding the base64url challenges and user id into raw bytes. Both
 * builders attach the user verification method extension. The two base64 helpers share one flag
 * set, so the text they produce and the text they accept use the same unpadded URL-safe form.
 */
package tech.zendania.webauthn.data.model

import android.util.Base64

import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference
import com.google.android.gms.fido.fido2.api.common.AuthenticationExtensions
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement
import com.google.android.gms.fido.fido2.api.common.UserVerificationMethodExtension

import tech.zendania.webauthn.data.model.auth.AssertionOptions
import tech.zendania.webauthn.data.model.register.CreationOptions

/**
 * Passed as the relying party icon in every creation request built below.
 */
const val Logo =
    "https://assets.example/logo.png"

// URL-safe alphabet, no line wrapping, no padding
private const val BASE64_FLAG = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

/**
 * Builds the registration request. The server timeout arrives in milliseconds and is divided by
 * 1000, so 60000 becomes 60.0 seconds.
 */
fun CreationOptions.toPublicKeyCredentialCreation(): PublicKeyCredentialCreationOptions {
    return PublicKeyCredentialCreationOptions.Builder().apply {
        setChallenge(challenge.decodeBase64())
        // The user's display name and icon are sent as empty strings; only the id and name come
        // from the server.
        setUser(PublicKeyCredentialUserEntity(user.id.decodeBase64(), user.name, "", ""))
        setRp(
            PublicKeyCredentialRpEntity(
                relyingParty.id,
                relyingParty.name,
                Logo
            )
        )
        setAttestationConveyancePreference(AttestationConveyancePreference.fromString(attestation))
        setAuthenticationExtensions(
            AuthenticationExtensions.Builder()
                .setUserVerificationMethodExtension(UserVerificationMethodExtension(true))
                .build()
        )
        // Each server key entry becomes one parameter with its type and algorithm, keeping the
        // server's order.
        setParameters(publicKeys.map {
            PublicKeyCredentialParameters(
                it.type,
                it.algorithm
            )
        })
        // timeout is given in milliseconds
        setTimeoutSeconds(timeout.toDouble() / 1000)
        // The attachment and resident key strings from the server are mapped to library enums
        // here.
        setAuthenticatorSelection(
            AuthenticatorSelectionCriteria.Builder()
                .setAttachment(Attachment.fromString(authenticator.attachment))
                .setResidentKeyRequirement(ResidentKeyRequirement.fromString(authenticator.residentKey))
                .build()
        )
    }.build()
}

/**
 * Builds the sign-in request from only the challenge, relying party id and extension.
 */
fun AssertionOptions.toPublicKeyCredentialRequest(): PublicKeyCredentialRequestOptions {
    return PublicKeyCredentialRequestOptions.Builder().apply {
        setChallenge(challenge.decodeBase64())
        setRpId(relyingPartyId)
        setAuthenticationExtensions(
            AuthenticationExtensions.Builder()
                .setUserVerificationMethodExtension(UserVerificationMethodExtension(true))
                .build()
        )
    }.build()
}

/**
 * Without padding, a 1-byte array encodes to 2 characters instead of 4.
 */
fun ByteArray.toBase64(): String {
    return Base64.encodeToString(this, BASE64_FLAG)
}

/**
 * Decoding uses the URL-safe alphabet, so input in the standard alphabet's '+' and '/' form is not
 * accepted.
 */
fun String.decodeBase64(): ByteArray {
    return Base64.decode(this, BASE64_FLAG)
}
