package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.Conversation

private class PinnedComparator : Comparator<Conversation> {
    /**
     * Arguments are swapped so pinned conversations (true) sort before unpinned ones.
     */
    override fun compare(a: Conversation, b: Conversation) = compareValues(b.pinned, a.pinned)
}
