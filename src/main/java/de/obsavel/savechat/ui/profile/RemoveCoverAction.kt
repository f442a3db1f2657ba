package de.obsavel.savechat.ui.profile

/** Entfernt das Titelbild. */
private class RemoveCoverAction(
    private val viewModel: ProfileViewModel
) : kotlin.jvm.functions.Function0<Unit> {
    /** Entfernt das Titelbild. */
    override fun invoke(): Unit = viewModel.removeCover()
}
