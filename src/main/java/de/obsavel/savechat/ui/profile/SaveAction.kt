package de.obsavel.savechat.ui.profile

/** Speichert den Namen/Status. */
private class SaveAction(
    private val viewModel: ProfileViewModel
) : kotlin.jvm.functions.Function0<Unit> {
    /** Speichert den Namen/Status. */
    override fun invoke(): Unit = viewModel.save()
}
