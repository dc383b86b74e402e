/*
 * Plain holder for eight shift counts, all defaulting to zero, with no logic of its own.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class AnalyticsShiftSourceData(
    val approved: Int = 0,
    val completed: Int = 0,
    val absences: Int = 0,
    val pendingUnknown: Int = 0,
    val lateCount: Int = 0,
    val todayCount: Int = 0,
    val tomorrowCount: Int = 0,
    val in7DaysCount: Int = 0
)
