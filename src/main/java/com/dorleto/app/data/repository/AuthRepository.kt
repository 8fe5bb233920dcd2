/*
 * Keeps the app's sign-in session. It signs users in through the backend, stores the returned
 * token and profile with TokenManager, and publishes the outcome as an AuthState flow for the UI
 * to observe. Each login path (email login, Google ID token, a token handed over by a deep link)
 * ends the same way: save the token, save the user, then pick NeedsOnboarding or Authenticated
 * from the profile. checkInitialSession restores a stored session by showing the cached profile
 * first and then replacing it with the server's copy. The other suspend methods each wrap one API
 * call on Dispatchers.IO and return Result instead of throwing; only some of them also update the
 * cached profile or the state flow.
 */
package com.dorleto.app.data.repository

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.logging.StrangleLogger
import com.dorleto.app.core.network.ApiClient
import com.dorleto.app.core.util.UsernameGenerator
import com.dorleto.app.data.model.AccountDeletionResponse
import com.dorleto.app.data.model.AuthResponse
import com.dorleto.app.data.model.BlockedUserDto
import com.dorleto.app.data.model.DevLoginRequest
import com.dorleto.app.data.model.FeedbackRequest
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.GoogleLoginRequest
import com.dorleto.app.data.model.OnboardingRequest
import com.dorleto.app.data.model.ProfileUpdateRequest
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.model.UsernameCheckResponse
import com.dorleto.app.data.remote.StrangleApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each instance holds its own state flow, so screens see the same session only if they share one
 * instance; the token and profile themselves are kept through TokenManager.getInstance.
 */
class AuthRepository(private val context: Context) {

    private val tokenManager = TokenManager.getInstance(context)
    /**
     * Calls return a Retrofit-style Response, so a non-2xx code arrives as data to inspect, while
     * transport failures arrive as exceptions caught in each method.
     */
    private val apiService: StrangleApiService =
        ApiClient.getInstance(context).service

    companion object {
        /** Set when the app opens the browser sign-in; MainActivity takes a strangle://auth link only then. */
        @Volatile var webSignInStarted = false
    }

    /**
     * Starts as Loading until checkInitialSession or a login replaces it; it is written both from
     * IO threads and from the caller's thread, which MutableStateFlow permits.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Restores the session from the stored token.
     * No token → Unauthenticated.
     * Token exists + backend returns valid profile → Authenticated (or NeedsOnboarding).
     * Token exists + backend returns 401/403 → clear + Unauthenticated.
     * Token exists + network error → keep cached user (none cached → Unauthenticated).
     */
    suspend fun checkInitialSession() = withContext(Dispatchers.IO) {
        // A null token and an empty token both count as signed out, and no network call is made.
        val token = tokenManager.getAuthToken()
        if (token.isNullOrEmpty()) {
            _authState.value = AuthState.Unauthenticated
            return@withContext
        }

        // Publishing the cached profile before the network call lets the UI leave Loading at once,
        // and the refresh below may overwrite it; with no cached user the state stays as it was
        // (Loading on first launch) until the response is handled.
        val cachedUser = tokenManager.getUser()
        if (cachedUser != null) {
            // Immediately show cached state
            _authState.value = if (cachedUser.isOnboarded) {
                AuthState.Authenticated(cachedUser)
            } else {
                AuthState.NeedsOnboarding(cachedUser)
            }
        }

        // Refresh from backend
        try {
            // A 2xx response whose body or data is null changes nothing here, so the cached state,
            // or Loading, remains.
            val response = apiService.getMyProfile()
            if (response.isSuccessful) {
                val freshUser = response.body()?.data
                if (freshUser != null) {
                    tokenManager.saveUser(freshUser)
                    _authState.value = if (freshUser.isOnboarded) {
                        AuthState.Authenticated(freshUser)
                    } else {
                        AuthState.NeedsOnboarding(freshUser)
                    }
                }
            } else if (response.code() == 401 || response.code() == 403) {
                // Token is invalid/expired — force logout
                tokenManager.clearAuthToken()
                _authState.value = AuthState.Unauthenticated
            }
            // Other errors (500 etc.) — keep cached state, don't force logout
        } catch (e: Exception) {
            // The check after this block turns Loading into Unauthenticated only if the state is
            // still Loading at that point; when this runs again later, e.g. from
            // handleDirectSessionToken, an earlier state stays in place whenever no profile
            // arrives.
            StrangleLogger.w("STRANGLE_AUTH", "Failed to refresh profile from network, using cached: ${e.message}")
            // Cached state, if any, was already set above
        }
        // With no cached user and no profile there is nothing to show: sign-in, not Loading forever.
        if (_authState.value == AuthState.Loading) _authState.value = AuthState.Unauthenticated
    }

