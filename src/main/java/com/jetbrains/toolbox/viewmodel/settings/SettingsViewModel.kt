/*
 * Declares the settings screen's view-model contract as one top-level state flow plus a sub-model
 * for each section. Each sub-model exposes its own state and the handlers the UI calls as the user
 * edits fields, switches tabs or expands sections. About, Accounts, Appearance and Internal are
 * nullable properties, so an implementation can leave them out. Tools, Proxy and Advanced are
 * always present, though the state each one publishes may be null. Proxy.Transactional adds save
 * and reset on top of the field handlers. Advanced publishes the fixed logging choices the UI
 * offers.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource

import kotlin.time.Duration

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.Level

/**
 * Each settings section has its own sub-model and state flow. About exposes a plain value, and
 * AboutEnvironment is not a property here. A remote environment's settings have no about,
 * accounts, appearance or internal sections.
 */
interface SettingsViewModel {
    /**
     * Whole-screen snapshot whose section fields use the same types that the sub-models' own flows
     * carry.
     */
    val state: StateFlow<SettingsViewState>
    /**
     * Nullable like accounts, appearance and internal; callers must check for null before showing
     * the section or forwarding clicks.
     */
    val about: About?
    val accounts: Accounts?
    val appearance: Appearance?
    val tools: Tools
    val proxy: Proxy
    val advanced: Advanced
    val internal: Internal?

    fun onTabSwitch(tab: FusEnums.UITab, generator: FusEnums.UIGenerator)
    /**
     * Also declared on About, so the log-files action can be reached even when about is null.
     */
    fun onShowLogFilesClick()

    /**
     * Account sign-in lifecycle: login and cancelLogin start and abort a sign-in, and
     * startTroubleshooting and endTroubleshooting bracket the troubleshooting mode that the
     * state's JetBrainsAccount cases reflect.
     */
    interface Accounts {
        val state: StateFlow<SettingsViewState.Accounts>
        // A SharedFlow of Unit carries events rather than a value, so collectors react to each
        // emission and have no value property to read.
        val loggedInAutomatically: SharedFlow<Unit>
        val jbaSignUpUrl: StateFlow<String>
        fun onCreateAccountClicked()
        fun leaveEnterprise()
        fun login()
        fun logout()
        fun cancelLogin()
        fun startTroubleshooting()
        fun endTroubleshooting()
    }

    /**
     * Its flow's value type is nullable, so collectors must handle a null state as well as a
     * filled one.
     */
    interface AboutEnvironment {
        val state: StateFlow<AboutEnvironmentState?>
    }

    interface About {
        val state: AppVersionState
        fun onLinkClick(link: String)
        fun onShowLogFilesClick()
        fun onThirdPartyLinkClick()
    }

    /**
     * Each handler takes the new value of one field; the current values come back through state.
     */
    interface Appearance {
        val state: StateFlow<SettingsViewState.Appearance>
        fun onLanguageChange(language: UILanguage)
        fun onRegionChange(region: UIRegion)
        fun onThemeChange(theme: Theme)
        fun onBackgroundEffectsChange(effects: BackgroundEffects)
        fun onAutostartChange(enabled: Boolean)
        fun onStartMenuShortcutChange(enabled: Boolean)
        fun onUpdateAppAutomaticallyChange(enabled: Boolean)
        fun onAnonymousStatisticsChange(enabled: Boolean)
        fun onHotkeyValueChanged(hotkey: String)
        fun onScaleChange(scale: Float)
    }

    /**
     * Both location handlers return a String, and both validators return String?, so callers must
     * handle a null result from validation.
     */
    interface Tools {
        val state: StateFlow<SettingsViewState.Tools?>
        fun navigateToLeftoverIDEDirectories()
        fun navigateToFrontendToolsCleanup()
        fun onSectionExpand(generator: FusEnums.UIGenerator)
        fun onUpdateAllAutomaticallyChange(enabled: Boolean)
        fun onCreateStartMenuShortcutsChange(enabled: Boolean)
        fun onCreateFileAssociationChange(enabled: Boolean)
        fun onGenerateShellScriptsChange(enabled: Boolean)
        fun onInstantRollbackChange(enabled: Boolean)

        /**
         * Takes the location text the user entered and returns a String to the caller.
         */
        fun onInstallLocationChange(location: String): String
        fun onShellLaunchersLocationChange(location: String): String
        fun validateInstallLocation(location: String): String?
        fun validateShellScriptsLocation(location: String): String?

