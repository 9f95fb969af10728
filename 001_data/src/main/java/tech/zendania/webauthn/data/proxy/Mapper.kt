/*
 * Converts server-provided WebAuthn registration and sign-in options into Google Play Services
 * FIDO2 option objects, and supplies the base64url helpers used for that conversion. Binary fields
 * such as challenges and user ids arrive as URL-safe, unpadded base64 strings. They are decoded
 * with the same flags that toBase64 uses to encode, so both directions stay compatible.
 */
package tech.zendania.webauthn.data.proxy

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
 * Passed as the relying party icon in every creation request.
 */
const val Logo =
    "https://uploads.example/logo.png"

/**
 * URL-safe alphabet with no line wrapping and no trailing '=' padding, which is the base64url form
 * WebAuthn uses for binary values.
 */
private const val BASE64FLAG: Int =  Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

/**
 * The timeout arrives in milliseconds and is divided by 1000, so 60000 becomes 60.0 seconds. The
 * user's display name and icon are passed as empty strings. The attestation, attachment and
 * resident key strings are mapped through the library's fromString lookups.
 */
fun CreationOptions.toPublicKeyCredentialCreation(): PublicKeyCredentialCreationOptions {

    return PublicKeyCredentialCreationOptions.Builder()
        .setChallenge(challenge.decodeBase64())
        .setUser(
            PublicKeyCredentialUserEntity(
                user.id.decodeBase64(),
                user.name,
                "",
                "",
            )
        )
        .setRp(
            PublicKeyCredentialRpEntity(
                relyingParty.id, relyingParty.name, Logo
            )
        )
        .setAttestationConveyancePreference(AttestationConveyancePreference.fromString(attestation))
        .setAuthenticationExtensions(
            AuthenticationExtensions.Builder()
                .setUserVerificationMethodExtension(UserVerificationMethodExtension(true))
                .build()
        )
        .setParameters(publicKeys.map {
            // One parameter per server entry, kept in the server's order.
            PublicKeyCredentialParameters(it.type, it.algorithm)
        })
        // timeout is given in milliseconds
        .setTimeoutSeconds(timeout.toDouble() / 1000)
        .setAuthenticatorSelection(
            AuthenticatorSelectionCriteria.Builder()
                .setAttachment(Attachment.fromString(authenticator.attachment))
                .setResidentKeyRequirement(
                    ResidentKeyRequirement.fromString(
                        authenticator.residentKey
                    )
                ).build()
        ).build()
}



/**
 * Only the challenge, the relying party id and the user verification method extension are set. No
 * allowed-credential list or timeout is passed.
 */
fun AssertionOptions.toPublicKeyCredentialRequest(): PublicKeyCredentialRequestOptions {

    return PublicKeyCredentialRequestOptions.Builder()
        .setChallenge(challenge.decodeBase64())
        .setRpId(relyingPartyId)
        .setAuthenticationExtensions(
            AuthenticationExtensions.Builder()
                .setUserVerificationMethodExtension(UserVerificationMethodExtension(true))
                .build()
        )
        .build()
}


fun ByteArray.toBase64(): String = Base64.encodeToString(this, BASE64FLAG)

/**
 * Inverse of toBase64, expecting the same base64url form.
 */
fun String.decodeBase64(): ByteArray = Base64.decode(this, BASE64FLAG)
