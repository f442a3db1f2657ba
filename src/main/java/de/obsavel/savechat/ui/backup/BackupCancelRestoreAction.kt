/*
 * A no-argument callable that cancels a running restore through the view model.
 */
package de.obsavel.savechat.ui.backup

internal class BackupCancelRestoreAction(private val vm: BackupViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.cancelRestore()
    }
}
