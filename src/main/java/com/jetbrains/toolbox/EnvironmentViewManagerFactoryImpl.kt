/*
 * Creates one EnvironmentViewManager per dev environment and reuses it until that environment's
 * scope is cancelled. `create` resolves the id to an environment and returns null if none is
 * found. Otherwise it returns the cached manager or builds a new one from the injected
 * collaborators. When it builds one, it also starts a coroutine in the environment's scope that
 * removes the cache entry on cancellation. The license-agreement wrapper and the tool installation
 * dialog are built once, and every manager shares them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EnvironmentViewManagerFactoryImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val snackbarManager: SnackbarManager,
    dialogManager: DialogManagerImpl,
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    licenseAgreementManager: LicenseAgreementManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val osIntegrationManager: OSIntegrationManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val licenseInfoProvider: LicenseInfoProvider,
    private val applicationsRefresher: ApplicationsRefresher,
    private val enterpriseConfigManager: EnterpriseConfigManager
) : EnvironmentViewManagerFactory {
    /**
     * The factory builds this once, so all managers it creates share one instance.
     */
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)
    private val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, i18nState)
    /**
     * Keyed by the environment object rather than its id, so the entry's lifetime follows that
     * environment's scope.
     */
    private val cache = ConcurrentHashMap<DevEnvironment, EnvironmentViewManager>()

    /**
     * Returns null when no environment matches the id, and creates no manager in that case.
     */
    override fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager? {
        val environment = with(DevEnvironmentManagerExtensions) {
            devEnvironmentManager.findEnvironment(devEnvironmentId)
        } ?: return null

        // A cache hit returns the existing manager as is; only a miss builds a new one and starts
        // its cleanup coroutine.
        return cache[environment] ?: EnvironmentViewManagerImpl(
            devEnvironmentId,
            environment,
            snackbarManager,
            uiLicenseAgreementManager,
            remoteDevLogArchiveCollector,
            osIntegrationManager,
            settingsManager,
            enterpriseToolboxSettingsProvider,
            toolInstallationDialog,
            applicationsRefresher,
            i18nState,
            uiGlobalState,
            licenseInfoProvider,
            enterpriseConfigManager
        ).also {
            cache[environment] = it
            // Drop the cached manager once the environment's scope is cancelled
            environment.environmentScope.launch {
                try {
                    // This suspends until the environment scope is cancelled and never returns
                    // normally, so the finally block runs only at cancellation.
                    awaitCancellation()
                } finally {
                    // After removal, a later `create` for this environment builds a fresh manager.
                    cache.remove(environment)
                }
            }
        }
    }
}