    /**
     * Signs in with an email plus an optional username and gender, sending the device id from
     * TokenManager with them.
     */
    suspend fun devLogin(
        email: String,
        username: String?,
        gender: String?
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceId = tokenManager.getOrCreateDeviceId()
            
            // Trim email and username
            val trimmedEmail = email.trim()
            // Username is optional; a blank one is sent as null.
            val trimmedUsername = username?.trim()?.takeIf { it.isNotEmpty() }

            // Gender is passed through untrimmed and may be null; e.g. a username of "  " becomes
            // null and " x1 " becomes "x1".
            val req = DevLoginRequest(
                email = trimmedEmail,
                username = trimmedUsername,
                gender = gender,
                deviceId = deviceId
            )
            val res = apiService.devLogin(req)
            // body() is null for error responses, so success needs both checks below; a 200 with
            // no data still lands in the failure branch, with "Login failed (200)" when errorBody
            // is null.
            val data = res.body()?.data

            if (res.isSuccessful && data != null) {
                // Token and profile are both stored before the state is published, so anything
                // reacting to the new state can already read them from TokenManager.
                tokenManager.saveAuthToken(data.token)
                tokenManager.saveUser(data.user)
                // The server's requiresOnboarding flag or a profile not yet onboarded sends the
                // user to onboarding; unlike googleLogin and the deep-link path, an UNSPECIFIED
                // gender alone does not.
                _authState.value = if (data.requiresOnboarding || !data.user.isOnboarded) {
                    AuthState.NeedsOnboarding(data.user)
                } else {
                    AuthState.Authenticated(data.user)
                }
                Result.success(data)
            } else {
                // The raw error body text becomes the message shown in AuthState.Error; only a
                // missing body falls back to the generic text with the HTTP code.
                val errMsg = res.errorBody()?.string() ?: "Login failed (${res.code()})"
                _authState.value = AuthState.Error(errMsg)
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            // Any exception, including one thrown while saving or while reading the error body,
            // sets the flow to Error as well as returning the failure.
            _authState.value = AuthState.Error(e.message ?: "Network error")
            Result.failure(e)
        }
    }

