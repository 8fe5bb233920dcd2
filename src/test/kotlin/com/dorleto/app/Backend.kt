package com.dorleto.app

import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.config.AppEnvironment
import com.dorleto.app.core.util.AppLifecycleTracker
import com.dorleto.stubserver.StubServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Base of the tests that run the app's code against the stand-in back end, started in-process. */
abstract class BackendTest {
    lateinit var server: StubServer
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        server = StubServer.start()
        ApiConfig.setEnvironment(AppEnvironment.createCustomLan("127.0.0.1", server.port))
        TokenManager.getInstance(context).clearAuthToken()
        AppLifecycleTracker.onActivityStarted()
    }

    @After
    fun stopBackend() {
        AppLifecycleTracker.onActivityStopped()
        server.close()
    }
}

/** Another user on another phone: signs in and talks to the stand-in back end over REST and its sockets. */
class Peer(private val server: StubServer, email: String, username: String? = null) {
    private val http = OkHttpClient()
    private val gson = Gson()
    val token: String
    val id: String

    init {
        val login = call("POST", "api/v1/auth/dev-login", mapOf("email" to email, "username" to username,
            "gender" to "MALE", "role" to "USER", "deviceId" to email), auth = false)
        token = login["token"].asString
        id = login["user"].asJsonObject["id"].asString
    }

    /** The `data` of the answer; throws on a non-2xx answer. */
    fun call(method: String, path: String, body: Any? = null, auth: Boolean = true): JsonObject {
        val request = Request.Builder().url(server.baseUrl + path)
            .method(method, if (method == "GET") null else gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody("application/json".toMediaType()))
        if (auth) request.header("Authorization", "Bearer $token")
        http.newCall(request.build()).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return JsonParser.parseString(text).asJsonObject.getAsJsonObject("data") ?: JsonObject()
        }
    }

    /** Opens one of the sockets (ws/chat, ws/matching); the frames it receives go to [frames]. */
    fun socket(path: String, frames: LinkedBlockingQueue<JsonObject> = LinkedBlockingQueue()): Pair<WebSocket, LinkedBlockingQueue<JsonObject>> {
        val ws = http.newWebSocket(Request.Builder().url("${server.wsBaseUrl}$path?token=$token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()?.let(frames::add)
                }
            })
        return ws to frames
    }
}

/** The next frame of the given type, waiting up to 10 s. */
fun LinkedBlockingQueue<JsonObject>.next(type: String): JsonObject {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        val frame = poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("No $type frame")
        if (frame["type"]?.asString == type) return frame
    }
}
