/*
 * Turns a loosely typed key-value map into a typed compliance record. Each field is read with a
 * safe cast, so a missing key or a value of the wrong type becomes null instead of throwing.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.Timestamp
import java.util.Date

internal data class PTComplianceDoc(
    val id: String,
    val docType: String? = null,
    val name: String? = null,
    val expiryDate: String? = null,
    val isExpired: Boolean? = null,
    val createdAt: Date? = null,
    val updatedAt: Date? = null
) {
    companion object {
        fun from(id: String, data: Map<String, Any?>): PTComplianceDoc {
            // Only Firebase Timestamp values convert; a Date or a number stored under these keys
            // gives null.
            fun tsToDate(v: Any?): Date? = (v as? Timestamp)?.toDate()

            return PTComplianceDoc(
                id = id,
                docType = data["docType"] as? String,
                name = data["name"] as? String,
                expiryDate = data["expiryDate"] as? String,
                isExpired = data["isExpired"] as? Boolean,
                createdAt = tsToDate(data["createdAt"]),
                updatedAt = tsToDate(data["updatedAt"])
            )
        }
    }
}
