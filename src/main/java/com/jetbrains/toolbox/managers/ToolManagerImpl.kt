/*
 * A map from channel id to state machine is held in a StateFlow, and the public model, the state
 * views and the shared transition stream are all derived from it. Entry points either add a
 * machine (loading at start, detection of an unknown tool, install) or hand an event to an
 * existing one. Requests are queued to wait for a state that takes them. Worker results and Cancel
 * go through send and apply at once. Per channel, one launched job persists or drops the channel
 * on its transitions and runs the worker of each state entered. The table at the end defines every
 * allowed move as a triple of state class, event class and resulting state.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineImpl
import com.jetbrains.toolbox.common.Transition
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.versionNumber
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

typealias ChannelStateMachine = StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>

/**
 * Drives every channel through its state machine: each channel has one machine, the worker bound to
 * the channel's current state runs, and the event it returns moves the machine on through the
 * transition table below. Installed channels are kept in channel files; tools found on disk that no
 * channel holds get a channel of their own.
 */
class ToolManagerImpl(
    private val settingsManager: SettingsManager,
    private val toolUninstaller: ToolUninstaller,
    private val localToolPathManager: LocalToolPathManager,
    private val localToolProvider: LocalToolProvider,
    private val pluginStateFlow: StateFlow<AvailableTools>,
    private val fileSystem: FileSystem,
    private val channelFileHelper: ChannelFileHelper,
    private val preinstalledChannelFileHelper: PreinstalledChannelFileHelper,
    private val toolInstanceHelper: ToolInstanceHelper,
    private val channelStateWorkers: ChannelStateWorkers,
    private val osIntegrationManager: OSIntegrationManager,
    private val applicationsRefresher: ApplicationsRefresher,
    internal val coroutineScope: CoroutineScope,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val recoveryManager: RecoveryManager,
    private val canApplyPatch: Boolean,
) : ToolManager {

    // The map is always replaced whole through update, so model and the transition collector see
    // each addition and removal.
    private val stateMachines = MutableStateFlow<Map<ChannelId, ChannelStateMachine>>(emptyMap())
    // Both the transition listener and the worker loop of a channel run as children of its job
    // here, so cancelling the job stops both.
    private val workerJobs = mutableMapOf<ChannelId, Job>()

    // A fresh snapshot on each read. Channels added later are not in it.
    override val state: Map<ChannelId, StateFlow<State>>
        get() = stateMachines.value.mapValues { it.value.state }

    // Filtered by each machine's state at the time of the read. A channel still in
    // State.PrepareInstallation is left out.
    @Suppress("UNCHECKED_CAST")
    override val channelState: Map<ChannelId, StateFlow<ChannelState>>
        get() = stateMachines.value.filterValues { it.state.value is ChannelState }.mapValues { it.value.state as StateFlow<ChannelState> }

    // flatMapLatest subscribes again whenever the set of machines changes. The empty case needs
    // flowOf, because combine over no flows never emits. States that are not ChannelState, such as
    // a prepared install, are dropped from the model.
    override val model: StateFlow<Map<ChannelId, ChannelState>> = stateMachines
        .flatMapLatest { machines ->
            if (machines.isEmpty()) flowOf(emptyMap())
            else combine(machines.map { (id, machine) -> machine.state.map { id to it } }) { states ->
                states.mapNotNull { (id, state) -> (state as? ChannelState)?.let { id to it } }.toMap()
            }
        }
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    // Shared eagerly with no replay, so a subscriber sees only the transitions that happen after
    // it subscribes.
    override val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>> =
        observeChannelStates().shareIn(coroutineScope, SharingStarted.Eagerly)

    init {
        // Subscribed at once, so that no scan result is emitted before anyone listens.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { localToolProvider.update.collect { onDetected(it) } }
        // A new feed may bring updates: every settled channel computes its change options again,
        // and tools found before the feed named them are matched again. Only once the channels are
        // loaded: a scan before would take their tools for new ones.
        coroutineScope.launch {
            // The channels are loaded before the feed is collected. pluginStateFlow hands its
            // current value to the collector at once, so a refresh and a full scan follow loading
            // straight away.
            loadChannels()
            // Every feed value queues Refresh on every machine and starts a complete scan.
            pluginStateFlow.collect { refreshAll(); localToolProvider.initiateCompleteScan(true) }
        }
    }

    /**
     * All transitions of all channels, as they happen.
     */
    override fun observeChannelStates(): Flow<TransitionEvent<State, ChannelEvent>> = channelFlow {
        // Each new map of machines is handed to the collector, which forwards into this
        // channelFlow's producer scope.
        val collector = ChannelTransitionsCollector(mutableMapOf(), this@ToolManagerImpl, this)
        stateMachines.collect { collector.collect(it) }
    }

    private suspend fun loadChannels() {
        // Channel files that can't be read leave only the app's own channel, which is added unless
        // this build is the agent.
        val read = try {
            channelFileHelper.readAll()
        } catch (e: Exception) {
            Logger.error(e, "Failed to read channel files")
            emptyMap()
        }
        // The app's own channel: the running build, in the folder that its self-update installs into (the
        // one it runs from now, whatever its channel file says), with the app's update settings unless
        // its channel file holds the channel.
        val selfChannel = read[WellKnownChannelId.Toolbox]?.channel?.copy(installationDirectory = osIntegrationManager.installationPath)
            ?: settingsManager.settings.value.update.let {
                // Used only when no channel file holds the Toolbox channel. The update filter and
                // the auto-update flag then come from the app's update settings.
                Channel(updateFilter = it.filter, installationDirectory = osIntegrationManager.installationPath, autoUpdate = it.installAutomatically)
            }
        // Describes the running build, not what is on disk. Because the pair is added after read,
        // it replaces any stored Toolbox entry.
        val self = InstalledTool(
            toolId = WellKnownApplications.toolbox, toolName = "Toolbox", icon = null, versionName = Build.versionNumber, majorVersion = null,
            buildNumber = Build.buildNumber, ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null,
            javaPath = null, propertiesDetected = false,
        )
        // The agent is deployed by the app, which updates it: it has no channel of its own.
        val instances = if (Build.agent) read else read + (WellKnownChannelId.Toolbox to ToolInstance(selfChannel, self))
        for ((id, instance) in instances) {
            // An id whose stored instance is null gets no machine.
            if (instance == null) continue
            // Registers the folder with the path manager, so scans look there.
            localToolPathManager.addPathToScan(instance.channel.installationDirectory, 0)
            // Each loaded channel starts in Refreshing with no change options, so its worker
            // computes them. Reaching Idle then writes the channel file again.
            addChannel(id, ChannelState.Refreshing(instance.channel, instance.tool, ChangeOptionsNone))
        }
        // Tools that an outside installer put in place join once; after that their channel file
        // holds them.
        for ((id, preinstalled) in preinstalledChannelFileHelper.getAll()) {
            // Skipped when its id was loaded, or when a machine already holds its folder. This
            // includes preinstalled channels added earlier in this loop.
            if (id in instances.keys || stateMachines.value.values.any { (it.state.value as? ChannelState)?.channel?.installationDirectory == preinstalled.installationDirectory }) continue
            localToolPathManager.addPathToScan(preinstalled.installationDirectory, 0)
            addChannel(id, ChannelState.Preinstalling(preinstalled))
        }
        // One scan after all channels exist, so that none of their tools is taken for a new one.
        localToolProvider.initiateCompleteScan(true)
    }

    private suspend fun onDetected(update: DetectedToolUpdate) {
        // Any other kind of scan update is ignored.
        if (update !is DetectedToolUpdate.Changed) return
        for (detected in update.tools.filterNotNull()) {
            // A known tool whose build changed on disk (as a self-update leaves the app) takes the
            // detected build, unless the channel has moved to another build meanwhile.
            // Read from the machines, which hold a channel as soon as it is added (the model follows later).
            val states = stateMachines.value.mapValues { it.value.state.value as? ChannelState }
            // Channels are matched by installation folder, and the first match wins.
            val knownId = states.entries.firstOrNull { it.value?.channel?.installationDirectory == detected.installationDirectory }?.key
            // Null when the matching channel's state holds no tool instance. In that case the
            // build comparison is skipped.
            val current = knownId?.let { states[it]?.toToolInstanceOrNull() }
            // Example: the channel holds build 241.1 and the disk now has 241.2, so an update is
            // queued. Equal build numbers do nothing here.
            if (current != null && current.tool.buildNumber != detected.productInfo.buildNumber) {
                val changed = toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(current, detected, pluginStateFlow.value)
                // The check runs when the queued change is applied. If the channel has meanwhile
                // moved to 241.3, the instance is left unchanged.
                changeToolInstance(knownId) { if (it.tool.buildNumber == current.tool.buildNumber) changed else it }
            }
            // A folder that an install is being prepared into also counts as known, so the
            // install's files don't produce a second channel.
            val known = knownId != null
                || stateMachines.value.values.any { (it.state.value as? State.PrepareInstallation)?.installationDirectory == detected.installationDirectory }
            if (known) continue
            // A null result (no known tool) and an exception both skip this tool. An exception is
            // also logged.
            val instance = try {
                toolInstanceHelper.createToolInstanceFromDetected(detected, pluginStateFlow.value)
            } catch (e: Exception) {
                Logger.error(e, "Failed to read the tool in ${detected.installationDirectory}")
                null
            } ?: continue
            val id = newChannelId()
            // The file is written before the machine exists, so the channel is on disk even if its
            // first refresh never finishes.
            channelFileHelper.write(id, instance)
            addChannel(id, ChannelState.Refreshing(instance.channel, instance.tool, ChangeOptionsNone))
        }
    }

    // A random UUID string, so new ids don't collide with stored ones.
    private fun newChannelId() = ChannelId(UUID.randomUUID().toString())

    private fun addChannel(id: ChannelId, initial: State) {
        // Each machine gets its own transition table, built from canApplyPatch.
        val machine = createChannelStateMachine(initial)
        stateMachines.update { it + (id to machine) }
        // The job is stored under the id. A channel added again under the same id replaces the
        // entry in both maps.
        workerJobs[id] = coroutineScope.launch {
            // Subscribed before the worker starts: a transition that no one hears is lost (its file is kept).
            launch(start = CoroutineStart.UNDISPATCHED) { machine.events.collect { onTransition(id, it) } }
            // Every entry into a state runs its worker, also a re-entry into a state equal to the
            // last one seen (Refreshing, Idle, Refreshing in one go), which the state flow drops.
            channelFlow {
                // A transition whose target equals its source (equality), such as a request that
                // leaves the state as it was, does not rerun the worker. What is sent is the
                // machine's current state, not the transition's target.
                launch(start = CoroutineStart.UNDISPATCHED) { machine.events.collect { if (it.to != it.from) send(machine.state.value) } }
                // The downstream identity check drops this state if a transition sends the same
                // object again. collectLatest cancels a running worker when a newer state arrives.
                send(machine.state.value)
            }.distinctUntilChanged { old, new -> old === new }.collectLatest { state ->
                val event = try {
                    // A null result ends this state's work without an event.
                    channelStateWorkers.work(state)
                } catch (e: Exception) {
                    // Cancellation is rethrown so that collectLatest can cancel the worker
                    // cleanly. Every other exception becomes Failed.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Logger.error(e, "Worker failed in state ${state::class.simpleName} of channel ${id.value}")
                    ChannelEvent.Failed(notr(e.message.orEmpty()))
                } ?: return@collectLatest
                // A state changed while its worker ran has a worker of its own: the old result (a refresh
                // of the tool as it was) would undo the change.
                if (machine.state.value == state) send(id, event)
            }
        }
    }

    private fun removeChannel(id: ChannelId) {
        // Removed from the map first, so later send and request calls for the id only log.
        // removeChannel can run from the channel's own listener, and a second call only finds
        // nothing to remove.
        stateMachines.update { it - id }
        workerJobs.remove(id)?.cancel()
    }

    private suspend fun onTransition(id: ChannelId, transition: TransitionEvent<State, ChannelEvent>) {
        // Evaluated lazily, only when debug logging is on.
        Logger.debug { "Channel ${id.value}: ${transition.from::class.simpleName} -> ${transition.to::class.simpleName} on ${transition.event}" }
        when (val to = transition.to) {
            is ChannelState.Idle -> if (transition.from !is ChannelState.Idle || transition.from.toToolInstanceOrNull() != to.toToolInstance()) {
                // Written on entry into Idle from another state, or when an Idle-to-Idle move
                // changed the instance. An Idle-to-Idle move with the same instance does not
                // rewrite the file.
                channelFileHelper.write(id, to.toToolInstance())
            }
            is ChannelState.Uninstalled -> {
                // Drops the channel file, the scan path and the machine, in that order.
                channelFileHelper.remove(id)
                localToolPathManager.removePathToScan(to.channel.installationDirectory)
                removeChannel(id)
            }
            // A failed install's folder is free again for the next install.
            is ChannelState.InstallationUnsuccessful -> localToolPathManager.removePathToScan(to.channel.installationDirectory)
            else -> Unit
        }
        // A channel whose install failed or was cancelled ends there (as an uninstalled one does): the
        // lists drop it, and the tool is offered for install again.
        if (transition.to is ChannelState.Terminal) removeChannel(id)
    }

    private fun send(id: ChannelId, event: ChannelEvent) {
        // An unknown id is logged, and the event is dropped.
        val machine = stateMachines.value[id] ?: return Logger.warn("No channel ${id.value} for $event")
        try {
            // Applied now, not queued. A refused event that surfaces as an IllegalStateException
            // is logged instead of thrown. For example, the table has no Cancel entry from Idle.
            machine.process(event)
        } catch (e: IllegalStateException) {
            Logger.warn("Channel ${id.value}: ${e.message}")
        }
    }

    /** A request that the channel's state can't take now waits until a state takes it (as a refresh passes). */
    private fun request(id: ChannelId, event: ChannelEvent.Request) {
        // Queued on the channel's machine. An unknown id is only logged.
        stateMachines.value[id]?.queue(event) ?: Logger.warn("No channel ${id.value} for $event")
    }

    private fun refreshAll() {
        // Queued on every machine, including channels in the middle of an install or update. Those
        // take the refresh once a state accepts it.
        stateMachines.value.values.forEach { it.queue(ChannelEvent.Refresh) }
    }

    override fun changeChannelSettings(channelId: ChannelId, transform: (Channel) -> Channel) {
        // The settings change is wrapped as a transform of the whole instance. In the table, only
        // Refreshing and Idle accept it.
        stateMachines.value[channelId]?.queue(ChannelEvent.ToolInstanceChangeRequired { it.copy(channel = transform(it.channel)) })
    }

    override fun changeToolInstance(channelId: ChannelId, transform: (ToolInstance) -> ToolInstance) {
        stateMachines.value[channelId]?.queue(ChannelEvent.ToolInstanceChangeRequired(transform))
    }

    override fun changeInstallationDirectory(path: Path) {
        // New tools go there (the install worker reads the location from the settings); tools
        // already there are found by the next scan.
        localToolPathManager.addPathToScan(path, 1)
    }

    override fun install(
        applicationType: ApplicationType,
        versionName: String,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: ChannelId?,
        isUnmanaged: Boolean,
    ): ChannelId {
        // Picks the feed version by its name and installs that version's latest build. An unknown
        // application type or version throws IllegalArgumentException.
        val build = pluginStateFlow.value.tools[applicationType]?.versions?.firstOrNull { it.version.name == versionName }?.latestBuild
            ?: throw IllegalArgumentException("No build of $applicationType $versionName in the feed")
        return install(applicationType, versionName, build.id, source, installationDirectory, preconceivedChannelId, isUnmanaged)
    }

    override fun install(
        applicationType: ApplicationType,
        versionName: String,
        buildId: BuildId,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: ChannelId?,
        isUnmanaged: Boolean,
    ): ChannelId {
        // A caller-supplied id lets the caller know the channel before this returns. An id that is
        // already in use has its machine replaced.
        val id = preconceivedChannelId ?: newChannelId()
        // The channel starts in PrepareInstallation, which the model hides until a state that is a
        // ChannelState follows, such as Downloading.
        addChannel(
            id, State.PrepareInstallation(
                applicationType, versionName, buildId, source, installationDirectory,
                isUnmanaged, id
            )
        )
        // Returned before any worker has run for the channel.
        return id
    }

    override fun update(channelId: ChannelId) = request(channelId, ChannelEvent.Request.Update(false))

    override fun updateTo(channelId: ChannelId, build: ToolBuild) = request(channelId, ChannelEvent.Request.UpdateTo(build))

    override fun updateToSkipped(channelId: ChannelId) = request(channelId, ChannelEvent.Request.UpdateToSkipped)

    override fun downgrade(channelId: ChannelId) = request(channelId, ChannelEvent.Request.Downgrade)

    override fun uninstall(channelId: ChannelId) = request(channelId, ChannelEvent.Request.Uninstall)

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
        // Only states that carry a tool instance can be checked. Any other state gives
        // UnknownFailure with a message.
        val instance = stateMachines.value[channelId]?.state?.value?.toToolInstanceOrNull()
            ?: return UninstallResult.UnknownFailure("No installed tool in channel ${channelId.value}")
        return toolUninstaller.canUninstall(instance)
    }

    override fun reconfigure(channelId: ChannelId, reconfigurator: ToolReconfigurator) {
        // Queued. In the table only Idle accepts ConfigurationRequired.
        stateMachines.value[channelId]?.queue(ChannelEvent.ConfigurationRequired(reconfigurator))
    }

    // Looks only in the model, so a channel whose install is still being prepared is not found.
    override fun tryFindChannelIdByInstallationPath(path: Path): ChannelId? =
        model.value.entries.firstOrNull { it.value.channel.installationDirectory == path }?.key

    override fun reconfigureClosed(channelId: ChannelId, terminator: ToolTerminator, reconfigurator: ToolReconfigurator) {
        stateMachines.value[channelId]?.queue(ChannelEvent.ConfigurationOnClosedToolRequired(terminator, reconfigurator))
    }

    override fun reconfigureAll(reconfigurator: ToolReconfigurator) {
        // Queued on every channel, whatever its state. Each channel takes it when it is Idle.
        stateMachines.value.keys.forEach { reconfigure(it, reconfigurator) }
    }

    override fun updateAll() {
        // Only Idle channels with an update that is ready to apply. An Idle channel whose update
        // is not ready is skipped.
        model.value.filterValues { it is ChannelState.Idle && it.changeOptions.update != null && it.changeOptions.isReadyToApply }
            .keys.forEach { update(it) }
    }

    // Cancel goes through send rather than request, so it applies now or is dropped. It never
    // waits in the queue.
    override fun cancel(channelId: ChannelId) = send(channelId, ChannelEvent.Request.Cancel)

    override fun refresh(channelId: ChannelId) {
        stateMachines.value[channelId]?.queue(ChannelEvent.Refresh)
    }

    override fun resetSettings(channelId: ChannelId) = request(channelId, ChannelEvent.Request.ResetSettings)

    override fun skipUpdate(channelId: ChannelId, version: String) {
        // The skipped build stays out of the default update; it is still offered as the skipped update.
        changeChannelSettings(channelId) {
            // The version string is parsed into a BuildNumber and recorded with reason Cancelled.
            // A Cancelled failedUpdate is what the Downgrade transition treats as a skip.
            it.copy(updateFilter = it.updateFilter.copy(failedUpdate = FailedUpdate(BuildNumber(version), null, FailedUpdate.Reason.Cancelled)))
        }
        // Queued after the settings change.
        refresh(channelId)
    }

    internal fun createChannelStateMachine(initial: State): ChannelStateMachine =
        StateMachineImpl(channelTransitions(canApplyPatch), initial, ChannelEvent.MultiQueueable::class)
}

