/*
 * Nullable location fix, plus a mapper that turns it into a keyed map and converts the client Date
 * to a Firebase Timestamp.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.Timestamp
import java.util.Date

data class TaskLocation(
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Double? = null,
    val method: String? = null,
    val clientTs: Date? = null,
    val error: String? = null
)

internal fun TaskLocation.toMap(): Map<String, Any?> = mapOf(
    "lat" to lat,
    "lng" to lng,
    "accuracy" to accuracy,
    "method" to method,
    "clientTs" to clientTs?.let { Timestamp(it) },
    "error" to error
)
