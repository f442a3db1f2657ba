/*
 * A function object that ignores its argument and always returns null.
 */
package de.obsavel.savechat.ui.groups

private object NoKeyFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
