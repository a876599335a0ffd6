/*
 * Shows an error snackbar when a refresh that the user asked for fails, and retries the refresh if
 * the user picks the snackbar's primary action. The init block collects the refresher's status
 * flow in the given scope. Statuses that pass the filter are handled with collectLatest, so each
 * new one cancels the handling of the one before. The message text depends on the current proxy
 * settings and locale.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ApplicationsRefreshErrorPresenter(
    applicationsRefresher: ApplicationsRefresher,
    settingsManager: SettingsManager,
    snackbarManager: SnackbarManager,
    i18n: StateFlow<I18n>,
    coroutineScope: CoroutineScope,
) {

    init {
        coroutineScope.launch {
            // Only user-requested failures pass through; a new refresh cancels a snackbar still being shown
            applicationsRefresher.status.filter { status ->
                status is ApplicationsRefreshStatus.Failed && status.reason == ModelUpdateReason.USER_REQUEST
                        || status is ApplicationsRefreshStatus.Refreshing
            }.collectLatest { status ->
                if (status !is ApplicationsRefreshStatus.Failed) return@collectLatest

                // Settings and the I18n value are read when the failure arrives, so the message
                // matches the proxy configuration at that moment.
                val settings = settingsManager.settings.value
                val errorMessage = settings.proxy.getThisProxyConnectionError(i18n.value)
                val action = snackbarManager.updateError(errorMessage)
                val r = snackbarManager.showSnackbar(action)
                if (r == SnackbarResult.PrimaryAction)
                    // The retry runs in its own coroutine in the outer scope, so it is not
                    // cancelled when collectLatest cancels this block on the next status.
                    coroutineScope.launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
            }
        }
    }


    /**
     * Disabled gets the plain message, and System or Automatic add a proxy hint. HTTP or SOCKS
     * name the proxy as host and port joined by a colon, for example host:8080. A blank host falls
     * back to the hint without an address.
     */
    private fun ProxySettings.getThisProxyConnectionError(i18n: I18n): String {
        return when (type) {
            ProxyType.Disabled -> i18n.tr("Cannot connect to server. Information may be outdated.")
            ProxyType.System, ProxyType.Automatic ->
                i18n.tr("Cannot connect to server. Information may be outdated. Check proxy settings.")

            ProxyType.HTTP, ProxyType.SOCKS -> {
                if (this.host.isBlank())
                    i18n.tr("Cannot connect to server. Information may be outdated. Check proxy settings.")
                else
                    i18n.tr(
                        "Cannot connect to server. Information may be outdated. Check proxy at {{proxyAddress}}",
                        "proxyAddress" to "${this.host}:${this.port}",
                    )
            }
        }
    }
}
