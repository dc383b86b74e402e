/*
 * Handles a blocked result from a login submit. It puts the message on screen, ends loading, hides
 * the form, and then marks the session BLOCKED with the same message.
 */
package com.dalnenex.profieldtech.ui.screens

import androidx.compose.runtime.MutableState

import com.dalnenex.profieldtech.session.SessionViewModel

internal class LoginSubmitBlockedHandler(
    private val session: SessionViewModel,
    private val restrictedMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val shouldShowForm: MutableState<Boolean>,
) {
    suspend operator fun invoke(msg: String) {
        restrictedMessage.value = msg
        isLoading.value = false
        shouldShowForm.value = false
        session.markBlocked(msg)
    }
}
