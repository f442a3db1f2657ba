package de.obsavel.savechat.ui.friends

@Suppress("unused")
// Maps a position in the friends list to the content type of the item there.
class FriendsItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The item goes to contentType as it is, null entries included.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
