package de.obsavel.savechat.ui.profile

/** Entfernt das Titelbild. */
private class RemoveCoverAction(
    private val receiver: ProfileViewModel
) : kotlin.jvm.functions.Function0<Unit> {
    /** Entfernt das Titelbild. */
    override fun invoke(): Unit = (this.receiver as ProfileViewModel).removeCover()
}
