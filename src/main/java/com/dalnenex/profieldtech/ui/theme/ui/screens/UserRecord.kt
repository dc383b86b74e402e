package com.dalnenex.profieldtech.ui.theme.ui.screens

/**
 * A user's public details from users/{uid}, as shown in the accepted-staff rows.
 */
data class UserRecord(
    val uid: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val role: String? = null,
    val photoURL: String? = null,
    val bio: String? = null,
    val skills: List<String> = emptyList(),
    val essentialSkills: List<String> = emptyList(),
    val certifications: List<String> = emptyList()
)
