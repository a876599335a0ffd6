/*
 * Defines every destination the UI can navigate to as a closed set of subtypes, each of which
 * derives a string `id` from its own data. Screens that are modal prompts pass `allowNavigation =
 * false` to the base class: ProposeInstall, ProposeEnterpriseConfig, Onboarding, ModalAction,
 * EndUserAgreement and UnhandledError. The nested sealed interfaces mark groups of screens: one
 * for those tied to an optional dev environment, one for those tied to a provider, and an empty
 * marker for top-level screens. Several screens keep Compose or Flow state in their class body, so
 * that state stays out of data-class equality and `copy()`.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.crystal.animations.HighlightTarget

/**
 * `allowNavigation` defaults to true, so only a subtype that passes false changes it.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
    /**
     * Most subtypes compute the id in a getter on every access; Subscription stores it in a field
     * instead.
     */
    abstract val id: String

    data class Subscription private constructor(val subscriptionId: SubscriptionId) : Screen() {
        // Computed once when the screen is created
        override val id: String = "Subscription-${subscriptionId}"
    }

    data object Main : Screen(), TopLevelScreen {
        override val id get() = "Main"
    }

    /**
     * The constructor is private and this file declares no factory for it, so callers cannot build
     * it directly here.
     */
    data class Welcome private constructor(val channelId: ChannelId) : Screen() {
        override val id: String
            get() = "Welcome to $channelId"
    }

    /**
     * The id joins the tool's application type with the build's id.
     */
    data class ProposeInstall(val toolBuild: ToolBuild) : Screen(allowNavigation = false) {
        override val id: String
            get() = "Install ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
    }

    data class NewAvailableTool(
        override val devEnvironmentId: DevEnvironmentId?,
        val toolId: ApplicationType,
        val toolName: String,
        internal val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
    ) : Screen(), RemoteEnvironmentScreen {

        /**
         * The selected tab is declared in the class body, so it takes no part in `equals`,
         * `hashCode` or `copy`. A `copy()` therefore starts again from `initialSelectedTab`.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)
        /**
         * The id names only the tool, so screens for the same tool in different dev environments
         * share an id.
         */
        override val id: String
            get() = "Available $toolId"
    }

    data class NewToolVersions(
        override val devEnvironmentId: DevEnvironmentId?,
        val toolId: ApplicationType, val toolName: String
    ) : Screen(), RemoteEnvironmentScreen {

        override val id: String
            get() = "Versions of $toolId"
    }

    /**
     * The id takes the tool and build number from `distributionId` but leaves out `toolName` and
     * the environment.
     */
    data class WhatsNewInAvailableTool(val distributionId: DistributionId, val toolName: String, override val devEnvironmentId: DevEnvironmentId?) : Screen(), RemoteEnvironmentScreen {
        override val id: String
            get() = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
    }

    data class InstalledToolMeta(override val devEnvironmentId: DevEnvironmentId?, val data: InstalledToolData) :
        Screen(), RemoteEnvironmentScreen {

        /**
         * The id is the channel id's string alone, with no prefix, so it cannot collide with the
         * fixed ids of the data objects.
         */
        override val id: String
            get() = data.channelId.toString()
    }

    data class WhatsNewInInstalledTool private constructor(
        val toolName: String,
        val toolVersion: String,
        val toolBuildNumber: BuildNumber,
        val channelId: ChannelId,
        val displayForUpdate: Boolean,
        override val devEnvironmentId: DevEnvironmentId?,
    ) : Screen(), RemoteEnvironmentScreen {

        override val id: String
            get() = "What's New in installed $toolName $toolVersion build $toolBuildNumber"

        companion object {
            /** What's new in the installed build, or with displayForUpdate in its pending update, whose build the screen then names. */
            fun create(tool: InstalledToolViewState.WhatsNewInToolViewState, displayForUpdate: Boolean, devEnvironmentId: DevEnvironmentId?): WhatsNewInInstalledTool {
                // `takeIf` yields null when `displayForUpdate` is false, so the version and build
                // fall back to the installed ones. If `displayForUpdate` is true but no update
                // exists, the same fallback happens while the flag stays true. Only a present
                // update with the flag set switches both the version name and the build number to
                // the update's.
                val update = tool.update?.distributionId?.takeIf { displayForUpdate }
                return WhatsNewInInstalledTool(
                    tool.toolName, update?.versionName ?: tool.version, update?.buildNumber ?: tool.build, tool.channelId, displayForUpdate, devEnvironmentId,
                )
            }
        }
    }

    /**
     * `cwmConnectionAfterJoin` is carried along only; it is not part of the id.
     */
    data class ProposeEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean) : Screen(allowNavigation = false) {
        override val id: String
            get() = "Accept configuration from $configUrl"
    }

    data object Recents : Screen(), TopLevelScreen {
        override val id: String get() = "Recents"
    }

    data class Settings(
        val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
        private val initialHighlightedField: HighlightTarget? = null,
        val navigateBackOnLogin: Boolean = false
    ) : Screen() {

        /**
         * Unlike NewAvailableTool, this screen's id reads the current tab, so the id changes
         * whenever the tab changes.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)
        /**
         * The highlighted field is seeded from a private constructor value and is then changed
         * only through this state.
         */
        internal val observableHighlightedField = mutableStateOf(initialHighlightedField)

        override val id: String
            get() = "Toolbox App Settings (${observableSelectedTab.value.name})"
    }

    data object Onboarding : Screen(allowNavigation = false) {
        override val id get() = "onboarding"
    }

    /**
     * The message itself serves as the id, so two modal actions with the same text have the same
     * id.
     */
    data class ModalAction(val message: String) : Screen(allowNavigation = false) {
        override val id: String
            get() = message
    }

    data object ThirdParty : Screen() {
        override val id get() = "Third-Party Software List"
    }

    /**
     * The feed type is fully qualified because this nested class's own name shadows it.
     */
    data class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) :
        Screen() {

        override val id: String
            get() = "License Agreement for $toolName"
    }

    /**
     * `whatsNew` may be null; the id depends only on `nameAndVersion`.
     */
    data class WhatsNewInCurrentApp(val nameAndVersion: String, val whatsNew: WhatsNew?) : Screen() {
        override val id: String
            get() = "What's New in $nameAndVersion"
    }

    data object WhatsNewInApp : Screen() {
        override val id get() = "What's New in Toolbox App"
    }

    data object TestWhatsNew : Screen() {
        override val id get() = "Test whats_new.html"
    }

    data object EndUserAgreement : Screen(allowNavigation = false) {
        override val id get() = "JetBrains User Agreement"
    }

    data object FrontendToolsCleanup : Screen() {
        override val id get() = "Frontend Tools cleanup"
    }

    data class LeftoverIDEDirectories(override val devEnvironmentId: DevEnvironmentId?) : Screen(), RemoteEnvironmentScreen {
        override val id: String
            get() = "Leftover Directories"
    }

    /**
     * The id is the same for every error, while equality still compares the Throwable itself.
     */
    data class UnhandledError(val error: Throwable) : Screen(allowNavigation = false) {

        override val id: String
            get() = "Unhandled error"
    }

    data object KitchenSink : Screen() {
        override val id get() = "Kitchen Sink"
    }

    data object Chat : Screen(), TopLevelScreen {
        override val id get() = "Chat"
    }

    data object GatewayPlugins : Screen() {
        override val id get() = "GatewayPlugins"
    }

    data class GatewayAvailablePlugin internal constructor(val pluginId: PluginId) : Screen() {
        override val id: String get() = "GatewayAvailablePlugin: $pluginId"
    }

    /**
     * This class narrows `devEnvironmentId` to non-null, while the interface declares it nullable,
     * and derives `providerId` from it.
     */
    data class GatewayEnvironment(
        override val devEnvironmentId: DevEnvironmentId,
        internal val initialSelectedTab: GatewayEnvironmentTab = GatewayEnvironmentTab.Tools,
        private val initialHighlightedElement: HighlightTarget? = null
    ) : Screen(), RemoteEnvironmentScreen, RemoteScreen {

        /**
         * As with Settings, tab and highlight live outside the constructor, so equality ignores
         * them.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)
        internal val observableHighlightedElement = mutableStateOf(initialHighlightedElement)

        override val id get() = "GatewayEnvironment-$devEnvironmentId"

        override val providerId: DevEnvironmentProviderId
            get() = devEnvironmentId.providerId
    }

    data class GatewayErrorMoreInfo(
        val devEnvironmentName: String,
        val backgroundColors: BackgroundColors,
        val error: Throwable,
        val restartAction: () -> Unit
    ) : Screen() {
        /**
         * Throwable keeps the default `hashCode`, so the id normally tells apart separate error
         * objects for the same environment name.
         */
        override val id get() = "GatewayErrorMoreInfo-$devEnvironmentName-${error.hashCode()}"
    }

    data class GatewayProvider internal constructor(
        override val providerId: DevEnvironmentProviderId,
        val initialExpanded: Boolean = true
    ) : Screen(), TopLevelScreen, RemoteScreen {

        /**
         * Replay 0 with one extra buffer slot and DROP_OLDEST means `tryEmit` never suspends.
         * While subscribers are active, only the newest pending value is kept; with no
         * subscribers, an emission is simply dropped.
         */
        val refresh = MutableSharedFlow<Boolean>(0, 1, BufferOverflow.DROP_OLDEST)
        /**
         * Starts at `BuildNumber.ZERO` until a value is assigned, and is held per instance,
         * outside equality.
         */
        val pluginVersion = MutableStateFlow(BuildNumber.ZERO)

        override val id get() = "GatewayProvider-$providerId"
    }

    data class GatewayUiPage(
        override val providerId: DevEnvironmentProviderId,
        val pageModel: GatewayUiPageViewModel
    ) : Screen(), RemoteScreen {

        /**
         * The id reads the page title's current value on each access, so it follows title changes.
         */
        override val id: String get() = "GatewayUiPage-$providerId-${pageModel.pageWrapper.title.value}"
    }

    /**
     * The service id is used unchanged as the screen id.
     */
    data class ServiceOverview(val serviceId: String) : Screen() {
        override val id: String
            get() = serviceId
    }

    /**
     * Sealed, so only types in this module and package may implement it; the nullable id allows
     * screens that have no environment.
     */
    sealed interface RemoteEnvironmentScreen {
        val devEnvironmentId: DevEnvironmentId?
    }

    /**
     * Implemented by GatewayEnvironment, GatewayProvider and GatewayUiPage.
     */
    sealed interface RemoteScreen {
        val providerId: DevEnvironmentProviderId
    }

    /**
     * An empty marker, implemented by Main, Recents, Chat and GatewayProvider.
     */
    sealed interface TopLevelScreen
}
