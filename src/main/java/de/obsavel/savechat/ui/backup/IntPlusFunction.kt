/*
 * Adds two Ints as a function object, and overflow wraps around.
 */
package de.obsavel.savechat.ui.backup

private object IntPlusFunction : (Int, Int) -> Int {
    override fun invoke(p0: Int, p1: Int): Int = p0 + p1
}
