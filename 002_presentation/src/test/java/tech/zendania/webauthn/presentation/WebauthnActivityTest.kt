package tech.zendania.webauthn.presentation

import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.zendania.stubs.Authenticator
import tech.zendania.stubs.RelyingPartyServer
import tech.zendania.transaction.data.local.SessionCache
import tech.zendania.user.data.local.PhoneNumberCache
import tech.zendania.user.data.local.RawIdCache
import tech.zendania.webauthn.data.model.register.RegistrationPublicKey
import tech.zendania.webauthn.data.model.register.RegistrationVerifyResponseApi
import tech.zendania.webauthn.domain.WebauthnRepository

@RunWith(RobolectricTestRunner::class)
class WebauthnActivityTest {
    private val server = RelyingPartyServer()
    private val authenticator = Authenticator()
    private val controller = Robolectric.buildActivity(WebauthnActivity::class.java)
    private val repository by lazy { GlobalContext.get().get<WebauthnRepository>() }
    private val rawIdCache by lazy { GlobalContext.get().get<RawIdCache>() }

    @Before
    fun start() {
        System.setProperty(WebauthnActivity.SERVER_PROPERTY, server.url)
        controller.setup()
        GlobalContext.get().get<PhoneNumberCache>().phoneNumber = "+15550100"
        GlobalContext.get().get<SessionCache>().sessionId.value = "session-1"
    }

    @After
    fun stop() {
        if (!controller.get().isDestroyed) controller.destroy()
        server.close()
    }

    private fun register() = collect(controller.get(), authenticator::approve) { repository.register() }.single() as RegistrationPublicKey

    @Test
    fun registerSavesTheKeyThatTheServerVerified() {
        val key = register()
        assertTrue(key.rawId in server.rawIds)
        assertEquals(key.rawId, rawIdCache.getRawId())
    }

    @Test
    fun signInIsVerifiedAfterRegistering() {
        register()
        assertEquals(
            listOf(RegistrationVerifyResponseApi(verified = true)),
            collect(controller.get(), authenticator::approve) { repository.auth() },
        )
    }

    @Test
    fun checkAnswersWhetherAKeyIsRegistered() {
        assertEquals(listOf(false), collect(controller.get(), authenticator::approve) { repository.checkIfUserHasBiometricsRegistered() })
        register()
        assertEquals(listOf(true), collect(controller.get(), authenticator::approve) { repository.checkIfUserHasBiometricsRegistered() })
    }

    @Test
    fun koinStartsAndStopsWithTheActivity() {
        assertNotNull(GlobalContext.get().getOrNull<WebauthnRepository>())
        controller.destroy()
        assertNull(GlobalContext.getOrNull())
    }

    @Test
    fun withoutAPhoneNumberNoJobEmits() {
        GlobalContext.get().get<PhoneNumberCache>().phoneNumber = null
        listOf(repository::register, repository::auth, repository::checkIfUserHasBiometricsRegistered).forEach { job ->
            assertEquals(emptyList<Any>(), collect(controller.get(), authenticator::approve) { job() })
        }
    }

    @Test
    fun cancelledRegistrationFailsAndSavesNothing() {
        val error = assertThrows(Throwable::class.java) { collect(controller.get(), authenticator::cancel) { repository.register() } }
        assertEquals("Registration Canceled", error.message)
        assertNull(rawIdCache.getRawId())
    }

    @Test
    fun unverifiedRegistrationFailsAndSavesNothing() {
        val expired: (ComponentActivity) -> Boolean = { server.challenges.clear(); authenticator.approve(it) }
        val error = assertThrows(Throwable::class.java) { collect(controller.get(), expired) { repository.register() } }
        assertEquals("Registration not verified", error.message)
        assertNull(rawIdCache.getRawId())
    }

    @Test
    fun signInWithoutACredentialFails() {
        val error = assertThrows(Throwable::class.java) { collect(controller.get(), authenticator::approve) { repository.auth() } }
        assertTrue(error.message!!, error.message!!.contains("No credential for ${RelyingPartyServer.RP_ID}"))
    }
}
