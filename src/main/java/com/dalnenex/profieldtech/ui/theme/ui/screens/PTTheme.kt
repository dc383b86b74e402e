/*
 * Holds the fixed colour palette for the dark screens as shared constants, plus the text-field
 * colours built from them.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PTTheme {
    val bgMain = Color(0xFF0B0B0E)
    val bgSecondary = Color(0xFF131318)

    /**
     * The card and row fills are translucent, so whatever lies beneath them partly shows through.
     */
    val card = Color(0xFF1B1B1D).copy(alpha = 0.92f)
    val cardStroke = Color.White.copy(alpha = 0.08f)

    val primaryBlue = Color(0xFF1E88E5)
    /**
     * fieldColors reuses textMuted for unfocused labels and for all placeholders.
     */
    val textMuted = Color.White.copy(alpha = 0.60f)

    val rowBg = Color(0xFF121214).copy(alpha = 0.70f)

    /** Outlined fields on the dark screens: light text, labels and placeholders, focused or not. */
    @Composable
    fun fieldColors() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedLabelColor = Color.White, unfocusedLabelColor = textMuted,
        focusedPlaceholderColor = textMuted, unfocusedPlaceholderColor = textMuted
    )
}
