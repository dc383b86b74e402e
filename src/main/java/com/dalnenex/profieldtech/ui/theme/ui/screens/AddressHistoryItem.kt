/*
 * Holds one address history entry: optional address parts, start and end date strings, an
 * isCurrent flag, and a random UUID string id by default.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.UUID

data class AddressHistoryItem(
    val id: String = UUID.randomUUID().toString(),
    val line1: String? = null,
    val line2: String? = null,
    val city: String? = null,
    val region: String? = null,
    val country: String? = null,
    val postcode: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val isCurrent: Boolean = false
)
