package de.obsavel.savechat.ui.chats

// Leitet die Suchanfrage an den vm weiter.
@Suppress("FunctionName")
internal class QueryChangeFunction(private val vm: ChatsViewModel) : (String) -> Unit {
    /**
     * Each change is forwarded as is, with no trimming or debouncing here.
     */
    override fun invoke(q: String) { vm.setQuery(q) }
}