    /**
     * Signs in with a Google ID token.
     */
    suspend fun googleLogin(idToken: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        // The ID token is trimmed, so whitespace around it is not sent.
        try {
            val deviceId = tokenManager.getOrCreateDeviceId()
            val req = GoogleLoginRequest(
                idToken = idToken.trim(),
                deviceId = deviceId
            )
            val res = apiService.googleLogin(req)
            val data = res.body()?.data

            if (res.isSuccessful && data != null) {
                tokenManager.saveAuthToken(data.token)
                tokenManager.saveUser(data.user)
                // Any one of three conditions routes to onboarding: the server flag, isOnboarded
                // false, or gender still UNSPECIFIED; e.g. an onboarded profile with UNSPECIFIED
                // gender still gets NeedsOnboarding.
                _authState.value = if (data.requiresOnboarding || !data.user.isOnboarded || data.user.gender == Gender.UNSPECIFIED) {
                    AuthState.NeedsOnboarding(data.user)
                } else {
                    AuthState.Authenticated(data.user)
                }
                Result.success(data)
            } else {
                val errMsg = res.errorBody()?.string() ?: "Google login failed (${res.code()})"
                _authState.value = AuthState.Error(errMsg)
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            _authState.value = AuthState.Error(e.message ?: "Google login error")
            Result.failure(e)
        }
    }

    /**
     * Takes a session token from a deep link, with an optional JSON profile, and works
     * synchronously on the caller's thread; the token is stored first and kept even if the JSON
     * later fails to parse.
     */
    fun handleDirectSessionToken(token: String, userJson: String?) {
        tokenManager.saveAuthToken(token)
        if (!userJson.isNullOrBlank()) {
            try {
                // Malformed JSON throws and is only logged below; the JSON text null yields a null
                // user, which also falls through to the refresh.
                val user = Gson().fromJson(userJson, UserProfile::class.java)
                if (user != null) {
                    tokenManager.saveUser(user)
                    // Same rule as googleLogin without the server flag: not onboarded or gender
                    // UNSPECIFIED means onboarding.
                    _authState.value = if (!user.isOnboarded || user.gender == Gender.UNSPECIFIED) {
                        AuthState.NeedsOnboarding(user)
                    } else {
                        AuthState.Authenticated(user)
                    }
                    return
                }
            } catch (e: Exception) {
                StrangleLogger.w("STRANGLE_AUTH", "Failed to parse userJson from deep link: ${e.message}")
            }
        }
        // Fallback to checkInitialSession to sync data
        CoroutineScope(Dispatchers.IO).launch {
            // Reached when userJson is null, blank, unparsable or parses to null; the profile is
            // then fetched with the token just saved, and because launch returns at once, the
            // state changes only after this method has returned.
            checkInitialSession()
        }
    }

    /**
     * Completes post-signup onboarding (gender, username).
     */
    suspend fun completeOnboarding(gender: String, username: String?): Result<UserProfile> =
        withContext(Dispatchers.IO) {
            // On success the state becomes Authenticated without checking isOnboarded or gender on
            // the returned profile; on failure the flow is left unchanged and the message carries
            // only the HTTP code, not the error body.
            try {
                val res = apiService.completeOnboarding(OnboardingRequest(gender, username))
                val data = res.body()?.data
                if (res.isSuccessful && data != null) {
                    tokenManager.saveUser(data)
                    _authState.value = AuthState.Authenticated(data)
                    Result.success(data)
                } else {
                    Result.failure(Exception("Onboarding failed: ${res.code()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * The state switches to Unauthenticated right away, while the FCM cleanup runs in the
     * background and may finish afterwards.
     */
    fun logout() {
        // Failures while launching the FCM cleanup are ignored
        try {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The backend unregister runs before the Firebase token is deleted; if it
                    // throws, deleteToken is skipped and the failure is only logged.
                    DeviceRepository(context).unregisterFcmToken()
                    FirebaseMessaging.getInstance().deleteToken()
                    StrangleLogger.i("STRANGLE_AUTH", "FCM token deleted and unregistered on logout")
                } catch (e: Exception) {
                    StrangleLogger.w("STRANGLE_AUTH", "Error cleaning FCM token on logout: ${e.message}")
                }
            }
        } catch (_: Exception) { }

        // Runs whatever happens to the cleanup, since that only runs inside the launched
        // coroutine.
        tokenManager.clearAuthToken()
        _authState.value = AuthState.Unauthenticated
    }

    /**
     * Only the cached profile gets the new deletion dates; the user held in authState keeps its
     * old values until the state is next set from a profile.
     */
    suspend fun requestAccountDeletion(): Result<AccountDeletionResponse> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.requestAccountDeletion()
            val data = res.body()?.data
            if (res.isSuccessful && data != null) {
                // Update local user cache state if it's successful
                val currentUser = tokenManager.getUser()
                // With no cached profile nothing is written locally, yet the call still reports
                // success.
                if (currentUser != null) {
                    tokenManager.saveUser(currentUser.copy(
                        deletionRequestedAt = data.deletionRequestedAt,
                        scheduledDeletionAt = data.scheduledDeletionAt
                    ))
                }
                Result.success(data)
            } else {
                val err = res.errorBody()?.string() ?: "Failed to request deletion"
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun cancelAccountDeletion(): Result<AccountDeletionResponse> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.cancelAccountDeletion()
            val data = res.body()?.data
            if (res.isSuccessful && data != null) {
                // Update local user cache state if it's successful
                val currentUser = tokenManager.getUser()
                // Both deletion timestamps are cleared on the cached copy itself; the returned
                // data goes to the caller but not into the cache.
                if (currentUser != null) {
                    tokenManager.saveUser(currentUser.copy(
                        deletionRequestedAt = null,
                        scheduledDeletionAt = null
                    ))
                }
                Result.success(data)
            } else {
                val err = res.errorBody()?.string() ?: "Failed to cancel deletion"
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Each argument defaults to null and goes straight into the request, so the caller decides
     * which fields to send; removeAvatar can be null, true or false.
     */
    suspend fun updateProfile(
        username: String? = null,
        avatarUrl: String? = null,
        removeAvatar: Boolean? = null
    ): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            val req = ProfileUpdateRequest(
                username = username,
                avatarUrl = avatarUrl,
                removeAvatar = removeAvatar
            )
            val res = apiService.updateProfile(req)
            val data = res.body()?.data
            if (res.isSuccessful && data != null) {
                tokenManager.saveUser(data)
                // Sets Authenticated even when the returned profile is not onboarded, replacing a
                // NeedsOnboarding state.
                _authState.value = AuthState.Authenticated(data)
                Result.success(data)
            } else {
                val err = res.errorBody()?.string() ?: "Failed to update profile (${res.code()})"
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The username is sent as given, untrimmed; a success with null data is reported as a failure.
     */
    suspend fun checkUsername(username: String): Result<UsernameCheckResponse> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.checkUsername(username)
            val data = res.body()?.data
            if (res.isSuccessful && data != null) {
                Result.success(data)
            } else {
                val err = res.errorBody()?.string() ?: "Failed to check username"
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Never yields a failure: a non-2xx response, missing data or any exception all produce a
     * locally generated name from UsernameGenerator, so callers cannot tell which source was used.
     */
    suspend fun generateUsername(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.generateUsername()
            val data = res.body()?.data
            if (res.isSuccessful && data != null) {
                Result.success(data.username)
            } else {
                // Fallback to local generation
                Result.success(UsernameGenerator.generateRandomStrangerName())
            }
        } catch (e: Exception) {
            // Fallback to local generation
            Result.success(UsernameGenerator.generateRandomStrangerName())
        }
    }

    suspend fun getBlockedUsers(): Result<List<BlockedUserDto>> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.getBlockedUsers()
            // A successful response with no body or no data gives an empty list rather than a
            // failure.
            val data = res.body()?.data ?: emptyList()
            if (res.isSuccessful) {
                Result.success(data)
            } else {
                val errMsg = res.errorBody()?.string() ?: "Failed to load blocked users"
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun unblockUser(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.unblockUser(userId)
            // Any 2xx code counts as done and no body is read; this repository keeps no blocked
            // list, so callers reload it with getBlockedUsers to see the change.
            if (res.isSuccessful) {
                Result.success(Unit)
            } else {
                val errMsg = res.errorBody()?.string() ?: "Failed to unblock user"
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun submitFeedback(
        rating: Int,
        category: String,
        message: String,
        email: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val currentUser = tokenManager.getUser()
            // An explicit email wins; otherwise the cached profile's email is used, and with
            // neither the request carries null.
            val req = FeedbackRequest(
                category = category,
                rating = rating,
                message = message,
                email = email ?: currentUser?.email
            )
            val res = apiService.submitFeedback(req)
            if (res.isSuccessful) {
                Result.success(Unit)
            } else {
                val errMsg = res.errorBody()?.string() ?: "Failed to submit feedback"
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Read from TokenManager on each access, so it reflects the last saved profile, which can
     * differ from the user in authState, e.g. after requestAccountDeletion.
     */
    val currentUser: UserProfile? get() = tokenManager.getUser()

    /** Re-reads the signed-in profile; a failure carries the server's message (e.g. an inactive or deleted account). */
    suspend fun verifyUserStatus(userId: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            // Uses the same endpoint as the refresh in checkInitialSession but changes neither the
            // cache nor the state flow.
            val res = apiService.getMyProfile()
            val data = res.body()?.data
            if (res.isSuccessful && data != null) Result.success(data)
            else Result.failure(Exception(res.errorBody()?.string() ?: "Status check failed (${res.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns whatever token is stored, without checking it with the server; null when none has
     * been saved.
     */
    fun getStoredToken(): String? = tokenManager.getAuthToken()
}
