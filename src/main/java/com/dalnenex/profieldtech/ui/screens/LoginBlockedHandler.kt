/*
 * Applies a blocked login outcome: it shows the message, stops the loading indicator and hides the
 * login form. It then records BLOCKED with that message in the session, where it survives an auth
 * sign-out.
 */
package com.dalnenex.profieldtech.ui.screens

import androidx.compose.runtime.MutableState

import com.dalnenex.profieldtech.session.SessionViewModel

internal class LoginBlockedHandler(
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
