/*
 * Maps a file name and MIME type to one of fifteen fixed categories, each with a label, drawable
 * and color, and draws that category as a small colored badge. fileTypeOf reads the extension
 * after the last dot and the lowercased MIME type, then tests a fixed sequence of rules in which
 * the first match wins and OTHER is the fallback. FileTypeBadge calls fileTypeOf for color and
 * icon, and derives its own uppercase extension label from the raw name. Neither function keeps
 * state; every call returns one of the shared constants below.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obsavel.savechat.R

/**
 * Shared category instances; fileTypeOf returns these same objects and never builds new ones.
 */
private val PDF = FileType("PDF-Dokument", R.drawable.ic_file_pdf, Color(0xFFE5484D))
private val WORD = FileType("Word-Dokument", R.drawable.ic_file_doc, Color(0xFF2B6CE6))
private val EXCEL = FileType("Tabelle", R.drawable.ic_file_table, Color(0xFF1F9D55))
private val SLIDES = FileType("Präsentation", R.drawable.ic_file_slides, Color(0xFFE8711C))
private val ARCHIVE = FileType("Archiv", R.drawable.ic_archive, Color(0xFFC9932B))
private val AUDIO = FileType("Audio", R.drawable.ic_audio, Color(0xFF8E4EC6))
private val VIDEO = FileType("Video", R.drawable.ic_videocam, Color(0xFFD6409F))
private val IMAGE = FileType("Bild", R.drawable.ic_photo, Color(0xFF12A594))
private val TEXT = FileType("Text", R.drawable.ic_file_text, Color(0xFF6B7A90))
private val CODE = FileType("Code", R.drawable.ic_file_code, Color(0xFF3E63DD))
private val APK = FileType("Android-App", R.drawable.ic_file_android, Color(0xFF30A46C))
private val CONTACT = FileType("Kontakt", R.drawable.ic_person, Color(0xFF0090FF))
private val CALENDAR = FileType("Kalender", R.drawable.ic_event, Color(0xFFE5484D))
private val EBOOK = FileType("E-Book", R.drawable.ic_file_book, Color(0xFF8D6E63))
private val OTHER = FileType("Datei", R.drawable.ic_file, Color(0xFF7C8799))

/** Ordnet Dateiname/MIME-Typ anhand von Endung und MIME-Typ einem [FileType] zu. */
fun fileTypeOf(name: String?, mime: String?): FileType {
    // With no dot, substringAfterLast yields "", and a null name also ends as "". Only the last
    // segment counts, so "backup.tar.gz" gives "gz".
    val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
    val mimeType = mime?.lowercase().orEmpty()
    // The order of branches matters because several conditions overlap. For example,
    // "application/vnd.android.package-archive" contains "archive" but hits the APK branch first,
    // and "text/calendar" becomes CALENDAR before the generic text/ rule is reached.
    return when {
        ext == "pdf" || mimeType == "application/pdf" -> PDF
        ext in setOf("doc", "docx", "odt", "rtf", "pages") ||
            mimeType.contains("wordprocessing") || mimeType == "application/msword" -> WORD
        ext in setOf("xls", "xlsx", "ods", "csv", "numbers") ||
            mimeType.contains("spreadsheet") || mimeType.contains("excel") -> EXCEL
        ext in setOf("ppt", "pptx", "odp", "key") ||
            mimeType.contains("presentation") || mimeType.contains("powerpoint") -> SLIDES
        // APK must stay above ARCHIVE; moving it down would turn package-archive MIME types into
        // archives.
        ext == "apk" || mimeType.contains("android.package") -> APK
        ext in setOf("epub", "mobi", "azw3") || mimeType.contains("epub") -> EBOOK
        ext in setOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz") ||
            mimeType.contains("zip") || mimeType.contains("compressed") || mimeType.contains("archive") -> ARCHIVE
        ext in setOf("vcf", "vcard") || mimeType.contains("vcard") -> CONTACT
        ext in setOf("ics", "ical") || mimeType.contains("calendar") -> CALENDAR
        mimeType.startsWith("audio/") || ext in setOf("mp3", "m4a", "wav", "ogg", "flac", "aac", "opus") -> AUDIO
        mimeType.startsWith("video/") || ext in setOf("mp4", "mov", "mkv", "webm", "avi") -> VIDEO
        mimeType.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "svg") -> IMAGE
        // CODE has no MIME test and sits above TEXT, so "config.json" sent as "text/plain" is
        // shown as code.
        ext in setOf("kt", "java", "js", "ts", "py", "c", "cpp", "h", "cs", "go", "rs", "html", "css", "json", "xml", "yml", "yaml", "sh", "sql") -> CODE
        // Any other text/ type or plain-text extension lands here; everything still unmatched
        // falls through to OTHER.
        mimeType.startsWith("text/") || ext in setOf("txt", "md", "log") -> TEXT
        else -> OTHER
    }
}

/** Farbiges Datei-Badge mit Symbol und Dateiendung; [size] ist die Breite in dp. */
@Composable
fun FileTypeBadge(name: String?, mime: String?, size: Int = 44) {
    val type = fileTypeOf(name, mime)
    // The extension is shown only when it has 1 to 5 characters. "photo.jpeg" gives "JPEG", while
    // a name without a dot gives "" and therefore null.
    val ext = name?.substringAfterLast('.', "")?.takeIf { it.length in 1..5 }?.uppercase()
    // Height is 1.12 times the width and the corner radius uses integer division. For the default
    // 44, this gives 44 × 49.28 dp with an 11 dp radius.
    Box(
        modifier = Modifier
            .size(size.dp, (size * 1.12f).dp)
            .clip(RoundedCornerShape((size / 4).dp))
            .background(Brush.verticalGradient(listOf(type.color, type.color.copy(alpha = 0.8f)))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource(type.icon),
                contentDescription = null,
                modifier = Modifier.size((size * 0.48f).dp),
                tint = Color.White
            )
            // Badges narrower than 36 dp show only the icon. At 44, the label uses 8.8 sp text.
            if (ext != null && size >= 36) {
                Text(
                    text = ext,
                    color = Color.White,
                    fontSize = (size * 0.2f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    softWrap = false,
                    lineHeight = (size * 0.22f).sp
                )
            }
        }
    }
}
