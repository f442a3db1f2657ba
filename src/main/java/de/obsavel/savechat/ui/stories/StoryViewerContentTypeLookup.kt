/*
 * Turns a list index into that item's content type; indexes out of range throw.
 */
package de.obsavel.savechat.ui.stories

class StoryViewerContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
