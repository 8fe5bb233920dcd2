/*
 * Declares the Retrofit contract for the app's backend, with each suspend method bound to one
 * route under api/v1: sign-in, profile, matchmaking, calls, chat, organizations, discovery,
 * events, safety, devices and social invitations. Retrofit builds the implementation at runtime
 * from these annotations, so the interface holds no state and no call order is enforced here.
 * Every method returns a retrofit2 Response around the shared ApiResponse envelope, so callers
 * first check the HTTP status and then read the envelope's payload. Paths have no leading slash,
 * so they resolve beneath the base URL's own path.
 */
package com.dorleto.app.data.remote

import com.dorleto.app.data.model.AccountDeletionResponse
import com.dorleto.app.data.model.ApiResponse
import com.dorleto.app.data.model.AuthResponse
import com.dorleto.app.data.model.BlockedUserDto
import com.dorleto.app.data.model.CampusEvent
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.Connection
import com.dorleto.app.data.model.ConversationSetting
import com.dorleto.app.data.model.DevLoginRequest
import com.dorleto.app.data.model.DiscoverySuggestionsResponse
import com.dorleto.app.data.model.EditMessageRequest
import com.dorleto.app.data.model.EventTicket
import com.dorleto.app.data.model.FeedbackRequest
import com.dorleto.app.data.model.FileUploadResponse
import com.dorleto.app.data.model.GoogleLoginRequest
import com.dorleto.app.data.model.IceServersResponse
import com.dorleto.app.data.model.InvitationDto
import com.dorleto.app.data.model.InvitationSummaryDto
import com.dorleto.app.data.model.MatchResponse
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.model.MatchingAvailabilityDto
import com.dorleto.app.data.model.MatchmakingStats
import com.dorleto.app.data.model.OnboardingRequest
import com.dorleto.app.data.model.OrgVerifyRequest
import com.dorleto.app.data.model.Organization
import com.dorleto.app.data.model.ProfileUpdateRequest
import com.dorleto.app.data.model.RecordCallLogRequest
import com.dorleto.app.data.model.ReportRequest
import com.dorleto.app.data.model.SendInvitationRequest
import com.dorleto.app.data.model.SendMessageRequest
import com.dorleto.app.data.model.StartMatchRequest
import com.dorleto.app.data.model.UnreadCountResponse
import com.dorleto.app.data.model.UpdateRetentionRequest
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.model.UserSearchResultDto
import com.dorleto.app.data.model.UsernameCheckResponse
import com.dorleto.app.data.model.UsernameGenerateResponse

import kotlin.Unit

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Non-2xx replies do not throw here; they arrive as a Response whose body is null and whose
 * errorBody holds the server text, while transport failures surface as exceptions from the suspend
 * call.
 */
interface StrangleApiService {

    /**
     * Both sign-in routes yield the same AuthResponse payload, so the caller can handle a session
     * the same way whichever route produced it.
     */
    @POST("api/v1/auth/google")
    suspend fun googleLogin(@Body request: GoogleLoginRequest): Response<ApiResponse<AuthResponse>>

    @POST("api/v1/auth/dev-login")
    suspend fun devLogin(@Body request: DevLoginRequest): Response<ApiResponse<AuthResponse>>

    @GET("api/v1/users/me")
    suspend fun getMyProfile(): Response<ApiResponse<UserProfile>>

    @PATCH("api/v1/users/profile")
    suspend fun updateProfile(@Body request: ProfileUpdateRequest): Response<ApiResponse<UserProfile>>

    @POST("api/v1/users/onboarding")
    suspend fun completeOnboarding(@Body request: OnboardingRequest): Response<ApiResponse<UserProfile>>

    @POST("api/v1/users/{userId}/follow")
    suspend fun followUser(@Path("userId") userId: String): Response<ApiResponse<Map<String, Any>>>

    @POST("api/v1/users/{userId}/like")
    suspend fun likeUser(
        @Path("userId") userId: String,
        @Query("matchId") matchId: String? = null
    ): Response<ApiResponse<Map<String, Any>>>

    @DELETE("api/v1/users/{userId}/friend")
    suspend fun removeFriend(@Path("userId") userId: String): Response<ApiResponse<Map<String, Any>>>

    @GET("api/v1/users/generate-username")
    suspend fun generateUsername(): Response<ApiResponse<UsernameGenerateResponse>>

    /**
     * Retrofit URL-encodes the username query value, so spaces or symbols reach the server escaped
     * rather than breaking the URL.
     */
    @GET("api/v1/users/check-username")
    suspend fun checkUsername(@Query("username") username: String): Response<ApiResponse<UsernameCheckResponse>>

    /**
     * startMatching and nextMatch send the same StartMatchRequest body, so the preferences used to
     * enter the queue can be reused when advancing to the next match.
     */
    @POST("api/v1/matching/start")
    suspend fun startMatching(@Body request: StartMatchRequest): Response<ApiResponse<MatchResponse>>

