/*
 * Puts the captured message's text on the Compose clipboard as an AnnotatedString, and only after
 * setText returns tells the view model through copied.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import de.obsavel.savechat.data.model.Message

class CopyMessageAction(
    private val clipboard: ClipboardManager,
    private val msg: Message,
    private val vm: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.text))
        vm.copied()
    }

}
