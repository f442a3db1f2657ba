package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.SaveChatColors
import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
// Item content of the contacts list: a row that opens the contact and shows whether it is pinned.
class ContactUserItem(
    private val items: List<Any?>,
    private val onOpenContact: Function1<User, Unit>,
    private val pinnedPeople: State<Set<String>>,
    private val scope: CoroutineScope,
    private val c: SaveChatColors
) {
    @Composable
    fun invoke(lazyScope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a User.
        val user = items[i] as User
        // Reading the State value here makes this item recompose when the pinned set changes.
        val pinned = pinnedPeople.value.contains(user.id)
        // Keyed on onOpenContact and user, so UserRow gets the same lambda instance until either
        // of them changes.
        val onClick = remember(onOpenContact, user) {
            { onOpenContact(user) }
        }
        UserRow(
            user = user,
            onClick = onClick,
            trailing = {
                ContactRowContent(
                    scope = scope,
                    user = user,
                    pinned = pinned,
                    c = c
                )
            }
        )
    }
}

/** Ende einer Kontaktzeile: der Knopf zum An- und Abpinnen der Person. */
@Composable
internal fun ContactRowContent(scope: CoroutineScope, user: User, pinned: Boolean, c: SaveChatColors) =
    PinButton(scope, user, pinned, c).invoke()
