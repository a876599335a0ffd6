/*
 * The base class a provider extends for each environment. The id is fixed at construction, while
 * the name, state, description, actions and issues are published as flows that change over time.
 * Subclasses must supply state, description, connectionRequest, actionsList and getContentsView.
 * Every other member has a default, such as both standard tabs, all settings sections, no hooks
 * and no delete action.
 */
package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * An environment of a [RemoteProvider].
 */
abstract class RemoteProviderEnvironment(val id: String) {
    /**
     * The shown name; writing it renames the environment.
     */
    open val nameFlow: MutableStateFlow<String> = MutableStateFlow(id)

    /**
     * Reads and writes go straight through nameFlow, so assigning name emits on nameFlow. Because
     * nameFlow is open, an override also changes where name is stored. Until it is renamed, an
     * environment with id "env-1" shows as "env-1".
     */
    open var name: String
        get() = nameFlow.value
        set(value) {
            nameFlow.value = value
        }

    open val secondaryInformation: String? = null

    abstract val state: StateFlow<RemoteEnvironmentState>

    abstract val description: StateFlow<EnvironmentDescription>

    /**
     * Emits true when the environment asks the app to connect, false to disconnect.
     */
    abstract val connectionRequest: Flow<Boolean>

    abstract val actionsList: StateFlow<List<ActionDescription>>

    open val supportedFeatures: Set<RemoteEnvironmentAbility> = emptySet()

    open val additionalEnvironmentInformation: Map<LocalizableString, String> = emptyMap()

    open val beforeConnectionHooks: List<BeforeConnectionHook> = emptyList()

    open val afterDisconnectHooks: List<AfterDisconnectHook> = emptyList()

    /**
     * The delete action, or null when the environment can't be deleted now.
     */
    open val deleteActionFlow: StateFlow<(() -> Unit)?> = MutableStateFlow(null)

    open val pageTabs: List<TabDefinition> = listOf(TabDefinition.toolsTab(), TabDefinition.projectsTab())

    /**
     * Defaults to every SettingsSection entry, so a subclass hides sections by overriding this
     * with a smaller set.
     */
    open val availableSettingsSections: Set<SettingsSection> = SettingsSection.entries.toSet()

    /**
     * emptyFlow never emits, so by default no issue is ever reported.
     */
    open val environmentIssueFlow: Flow<EnvironmentIssue?> = emptyFlow()

    open val diagnosticInfoCollector: DiagnosticInfoCollector? = null

    abstract suspend fun getContentsView(): EnvironmentContentsView

    open fun setVisible(visibilityState: EnvironmentVisibilityState) {
    }

    /**
     * Called when the user removes the environment.
     */
    open fun onDelete() {
    }
}
