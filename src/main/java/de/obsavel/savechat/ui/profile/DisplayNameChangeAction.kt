package de.obsavel.savechat.ui.profile

/** Anzeigename tippen. */
private class DisplayNameChangeAction(
    receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, Unit>, kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ProfileViewModel::class.java, "onDisplayNameChange", "onDisplayNameChange(Ljava/lang/String;)V", 0) {
    /** Anzeigename tippen. */
    override fun invoke(p1: String): Unit = (this.receiver as ProfileViewModel).onDisplayNameChange(p1)
}
