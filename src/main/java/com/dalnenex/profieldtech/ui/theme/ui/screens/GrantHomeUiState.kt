package com.dalnenex.profieldtech.ui.theme.ui.screens

/**
 * Everything the UI needs, in one immutable snapshot.
 */
data class GrantHomeUiState(
    // Who is viewing
    val uid: String? = null,
    val email: String? = null,
    val isAdmin: Boolean = false,
    val userRole: String = "",

    // Organisation context
    val myOrgId: String? = null,
    val myOrgName: String? = null,
    val myOrgIds: List<String> = emptyList(),

    // Data
    val shifts: List<Shift> = emptyList(),
    val orgWarning: String? = null,
    val pendingNewCount: Int = 0,

    // My acceptance state, keyed by shift id
    val myAcceptanceByShiftId: Map<String, Acceptance> = emptyMap(),

    // Cache of user records for display, keyed by user id
    val userCache: Map<String, UserRecord> = emptyMap(),

    // Messages to show
    val banner: ToastBanner? = null,
    val alert: ShiftAlert? = null,

    // Current shift filter
    val filter: ShiftFilter = ShiftFilter.ALL
)
