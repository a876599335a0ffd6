package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ApplicationsRefresher {

    /**
     * Triggers a refresh of the applications list.
     *
     * @param reason indicates whether the refresh is triggered by the user or by another cause
     */
    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)

    /**
     * Collectors get the current status at once, then each change. Consecutive equal statuses are
     * conflated, since these are data classes.
     */
    val status: StateFlow<ApplicationsRefreshStatus>
    val isRefreshing: StateFlow<Boolean>
}
