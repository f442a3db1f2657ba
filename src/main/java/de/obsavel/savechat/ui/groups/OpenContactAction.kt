/*
 * Click handler that passes the member's user id to onOpenContact.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.data.model.GroupMember

private class OpenContactAction(
    private val onOpenContact: (String) -> Unit,
    private val m: GroupMember,
) : () -> Unit {
    override fun invoke() {
        onOpenContact(m.user.id)
    }
}