/**
 * Shared empty change options, used for every state whose options a refresh computes afterwards.
 */
private val ChangeOptionsNone = com.jetbrains.toolbox.tools.model.ChangeOptions.noChanges

/**
 * Sends every transition of [machine] to [scope] until the collecting job is cancelled.
 */
internal suspend fun collectChannelEvents(machine: ChannelStateMachine, scope: ProducerScope<TransitionEvent<State, ChannelEvent>>) {
    // Forwards the transitions in order and suspends until the collecting job is cancelled.
    machine.events.collect { scope.send(it) }
}

private class TransitionTable {
    /**
     * Keyed by exact state class, then by exact event class.
     */
    val map = mutableMapOf<KClass<out State>, MutableMap<KClass<out ChannelEvent>, Transition<State, ChannelEvent, State>>>()

    @Suppress("UNCHECKED_CAST")
    inline fun <reified S : State, reified E : ChannelEvent> on(noinline transit: S.(E) -> State) {
        val events = map.getOrPut(S::class) { mutableMapOf() }
        // A second definition for the same state and event fails with IllegalStateException while
        // the table is built. Because a table is built for each machine, the error shows up on the
        // first channel added.
        check(E::class !in events) { "Transition from ${S::class.simpleName} on ${E::class.simpleName} is already defined" }
        // The transition is stored with general types. It is only correct when it is called with a
        // state of class S and an event of class E.
        events[E::class] = Transition(transit) as Transition<State, ChannelEvent, State>
    }
}

