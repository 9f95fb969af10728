package tech.zendania.webauthn.presentation

import kotlinx.coroutines.flow.Flow
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.zendania.stubs.Authenticator
import tech.zendania.stubs.RelyingPartyServer
import tech.zendania.transaction.data.local.SessionCache
import tech.zendania.user.data.local.PhoneNumberCache
import tech.zendania.webauthn.domain.WebauthnRepository

/**
 * The start command (README): the activity under Robolectric against the relying-party stand-in,
 * running check, register, check and sign-in, the authenticator stand-in approving each prompt.
 * The system properties phone and session fill the caches; an empty phone leaves none cached.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run(): Unit = RelyingPartyServer().use { server ->
        System.setProperty(WebauthnActivity.SERVER_PROPERTY, server.url)
        val controller = Robolectric.buildActivity(WebauthnActivity::class.java).setup()
        val koin = GlobalContext.get()
        System.getProperty("phone", "+15550100").ifEmpty { null }?.let { koin.get<PhoneNumberCache>().phoneNumber = it }
        koin.get<SessionCache>().sessionId.value = System.getProperty("session", "session-1")
        val repository = koin.get<WebauthnRepository>()
        val authenticator = Authenticator()
        listOf<Pair<String, suspend () -> Flow<Any>>>(
            "check" to repository::checkIfUserHasBiometricsRegistered,
            "register" to repository::register,
            "check" to repository::checkIfUserHasBiometricsRegistered,
            "sign-in" to repository::auth,
        ).forEach { (name, job) ->
            val printed = runCatching { collect(controller.get(), authenticator::approve, job) }
                .fold({ it.ifEmpty { null }?.joinToString() ?: "nothing emitted" }, { "error: ${it.message}" })
            println("$name: $printed")
        }
        controller.destroy()
    }
}
