/*
 * Turns a list index into the key of the item at that position.
 */
package de.obsavel.savechat.ui.stories

class StoryViewerKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
