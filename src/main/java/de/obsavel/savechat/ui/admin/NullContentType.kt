/*
 * Content-type function that returns null for every item, whatever argument it gets.
 */
package de.obsavel.savechat.ui.admin

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
