/*
 * Holds one note record with optional organisation, client and task links plus created and updated
 * stamps; every property has a default, so it can be built with no arguments.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

data class NoteTask(
    val id: String = "",
    val orgId: String? = null,
    val title: String? = null,
    val message: String? = null,
    val clientId: String? = null,
    val clientName: String? = null,
    val taskId: String? = null,
    val createdAt: Date? = null,
    val createdBy: String? = null,
    val updatedAt: Date? = null,
    val updatedBy: String? = null
)
