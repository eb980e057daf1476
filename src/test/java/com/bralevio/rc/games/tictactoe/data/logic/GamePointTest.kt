/*
 * Checks that a GamePoint built with pointsSet 2 is valid at field position (1, 2), prints its
 * four properties in a fixed order with nearPoints 0, and becomes invalid once either coordinate
 * is negative.
 */
package com.bralevio.rc.games.tictactoe.data.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GamePointTest {
    @Test
    fun pointOnTheFieldIsValidAndOffTheFieldIsNot() {
        val point = GamePoint(pointsSet = 2)
        point.fieldPoint = Pair(1, 2)
        assertTrue(point.valid)
        assertEquals("fieldPoint=(1, 2), pointsSet=2, valid=true, nearPoints=0", point.toString())

        point.fieldPoint = Pair(-1, 0)
        assertFalse(point.valid)
        point.fieldPoint = Pair(0, -1)
        assertFalse(point.valid)
    }
}
