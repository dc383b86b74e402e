/*
 * Task counts for the analytics screen; every field defaults to zero, so a fresh instance reads as
 * no tasks.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class AnalyticsTaskData(
    val total: Int = 0,
    val completed: Int = 0,
    val dueToday: Int = 0,
    val dueTomorrow: Int = 0,
    val dueIn7Days: Int = 0,
    val extended: Int = 0,
    val completionRatio: Float = 0f
)
