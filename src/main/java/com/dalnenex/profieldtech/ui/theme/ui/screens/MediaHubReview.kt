/*
 * Holds one review as an immutable record; id defaults to an empty string and every other field
 * may be null.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

data class MediaHubReview(
    val id: String = "",
    val stars: Int? = null,
    val comment: String? = null,
    val createdByName: String? = null,
    val createdByEmail: String? = null,
    val createdAt: Date? = null,
    val source: String? = null
)
