/*
 * Shows a snackbar about proxy settings for the event's proxy URL and waits for the user's choice.
 * The primary action switches the proxy type to Disabled in the settings. The secondary action
 * opens Settings with the proxy field highlighted in the first shown window. Any other result
 * changes nothing.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen

internal class ProxyCredentialsSnackbarHandler(
    private val snackbarManager: SnackbarManager,
    private val event: UIEvent,
    private val selfSettingsManager: SettingsManagerImpl,
    private val navigableWindows: NavigableWindowsPool,
) {
    suspend operator fun invoke() {

        // The event must be a ProxyCredentialsRequired, because any other event makes this cast
        // throw before a snackbar appears.
        val snackBarInfo = snackbarManager.editProxySettings(
            (event as UIEvent.ProxyCredentialsRequired).proxyUrl
        )
        val result = snackbarManager.showSnackbar(snackBarInfo)
        if (result == SnackbarResult.PrimaryAction) {
            selfSettingsManager.updateSettings {
                // Only the proxy type is replaced, and every other setting is copied unchanged.
                it.copy(proxy = it.proxy.copy(type = ProxyType.Disabled))
            }
        } else if (result == SnackbarResult.SecondaryAction) {
            navigableWindows.performOnFirstShown {
                it.navigate(
                    Screen.Settings(
                        initialHighlightedField = FormFields.Proxy
                    )
                )
            }
        }
    }
}
