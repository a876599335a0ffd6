/*
 * Models each snapshot of the settings screen as immutable data classes, one per section, nested
 * in SettingsViewState. The top level holds a localizable title and a nullable value for each
 * section, including the about-environment details. Account status is a sealed interface and proxy
 * connection status a sealed class, so an exhaustive when must cover every case. Proxy types carry
 * their own localizable labels. An extension at the end turns a transport LockableValueDto into
 * the LockableValue the sections use.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import kotlin.time.Duration
import org.tinylog.Level

data class SettingsViewState(
    val title: LocalizableString,
    val accounts: Accounts?,
    val appearance: Appearance?,
    val tools: Tools?,
    val proxy: Proxy?,
    val advanced: Advanced?,
    val internal: Internal?,
    val aboutEnvironment: AboutEnvironmentState?,
) {

    /**
     * Both parts are nullable, so a snapshot can carry a JetBrains account, an enterprise, both or
     * neither.
     */
    data class Accounts(
        val jetBrainsAccount: JetBrainsAccount?,
        val enterprise: Enterprise?,
    )

    /**
     * Four account states; LoggedIn alone carries data, and a when over this type is exhaustive
     * only if all four are handled.
     */
    sealed interface JetBrainsAccount {

        data object LoggedOut: JetBrainsAccount
        data object LoggingIn: JetBrainsAccount
        data object Troubleshooting: JetBrainsAccount
        /**
         * Holds allEmails as one String next to the primary email, not as a list.
         */
        data class LoggedIn(
            val id: String,
            val fullName: String,
            val email: String,
            val allEmails: String,
        ): JetBrainsAccount
    }

    /**
     * The account and logo URL may be null, while company name and server URL always have values;
     * showLeaveButton gates the leaveEnterprise action in the UI.
     */
    data class Enterprise(
        val account: Account?,
        val companyLogoUrl: String?,
        val companyName: String,
        val tbeServerUrl: String,
        val showLeaveButton: Boolean,
    ) {

        data class Account(
            val id: String,
            val fullName: String,
            val email: String?,
        )
    }

    /**
     * Each available list sits next to the selected value (themes and theme, scales and scale), so
     * a picker can be drawn from the state alone. Updates and statistics are LockableValue so they
     * can show as locked.
     */
    data class Appearance(
        val updateQuality: ApplicationQuality,
        val supportedLanguages: List<UILanguage>,
        val language: UILanguage,
        val region: UIRegion,
        val availableThemes: List<Theme>,
        val theme: Theme,
        val autostart: Boolean,
        val startMenuShortcut: Boolean?,
        val updateAppAutomatically: LockableValue<Boolean>,
        val anonymousStatistics: LockableValue<Boolean>,
        val hotkey: String?,
        val backgroundEffects: BackgroundEffects,
        val availableScales: List<Float>,
        val scale: Float,
    )

    /**
     * Most option fields are nullable, while diskUsage, filePickerAvailable and hasFrontendTools
     * always carry a value.
     */
    data class Tools(
        val updateAllAutomatically: LockableValue<Boolean>?,
        val createStartMenuShortcuts: Boolean?,
        val createFileAssociations: Boolean?,
        val generateShellScripts: Boolean?,
        val instantRollback: Boolean?,
        val diskUsage: DiskUsage,
        val installLocation: Location?,
        val filePickerAvailable: Boolean,
        val shellLaunchersLocation: Location?,
        val hasFrontendTools: Boolean,
    )

    /**
     * Keeps the current path with its default, so the UI can show or restore the default without
     * another lookup.
     */
    data class Location(val value: String, val defaultValue: String)

    /**
     * The two in-progress flags track the clean actions on Tools. isDownloadCacheEmpty is a
     * separate flag, not derived here from downloadCacheSize.
     */
    data class DiskUsage(
        val cleaningDownloadCache: Boolean,
        val removingPreviousVersions: Boolean,
        val hasLeftovers: Boolean,
        val leftoversSize: FileSize,
        val downloadCacheSize: FileSize,
        val isDownloadCacheEmpty: Boolean,
        val backupsSize: FileSize,
    )

    /**
     * Port stays a String, matching onPortChange, so text as typed can be held before it is
     * parsed. Username and password are nullable.
     */
    data class Proxy(
        val availableTypes: List<Type>,
        val type: Type,
        val configurationUrl: String,
        val host: String,
        val port: String,
        val username: String?,
        val password: String?,
        val enabled: Boolean,
        val systemProxySettingsAvailable: Boolean,
        val status: ConnectionStatus,
    ) {
        // Each entry wraps its label with trl and resolves it only when localize is called. The
        // shown text therefore follows whatever I18n is passed at that moment.
        enum class Type(private val string: LocalizableString) {
            System(trl("System settings")),
            Automatic(trl("Automatic")),
            HTTP(trl("HTTP")),
            SOCKS(trl("SOCKS")),
            Disabled(trl("Disable"));

            /**
             * Delegates to the LocalizableString extension, so a Type never caches translated
             * text.
             */
            fun localize(i18n: I18n): String = string.localize(i18n)
        }

        // Four states: NotChecked, Connecting and Valid carry nothing, while Failure holds a
        // localizable message.
        sealed class ConnectionStatus {
            data object NotChecked : ConnectionStatus()
            data object Connecting : ConnectionStatus()
            data object Valid : ConnectionStatus()
            data class Failure(val message: LocalizableString) : ConnectionStatus()
        }
    }

    /**
     * availableLoggingLevels and availableHttpLoggingVerbosity sit beside the chosen values; the
     * companion lists in SettingsViewModel.Advanced have the same types.
     */
    data class Advanced(
        val showInstalledBuild: Boolean?,
        val allowPatches: Boolean?,
        val submitExceptionsAutomatically: Boolean?,
        val additionalHeaderName: String?,
        val additionalHeaderValue: String?,
        val loggingLevel: Level,
        val availableLoggingLevels: List<Level>,
        val graphicsApi: GraphicsApi?,
        val httpLoggingVerbosity: HttpLoggingVerbosity,
        val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity>,
        val userSelectedSshExecutable: SshExecutable?,
        val sshExecutableLocations: List<SshExecutable>?,
    )

    /**
     * Every field is nullable, so a snapshot may fill only some internal settings.
     */
    data class Internal(
        val welcome: Boolean?,
        val showHiddenTools: Boolean?,
        val gateway: Boolean?,
        val enableDevcontainersIntegration: Boolean?,
        val showAiChat: Boolean?,
        val browserIntegration: Boolean?,
        val isStatisticsEnabled: Boolean?,
        val frameFreezeDetectEnabled: Boolean?,
        val additionalLatency: Duration?,
        val showBandwidthUsage: Boolean?,
        val logTransportMetrics: Boolean?,
        val multiWindowMode: Boolean?,
        val aiChatHotkey: String?,
        val newEnvironmentFormBusyExtensionTime: Duration?,
        val stagingAsFeedSourceAllowed: Boolean?,
        val toolFeedSource: ToolFeedSource?,
        val toolFeedPath: String?,
        val toolFeedUrl: String?,
        val advancedIDEDirectoryManagementEnabled: Boolean?,
        val enableLicenseUI: Boolean?,
        val useModernClientConnectionFlow: Boolean?,
        val useSymmetricalAnimatedBorderStyle: Boolean?,
        val pluginsSource: MarketplaceInstance?,
        val enableJbidesRdIntegration: Boolean?,

    )
}

/**
 * Copies the DTO's value and lock flag into the view-state type one-to-one, leaving the value of
 * type T unchanged.
 */
fun <T> LockableValueDto<T>.toLockableValue(): LockableValue<T> =
    LockableValue(value, isLocked)
