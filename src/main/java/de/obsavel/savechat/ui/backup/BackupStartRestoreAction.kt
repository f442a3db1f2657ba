/*
 * A no-argument callable that starts a restore through the view model.
 */
package de.obsavel.savechat.ui.backup

internal class BackupStartRestoreAction(private val vm: BackupViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.startRestore()
    }
}
