/*
 * Loads the user's profile as a suspend function value that yields a string.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

internal class ProfileDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser
) : suspend (CoroutineScope) -> String {
    override suspend operator fun invoke(scope: CoroutineScope): String {
        // Firebase may report the email as null.
        return model.loadProfile(user.uid, user.email)
    }
}
