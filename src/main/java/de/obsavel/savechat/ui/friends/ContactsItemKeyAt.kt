package de.obsavel.savechat.ui.friends

@Suppress("unused")
// Maps a position in the contacts list to the key of the item there.
class ContactsItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * A position outside items throws IndexOutOfBoundsException, and key receives the raw item.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
