package tech.zendania.webauthn.data.proxy

import android.app.Activity

import org.koin.dsl.module

object WebauthnProxyModule {

    fun get() = module {

        // A new instance per injection, built with the Activity resolved then.
        factory<WebauthnProxy> { AndroidWebAuthnProxy(get<Activity>()) }

    }

}