/**
 * An update of an installed tool becomes UpdateFailed and keeps the installed tool. A new install
 * becomes InstallationUnsuccessful, reusing its InstallingTool or creating one from the build.
 */
private fun failedInstall(channel: Channel, tool: EphemeralTool, changeOptions: com.jetbrains.toolbox.tools.model.ChangeOptions, build: ToolBuild, reason: FailedUpdate.Reason.Failed): State =
    if (tool is InstalledTool) ChannelState.UpdateFailed(channel, tool, changeOptions, build, reason)
    else ChannelState.InstallationUnsuccessful(channel, tool as? InstallingTool ?: InstallingTool(build), reason.explanation)

/**
 * Cancelling an update returns the installed tool to Idle. Cancelling a new install ends in
 * PrepareInstallationFailed with a message.
 */
private fun cancelled(channel: Channel, tool: EphemeralTool, changeOptions: com.jetbrains.toolbox.tools.model.ChangeOptions): State =
    if (tool is InstalledTool) ChannelState.Idle(channel, tool, changeOptions)
    else State.PrepareInstallationFailed(tool, trl("Installation cancelled"))

/**
 * Goes back to Refreshing with empty change options, so the refresh recomputes them.
 */
private fun ChannelState.HoldsInstalledTool.refreshing() = ChannelState.Refreshing(channel, tool, ChangeOptionsNone)

