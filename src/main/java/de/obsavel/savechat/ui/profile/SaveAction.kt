package de.obsavel.savechat.ui.profile

/** Speichert den Namen/Status. */
private class SaveAction(
    receiver: ProfileViewModel
) : kotlin.jvm.functions.Function0<Unit>, kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ProfileViewModel::class.java, "save", "save()V", 0) {
    /** Speichert den Namen/Status. */
    override fun invoke(): Unit = (this.receiver as ProfileViewModel).save()
}
