package tech.zendania.user.data.local

import android.content.Context
import tech.zendania.user.data.local.PhoneNumberCache.Companion.USER_PREFERENCES

/**
 * The raw id of the credential registered on this device, kept in SharedPreferences.
 */
class RawIdCache(context: Context) {
    private val preferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)

    fun saveRawId(rawId: String) = preferences.edit().putString(RAW_ID_KEY, rawId).apply()

    fun getRawId(): String? = preferences.getString(RAW_ID_KEY, null)

    companion object {
        private const val RAW_ID_KEY = "raw_id"
    }
}
