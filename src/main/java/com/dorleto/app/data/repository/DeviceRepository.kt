/*
 * Registers and unregisters this device's push token with the backend, running each call on the IO
 * dispatcher. Both methods read the auth token, device id and stored push token from TokenManager
 * and send them through the shared ApiClient service. Registration needs a non-blank auth token;
 * without one, the token is only stored locally and the call fails. Unregistration clears the
 * local token whether or not the network call succeeds.
 */
package com.dorleto.app.data.repository

import android.content.Context
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.logging.StrangleLogger
import com.dorleto.app.core.network.ApiClient
import com.dorleto.app.data.remote.StrangleApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceRepository(private val context: Context) {

    private val apiService: StrangleApiService = ApiClient.getInstance(context).service
    private val tokenManager = TokenManager.getInstance(context)

    /**
     * Register FCM token with the backend.
     */
    suspend fun registerFcmToken(fcmToken: String): Result<Boolean> = withContext(Dispatchers.IO) {
        val authToken = tokenManager.getAuthToken()
        // A null or blank auth token both count as signed out, and the result is a "Not
        // authenticated" failure.
        if (authToken.isNullOrBlank()) {
            // User not logged in yet, save for later
            tokenManager.saveFcmToken(fcmToken)
            return@withContext Result.failure(Exception("Not authenticated"))
        }

        // The device id is read only after the auth check, so signed-out calls never reach it.
        val deviceId = tokenManager.getOrCreateDeviceId()

        return@withContext try {
            val payload = mapOf(
                "deviceId" to deviceId,
                "fcmToken" to fcmToken,
                "platform" to "ANDROID"
            )
            val response = apiService.registerFcmToken(payload)
            // The token is saved locally only on a 2xx response; otherwise the HTTP code goes into
            // the failure, e.g. 401 gives "Registration failed: 401".
            if (response.isSuccessful) {
                tokenManager.saveFcmToken(fcmToken)
                StrangleLogger.i("STRANGLE_AUTH", "FCM token registered with backend for device $deviceId")
                Result.success(true)
            } else {
                StrangleLogger.w("STRANGLE_AUTH", "Failed to register FCM token: ${response.code()}")
                Result.failure(Exception("Registration failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            StrangleLogger.e("STRANGLE_AUTH", "Error registering FCM token: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Unregister FCM token on the backend (when authenticated) and clear it locally.
     */
    suspend fun unregisterFcmToken(): Result<Boolean> = withContext(Dispatchers.IO) {
        val authToken = tokenManager.getAuthToken()
        val deviceId = tokenManager.getOrCreateDeviceId()
        val fcmToken = tokenManager.getFcmToken()

        return@withContext try {
            // When signed out, the backend is skipped and only the local token is cleared; the
            // response status is not checked, so only a thrown exception yields failure.
            if (!authToken.isNullOrBlank()) {
                val payload = mapOf(
                    "deviceId" to deviceId,
                    "fcmToken" to (fcmToken ?: "")
                )
                apiService.unregisterFcmToken(payload)
                StrangleLogger.i("STRANGLE_AUTH", "Unregistered FCM token on backend for device $deviceId")
            }
            tokenManager.clearFcmToken()
            Result.success(true)
        } catch (e: Exception) {
            StrangleLogger.w("STRANGLE_AUTH", "Error unregistering FCM token: ${e.message}")
            // Always clear local tokens even if network fails
            tokenManager.clearFcmToken()
            Result.failure(e)
        }
    }
}
