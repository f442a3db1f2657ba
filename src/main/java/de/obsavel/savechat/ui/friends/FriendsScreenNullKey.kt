/*
 * Singleton function that ignores its argument and always returns null.
 */
package de.obsavel.savechat.ui.friends

private object FriendsScreenNullKey : (@ParameterName("it") Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
