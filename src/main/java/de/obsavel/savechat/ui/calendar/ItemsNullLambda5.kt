/*
 * Accepts any value, including null, and always yields null.
 */
package de.obsavel.savechat.ui.calendar

object ItemsNullLambda5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
