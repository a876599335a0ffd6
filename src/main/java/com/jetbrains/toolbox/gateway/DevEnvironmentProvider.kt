package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.platform.image.ImageData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import java.io.Closeable
import java.net.URI

/**
 * Represents a possible plugin to provide environments. Can be used to observe the current list
 * or provide a UI to create a new one.
 */
interface DevEnvironmentProvider : Closeable {

    /**
     * Reported as pluginId in usage statistics.
     */
    val id: DevEnvironmentProviderId

    /**
     * The user friendly name of the environment provider.
     */
    val name: String

    /**
     * Indicates if a new environment can be created by the user.
     *
     * Specifically, if [newEnvironmentPage] should return something.
     */
    val canCreateNewEnvironments: Boolean

    val isSingleEnvironment: Boolean

    val coroutineScope: CoroutineScope

    /**
     * Null by default, meaning the provider has no icon.
     */
    val icon: ImageData? get() = null

    val backgroundColors: BackgroundColors

    val islandColors: ThemeColor

    /**
     * Environments currently provided by the plugin.
     */
    val environments: StateFlow<List<DevEnvironment>>

    val environmentHints: StateFlow<List<EnvironmentHint>>

    val isLoading: StateFlow<Boolean>

    /**
     * Both empty-state values default to null unless a provider overrides them.
     */
    val noEnvironmentsIcon: ImageData? get() = null

    val noEnvironmentsDescription: String? get() = null

    /**
     * Text shown while environments are loading.
     */
    val loadingEnvironmentsDescription: LocalizableString? get() = null

    /**
     * UI to create a new environment; throws `IllegalStateException` by default.
     */
    fun newEnvironmentPage(): UiPage = error("No UI for new environment available")

    /**
     * Returns null unless a provider overrides it.
     */
    fun overridePage(): UiPage? = null

    /**
     * Provide extra actions to show in the header
     */
    val extraActions: StateFlow<List<ActionDescription>>

    /**
     * Null by default. Usage statistics count a provider as having accounts only when this returns
     * a non-null value.
     */
    fun accountDropDown(): AccountDropdownField? = null

    /**
     * Handles a URI addressed to this provider.
     */
    suspend fun handleUri(uri: URI)

    fun setVisible(visible: Boolean)

    val diagnosticInfoCollector: DiagnosticInfoCollector?


}
