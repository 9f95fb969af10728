package tech.zendania.webauthn.domain

import kotlinx.coroutines.flow.Flow

interface WebauthnRepository {
    suspend fun register(): Flow<Any>
    suspend fun auth(): Flow<Any>
    suspend fun checkIfUserHasBiometricsRegistered(): Flow<Boolean>
}
