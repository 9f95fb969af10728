package tech.zendania.webauthn.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestData
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zendania.webauthn.data.http.WebAuthnHttp
import tech.zendania.webauthn.data.model.auth.AuthenticationPublicKey
import tech.zendania.webauthn.data.model.register.RegistrationPublicKey

@RunWith(RobolectricTestRunner::class)
class WebAuthnHttpTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val http = WebAuthnHttp(HttpClient(MockEngine { request ->
        requests += request
        respond("""{"verified":true}""", headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) {
        install(ContentNegotiation) { json() }
        defaultRequest { contentType(ContentType.Application.Json) }
    })

    private fun JsonObject.string(vararg path: String): String =
        path.dropLast(1).fold(this) { json, key -> json.getValue(key).jsonObject }.getValue(path.last()).jsonPrimitive.content

    @Test
    fun requestsCarryTheSessionAndTheWireNames(): Unit = runBlocking {
        val key = AuthenticationPublicKey(id = "AQ", rawId = "AQ", response = AuthenticationPublicKey.Response(null, "c2ln", "e30"))
        runCatching { http.getRegistrationCreationOptions("+15550100", "s1") } // the answer is no CreationOptions
        http.verifyRegistration(RegistrationPublicKey("AQ", "AQ", response = RegistrationPublicKey.Response("e30", "YQ")), "s1")
        http.auth(key, "s1")

        assertEquals(List(3) { "sessionid=s1" }, requests.map { it.headers[HttpHeaders.Cookie] })
        val bodies = requests.map { Json.parseToJsonElement(it.body.toByteArray().decodeToString()).jsonObject }
        assertEquals("+15550100", bodies[0].string("phone_number"))
        assertEquals("e30", bodies[1].string("response", "clientDataJSON"))
        assertEquals("YQ", bodies[1].string("response", "attestationObject"))
        assertEquals("e30", bodies[2].string("response", "clientDataJSON"))
        assertEquals("s1", bodies[2].string("session_id"))
        assertEquals("", key.sessionId)
    }
}
