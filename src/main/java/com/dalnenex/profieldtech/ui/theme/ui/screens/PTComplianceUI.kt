package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object PTComplianceUI {
    /**
     * The width is fixed in dp. The gradient radius below is in pixels, so its spread varies with
     * screen density.
     */
    fun containerWidthDp(): Dp = 760.dp

    fun bgBrush(): Brush = Brush.radialGradient(
        colors = listOf(
            Color(0xFF1F2A38),
            Color(0xFF030515),
            Color(0xFF030515)
        ),
        center = Offset(0.5f, 0f),
        radius = 1400f
    )
}
