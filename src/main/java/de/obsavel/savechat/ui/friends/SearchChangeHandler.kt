/*
 * Forwards each search text change to the view model as a one-argument callback.
 */
package de.obsavel.savechat.ui.friends

// Extracted from FriendsScreen
class SearchChangeHandler(private val viewModel: FriendsViewModel) : (String) -> Unit {

    override fun invoke(query: String) {
        viewModel.onSearchChange(query)
    }
}
