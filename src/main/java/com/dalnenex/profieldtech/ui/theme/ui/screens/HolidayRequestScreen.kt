/*
 * Shows the user's holiday balances, a month calendar coloured by their requests, a request form
 * and a paged list of their requests, all drawn from HolidayRequestVM's state. User actions go
 * straight to the view model: month and page buttons, refresh, and form edits. Dates are typed as
 * "yyyy-MM-dd" text, parsed here and passed on only when valid. monthCells rebuilds the calendar
 * cells on each recomposition from the shown month and the full request list.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun HolidayRequestScreen(
    vm: HolidayRequestVM = viewModel()
) {
    val ui by vm.ui.collectAsState()

    // The start field keeps what is typed; the end field is reset when the VM clears its date.
    var startText by remember { mutableStateOf(isoDate(ui.formStartDate)) }
    // Keyed on the view model's end date: when that date changes, the field text is rebuilt from
    // it, and a null date empties the field. A valid typed date sets that same date, so the text
    // is rebuilt unchanged.
    var endText by remember(ui.formEndDate) { mutableStateOf(ui.formEndDate?.let { isoDate(it) } ?: "") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PTTheme.bgMain)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Holiday Request", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (ui.loading) CircularProgressIndicator()
            // Refresh calls onAppear again, and the spinner beside the button follows ui.loading.
            IconButton(onClick = { vm.onAppear() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White)
            }
        }

        // Shown for as long as the view model keeps toastMessage set; this screen never clears it.
        ui.toastMessage?.let {
            Text(it, color = Color.White, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(PTTheme.primaryBlue).padding(10.dp))
        }

        // Balances
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Balances are doubles and go through days(), so a half day shows as 2.5 and whole
            // numbers drop the ".0".
            Balance("Entitlement", ui.entitlementDays, Modifier.weight(1f))
            Balance("Approved this year", ui.approvedDays, Modifier.weight(1f))
            Balance("Remaining", ui.remainingDays, Modifier.weight(1f))
        }

        // Calendar
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.goPrevMonth() }) { Text("‹ Prev") }
            // The month title uses the device locale, unlike the fixed-format date fields.
            Text(
                SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(ui.currentCal.time),
                color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { vm.goToday() }) { Text("Today") }
            TextButton(onClick = { vm.goNextMonth() }) { Text("Next ›") }
        }
        // Cells are cut into rows of seven, and only the last row can be short.
        monthCells(ui.currentCal, ui.allRequests).chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                week.forEach { cell -> DayCell(cell, Modifier.weight(1f)) }
                // Pads a short last row with empty weighted spacers, so its cells keep the same
                // width as those in full rows.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // Request form
        Text("New request", color = Color.White, fontWeight = FontWeight.SemiBold)
        // The view model keeps the last date that parsed, so a request is only sent while both parse.
        val startBad = parseIso(startText) == null
        // A blank end date is allowed because the end is optional; only non-blank text that fails
        // to parse marks the field bad.
        val endBad = endText.isNotBlank() && parseIso(endText) == null
        Field("Start date (yyyy-MM-dd)", startText, startBad) { startText = it; parseIso(it)?.let(vm::updateStartDate) }
        Field("End date (optional)", endText, endBad) {
            endText = it
            // Clearing the text clears the view model's end date. Non-blank text that does not
            // parse leaves the previous date there.
            if (it.isBlank()) vm.updateEndDate(null) else parseIso(it)?.let(vm::updateEndDate)
        }
        // Days, type and notes are passed raw on every keystroke; only the date fields are checked
        // on this screen.
        Field("Days (blank = from dates)", ui.formDaysInput, onChange = vm::updateDays)
        Field("Type", ui.formTypeInput, onChange = vm::updateType)
        Field("Notes", ui.formNotesInput, onChange = vm::updateNotes)
        // Disabled while loading, or while either date field holds text that fails to parse, since
        // the view model would still hold an older valid date.
        Button(onClick = { vm.submitRequest() }, enabled = !ui.loading && !startBad && !endBad, modifier = Modifier.fillMaxWidth()) {
            Text("Submit request")
        }

        // My requests, newest first, a page at a time
        Text("My requests", color = Color.White, fontWeight = FontWeight.SemiBold)
        // Checked against the full list, while the rows below come from the view model's current
        // page slice.
        if (ui.allRequests.isEmpty()) Text("No requests yet.", color = PTTheme.textMuted)
        vm.getPageSlice().forEach { r ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(PTTheme.card)
                    .padding(12.dp)
            ) {
                // days() drops the ".0" of a whole number, so a 3-day request reads "3 days".
                Text("${r.startDate} → ${r.endDate} · ${days(r.days)} days", color = Color.White)
                // The notes part is appended only when notes are non-empty.
                Text("${r.type} · ${r.status}${if (r.notes.isNotEmpty()) " · ${r.notes}" else ""}", color = PTTheme.textMuted, fontSize = 12.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.goPrevPage() }) { Text("Previous") }
            // The buttons around this label are always enabled; moving between pages and the total
            // page count are both left to the view model.
            Text("Page ${ui.currentPage} of ${vm.getTotalPages()}", color = Color.White, modifier = Modifier.weight(1f))
            TextButton(onClick = { vm.goNextPage() }) { Text("Next") }
        }
    }
}

@Composable
private fun Balance(label: String, value: Double, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(PTTheme.card).padding(10.dp)) {
        Text(label, color = PTTheme.textMuted, fontSize = 12.sp)
        Text("${days(value)} days", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DayCell(cell: CalCell, modifier: Modifier) {
    // Padding cells have no date and emit an empty Spacer with the same weight, so the week's
    // columns stay aligned.
    val date = cell.date ?: return Spacer(modifier)
    // Only the first covering request sets the colour. Approved and pending each have their own
    // colour, any other status shares one colour, and a day with no request keeps the plain row
    // colour.
    val status = cell.events.firstOrNull()?.status
    val bg = when (status) {
        null -> PTTheme.rowBg
        "approved" -> Color(0xFF16A34A)
        "pending" -> Color(0xFFD97706)
        else -> Color(0xFF6B7280)
    }
    // The day number is read back from the cell's Date through a default Calendar.
    val day = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH)
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .then(if (cell.isToday) Modifier.border(2.dp, Color.White, RoundedCornerShape(8.dp)) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // A dot marks a day covered by a request.
        Text(if (cell.events.isEmpty()) "$day" else "$day•", color = Color.White, fontSize = 12.sp)
    }
}

@Composable
private fun Field(label: String, value: String, isError: Boolean = false, onChange: (String) -> Unit) {
    // A single-line field with white text, used for every form input; isError only changes how the
    // field is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
        modifier = Modifier.fillMaxWidth()
    )
}

/** The month of cal, Monday first: blank cells before day 1, then each day with the requests covering it. */
private fun monthCells(cal: Calendar, requests: List<HolidayRequest>): List<CalCell> {
    // Works on a clone so the state's calendar is not moved, and starts from day 1 while keeping
    // the clone's time of day.
    val c = (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
    val today = isoDate(Date())
    // Blank cells before day 1 treat Monday as column 0. Calendar numbers Sunday 1 and Monday 2,
    // so a month starting on Wednesday (4) gets (4 - 2 + 7) % 7 = 2 blanks, and one starting on
    // Sunday gets 6.
    val cells = MutableList((c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7) { CalCell(null, false, emptyList()) }
    repeat(c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        val day = isoDate(c.time)
        // A request covers the day when the day's string lies between its start and end dates,
        // both ends included. The strings are compared as text, which for "yyyy-MM-dd" follows
        // date order.
        cells += CalCell(c.time, day == today, requests.filter { day >= it.startDate && day <= it.endDate })
        c.add(Calendar.DAY_OF_MONTH, 1)
    }
    return cells
}

private fun parseIso(s: String): Date? =
    if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(s)) {
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(s) }.getOrNull()
    } else null

/** 3.0 shows as "3", 2.5 as "2.5". */
private fun days(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
