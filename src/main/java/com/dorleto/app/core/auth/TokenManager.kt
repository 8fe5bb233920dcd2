package com.dorleto.app.core.auth

import android.content.Context
import com.dorleto.app.data.model.UserProfile
import com.google.gson.Gson
import java.util.UUID

/**
 * Session storage in one private SharedPreferences file: the auth token, the signed-in user as
 * Gson JSON, this install's device id and the FCM token.
 */
class TokenManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("strangle_auth_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getAuthToken(): String? = prefs.getString(KEY_AUTH_TOKEN, null)

    fun saveAuthToken(token: String) {
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
    }

    fun clearAuthToken() {
        prefs.edit().remove(KEY_AUTH_TOKEN).apply()
    }

    fun getUser(): UserProfile? = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, UserProfile::class.java) }

    fun saveUser(user: UserProfile) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    /** A random UUID made on first use and kept for the life of the install. */
    fun getOrCreateDeviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun getFcmToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    fun saveFcmToken(token: String) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    fun clearFcmToken() {
        prefs.edit().remove(KEY_FCM_TOKEN).apply()
    }

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER = "user_json"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_FCM_TOKEN = "fcm_token"

        @Volatile
        private var instance: TokenManager? = null

        fun getInstance(context: Context): TokenManager {
            // Keeping only the application context avoids holding an Activity.
            return instance ?: synchronized(this) {
                instance ?: TokenManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
