/*
 * Clears the listeners and resets the UI state on sign-out, and otherwise starts loading for the
 * signed-in user.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser

suspend fun GrantHomeViewModel.listenAuthUser(user: FirebaseUser?) {
    if (user == null) {
        removeShiftListener()
        clearAcceptanceListeners()
        _ui.value = GrantHomeUiState()
        return
    }
    bootstrapForUser(user)
}
