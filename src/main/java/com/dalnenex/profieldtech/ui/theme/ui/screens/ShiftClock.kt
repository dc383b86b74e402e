/*
 * Records a clock state, which starts as "locked", with start and stop times and Firestore
 * GeoPoint locations that stay null until set.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.firestore.GeoPoint
import java.util.Date

data class ShiftClock(
    val state: String = "locked",
    val startedAt: Date? = null,
    val stoppedAt: Date? = null,
    val locationIn: GeoPoint? = null,
    val locationOut: GeoPoint? = null
)
