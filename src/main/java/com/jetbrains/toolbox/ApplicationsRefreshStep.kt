/*
 * One stage of a refresh, reporting success or failure through Result.
 */
package com.jetbrains.toolbox

interface ApplicationsRefreshStep {
    suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit>

    val refreshStepId: ApplicationsRefreshStepId
}
