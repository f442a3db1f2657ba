package de.obsavel.savechat.data.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.OutputStream

// Streams all bytes from the response body into [out] without buffering them in memory.
// Returns the number of bytes copied.
internal suspend fun HttpResponse.writeMediaTo(out: OutputStream): Long {
    // Any non-2xx status throws before the body is read, so nothing reaches [out].
    if (status.value !in 200..299) {
        throw ApiException(status.value, "Datei konnte nicht geladen werden.")
    }
    return bodyAsChannel().copyTo(out)
}
