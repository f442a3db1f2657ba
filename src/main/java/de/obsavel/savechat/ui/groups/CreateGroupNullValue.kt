package de.obsavel.savechat.ui.groups

// Lazy list content type: every member row has none.
object CreateGroupNullValue : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every row shares one null type.
     */
    override operator fun invoke(it: Any?) = null
}
