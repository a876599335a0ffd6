package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Represents an environment that can be connected to, or adjusted
 */
interface DevEnvironment {
    /**
     * Id of the provider that supplies this environment.
     */
    val pluginId: DevEnvironmentProviderId

    /**
     * Id of the environment, made of a provider id and an environment id.
     *
     * Its string form is `<provider-id>:<env-id>`.
     */
    val id: DevEnvironmentId

    /**
     * A user readable name of the environment.
     */
    val name: StateFlow<String>

    /**
     * A plain String rather than a StateFlow like name, so changes to it cannot be observed.
     */
    val secondaryInformation: String

    /**
     * User-friendly state of this environment.
     */
    val state: StateFlow<RemoteEnvironmentState>

    /**
     * The current state of the attached agent, if any.
     */
    val agentState: StateFlow<AgentState>

    /**
     * The current description of the environment.
     */
    val descriptionState: StateFlow<EnvironmentDescription>

    /**
     * The current state of the environment.
     */
    val basicEnvironmentState: StateFlow<DevEnvironmentContentsState>

    /**
     * Actions (buttons) to show, that should manipulate this environment
     */
    val actions: StateFlow<List<ActionDescription>>

    /**
     * Content to show in the detail view.
     */
    val viewContentConfig: ViewContentConfig

    /**
     * Provides additional infos about the project/environment for diagnostics; null when there are none.
     */
    val diagnosticInfoCollector: DiagnosticInfoCollector?

    /**
     * Provides additional information to show in the additional info field
     */
    val additionalInformation: Map<LocalizableString, String>

    /**
     * Statistics of the transport to the environment.
     */
    val transportStats: StateFlow<TransportStatistics>

    /**
     * Grab the RPC interfaces, if available.
     */
    val rawInterfaces: StateFlow<RawInterfaces?>

    val toolProcessManager: ToolProcessManager

    /**
     * A scope bound to this environment.
     */
    val environmentScope: CoroutineScope

    /**
     * Indicates if the environment is currently visible to the user.
     */
    fun setVisibility(visible: Boolean, windowFocused: Boolean, extensionsVisible: Boolean)

    /**
     * Defaults to an empty list, so an implementation reports no features unless it overrides
     * this.
     */
    suspend fun getFeatures(): List<DevEnvironmentFeature> {
        return emptyList()
    }

    /**
     * Read together with setName, which callers use to rename the environment.
     */
    val isRenameable : Boolean
    fun setName(name: String)


    /**
     * Suspending, so callers must be in a coroutine and the answer may take time to produce.
     */
    suspend fun isUpdatedManually(): Boolean

    /**
     * A plain Flow rather than a StateFlow, so there is no current issue to read, only emitted
     * ones.
     */
    val issueFlow: Flow<EnvironmentIssue>

    /**
     * Has no members and serves only as a named object.
     */
    object Factory
}
