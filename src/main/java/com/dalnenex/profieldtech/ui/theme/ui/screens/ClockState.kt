/*
 * Clock session record holding a state string, Firebase start and stop Timestamps, a duration in
 * seconds and in and out location maps; every field is nullable and defaults to null.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.Timestamp

data class ClockState(
    val state: String? = null,
    val startedAt: Timestamp? = null,
    val stoppedAt: Timestamp? = null,
    val durationSec: Int? = null,
    val locationIn: Map<String, Any?>? = null,
    val locationOut: Map<String, Any?>? = null
)
