package de.obsavel.savechat.ui.profile

/** Anzeigename tippen. */
private class DisplayNameChangeAction(
    private val receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, Unit> {
    /** Anzeigename tippen. */
    override fun invoke(p1: String): Unit = (this.receiver as ProfileViewModel).onDisplayNameChange(p1)
}
