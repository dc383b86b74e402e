/*
 * Immutable snapshot of a rota screen: user role and organisation, the displayed month, shifts
 * grouped by a string date key, toast flags and the selected shift.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

/**
 * Every field has a default, so RotaUiState() is a valid empty state, with monthStart set to the
 * moment of construction.
 */
data class RotaUiState(

    val uid: String? = null,
    val currentUserRole: String = "—",
    val currentOrg: String = "—",
    val isAdmin: Boolean = false,
    val errorMessage: String? = null,

    val monthStart: Date = Date(),

    val shiftsByDate: Map<String, List<RotaShift>> = emptyMap(),

    // Toast
    val toastText: String = "",
    val showToast: Boolean = false,

    val selectedShift: RotaShift? = null,

    val myOrgId: String? = null,
    val myOrgName: String? = null,
    val myOrgIds: List<String> = emptyList(),
    val myOrgSet: Set<String> = emptySet()
)
