/*
 * Key selector for grid items that yields null for every item.
 */
package de.obsavel.savechat.ui.backup

private object GridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
