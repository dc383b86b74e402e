package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.UUID

/**
 * PayslipCard represents a folder of payslips (a date range)
 * Contains multiple PDF files
 */
data class PayslipCard(
    val id: String = UUID.randomUUID().toString(),
    val orgId: String,
    val orgName: String,
    val rangeFolder: String,
    val files: List<PayslipFile>
) {
    /**
     * Text before the first "_to_", or the whole name when the separator is absent.
     */
    val startDate: String get() = rangeFolder.split("_to_").firstOrNull() ?: ""
    val title: String
        get() {
            val parts = rangeFolder.split("_to_")
            return if (parts.size == 2) "${parts[0]} → ${parts[1]}"
            else rangeFolder
        }
}
