/*
 * Describes who a item is shown to: mode defaults to "public", with empty role and user-id lists.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class Audience(
    val mode: String = "public",
    val roles: List<String> = emptyList(),
    val userIds: List<String> = emptyList()
)
