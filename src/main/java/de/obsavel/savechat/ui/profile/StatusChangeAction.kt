package de.obsavel.savechat.ui.profile

/** Status tippen. */
private class StatusChangeAction(
    receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ProfileViewModel::class.java, "onStatusChange", "onStatusChange(Ljava/lang/String;)V", 0) {
    /** Status tippen. */
    override fun invoke(p1: String): Unit = (this.receiver as ProfileViewModel).onStatusChange(p1)
}
