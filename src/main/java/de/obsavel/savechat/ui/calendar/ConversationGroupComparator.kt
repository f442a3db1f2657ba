package de.obsavel.savechat.ui.calendar

import de.obsavel.savechat.data.model.Conversation

// Group conversations sort before direct chats.
private class ConversationGroupComparator : Comparator<Conversation> {
    /**
     * Arguments are reversed because false sorts before true; equal flags return 0.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.isGroup, a.isGroup)
}
