/*
 * Describes one rota task, with every field defaulted so a task can be built without arguments.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

/**
 * Apart from id and the two lists, every field is nullable and defaults to null, so callers must
 * handle null for them.
 */
data class RotaTask(
    val id: String = "",
    val orgId: String? = null,
    val title: String? = null,

    val clientId: String? = null,

    val date: String? = null,

    val startTime: String? = null,
    val endTime: String? = null,

    val skills: List<String> = emptyList(),
    val assignedTo: List<String> = emptyList(),

    val assignedCount: Int? = null,
    val maxSlots: Int? = null,

    val completed: Boolean? = null,

    val clock: TaskClock? = null
)
