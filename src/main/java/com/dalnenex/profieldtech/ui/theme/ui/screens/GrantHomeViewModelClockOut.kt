/*
 * Records a clock-out for a shift whose clock is running. It follows the same order as clock-in:
 * it reads the location, then a transaction reads the acceptance document, computes the elapsed
 * seconds and writes one stopped-clock map to both the acceptance and assignment documents. Any
 * failure is shown as an alert.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction
import java.util.Date
import kotlinx.coroutines.tasks.await

suspend fun GrantHomeViewModel.clockOut(context: Context, shift: Shift, uid: String) {
    try {
        val loc = LocationHelper.getCurrentLocation(context)
        val locDict: Map<String, Any?>? = LocationHelper.toDict(loc)

        db.runTransaction { tx: Transaction ->
            val accRef = db.collection("shifts").document(shift.id)
                .collection("acceptances").document(uid)

            val snap = tx.get(accRef)

            @Suppress("UNCHECKED_CAST")
            val clock = (snap.get("clock") as? Map<String, Any?>) ?: emptyMap()
            val state = (clock["state"] as? String ?: "locked").lowercase()
            // A missing state counts as "locked", so only a running clock can be stopped.
            if (state != "running") throw Exception("Not clocked in.")

            val startedAtTs = clock["startedAt"] as? Timestamp
            val startedAt = startedAtTs?.toDate()
            // The elapsed time is the device's current time minus the stored start time, in whole
            // seconds. For example, a start of 09:00:00 with a current time of 09:30:15 gives
            // 1815. If startedAt is missing or not a Timestamp, the duration is 0.
            val durationSec = startedAt?.let {
                ((Date().time - it.time) / 1000L).toInt()
            } ?: 0

            val payload = hashMapOf<String, Any?>(
                "state" to "stopped",
                "startedAt" to (clock["startedAt"] ?: FieldValue.serverTimestamp()),
                "stoppedAt" to FieldValue.serverTimestamp(),
                "durationSec" to durationSec
            )

            (clock["locationIn"] as? Map<*, *>)?.let { payload["locationIn"] = it }
            // A null location leaves any earlier locationOut unchanged.
            if (locDict != null) payload["locationOut"] = locDict

            tx.set(accRef, mapOf("clock" to payload), SetOptions.merge())

            // Mirror the clock onto the user's assignment document
            val legacyRef = db.collection("users").document(uid)
                .collection("assignments").document(shift.id)
            tx.set(legacyRef, mapOf("clock" to payload), SetOptions.merge())

            null
        }.await()

        _ui.value = _ui.value.copy(alert = ShiftAlert("Clocked Out", "End time recorded."))

    } catch (e: Exception) {
        _ui.value = _ui.value.copy(alert = ShiftAlert("Clock Out Failed", e.message ?: "Unknown error"))
    }
}
