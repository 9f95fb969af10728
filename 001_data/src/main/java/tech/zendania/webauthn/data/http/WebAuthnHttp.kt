/*
 * Wraps three WebAuthn server calls on one shared Ktor client: getting registration creation
 * options for a phone number, verifying a registration public key, and signing in with an
 * authentication public key. Each call posts a serializable body, sends the session as a sessionid
 * cookie, and decodes the JSON reply into a model type.
 */
package tech.zendania.webauthn.data.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import tech.zendania.webauthn.data.model.auth.AuthenticationPublicKey
import tech.zendania.webauthn.data.model.register.CreationOptions
import tech.zendania.webauthn.data.model.register.RegistrationPublicKey
import tech.zendania.webauthn.data.model.register.RegistrationVerifyResponseApi

/**
 * Only relative paths and plain objects are passed, so the injected client must supply the host
 * and body serialization.
 */
class WebAuthnHttp(
    private val httpClient: HttpClient,
) {
    suspend fun getRegistrationCreationOptions(
        phoneNumber: String,
        sessionId: String
    ):CreationOptions {
        val response = httpClient.post(WEBAUTHN_REGISTER_PATH) {
            header("Cookie", "sessionid=${sessionId}")
            setBody(
                RegistrationRequestApi(
                    phoneNumber = phoneNumber
                )
            )
        }
        return response.body<CreationOptions>()
    }

    suspend fun verifyRegistration(
        registrationPublicKey: RegistrationPublicKey,
        sessionId: String
    ): RegistrationVerifyResponseApi {
        val response = httpClient.post(WEBAUTHN_VERIFY_REGISTRATION_PATH) {
            header("Cookie", "sessionid=${sessionId}")
            setBody(registrationPublicKey)
        }
        return response.body<RegistrationVerifyResponseApi>()
    }

    suspend fun auth(
        authenticationPublicKey: AuthenticationPublicKey,
        sessionId: String
    ): RegistrationVerifyResponseApi {
        val response = httpClient.post(WEBAUTHN_AUTH_PATH) {
            header("Cookie", "sessionid=${sessionId}")
            // The session id goes both in the cookie and inside the body; copy builds a new
            // object, so the caller's key is left unchanged.
            setBody(
                authenticationPublicKey.copy(
                    sessionId = sessionId
                )
            )
        }
        // Sign-in decodes its reply with the same type that registration verification uses.
        return response.body<RegistrationVerifyResponseApi>()
    }

    companion object {
        const val WEBAUTHN_REGISTER_PATH = "/client/webauthn/register"
        const val WEBAUTHN_VERIFY_REGISTRATION_PATH = " /client/webauthn/register/verify"
        const val WEBAUTHN_AUTH_PATH = " client/signin/"
    }
}
