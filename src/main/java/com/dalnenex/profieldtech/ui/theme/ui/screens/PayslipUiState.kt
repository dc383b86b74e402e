/*
 * Immutable snapshot of the payslip screen's state; filteredCards is recomputed from allCards,
 * searchText and selectedOrgFilter on every access, and pdfCount counts files over that filtered
 * result.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser

/**
 * PayslipUiState holds the current state of the Payslip Screen
 */
data class PayslipUiState(
    val user: FirebaseUser? = null,
    val userInfo: PayslipUserInfo = PayslipUserInfo(),
    val allCards: List<PayslipCard> = emptyList(),
    val status: String = "Idle",
    val statusMessage: String = "Please wait...",
    val isLoading: Boolean = false,
    val searchText: String = "",
    val selectedOrgFilter: String = "all",
    val availableOrgs: List<Pair<String, String>> = emptyList(),
    val primaryOrgId: String? = null
) {
    // Filtered cards based on search and org selection
    val filteredCards: List<PayslipCard>
        get() {
            // Trimming means a whitespace-only search counts as empty, so every card from the
            // selected org passes.
            val q = searchText.lowercase().trim()
            // Results sort by startDate as plain strings in descending order; a folder without
            // "_to_" sorts by its whole name.
            return allCards
                .filter { card ->
                    val matchesOrg = selectedOrgFilter == "all" || card.orgId == selectedOrgFilter
                    // The value "all" turns off org filtering; any other value must equal the
                    // card's orgId exactly.
                    if (!matchesOrg) return@filter false
                    if (q.isNotEmpty()) {
                        val rg = card.rangeFolder.lowercase().contains(q)
                        val fileMatch = card.files.any { f -> f.name.lowercase().contains(q) }
                        // A card matches if its folder or any file name contains the query, so
                        // "slip" keeps a card holding "Slip3.pdf".
                        rg || fileMatch
                    } else true
                }
                .sortedByDescending { it.startDate }
        }
    
    // PDF count
    val pdfCount: Int
        get() = filteredCards.sumOf { it.files.size }
}
