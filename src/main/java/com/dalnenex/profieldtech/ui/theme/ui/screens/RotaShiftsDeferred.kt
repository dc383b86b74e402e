/*
 * Loads rota shifts for the user as a suspend function value during a refresh.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

internal class RotaShiftsDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser,
    private val orgInfo: AnalyticsOrgInfo
) : suspend (CoroutineScope) -> AnalyticsShiftSourceData {
    override suspend operator fun invoke(scope: CoroutineScope): AnalyticsShiftSourceData {
        // Passes all org ids, not just the primary org.
        return model.loadRotaShifts(user.uid, orgInfo.orgIds)
    }
}
