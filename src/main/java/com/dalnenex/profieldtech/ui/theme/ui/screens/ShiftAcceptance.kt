/*
 * Pairs a status and decisionBy with an optional ShiftClock, all defaulting to null.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class ShiftAcceptance(
    val status: String? = null,
    val decisionBy: String? = null,
    val clock: ShiftClock? = null
)
