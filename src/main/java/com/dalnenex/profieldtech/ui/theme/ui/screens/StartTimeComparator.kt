/*
 * Orders rota tasks by their start time strings; a null start time counts as empty, so it sorts
 * before "08:30".
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

internal class StartTimeComparator : Comparator<RotaTask> {
    override fun compare(a: RotaTask, b: RotaTask): Int =
        compareValues(a.startTime ?: "", b.startTime ?: "")
}
