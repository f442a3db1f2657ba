package de.obsavel.savechat.ui.friends

@Suppress("unused")
// Default content type of the friends list items: always null.
object NullItemKey : Function1<@ParameterName(name = "it") Any?, Any?> {
    /**
     * Every item gets the same null result, whatever is passed in.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
