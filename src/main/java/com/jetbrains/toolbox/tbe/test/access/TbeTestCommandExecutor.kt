package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// Services are resolved lazily through Koin on first access.
class TbeTestCommandExecutor : KoinComponent {
    /**
     * Each delegate resolves from the global Koin context only on its first read. A missing
     * definition therefore throws at that read, not at construction, so this executor can be
     * created before its modules are loaded.
     */
    private val endUserAgreementManager by inject<EndUserAgreementManager>()
    private val storageManager by inject<StorageManager>()
    private val availableToolProvider by inject<AvailableToolProvider>()
    private val toolManager by inject<ToolManager>()
    private val accountManager by inject<AccountManager>()
    private val configManager by inject<EnterpriseConfigManager>()
    private val invitationManager by inject<EnterpriseInvitationManager>()
    private val urlHandler by inject<UrlHandler>()
    /**
     * Internal rather than private, so other code in this module can read it. It still resolves
     * lazily like the rest.
     */
    internal val uiGlobalState by inject<UIGlobalState>()
    private val windowManager by inject<WindowManager>()
    private val toolLauncher : ToolLauncher by inject<ToolLauncher>()
    /**
     * This is the same type as configManager. Whether both hold one instance depends on how the
     * module declares it.
     */
    private val enterpriseConfigManager by inject<EnterpriseConfigManager>()
    private val applicationsRefresher by inject<ApplicationsRefresher>()
    private val exitTrigger by inject<ExitTrigger>()
    /**
     * Types from this package need Koin definitions too, or their first use throws.
     */
    private val remoteDevCommandExecutor by inject<RemoteDevCommandExecutor>()
    private val versionUpdateDialogProvider by inject<ToolboxVersionUpdateDialogProvider>()
    private val testJetBrainsProtocolHandler by inject<TestJetBrainsProtocolHandler>()
    private val intellijDirsPathResolver by inject<IntellijDirectoriesPathResolver>()
    private val toolRunningStatusChecker by inject<ToolRunningStatusChecker>()
    private val discoveryService by inject<DiscoveryService>()
    private val connectionTracker by inject<ClientConnectionTracker>()
    private val settingsManager by inject<SettingsManager>()
    private val diskUsageManager by inject<DiskUsageManager>()
    private val licenseAgreementManager by inject<LicenseAgreementManager>()
    private val pluginManager by inject<PluginManager>()
}
