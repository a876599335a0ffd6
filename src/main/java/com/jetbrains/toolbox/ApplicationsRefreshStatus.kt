/*
 * Models each state of an applications-list refresh, and only Refreshing reports isRunning as
 * true. Failed and Refreshing keep a private stepId, which still takes part in data-class equality
 * and toString.
 */
package com.jetbrains.toolbox

sealed class ApplicationsRefreshStatus {
    abstract val isRunning: Boolean

    data object Initial : ApplicationsRefreshStatus() {
        override val isRunning: Boolean = false
    }

    data class Refreshing(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean = true
    }

    data class FinishedSuccessfully(val reason: ModelUpdateReason) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean = false
    }

    data class Failed(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
        val error: Throwable?,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean = false
    }
}
