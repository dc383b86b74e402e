package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.UUID

/**
 * PayslipFile represents a single PDF file in the payslip collection
 */
data class PayslipFile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val fullPath: String
)
