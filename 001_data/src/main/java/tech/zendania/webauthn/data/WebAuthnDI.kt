/*
 * Koin module that supplies the WebAuthn HTTP client and repository as factories, plus the proxy
 * module's definitions.
 */
package tech.zendania.webauthn.data

import org.koin.core.module.Module
import org.koin.dsl.module
import tech.zendania.webauthn.data.http.WebAuthnHttp
import tech.zendania.webauthn.data.proxy.WebauthnProxyModule
import tech.zendania.webauthn.domain.WebauthnRepository

object WebAuthnDI {
    val module: Module = module {
        includes(WebauthnProxyModule.get())
        factory<WebAuthnHttp> { WebAuthnHttp(get()) }
        // Each get() resolves a dependency by type when an instance is created.
        factory<WebauthnRepository> { WebauthnRepositoryImpl(get(), get(), get(), get(), get(), get()) }
    }
}
