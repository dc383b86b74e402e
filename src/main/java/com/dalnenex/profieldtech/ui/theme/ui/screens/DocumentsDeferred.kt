/*
 * Wraps the view model's document load for the signed-in user as a suspend function value that a
 * refresh can launch.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

internal class DocumentsDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser
) : suspend (CoroutineScope) -> AnalyticsDocData {
    override suspend operator fun invoke(scope: CoroutineScope): AnalyticsDocData {
        return model.loadDocuments(user.uid)
    }
}
