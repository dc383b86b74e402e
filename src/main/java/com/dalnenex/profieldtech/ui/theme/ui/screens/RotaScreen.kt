package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale

private val RotaDim = Color.White.copy(alpha = 0.7f)

@Composable
fun RotaScreen(vm: RotaViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // Both read the view model's state, which the collected ui above keeps current.
    val title = ui.let { vm.getMonthTitle() }
    val days = ui.let { vm.getActiveShiftDays() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111111))
    ) {
        val shift = ui.selectedShift
        if (shift == null) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = vm::goPrevMonth) { Text("‹ Prev") }
                    Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = vm::goNextMonth) { Text("Next ›") }
                }
                Text("${ui.currentUserRole} • ${ui.currentOrg}", color = RotaDim)
                ui.errorMessage?.let { Text(it, color = Color(0xFFEF4444)) }
                if (days.isEmpty() && ui.errorMessage == null) Text("No shifts this month", color = RotaDim)
                LazyColumn(Modifier.fillMaxSize()) {
                    days.forEach { (dayId, date, shifts) ->
                        item(key = dayId) {
                            Text(
                                SimpleDateFormat("EEE d MMM", Locale.UK).format(date),
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(top = 12.dp)
                            )
                        }
                        items(shifts, key = { "$dayId|${it.id}" }) { s ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.openShift(s) }
                                    .padding(vertical = 8.dp)
                            ) {
                                Text("${s.title} • ${s.startTime}–${s.endTime}", color = Color.White)
                                Text(s.careHomeName, color = RotaDim)
                                vm.getOtherOrgTag(s)?.let { Text(it, color = Color(0xFFF59E0B)) }
                            }
                        }
                    }
                }
            }
        } else {
            val acc = shift.myAcceptance
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                TextButton(onClick = vm::closeShift) { Text("Close") }
                Text(shift.title, color = Color.White, style = MaterialTheme.typography.titleLarge)
                vm.getOtherOrgTag(shift)?.let { Text(it, color = Color(0xFFF59E0B)) }
                Text("${shift.date} • ${shift.startTime}–${shift.endTime} • break ${shift.breakMinutes} min", color = RotaDim)
                Text(shift.careHomeName, color = Color.White)
                Text(shift.careHomeAddress, color = RotaDim)
                Text("£%.2f/h • ${shift.acceptedBy.size}/${shift.maxSlots} slots".format(shift.hourlyPay), color = RotaDim)
                if (shift.skills.isNotEmpty()) Text(shift.skills.joinToString(), color = RotaDim)
                Text(
                    "Status: ${acc?.status ?: "not accepted"}" +
                        (if (acc?.status == "accepted" && acc.decisionBy == null) " (waiting manager approval)" else ""),
                    color = Color.White
                )
                acc?.clock?.let { c ->
                    Text("Clock: ${c.state}", color = Color.White)
                    c.locationIn?.let { Text("In: ${it.latitude}, ${it.longitude}", color = RotaDim) }
                    c.locationOut?.let { Text("Out: ${it.latitude}, ${it.longitude}", color = RotaDim) }
                }
                Row {
                    if (acc?.status == "accepted") {
                        TextButton(onClick = vm::unacceptCurrent) { Text("Cancel") }
                    } else {
                        TextButton(onClick = vm::acceptCurrent) { Text("Accept") }
                    }
                    TextButton(onClick = { vm.clockIn(LocationHelper.getCurrentLocation(context)) }) { Text("Clock in") }
                    TextButton(onClick = { vm.clockOut(LocationHelper.getCurrentLocation(context)) }) { Text("Clock out") }
                }
            }
        }

        if (ui.showToast) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF3AA55D),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(16.dp)
            ) {
                Text(ui.toastText, color = Color.White, modifier = Modifier.padding(12.dp))
            }
        }
    }
}
