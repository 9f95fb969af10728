package tech.zendania.webauthn.data.proxy

import android.app.Activity

import org.koin.dsl.module

object WebauthnProxyModule {

    fun get() = module {

        // One instance per Koin container, built with the Activity resolved when first injected.
        single<WebauthnProxy> { AndroidWebAuthnProxy(get<Activity>()) }

    }

}
