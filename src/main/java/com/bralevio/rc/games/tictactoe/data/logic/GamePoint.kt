package com.bralevio.rc.games.tictactoe.data.logic

/**
 * fieldPoint is declared in the body, so equals, hashCode and copy ignore it.
 */
data class GamePoint(
        var pointsSet: Int = 1,
        var valid: Boolean = false,
        var nearPoints: Int = 0
) {
    // A point is valid only when both coordinates lie on the field
    var fieldPoint: Pair<Int, Int> = Pair(-1, -1)
        set(value) {
            // Only negatives are rejected here; upper bounds are not checked, and the default
            // Pair(-1, -1) leaves valid false.
            valid = value.first >= 0 && value.second >= 0
            field = value
        }

    override fun toString(): String {
        return "fieldPoint=$fieldPoint, pointsSet=$pointsSet, valid=$valid, nearPoints=$nearPoints"
    }
}
