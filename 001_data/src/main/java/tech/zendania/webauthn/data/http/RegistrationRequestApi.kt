/*
 * Request body carrying a phone number, serialized under the key phone_number.
 */
package tech.zendania.webauthn.data.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RegistrationRequestApi(
    @SerialName("phone_number")
    val phoneNumber: String,
)
