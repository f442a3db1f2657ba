package de.obsavel.savechat.ui.profile

/** Setzt, ob der letzte Online-Zeitpunkt für andere sichtbar ist. */
private class SetShowLastSeenAction(
    private val receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<Boolean, Unit> {
    /** Setzt, ob der letzte Online-Zeitpunkt für andere sichtbar ist. */
    override fun invoke(p1: Boolean): Unit = (this.receiver as ProfileViewModel).setShowLastSeen(p1)
}
