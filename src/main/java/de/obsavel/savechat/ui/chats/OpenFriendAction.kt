package de.obsavel.savechat.ui.chats

import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.User

// Lambda: Stories der Person ansehen, falls vorhanden, sonst Person auswählen.
@Suppress("FunctionName")
internal class OpenFriendAction(
    private val group: StoryGroup?,
    private val onOpenStories: (String) -> Unit,
    private val user: User,
    private val onPick: (User) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only checks whether a group exists, so an empty story group still opens stories rather
        // than picking the user.
        if (group != null) onOpenStories(user.id) else onPick(user)
    }
}
