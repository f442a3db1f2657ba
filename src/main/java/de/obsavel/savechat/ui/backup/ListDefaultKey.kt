/*
 * Key selector for list items that yields null for every item.
 */
package de.obsavel.savechat.ui.backup

private object ListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
