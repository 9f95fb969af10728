package tech.zendania.webauthn.presentation

import android.os.Looper
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/**
 * Collects a job's flow off the main thread while the main looper runs and [answer] meets each
 * authenticator prompt that the activity opens; throws what the flow throws.
 */
fun <T> collect(activity: ComponentActivity, answer: (ComponentActivity) -> Boolean, job: suspend () -> Flow<T>): List<T> {
    val values = CoroutineScope(Dispatchers.IO).async { withTimeout(30_000) { job().toList() } }
    while (!values.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        answer(activity)
        Thread.sleep(5)
    }
    return runBlocking { values.await() }
}
