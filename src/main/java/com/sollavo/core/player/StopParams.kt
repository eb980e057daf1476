package com.sollavo.core.player

/**
 * Options of a stop sent through PlaybackServiceHelper: clear the played show, abandon audio
 * focus, and whether another station is about to be played (the UI then keeps showing loading).
 */
class StopParams {
    var clearShow = false
    var releaseFocus = false
    var stationSwitch = false
}
