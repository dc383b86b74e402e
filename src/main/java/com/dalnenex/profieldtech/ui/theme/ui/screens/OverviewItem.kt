/*
 * Groups a title, big text, subtitle and Compose tint colour for one overview entry.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.ui.graphics.Color

data class OverviewItem(
    val title: String,
    val bigText: String,
    val subtitle: String,
    val tint: Color
)
