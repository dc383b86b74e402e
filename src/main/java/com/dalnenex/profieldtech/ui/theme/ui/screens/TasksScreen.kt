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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale

private val Dim = Color.White.copy(alpha = 0.7f)
private val ErrorRed = Color(0xFFEF4444)

@Composable
fun TasksScreen(vm: MyTasksViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // filteredTasks reads the view model's state, which the collected ui above keeps current.
    val tasks = ui.let { vm.filteredTasks() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111111))
    ) {
        val task = ui.selectedTask
        if (task == null) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text("My Tasks", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text("${ui.roleText} • ${ui.orgText}", color = Dim)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TasksTab.entries.forEach { tab ->
                        TextButton(onClick = { vm.setTab(tab) }) {
                            Text(
                                if (tab == TasksTab.DAY) "Day" else "Upcoming",
                                color = if (ui.currentTab == tab) Color.White else Dim
                            )
                        }
                    }
                    TextButton(onClick = vm::toggleSearch) { Text("Search") }
                    TextButton(onClick = vm::listenTasks) { Text("Refresh") }
                }
                // Upcoming always runs from today, so the day controls belong to the Day tab.
                if (ui.currentTab == TasksTab.DAY) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = vm::prevDay) { Text("‹ Prev") }
                        Text(
                            SimpleDateFormat("EEE d MMM yyyy", Locale.UK).format(ui.currentDate),
                            color = Color.White
                        )
                        TextButton(onClick = vm::nextDay) { Text("Next ›") }
                        TextButton(onClick = vm::today) { Text("Today") }
                    }
                }
                if (ui.showSearch) {
                    OutlinedTextField(
                        value = ui.searchText,
                        onValueChange = vm::setSearchText,
                        label = { Text("Search tasks") },
                        colors = PTTheme.fieldColors(),
                        modifier = Modifier.fillMaxWidth().testTag("tasks_search")
                    )
                }
                ui.errorMessage?.let { Text(it, color = ErrorRed) }
                if (tasks.isEmpty() && ui.errorMessage == null) Text("No tasks", color = Dim)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(tasks, key = { it.id }) { t ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { vm.openTask(t) }
                                .padding(vertical = 10.dp)
                        ) {
                            Text(t.title ?: "Task", color = Color.White)
                            Text(vm.clientName(t.clientId), color = Dim)
                            Text("${t.date ?: ""} ${t.startTime ?: "--:--"}–${t.endTime ?: "--:--"}", color = Dim)
                        }
                    }
                }
            }
        } else {
            TaskSheet(
                task = task,
                ui = ui,
                vm = vm,
                // LocationHelper gives null without location permission, which records "no location".
                onClock = { start ->
                    val loc = LocationHelper.getCurrentLocation(context)
                    if (start) vm.startClock(true, loc) else vm.stopClock(true, loc)
                }
            )
        }
    }
}

@Composable
private fun TaskSheet(task: RotaTask, ui: TasksUiState, vm: MyTasksViewModel, onClock: (Boolean) -> Unit) {
    var newNote by remember(task.id) { mutableStateOf("") }
    var editingId by remember(task.id) { mutableStateOf<String?>(null) }
    var editText by remember(task.id) { mutableStateOf("") }
    val clock = task.clock
    val running = clock?.state == "running"

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        TextButton(onClick = vm::closeTask) { Text("Close") }
        Text(task.title ?: "Task", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text(vm.clientName(task.clientId), color = Dim)
        Text("${task.date ?: ""} ${task.startTime ?: "--:--"}–${task.endTime ?: "--:--"}", color = Dim)

        val secs = ui.liveDuration ?: clock?.durationSec ?: 0
        Text(
            "Clock: ${clock?.state ?: "not started"} • %02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60),
            color = Color.White
        )
        clock?.locationIn?.let { Text("In: ${it.describe()}", color = Dim) }
        clock?.locationOut?.let { Text("Out: ${it.describe()}", color = Dim) }
        TextButton(onClick = { onClock(!running) }) { Text(if (running) "Stop clock" else "Start clock") }
        ui.clockError?.let { Text(it, color = ErrorRed) }

        Text("Notes", color = Color.White, style = MaterialTheme.typography.titleMedium)
        ui.notesError?.let { Text(it, color = ErrorRed) }
        ui.notes.forEach { n ->
            if (editingId == n.id) {
                OutlinedTextField(
                    value = editText,
                    onValueChange = { editText = it },
                    colors = PTTheme.fieldColors(),
                    modifier = Modifier.fillMaxWidth().testTag("note_edit")
                )
                TextButton(onClick = { vm.editNote(n.id, editText); editingId = null }) { Text("Save") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.message ?: "", color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = { editingId = n.id; editText = n.message ?: "" }) { Text("Edit") }
                }
            }
        }
        OutlinedTextField(
            value = newNote,
            onValueChange = { newNote = it },
            label = { Text("New note") },
            colors = PTTheme.fieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("note_new")
        )
        // Notes carry the task's title, which is what the title-matched notes query looks for.
        TextButton(onClick = { vm.saveNote(task.title ?: "Task", newNote); newNote = "" }, enabled = newNote.isNotBlank(),
            colors = ButtonDefaults.textButtonColors(disabledContentColor = Dim)) {
            Text("Add note")
        }
    }
}

private fun TaskLocation.describe(): String = error ?: "$lat, $lng"
