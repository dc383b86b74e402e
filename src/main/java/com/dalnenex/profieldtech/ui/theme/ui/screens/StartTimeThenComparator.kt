/*
 * Uses start time only to break ties left by the wrapped comparator.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

internal class StartTimeThenComparator(private val previous: Comparator<RotaTask>) : Comparator<RotaTask> {
    override fun compare(a: RotaTask, b: RotaTask): Int {
        val p = previous.compare(a, b)
        // Only ties from previous reach the start time check, where a null time counts as empty
        // and sorts first.
        if (p != 0) return p
        return compareValues(a.startTime ?: "", b.startTime ?: "")
    }
}
