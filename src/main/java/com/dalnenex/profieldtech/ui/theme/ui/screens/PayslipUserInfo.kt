/*
 * Holds a user's profile fields and derives a display name and up to two uppercase initials from
 * them.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Locale

data class PayslipUserInfo(
    val firstName: String = "",
    val lastName: String = "",
    val displayName: String = "",
    val email: String = "",
    val orgId: String? = null,
    val orgIds: List<String> = emptyList(),
    val rolePref: String = ""
) {
    val fullDisplayName: String
        get() {
            val combined = listOf(firstName, lastName).joinToString(" ").trim()
            // If both name parts are blank, the joined string trims to empty, so displayName is
            // used, then email when that is empty too.
            return if (combined.isNotEmpty()) combined else displayName.ifEmpty { email }
        }

    val initials: String
        get() {
            val name = fullDisplayName.trim()
            val parts = name.split("\\s+".toRegex())
                .filter { it.isNotBlank() }
                .take(2)
            // E.g. "ann lee" gives "AL"; a name with no words gives "U".
            return parts.joinToString("") { it.take(1) }
                .uppercase(Locale.ROOT)
                .ifBlank { "U" }
        }
}
