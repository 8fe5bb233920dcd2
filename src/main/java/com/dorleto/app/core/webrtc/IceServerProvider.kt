/*
 * Supplies the WebRTC ICE server list by fetching it from the app's API, falling back to three
 * public STUN servers when that fails. A successful fetch is turned into PeerConnection.IceServer
 * objects and kept in one process-wide cache with an expiry timestamp, so calls within that window
 * skip the network. Fallback results are never cached, so the next call tries the fetch again.
 */
package com.dorleto.app.core.webrtc

import android.content.Context
import android.util.Log
import com.dorleto.app.core.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.webrtc.PeerConnection

object IceServerProvider {

    private const val TAG = "IceServerProvider"

    // Public STUN servers used when no dynamic ICE servers are available.
    private val DEFAULT_ICE_SERVERS = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer()
    )

    val defaultIceServers: List<PeerConnection.IceServer>
        get() = DEFAULT_ICE_SERVERS

    /**
     * Together with cacheExpiresAtMs this forms the cache; both start empty, so the first call
     * always fetches.
     */
    private var cachedServers: List<PeerConnection.IceServer>? = null

    private var cacheExpiresAtMs: Long = 0L

    suspend fun getIceServers(context: Context): List<PeerConnection.IceServer> {
        return withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // Reading the field once means the expiry check and the return use the same list.
            val cached = cachedServers
            if (cached != null && now < cacheExpiresAtMs) {
                return@withContext cached
            }

            try {
                val api = ApiClient.getInstance(context).service
                val response = api.getIceServers()
                if (response.isSuccessful) {
                    val body = response.body()?.data
                    if (body != null) {
                        val servers = mutableListOf<PeerConnection.IceServer>()
                        for (ice in body.iceServers) {
                        // TLS-based TURN URLs cannot use UDP transport, so drop that combination.
                        val urls = ice.urlsList.filterNot { url ->
                            url.startsWith("turns:", ignoreCase = true) &&
                                url.contains("transport=udp", ignoreCase = true)
                        }
                        // Skips an entry whose URLs were all filtered out, because a builder with
                        // no URLs is of no use.
                        if (urls.isEmpty()) continue

                            val builder = PeerConnection.IceServer.builder(urls)
                            // Blank credentials are left unset rather than passed as empty
                            // strings.
                            if (!ice.username.isNullOrBlank()) {
                                builder.setUsername(ice.username)
                            }
                            if (!ice.credential.isNullOrBlank()) {
                                builder.setPassword(ice.credential)
                            }
                            servers.add(builder.createIceServer())
                        }

                        if (servers.isNotEmpty()) {
                            // Cache for 80% of the server TTL (default 300s), but at least 30s.
                            val ttlMs = ((if (body.ttl > 0) body.ttl else 300) * 0.8 * 1000).toLong()
                            val effectiveTtl = if (ttlMs < 30000L) 30000L else ttlMs
                            cachedServers = servers
                            cacheExpiresAtMs = now + effectiveTtl
                            Log.i(TAG, "Cached ${servers.size} ICE servers from source=${body.source} for ${effectiveTtl / 1000}s")
                            return@withContext servers
                        }
                        // The response succeeded but no entry was usable, so the defaults are
                        // returned without touching the cache.
                        return@withContext DEFAULT_ICE_SERVERS
                    }
                }
                // Reached for a non-success status or a null body or data.
                Log.w(TAG, "Failed to fetch ICE servers: HTTP ${response.code()}, falling back to STUN")
                DEFAULT_ICE_SERVERS
            } catch (e: Exception) {
                Log.w(TAG, "Exception fetching dynamic ICE servers: ${e.message}, falling back to STUN")
                DEFAULT_ICE_SERVERS
            }
        }
    }
}