/**
 * The transitions of a channel: from which state, on which event, to which state.
 */
internal fun channelTransitions(canApplyPatch: Boolean): Map<KClass<out State>, Map<KClass<out ChannelEvent>, Transition<State, ChannelEvent, State>>> = TransitionTable().apply {
    // Installing a new tool
    on<State.PrepareInstallation, ChannelEvent.Request.Install> { ChannelState.Downloading(it.channel, it.tool, it.changeOptions, it.build) }
    on<State.PrepareInstallation, ChannelEvent.Failed> { State.PrepareInstallationFailed(tool, it.error) }
    on<ChannelState.Preinstalling, ChannelEvent.Preinstalled> { ChannelState.Idle(it.channel, it.tool, it.changeOptions) }
    on<ChannelState.Preinstalling, ChannelEvent.Failed> { State.PrepareInstallationFailed(tool, it.error) }

    // Full download, verification, unpacking and installation, for installs and updates alike
    on<ChannelState.Downloading, ChannelEvent.Downloaded> { ChannelState.Verifying(channel, tool, changeOptions, build, it.files.first()) }
    on<ChannelState.Downloading, ChannelEvent.InstallFailed> { failedInstall(channel, tool, changeOptions, build, it.reason) }
    on<ChannelState.Downloading, ChannelEvent.Request.Cancel> { cancelled(channel, tool, changeOptions) }
    on<ChannelState.Verifying, ChannelEvent.VerificationSuccessful> { ChannelState.Unpacking(channel, tool, changeOptions, build, file) }
    on<ChannelState.Verifying, ChannelEvent.VerificationFailed> { failedInstall(channel, tool, changeOptions, build, FailedUpdate.Reason.Failed.VerificationFailed) }
    on<ChannelState.Verifying, ChannelEvent.Request.Cancel> { cancelled(channel, tool, changeOptions) }
    on<ChannelState.Unpacking, ChannelEvent.Unpacked> {
        // Only an update of the app's own installed build waits as SelfUpdatePending. A new
        // install with the same tool id takes the normal Installing path.
        if (tool.toolId == WellKnownApplications.toolbox && tool is InstalledTool) ChannelState.SelfUpdatePending(channel, tool, changeOptions, build, it.directory, false)
        else ChannelState.Installing(channel, tool, changeOptions, build, it.directory)
    }
    on<ChannelState.Unpacking, ChannelEvent.InstallFailed> { failedInstall(channel, tool, changeOptions, build, it.reason) }
    on<ChannelState.Unpacking, ChannelEvent.Request.Cancel> { cancelled(channel, tool, changeOptions) }
    on<ChannelState.Installing, ChannelEvent.Copied> {
        val previous = tool
        // The event carries the new channel and tool. The channel and tool being left are kept as
        // the previous instance.
        if (previous is InstalledTool) ChannelState.ConfiguringAfterUpdate(it.channel, it.tool, changeOptions, ToolInstance(channel, previous))
        else ChannelState.ConfiguringAfterInstall(it.channel, it.tool, changeOptions)
    }
    on<ChannelState.Installing, ChannelEvent.InstallFailed> { failedInstall(channel, tool, changeOptions, build, it.reason) }
    on<ChannelState.Installing, ChannelEvent.UninstallFailed> {
        val previous = tool
        // During an update, failing to remove the old files keeps the installed tool and the
        // unpacked build, and waits in UpdatePending with the reason. For a new install, the same
        // event is a failed install.
        if (previous is InstalledTool) ChannelState.UpdatePending(channel, previous, changeOptions, build, unpackedDirectory, it.reason)
        else failedInstall(channel, tool, changeOptions, build, FailedUpdate.Reason.Failed.FailedToInstall(tool.toolName))
    }
    on<ChannelState.ConfiguringAfterInstall, ChannelEvent.Installed> { ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, ChangeOptionsNone) }
    on<ChannelState.ConfiguringAfterUpdate, ChannelEvent.Installed> { ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, ChangeOptionsNone) }

    // Settled channel
    on<ChannelState.Refreshing, ChannelEvent.Refreshed> { ChannelState.Idle(it.toolInstance.channel, it.toolInstance.tool, it.changeOptions) }
    on<ChannelState.Refreshing, ChannelEvent.DirectoryMissing> { ChannelState.Uninstalled(channel, tool) }
    on<ChannelState.Refreshing, ChannelEvent.ToolInstanceChangeRequired> { it.update(toToolInstance()).let { i -> copy(channel = i.channel, tool = i.tool) } }
    on<ChannelState.Idle, ChannelEvent.Refresh> { ChannelState.Refreshing(channel, tool, changeOptions) }
    on<ChannelState.Idle, ChannelEvent.Completed> { ChannelState.Idle(it.channel, it.tool, changeOptions) }
    on<ChannelState.Idle, ChannelEvent.ToolInstanceChanged> { ChannelState.Idle(it.toolInstance.channel, it.toolInstance.tool, changeOptions) }
    on<ChannelState.Idle, ChannelEvent.ToolInstanceChangeRequired> { it.update(toToolInstance()).let { i -> ChannelState.Idle(i.channel, i.tool, changeOptions) } }
    on<ChannelState.Idle, ChannelEvent.Request.Update> {
        // Patches are used only when patching is allowed. Otherwise the same target build is
        // downloaded in full.
        when (val update = changeOptions.update) {
            is ToolUpdate.Patches -> if (canApplyPatch) ChannelState.PatchDownloading(channel, tool, changeOptions, update.build, update.patches)
                                     else ChannelState.Downloading(channel, tool, changeOptions, update.build)
            is ToolUpdate.Full -> ChannelState.Downloading(channel, tool, changeOptions, update.build)
            // Returns the same object. Because the target equals the source, the worker does not
            // run again.
            null -> this
        }
    }
    on<ChannelState.Idle, ChannelEvent.Request.UpdateTo> { ChannelState.Downloading(channel, tool, changeOptions, it.toolBuild) }
    on<ChannelState.Idle, ChannelEvent.Request.UpdateToSkipped> {
        // With no skipped update, the state is left as it is.
        changeOptions.skippedUpdate?.let { ChannelState.Downloading(channel, tool, changeOptions, it.build) } ?: this
    }
    on<ChannelState.Idle, ChannelEvent.Request.Downgrade> {
        // With no downgrade offered, the state is left as it is.
        val downgrade = changeOptions.downgrade ?: return@on this
        // The build left stays out of the automatic update, as a skipped one (with a newer one skipped before), so the
        // roll-back isn't undone at once.
        val skipped = channel.updateFilter.failedUpdate?.takeIf { it.reason == FailedUpdate.Reason.Cancelled }?.buildNumber
        // Example: the tool is at 241.3 and 241.5 was skipped before (Cancelled), so the skip
        // stays 241.5. With no earlier skip, 241.3 is recorded. Failures with other reasons are
        // not treated as skips.
        val channel = channel.copy(updateFilter = channel.updateFilter.copy(failedUpdate = FailedUpdate(maxOf(tool.buildNumber, skipped ?: tool.buildNumber), null, FailedUpdate.Reason.Cancelled)))
        // The backup is matched by the build id of the downgrade target.
        val backup = channel.backupOptions.entries.firstOrNull { it.buildNumber == downgrade.build.build.id }?.directory
        // A matching backup is verified and then installed. Without one, the target build is
        // downloaded.
        if (backup != null) ChannelState.BackupVerifying(channel, tool, changeOptions, downgrade.build, backup)
        else ChannelState.Downloading(channel, tool, changeOptions, downgrade.build)
    }
    on<ChannelState.Idle, ChannelEvent.Request.Uninstall> { ChannelState.Uninstalling(channel, tool, changeOptions) }
    on<ChannelState.Idle, ChannelEvent.Request.ResetSettings> { ChannelState.ResettingSettings(channel, tool, changeOptions) }
    on<ChannelState.Idle, ChannelEvent.ConfigurationRequired> { ChannelState.ApplyingConfigurator(channel, tool, changeOptions, it.configurator) }
    on<ChannelState.Idle, ChannelEvent.ConfigurationOnClosedToolRequired> { ChannelState.ConfigurationPending(channel, tool, changeOptions, it.terminator, it.configurator) }
    on<ChannelState.ApplyingConfigurator, ChannelEvent.Completed> { ChannelState.Idle(it.channel, it.tool, changeOptions) }
    on<ChannelState.ApplyingConfigurator, ChannelEvent.Failed> { ChannelState.Idle(channel, tool, changeOptions) }
    // The tool closed, its configurator is applied.
    on<ChannelState.ConfigurationPending, ChannelEvent.Completed> { ChannelState.ApplyingConfigurator(it.channel, it.tool, changeOptions, configurator) }
    on<ChannelState.ConfigurationPending, ChannelEvent.Failed> { ChannelState.Idle(channel, tool, changeOptions) }
    on<ChannelState.ConfigurationPending, ChannelEvent.Request.Cancel> { ChannelState.Idle(channel, tool, changeOptions) }
    on<ChannelState.ResettingSettings, ChannelEvent.Completed> { ChannelState.Idle(it.channel, it.tool, changeOptions) }
    on<ChannelState.CheckingForUpdates, ChannelEvent.Refreshed> { ChannelState.Idle(it.toolInstance.channel, it.toolInstance.tool, it.changeOptions) }
    on<ChannelState.CheckingForUpdates, ChannelEvent.Request.Cancel> { ChannelState.Idle(channel, tool, changeOptions) }
    on<ChannelState.Recovering, ChannelEvent.Completed> { refreshing() }

    // Uninstalling
    on<ChannelState.Uninstalling, ChannelEvent.Uninstalled> { ChannelState.Uninstalled(channel, tool) }
    on<ChannelState.Uninstalling, ChannelEvent.UninstallFailed> { ChannelState.Idle(channel, tool, changeOptions) }

    // Updates by patches, and roll-back from a backup
    on<ChannelState.PatchDownloading, ChannelEvent.Downloaded> { ChannelState.PatchVerifying(channel, tool, changeOptions, build, patches.patches.zip(it.files)) }
    on<ChannelState.PatchDownloading, ChannelEvent.Failed> { ChannelState.Downloading(channel, tool, changeOptions, build) }
    on<ChannelState.PatchDownloading, ChannelEvent.Request.Cancel> { ChannelState.Idle(channel, tool, changeOptions) }
    on<ChannelState.PatchVerifying, ChannelEvent.VerificationSuccessful> { ChannelState.Patching(channel, tool, changeOptions, build, patches) }
    on<ChannelState.PatchVerifying, ChannelEvent.VerificationFailed> { ChannelState.Downloading(channel, tool, changeOptions, build) }
    on<ChannelState.PatchVerifying, ChannelEvent.Request.Cancel> { ChannelState.Idle(channel, tool, changeOptions) }
    on<ChannelState.Patching, ChannelEvent.PatchingSuccessful> { ChannelState.Installing(channel, tool, changeOptions, build, it.directory) }
    on<ChannelState.Patching, ChannelEvent.PatchingFailed> { ChannelState.Downloading(channel, tool, changeOptions, build) }
    on<ChannelState.Patching, ChannelEvent.Request.Cancel> { ChannelState.Idle(channel, tool, changeOptions) }
    on<ChannelState.BackupVerifying, ChannelEvent.VerificationSuccessful> { ChannelState.Installing(channel, tool, changeOptions, build, backupDirectory) }
    on<ChannelState.BackupVerifying, ChannelEvent.VerificationFailed> { ChannelState.Downloading(channel, tool, changeOptions, build) }
    on<ChannelState.BackupVerifying, ChannelEvent.Request.Cancel> { ChannelState.Idle(channel, tool, changeOptions) }

    // Updates that wait for the tool to close, and failed updates
    on<ChannelState.UpdatePending, ChannelEvent.Request.Update> { ChannelState.Installing(channel, tool, changeOptions, build, directory) }
    on<ChannelState.UpdatePending, ChannelEvent.Request.Cancel> { ChannelState.CancellingPendingUpdate(channel, tool, changeOptions, directory) }
    on<ChannelState.UpdatePending, ChannelEvent.Failed> { ChannelState.CancellingPendingUpdate(channel, tool, changeOptions, directory) }
    on<ChannelState.UpdatePending, ChannelEvent.UninstallFailed> { copy(reason = it.reason) }
    on<ChannelState.UpdatePending, ChannelEvent.Refresh> { ChannelState.RefreshingPendingUpdate(channel, tool, changeOptions, build, directory, reason) }
    on<ChannelState.RefreshingPendingUpdate, ChannelEvent.Refreshed> { ChannelState.CancellingPendingUpdate(channel, tool, it.changeOptions, directory) }
    on<ChannelState.RefreshingPendingUpdate, ChannelEvent.Completed> { ChannelState.UpdatePending(channel, tool, changeOptions, build, directory, reason) }
    on<ChannelState.CancellingPendingUpdate, ChannelEvent.Completed> { ChannelState.Refreshing(it.channel, it.tool, changeOptions) }
    // The failure is recorded as a skip is, so the update is tried again only once its postponement ends.
    on<ChannelState.UpdateFailed, ChannelEvent.UpdatePostponed> {
        // The failed update from the event goes into the channel's filter. The refresh that
        // follows then computes options with that filter.
        ChannelState.Refreshing(channel.copy(updateFilter = channel.updateFilter.copy(failedUpdate = it.failedUpdate)), tool, changeOptions)
    }
    on<ChannelState.InstallationUnsuccessful, ChannelEvent.Request.Cancel> { State.PrepareInstallationFailed(tool, reason) }
    on<State.PrepareInstallationFailed, ChannelEvent.Request.Cancel> { this }

    // Updating the app itself
    on<ChannelState.SelfUpdatePending, ChannelEvent.Request.Update> { ChannelState.SelfUpdate(channel, tool, changeOptions, build, unpackedDirectory) }
    on<ChannelState.SelfUpdatePending, ChannelEvent.WaitForUserAction> { this }
    on<ChannelState.SelfUpdatePending, ChannelEvent.Request.Cancel> { ChannelState.CancellingPendingUpdate(channel, tool as InstalledTool, changeOptions, unpackedDirectory) }
    on<ChannelState.SelfUpdate, ChannelEvent.Failed> { ChannelState.Refreshing(channel, tool as InstalledTool, changeOptions) }
}.map
