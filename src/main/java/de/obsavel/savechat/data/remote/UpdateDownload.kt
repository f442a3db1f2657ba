package de.obsavel.savechat.data.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import java.io.OutputStream

// Streams the response body into [out] in 64 KiB chunks and reports download progress
// after each chunk as (bytes so far, Content-Length or 0 if unknown).
internal suspend fun HttpResponse.writeUpdateTo(
    out: OutputStream,
    onProgress: (Long, Long) -> Unit,
) {
    if (status.value !in 200..299) {
        throw ApiException(status.value, "Update konnte nicht geladen werden.")
    }
    // A missing or non-numeric Content-Length yields 0, so callers must treat total 0 as unknown.
    val total = headers["Content-Length"]?.toLongOrNull() ?: 0L
    val channel = bodyAsChannel()
    val buffer = ByteArray(64 * 1024)
    var loaded = 0L
    while (!channel.isClosedForRead) {
        val n = channel.readAvailable(buffer, 0, buffer.size)
        // Stopping on a non-positive count means every onProgress call reports strictly more
        // bytes.
        if (n <= 0) break
        out.write(buffer, 0, n)
        loaded += n
        onProgress(loaded, total)
    }
    out.flush()
}
