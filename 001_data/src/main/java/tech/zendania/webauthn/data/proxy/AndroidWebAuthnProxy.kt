/*
 * Connects WebAuthn registration and sign-in to the Play services FIDO2 client on Android. Each
 * flow converts its options to a FIDO2 request and awaits a PendingIntent. It launches that intent
 * through an ActivityResultRegistry entry and suspends until the result handler resumes or cancels
 * the coroutine. Returned bytes become a PublicKeyCredential, whose byte fields are encoded as
 * URL-safe, unpadded Base64 into the data-layer models. The callback-style overrides run the
 * suspend functions in the activity's lifecycleScope and pass back either the model or an error
 * message.
 */
package tech.zendania.webauthn.data.proxy

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import tech.zendania.webauthn.data.model.auth.AssertionOptions
import tech.zendania.webauthn.data.model.auth.AuthenticationPublicKey
import tech.zendania.webauthn.data.model.register.CreationOptions
import tech.zendania.webauthn.data.model.register.RegistrationPublicKey
import kotlin.coroutines.resume

/**
 * Every flow casts activity to ComponentActivity, so any other Activity subclass makes the first
 * call throw ClassCastException.
 */
class AndroidWebAuthnProxy(private val activity: Activity) :
    WebauthnProxy {

    /**
     * Created once per proxy and reused by both flows.
     */
    private val fidoClient: Fido2ApiClient = Fido.getFido2ApiClient(activity)

    suspend fun registerUser(creationOptions: CreationOptions): RegistrationPublicKey {
        // Send Fido Request and get PendingIntent (that will open Native UI)
        val pendingIntent = fidoClient.getRegisterPendingIntent(creationOptions.toPublicKeyCredentialCreation())
            .await()
        // Cancelling this continuation with an Exception ends the suspension with that failure.
        // The callback overrides then pass that failure on as an error message.
        return suspendCancellableCoroutine { continuation ->

            // Register Activity Result Launcher, and State what to do after the
            // result.

            // The activity must be a ComponentActivity to provide an ActivityResultRegistry.
            // The entry is dropped once its result is handled.
            lateinit var actLauncher: ActivityResultLauncher<IntentSenderRequest>
            // Registering by key, without a LifecycleOwner, keeps the entry until it is
            // unregistered by hand. The lateinit var lets the result callback unregister its own
            // launcher after handling one result.
            actLauncher = (activity as ComponentActivity).activityResultRegistry.register(
                REGISTRATION_CODE,
                ActivityResultContracts.StartIntentSenderForResult(),
            ) { handleRegistrationResult(continuation)(it); actLauncher.unregister() }

            // Launch the registration Flow.
            actLauncher.launch(
                IntentSenderRequest.Builder(pendingIntent).build()
            )

            // If the coroutine is Canceled, we should stop
            continuation.invokeOnCancellation {
                // Removes the registry entry when the caller stops waiting, since no result will
                // arrive to remove it.
                actLauncher.unregister()
            }
        }
    }

    // handle the result of the Native User registration
    private fun handleRegistrationResult(
        continuation: CancellableContinuation<RegistrationPublicKey>
    ): (ActivityResult) -> Unit = {
        val byteArray = it.data?.getByteArrayExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA)
        if (it.resultCode == RESULT_OK) {
            // A RESULT_OK result can still lack the credential extra, so a null array is treated
            // as a failure.
            if (byteArray != null) {
                val credential = PublicKeyCredential.deserializeFromBytes(byteArray)
                // The authenticator may report failure inside a successful activity result, as an
                // AuthenticatorErrorResponse.
                when (val response = credential.response) {
                    is AuthenticatorErrorResponse -> {
                        continuation.cancel(Exception(response.toString()))
                    }
                    else -> {
                        // Both id and rawId come from rawId. The cast below assumes any non-error
                        // response to a register intent is an attestation response.
                        val registrationPublicKey = RegistrationPublicKey(
                            id = credential.rawId.toBase64(),
                            rawId = credential.rawId.toBase64(),
                            response = RegistrationPublicKey.Response(
                                client = response.clientDataJSON.toBase64(),
                                attestation = (credential.response as AuthenticatorAttestationResponse).attestationObject.toBase64(),
                            ),
                        )
                        continuation.resume(registrationPublicKey)
                    }
                }
            } else {
                // Reached when the result is OK but carries no credential bytes.
                continuation.cancel(Exception("Error with the credentials"))
            }
        } else {
            // Covers every non-OK result code, such as the user dismissing the native UI.
            continuation.cancel(Exception("Registration Canceled"))
        }
    }

    /**
     * Mirrors registerUser, but uses a sign intent, its own registry key and the assertion
     * handler.
     */
    suspend fun signInUser(publicKey: AssertionOptions): AuthenticationPublicKey {
        // Send Fido Request and get PendingIntent (that will open Native UI)
        val pendingIntent = fidoClient.getSignPendingIntent(publicKey.toPublicKeyCredentialRequest())
            .await()
        return suspendCancellableCoroutine { continuation ->

            // Register Activity Result Launcher, and State what to do after the
            // result.

            // The activity must be a ComponentActivity to provide an ActivityResultRegistry.
            // The entry is dropped once its result is handled.
            lateinit var actLauncher: ActivityResultLauncher<IntentSenderRequest>
            actLauncher = (activity as ComponentActivity).activityResultRegistry.register(
                SIGN_IN_CODE,
                ActivityResultContracts.StartIntentSenderForResult(),
            ) { handleSignInResult(continuation)(it); actLauncher.unregister() }

            // Launch the sign-in Flow.
            actLauncher.launch(
                IntentSenderRequest.Builder(pendingIntent).build()
            )

            // If the coroutine is Canceled, we should stop
            continuation.invokeOnCancellation {
                actLauncher.unregister()
            }
        }
    }

    // handle the result of the Native User sign-in
    private fun handleSignInResult(
        continuation: CancellableContinuation<AuthenticationPublicKey>,
    ): (ActivityResult) -> Unit = {
        val byteArray = it.data?.getByteArrayExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA)
        if (it.resultCode == RESULT_OK) {
            // A missing credential extra on an OK result fails the sign-in, as in registration.
            if (byteArray != null) {
                val credential = PublicKeyCredential.deserializeFromBytes(byteArray)

                when (val response = credential.response) {
                    is AuthenticatorErrorResponse -> {
                        continuation.cancel(Exception(response.toString()))
                    }
                    else -> {
                        // The signature comes from the assertion response. userHandle may be null
                        // and is then left null rather than encoded.
                        val authenticatedPublicKey = AuthenticationPublicKey(
                            id = credential.rawId.toBase64(),
                            rawId = credential.rawId.toBase64(),
                            response = AuthenticationPublicKey.Response(
                                signature = (credential.response as AuthenticatorAssertionResponse).signature.toBase64(),
                                userHandle = (credential.response as AuthenticatorAssertionResponse).userHandle?.toBase64(),
                                assertionDataJSON = response.clientDataJSON.toBase64(),
                            ),
                        )
                        continuation.resume(authenticatedPublicKey)
                    }
                }
            } else {
                continuation.cancel(Exception("Error Authentication"))
            }
        } else {
            continuation.cancel(Exception("Registration Canceled"))
        }
    }

    /**
     * Entry point for callers without coroutines; the launched job is tied to the activity
     * lifecycle and ends with it.
     */
    override fun registerUser(creationOptions: CreationOptions, result: (RegistrationPublicKey) -> Unit, error: (String) -> Unit) {
        (activity as ComponentActivity).lifecycleScope.launch {
            try {
                val response = registerUser(creationOptions)
                result(response)
            } catch (e: Exception) {
                // An exception whose message is null invokes neither callback.
                e.message?.let { error(it) }
            }
        }
    }

    /**
     * Same pattern as the register override, applied to the sign-in flow.
     */
    override fun signInUser(publicKey: AssertionOptions, result: (AuthenticationPublicKey) -> Unit, error: (String) -> Unit) {
        (activity as ComponentActivity).lifecycleScope.launch {
            try {
                val response = signInUser(publicKey)
                result(response)
            } catch (e: Exception) {
                e.message?.let { error(it) }
            }
        }
    }

    /**
     * BASE64_FLAG gives URL-safe, single-line output without '=' padding. For example, bytes 0xFB
     * 0xFF encode to "-_8" instead of the standard "+/8=".
     */
    companion object {
        /**
         * Fixed registry keys, one per flow.
         */
        private const val REGISTRATION_CODE = "registerUserCode"
        private const val SIGN_IN_CODE = "SignInUserCode"
        private const val BASE64_FLAG: Int = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

        fun ByteArray.toBase64(): String = Base64.encodeToString(this, BASE64_FLAG)
        /**
         * Uses the same flags as toBase64, so it reverses that encoding for strings in this
         * format.
         */
        fun String.decodeBase64(): ByteArray = Base64.decode(this, BASE64_FLAG)
    }
}
