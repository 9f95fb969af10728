package tech.zendania.webauthn.data

import org.koin.core.module.Module
import org.koin.dsl.module
import tech.zendania.transaction.data.local.SessionCache
import tech.zendania.user.data.local.PhoneNumberCache
import tech.zendania.user.data.local.RawIdCache
import tech.zendania.user.domain.GetUserByPhoneNumber
import tech.zendania.webauthn.data.http.WebAuthnHttp
import tech.zendania.webauthn.data.proxy.WebauthnProxy
import tech.zendania.webauthn.data.proxy.WebauthnProxyModule
import tech.zendania.webauthn.domain.WebauthnRepository

object WebAuthnDI {
    val module: Module = module {
        // Adds the proxy module's definitions to this one; Koin reports a missing definition only
        // when that type is first resolved.
        includes(WebauthnProxyModule.get())
        factory<WebAuthnHttp> { WebAuthnHttp(get()) }
        factory<WebauthnRepository> {
            // Dependencies are resolved in this order before the repository is built
            val http = get<WebAuthnHttp>()
            val proxy = get<WebauthnProxy>()
            val phoneNumberCache = get<PhoneNumberCache>()
            val sessionCache = get<SessionCache>()
            val rawIdCache = get<RawIdCache>()
            val getUserByPhoneNumber = get<GetUserByPhoneNumber>()
            // Arguments are positional and ordered differently from the lookups above, so match
            // them to the constructor.
            WebauthnRepositoryImpl(proxy, http, sessionCache, rawIdCache, phoneNumberCache, getUserByPhoneNumber)
        }
    }
}
