package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.Conversation

private class ThenByLastMessageComparator(private val previous: Comparator<Conversation>) :
    Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        val base = previous.compare(a, b)
        // The previous order wins; message time only breaks ties.
        if (base != 0) return base
        // Newest first; a conversation with no message counts as 0 and sorts last.
        return compareValues(b.lastMessage?.sentAt ?: 0L, a.lastMessage?.sentAt ?: 0L)
    }
}
