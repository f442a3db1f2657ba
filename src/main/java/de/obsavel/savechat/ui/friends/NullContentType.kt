package de.obsavel.savechat.ui.friends

@Suppress("unused")
// Default content type of the friend request list items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, so every item gets null.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
