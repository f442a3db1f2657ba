package de.obsavel.savechat.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.data.remote.ApiClient

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Laedt und installiert App-Updates **innerhalb von SentChat**.
 *
 * Ablauf:
 *   1. [check] fragt den Server nach der aktuellen Version.
 *   2. ist dort eine neuere Fassung, geht der Zustand auf [UpdateState.Available].
 *   3. [download] laedt die APK und meldet den Fortschritt ueber [UpdateState.Downloading].
 *   4. [install] prueft die Datei und oeffnet den Paketinstallierer von Android.
 */
class UpdateManager(
    private val context: Context,
    private val api: ApiClient,
    /** Scope, in dem Pruefung und Download laufen. */
    private val scope: CoroutineScope,
) {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Die zuletzt vom Server gemeldete Version, auch dann gesetzt, wenn nichts neuer ist. */
    private val _serverVersion = MutableStateFlow<AppVersion?>(null)
    val serverVersion: StateFlow<AppVersion?> = _serverVersion.asStateFlow()

    /** Name der auf dem Geraet laufenden Version. */
    val currentVersionName: String get() = "2.6.7"

    val currentVersionCode: Int get() = 36

    /** Merkt sich, welche Version der Nutzer weggedrueckt hat, damit sie nicht erneut stoert. */
    private var dismissedVersionCode = 0

    /**
     * Fragt den Updatekanal ab.
     *
     * Bei [manual] ("Jetzt suchen") wird der Pruefzustand sichtbar, ein Fehler gemeldet und auch
     * eine weggedrueckte Version erneut angeboten; automatische Pruefungen bleiben unauffaellig.
     */
    fun check(manual: Boolean = false) {
        // Ein laufender Download wird nicht durch eine Pruefung abgeloest.
        if (_state.value is UpdateState.Downloading) return
        scope.launch {
            if (manual) _state.value = UpdateState.Checking
            runCatching { api.appVersion() }
                .onSuccess { version ->
                    _serverVersion.value = version
                    _state.value = when {
                        version.versionCode <= currentVersionCode ->
                            if (manual) UpdateState.UpToDate else UpdateState.Idle
                        // Weggedrueckte Version bei automatischer Pruefung nicht erneut melden.
                        // Bei einem verpflichtenden Update greift dieser Schutz nicht.
                        !manual && version.versionCode == dismissedVersionCode && !version.mandatory ->
                            UpdateState.Idle
                        else -> UpdateState.Available(version)
                    }
                }
                .onFailure {
                    // A failed automatic check leaves the state unchanged.
                    if (manual) _state.value = UpdateState.Failed("Server nicht erreichbar.")
                }
        }
    }

    /** Merkt sich die angebotene Version als weggedrueckt und kehrt in den Ruhezustand zurueck. */
    fun dismiss() {
        (_state.value as? UpdateState.Available)?.let { dismissedVersionCode = it.version.versionCode }
        // Idle is set from any state, but a dismissed version is recorded only while an offer was
        // showing. It is kept in memory only, and 0 means nothing has been dismissed.
        _state.value = UpdateState.Idle
    }

    /** Startet den Download aus dem Inneren der App. */
    fun download(version: AppVersion) {
        scope.launch(Dispatchers.IO) {
            _state.value = UpdateState.Downloading(version, 0f)
            // The name depends only on versionCode, so downloading the same version again
            // overwrites the earlier file. cacheDir is used when external storage is unavailable.
            val target = File(context.getExternalFilesDir("updates") ?: context.cacheDir,
                "savechat-${version.versionCode}.apk")
            runCatching {
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { out ->
                    api.downloadUpdate(out) { read, total ->
                        val size = if (total > 0) total else version.sizeBytes
                        if (size > 0) _state.value =
                            UpdateState.Downloading(version, (read.toFloat() / size).coerceIn(0f, 1f))
                    }
                }
            }.onSuccess {
                _state.value = UpdateState.ReadyToInstall(version, target)
            }.onFailure {
                // The partial file is removed so that a later install never picks up a truncated
                // APK.
                target.delete()
                _state.value = UpdateState.Failed("Download fehlgeschlagen.")
            }
        }
    }

    /** Darf SentChat Apps installieren? */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Oeffnet die Android-Seite, auf der der Installieren-Schalter fuer SentChat liegt. */
    fun openInstallPermission() {
        runCatching {
            // If no settings screen can handle the intent, the exception is swallowed and nothing
            // happens.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Prueft, ob das heruntergeladene Paket installierbar ist — bevor der Nutzer den Bestaetigungs-
     * Bildschirm sieht: Groesse, Paketname, Versionsnummer und Signatur.
     *
     * @return null, wenn alles passt, sonst eine verstaendliche Fehlermeldung fuer den Tab.
     */
    fun verify(file: File): String? {
        // Files under 1024 bytes are treated as incomplete.
        if (!file.exists() || file.length() < 1024)
            return "Die heruntergeladene Datei ist unvollstaendig. Bitte erneut laden."

        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        // Both a thrown exception and a null result count as an invalid APK.
        val apk = runCatching { pm.getPackageArchiveInfo(file.absolutePath, flags) }.getOrNull()
            ?: return "Die Datei ist keine gueltige APK. Auf dem Server liegt vermutlich eine beschaedigte " +
                "oder falsche Datei."

        if (apk.packageName != context.packageName)
            return "Die APK auf dem Server gehoert zu einer anderen App (${apk.packageName}). " +
                "Bitte die richtige Datei hochladen."

        // toInt keeps only the low 32 bits of longVersionCode, so this compares the same range as
        // the Int currentVersionCode.
        val apkCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) apk.longVersionCode.toInt()
            else @Suppress("DEPRECATION") apk.versionCode
        // An equal version code passes; only a strictly lower one is rejected.
        if (apkCode < currentVersionCode)
            return "Die APK auf dem Server ist aelter (Version $apkCode) als die installierte " +
                "(Version $currentVersionCode). Android erlaubt keine Rueckstufung. " +
                "Bitte versionCode in app/build.gradle.kts erhoehen, neu bauen und hochladen."

        // Signatur: Android lehnt die Installation ab, wenn sie nicht zur installierten App passt.
        @Suppress("DEPRECATION")
        val installed = runCatching { pm.getPackageInfo(context.packageName, flags) }.getOrNull()
        // orEmpty turns an unreadable installed package into an empty set rather than null.
        val installedSigs = installed?.let { signatures(it) }.orEmpty()
        val apkSigs = signatures(apk)

        if (apkSigs.isEmpty())
            return "Die APK auf dem Server ist nicht signiert. Android installiert nur signierte Apps \u2013 " +
                "bitte einen Release-Build mit Schluessel hochladen."

        // An empty installed set means this app's own package info could not be read; the key
        // comparison is then skipped and only the unsigned check above applies.
        if (installedSigs.isNotEmpty() && installedSigs != apkSigs)
            return "Die APK wurde mit einem anderen Schluessel signiert als die installierte App. " +
                "Android lehnt sie deshalb ab. Entweder immer denselben Schluessel benutzen oder SentChat " +
                "einmal deinstallieren und die neue Fassung von Hand installieren."

        return null
    }

    /** Liest die Signierzertifikate aus einem Paket. */
    private fun signatures(pkg: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // signingInfo is filled only because GET_SIGNING_CERTIFICATES was requested on API 28
            // and up.
            val signingInfo = pkg.signingInfo
            // Bei mehreren Signierern zaehlen die Signierer des Pakets, sonst die Zertifikatshistorie.
            if (signingInfo == null) emptyArray()
            else if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
            else signingInfo.signingCertificateHistory
        } else pkg.signatures
        // Both sides become sets of char strings, so signer order and duplicates do not affect the
        // comparison.
        return sigs?.map { it.toCharsString() }?.toSet().orEmpty()
    }

    /**
     * Startet den Installierer ueber den Inhalte-Anbieter `FileProvider`, der die Datei als
     * content-Uri statt als rohen Dateipfad weiterreicht.
     */
    fun install(file: File) {
        val problem = verify(file)
        // A failed check shows its message and never opens the installer.
        if (problem != null) { _state.value = UpdateState.Failed(problem); return }
        runCatching {
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws, which is caught below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the context may not be an Activity. The read grant
                // lets the installer open the content Uri.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        }.onFailure {
            // Verstaendliche Meldung statt eines Absturzes.
            _state.value = UpdateState.Failed("Installation konnte nicht gestartet werden.")
        }
    }

    fun reset() { _state.value = UpdateState.Idle }
}
