package de.obsavel.savechat.data.update

import de.obsavel.savechat.data.model.AppVersion
import java.io.File

/** Where the in-app update stands; [UpdateManager] sets it, the update dialog shows it. */
sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data object UpToDate : UpdateState()
    data class Available(val version: AppVersion) : UpdateState()
    /** [progress] runs from 0 to 1. */
    data class Downloading(val version: AppVersion, val progress: Float) : UpdateState()
    data class ReadyToInstall(val version: AppVersion, val file: File) : UpdateState()
    data class Failed(val message: String) : UpdateState()
}
