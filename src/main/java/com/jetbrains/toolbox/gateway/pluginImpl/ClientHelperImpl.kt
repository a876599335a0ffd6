/*
 * Installs the client counterpart that matches a host IDE build, forwards IDE connection requests,
 * and reports client installation progress for each dev environment. prepareClient starts an
 * install and, while it runs, trackInstallationProgress watches the installed tool's state and
 * pushes sampled progress into a ProgressHolder. ProgressHolder keeps one progress entry per
 * channel in each environment and emits the environment id on every change. A collector started at
 * construction turns each emitted id into a Value, Indefinite or Absent status for
 * ClientProgressAggregator. All coroutines, including the progress samplers, run in the injected
 * coroutineScope.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequest
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ClientHelperImpl(
    private val providerId: DevEnvironmentProviderId,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val toolStateManager: ToolStateManager,
    private val ideConnectionRequestHandler: IdeConnectionRequestHandler,
    private val clientProgressAggregator: ClientProgressAggregator,
    private val clientProgressUpdatePeriod: Duration = 200.toDuration(DurationUnit.MILLISECONDS),
    private val coroutineScope: CoroutineScope,
    private val toolManager: ToolManager,
) : ClientHelper {
    /**
     * Shared by the update collector and every tracking coroutine; its map is concurrent because
     * pushes for several channels can run at once.
     */
    private val progressHolder = ProgressHolder()

    init {
        coroutineScope.launch {
            // Each emitted id only signals a change, so the current state is re-read from
            // progressHolder rather than taken from the event.
            progressHolder.updates.collect { devEnvironmentId ->
                if (devEnvironmentId != null) {
                    // If channels are present but none has reported a number, getProgress is null
                    // and the status falls to Indefinite.
                    if (progressHolder.hasInstallingClients(devEnvironmentId)) {
                        progressHolder.getProgress(devEnvironmentId)?.let { progress ->
                            clientProgressAggregator.updateProgress(
                                devEnvironmentId,
                                ClientProgressAggregator.ClientProgressStatus.Value(progress)
                            )
                        } ?: run {
                            clientProgressAggregator.updateProgress(
                                devEnvironmentId,
                                ClientProgressAggregator.ClientProgressStatus.Indefinite
                            )
                        }
                    } else {
                        // Reached once every channel of the environment has been wiped, which
                        // clears that environment's status.
                        clientProgressAggregator.updateProgress(
                            devEnvironmentId,
                            ClientProgressAggregator.ClientProgressStatus.Absent
                        )
                    }
                }
            }
        }
    }

    /**
     * Suspends until a started install finishes, because trackInstallationProgress waits for the
     * channel to settle; when nothing is being installed it returns at once.
     */
    override suspend fun prepareClient(environmentId: String, hostIdeVersion: String) {
        toolCounterpartManager.install(convertIdeVersion(hostIdeVersion))?.let { (isInstalling, channelId) ->
            if (isInstalling) {
                val envId = DevEnvironmentId(providerId, environmentId)
                trackInstallationProgress(envId, channelId)
            }
        }
    }

    // The host IDE version has the form "<product code>-<build number>"
    private fun convertIdeVersion(version: String): ToolCounterpart {
        // With limit 2 only the first dash splits, so "IU-233.1-EAP" yields "233.1-EAP"; a version
        // with no dash throws IndexOutOfBoundsException.
        val buildNumber = version.split("-", limit = 2)[1]
        return ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber(buildNumber))
    }

    override fun connectToIde(
        environmentId: String,
        ideVersionHint: String?,
        projectPathHint: String?
    ) {
        val envId = DevEnvironmentId(providerId, environmentId)
        // Registration is fire-and-forget: the call returns before the request is handed over.
        coroutineScope.launch {
            ideConnectionRequestHandler.registerIdeConnectionRequest(
                IdeConnectionRequest(envId, ideVersionHint, projectPathHint)
            )
        }
    }

    private suspend fun trackInstallationProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
        // Samplers are launched from this coroutine's own scope, so cancelling tracking also
        // cancels any running sampler.
        val tracking = coroutineScope.launch {
            var sampler: Job? = null
            // A null state means the tool is not installed yet; the predicate then returns true
            // and tracking keeps waiting.
            toolStateManager.getInstalledTool(channelId)
            .mapState { it?.state }
            // Keeps tracking until the tool becomes idle or reaches a terminal state
            .takeWhile { currentState ->
                currentState?.let { state ->
                    sampler?.cancel()
                    // Any previous sampler was cancelled just above, so at most one sampler feeds
                    // progress for this channel at a time.
                    when (state) {
                        is ToolDescription.Companion.State.Updating -> {
                            // An Updating state without a progress object still records the
                            // channel with null, which shows as Indefinite rather than Absent.
                            state.progressState?.let { progress: Progress ->
                                sampler = launch {
                                    progress.value
                                        .safeSample(clientProgressUpdatePeriod)
                                        .collect { value ->
                                            progressHolder.pushProgress(devEnvironmentId, channelId, value)
                                        }
                                }
                            } ?: progressHolder.pushProgress(
                                devEnvironmentId,
                                channelId,
                                null
                            )
                        }

                        else -> progressHolder.pushProgress(devEnvironmentId, channelId, null)
                    }
                    // Returning false ends takeWhile, and with it the collection, once the tool is
                    // idle or terminal.
                    !state.isIdle && !state.isTerminal
                } ?: true
            }
            .collect() }
        // The install ends with the channel's own state: a failed install's channel leaves the tools
        // (its tool stays null above), and a failed preparation never shows there.
        toolManager.state[channelId]?.first { it is ChannelState.Idle || it is ChannelState.Terminal }
        // If the channel has no entry in toolManager.state, no wait happens and tracking is
        // cancelled right away.
        tracking.cancelAndJoin()

        // Removing the channel only after tracking has joined keeps a late sampled value from
        // re-adding the channel after the wipe.
        progressHolder.wipeProgress(devEnvironmentId, channelId)
    }

    /**
     * sample rejects a non-positive period, so a zero period passes every value through unsampled.
     */
    internal fun <T> Flow<T>.safeSample(period: Duration): Flow<T> =
        if (period == Duration.ZERO) this else sample(period)

    class ProgressHolder {
        private data class EnvironmentState(
            val progresses: Map<ChannelId, Float?>,
            val minProgress: Float = 0f
        ) {
            constructor(channelId: ChannelId, value: Float?) : this(mapOf(channelId to value))

            /**
             * Lazy is sound here because each instance is immutable; withProgress and without
             * always build a new one.
             */
            val totalProgress: Float? by lazy {
                progresses.values.let { values ->
                    values.filterNotNull().let { value ->
                        if (value.isEmpty()) {
                            null
                        } else {
                            // The coercion keeps the shown total from moving backwards. With A at
                            // 0.4 and B at null, the total is 0.4. Pushing B as 0.1 sets the floor
                            // to 0.4, and the average of 0.25 is lifted to 0.4.
                            value.average().toFloat().coerceAtLeast(minProgress)
                        }
                    }
                }
            }

            fun hasProgress(): Boolean = progresses.isNotEmpty()

            fun withProgress(channelId: ChannelId, progress: Float?): EnvironmentState {
                val newQueue = progresses + (channelId to progress)
                // The floor becomes the total before the change; if that total was null, the floor
                // drops back to 0.
                return copy(
                    progresses = newQueue,
                    minProgress = totalProgress ?: 0f
                )
            }

            fun without(channelId: ChannelId): EnvironmentState {
                val newProgresses = progresses - channelId
                return copy(
                    progresses =  newProgresses,
                    minProgress = if (newProgresses.isEmpty()) 0f else minProgress
                )
            }
        }

        private val progresses: MutableMap<DevEnvironmentId, EnvironmentState> = ConcurrentHashMap()
        // The replay buffer lets a collector that subscribes late still receive up to 1024 recent
        // environment ids.
        private val _updates: MutableSharedFlow<DevEnvironmentId> = MutableSharedFlow(replay = 1024)
        val updates: SharedFlow<DevEnvironmentId> = _updates

        fun hasInstallingClients(devEnvironmentId: DevEnvironmentId): Boolean =
            progresses[devEnvironmentId]?.hasProgress() ?: false

        fun getProgress(devEnvironmentId: DevEnvironmentId): Float? {
            return progresses[devEnvironmentId]?.totalProgress
        }

        // compute updates the environment atomically, creating its entry on the first push.
        suspend fun pushProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId, progress: Float?) {
            progresses.compute(devEnvironmentId) { _, value ->
                value?.withProgress(channelId, progress)
                    ?: EnvironmentState(channelId, progress)
            }
            _updates.emit(devEnvironmentId)
        }

        suspend fun wipeProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
            // An environment with no entry stays absent, while an emptied entry stays in the map
            // with no channels, so hasInstallingClients reports false.
            progresses.compute(devEnvironmentId) { _, value -> value?.without(channelId) }
            _updates.emit(devEnvironmentId)
        }
    }
}
