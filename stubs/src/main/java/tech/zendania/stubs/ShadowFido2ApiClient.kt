// Stand-in for Google Play Services' FIDO2 client, which needs Play Services on a device: a
// Robolectric shadow of Fido2ApiClient. Each request becomes a PendingIntent that carries its
// options to the Authenticator of stubs/.
package tech.zendania.stubs

import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.fido.fido2.Fido2ApiClient
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Fido2ApiClient::class)
class ShadowFido2ApiClient {

    @Implementation
    fun getRegisterPendingIntent(options: PublicKeyCredentialCreationOptions): Task<PendingIntent> =
        Tasks.forResult(pendingIntent(Authenticator.REGISTER, options.serializeToBytes()))

    @Implementation
    fun getSignPendingIntent(options: PublicKeyCredentialRequestOptions): Task<PendingIntent> =
        Tasks.forResult(pendingIntent(Authenticator.SIGN, options.serializeToBytes()))

    private fun pendingIntent(action: String, options: ByteArray): PendingIntent = PendingIntent.getActivity(
        RuntimeEnvironment.getApplication(),
        0,
        Intent(action).putExtra(Authenticator.OPTIONS, options),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
