/*
 * Holds one rota's date span and its optional organisation id and name.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

data class Rota(
    val id: String,
    val from: Date,
    val to: Date,
    val orgId: String?,
    val orgName: String?
)
