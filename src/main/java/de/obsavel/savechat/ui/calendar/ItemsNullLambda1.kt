/*
 * Ignores its argument and returns null for every input.
 */
package de.obsavel.savechat.ui.calendar

object ItemsNullLambda1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
