package com.sollavo.v2.enums

/**
 * Outcome of a consent (privacy options) form.
 */
sealed class ConsentResult {
    object Success : ConsentResult()
    data class Failure(val errorMessage: String?) : ConsentResult()
}
