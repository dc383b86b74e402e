/*
 * Tags a clock-in or clock-out request with the shift it applies to.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

sealed interface PendingAction {
    data class ClockIn(val shift: Shift) : PendingAction
    data class ClockOut(val shift: Shift) : PendingAction
}
