package de.obsavel.savechat.ui.profile

/** Status tippen. */
private class StatusChangeAction(
    private val receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, Unit> {
    /** Status tippen. */
    override fun invoke(p1: String): Unit = (this.receiver as ProfileViewModel).onStatusChange(p1)
}
