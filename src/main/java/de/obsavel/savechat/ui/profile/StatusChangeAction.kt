package de.obsavel.savechat.ui.profile

/** Status tippen. */
private class StatusChangeAction(
    private val viewModel: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, Unit> {
    /** Status tippen. */
    override fun invoke(value: String): Unit = viewModel.onStatusChange(value)
}
