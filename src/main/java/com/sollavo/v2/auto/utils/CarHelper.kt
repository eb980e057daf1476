package com.sollavo.v2.auto.utils

import android.os.Bundle

/** Media-session extras that car and watch UIs read. */
object CarHelper {
    private const val CAR_RESERVE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR."
    private const val WEAR_RESERVE = "android.support.wearable.media.extra.RESERVE_SLOT_"

    /** Keeps the queue / next / previous button slots free even while those actions are off. */
    @JvmStatic
    fun setSlotReservationFlags(extras: Bundle, reserveQueue: Boolean, reserveNext: Boolean, reservePrev: Boolean) {
        extras.putBoolean(CAR_RESERVE + "ACTION_QUEUE", reserveQueue)
        extras.putBoolean(CAR_RESERVE + "ACTION_SKIP_TO_NEXT", reserveNext)
        extras.putBoolean(CAR_RESERVE + "ACTION_SKIP_TO_PREVIOUS", reservePrev)
        extras.putBoolean(WEAR_RESERVE + "SKIP_TO_NEXT", reserveNext)
        extras.putBoolean(WEAR_RESERVE + "SKIP_TO_PREVIOUS", reservePrev)
    }
}
