package tech.zendania.transaction.data.local

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The current server session id; empty until a session is set.
 */
class SessionCache {
    val sessionId = MutableStateFlow("")
}
