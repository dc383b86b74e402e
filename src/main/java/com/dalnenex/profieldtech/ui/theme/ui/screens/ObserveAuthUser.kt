package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser

internal suspend fun MyTasksViewModel.observeAuthUser(user: FirebaseUser) {
    // Store the uid and clear any earlier error before fetching user info.
    _ui.value = _ui.value.copy(uid = user.uid, errorMessage = null)
    fetchUserInfoAndBootstrap(user.uid)
}
