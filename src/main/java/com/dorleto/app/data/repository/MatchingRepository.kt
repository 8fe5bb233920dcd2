/*
 * Wraps the REST matching service and a WebSocket client behind one object, holding match status,
 * pool stats, matching availability and the user's organization as state flows, and passing the
 * socket's event flows straight through. The init block starts background collectors that turn
 * socket match-found and match-ended events into status changes and copy availability pushes, then
 * fetches availability once. startMatch and nextMatch check availability, the auth token and, for
 * the organization pool, an organization id, in that order. They then set Searching, make sure the
 * socket is up and call the server, mapping the reply to Matched, Searching or Error. The social
 * actions return a Result, and blocking or reporting also leaves the match.
 */
package com.dorleto.app.data.repository

import android.content.Context
import android.util.Log

import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.network.ApiClient
import com.dorleto.app.core.network.MatchingWebSocketClient
import com.dorleto.app.core.util.MatchingScheduleUtil
import com.dorleto.app.data.model.MatchResponse
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.model.MatchState
import com.dorleto.app.data.model.MatchingAvailabilityDto
import com.dorleto.app.data.model.MatchmakingStats
import com.dorleto.app.data.model.OrgVerifyRequest
import com.dorleto.app.data.model.Organization
import com.dorleto.app.data.model.PoolType
import com.dorleto.app.data.model.ReportRequest
import com.dorleto.app.data.model.StartMatchRequest
import com.dorleto.app.data.remote.StrangleApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MatchingRepository(
    private val context: Context
) {
    internal val apiService: StrangleApiService = ApiClient.getInstance(context).service
    private val tokenManager = TokenManager.getInstance(context)
    /**
     * The event flows below are taken directly from this client, so subscribers receive its
     * emissions with no filtering by this class.
     */
    val webSocketClient = MatchingWebSocketClient.getInstance()

    // Background scope for repository-level coroutines (survives UI lifecycle)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // State flows
    internal val _matchStatus = MutableStateFlow<MatchStatus>(MatchStatus.Idle)
    /**
     * The single status for the whole matching flow. The init collectors, start/next/cancel/leave
     * and the two helpers at the end all write it, so whichever writes last decides what observers
     * see.
     */
    val matchStatus: StateFlow<MatchStatus> = _matchStatus.asStateFlow()

    /**
     * Replaced only by a successful stats response, so after a failed or thrown request it keeps
     * its previous value, or null if none ever loaded.
     */
    internal val _matchStats = MutableStateFlow<MatchmakingStats?>(null)
    val matchStats: StateFlow<MatchmakingStats?> = _matchStats.asStateFlow()

    /**
     * Written by the startup fetch, by socket pushes and by background refreshes after a rejected
     * start. Until the first write it stays null, and isMatchingEnabledNow uses the local schedule
     * instead.
     */
    internal val _matchingAvailability = MutableStateFlow<MatchingAvailabilityDto?>(null)
    val matchingAvailability: StateFlow<MatchingAvailabilityDto?> = _matchingAvailability.asStateFlow()

    /**
     * Set by loadMyOrganization and verifyCampusEmail, which mark the organization as verified in
     * both cases. startMatch and nextMatch read its id for the organization pool.
     */
    internal val _myOrganization = MutableStateFlow<Organization?>(null)
    val myOrganization: StateFlow<Organization?> = _myOrganization.asStateFlow()

    /**
     * The init block also collects this same flow to update matchStatus, so UI observers and the
     * status update each receive every event independently.
     */
    val matchFoundEvents: SharedFlow<MatchSession> = webSocketClient.matchFoundEvents

    /** Emits a reason string whenever a match ends. */
    val matchEndedEvents = webSocketClient.matchEndedEvents

    val likeReceivedEvents = webSocketClient.likeReceivedEvents

    val followReceivedEvents = webSocketClient.followReceivedEvents

    val mutualConnectionEvents = webSocketClient.mutualConnectionEvents

    val blockConfirmedEvents: SharedFlow<String> = webSocketClient.blockConfirmedEvents

    val partnerConnectionUnstableEvents: SharedFlow<Pair<Int, String>> = webSocketClient.partnerConnectionUnstableEvents

    val partnerConnectionRestoredEvents: SharedFlow<Unit> = webSocketClient.partnerConnectionRestoredEvents

    val reactionEvents: SharedFlow<String> = webSocketClient.reactionEvents

    val matchingAvailabilityEvents: SharedFlow<MatchingAvailabilityDto> = webSocketClient.matchingAvailabilityEvents

    /**
     * Whether matching is currently open, based on the last known server availability.
     */
    fun isMatchingEnabledNow(): Boolean {
        // A loaded server value always wins over the local schedule. For example, enabled = false
        // inside scheduled hours still returns false.
        val avail = _matchingAvailability.value
        if (avail != null) return avail.enabled
        // Local schedule fallback until the server availability has been loaded.
        return MatchingScheduleUtil.isWithinAutomaticSchedule()
    }

    /** WebSocket connection state */
    val isSocketConnected: StateFlow<Boolean> = webSocketClient.isConnected

    /**
     * Starts four coroutines on scope. Nothing in this class cancels scope, so the three
     * collectors keep running for as long as that scope lives.
     */
    init {
        scope.launch {
            webSocketClient.matchFoundEvents.collect { session ->
                if (!isMatchingEnabledNow()) return@collect
                Log.d("MatchingRepository", "Match found: ${session.matchId}")
                // Only reached while matching is enabled. When it is disabled, found events are
                // dropped and the status stays as it was.
                _matchStatus.value = MatchStatus.Matched(session)
            }
        }
        scope.launch {
            webSocketClient.matchEndedEvents.collect { reason ->
                // A late match-ended event from a previous match must not clobber an active call.
                val current = _matchStatus.value
                // Only Matched counts as an active call. Idle, Searching and Error are all
                // replaced below. This check comes before the availability check, so an ended
                // event during a call is ignored even when matching has closed.
                val inActiveCall = current is MatchStatus.Matched
                if (inActiveCall) {
                    Log.w("MatchingRepository", "Ignoring match-ended event ($reason) — already in active call state")
                    return@collect
                }
                if (!isMatchingEnabledNow()) {
                    // With matching closed, a finished match goes back to Idle rather than looking
                    // like it is still searching.
                    _matchStatus.value = MatchStatus.Idle
                    return@collect
                }
                Log.d("MatchingRepository", "Match ended: $reason")
                // Only the status changes to Searching here. This collector does not send any
                // request to join the queue again.
                _matchStatus.value = MatchStatus.Searching
            }
        }
        scope.launch {
            webSocketClient.matchingAvailabilityEvents.collect { avail ->
                _matchingAvailability.value = avail
            }
        }
        // Runs alongside the availability collector. Whichever of this fetch and a socket push
        // finishes last sets _matchingAvailability.
        scope.launch {
            fetchMatchingAvailability()
        }
    }

    // ─────────────────────────────────────────────────────────
    // WebSocket connection
    // ─────────────────────────────────────────────────────────

    fun connectSocket() {
        // With no usable token this does nothing, and no error or status change is reported.
        val token = tokenManager.getAuthToken()
        if (!token.isNullOrBlank()) {
            webSocketClient.connect(token)
        }
    }

    fun disconnectSocket() {
        webSocketClient.disconnect()
    }

    // ─────────────────────────────────────────────────────────
    // Organization
    // ─────────────────────────────────────────────────────────

    suspend fun loadMyOrganization(): Organization? = withContext(Dispatchers.IO) {
        // Any exception or unsuccessful response returns null and leaves _myOrganization
        // untouched. A successful response with no data, by contrast, sets it to null.
        try {
            val res = apiService.getMyOrganization()
            if (res.isSuccessful) {
                // The organization returned here is treated as verified
                val org = res.body()?.data?.copy(isVerified = true)
                _myOrganization.value = org
                return@withContext org
            }
        } catch (e: Exception) {
        }
        return@withContext null
    }

    suspend fun verifyCampusEmail(email: String): Result<Organization> = withContext(Dispatchers.IO) {
        // The token is checked before any network call, so a logged-out user gets a failure
        // without a request being sent.
        val token = tokenManager.getAuthToken()
        if (token.isNullOrBlank()) return@withContext Result.failure(Exception("Please log in first"))
        
        try {
            // The trimmed, lowercased address is used for the lookup and also as both the roll
            // number and the institutional email in the verify request.
            val cleanEmail = email.trim().lowercase()
            val resolveRes = apiService.resolveOrganization(mapOf("email" to cleanEmail))
            // The raw error body text becomes the exception message, and the fixed message is used
            // only when there is no error body.
            if (!resolveRes.isSuccessful || resolveRes.body()?.data == null) {
                val err = resolveRes.errorBody()?.string() ?: "Failed to resolve organization from email"
                return@withContext Result.failure(Exception(err))
            }
            
            // The check above ensures the body and data are non-null here.
            val org = resolveRes.body()!!.data!!
            val verifyRes = apiService.verifyOrganization(
                OrgVerifyRequest(organizationId = org.id, rollNumber = cleanEmail, institutionalEmail = cleanEmail)
            )
            if (verifyRes.isSuccessful) {
                // Prefers the organization in the verify reply and falls back to the resolved one.
                // Either way it is stored marked as verified and returned.
                _myOrganization.value = verifyRes.body()?.data?.copy(isVerified = true) ?: org.copy(isVerified = true)
                return@withContext Result.success(_myOrganization.value!!)
            } else {
                val err = verifyRes.errorBody()?.string() ?: "Failed to verify organization membership"
                return@withContext Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    // ─────────────────────────────────────────────────────────
    // Stats
    // ─────────────────────────────────────────────────────────

    suspend fun fetchStats(poolType: PoolType, orgId: String? = null) {
        // Failures are swallowed, and _matchStats keeps its previous value.
        withContext(Dispatchers.IO) {
            try {
                val res = apiService.getMatchStats(poolType.name, orgId)
                if (res.isSuccessful) {
                    _matchStats.value = res.body()?.data
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns null and writes nothing when the request fails, throws or has no data. Callers such
     * as the init block ignore the return value.
     */
    suspend fun fetchMatchingAvailability(): MatchingAvailabilityDto? = withContext(Dispatchers.IO) {
        try {
            val res = apiService.getMatchingAvailability()
            if (res.isSuccessful && res.body()?.data != null) {
                val avail = res.body()!!.data!!
                _matchingAvailability.value = avail
                return@withContext avail
            }
        } catch (e: Exception) {
        }
        return@withContext null
    }

    // ─────────────────────────────────────────────────────────
    // Matchmaking
    // ─────────────────────────────────────────────────────────

    suspend fun startMatch(
        poolType: PoolType,
        orgId: String? = null
    ): Result<MatchResponse> = withContext(Dispatchers.IO) {
        // Each gate below sets Error and returns a failure before queueing. Only the organization
        // lookup may touch the network before this point.
        if (!isMatchingEnabledNow()) {
            val msg = MatchingScheduleUtil.UNAVAILABLE_MESSAGE
            _matchStatus.value = MatchStatus.Error(msg)
            return@withContext Result.failure(Exception(msg))
        }

        val token = tokenManager.getAuthToken()
        if (token.isNullOrBlank()) {
            val msg = "Please log in to start matching"
            _matchStatus.value = MatchStatus.Error(msg)
            return@withContext Result.failure(Exception(msg))
        }

        // ✅ CRITICAL: If campus, ensure we have a valid organizationId
        val effectiveOrgId = if (poolType == PoolType.ORGANIZATION) {
            // Resolution order: a non-blank argument, then the cached organization, then a fresh
            // load. For example, orgId = "" is treated as missing, so the cached id is used if
            // present, otherwise loadMyOrganization is called.
            orgId?.takeIf { it.isNotBlank() } ?: _myOrganization.value?.id ?: loadMyOrganization()?.id
        } else orgId

        if (poolType == PoolType.ORGANIZATION && effectiveOrgId.isNullOrBlank()) {
            val msg = "Campus matching requires a verified university. Please verify your campus email first."
            _matchStatus.value = MatchStatus.Error(msg)
            return@withContext Result.failure(Exception(msg))
        }

        try {
            // Searching is set before waiting on the socket so observers see it during the wait.
            // Queueing goes ahead even when the socket is not confirmed connected.
            _matchStatus.value = MatchStatus.Searching
            val wsConnected = webSocketClient.ensureConnected(token)
            if (!wsConnected) {
                Log.w("MatchingRepository", "WebSocket was not confirmed connected within timeout before queueing")
            }

            val res = apiService.startMatching(
                StartMatchRequest(
                    poolType = poolType.name,
                    organizationId = effectiveOrgId
                )
            )

            val body = res.body()
            val matchData = body?.data

            if (res.isSuccessful && matchData != null) {
                // Refresh stats for the pool in the background
                scope.launch { fetchStats(poolType, effectiveOrgId) }
                // The server can return an immediate match. Only VOICE_ACTIVE with a session
                // present counts as one.
                if (matchData.status == MatchState.VOICE_ACTIVE && matchData.session != null) {
                    _matchStatus.value = MatchStatus.Matched(matchData.session)
                } else {
                    // A match found over the socket while this request was in flight must not be
                    // clobbered by its late "waiting" reply.
                    _matchStatus.update { if (it is MatchStatus.Matched) it else MatchStatus.Searching }
                }
                Result.success(matchData)
            } else {
                val errBody = res.errorBody()?.string() ?: "Failed to start match (${res.code()})"
                // An availability refresh is triggered on any 400 or on the MATCHING_UNAVAILABLE
                // marker, but the message is swapped only for the marker. For example, a 400 with
                // body "bad pool" refreshes availability and still shows "bad pool".
                val isMatchingUnavailable = errBody.contains("MATCHING_UNAVAILABLE") ||
                    res.code() == 400
                if (isMatchingUnavailable) {
                    scope.launch { fetchMatchingAvailability() }
                }
                val userMessage = if (errBody.contains("MATCHING_UNAVAILABLE")) {
                    MatchingScheduleUtil.UNAVAILABLE_MESSAGE
                } else {
                    errBody
                }
                _matchStatus.value = MatchStatus.Error(userMessage)
                Result.failure(Exception(userMessage))
            }
        } catch (e: Exception) {
            // Exceptions from ensureConnected or the request also end up as Error, with a fallback
            // text when they carry no message.
            _matchStatus.value = MatchStatus.Error(e.message ?: "Network error")
            Result.failure(e)
        }
    }

    /**
     * Mirrors startMatch step for step except for the endpoint and the default error text, so a
     * change to one usually needs the same change in the other.
     */
    suspend fun nextMatch(
        poolType: PoolType,
        orgId: String? = null
    ): Result<MatchResponse> = withContext(Dispatchers.IO) {
        if (!isMatchingEnabledNow()) {
            val msg = MatchingScheduleUtil.UNAVAILABLE_MESSAGE
            _matchStatus.value = MatchStatus.Error(msg)
            return@withContext Result.failure(Exception(msg))
        }

        val token = tokenManager.getAuthToken()
        if (token.isNullOrBlank()) {
            val msg = "Please log in to start matching"
            _matchStatus.value = MatchStatus.Error(msg)
            return@withContext Result.failure(Exception(msg))
        }

        // ✅ CRITICAL: If campus, ensure we have a valid organizationId
        val effectiveOrgId = if (poolType == PoolType.ORGANIZATION) {
            orgId?.takeIf { it.isNotBlank() } ?: _myOrganization.value?.id ?: loadMyOrganization()?.id
        } else orgId

        if (poolType == PoolType.ORGANIZATION && effectiveOrgId.isNullOrBlank()) {
            val msg = "Campus matching requires a verified university. Please verify your campus email first."
            _matchStatus.value = MatchStatus.Error(msg)
            return@withContext Result.failure(Exception(msg))
        }

        try {
            _matchStatus.value = MatchStatus.Searching
            val wsConnected = webSocketClient.ensureConnected(token)
            if (!wsConnected) {
                Log.w("MatchingRepository", "WebSocket was not confirmed connected within timeout before queueing next match")
            }

            val res = apiService.nextMatch(
                StartMatchRequest(
                    poolType = poolType.name,
                    organizationId = effectiveOrgId
                )
            )

            val body = res.body()
            val matchData = body?.data

            if (res.isSuccessful && matchData != null) {
                // Refresh stats for the pool in the background
                scope.launch { fetchStats(poolType, effectiveOrgId) }
                if (matchData.status == MatchState.VOICE_ACTIVE && matchData.session != null) {
                    _matchStatus.value = MatchStatus.Matched(matchData.session)
                } else {
                    // A match found over the socket while this request was in flight must not be
                    // clobbered by its late "waiting" reply.
                    _matchStatus.update { if (it is MatchStatus.Matched) it else MatchStatus.Searching }
                }
                Result.success(matchData)
            } else {
                val errBody = res.errorBody()?.string() ?: "Failed to find next match (${res.code()})"
                val isMatchingUnavailable = errBody.contains("MATCHING_UNAVAILABLE") ||
                    res.code() == 400
                if (isMatchingUnavailable) {
                    scope.launch { fetchMatchingAvailability() }
                }
                val userMessage = if (errBody.contains("MATCHING_UNAVAILABLE")) {
                    MatchingScheduleUtil.UNAVAILABLE_MESSAGE
                } else {
                    errBody
                }
                _matchStatus.value = MatchStatus.Error(userMessage)
                Result.failure(Exception(userMessage))
            }
        } catch (e: Exception) {
            _matchStatus.value = MatchStatus.Error(e.message ?: "Network error")
            Result.failure(e)
        }
    }

    /**
     * Status becomes Idle whether the cancel succeeds, fails or throws. Afterwards GLOBAL stats
     * are refreshed whatever pool was used, and fetchStats swallows its own errors.
     */
    suspend fun cancelMatch() = withContext(Dispatchers.IO) {
        try {
            apiService.cancelMatching()
        } catch (e: Exception) {
        } finally {
            _matchStatus.value = MatchStatus.Idle
            fetchStats(PoolType.GLOBAL)
        }
    }

    /**
     * The server response is ignored, and status becomes Idle in every case.
     */
    suspend fun leaveMatch() = withContext(Dispatchers.IO) {
        try {
            apiService.leaveMatch()
        } catch (e: Exception) {
        } finally {
            _matchStatus.value = MatchStatus.Idle
        }
    }

    /**
     * Changes no state and only reports whether the request succeeded.
     */
    suspend fun sendReaction(reaction: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.sendReaction(mapOf("reaction" to reaction))
            if (res.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Failed to send reaction"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * matchId is passed as given, including null when the caller has no match context.
     */
    suspend fun likeUser(userId: String, matchId: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.likeUser(userId, matchId)
            if (res.isSuccessful) Result.success(Unit) else Result.failure(Exception("Like failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun followUser(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.followUser(userId)
            if (res.isSuccessful) Result.success(Unit) else Result.failure(Exception("Follow failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun blockUser(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.blockUser(userId)
            // Runs after the block request returns, whether or not it succeeded. If the block
            // request throws, this line is skipped and the status is left unchanged.
            leaveMatch()
            if (res.isSuccessful) Result.success(Unit) else Result.failure(Exception("Block failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun reportUser(
        reportedUserId: String,
        category: String,
        desc: String?,
        matchId: String,
        evidenceUrl: String? = null,
        callTranscript: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val res = apiService.reportUser(
                ReportRequest(
                    reportedUserId = reportedUserId,
                    category = category,
                    description = desc,
                    evidenceUrl = evidenceUrl,
                    alsoBlock = false, // the caller blocks on its own when asked
                    matchId = matchId,
                    callTranscript = callTranscript
                )
            )
            // As in blockUser, the match is left after any completed report response, but not when
            // the report request throws.
            leaveMatch()
            if (res.isSuccessful) Result.success(Unit) else Result.failure(Exception("Report failed"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────

    fun setMatchedSession(session: MatchSession) {
        // Sets Matched directly, without the availability check that the socket collector applies.
        _matchStatus.value = MatchStatus.Matched(session)
    }

    fun resetMatch() {
        // Only resets the local status and sends nothing to the server, unlike cancelMatch and
        // leaveMatch.
        _matchStatus.value = MatchStatus.Idle
    }
}
