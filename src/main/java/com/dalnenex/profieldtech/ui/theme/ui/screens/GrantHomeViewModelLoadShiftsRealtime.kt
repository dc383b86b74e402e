/*
 * Applies each shift-list update from a realtime listener, using a flag held by the caller to tell
 * the first load apart from later ones.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import kotlin.jvm.internal.Ref

fun GrantHomeViewModel.loadShiftsRealtime(
    firstLoad: Ref.BooleanRef,
    newList: List<Shift>
) {
    if (firstLoad.element) {
        _ui.value = _ui.value.copy(shifts = newList)
        firstLoad.element = false
        // The acceptance listeners are resynced on both paths, so they follow the current shift
        // list.
        syncAcceptanceListeners()
    } else {
        val oldIds = _ui.value.shifts.map { it.id }.toSet()
        val newIds = newList.map { it.id }.toSet()
        // Only IDs that were not in the old list are counted. For example, old {a,b} and new
        // {b,c,d} give 2. Removed shifts are not counted.
        val added = newIds.minus(oldIds).size

        _ui.value = _ui.value.copy(
            shifts = newList,
            pendingNewCount = if (added > 0) added else _ui.value.pendingNewCount,
            banner = if (added > 0) ToastBanner("New Shifts", "$added new shifts available.") else _ui.value.banner
        )
        syncAcceptanceListeners()
    }
}
