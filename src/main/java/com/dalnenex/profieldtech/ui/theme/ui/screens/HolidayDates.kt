package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/** "yyyy-MM-dd" in the device's time zone, the form holiday requests store their dates in. */
fun isoDate(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)

/**
 * Days from start to end with both ends counted: "2025-03-03" to "2025-03-05" gives 3.0. A date
 * that is not "yyyy-MM-dd" gives 0.0.
 */
fun daysBetweenInclusive(start: String, end: String): Double = try {
    (ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1).toDouble()
} catch (_: Exception) {
    0.0
}
