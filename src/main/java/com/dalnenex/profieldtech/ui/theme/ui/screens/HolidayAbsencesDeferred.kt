/*
 * Loads holiday authorised absences for the user as a suspend function value.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

internal class HolidayAbsencesDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser,
    private val orgInfo: AnalyticsOrgInfo
) : suspend (CoroutineScope) -> AnalyticsHolidayData {
    override suspend operator fun invoke(scope: CoroutineScope): AnalyticsHolidayData {
        // Uses only the primary org id, so the org info must be loaded before this runs.
        return model.loadHolidayAuthorisedAbsences(user.uid, orgInfo.primaryOrgId)
    }
}
