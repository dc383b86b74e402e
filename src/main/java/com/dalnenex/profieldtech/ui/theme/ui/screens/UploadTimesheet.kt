package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.net.Uri
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.tasks.await
import java.util.Date
import java.util.UUID

// ---------------- Private helpers ----------------

private suspend fun uploadTimesheet(
    model: GrantHomeViewModel,
    shift: Shift,
    uid: String,
    mimeType: String,
    uri: Uri
) {
    try {
        // Shift id, millisecond time and a random UUID keep repeated uploads for one shift from
        // overwriting each other.
        val safeName = "${shift.id}_${Date().time}_${UUID.randomUUID()}"
        val ref = model.storage.reference.child("timesheets/$uid/$safeName")

        val meta = StorageMetadata.Builder()
            .setContentType(mimeType)
            .build()

        ref.putFile(uri, meta).await()
        val dlUrl = ref.downloadUrl.await()

        val proof = mapOf(
            "name" to "upload.dat",
            "path" to ref.path,
            "contentType" to mimeType,
            "url" to dlUrl.toString(),
            "uploadedAt" to FieldValue.serverTimestamp()
        )

        // Merge writes only timesheetProof, keeping the other fields in both documents.
        val updates = mapOf("timesheetProof" to proof)

        // shift acceptance doc
        model.db.collection("shifts").document(shift.id)
            .collection("acceptances").document(uid)
            .set(updates, SetOptions.merge()).await()

        // user assignment doc
        model.db.collection("users").document(uid)
            .collection("assignments").document(shift.id)
            .set(updates, SetOptions.merge()).await()

        model._ui.value = model._ui.value.copy(
            alert = ShiftAlert("Uploaded", "Timesheet saved successfully.")
        )
    } catch (e: Exception) {
        // Any failure ends here, including a failed second write after the first one succeeded; a
        // null message shows as Error.
        model._ui.value = model._ui.value.copy(
            alert = ShiftAlert("Upload Failed", e.message ?: "Error")
        )
    }
}
