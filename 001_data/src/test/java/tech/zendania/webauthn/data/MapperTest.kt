package tech.zendania.webauthn.data

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zendania.webauthn.data.model.auth.AssertionOptions
import tech.zendania.webauthn.data.model.register.CreationOptions
import tech.zendania.webauthn.data.model.decodeBase64 as modelDecodeBase64
import tech.zendania.webauthn.data.model.toBase64 as modelToBase64
import tech.zendania.webauthn.data.model.toPublicKeyCredentialCreation as modelCreation
import tech.zendania.webauthn.data.model.toPublicKeyCredentialRequest as modelRequest
import tech.zendania.webauthn.data.proxy.decodeBase64 as proxyDecodeBase64
import tech.zendania.webauthn.data.proxy.toBase64 as proxyToBase64
import tech.zendania.webauthn.data.proxy.toPublicKeyCredentialCreation as proxyCreation
import tech.zendania.webauthn.data.proxy.toPublicKeyCredentialRequest as proxyRequest

/** Each test runs on both Mapper.kt twins, model/ and proxy/. */
@RunWith(RobolectricTestRunner::class)
class MapperTest {
    private class Twin(
        val creation: (CreationOptions) -> PublicKeyCredentialCreationOptions,
        val request: (AssertionOptions) -> PublicKeyCredentialRequestOptions,
        val toBase64: (ByteArray) -> String,
        val decodeBase64: (String) -> ByteArray,
    )

    private val twins = listOf(
        Twin({ it.modelCreation() }, { it.modelRequest() }, { it.modelToBase64() }, { it.modelDecodeBase64() }),
        Twin({ it.proxyCreation() }, { it.proxyRequest() }, { it.proxyToBase64() }, { it.proxyDecodeBase64() }),
    )

    private val options = CreationOptions(
        challenge = "Y2hhbGxlbmdl", // "challenge"
        user = CreationOptions.User(id = "dXNlci0x", name = "+15550100"), // "user-1"
        relyingParty = CreationOptions.RelyingParty(id = "localhost", name = "localhost"),
        attestation = "none",
        publicKeys = listOf(CreationOptions.PublicKeyParam("public-key", -7), CreationOptions.PublicKeyParam("public-key", -257)),
        timeout = 60000,
        authenticator = CreationOptions.Authenticator(attachment = "platform", residentKey = "required"),
    )

    @Test
    fun serverOptionsBecomeFido2Options() = twins.forEach { twin ->
        val creation = twin.creation(options)
        assertArrayEquals("challenge".toByteArray(), creation.challenge)
        assertArrayEquals("user-1".toByteArray(), creation.user.id)
        assertEquals(60.0, creation.timeoutSeconds!!, 0.0)
        assertEquals(listOf(-7, -257), creation.parameters.map { it.algorithmIdAsInteger })
        assertEquals("platform", creation.authenticatorSelection!!.attachmentAsString)
        assertEquals("required", creation.authenticatorSelection!!.residentKeyRequirementAsString)
        val request = twin.request(AssertionOptions(challenge = "Y2hhbGxlbmdl", relyingPartyId = "localhost"))
        assertArrayEquals("challenge".toByteArray(), request.challenge)
        assertEquals("localhost", request.rpId)
    }

    @Test
    fun base64IsUrlSafeWithoutPadding() = twins.forEach { twin ->
        val bytes = byteArrayOf(0xFB.toByte(), 0xFF.toByte())
        assertEquals("-_8", twin.toBase64(bytes))
        assertArrayEquals(bytes, twin.decodeBase64(twin.toBase64(bytes)))
        assertThrows(IllegalArgumentException::class.java) { twin.decodeBase64("ab=c") }
    }

    @Test
    fun unknownOptionValuesFailTheMapping() = twins.forEach { twin ->
        listOf(options.copy(attestation = "bogus"), options.copy(authenticator = CreationOptions.Authenticator("bogus", "required")),
            options.copy(authenticator = CreationOptions.Authenticator("platform", "bogus"))).forEach { bad ->
            assertThrows(Exception::class.java) { twin.creation(bad) }
        }
    }
}
