/*
 * Fetches the user's orgs as a suspend function value whose AnalyticsOrgInfo result is what the
 * holiday, rota and task loaders take.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

internal class OrgInfoDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser
) : suspend (CoroutineScope) -> AnalyticsOrgInfo {
    override suspend operator fun invoke(scope: CoroutineScope): AnalyticsOrgInfo {
        return model.loadMyOrgs(user.uid)
    }
}
