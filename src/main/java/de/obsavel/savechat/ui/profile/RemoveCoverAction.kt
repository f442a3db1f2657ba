package de.obsavel.savechat.ui.profile

/** Entfernt das Titelbild. */
private class RemoveCoverAction(
    receiver: ProfileViewModel
) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ProfileViewModel::class.java, "removeCover", "removeCover()V", 0) {
    /** Entfernt das Titelbild. */
    override fun invoke(): Unit = (this.receiver as ProfileViewModel).removeCover()
}
