package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

/**
 * Async body for the refresh load: fetches the user's directly assigned shifts.
 */
internal class DirectShiftsDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser
) : suspend (CoroutineScope) -> AnalyticsShiftSourceData {
    /**
     * Matches the block type async expects, so an instance can be passed straight to async; scope
     * goes unused.
     */
    override suspend operator fun invoke(scope: CoroutineScope): AnalyticsShiftSourceData {
        return model.loadDirectShifts(user.uid)
    }
}
