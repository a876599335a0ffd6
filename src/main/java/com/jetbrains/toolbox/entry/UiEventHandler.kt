/*
 * Routes UI events to their handlers. Snackbar events run in new coroutines in the listener scope,
 * while navigation events run a block on a shown window's navigator through performOnFirstShown.
 * For provider and environment events, the orElse branch instead opens the tray widget on the same
 * screen in the launch scope. Navigation blocks first read navigator.current, so they can refresh,
 * go back or skip navigating depending on the page already on top.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.utils.toDevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Snackbar and tray-widget work is launched into the given scopes and not awaited, so
 * handleUiEvent can return before that work finishes.
 */
internal suspend fun handleUiEvent(
    event: UIEvent,
    listenerScope: CoroutineScope,
    navigableWindows: NavigableWindowsPool,
    snackbarManager: SnackbarManager,
    selfSettingsManager: SettingsManagerImpl,
    launchScope: CoroutineScope,
    trayWidget: TrayWidget,
    i18n: I18nManagerImpl,
) {
    // Event types without a branch here fall to the empty else branch and are ignored.
    when (event) {
        is UIEvent.ProxyCredentialsRequired -> {
            listenerScope.launch {
                handleProxyCredentialsRequired(snackbarManager, event, selfSettingsManager, navigableWindows)
            }
        }

        is UIEvent.InAppNotification -> {
            listenerScope.launch {
                handleInAppNotification(snackbarManager, event)
            }
        }

        is UIEvent.GatewayShowProvider ->
            navigableWindows.performOnFirstShown { navigator ->
                val currentPage = navigator.current.value

                // When the same provider's page is already on top, it is told to refresh, and
                // expandNewEnvForm is passed along.
                if (currentPage is Screen.GatewayProvider &&
                    currentPage.providerId == DevEnvironmentProviderId(event.providerId)) {
                    currentPage.refresh.tryEmit(event.expandNewEnvForm)
                }

                // Navigation happens in both cases, including right after the refresh signal
                // above.
                navigator.navigate(Screen.GatewayProvider(
                    providerId = DevEnvironmentProviderId(event.providerId),
                    initialExpanded = event.expandNewEnvForm)
                )
            }.orElse {
                // Runs in launchScope, not listenerScope, with the same provider screen and
                // expandNewEnvForm value.
                launchScope.launch {
                    // No shown window handled the event.
                    handleGatewayShowProviderFallback(trayWidget, event)
                }
            }
        is UIEvent.GatewayShowPage -> {
            // Unlike the provider and environment events, this one has no orElse fallback to the
            // tray widget.
            navigableWindows.performOnFirstShown { navigator ->
                navigator.navigate(
                    Screen.GatewayUiPage(
                        providerId = DevEnvironmentProviderId(event.providerId),
                        pageModel = GatewayUiPageViewModel(event.page, i18n)
                    )
                )
            }
        }
        is UIEvent.GatewayHidePage ->
            navigableWindows.performOnFirstShown { navigator ->
                val currentPage = navigator.current.value

                // Goes back only if the top page shows this very form; a hide event for any other
                // page does nothing.
                if (currentPage is Screen.GatewayUiPage && currentPage.pageModel.pageWrapper.form == event.page) {
                    navigator.back()
                }
            }
        is UIEvent.OpenLeftoversIDEDirectories -> {
            navigableWindows.performOnFirstShown { navigator ->
                navigator.navigate(
                    Screen.LeftoverIDEDirectories(
                        devEnvironmentId = event.devEnvironmentId?.toDevEnvironmentId()
                    )
                )
            }
        }

        is UIEvent.OpenFrontendToolsCleanup -> navigableWindows.performOnFirstShown { navigator -> navigator.navigate(Screen.FrontendToolsCleanup) }

        is UIEvent.OpenSettings -> {
            // A null devEnvironmentId opens the general settings; otherwise the environment's
            // Settings tab opens.
            val devEnvironmentId = event.devEnvironmentId?.toDevEnvironmentId()
            navigableWindows.performOnFirstShown { navigator ->
                when (devEnvironmentId) {
                    null -> navigator.navigate(Screen.Settings())
                    else -> navigator.navigate(Screen.GatewayEnvironment(devEnvironmentId, GatewayEnvironmentTab.Settings))
                }
            }
        }
        is UIEvent.GatewayShowEnvironment -> {
            // Built once so that the navigation block and the tray fallback open the same
            // environment.
            val envId = DevEnvironmentId(providerId = DevEnvironmentProviderId(event.providerId), environmentId = event.environmentId)
            navigableWindows.performOnFirstShown { navigator ->
                val currentPage = navigator.current.value

                // Skips navigation if this environment is already on top, so a repeated show event
                // for it leaves the screen as it is.
                if (currentPage !is Screen.GatewayEnvironment || currentPage.devEnvironmentId != envId) {
                    navigator.navigate(Screen.GatewayEnvironment(envId))
                }
            }.orElse {
                launchScope.launch {
                    // No shown window handled the event.
                    handleGatewayShowEnvironmentFallback(trayWidget, envId)
                }
            }
        }
        else -> {}
    }

}

/**
 * Builds a ProxyCredentialsSnackbarHandler with the given collaborators and runs it by invoking it
 * as a function.
 */
private suspend fun handleProxyCredentialsRequired(
    snackbarManager: SnackbarManager,
    event: UIEvent,
    selfSettingsManager: SettingsManagerImpl,
    navigableWindows: NavigableWindowsPool,
) = ProxyCredentialsSnackbarHandler(snackbarManager, event, selfSettingsManager, navigableWindows)()

/**
 * The snackbar's result is not read; the notification only shows the event's message.
 */
private suspend fun handleInAppNotification(snackbarManager: SnackbarManager, event: UIEvent.InAppNotification) {
    snackbarManager.showSnackbar(snackbarManager.inAppNotification(event.message))
}

/**
 * With no window shown, the tray widget opens on the provider's page.
 */
private suspend fun handleGatewayShowProviderFallback(trayWidget: TrayWidget, event: UIEvent.GatewayShowProvider) {
    trayWidget.showTrayWidget(Screen.GatewayProvider(DevEnvironmentProviderId(event.providerId), event.expandNewEnvForm))
}

/**
 * With no window shown, the tray widget opens on the environment's page.
 */
private suspend fun handleGatewayShowEnvironmentFallback(trayWidget: TrayWidget, environmentId: DevEnvironmentId) {
    trayWidget.showTrayWidget(Screen.GatewayEnvironment(environmentId))
}
