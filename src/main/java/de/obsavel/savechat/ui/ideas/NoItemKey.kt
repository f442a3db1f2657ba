/*
 * Item key function that returns null for every item it is given.
 */
package de.obsavel.savechat.ui.ideas

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
