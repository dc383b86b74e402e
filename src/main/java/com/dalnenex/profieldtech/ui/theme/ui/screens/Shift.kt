/*
 * Holds one shift record as plain data. Only id is required; every other field is nullable and
 * defaults to null, so a record still builds when any field is absent.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

/**
 * Nothing here keeps date and dateTs in step or limits the counts to maxSlots, so readers must
 * handle each field being null.
 */
data class Shift(
    val id: String,
    val careHomeName: String? = null,
    val careHomeAddress: String? = null,

    val date: String? = null,
    val dateTs: com.google.firebase.Timestamp? = null,

    val startTime: String? = null,
    val endTime: String? = null,
    val breakMinutes: Int? = null,
    val hourlyPay: Double? = null,

    val maxSlots: Int? = null,
    val acceptedCount: Int? = null,
    val approvedCount: Int? = null,
    val acceptedBy: List<String>? = null,

    val status: String? = null,

    val createdAt: com.google.firebase.Timestamp? = null,
    val createdBy: Map<String, Any>? = null,

    val skills: List<String>? = null,
    val audience: Audience? = null,

    val orgId: String? = null,
    val orgName: String? = null,
    val extraNote: String? = null
)
