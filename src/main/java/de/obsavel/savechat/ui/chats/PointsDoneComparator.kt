/*
 * Orders PointsTest items by their done values, ascending, through compareValues.
 */
package de.obsavel.savechat.ui.chats

import de.obsavel.savechat.data.model.PointsTest

class PointsDoneComparator : Comparator<PointsTest> {
    override
    fun compare(a: PointsTest, b: PointsTest): Int = compareValues(a.done, b.done)
}
