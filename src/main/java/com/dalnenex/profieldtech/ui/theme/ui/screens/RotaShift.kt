/*
 * Holds one shift within a rota, with its times, pay, required skills and who accepted it.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

/**
 * Both myAcceptance and dateObj default to null, so a shift can be built without them; date stays
 * a string, with dateObj an optional Date kept alongside it.
 */
data class RotaShift(
    val id: String,
    val rotaId: String,
    val date: String,
    val title: String,
    val startTime: String,
    val endTime: String,
    val breakMinutes: Int,
    val careHomeName: String,
    val careHomeAddress: String,
    val hourlyPay: Double,
    val skills: List<String>,
    val acceptedBy: List<String>,
    val maxSlots: Int,
    val myAcceptance: ShiftAcceptance? = null,
    val dateObj: Date? = null
)
