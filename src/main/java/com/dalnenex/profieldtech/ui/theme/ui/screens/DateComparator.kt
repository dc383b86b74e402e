/*
 * Orders rota tasks by their date strings; a null date counts as empty, so it sorts first.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

internal class DateComparator : Comparator<RotaTask> {
    override fun compare(a: RotaTask, b: RotaTask): Int =
        compareValues(a.date ?: "", b.date ?: "")
}
