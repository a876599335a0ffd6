package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ApplicationsRefresherImpl(
    private val storageManager: StorageManager,
    private val timeProvider: Clock,
    stepsProvider: () -> List<ApplicationsRefreshStep>,
    private val coroutineScope: CoroutineScope,
    private val idesMetrics: IDESMetrics
) : ApplicationsRefresher {
    /**
     * Resolved on first use, so stepsProvider runs once, when the first refresh starts.
     */
    private val steps: List<ApplicationsRefreshStep> by lazy { stepsProvider() }
    private val _status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
    override val status: StateFlow<ApplicationsRefreshStatus> = _status.asStateFlow()

    /**
     * Eagerly keeps this value current without collectors, and it changes only when isRunning
     * flips.
     */
    override val isRefreshing = status.map { it.isRunning }
        .distinctUntilChanged()
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = false)

    private var myLastFeedRefresh = Instant.DISTANT_PAST
    private var refreshJob: Job? = null
    private val mutex = Mutex()

    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        // The lock makes the duplicate check, the throttle check and the job swap one step for
        // concurrent callers.
        mutex.withLock {
            //the current status is already the same as the one we are about to start, and we don't have anything that needs to interrupt the current refresh
            val currentStatus = _status.value
            // LOGGED_IN and CONFIG_CHANGED never count as duplicates, so they always restart a
            // running refresh.
            if (currentStatus is ApplicationsRefreshStatus.Refreshing && currentStatus.reason == reason
                && !listOf(
                    ModelUpdateReason.LOGGED_IN, ModelUpdateReason.CONFIG_CHANGED
                ).contains(reason)
            ) {
                return@withLock
            }

            //refresh only at 5 min, unless the reason is changed config, which is when the user is changing settings
            // and expects prompt results, or the reason is user requested refresh, which is obviously a user action
            val nextTimeRefreshIsAllowed = myLastFeedRefresh.plus(300.toDuration(DurationUnit.SECONDS))
            val isPromptRefresh = listOf(
                ModelUpdateReason.CONFIG_CHANGED,
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.LOGGED_IN
            ).contains(reason)

            // With a last refresh at time t, other reasons are dropped until t + 300 s.
            // DISTANT_PAST lets the first request through.
            if (!isPromptRefresh && timeProvider.now() < nextTimeRefreshIsAllowed) {
                return@withLock
            }

            //the current status is a user request or manual click, let the panel know it's refreshing
            if (listOf(ModelUpdateReason.USER_REQUEST, ModelUpdateReason.WINDOW_SHOWN)
                    .contains(reason)
            ) {
                // WINDOW_SHOWN is still throttled, so this reset only happens when the refresh
                // actually starts.
                storageManager.storage.update { it.copy(previousFeedSuccess = 0L) }
            }
            // Recorded at launch rather than on completion, so a failed or cancelled refresh still
            // starts the 300 s window.
            myLastFeedRefresh = timeProvider.now()

            // Only one refresh job runs at a time. The newer request replaces the older one.
            refreshJob?.cancel()
            refreshJob = coroutineScope.launch(CoroutineName("Applications Refresher") + logPrefixContext("Refresh")) {
                idesMetrics.measureDuration("check_updates") { refresh(reason) }
            }
        }
    }

    /**
     * Steps run in list order. The first failure stops the remaining steps and reports that step's
     * id.
     */
    private suspend fun refresh(reason: ModelUpdateReason) {
        for (step in steps) {
            _status.value = ApplicationsRefreshStatus.Refreshing(
                stepId = step.refreshStepId,
                reason = reason
            )
            val execResult = step.executeRefreshStep(reason)

            if (execResult.isFailure) {
                _status.value = ApplicationsRefreshStatus.Failed(
                    step.refreshStepId, reason, execResult.exceptionOrNull()
                )
                return
            }
        }
        _status.value = ApplicationsRefreshStatus.FinishedSuccessfully(reason)
    }
}
