package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID

// ---------------- Private helpers ----------------

internal suspend fun uploadTimesheet(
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
        // A cancelled caller is not a failed upload: the cancellation goes on up and no alert is
        // shown.
        if (e is CancellationException) throw e
        // Any other failure ends here, including a failed second write after the first one
        // succeeded; a null message shows as Error.
        model._ui.value = model._ui.value.copy(
            alert = ShiftAlert("Upload Failed", e.message ?: "Error")
        )
    }
}

// Draws a picked photo on one A4 PDF page, scaled to fit, and returns the PDF file's uri; a file
// that is not an image throws.
fun photoToPdf(context: Context, uri: Uri): Uri {
    val bmp = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("The picked file is not an image.")
    val doc = PdfDocument()
    val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
    val scale = minOf(595f / bmp.width, 842f / bmp.height)
    page.canvas.scale(scale, scale)
    page.canvas.drawBitmap(bmp, 0f, 0f, null)
    doc.finishPage(page)
    val out = File(context.cacheDir, "timesheet_${System.currentTimeMillis()}.pdf")
    out.outputStream().use { doc.writeTo(it) }
    doc.close()
    return Uri.fromFile(out)
}
