package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ToastBannerView(banner: ToastBanner, onDismiss: () -> Unit) {
    // Modifier order matters here. The first padding(16.dp) sits outside the background, so it
    // acts as a margin. The last padding(12.dp) sits inside the border, so content is inset 12dp
    // from the rounded edge. Alignment.Top keeps the close button level with the title when the
    // message wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .background(Color(0xFF1F2937), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives this column all the width left after the 20dp button, so long text
        // wraps instead of pushing the button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = banner.title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(text = banner.message, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }
        // The banner does not hide itself; removing it is left to whatever handles onDismiss.
        IconButton(onClick = onDismiss, modifier = Modifier.size(20.dp)) {
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}

@Composable
fun Chip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color(0xFF242426), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF343437), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFFE9E9EA),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun AudChip(text: String) {
    // Same shape and padding as Chip, with a darker fill and bold text.
    Text(
        text = text,
        modifier = Modifier
            .background(Color(0xFF121214), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF2B2B2F), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFFE7E7EA),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
