package de.obsavel.savechat.ui.profile

/** Setzt, ob der letzte Online-Zeitpunkt für andere sichtbar ist. */
private class SetShowLastSeenAction(
    receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<Boolean, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ProfileViewModel::class.java, "setShowLastSeen", "setShowLastSeen(Z)V", 0) {
    /** Setzt, ob der letzte Online-Zeitpunkt für andere sichtbar ist. */
    override fun invoke(p1: Boolean): Unit = (this.receiver as ProfileViewModel).setShowLastSeen(p1)
}
