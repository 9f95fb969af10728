package tech.zendania.webauthn.presentation

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.dsl.onClose
import tech.zendania.transaction.data.local.SessionCache
import tech.zendania.user.data.local.PhoneNumberCache
import tech.zendania.user.data.local.RawIdCache
import tech.zendania.user.domain.GetUserByPhoneNumber
import tech.zendania.webauthn.data.WebAuthnDI

/**
 * Starts the WebAuthn feature: Koin with WebAuthnDI.module and what it resolves, for as long as the
 * activity lives. The server's base URL is the system property webauthn.server.
 */
class WebauthnActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startKoin {
            modules(WebAuthnDI.module, module {
                single<Activity> { this@WebauthnActivity }
                single {
                    HttpClient(CIO) {
                        install(ContentNegotiation) { json() }
                        defaultRequest {
                            url(System.getProperty(SERVER_PROPERTY))
                            contentType(ContentType.Application.Json)
                        }
                    }
                } onClose { it?.close() }
                single { PhoneNumberCache(applicationContext) }
                single { SessionCache() }
                single { RawIdCache(applicationContext) }
                single { GetUserByPhoneNumber(get()) }
            })
        }
    }

    override fun onDestroy() {
        stopKoin()
        super.onDestroy()
    }

    companion object {
        const val SERVER_PROPERTY = "webauthn.server"
    }
}
