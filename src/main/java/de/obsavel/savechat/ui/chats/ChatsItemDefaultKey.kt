package de.obsavel.savechat.ui.chats

// Vorgabe-Lambda für items(): liefert für jedes Element null.
internal object ChatsItemDefaultKey : (Any?) -> Any? {
    /**
     * A null key means no custom key, so items are identified by position.
     */
    override fun invoke(it: Any?): Any? = null
}
