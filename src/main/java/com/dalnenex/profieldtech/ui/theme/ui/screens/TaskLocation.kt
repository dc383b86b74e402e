package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

/**
 * Every field defaults to null; nothing here requires lat and lng together.
 */
data class TaskLocation(
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Double? = null,
    val method: String? = null,
    val clientTs: Date? = null,
    val error: String? = null
)
