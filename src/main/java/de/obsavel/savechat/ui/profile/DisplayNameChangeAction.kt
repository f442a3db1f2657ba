package de.obsavel.savechat.ui.profile

/** Anzeigename tippen. */
private class DisplayNameChangeAction(
    private val viewModel: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, Unit> {
    /** Anzeigename tippen. */
    override fun invoke(value: String): Unit = viewModel.onDisplayNameChange(value)
}
