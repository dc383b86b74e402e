package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser

private suspend fun MyTasksViewModel.observeAuthUser(user: FirebaseUser) {
    // Store the uid and clear any earlier fatal error before fetching user info.
    _ui.value = _ui.value.copy(uid = user.uid, fatalError = null)
    fetchUserInfoAndBootstrap(user.uid)
}
