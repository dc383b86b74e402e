/*
 * Screen state for a profile view: it starts in the loading state, and reviews carry their own
 * loading flag and error, apart from the profile's.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class ProfileUiState(
    val profile: MediaHubProfile = MediaHubProfile.empty,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val uploadedDocTypes: Set<String> = emptySet(),
    val reviews: List<MediaHubReview> = emptyList(),
    val reviewsError: String? = null,
    val isReviewsLoading: Boolean = false
)
