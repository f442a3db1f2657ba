package de.obsavel.savechat.ui.groups

// Lazy list content type: every member row has none.
object AddMembersNullValue : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so the result never depends on the row.
     */
    override operator fun invoke(it: Any?) = null
}
