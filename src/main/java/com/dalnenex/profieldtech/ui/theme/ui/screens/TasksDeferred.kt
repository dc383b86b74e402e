/*
 * Loads the user's tasks across their orgs as a suspend function value for a refresh.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

internal class TasksDeferred(
    private val model: AnalyticsViewModel,
    private val user: FirebaseUser,
    private val orgInfo: AnalyticsOrgInfo
) : suspend (CoroutineScope) -> AnalyticsTaskData {
    override suspend operator fun invoke(scope: CoroutineScope): AnalyticsTaskData {
        // Needs org info loaded first, and all org ids are passed.
        return model.loadTasks(user.uid, orgInfo.orgIds)
    }
}
