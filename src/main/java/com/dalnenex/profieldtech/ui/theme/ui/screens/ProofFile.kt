/*
 * Holds an uploaded file's name, URL, storage path and optional upload time.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

data class ProofFile(
    val id: String? = null,
    val name: String = "",
    val url: String = "",
    val path: String = "",
    val uploadedAt: Date? = null
)
