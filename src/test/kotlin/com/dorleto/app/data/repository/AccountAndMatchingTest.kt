/*
 * Runs the account and matching repositories against the test server with the app's context. The
 * tests cover Google sign-in and session restore, onboarding with a username, device token
 * registration and logout, the server's account status, campus email verification, and a match
 * between the app's user and a second peer. Each test signs a user in before using the other
 * repositories.
 */
package com.dorleto.app.data.repository

import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.data.model.PoolType
import com.dorleto.app.next
import com.dorleto.stubserver.StubServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, onboarding, account status, campus verification and matching, through the repositories. */
@RunWith(RobolectricTestRunner::class)
class AccountAndMatchingTest : BackendTest() {

    @Test
    fun `google sign-in of a new user needs onboarding, and the session is restored at the next launch`() = runBlocking {
        val auth = AuthRepository(context)
        val user = auth.googleLogin(StubServer.idToken("ann@example.org")).getOrThrow().user
        assertTrue(auth.authState.value is AuthState.NeedsOnboarding)

        // A second repository on the same context stands for the next launch and must restore the
        // session saved by the first.
        val relaunched = AuthRepository(context)
        relaunched.checkInitialSession()
        assertEquals(user.id, (relaunched.authState.value as AuthState.NeedsOnboarding).user.id)
    }

    @Test
    fun `onboarding refuses a taken username, then completes without one`() = runBlocking {
        // Another user holds bob_night, so onboarding with that name must fail.
        Peer(server, "bob@example.org", username = "bob_night")
        val auth = AuthRepository(context)
        auth.googleLogin(StubServer.idToken("carl@example.org")).getOrThrow()

        assertTrue(auth.completeOnboarding("MALE", "bob_night").isFailure)
        // A null username skips the name, and onboarding moves the auth state to Authenticated.
        val user = auth.completeOnboarding("MALE", null).getOrThrow()
        assertTrue(user.isOnboarded)
        assertTrue(auth.authState.value is AuthState.Authenticated)
    }

    @Test
    fun `the FCM token is registered for the device, and logout drops it and ends the session`() = runBlocking {
        val auth = AuthRepository(context)
        auth.googleLogin(StubServer.idToken("lea@example.org")).getOrThrow()
        assertTrue(DeviceRepository(context).registerFcmToken("fcm-1").isSuccess)
        // Reads the server's own record: the user's registered tokens hold just fcm-1.
        assertEquals(listOf("fcm-1"), server.withStore { it.userByEmail("lea@example.org")!!.fcmTokens.values.toList() })

        auth.logout()
        val tokens = TokenManager.getInstance(context)
        assertTrue(auth.authState.value is AuthState.Unauthenticated)
        // The auth token is gone once logout returns; the FCM token is polled until it is null,
        // for up to 30 s.
        assertEquals(null, tokens.getAuthToken())
        withTimeout(30_000) { while (tokens.getFcmToken() != null) delay(50) }
    }

    @Test
    fun `an account deactivated on the server fails the status check with that reason`() = runBlocking {
        val auth = AuthRepository(context)
        val user = auth.googleLogin(StubServer.idToken("dan@example.org")).getOrThrow().user
        assertTrue(auth.verifyUserStatus(user.id).isSuccess)

        // Only the server's record changes, and the next status check must report the inactive
        // reason.
        server.markAccount("dan@example.org", inactive = true)
        assertTrue(auth.verifyUserStatus(user.id).exceptionOrNull()!!.message!!.contains("inactive"))
    }

    @Test
    fun `a campus email is resolved and verified, a webmail one is refused`() = runBlocking {
        AuthRepository(context).googleLogin(StubServer.idToken("eve@example.org")).getOrThrow()
        val matching = MatchingRepository(context)

        assertTrue(matching.verifyCampusEmail("eve@gmail.com").isFailure)
        // Mixed case still resolves to a campus domain and yields a verified organisation, which
        // also becomes myOrganization.
        val org = matching.verifyCampusEmail("Eve@Mail.Iitb.ac.in").getOrThrow()
        assertTrue(org.isVerified)
        assertEquals(org.id, matching.myOrganization.value!!.id)
    }

    @Test
    fun `two waiting users are paired, one of them the initiator`() = runBlocking {
        val peer = Peer(server, "fay@example.org")
        // The peer's matching socket opens before it starts matching, so its MATCH_FOUND frame is
        // captured.
        val (_, peerFrames) = peer.socket("ws/matching")
        peer.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))

        AuthRepository(context).googleLogin(StubServer.idToken("gus@example.org")).getOrThrow()
        val matching = MatchingRepository(context)
        matching.fetchMatchingAvailability()
        matching.connectSocket()
        matching.startMatch(PoolType.GLOBAL).getOrThrow()

        // Waits for the first Matched status and skips the ones before it.
        val session = withTimeout(30_000) { matching.matchStatus.first { it is MatchStatus.Matched } as MatchStatus.Matched }.session
        val peerSession = peerFrames.next("MATCH_FOUND")["payload"].asJsonObject
        assertEquals(peerSession["roomId"].asString, session.roomId)
        assertEquals(peer.id, session.peer.id)
        // Exactly one of the two sides is the initiator.
        assertTrue(session.isInitiator != peerSession["isInitiator"].asBoolean)
        matching.disconnectSocket()
    }
}
