package de.obsavel.savechat.testing

import de.obsavel.savechat.data.model.AuthResponse
import de.obsavel.savechat.data.model.ErrorResponse
import de.obsavel.savechat.data.model.RegisterRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiException
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Another user on a second phone: the app's own wire models over its own token and socket. The
 * app under test keeps its one AppPreferences (and so its one session) for the user on screen, so
 * a second user cannot share its ApiClient; this speaks the same routes as ApiClient does.
 */
class Peer(val url: String, val token: String, val user: User) : Closeable {
    val json = Json { ignoreUnknownKeys = true }
    private val http = HttpClient(OkHttp) { install(WebSockets); expectSuccess = false }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: DefaultClientWebSocketSession? = null

    /** Frames the server sent to this user's socket, in order. */
    val frames = Channel<SocketFrame>(Channel.UNLIMITED)

    /** A REST call with this user's token; a non-2xx answer throws the app's [ApiException]. */
    suspend fun call(method: HttpMethod, path: String, body: String? = null): String {
        val r = http.request(url + path) {
            this.method = method
            header("Authorization", "Bearer $token")
            if (body != null) setBody(TextContent(body, ContentType.Application.Json))
        }
        val text = r.bodyAsText()
        if (r.status.value !in 200..299) {
            throw ApiException(r.status.value, runCatching { json.decodeFromString(ErrorResponse.serializer(), text).error }.getOrDefault(text))
        }
        return text
    }

    suspend inline fun <reified T> get(path: String): T = json.decodeFromString(call(HttpMethod.Get, path))
    suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        json.decodeFromString(call(HttpMethod.Post, path, json.encodeToString(body)))

    /** Opens this user's socket, as ChatSocket does: `/ws?token=…`. */
    suspend fun connect() {
        val s = http.webSocketSession(url.replaceFirst("http", "ws") + "/ws?token=$token")
        socket = s
        scope.launch {
            for (f in s.incoming) {
                val text = (f as? Frame.Text)?.readText() ?: continue
                frames.send(json.decodeFromString(SocketFrame.serializer(), text))
            }
        }
    }

    suspend fun send(frame: SocketFrame) {
        val s = socket ?: error("connect() first")
        s.send(Frame.Text(json.encodeToString(SocketFrame.serializer(), frame)))
    }

    /** The next frame of [type] that matches [match]; frames before it are skipped. */
    suspend fun await(type: String, timeoutMs: Long = 5_000, match: (SocketFrame) -> Boolean = { true }): SocketFrame =
        withTimeout(timeoutMs) {
            var f = frames.receive()
            while (f.type != type || !match(f)) f = frames.receive()
            f
        }

    override fun close() {
        scope.cancel()
        http.close()
    }

    companion object {
        const val PASSWORD = "geheim123"

        suspend fun register(url: String, username: String, displayName: String): Peer {
            val json = Json { ignoreUnknownKeys = true }
            HttpClient(OkHttp) { expectSuccess = false }.use { http ->
                val body = RegisterRequest(username, displayName, "$username@example.org", PASSWORD, acceptedTerms = true)
                val r = http.request("$url/api/auth/register") {
                    method = HttpMethod.Post
                    setBody(TextContent(json.encodeToString(RegisterRequest.serializer(), body), ContentType.Application.Json))
                }
                check(r.status.value == 200) { r.bodyAsText() }
                val auth = json.decodeFromString(AuthResponse.serializer(), r.bodyAsText())
                return Peer(url, auth.token, auth.user)
            }
        }
    }
}
