package tech.zendania.user.data.local

import android.content.Context

/**
 * The signed-in user's phone number, kept in SharedPreferences; null when none is cached.
 */
class PhoneNumberCache(context: Context) {
    private val preferences = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)

    var phoneNumber: String?
        get() = preferences.getString(PHONE_NUMBER_KEY, null)
        set(value) = preferences.edit().putString(PHONE_NUMBER_KEY, value).apply()

    companion object {
        const val USER_PREFERENCES = "user"
        private const val PHONE_NUMBER_KEY = "phone_number"
    }
}
