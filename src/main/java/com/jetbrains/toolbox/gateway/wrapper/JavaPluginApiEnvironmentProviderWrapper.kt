/*
 * Adapts a plugin's provider object to the host's provider interface, forwarding most properties
 * to the plugin instance and filling gaps with defaults. Colours come from the extension's JSON
 * metadata, hints from the hint service, and visibility changes go to the visibility manager. The
 * environment list and loading flag are flows handed in by the constructor's caller, so whoever
 * holds them drives what the host sees. URI handling runs in the plugin's coroutine context, and
 * close cancels that scope and then closes the plugin.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.ui.image.toImageData
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Wraps a [RemoteProvider] as a [DevEnvironmentProvider].
 */
class JavaPluginApiEnvironmentProviderWrapper internal constructor(
    override val id: DevEnvironmentProviderId,
    private val pluginCoroutineScope: CoroutineScope,
    private val pluginInstance: RemoteProvider,
    private val extensionJson: ExtensionJson,
    override val environments: MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>>,
    private val loadingState: MutableStateFlow<Boolean>,
    environmentHintServiceImpl: EnvironmentHintServiceImpl,
    private val providerVisibilityManager: ProviderVisibilityManager
) : DevEnvironmentProvider {
    override val isLoading: MutableStateFlow<Boolean>
        get() = this.loadingState

    /**
     * name, canCreateNewEnvironments and isSingleEnvironment are read once at construction, so
     * later changes in the plugin are not seen; the getters around them re-read the plugin on
     * every access.
     */
    override val name: String = this.pluginInstance.name

    override val coroutineScope: CoroutineScope
        get() = this.pluginCoroutineScope

    /**
     * The SVG is converted on each access; a null plugin icon yields a null image rather than a
     * default.
     */
    override val icon: ImageData?
        get() = this.pluginInstance.svgIcon?.toImageData()

    override val noEnvironmentsIcon: ImageData?
        get() {
            val icon: SvgIcon? = this.pluginInstance.noEnvironmentsSvgIcon
            return icon?.toImageData()
        }

    override val noEnvironmentsDescription: String
        get() {
            return this.pluginInstance.noEnvironmentsDescription
        }

    override val loadingEnvironmentsDescription: LocalizableString?
        get() = this.pluginInstance.loadingEnvironmentsDescription

    override val canCreateNewEnvironments: Boolean = this.pluginInstance.canCreateNewEnvironments

    override val isSingleEnvironment: Boolean = this.pluginInstance.isSingleEnvironment

    override val backgroundColors: BackgroundColors
        get() = this.extensionJson.meta.backgroundColors

    override val islandColors: ThemeColor
        get() = this.extensionJson.meta.islandColors

    /**
     * Bound once at construction to the hint service's state flow, so hint updates reach
     * collectors without going through this wrapper again.
     */
    override val environmentHints: StateFlow<List<EnvironmentHint>> = environmentHintServiceImpl.hintsState

    override val diagnosticInfoCollector: DiagnosticInfoCollector?
        get() = this.pluginInstance.diagnosticInfoCollector

    override fun newEnvironmentPage(): UiPage {
        // When the plugin offers no page, a placeholder UiPage built from trl("Empty page") is
        // returned, so the result is never null.
        return this.pluginInstance.newEnvironmentUiPage ?: UiPage(trl("Empty page"))
    }

    override fun overridePage(): UiPage? {
        return this.pluginInstance.overrideUiPage
    }

    override suspend fun handleUri(uri: URI) {
        // Running under the plugin scope's context puts the call on that scope's dispatcher and
        // job, so cancelling the scope in close also cancels a URI still being handled.
        withContext(this.pluginCoroutineScope.coroutineContext) {
            this@JavaPluginApiEnvironmentProviderWrapper.pluginInstance.handleUri(uri)
        }
    }

    /**
     * With no plugin actions, each read creates a new empty flow; collectors of that fallback
     * never see actions added later.
     */
    override val extraActions: StateFlow<List<ActionDescription>>
        get() = this.pluginInstance.additionalPluginActions ?: MutableStateFlow(emptyList())

    override fun accountDropDown(): AccountDropdownField? {
        return this.pluginInstance.accountDropDown
    }

    override fun setVisible(visible: Boolean) {
        this.providerVisibilityManager.setVisible(visible)
    }

    override fun close() {
        // The scope is cancelled before the plugin is closed, so coroutines launched in it are
        // told to stop before the plugin releases its resources; the message carries the provider
        // id.
        this.pluginCoroutineScope.cancel("Plugin ${this.id} is being disposed")
        this.pluginInstance.close()
    }
}
