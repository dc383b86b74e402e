package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Upload bottom sheet ───────────────────────────────────────────────────────

@Composable
private fun UploadSheet(
    shift: Shift,
    onDismiss: () -> Unit,
    onFileSelected: (Uri, String) -> Unit,
) {
    // Gallery picker for images only
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) onFileSelected(uri, "image/jpeg")
    }

    // SAF picker for PDFs
    val docPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) onFileSelected(uri, "application/pdf")
    }

    // Dismissing the sheet only calls onDismiss. Neither picker callback closes it, so after
    // onFileSelected the caller decides whether to hide the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1B1B1D),
    ) {
        Column(
            modifier = Modifier.padding(20.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Upload Timesheet",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(20.dp))

            // ── Option 1: Photo from gallery ──
            Button(
                onClick = {
                    imagePicker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // No content description, because the text beside the icon already names the
                // action.
                Icon(Icons.Filled.PhotoCamera, null, tint = BgDeep)
                Spacer(Modifier.width(8.dp))
                // Start alignment keeps the title and subtitle left-aligned inside the button,
                // while the outer column centres the heading and buttons.
                Column(horizontalAlignment = Alignment.Start) {
                    // The conversion promised here does not happen in this sheet: the image URI
                    // goes to onFileSelected labelled "image/jpeg", so the caller must turn it
                    // into a PDF.
                    Text("Photo  (Convert to PDF)", color = BgDeep, fontWeight = FontWeight.Bold)
                    Text("Pick a photo — auto-converted to PDF", color = BgDeep.copy(0.7f), fontSize = 11.sp)
                }
            }

            Spacer(Modifier.height(10.dp))

            // ── Option 2: Browse PDF files ────────────────────────────────────
            Button(
                onClick = { docPicker.launch(arrayOf("application/pdf")) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2DD4BF)),
            ) {
                // White content suits the teal container set on this button; the photo button
                // keeps the default colours with BgDeep content.
                Icon(Icons.Filled.InsertDriveFile, null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Browse for PDF", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Select a PDF from your device", color = Color.White.copy(0.6f), fontSize = 11.sp)
                }
            }

            // Extra bottom space keeps the last button away from the sheet's lower edge.
            Spacer(Modifier.height(40.dp))
        }
    }
}
