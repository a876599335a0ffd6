package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Keeps the browsers' registrations in line with the internal settings: registered, with the
 * current allow-list, while browser integration is on, removed while it is off.
 */
class NativeMessagingHostManager(
    private val registrars: List<NativeMessagingHostRegistrar>,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            settingsManager.settings
                .map { it.internal.browserIntegration to it.internal.allowedBrowserExtensions }
                .distinctUntilChanged()
                .collect { (enabled, _) ->
                    for (registrar in registrars) {
                        try {
                            if (enabled) registrar.register() else registrar.deregister()
                        } catch (t: Throwable) {
                            Logger.warn(t, "Failed to update the native messaging host registration")
                        }
                    }
                }
        }
    }
}
