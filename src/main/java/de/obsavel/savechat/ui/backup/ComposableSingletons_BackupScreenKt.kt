/*
 * Holds fixed button labels as composable values in one object, so each label lambda is created
 * once and reused as button content.
 */
package de.obsavel.savechat.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents shared by the backup screen.
internal object ComposableSingletons_BackupScreenKt {
    val `lambda$-1902854522`: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    val `lambda$1073295583`: @Composable RowScope.() -> Unit = {
        Text("Backup starten")
    }

    /**
     * Same text as lambda$-1902854522 but a separate value, so editing one leaves the other
     * unchanged.
     */
    val `lambda$1507376967`: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    val `lambda$-1328449570`: @Composable RowScope.() -> Unit = {
        Text("Alles wiederherstellen")
    }

    val `lambda$-2013362749`: @Composable RowScope.() -> Unit = {
        Text("Gesicherte Medien ansehen")
    }
}
