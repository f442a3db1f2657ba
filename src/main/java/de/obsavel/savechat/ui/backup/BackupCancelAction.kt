/*
 * A no-argument callable that cancels the running backup through the view model.
 */
package de.obsavel.savechat.ui.backup

// Kompilat-Lambdas aus BackupScreen (Top-Level)
internal class BackupCancelAction(private val vm: BackupViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.cancel()
    }
}
