package com.dalnenex.profieldtech.ui.theme.ui.screens

/** The user's primary org and every org they belong to, primary first. */
data class AnalyticsOrgInfo(
    val primaryOrgId: String?,
    val orgIds: List<String>
)
