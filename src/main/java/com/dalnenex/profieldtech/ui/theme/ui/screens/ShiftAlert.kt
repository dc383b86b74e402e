/*
 * Carries a title and message, both required and non-null.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class ShiftAlert(
    val title: String,
    val message: String
)
