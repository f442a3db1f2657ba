// Stand-in chat server for tests and the start (stubs/server). The app's chat server is not part of
// this repository; this small working replacement (ktor-server, kotlinx json, in-memory state)
// answers every route ApiClient uses and the websocket ChatSocket opens. It runs in-process on
// 127.0.0.1 with a free port; nothing here contacts the addresses the app's BuildConfig names.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** JSON as the app reads it: property names as keys, unknown keys ignored. */
val wire = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

/**
 * Starts with [start] and answers at [url] until [stop]. [store] is the state: tests read the
 * e-mail codes and pushes there and set what an operator would (maintenance, announcements, ...).
 */
class StandInServer(val store: Store = Store()) {
    private var server: EmbeddedServer<*, *>? = null

    /** `http://127.0.0.1:<port>`, known after [start]. */
    var url: String = ""
        private set

    fun start(port: Int = 0): StandInServer {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") { module(store) }
        s.start(wait = false)
        val bound = runBlocking { s.engine.resolvedConnectors().first().port }
        url = "http://127.0.0.1:$bound"
        server = s
        return this
    }

    fun stop() {
        store.hub.conns.forEach { it.out.close() }
        server?.stop(100, 1000)
        server = null
    }
}

fun Application.module(store: Store) {
    install(ContentNegotiation) { json(wire) }
    install(WebSockets)
    // Failures become the app's error body; Fail carries the German text the app shows.
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            proceed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Fail) {
            call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.message.orEmpty()))
        } catch (e: Exception) {
            val bad = e is kotlinx.serialization.SerializationException || e is IllegalArgumentException ||
                e is io.ktor.server.plugins.BadRequestException
            call.respond(
                if (bad) HttpStatusCode.BadRequest else HttpStatusCode.InternalServerError,
                ErrorResponse(if (bad) "Ungültige Anfrage." else "Interner Serverfehler."),
            )
        }
    }
    routing {
        accountRoutes(store)
        peopleRoutes(store)
        chatRoutes(store)
        contentRoutes(store)
        backupRoutes(store)
        socketRoute(store)
    }
}

/** The session token from `Authorization: Bearer …`, or from `?token=` for media URLs and the socket. */
fun ApplicationCall.token(): String? =
    request.headers["Authorization"]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        ?: request.queryParameters["token"]

/** The signed-in account; 401 when the token is unknown or ended. */
fun ApplicationCall.me(store: Store): Account = store.tx {
    val token = token()
    val a = accountOf(token) ?: fail(401, "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.")
    sessions[token]?.lastSeenAt = Store.clock()
    a
}

fun ApplicationCall.path(name: String): String = parameters[name] ?: fail(400, "Ungültige Anfrage.")
fun ApplicationCall.query(name: String): String? = request.queryParameters[name]

/** A JSON body whose shape no app model fixes, read as an object (empty when there is none). */
suspend fun ApplicationCall.fields(): JsonObject {
    val text = receiveText()
    return if (text.isBlank()) JsonObject(emptyMap()) else wire.parseToJsonElement(text).jsonObject
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

suspend inline fun <reified T : Any> ApplicationCall.body(): T = receive()

val ok = buildJsonObject { put("ok", true) }

fun mimeType(mime: String?): ContentType =
    runCatching { ContentType.parse(mime ?: "") }.getOrDefault(ContentType.Application.OctetStream)
