package de.obsavel.savechat.ui.stories

/**
 * Stateless, so a single shared instance serves every caller.
 */
object StoryViewerDefaultKey : (Any?) -> Any? {
    // Default content type: null for every item.
    override fun invoke(item: Any?): Any? = null
}
