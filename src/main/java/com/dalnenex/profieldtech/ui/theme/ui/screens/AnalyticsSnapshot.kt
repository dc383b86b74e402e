/*
 * Holds analytics counts and derives whole-number percentages and unrounded ratios from them on
 * each read. Each derived property returns 0 when its denominator is zero, so an empty snapshot
 * never divides by zero. Nothing is cached, so the derived values always follow the current field
 * values.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import kotlin.math.roundToInt

data class AnalyticsSnapshot(
    val requiredDocsUploaded: Int = 0,
    val requiredDocsTotal: Int = 4,
    val directApprovedShifts: Int = 0,
    val directCompletedShifts: Int = 0,
    val rotaApprovedShifts: Int = 0,
    val rotaCompletedShifts: Int = 0,
    val totalApprovedShiftSessions: Int = 0,
    val completedShiftSessions: Int = 0,
    val authorisedAbsenceSessions: Int = 0,
    val absenceShiftSessions: Int = 0,
    val pendingUnknownShiftSessions: Int = 0,
    val lateClockCount: Int = 0,
    val totalTasks: Int = 0,
    val completedTasks: Int = 0,
    val pendingTasks: Int = 0,
    val itemsDueToday: Int = 0,
    val itemsDueTomorrow: Int = 0,
    val itemsDueIn7Days: Int = 0,
    val extendedItems: Int = 0,
    val weeklyBars: List<Float> = listOf(0.18f, 0.24f, 0.35f, 0.26f, 0.42f, 0.32f, 0.54f)
) {
    /**
     * For example, 3 of 4 uploaded gives 75, and 1 of 8 gives 12.5, which rounds to 13.
     */
    val documentProgressPercent: Int
        get() = if (requiredDocsTotal > 0) ((requiredDocsUploaded.toFloat() / requiredDocsTotal.toFloat()) * 100f).roundToInt() else 0

    val documentProgressRatio: Float
        get() = if (requiredDocsTotal > 0) requiredDocsUploaded.toFloat() / requiredDocsTotal.toFloat() else 0f

    val attendancePercent: Int
        get() {
            // Authorised absences count as attended, so only absenceShiftSessions lowers the
            // result. For example, 6 completed, 2 authorised and 2 absent gives 8/10, which is 80.
            val total = completedShiftSessions + authorisedAbsenceSessions + absenceShiftSessions
            return if (total > 0) {
                (((completedShiftSessions + authorisedAbsenceSessions).toFloat() / total.toFloat()) * 100f).roundToInt()
            } else 0
        }

    /**
     * Nothing clamps the value, so it follows the counts as given. For example, 5 completed of 8
     * approved gives 62.5, which rounds to 63.
     */
    val shiftCompletionPercent: Int
        get() = if (totalApprovedShiftSessions > 0) ((completedShiftSessions.toFloat() / totalApprovedShiftSessions.toFloat()) * 100f).roundToInt() else 0

    /**
     * This is the same quotient as shiftCompletionPercent, without scaling or rounding.
     */
    val shiftCompletionRatio: Float
        get() = if (totalApprovedShiftSessions > 0) completedShiftSessions.toFloat() / totalApprovedShiftSessions.toFloat() else 0f

    val taskCompletionPercent: Int
        get() = if (totalTasks > 0) ((completedTasks.toFloat() / totalTasks.toFloat()) * 100f).roundToInt() else 0

    /**
     * This is the same quotient as taskCompletionPercent, left unscaled. For example, 1 of 3 tasks
     * gives about 0.333.
     */
    val taskCompletionRatio: Float
        get() = if (totalTasks > 0) completedTasks.toFloat() / totalTasks.toFloat() else 0f
}
