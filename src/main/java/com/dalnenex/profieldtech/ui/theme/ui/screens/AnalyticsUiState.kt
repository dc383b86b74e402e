/*
 * Analytics screen state; the defaults give a screen that is not loading, has no error, shows a
 * generic summary line and holds a default AnalyticsSnapshot.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class AnalyticsUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val userDisplayText: String = "Your performance summary",
    val snapshot: AnalyticsSnapshot = AnalyticsSnapshot()
)
