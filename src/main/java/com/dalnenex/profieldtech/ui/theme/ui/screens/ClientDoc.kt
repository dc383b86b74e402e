/*
 * Client record: id defaults to an empty string, while orgId and name default to null.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

data class ClientDoc(
    val id: String = "",
    val orgId: String? = null,
    val name: String? = null
)
