// Stand-in chat server for tests and the start (stubs/server): the photo backup ("Sicherung").
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.BackupFolder
import de.obsavel.savechat.data.model.BackupItem
import de.obsavel.savechat.data.model.BackupPasswordRequest
import de.obsavel.savechat.data.model.BackupStats
import de.obsavel.savechat.data.model.FromBackupRequest
import de.obsavel.savechat.data.model.UnlockRequest
import de.obsavel.savechat.data.model.UnlockResponse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private fun BackupFile.item() = BackupItem(key = key, name = name, folder = folder, mime = mime, size = bytes.size.toLong(), storedAt = storedAt)

/**
 * The account behind the call, with its backup open: a backup with a password needs the unlock
 * token (`X-Backup-Token` or `?bt=`); 403 means locked. Without a session token the unlock token
 * alone names the account.
 */
private fun ApplicationCall.unlocked(store: Store): Account {
    val bt = request.header("X-Backup-Token") ?: query("bt")
    // File and thumbnail URLs go to other apps without a header: their unlock token names the account.
    val a = if (token() == null) store.tx { account(backupTokens[bt]) } ?: me(store) else me(store)
    store.tx {
        if (a.backupPassword != null && backupTokens[bt] != a.id) fail(403, "Sicherung ist gesperrt. Bitte mit dem Sicherungs-Passwort entsperren.")
    }
    return a
}

private fun Account.file(key: String?) = backup[key] ?: fail(404, "Datei nicht in der Sicherung.")

/** A small JPEG of an image; other files have no preview here. */
private fun thumb(f: BackupFile): ByteArray {
    val img = runCatching { ImageIO.read(ByteArrayInputStream(f.bytes)) }.getOrNull() ?: fail(404, "Keine Vorschau.")
    val scale = minOf(1.0, 320.0 / maxOf(img.width, img.height))
    val w = maxOf(1, (img.width * scale).toInt())
    val h = maxOf(1, (img.height * scale).toInt())
    val small = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    small.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.toByteArray()
}

fun Route.backupRoutes(store: Store) {
    post("/api/backup/unlock") {
        val req = call.body<UnlockRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            // Without a backup password of its own, the account password opens the backup.
            if (req.password != (a.backupPassword ?: a.password)) fail(403, "Das Passwort ist falsch.")
            val bt = Store.token()
            backupTokens[bt] = a.id
            UnlockResponse(bt, a.admin)
        })
    }
    put("/api/backup/password") {
        val req = call.body<BackupPasswordRequest>()
        val a = call.me(store)
        store.tx {
            if (a.backupPassword != null && req.current != a.backupPassword) fail(403, "Das bisherige Sicherungs-Passwort ist falsch.")
            if (req.password.length < 4) fail(400, "Das Passwort braucht mindestens 4 Zeichen.")
            a.backupPassword = req.password
            backupTokens.values.removeAll { it == a.id }
        }
        call.respond(ok)
    }
    get("/api/backup/exists") {
        val a = call.me(store)
        val size = call.query("size")?.toLongOrNull()
        call.respond(store.tx {
            val found = a.backup.values.any { it.folder == call.query("folder").orEmpty() && it.name == call.query("name") && it.bytes.size.toLong() == size }
            buildJsonObject { put("exists", found) }
        })
    }
    post("/api/backup/files") {
        val bytes = call.receive<ByteArray>()
        val a = call.me(store)
        call.respond(store.tx {
            val name = call.query("name") ?: fail(400, "Kein Dateiname.")
            val folder = call.query("folder").orEmpty()
            // The same file (folder, name and size) is kept once.
            val same = a.backup.values.firstOrNull { it.folder == folder && it.name == name && it.bytes.size == bytes.size }
            if (same != null) return@tx same.item()
            if (bytes.isEmpty()) fail(400, "Die Datei ist leer.")
            if (storageOf(a).usedBytes + bytes.size > quotaBytes) fail(413, "Dein Speicherplatz ist voll.")
            val mime = call.request.contentType().withoutParameters().toString()
            val f = BackupFile(Store.id(), name, folder, mime, bytes, call.query("takenAt")?.toLongOrNull() ?: 0)
            a.backup[f.key] = f
            if (!a.user.backupEnabled) { a.user = a.user.copy(backupEnabled = true); profileChanged(a) }
            f.item()
        })
    }
    get("/api/backup/stats") {
        val a = call.me(store)
        call.respond(store.tx {
            BackupStats(a.backup.size, a.backup.values.sumOf { it.bytes.size.toLong() }, a.backup.values.maxOfOrNull { it.storedAt } ?: 0)
        })
    }
    get("/api/backup/folders") {
        val a = call.unlocked(store)
        call.respond(store.tx {
            a.backup.values.groupBy { it.folder }.map { (name, files) -> BackupFolder(name, files.size, files.sumOf { it.bytes.size.toLong() }) }
                .sortedBy { it.name.lowercase() }
        })
    }
    get("/api/backup/items") {
        val a = call.unlocked(store)
        call.respond(store.tx {
            val folder = call.query("folder")
            val sort = call.query("sort") ?: "date"
            val asc = call.query("asc")?.toBoolean() ?: (sort == "name" || sort == "type")
            val order: Comparator<BackupFile> = when (sort) {
                "name" -> compareBy { it.name.lowercase() }
                "size" -> compareBy { it.bytes.size }
                "type" -> compareBy<BackupFile> { it.mime }.thenBy { it.name.lowercase() }
                else -> compareBy { it.takenAt.takeIf { t -> t > 0 } ?: it.storedAt }
            }
            a.backup.values.filter { folder == null || it.folder == folder }
                .sortedWith(if (asc) order else order.reversed())
                .drop(call.query("offset")?.toIntOrNull() ?: 0).take(call.query("limit")?.toIntOrNull() ?: 100)
                .map { it.item() }
        })
    }
    get("/api/backup/file") {
        val a = call.unlocked(store)
        val f = store.tx { a.file(call.query("key")) }
        call.respondBytes(f.bytes, mimeType(f.mime))
    }
    get("/api/backup/thumb") {
        val a = call.unlocked(store)
        val f = store.tx { a.file(call.query("key")) }
        call.respondBytes(thumb(f), io.ktor.http.ContentType.Image.JPEG)
    }
    post("/api/backup/avatar") {
        val req = call.body<FromBackupRequest>()
        val a = call.unlocked(store)
        call.respond(store.tx {
            val f = a.file(req.key)
            if (!f.mime.startsWith("image/")) fail(400, "Als Profilbild geht nur ein Bild.")
            a.user = a.user.copy(avatarUrl = storeMedia(a.id, f.name, f.mime, f.bytes).id)
            profileChanged(a)
            userView(a.id, a.id)
        })
    }
    post("/api/conversations/{id}/from-backup") {
        val req = call.body<FromBackupRequest>()
        val a = call.unlocked(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val f = a.file(req.key)
            val m = storeMedia(a.id, f.name, f.mime, f.bytes)
            messageView(c, post(c, a.id, "") {
                it.copy(kind = kindOf(f.mime), mediaId = m.id, mediaName = f.name, mediaMime = f.mime, mediaSize = f.bytes.size.toLong())
            }, a.id)
        })
    }
}
