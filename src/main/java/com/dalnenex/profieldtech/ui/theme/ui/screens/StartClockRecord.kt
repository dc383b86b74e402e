/*
 * Marks a task document's clock as running by writing a fresh clock map with a server start time,
 * zero duration and an optional clock-in location. It also stamps updatedAt and updatedBy with the
 * current user. Errors are caught and shown through the UI state's clockError.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.location.Location
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

internal suspend fun MyTasksViewModel.startClockRecord(
    includeLocation: Boolean,
    location: Location?,
    docRef: DocumentReference
) {
    // Build location in and convert immediately
    val locIn = if (includeLocation) buildTaskLocation(location, "no location") else null
    val locInMap = locIn?.toMap()

    // This whole map becomes the "clock" field and replaces any earlier values, such as an old
    // stoppedAt or locationOut.
    val clockMap = hashMapOf<String, Any?>(
        "state" to "running",
        "startedAt" to FieldValue.serverTimestamp(),
        "stoppedAt" to null,
        "durationSec" to 0,
        "locationIn" to locInMap,
        "locationOut" to null
    )

    try {
        // A missing signed-in user is written as an empty uid and email. A failed update,
        // including one on a missing document, lands in the catch below.
        docRef.update(
            mapOf(
                "clock" to clockMap,
                "updatedAt" to FieldValue.serverTimestamp(),
                "updatedBy" to mapOf(
                    "uid" to (auth.currentUser?.uid ?: ""),
                    "email" to (auth.currentUser?.email ?: "")
                )
            )
        ).await()
    } catch (e: Exception) {
        // Failures are reported through clockError instead of reaching the caller.
        _ui.value = _ui.value.copy(clockError = e.message ?: "Clock start failed.")
    }
}
