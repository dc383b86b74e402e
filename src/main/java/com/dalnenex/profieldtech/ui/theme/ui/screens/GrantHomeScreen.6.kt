package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun ShiftsList(
    ui: GrantHomeUiState,
    isProfileComplete: Boolean,
    onAccept: (Shift) -> Unit,
    onAcceptProfileIncomplete: () -> Unit,
    onClockIn: (Shift) -> Unit,
    onClockOut: (Shift) -> Unit,
    onUploadTimesheet: (Shift) -> Unit,
    fetchUser: (String) -> Unit,
    checkCanAccept: (Shift) -> Boolean
) {

    // The filtered list is recomputed only when one of these keys changes.
    val filteredShifts = remember(ui.shifts, ui.filter, ui.myAcceptanceByShiftId, ui.myOrgId) {
        when (ui.filter) {
            ShiftFilter.ALL -> ui.shifts
            ShiftFilter.MY_ORG -> ui.shifts.filter { it.orgId == ui.myOrgId }
            // Either source can mark a shift as accepted: the shift's acceptedBy list or a local
            // acceptance record.
            ShiftFilter.ACCEPTED -> ui.shifts.filter {
                (it.acceptedBy ?: emptyList()).contains(ui.uid ?: "") ||
                        ui.myAcceptanceByShiftId.containsKey(it.id)
            }

            ShiftFilter.CLOCKED_IN -> ui.shifts.filter {
                val accepted = (it.acceptedBy ?: emptyList()).contains(ui.uid ?: "") ||
                        ui.myAcceptanceByShiftId.containsKey(it.id)
                // A shift accepted only through acceptedBy, with no entry in
                // myAcceptanceByShiftId, has no clock to read, so it never counts as clocked in.
                if (!accepted) false
                else {
                    val a = ui.myAcceptanceByShiftId[it.id]
                    // Clock state is compared case-insensitively, and a missing acceptance, clock
                    // or state yields false rather than failing.
                    a?.clock?.state?.lowercase() == "running"
                }
            }

            ShiftFilter.COMPLETED -> ui.shifts.filter {
                val accepted = (it.acceptedBy ?: emptyList()).contains(ui.uid ?: "") ||
                        ui.myAcceptanceByShiftId.containsKey(it.id)
                if (!accepted) false
                else {
                    val a = ui.myAcceptanceByShiftId[it.id]
                    a?.clock?.state?.lowercase() == "stopped"
                }
            }


        }
    }
    LazyColumn(
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Show org warning if present
        item {
            // This item is always emitted and stays empty when there is no warning.
            ui.orgWarning?.let { w ->
                Text(
                    w,
                    color = Color(0xFFCBD5E1),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF121214), RoundedCornerShape(12.dp))
                        .border(1.dp, Color(0xFF2A2A2E), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                )
            }
        }


        // Keying by id keeps each card's state with its shift when the filter changes, so ids must
        // be unique in the list. A mismatch is flagged only when both org ids are non-empty and
        // they differ.
        items(filteredShifts, key = { it.id }) { s ->
            SwipeToAcceptCard(
                shift = s,
                myAcceptance = ui.myAcceptanceByShiftId[s.id],
                isProfileComplete = isProfileComplete,
                onAccept = onAccept,
                onAcceptProfileIncomplete = onAcceptProfileIncomplete,
                onClockIn = onClockIn,
                onClockOut = onClockOut,
                onUploadTimesheet = onUploadTimesheet,
                fetchUser = fetchUser,
                canAccept = checkCanAccept(s),
                orgIdMismatch = ui.myOrgId.isNotEmpty() && s.orgId.isNotEmpty() && s.orgId != ui.myOrgId
            )


        }


    }

}
