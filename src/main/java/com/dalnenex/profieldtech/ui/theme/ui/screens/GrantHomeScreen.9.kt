package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// One user's card: an avatar on the left and the name and role on the right.
@Composable private fun UserRow(u: UserRecord) {
    // Padding is applied after the border so the content sits 10dp inside the outline.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF151517), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF2A2A2E), RoundedCornerShape(12.dp)).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
    ) {
        // Clip comes before background so both the gray fill and the loaded image get the 8dp
        // rounded corners.
        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(8.dp)).background(Color.Gray),
            contentAlignment = Alignment.TopStart
        ) {
            if (u.photoURL != null) {
                // Until the image loads, or if it fails, the gray box behind it stays visible.
                AsyncImage(
                    model = u.photoURL,
                    contentDescription = null, modifier = Modifier.fillMaxSize()
                )
            } else {
                // Without a photo, show the first letter of the name
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // take(1) on an empty displayName gives an empty string, so the avatar shows
                    // no letter; "U" appears only when the name is null.
                    Text(
                        u.displayName?.take(1) ?: "U", color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back from name to email to an empty string; a non-null but empty name is shown
            // as-is rather than falling through to the email.
            Text(
                u.displayName ?: u.email ?: "",
                color = Color.White,
                fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            Text(
                u.role ?: "—", color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
        }
    }
}
