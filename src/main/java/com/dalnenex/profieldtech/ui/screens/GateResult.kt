/*
 * Pairs an allow-or-deny decision with the message to show for it.
 */
package com.dalnenex.profieldtech.ui.screens

internal data class GateResult(
    val allowed: Boolean,
    val message: String,
)
