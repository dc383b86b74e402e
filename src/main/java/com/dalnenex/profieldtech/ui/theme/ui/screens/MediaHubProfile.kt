/*
 * Holds profile data in an immutable class whose fields all default to null or empty lists, and
 * derives a display name from the two name fields.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class MediaHubProfile(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val country: String? = null,
    val address: String? = null,
    val dateOfBirth: String? = null,
    val rolePref: String? = null,
    val bio: String? = null,
    val profilePicURL: String? = null,
    val coverPicURL: String? = null,
    val essentialSkills: List<String> = emptyList(),
    val certifications: List<String> = emptyList(),
    val rightToWorkProofs: List<ProofFile> = emptyList(),
    val rightToStayProofs: List<ProofFile> = emptyList(),
    val addresses: List<AddressHistoryItem> = emptyList()
) {
    /**
     * Null parts become empty and trim drops the joining space, so a firstName of "Ann" alone
     * yields "Ann"; with neither name it returns "(No Name)".
     */
    val name: String
        get() = "${firstName.orEmpty()} ${lastName.orEmpty()}".trim().ifEmpty { "(No Name)" }

    companion object {
        /**
         * A shared instance with every field at its default.
         */
        val empty = MediaHubProfile()
    }
}
