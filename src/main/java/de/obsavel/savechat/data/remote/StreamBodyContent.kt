/*
 * Ktor reads contentType and contentLength to describe the request body, then calls writeTo, which
 * gets a new InputStream from openStream on each call and closes it once copying ends.
 */
package de.obsavel.savechat.data.remote

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.InputStream

// Streams an incoming [InputStream] to the server without buffering it
// entirely in RAM — writeTo copies in suspending 256 KiB chunks.
internal class StreamBodyContent(
    length: Long,
    mimeType: String,
    private val openStream: () -> InputStream,
) : OutgoingContent.WriteChannelContent() {

    /**
     * A MIME string that ContentType.parse rejects falls back to application/octet-stream instead
     * of failing the request.
     */
    override val contentType: ContentType =
        runCatching { ContentType.parse(mimeType) }
            .getOrDefault(ContentType.Application.OctetStream)

    /**
     * Zero or negative lengths become null, meaning the size is unknown; for example 0 gives null
     * and 1024 gives 1024.
     */
    override val contentLength: Long? = length.takeIf { it > 0 }

    override suspend fun writeTo(channel: ByteWriteChannel) {
        openStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                // End of stream (-1) stops the loop, and so does a zero-byte read.
                if (read <= 0) break
                channel.writeFully(buffer, 0, read)
            }
        }
        // Pushes out any bytes the channel still holds after the last chunk.
        channel.flush()
    }
}
