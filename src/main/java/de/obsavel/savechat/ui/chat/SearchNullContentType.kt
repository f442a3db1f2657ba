package de.obsavel.savechat.ui.chat

// Default content type for lazy list items: none.
object SearchNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every search result in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
