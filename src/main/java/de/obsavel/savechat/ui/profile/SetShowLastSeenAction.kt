package de.obsavel.savechat.ui.profile

/** Setzt, ob der letzte Online-Zeitpunkt für andere sichtbar ist. */
private class SetShowLastSeenAction(
    private val viewModel: ProfileViewModel
) : kotlin.jvm.functions.Function1<Boolean, Unit> {
    /** Setzt, ob der letzte Online-Zeitpunkt für andere sichtbar ist. */
    override fun invoke(value: Boolean): Unit = viewModel.setShowLastSeen(value)
}
