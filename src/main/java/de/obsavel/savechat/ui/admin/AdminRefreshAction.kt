package de.obsavel.savechat.ui.admin

// Refresh action handed to the admin screen; reloads the view model's data.
internal class AdminRefreshAction(
    private val vm: AdminViewModel,
) : () -> Unit {
    /**
     * Every invocation reloads; nothing here merges repeated calls.
     */
    override fun invoke() {
        vm.refresh()
    }
}
