/*
 * Nullable record of a task's clock state, start and stop times, duration in seconds, and in and
 * out locations.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

data class TaskClock(
    val state: String? = null,
    val startedAt: Date? = null,
    val stoppedAt: Date? = null,
    val durationSec: Int? = null,
    val locationIn: TaskLocation? = null,
    val locationOut: TaskLocation? = null
)
