/*
 * Holds one certificate row's display values, with dates kept as plain strings.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

internal data class PTComplianceCertRowModel(
    val id: String,
    val name: String,
    val issueDate: String,
    val expiryDate: String
)
