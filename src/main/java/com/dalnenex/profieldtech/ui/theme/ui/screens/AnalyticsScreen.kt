/*
 * Renders the analytics dashboard from AnalyticsViewModel's state flow. The header shows the
 * display text, a spinner and a refresh button. Below it come one card per overview figure, four
 * progress bars and a row of weekly bars. Every number comes from ui.snapshot, so after a failed
 * refresh the last snapshot stays on screen under the error text. The screen only reads state and
 * calls refresh; the first load starts in the view model's init.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun AnalyticsScreen(
    vm: AnalyticsViewModel = viewModel()
) {
    // collectAsState recomposes the whole screen whenever the view model publishes a new
    // AnalyticsUiState.
    val ui by vm.ui.collectAsState()
    val s = ui.snapshot

    // Each card shows a "done/total" figure built as plain text, so a source with zero totals
    // shows "0/0" rather than a percentage. The percentages appear in the progress bars further
    // down.
    val items = listOf(
        OverviewItem("Documents", "${s.requiredDocsUploaded}/${s.requiredDocsTotal}", "required documents uploaded", Color(0xFF22C55E)),
        OverviewItem("Direct shifts", "${s.directCompletedShifts}/${s.directApprovedShifts}", "completed of approved", PTTheme.primaryBlue),
        OverviewItem("Rota shifts", "${s.rotaCompletedShifts}/${s.rotaApprovedShifts}", "completed of approved", Color(0xFF7C3AED)),
        OverviewItem(
            "Attendance", "${s.attendancePercent}%",
            "${s.completedShiftSessions} completed · ${s.authorisedAbsenceSessions} authorised · ${s.absenceShiftSessions} absent",
            Color(0xFF14B8A6)
        ),
        OverviewItem("Pending / unknown", "${s.pendingUnknownShiftSessions}", "sessions awaiting a decision", Color(0xFFF59E0B)),
        OverviewItem("Late clock-ins", "${s.lateClockCount}", "clocked in after the shift start", Color(0xFFEF4444)),
        OverviewItem(
            "Tasks", "${s.completedTasks}/${s.totalTasks}",
            "${s.pendingTasks} pending · ${s.extendedItems} extended", Color(0xFF38BDF8)
        ),
        OverviewItem(
            "Due", "${s.itemsDueToday} today",
            "${s.itemsDueTomorrow} tomorrow · ${s.itemsDueIn7Days} in 7 days", Color(0xFFA78BFA)
        )
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PTTheme.bgMain)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Analytics", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(ui.userDisplayText, color = PTTheme.textMuted)
            }
            // The spinner is shown exactly while isLoading is set, and for that same span the
            // refresh button below is disabled, so the button cannot start a second load on top of
            // a running one.
            if (ui.isLoading) CircularProgressIndicator()
            IconButton(onClick = { vm.refresh() }, enabled = !ui.isLoading) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White)
            }
        }

        // Shown only while errorMessage is non-null; refresh clears it when a load starts and sets
        // it again if that load fails or no user is signed in.
        ui.errorMessage?.let { Text(it, color = Color(0xFFEF4444)) }

        items.forEach { item ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(PTTheme.card)
                    .padding(14.dp)
            ) {
                Text(item.title, color = PTTheme.textMuted, fontSize = 13.sp)
                // The big figure takes the card's own tint, while the title and subtitle stay in
                // the muted text colour.
                Text(item.bigText, color = item.tint, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(item.subtitle, color = PTTheme.textMuted, fontSize = 12.sp)
            }
        }

        // Each bar pairs a percentage label with a 0..1 ratio from the snapshot. Attendance has no
        // ratio field, so its percent is divided by 100, giving 0.85 for 85%.
        Progress("Documents", s.documentProgressPercent, s.documentProgressRatio)
        Progress("Shift completion", s.shiftCompletionPercent, s.shiftCompletionRatio)
        Progress("Attendance", s.attendancePercent, s.attendancePercent / 100f)
        Progress("Task completion", s.taskCompletionPercent, s.taskCompletionRatio)

        Text("Weekly activity", color = Color.White, fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.fillMaxWidth().height(90.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Each value is used as a fraction of the 90 dp row height, so 0.5 draws a 45 dp bar.
            // The bars share the width equally and sit on the bottom edge.
            s.weeklyBars.forEach { v ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(v)
                        .clip(RoundedCornerShape(6.dp))
                        .background(PTTheme.primaryBlue)
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Draws one labelled bar; the ratio is passed as a lambda, which is how this
 * LinearProgressIndicator overload takes its progress.
 */
@Composable
private fun Progress(label: String, percent: Int, ratio: Float) {
    Column {
        Text("$label $percent%", color = Color.White, fontSize = 14.sp)
        LinearProgressIndicator(progress = { ratio }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
    }
}
