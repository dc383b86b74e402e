package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object PTComplianceUI {
    /**
     * The width is fixed in dp. The gradient radius below is in pixels, so its spread varies with
     * screen density.
     */
    fun containerWidthDp(): Dp = 760.dp

    // The centre is the top middle of the area drawn, so the brush builds its shader per size.
    fun bgBrush(): Brush = object : ShaderBrush() {
        override fun createShader(size: Size) = RadialGradientShader(
            colors = listOf(
                Color(0xFF1F2A38),
                Color(0xFF030515),
                Color(0xFF030515)
            ),
            center = Offset(size.width / 2f, 0f),
            radius = 1400f
        )
    }
}
