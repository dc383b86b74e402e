/*
 * One calendar grid cell; date may be null, and events holds the HolidayRequest entries for it.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

data class CalCell(
    val date: Date?,
    val isToday: Boolean,
    val events: List<HolidayRequest>
)
