// Stand-in chat server for tests and the start (stubs/server): the open websocket connections.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.SocketFrame
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel

/** One open socket of a session; frames queue in [out] and a writer sends them in order. */
class Conn(val userId: String, val token: String) {
    val out = Channel<SocketFrame>(Channel.UNLIMITED)
}

/** Routes frames to users' open sockets without suspending, so it may be used under the store lock. */
class Hub {
    val conns = CopyOnWriteArrayList<Conn>()

    fun isOnline(userId: String) = conns.any { it.userId == userId }

    fun push(userId: String, frame: SocketFrame, except: Conn? = null) {
        conns.forEach { if (it.userId == userId && it !== except) it.out.trySend(frame) }
    }

    fun push(userIds: Collection<String>, frame: SocketFrame, except: Conn? = null) =
        userIds.toSet().forEach { push(it, frame, except) }

    fun pushAll(frame: SocketFrame) = conns.forEach { it.out.trySend(frame) }

    /** Ends a session's sockets: the app logs out on `chat:ended` with its own token, sent when [notify]. */
    fun endSession(token: String, notify: Boolean = true) {
        conns.filter { it.token == token }.forEach {
            if (notify) it.out.trySend(SocketFrame(type = "chat:ended", sessionId = token))
            it.out.close()
        }
    }
}
