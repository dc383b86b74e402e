/*
 * Records a clock-in for an approved shift. The device location is read first, then one Firestore
 * transaction checks the user's acceptance document and writes the same running-clock map to it
 * and to the user's assignment document. Any failure, whether from location, a rejected check or
 * the transaction, ends up as an alert in the UI state.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Context
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction
import kotlinx.coroutines.tasks.await

suspend fun GrantHomeViewModel.clockIn(context: Context, shift: Shift, uid: String) {
    try {
        // The location is fetched outside the transaction, so it is read once even if Firestore
        // retries the transaction body.
        val loc = LocationHelper.getCurrentLocation(context)
        val locDict: Map<String, Any?>? = LocationHelper.toDict(loc)

        db.runTransaction { tx: Transaction ->
            val accRef = db.collection("shifts").document(shift.id)
                .collection("acceptances").document(uid)

            val snap = tx.get(accRef)
            // A missing status counts as "pending", so a document without one is refused.
            val status = (snap.getString("status") ?: "pending").lowercase()
            if (status != "approved") throw Exception("This shift is not approved yet.")

            @Suppress("UNCHECKED_CAST")
            val clock = (snap.get("clock") as? Map<String, Any?>) ?: emptyMap()
            // A missing clock or state counts as "locked", so only an explicitly armed clock can
            // start.
            val state = (clock["state"] as? String ?: "locked").lowercase()
            // Throwing inside the transaction aborts it with no writes, and await rethrows the
            // exception into the catch below.
            if (state != "armed") throw Exception("Clock is not armed.")

            val payload = hashMapOf<String, Any?>(
                "state" to "running",
                "startedAt" to FieldValue.serverTimestamp(),
                "stoppedAt" to FieldValue.delete(),
                "durationSec" to FieldValue.delete()
            )

            // A null location leaves locationIn out of the payload rather than writing null.
            if (locDict != null) payload["locationIn"] = locDict
            (clock["locationOut"] as? Map<*, *>)?.let { payload["locationOut"] = it }

            // The merge write touches only the clock field and leaves the rest of the acceptance
            // document as it is.
            tx.set(accRef, mapOf("clock" to payload), SetOptions.merge())

            // Mirror the clock onto the user's assignment document
            val legacyRef = db.collection("users").document(uid)
                .collection("assignments").document(shift.id)
            tx.set(legacyRef, mapOf("clock" to payload), SetOptions.merge())

            // The transaction lambda must return a value, and nothing uses this result.
            null
        }.await()

        _ui.value = _ui.value.copy(alert = ShiftAlert("Clocked In", "Start time recorded."))

    } catch (e: Exception) {
        _ui.value = _ui.value.copy(alert = ShiftAlert("Clock In Failed", e.message ?: "Unknown error"))
    }
}
