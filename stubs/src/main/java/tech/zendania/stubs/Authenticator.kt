// Stand-in for the device's FIDO2 authenticator and its prompt. It answers the request that the
// activity launched last through ShadowFido2ApiClient: it approves it, as a user would with a
// fingerprint, or cancels it. It keeps one credential per relying party and makes no keys: the
// attestation object and the signature are only the authenticator data, the SHA-256 of the rpId.
package tech.zendania.stubs

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponses
import com.google.android.gms.fido.fido2.api.common.ErrorCode
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.robolectric.Shadows.shadowOf

class Authenticator {
    private class Credential(val rawId: ByteArray, val userId: ByteArray)

    private val credentials = mutableMapOf<String, Credential>()
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    /** Approves the pending request; false when there is none. */
    fun approve(activity: ComponentActivity): Boolean {
        val request = shadowOf(activity).nextStartedActivity ?: return false
        val options = request.getByteArrayExtra(OPTIONS)!!
        val (rawId, response) = if (request.action == REGISTER) {
            register(PublicKeyCredentialCreationOptions.deserializeFromBytes(options))
        } else {
            signIn(PublicKeyCredentialRequestOptions.deserializeFromBytes(options))
        }
        val credential = PublicKeyCredential.Builder()
            .setId(base64Url.encodeToString(rawId))
            .setRawId(rawId)
            .setResponse(response)
            .build()
        answer(activity, Activity.RESULT_OK, Intent().putExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA, credential.serializeToBytes()))
        return true
    }

    /** Cancels the pending request, as a user who closes the prompt; false when there is none. */
    fun cancel(activity: ComponentActivity): Boolean {
        shadowOf(activity).nextStartedActivity ?: return false
        answer(activity, Activity.RESULT_CANCELED, null)
        return true
    }

    private fun answer(activity: ComponentActivity, resultCode: Int, data: Intent?) {
        activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode, resultCode, data)
    }

    private fun register(options: PublicKeyCredentialCreationOptions): Pair<ByteArray, AuthenticatorResponse> {
        val credential = Credential(ByteArray(16).also { SecureRandom().nextBytes(it) }, options.user.id)
        credentials[options.rp.id] = credential
        val authenticatorData = authenticatorData(options.rp.id)
        return credential.rawId to AuthenticatorResponses.attestation(
            credential.rawId, clientData("webauthn.create", options.challenge), authenticatorData + credential.rawId
        )
    }

    private fun signIn(options: PublicKeyCredentialRequestOptions): Pair<ByteArray, AuthenticatorResponse> {
        val credential = credentials[options.rpId]
            ?: return ByteArray(0) to AuthenticatorResponses.error(ErrorCode.NOT_ALLOWED_ERR, "No credential for ${options.rpId}")
        val authenticatorData = authenticatorData(options.rpId)
        return credential.rawId to AuthenticatorResponses.assertion(
            credential.rawId, clientData("webauthn.get", options.challenge), authenticatorData, authenticatorData, credential.userId
        )
    }

    private fun authenticatorData(rpId: String) = MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray())

    private fun clientData(type: String, challenge: ByteArray) =
        """{"type":"$type","challenge":"${base64Url.encodeToString(challenge)}"}""".toByteArray()

    companion object {
        const val REGISTER = "tech.zendania.stubs.FIDO2_REGISTER"
        const val SIGN = "tech.zendania.stubs.FIDO2_SIGN"
        const val OPTIONS = "options"
    }
}
