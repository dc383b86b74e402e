package com.dalnenex.profieldtech.ui.theme.ui.screens

/** Required registration documents uploaded, out of total required. */
data class AnalyticsDocData(
    val uploaded: Int = 0,
    val total: Int = 0
)
