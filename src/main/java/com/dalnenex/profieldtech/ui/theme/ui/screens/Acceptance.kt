package com.dalnenex.profieldtech.ui.theme.ui.screens

/**
 * The signed-in user's acceptance of one shift (shifts/{id}/acceptances/{uid}).
 */
data class Acceptance(
    val id: String,
    val status: String? = null,
    val clock: ClockState? = null,
    val timesheetProof: Map<*, *>? = null
)
