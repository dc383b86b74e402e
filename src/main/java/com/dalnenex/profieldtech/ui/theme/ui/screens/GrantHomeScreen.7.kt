package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the top-level functions of the grant home screen. It holds the
// compact timer panel, which draws the clock controls.
//
// Members used here, declared in other parts of the file:
// fun SmallActionButton(text: String, enabled: Boolean, bg: Color, fg: Color, onClick: () -> Unit)
// fun Chip(text: String)
// fun calcElapsed(acc: Acceptance?): String

// ── Compact timer panel ───────────────────────────────────────────────────────

@Composable
private fun CompactTimerPanel(
    acc: Acceptance?,
    onClockIn:  () -> Unit,
    onClockOut: () -> Unit,
    onUpload:   () -> Unit
) {
    // Lowercased so any casing of the state matches. A null acc, clock or state leaves cState
    // null, disabling all actions.
    val cState    = acc?.clock?.state?.lowercase()
    // Every action needs an approved status, matched case-insensitively. Since cState can equal
    // only one of armed, running or stopped, at most one of the three flags is true.
    val canIn     = acc?.status?.lowercase() == "approved" && cState == "armed"
    val canOut    = acc?.status?.lowercase() == "approved" && cState == "running"
    val canUpload = acc?.status?.lowercase() == "approved" && cState == "stopped"

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Shift Timer",
            color      = Color(0xFFD5D7DE),
            fontSize   = 12.8.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // This shows the state as received, not lowercased, and shows "locked" when acc, clock
            // or state is null.
            Chip("Clock: ${acc?.clock?.state ?: "locked"}")
            Chip("Elapsed: ${calcElapsed(acc)}")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            SmallActionButton(
                text    = "Clock In",
                enabled = canIn,
                bg      = Color(0xFF22C55E),
                fg      = Color(0xFF0B1A13),
                onClick = onClockIn
            )
            SmallActionButton(
                text    = "Clock Out",
                enabled = canOut,
                bg      = Color(0xFFF59E0B),
                fg      = Color(0xFF1B1305),
                onClick = onClockOut
            )
            // Upload is added only when the clock is stopped, so the row holds two buttons
            // otherwise, while Clock In and Clock Out always show and only toggle enabled.
            if (canUpload) SmallActionButton(
                text    = "Upload",
                enabled = true,
                bg      = Color(0xFF8B5CF6),
                fg      = Color(0xFF0F0A1F),
                onClick = onUpload
            )
        }
    }
}