        fun cleanBackups()
        /**
         * Paired with DiskUsage.cleaningDownloadCache in the state, which the UI can read to show
         * progress.
         */
        fun cleanDownloadCache()
    }

    /**
     * Each field handler takes the raw input, including the port as a String, matching the text
     * fields in SettingsViewState.Proxy.
     */
    interface Proxy {
        val state: StateFlow<SettingsViewState.Proxy?>
        fun onSectionExpand(generator: FusEnums.UIGenerator)
        fun onProxyTypeChange(type: SettingsViewState.Proxy.Type)
        fun onConfigurationUrlChange(url: String)
        fun onHostChange(host: String)
        fun onPortChange(port: String)
        fun onUsernameChange(username: String)
        fun onPasswordChange(password: String)
        fun openSystemProxySettings()
        /**
         * Like loadAdditionalHeaderOnce on Advanced, this is a separate call, so the password
         * field in state can be null until it is made.
         */
        fun loadPasswordOnce()
        /**
         * Takes the check to run as a suspending block and returns that block's result with its
         * own type T, so callers pick what the test yields.
         */
        suspend fun <T> testConnection(block: suspend () -> T): T

        /**
         * Adds explicit save and reset to every Proxy handler; save waits for completion unless it
         * is called with false.
         */
        interface Transactional : Proxy {
            fun save(waitSaveToFinish: Boolean = true)
            fun reset()
        }
    }

    interface Advanced {
        val state: StateFlow<SettingsViewState.Advanced?>

        fun onSectionExpand(generator: FusEnums.UIGenerator)

        fun onShowInstalledBuildChange(enabled: Boolean)
        fun onAllowPatchesChange(enabled: Boolean)
        fun onSubmitExceptionsAutomaticallyChange(enabled: Boolean)
        fun onAdditionalHeaderNameChange(name: String)
        fun onAdditionalHeaderValueChange(value: String)
        fun onGraphicsApiChange(api: GraphicsApi)

        fun onLoggingLevelChange(level: Level)
        fun onHttpLoggingVerbosityChange(verbosity: HttpLoggingVerbosity)
        fun onSshExecutableChange(executable: SshExecutable?)
        /**
         * Returns a Boolean to the caller, unlike the other Advanced handlers, which return Unit.
         */
        fun onCustomSshExecutablePathChange(path: String): Boolean
        fun loadAdditionalHeaderOnce()

        companion object {
            // Ordered from OFF through TRACE; SettingsViewState.Advanced carries a field of the
            // same type for the UI to list.
            val availableLoggingLevels: List<Level> =
                listOf(Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE)

            // Holds the three HTTP logging choices in the order None, Basic, Headers.
            val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity> =
                listOf(HttpLoggingVerbosity.None, HttpLoggingVerbosity.Basic, HttpLoggingVerbosity.Headers)
        }
    }

    /**
     * Internal handlers mirror the nullable fields of SettingsViewState.Internal one setting at a
     * time, plus three actions without a field.
     */
    interface Internal {
        val state: StateFlow<SettingsViewState.Internal?>

        fun onToolFeedSourceChange(source: ToolFeedSource)
        fun onToolFeedPathChange(path: String)
        fun onToolFeedUrlChange(url: String)
        fun onPluginsSourceChange(source: MarketplaceInstance)
        fun onSectionExpand(generator: FusEnums.UIGenerator)
        fun onAnimatedBorderStyleChange(enabled: Boolean)
        fun onWelcomeChange(enabled: Boolean)
        fun onShowHiddenToolsChange(enabled: Boolean)
        fun onGatewayIntegrationChange(enabled: Boolean)
        fun onDevcontainersIntegrationChange(enabled: Boolean)
        fun onBrowserIntegrationChange(enabled: Boolean)
        fun onShowBandwidthUsageChange(enabled: Boolean)
        fun onLogTransportMetricsChange(enabled: Boolean)
        fun onAdvancedIDEDirectoryManagementChange(enabled: Boolean)
        fun onEnableLicenseUIChange(enabled: Boolean)
        fun onUseModernClientConnectionFlowChange(enabled: Boolean)
        fun onAiChatHotkeyChange(hotkey: String)
        fun onFrameFreezeDetectChange(enabled: Boolean)
        fun onAdditionalLatencyChange(latency: Duration)

        /**
         * Takes no input and returns Unit; its effect depends entirely on the implementation.
         */
        fun throwException()
        fun showUnsentStatistics()
        fun forceSubmitStatistics()

        fun onNewEnvironmentFormBusyExtensionTimeChange(time: Duration)
        fun onEnableJbidesRdIntegration(enabled: Boolean)
    }
}
