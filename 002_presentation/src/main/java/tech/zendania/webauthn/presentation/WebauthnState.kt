/*
 * Closed set of screen states: loading, idle, or error whose cause may be null.
 */
package tech.zendania.webauthn.presentation

import tech.zendania.components.presentation.InfiniteState

internal sealed class WebauthnState : InfiniteState {
    object Loading : WebauthnState()
    object Idle : WebauthnState()
    data class Error(val exception: Throwable? = null) : WebauthnState()

}
