package com.dalnenex.profieldtech.ui.theme.ui.screens

/** Days of approved holiday already started, counted as authorised absence sessions. */
data class AnalyticsHolidayData(
    val authorisedAbsences: Int = 0
)
