/*
 * Reads the entered email and password and hands them to doLogin, with callbacks that write
 * loading, error and block state back into Compose state. A blocked outcome is handled by
 * LoginSubmitBlockedHandler. An allowed one clears both messages and stops loading. It then
 * refreshes the session uid before calling markAllowed, and finally calls onLoginSuccess.
 */
package com.dalnenex.profieldtech.ui.screens

import androidx.compose.runtime.MutableState

import com.dalnenex.profieldtech.session.SessionViewModel

import kotlinx.coroutines.CoroutineScope

private class LoginSubmitAction(
    private val session: SessionViewModel,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val restrictedMessage: MutableState<String?>,
    private val shouldShowForm: MutableState<Boolean>,
    private val onLoginSuccess: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The values are captured once, so edits to the fields during login do not change what is
        // submitted.
        val emailValue = email.value
        val passwordValue = password.value

        doLogin(
            email = emailValue,
            password = passwordValue,
            session = session,
            setLoading = { isLoading.value = it },
            setError = { errorMessage.value = it },
            showBlocked = { msg ->
                LoginSubmitBlockedHandler(
                    session = session,
                    restrictedMessage = restrictedMessage,
                    isLoading = isLoading,
                    shouldShowForm = shouldShowForm,
                )(msg)
            },
            onAllowed = {
                restrictedMessage.value = null
                errorMessage.value = null
                isLoading.value = false
                session.refreshCurrentUser()
                session.markAllowed()
                onLoginSuccess()
            }
        )
    }
}
