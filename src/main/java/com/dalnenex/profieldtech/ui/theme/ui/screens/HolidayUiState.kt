package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Calendar
import java.util.Date

/**
 * Holiday screen state: balances, every request of the user (paged), the calendar month shown and
 * the request form.
 */
data class HolidayUiState(
    val loading: Boolean = false,
    val myOrgId: String = "",
    val entitlementDays: Double = 28.0,
    val allRequests: List<HolidayRequest> = emptyList(),
    val currentPage: Int = 1,
    val pageSize: Int = 10,
    val approvedDays: Double = 0.0,
    val remainingDays: Double = 0.0,
    val currentCal: Calendar = Calendar.getInstance(),
    val formStartDate: Date = Date(),
    val formEndDate: Date? = null,
    val formDaysInput: String = "",
    val formTypeInput: String = "Holiday",
    val formNotesInput: String = "",
    val toastMessage: String? = null
)
