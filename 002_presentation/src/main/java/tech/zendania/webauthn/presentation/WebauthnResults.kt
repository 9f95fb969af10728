/*
 * Closed set of webauthn outcomes; being sealed, a when over it can cover every case without an
 * else.
 */
package tech.zendania.webauthn.presentation

import tech.zendania.components.presentation.Result

internal sealed class WebauthnResults : Result {
    object InFlight : WebauthnResults()
    object PaymentSucceeded : WebauthnResults()
    object ConfirmPayment : WebauthnResults()
    data class Error(val error: Throwable) : WebauthnResults()

}
