/*
 * Runs WebAuthn registration, sign-in and a registration check for the phone number held in
 * PhoneNumberCache, each as a cold Flow. Every flow starts from that cached number, and when it is
 * null the flow is empty and nothing else runs. Registration and sign-in take options from the
 * server or a user lookup, pass them to WebauthnProxy through callbacks, then send the device
 * result to WebAuthnHttp with the current session id. Registration stores the raw id in
 * RawIdCache, which the registration check then reads.
 */
package tech.zendania.webauthn.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import tech.zendania.transaction.data.local.SessionCache
import tech.zendania.user.data.local.PhoneNumberCache
import tech.zendania.user.data.local.RawIdCache
import tech.zendania.user.domain.GetUserByPhoneNumber
import tech.zendania.webauthn.data.http.WebAuthnHttp
import tech.zendania.webauthn.data.model.auth.AssertionOptions
import tech.zendania.webauthn.data.proxy.WebauthnProxy
import tech.zendania.webauthn.domain.WebauthnRepository

internal class WebauthnRepositoryImpl(
    private val webAuthnProxy: WebauthnProxy,
    private val webAuthnHttp: WebAuthnHttp,
    private val sessionCache: SessionCache,
    private val rawIdCache: RawIdCache,
    private val phoneNumberCache: PhoneNumberCache,
    private val getUserByPhoneNumber: GetUserByPhoneNumber
) : WebauthnRepository {
    /**
     * Emits the device registration result once the server accepts it; a rejected result makes
     * check throw IllegalStateException, which ends the flow.
     */
    override suspend fun register(): Flow<Any> {
        return (phoneNumberCache.phoneNumber?.let { flowOf(it) } ?: emptyFlow()).map {
            // Reads the current session id with first(), which suspends until sessionCache emits
            // one.
            webAuthnHttp.getRegistrationCreationOptions(
                it, sessionCache.sessionId.first()
            )
        }.map {
            // Bridges the proxy's success/error callbacks into a suspending call
            suspendCancellableCoroutine { continuation ->
                webAuthnProxy.registerUser(it, { resultKey ->
                    continuation.resume(resultKey)
                }, { errorMessage -> continuation.cancel(Throwable(errorMessage)) })
            }
        }.map {
            // The proxy's result is passed on only when the server verified it, so the raw id below
            // comes from the device result.
            check(webAuthnHttp.verifyRegistration(it, sessionCache.sessionId.first()).verified) { "Registration not verified" }
            it
        }.onEach {
            // This runs only after the server verified the key, so a failed verification leaves
            // the cache untouched.
            rawIdCache.saveRawId(it.rawId)
        }
    }

    override suspend fun auth(): Flow<Any> {
        return (phoneNumberCache.phoneNumber?.let { flowOf(it) } ?: emptyFlow())
            .flatMapMerge { getUserByPhoneNumber(it) }.map {
                AssertionOptions(
                    it.webauth.challenge, it.webauth.rpId
                )
            }.map {
                // Bridges the proxy's success/error callbacks into a suspending call
                suspendCancellableCoroutine { continuation ->
                    webAuthnProxy.signInUser(it, { resultKey ->
                        continuation.resume(resultKey)
                    }, { errorMessage -> continuation.cancel(Throwable(errorMessage)) })
                }
            }.map {
                // The flow's value is whatever the server's auth call returns for the signed
                // assertion.
                webAuthnHttp.auth(it, sessionCache.sessionId.first())
            }
    }

    override suspend fun checkIfUserHasBiometricsRegistered(): Flow<Boolean> {
        return (phoneNumberCache.phoneNumber?.let { flowOf(it) } ?: emptyFlow()).flatMapMerge {
            getUserByPhoneNumber(it)
        }.map { rawIdCache.getRawId() != null }
    }

}
