package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

/**
 * Immutable UI state for the Tasks screen.
 */
data class TasksUiState(
    // ---- session ----
    val uid: String? = null,

    // ---- filter ----
    val currentTab: TasksTab = TasksTab.DAY,
    val currentDate: Date = startOfDay(Date()),
    val searchText: String = "",
    val showSearch: Boolean = false,

    // ---- role bar ----
    val roleText: String = "—",
    val orgText: String = "—",
    val myOrgId: String? = null,
    val myOrgIds: List<String> = emptyList(),
    val myOrgSet: Set<String> = emptySet(),

    // ---- list data ----
    val tasks: List<RotaTask> = emptyList(),
    val clients: Map<String, ClientDoc> = emptyMap(),
    val errorMessage: String? = null,

    // ---- sheet ----
    val selectedTask: RotaTask? = null,
    val liveDuration: Int? = null,
    val notes: List<NoteTask> = emptyList(),
    val notesError: String? = null,

    // ---- clock ----
    val clockError: String? = null,

    // ---- toast ----
    val toastText: String = "",
    val showToast: Boolean = false
)
