/*
 * Always returns null whatever item it receives.
 */
package de.obsavel.savechat.ui.calendar

object ItemsNullLambda9 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