    @GET("api/v1/matching/current")
    suspend fun getCurrentMatch(): Response<ApiResponse<MatchSession>>

    @GET("api/v1/matching/availability")
    suspend fun getMatchingAvailability(): Response<ApiResponse<MatchingAvailabilityDto>>

    /**
     * Cancel, skip and leave send no body and return an ApiResponse<Unit>, so success is judged
     * only from the status and envelope, not from any payload.
     */
    @POST("api/v1/matching/cancel")
    suspend fun cancelMatching(): Response<ApiResponse<Unit>>

    @POST("api/v1/matching/next")
    suspend fun nextMatch(@Body request: StartMatchRequest): Response<ApiResponse<MatchResponse>>

    @POST("api/v1/matching/skip")
    suspend fun skipMatch(): Response<ApiResponse<Unit>>

    @POST("api/v1/matching/leave")
    suspend fun leaveMatch(): Response<ApiResponse<Unit>>

    @POST("api/v1/matching/reaction")
    suspend fun sendReaction(@Body body: Map<String, String>): Response<ApiResponse<Unit>>

    @GET("api/v1/call/ice-servers")
    suspend fun getIceServers(): Response<ApiResponse<IceServersResponse>>

    /**
     * poolType is always sent; orgId is omitted from the URL when null, so stats can be asked for
     * with or without an organization filter.
     */
    @GET("api/v1/matching/stats")
    suspend fun getMatchStats(
        @Query("poolType") poolType: String,
        @Query("organizationId") orgId: String? = null
    ): Response<ApiResponse<MatchmakingStats>>

    @GET("api/v1/connections")
    suspend fun getConnections(): Response<ApiResponse<List<Connection>>>

    /**
     * Messages, clearing and read-marking are keyed by friendId, while the retention pair below is
     * keyed by conversationId, so callers must pass the id kind each route names.
     */
    @GET("api/v1/chat/conversations/{friendId}/messages")
    suspend fun getChatMessages(@Path("friendId") friendId: String): Response<ApiResponse<List<ChatMessage>>>

    @DELETE("api/v1/chat/conversations/{friendId}")
    suspend fun clearConversation(@Path("friendId") friendId: String): Response<ApiResponse<Unit>>

    /**
     * Path values are URL-encoded by Retrofit, so a slash inside an id becomes %2F rather than an
     * extra path segment.
     */
    @DELETE("api/v1/chat/messages/{messageId}")
    suspend fun deleteChatMessage(@Path("messageId") messageId: String): Response<ApiResponse<ChatMessage>>

    /**
     * Unlike deleteChatMessage's DELETE, this is a POST to a sub-route; both return a ChatMessage
     * rather than Unit.
     */
    @POST("api/v1/chat/messages/{messageId}/delete-for-me")
    suspend fun deleteChatMessageForMe(@Path("messageId") messageId: String): Response<ApiResponse<ChatMessage>>

    /**
     * The message id goes in the path and the new content in the EditMessageRequest body; the
     * reply is the ChatMessage as the server now holds it.
     */
    @PATCH("api/v1/chat/messages/{messageId}")
    suspend fun editChatMessage(
        @Path("messageId") messageId: String,
        @Body request: EditMessageRequest
    ): Response<ApiResponse<ChatMessage>>

    /**
     * Saving and unsaving share one path and differ only by verb, POST to set and DELETE to clear.
     */
    @POST("api/v1/chat/messages/{messageId}/save")
    suspend fun saveMessage(@Path("messageId") messageId: String): Response<ApiResponse<ChatMessage>>

    @DELETE("api/v1/chat/messages/{messageId}/save")
    suspend fun unsaveMessage(@Path("messageId") messageId: String): Response<ApiResponse<ChatMessage>>

    @POST("api/v1/chat/messages/{messageId}/view-once")
    suspend fun markViewOnceOpened(@Path("messageId") messageId: String): Response<ApiResponse<ChatMessage>>

    /**
     * Reading uses GET and writing uses PUT on the same path, and both return the resulting
     * ConversationSetting.
     */
    @GET("api/v1/chat/conversations/{conversationId}/retention")
    suspend fun getConversationRetention(
        @Path("conversationId") conversationId: String
    ): Response<ApiResponse<ConversationSetting>>

    @PUT("api/v1/chat/conversations/{conversationId}/retention")
    suspend fun updateConversationRetention(
        @Path("conversationId") conversationId: String,
        @Body request: UpdateRetentionRequest
    ): Response<ApiResponse<ConversationSetting>>

    /**
     * Logging a call returns a ChatMessage, so a call record comes back in the same shape as a
     * posted chat message.
     */
    @POST("api/v1/chat/calls/log")
    suspend fun recordCallLog(@Body request: RecordCallLogRequest): Response<ApiResponse<ChatMessage>>

    @POST("api/v1/chat/messages")
    suspend fun postChatMessage(@Body request: SendMessageRequest): Response<ApiResponse<ChatMessage>>

    @GET("api/v1/chat/unread-count")
    suspend fun getUnreadCount(): Response<ApiResponse<UnreadCountResponse>>

