/*
 * Support user profile, with defaults for every field, whose computed properties build display
 * initials and a name-plus-contact line.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class SupportUserProfile(
    val role: String = "User",
    val name: String = "User",
    val email: String = "",
    val uid: String = "",
    val isAdmin: Boolean = false
) {
    val initials: String
        get() {
            val base = name.trim().ifEmpty { return "U" }
            // Example: "ann lee smith" splits on whitespace and yields "AL"; a blank name returns
            // "U" before this step.
            val parts = base.split(Regex("\\s+")).take(2)
            val letters = parts.mapNotNull { it.firstOrNull() }
                .joinToString("") { it.uppercase() }
            return letters.ifEmpty { "U" }
        }

    val meLine: String
        get() = name + " • " + if (email.isEmpty()) uid else email
}
