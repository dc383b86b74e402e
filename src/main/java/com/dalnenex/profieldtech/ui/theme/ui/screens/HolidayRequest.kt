/*
 * Turns a raw holiday-request document map into a typed HolidayRequest, giving any missing or
 * wrongly typed field a default instead of failing.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.Timestamp
import java.util.Date
import java.util.Locale

/** Firestore model for a holiday request */
data class HolidayRequest(
    val id: String,
    val orgId: String,
    val uid: String,
    val startDate: String,
    val endDate: String,
    val days: Double,
    val status: String,     // stored lowercased, defaults to "pending"
    val type: String,
    val notes: String,
    val createdAt: Date?,
    val createdBy: String
) {
    companion object {
        fun fromDoc(id: String, data: Map<String, Any?>): HolidayRequest {
            val start = data["startDate"] as? String ?: ""
            // A missing end date falls back to the start date, so a request that stores only
            // startDate has equal start and end.
            val end = data["endDate"] as? String ?: start
            // A stored number of days is used whether it was saved as a whole or a fractional
            // number; only when it is absent or not a number is it computed by
            // daysBetweenInclusive.
            val daysVal = (data["days"] as? Number)?.toDouble() ?: daysBetweenInclusive(start, end)

            // Status is lowercased with Locale.ROOT, so "Approved" and "approved" both become
            // "approved" whatever the device locale.
            return HolidayRequest(
                id = id,
                orgId = data["orgId"] as? String ?: "",
                uid = data["uid"] as? String ?: "",
                startDate = start,
                endDate = end,
                days = daysVal,
                status = (data["status"] as? String ?: "pending").lowercase(Locale.ROOT),
                type = data["type"] as? String ?: "Holiday",
                notes = data["notes"] as? String ?: "",
                createdAt = (data["createdAt"] as? Timestamp)?.toDate(),
                createdBy = data["createdBy"] as? String ?: ""
            )
        }
    }
}