    @POST("api/v1/chat/conversations/{friendId}/read")
    suspend fun markConversationRead(@Path("friendId") friendId: String): Response<ApiResponse<Unit>>

    @GET("api/v1/chat/presence/{userId}")
    suspend fun getUserPresence(@Path("userId") userId: String): Response<ApiResponse<Map<String, Any>>>

    @Multipart
    @POST("api/v1/chat/upload")
    suspend fun uploadChatFile(
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<FileUploadResponse>>

    @GET("api/v1/organizations")
    suspend fun getOrganizations(): Response<ApiResponse<List<Organization>>>

    @GET("api/v1/organizations/me")
    suspend fun getMyOrganization(): Response<ApiResponse<Organization>>

    @POST("api/v1/organizations/verify")
    suspend fun verifyOrganization(@Body request: OrgVerifyRequest): Response<ApiResponse<Organization>>

    /**
     * Unlike verifyOrganization, this takes a free-form string map as its body instead of a typed
     * request.
     */
    @POST("api/v1/organizations/resolve")
    suspend fun resolveOrganization(@Body body: Map<String, String>): Response<ApiResponse<Organization>>

    @GET("api/v1/discovery/suggestions")
    suspend fun getSuggestions(): Response<ApiResponse<DiscoverySuggestionsResponse>>

    @POST("api/v1/discovery/suggestions/{id}/skip")
    suspend fun skipSuggestion(@Path("id") id: String): Response<ApiResponse<Unit>>

    @GET("api/v1/events")
    suspend fun getAllEvents(): Response<ApiResponse<List<CampusEvent>>>

    // Retrofit rejects wildcard parameter types, so the map value type must not be emitted as "? extends Object"
    @POST("api/v1/events/{id}/tickets/buy")
    suspend fun buyTicket(
        @Path("id") eventId: String,
        @Body request: Map<String, @JvmSuppressWildcards Any>
    ): Response<ApiResponse<EventTicket>>

    /**
     * Reports, blocking, unblocking and feedback all reply with an untyped Map, so callers read
     * any fields by key.
     */
    @POST("api/v1/reports")
    suspend fun reportUser(@Body request: ReportRequest): Response<ApiResponse<Map<String, Any>>>

    @GET("api/v1/users/blocked")
    suspend fun getBlockedUsers(): Response<ApiResponse<List<BlockedUserDto>>>

    @POST("api/v1/users/{userId}/block")
    suspend fun blockUser(@Path("userId") userId: String): Response<ApiResponse<Map<String, Any>>>

    @POST("api/v1/users/{userId}/unblock")
    suspend fun unblockUser(@Path("userId") userId: String): Response<ApiResponse<Map<String, Any>>>

    @POST("api/v1/feedback")
    suspend fun submitFeedback(@Body request: FeedbackRequest): Response<ApiResponse<Map<String, Any>>>

    /**
     * Both account-deletion routes send no body and return an AccountDeletionResponse, so a
     * request can be undone through cancelAccountDeletion.
     */
    @POST("api/v1/users/me/delete-account")
    suspend fun requestAccountDeletion(): Response<ApiResponse<AccountDeletionResponse>>

    @POST("api/v1/users/me/cancel-deletion")
    suspend fun cancelAccountDeletion(): Response<ApiResponse<AccountDeletionResponse>>

    /**
     * Registering replies with a Map payload, while unregistering below replies with a plain
     * String, so the two results need different handling.
     */
    @POST("api/v1/devices/fcm-token")
    suspend fun registerFcmToken(@Body body: Map<String, String>): Response<ApiResponse<Map<String, Any>>>

    @POST("api/v1/devices/fcm-token/unregister")
    suspend fun unregisterFcmToken(@Body body: Map<String, String>): Response<ApiResponse<String>>

    /**
     * The search text is sent as the q query parameter; an empty string still produces q= in the
     * URL rather than omitting it.
     */
    @GET("api/v1/social/search")
    suspend fun searchUsers(@Query("q") query: String): Response<ApiResponse<List<UserSearchResultDto>>>

    @GET("api/v1/social/invitations")
    suspend fun getInvitations(): Response<ApiResponse<InvitationSummaryDto>>

    @POST("api/v1/social/invitations")
    suspend fun sendInvitation(@Body request: SendInvitationRequest): Response<ApiResponse<InvitationDto>>

    /**
     * Accept, decline and cancel share one shape: the invitation id in the path, no body, and the
     * updated InvitationDto in the reply.
     */
    @POST("api/v1/social/invitations/{id}/accept")
    suspend fun acceptInvitation(@Path("id") id: String): Response<ApiResponse<InvitationDto>>

    @POST("api/v1/social/invitations/{id}/decline")
    suspend fun declineInvitation(@Path("id") id: String): Response<ApiResponse<InvitationDto>>

    @POST("api/v1/social/invitations/{id}/cancel")
    suspend fun cancelInvitation(@Path("id") id: String): Response<ApiResponse<InvitationDto>>
}
