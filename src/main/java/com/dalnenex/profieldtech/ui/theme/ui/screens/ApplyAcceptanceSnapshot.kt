/*
 * Mirrors one acceptance document into the UI state's per-shift acceptance map, keyed by shift id.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.firestore.DocumentSnapshot

internal fun applyAcceptanceSnapshot(model: GrantHomeViewModel, snap: DocumentSnapshot?, sid: String, uid: String) {
    val state = model._ui.value

    // A copied map is edited and then swapped in whole, so the current state's map is not changed
    // in place.
    val map = state.myAcceptanceByShiftId.toMutableMap()
    // A null or deleted snapshot removes the shift's entry; otherwise the entry is rebuilt from
    // the document's fields.
    if (snap == null || !snap.exists()) {
        map.remove(sid)
    } else {
        val data = snap.data!!
        map[sid] = model.acceptanceFromMap(uid, data)
    }

    model._ui.value = state.copy(
        myAcceptanceByShiftId = map
    )
}
