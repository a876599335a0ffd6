/*
 * Declares what a remote-development plugin offers the app: a flow of its environments, icons and
 * texts for the empty and loading cases, optional pages, actions and an account menu, and
 * callbacks for URIs, visibility, refresh and shutdown. Most members default to null, an empty
 * string or a no-op. An implementation must supply name, environments, svgIcon, the two flags,
 * handleUri, setVisible and close.
 */
package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import java.net.URI
import kotlinx.coroutines.flow.StateFlow

/**
 * What a remote-development plugin offers: its environments and its pages.
 */
interface RemoteProvider {
    val name: String

    val environments: StateFlow<LoadableState<List<RemoteProviderEnvironment>>>

    val svgIcon: SvgIcon?

    val noEnvironmentsSvgIcon: SvgIcon? get() = null

    /**
     * This is a plain String rather than a LocalizableString like the loading text, and it is
     * empty by default.
     */
    val noEnvironmentsDescription: String get() = ""

    val loadingEnvironmentsDescription: LocalizableString? get() = null

    val canCreateNewEnvironments: Boolean

    val isSingleEnvironment: Boolean

    val diagnosticInfoCollector: DiagnosticInfoCollector? get() = null

    val newEnvironmentUiPage: UiPage? get() = null

    /**
     * A page shown instead of the environments, such as a sign-in page.
     */
    val overrideUiPage: UiPage? get() = null

    val additionalPluginActions: StateFlow<List<ActionDescription>>? get() = null

    val accountDropDown: AccountDropdownField? get() = null

    suspend fun handleUri(uri: URI)

    fun setVisible(visibilityState: ProviderVisibilityState)

    /**
     * This is a no-op by default, so a provider that never reloads on request need not override
     * it.
     */
    fun refresh() {
    }

    fun close()
}
