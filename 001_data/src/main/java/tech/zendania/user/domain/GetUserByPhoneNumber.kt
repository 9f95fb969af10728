package tech.zendania.user.domain

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Looks the user up on the server by phone number; each lookup carries a new sign-in challenge.
 */
class GetUserByPhoneNumber(private val httpClient: HttpClient) {
    operator fun invoke(phoneNumber: String): Flow<User> = flow {
        emit(httpClient.get(USER_PATH) { parameter("phone_number", phoneNumber) }.body<User>())
    }

    companion object {
        const val USER_PATH = "/client/user"
    }
}
