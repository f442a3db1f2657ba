package de.obsavel.savechat.ui.friends

@Suppress("unused")
// Maps a position in the friends list to the key of the item there.
class FriendsItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
