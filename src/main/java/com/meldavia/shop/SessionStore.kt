package com.meldavia.shop

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** Session id storage. Uses EncryptedSharedPreferences so the session
 *  token can't be read out of cleartext storage; if the Keystore-backed
 *  master key is unavailable, falls back to plain prefs
 *  rather than crashing. */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = open(context)

    /**
     * Returns an empty string, never null, when no session is stored.
     */
    fun sid(): String = prefs.getString(KEY, "") ?: ""

    fun save(value: String) {
        // apply() writes to disk in the background, but sid() on this instance sees the new value
        // at once.
        prefs.edit().putString(KEY, value).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun open(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "vvw",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Any exception from creating the key or opening the encrypted file lands here, so
            // constructing the store does not throw.
            context.getSharedPreferences("vvw", Context.MODE_PRIVATE)
        }
    }

    private companion object {
        const val KEY = "sid"
    }
}
