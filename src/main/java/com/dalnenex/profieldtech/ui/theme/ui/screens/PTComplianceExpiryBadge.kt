/*
 * Defines the expiry states a compliance item can show and, for each one, the label and three
 * colours used to draw its badge. Every property is an exhaustive when over all five values, so
 * adding a state fails to compile until each property handles it.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.ui.graphics.Color

internal enum class PTComplianceExpiryBadge {
    NONE,
    INVALID,
    EXPIRED,
    EXPIRING_SOON,
    ACTIVE;

    val title: String
        get() = when (this) {
            NONE -> "No expiry set"
            INVALID -> "Invalid date"
            EXPIRED -> "Expired"
            EXPIRING_SOON -> "Expiring soon"
            ACTIVE -> "Active"
        }

    /**
     * Each state uses one base hue at three strengths: tint is strongest (0.9 to 0.95 alpha),
     * border is 0.55 and background 0.14. NONE instead uses white at lower levels: 0.75, 0.22 and
     * 0.08.
     */
    val tint: Color
        get() = when (this) {
            NONE -> Color.White.copy(alpha = 0.75f)
            INVALID -> Color(0xFFFFA726).copy(alpha = 0.9f)
            EXPIRED -> Color.Red.copy(alpha = 0.9f)
            EXPIRING_SOON -> Color(0xFFFFEB3B).copy(alpha = 0.95f)
            ACTIVE -> Color(0xFF22C55E).copy(alpha = 0.9f)
        }

    val background: Color
        get() = when (this) {
            NONE -> Color.White.copy(alpha = 0.08f)
            INVALID -> Color(0xFFFFA726).copy(alpha = 0.14f)
            EXPIRED -> Color.Red.copy(alpha = 0.14f)
            EXPIRING_SOON -> Color(0xFFFFEB3B).copy(alpha = 0.14f)
            ACTIVE -> Color(0xFF22C55E).copy(alpha = 0.14f)
        }

    val border: Color
        get() = when (this) {
            NONE -> Color.White.copy(alpha = 0.22f)
            INVALID -> Color(0xFFFFA726).copy(alpha = 0.55f)
            EXPIRED -> Color.Red.copy(alpha = 0.55f)
            EXPIRING_SOON -> Color(0xFFFFEB3B).copy(alpha = 0.55f)
            ACTIVE -> Color(0xFF22C55E).copy(alpha = 0.55f)
        }
}
