/*
 * Adapts one server-side dev environment record (DevEnv) to the Toolbox remote-environment model.
 * The current DevEnv lives in internalDevEnvFlow, and the state, name, description, action list,
 * delete action and issue flows are all derived from it. update() is the one place that replaces
 * it, and it also refreshes the projects view. A user action first applies an optimistic local
 * state, then launches a server request in pluginScope whose answer is passed to update, or whose
 * failure is shown as an error. Coroutines started in the init blocks connect or disconnect on
 * state changes and keep the name in sync both ways, using a per-environment auto-connect flag
 * kept in settingsStore.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AfterDisconnectHook
import com.jetbrains.toolbox.api.remoteDev.BeforeConnectionHook
import com.jetbrains.toolbox.api.remoteDev.ConnectionCancelledException
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.ssh.fullSSHDescription
import com.jetbrains.toolbox.gateway.spaceport.ssh.sshConnectionString
import com.jetbrains.toolbox.gateway.spaceport.utils.LockableState
import com.jetbrains.toolbox.gateway.spaceport.utils.ProductIcons
import com.jetbrains.toolbox.network.DownloadManager

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The id handed to the superclass is initialDevEnv.id, and it is the id used for every server
 * request below.
 */
data class SpaceportEnvironment internal constructor(
    private val initialDevEnv: DevEnv,
    private val instanceUrl: String,
    private val actions: SpaceportActions,
    private val account: SpaceportAccount,
    private val pluginScope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val agentDistribution: ToolboxAgentDistributionProvider,
    private val desktopManager: LocalDesktopManager,
    private val toolboxUi: ToolboxUi,
    private val errorsManager: CodeCanvasErrorManager,
    private val logger: Logger,
    private val environmentStateColorPalette: EnvironmentStateColorPalette,
    private val featureFlags: StateFlow<List<String>>,
    private val settingsStore: CodeCanvasSettings,
    private val ideConnectionHelper: IdeConnectionHelper,
    private val reporter: CodeCanvasReporter,
    private val customLaunchService: CustomLaunchService,
    private val i18n: LocalizableStringFactory
) : RemoteProviderEnvironment(initialDevEnv.id) {

    /**
     * Holds the latest DevEnv. This class writes it only through update(), and every derived flow
     * reads its state.
     */
    private val internalDevEnvFlow = LockableState(initialDevEnv)

    /**
     * The when branches below compare states against these exact fields, so
     * transformInternalToRemoteState must return these instances rather than build new ones. This
     * one is used for server state "Hibernating".
     */
    private val stoppingState = CustomRemoteEnvironmentStateV2(
        i18n.ptrl("Stopping"),
        environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Restarting),
        isProgress = false,
        icon = EnvironmentStateIcons.Connecting,
    )

    /**
     * Used for server state "Hibernated". While it is current, the issue offers wakeAction and the
     * Activate action is enabled.
     */
    private val stoppedState = CustomRemoteEnvironmentStateV2(
        i18n.ptrl("Stopped"),
        environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Hibernated),
        isFallbackShown = true,
        icon = EnvironmentStateIcons.Hibernated,
        isPermanent = true,
    )

    /**
     * Used whenever delayedDeletion is set or the server state is "ScheduledForDeletion". While it
     * is current, deleteActionFlow yields null.
     */
    private val delayedDeletionState = CustomRemoteEnvironmentStateV2(
        i18n.ptrl("Scheduled for deletion"),
        environmentStateColorPalette.getColor(StandardRemoteEnvironmentState.Deleting),
        isProgress = false,
        icon = EnvironmentStateIcons.NoIcon
    )

    /**
     * For example, a DevEnv with state "Active" and no delayedDeletion maps to
     * StandardRemoteEnvironmentState.Active.
     */
    override val state = internalDevEnvFlow.state.mapState { it.transformInternalToRemoteState() }

    /**
     * Written by the delayed-deletion watcher below, which never overwrites an Error value with an
     * empty description.
     */
    override val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))

    /**
     * true asks for a connection and false for a disconnect. replay = 1 keeps the last request for
     * a collector that subscribes later.
     */
    override val connectionRequest: MutableSharedFlow<Boolean> = MutableSharedFlow(replay = 1)

    /**
     * A snapshot taken at construction, so fields read from it (id, name, ideType) keep their
     * initial values. Code that needs current data reads internalDevEnvFlow.state.value instead.
     */
    private val devEnv = internalDevEnvFlow.state.value

    /**
     * The same toString() key registers the custom launcher in init and removes it in
     * deleteEnvironment.
     */
    private val devEnvironmentId = DevEnvironmentId(DevEnvironmentProviderId("spaceport"), devEnv.id)

    /**
     * Shares the DevEnv state flow; update() also pushes each new DevEnv's projects into it.
     */
    private val contentsView = CodeCanvasContentsView(
        internalDevEnvFlow.state, actions, account, logger, agentDistribution, pluginScope
    )

    /**
     * Runs before a connection and marks the environment for auto-connect. If the server offers
     * REACTIVATE, it starts activation, hands the IDE connection to ideConnectionHelper, and
     * throws to cancel the current attempt. The state watcher can then connect once the state
     * turns Active, because the flag is now true.
     */
    private val autoConnectBefore = BeforeConnectionHook {
        settingsStore.setAutoConnect(devEnv.id, true)

        if (internalDevEnvFlow.state.value.access.availableActions.contains("REACTIVATE")) {
            this@SpaceportEnvironment.activateEnvironment()

            ideConnectionHelper.connectToIde(devEnv.id, devEnv.ideType.productCode, devEnv.ideVersionDetails.build)
            throw ConnectionCancelledException("")
        }
    }

    /**
     * Only a manual disconnect clears auto-connect. Other disconnects leave the stored flag
     * unchanged.
     */
    private val beforeDisconnect = object : AfterDisconnectHook {
        override fun afterDisconnect(manualDisconnect: Boolean) {
            if (manualDisconnect) {
                settingsStore.setAutoConnect(devEnv.id, false)
            }
        }
    }

    /**
     * Two-way. Server names flow in through the watcher in the third init block, and edits flow
     * out to the server through the rename watcher after it.
     */
    override val nameFlow = MutableStateFlow(devEnv.name)
    /**
     * Computed once from the construction-time DevEnv and not updated afterwards.
     */
    override val secondaryInformation = devEnv.configurationSource.devConfiguration.name

    init {
        // null means no stored preference. An existing false is kept, so a user who turned
        // auto-connect off is not overridden.
        if (settingsStore.autoConnectStatus(devEnv.id) == null) {
            // New environments will be automatically connected immediately.
            settingsStore.setAutoConnect(devEnv.id, true)
        }

        // Only environments whose toolboxId is "VSCode" register a custom launcher. Its URI is
        // fetched each time getUri is called.
        if (devEnv.ideType.toolboxId == "VSCode") {
            customLaunchService.addProvider(devEnvironmentId.toString(), object : CustomLaunchService.Provider {
                override val name = devEnv.ideType.names.clientShortName
                override val icon = ProductIcons.vsCode?.let { SvgIcon(it) }

                // Any failure, including the exception from getOrThrow, is logged and turned into
                // a null URI. A successful response without redirectUrl also gives null.
                override suspend fun getUri(): URI? {
                    return try {
                        val fetchResponse = actions.fetchOpenLinks(account, devEnv.id).getOrThrow()

                        fetchResponse.redirectUrl?.let { URI.create(it) }
                    } catch (e: Throwable) {
                        logger.error(e) { "Failed to load open link for dev env (${devEnv.id})" }
                        null
                    }
                }
            })
        }
    }

    init {
        // collectLatest cancels handling of an older state when a newer one arrives. Active with
        // auto-connect true leads to connect. Scheduled for deletion, stopped and stopping lead to
        // disconnect. Every other state does nothing.
        pluginScope.launch {
            state.collectLatest {
                when {
                    it == StandardRemoteEnvironmentState.Active -> {
                        if (settingsStore.autoConnectStatus(devEnv.id) == true) {
                            connect()
                        }
                    }
                    it is CustomRemoteEnvironmentStateV2 -> {
                        when (it) {
                            // This when has no else branch, so other custom states are ignored.
                            delayedDeletionState, stoppedState, stoppingState -> disconnect()
                        }
                    }
                }
            }
        }
    }

    init {
        pluginScope.launch {
            // Copies each server name into nameFlow. The rename watcher then sees an equal name
            // and sends nothing.
            internalDevEnvFlow.state.mapState { it.name }.collect {
                nameFlow.value = it
            }
        }
    }

    init {
        pluginScope.launch {
            nameFlow.collect {
                // Only names that differ from the current server name are sent, so values that
                // came from the server are not echoed back. If the rename fails, nameFlow keeps
                // the edited value, and the error is shown under the key "env-rename-failed".
                if (it != internalDevEnvFlow.state.value.name) {
                    try {
                        actions.renameDevEnvironment(account, id, it).getOrThrow()
                    } catch (e: Throwable) {
                        logger.error(e, "Failed to rename environment")
                        errorsManager.showError(
                            "env-rename-failed",
                            i18n.ptrl("Failed to rename environment"),
                            e.message?.let { msg -> i18n.pnotr(msg) } ?: i18n.ptrl("Unknown error, try again later")
                        )
                    }
                }
            }
        }
    }

    init {
        pluginScope.launch {
            internalDevEnvFlow.state.collect {
                // A pending deletion replaces the description with the deletion time, formatted by
                // toHumanReadableTime. Otherwise the description is cleared, unless it currently
                // holds an Error.
                if (it.delayedDeletion != null) {
                    description.value = EnvironmentDescription.General(
                        i18n.ptrl(
                            "That environment will be deleted at {{delayedDeletion}}.",
                            "delayedDeletion" to toHumanReadableTime(it.delayedDeletion.deleteAt.timestamp)
                        )
                    )
                } else if (description.value !is EnvironmentDescription.Error) {
                    description.value = EnvironmentDescription.General(null)
                }
            }
        }
    }

    /**
     * Renaming is the only ability declared; it is served by the nameFlow watcher above.
     */
    override val supportedFeatures = setOf(RemoteEnvironmentAbility.CAN_RENAME)
    /**
     * Rebuilt whenever the DevEnv or the feature flags change. SharingStarted.Eagerly starts
     * collection at once, and the list is empty until the first combined value arrives.
     */
    override val actionsList = combine(internalDevEnvFlow.state, featureFlags, ::createActions)
        .stateIn(pluginScope, SharingStarted.Eagerly, listOf())
    /**
     * For example, after optimisticUpdate("Deleting") the state becomes Deleting, so this yields
     * null and the delete action disappears while the request runs.
     */
    override val deleteActionFlow = state.mapState {
        if (it != delayedDeletionState && it != StandardRemoteEnvironmentState.Deleting && it != StandardRemoteEnvironmentState.Deleted) {
            ::deleteEnvironment
        } else {
            null
        }
    }

    override val pageTabs = listOf(TabDefinition.projectsTab())
    override val availableSettingsSections = setOf(
        SettingsSection.ABOUT_ENVIRONMENT,
        SettingsSection.ADVANCED,
    )

    /**
     * Offered by the issue shown for stoppedState.
     */
    private val wakeAction = object : RunnableActionDescription {
        override val label = i18n.ptrl("Activate environment")

        override fun run() {
            this@SpaceportEnvironment.activateEnvironment()
        }
    }

    /**
     * The same instance appears both in the action list and in the issue for a scheduled deletion.
     */
    private val cancelDeleteAction = object : RunnableActionDescription {
        override val label = i18n.ptrl("Cancel deletion")

        override fun run() {
            this@SpaceportEnvironment.cancelDeletion()
        }
    }

    /**
     * Each read builds a new single-element list around the same hook.
     */
    override val beforeConnectionHooks: List<BeforeConnectionHook> get() {
        return listOf(autoConnectBefore)
    }

    override val afterDisconnectHooks: List<AfterDisconnectHook> get() {
        return listOf(beforeDisconnect)
    }

    /**
     * A set delayedDeletion wins over the state string. For example, "Hibernated" maps to
     * stoppedState, and an unrecognised string such as "Paused" maps to Initializing.
     */
    private fun DevEnv.transformInternalToRemoteState(): RemoteEnvironmentState {
        if (delayedDeletion != null) {
            return delayedDeletionState
        }

        return when (state) {
            "Created" -> StandardRemoteEnvironmentState.Created
            "Deleted" -> StandardRemoteEnvironmentState.Deleted
            "ScheduledForDeletion" -> delayedDeletionState
            "Activating" -> StandardRemoteEnvironmentState.Activating
            "Hibernated" -> stoppedState
            "Unhealthy" -> StandardRemoteEnvironmentState.Unhealthy
            "Hibernating" -> stoppingState
            "Deleting" -> StandardRemoteEnvironmentState.Deleting
            "FailedToStart" -> StandardRemoteEnvironmentState.FailedToStart
            "Active" -> StandardRemoteEnvironmentState.Active
            "Failed" -> StandardRemoteEnvironmentState.Failed
            else -> StandardRemoteEnvironmentState.Initializing
        }
    }

    /**
     * Shows the expected state at once by copying the current DevEnv with a new state string. The
     * server's answer replaces it later through environmentRequest. A failed request does not call
     * update, so the optimistic value remains until the next update.
     */
    private fun optimisticUpdate(optimisticState: String) {
        update(internalDevEnvFlow.state.value.copy(state = optimisticState))
    }

    /**
     * Used by the Activate action, wakeAction and the before-connection hook.
     */
    private fun activateEnvironment() {
        optimisticUpdate("Activating")

        pluginScope.launch {
            internalDevEnvFlow.withLock(activateEnvironmentLock())
        }
    }

    /**
     * Sets auto-connect so that the state watcher connects again once the environment reports
     * Active.
     */
    private fun restartEnvironment() {
        optimisticUpdate("Initializing")
        settingsStore.setAutoConnect(devEnv.id, true)

        pluginScope.launch {
            internalDevEnvFlow.withLock(restartEnvironmentLock())
        }
    }

    /**
     * Disconnects before sending the stop request. The optimistic "Hibernating" maps to
     * stoppingState, which also makes the state watcher request a disconnect.
     */
    private fun stopEnvironment() {
        optimisticUpdate("Hibernating")

        pluginScope.launch {
            disconnect()
            internalDevEnvFlow.withLock(stopEnvironmentLock())
        }
    }

    /**
     * Clears delayedDeletion and sets "Hibernated" locally, so the state becomes stoppedState
     * before the server answers.
     */
    private fun cancelDeletion() {
        update(internalDevEnvFlow.state.value.copy(state = "Hibernated", delayedDeletion = null))

        pluginScope.launch {
            internalDevEnvFlow.withLock(cancelDeletionLock())
        }
    }

    /**
     * The order of the list is fixed: cancel deletion, Restart, Open in Web (always present),
     * Stop, Activate, the SSH entries, then Report problem. Which of these appear depends on the
     * server's availableActions strings, the SSH parameters and the flags.
     */
    private fun createActions(env: DevEnv, flags: List<String>): List<RunnableActionDescription> {
        val actions = mutableListOf<RunnableActionDescription>()

        if (env.delayedDeletion != null) {
            actions.add(cancelDeleteAction)
        }

        if (env.access.availableActions.contains("RESTART")) {
            actions.add(object : RunnableActionDescription {
                override val label = i18n.ptrl("Restart")

                override fun run() {
                    this@SpaceportEnvironment.restartEnvironment()
                }
            })
        }

        actions.add(object : RunnableActionDescription {
            override val label = i18n.ptrl("Open in Web")

            override fun run() {
                // The link is built from instanceUrl and the construction-time environment id.
                desktopManager.openUrl(
                    URI("$instanceUrl/all-ns/rd/environment/${devEnv.id}").toURL()
                )
            }
        })

        if (env.access.availableActions.contains("STOP")) {
            actions.add(
                object : RunnableActionDescription {
                    override val label = i18n.ptrl("Stop")

                    override fun run() {
                        this@SpaceportEnvironment.stopEnvironment()
                    }
                }
            )
        }

        if (env.access.availableActions.contains("REACTIVATE")) {
            actions.add(
                object : RunnableActionDescription {
                    override val label = i18n.ptrl("Activate")
                    // Evaluated once, when the list is built, not when the action is clicked.
                    override val isEnabled = state.value == stoppedState

                    override fun run() {
                        this@SpaceportEnvironment.activateEnvironment()
                    }
                }
            )
        }

        // null when the DevEnv has no SSH parameters or the extension returns null. In that case
        // neither SSH entry is added.
        val sshConnectionString = env.sshConnectionParams?.sshConnectionString(i18n)
        if (sshConnectionString != null) {
            actions.add(object : RunnableActionDescription {
                override val label = i18n.ptrl("SSH connection…")
                // Reports false for isSuitableForEnvironmentView; the private setter keeps it from
                // being changed outside this object.
                override var isSuitableForEnvironmentView = false
                    private set

                override fun run() {
                    pluginScope.launch {
                        openSshConnection(sshConnectionString)
                    }
                }
            })

            // Added only when an SSH connection string exists. It reads the current env, like
            // the connection string above.
            val fullSSHDescription = env.sshConnectionParams?.fullSSHDescription(i18n)
            if (fullSSHDescription != null) {
                actions.add(object : RunnableActionDescription {
                    override val label = i18n.ptrl("SSH config…")
                    override var isSuitableForEnvironmentView = false
                        private set

                    override fun run() {
                        pluginScope.launch {
                            openSshConfig(fullSSHDescription)
                        }
                    }
                })
            }
        }

        // Offered only when the feature flags contain "RD_TROUBLESHOOT_CLIENT_LOGS".
        if (flags.contains("RD_TROUBLESHOOT_CLIENT_LOGS")) {
            actions.add(object : RunnableActionDescription {
                override val label = i18n.ptrl("Report problem")
                override var isSuitableForEnvironmentView = false
                    private set

                override fun run() {
                    pluginScope.launch {
                        reportProblem()
                    }
                }
            })
        }

        return actions
    }

    /**
     * The request goes out through connectionRequest; this class does not open the connection
     * itself.
     */
    private suspend fun connect() {
        logger.debug("Connecting to ${devEnv.name}")
        connectionRequest.emit(true)
    }

    /**
     * Public, unlike connect, so code outside this class can request a disconnect.
     */
    suspend fun disconnect() {
        connectionRequest.emit(false)
    }

    override suspend fun getContentsView(): EnvironmentContentsView {
        return contentsView
    }

    /**
     * Steps run in this order: optimistic "Deleting" (which hides the delete action), disconnect,
     * removal of the custom launcher, and then the server request. The launcher is removed before
     * the request, even if the request later fails.
     */
    private fun deleteEnvironment() {
        pluginScope.launch {
            optimisticUpdate("Deleting")

            disconnect()

            customLaunchService.removeProvider(devEnvironmentId.toString())

            internalDevEnvFlow.withLock(deleteEnvironmentLock())
        }
    }

    /**
     * Visibility changes are ignored.
     */
    override fun setVisible(visible: EnvironmentVisibilityState) {
    }

    /**
     * Called by other code in the module and after each successful server request. It keeps the
     * state holder and the projects view on the same DevEnv.
     */
    internal fun update(env: DevEnv) {
        internalDevEnvFlow.update(env)
        contentsView.updateProjects(env)
    }

    /**
     * Each read of this property builds a new derived flow. For example, stoppedState maps to an
     * issue offering wakeAction, and Active maps to null.
     */
    override val environmentIssueFlow: Flow<EnvironmentIssue?>
        get() = state.mapState { state ->
            when {
                state is CustomRemoteEnvironmentStateV2 -> {
                    when (state) {
                        delayedDeletionState -> {
                            EnvironmentIssue(
                                i18n.ptrl("The environment is scheduled for deletion"), listOf(cancelDeleteAction)
                            )
                        }

                        stoppedState -> {
                            EnvironmentIssue(
                                i18n.ptrl("The environment is stopped"), listOf(wakeAction)
                            )
                        }

                        stoppingState -> {
                            EnvironmentIssue(
                                i18n.ptrl("The environment is stopping…"), listOf(), false, true
                            )
                        }

                        else -> {
                            null
                        }
                    }
                }

                StandardRemoteEnvironmentState.Unhealthy == state -> {
                    EnvironmentIssue(
                        i18n.ptrl("The IDE is unhealthy"), listOf(), false, true
                    )
                }

                StandardRemoteEnvironmentState.Initializing == state ||
                        StandardRemoteEnvironmentState.Restarting == state ||
                        StandardRemoteEnvironmentState.Activating == state
                -> {
                    EnvironmentIssue(
                        i18n.ptrl("The environment is starting…"), listOf(), false, true
                    )
                }

                StandardRemoteEnvironmentState.Deleting == state ||
                        StandardRemoteEnvironmentState.Deleted == state
                -> {
                    EnvironmentIssue(
                        i18n.ptrl("The environment is deleted"), listOf(), true
                    )
                }

                StandardRemoteEnvironmentState.Failed == state ||
                        StandardRemoteEnvironmentState.FailedToStart == state
                -> {
                    EnvironmentIssue(
                        i18n.ptrl("The environment failed to start"), listOf(), true
                    )
                }

                else -> {
                    null
                }
            }
        }

    /**
     * A request that changes the environment on the server; its answer replaces the environment,
     * and a failure is shown.
     */
    private fun environmentRequest(failure: LocalizableString, request: suspend () -> Result<DevEnv>): suspend () -> Unit = {
        request()
            .onSuccess { update(it) }
            .onFailure { e ->
                logger.error(e, "Request for environment $id failed")
                // Every request failure shares the key "env-request-failed". The detail is the
                // exception message or, failing that, a generic text.
                errorsManager.showError("env-request-failed", failure, e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later"))
            }
    }

    /**
     * Each of these builders returns a suspend function that the corresponding action passes to
     * internalDevEnvFlow.withLock.
     */
    private fun activateEnvironmentLock() =
        environmentRequest(i18n.ptrl("Failed to activate environment")) { actions.activateDevEnvironment(account, id) }

    private fun restartEnvironmentLock() =
        environmentRequest(i18n.ptrl("Failed to restart environment")) { actions.restartDevEnvironment(account, id) }

    private fun stopEnvironmentLock() =
        environmentRequest(i18n.ptrl("Failed to stop environment")) { actions.stopDevEnvironment(account, id) }

    private fun cancelDeletionLock() =
        environmentRequest(i18n.ptrl("Failed to cancel deletion")) { actions.cancelDeletion(account, id) }

    private fun deleteEnvironmentLock() =
        environmentRequest(i18n.ptrl("Failed to delete environment")) { actions.deleteDevEnvironment(account, id) }

    /**
     * Both SSH entries show a read-only popup with the prepared description; they do not open a
     * terminal.
     */
    private suspend fun openSshConnection(description: List<DescriptionTree>) =
        toolboxUi.showInfoPopup(i18n.ptrl("SSH connection"), description, null)

    private suspend fun openSshConfig(description: List<DescriptionTree>) =
        toolboxUi.showInfoPopup(i18n.ptrl("SSH config"), description, null)

    /**
     * Sends the superclass id of this environment to the reporter.
     */
    private suspend fun reportProblem() = reporter.reportProblem(id)

    /**
     * A server time, in milliseconds since the epoch, in this machine's zone and format.
     */
    private fun toHumanReadableTime(timestamp: Long): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
}
