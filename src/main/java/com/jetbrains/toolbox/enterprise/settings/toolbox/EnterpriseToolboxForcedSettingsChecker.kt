/*
 * Overwrites local Toolbox settings with enterprise values marked forced. It reads the provider's
 * current enterprise settings, then hands settingsManager.updateSettings a transform that copies
 * the settings it receives, replacing only the forced fields.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager

import org.tinylog.kotlin.Logger

class EnterpriseToolboxForcedSettingsChecker(
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider
) : EnterpriseForcedSettingsChecker {

    override suspend fun ensureForcedSettingsAreApplied() {
        // A null value means no enterprise settings are available, so the check returns before
        // logging or calling updateSettings.
        val enterpriseSettings = enterpriseToolboxSettingsProvider.settings.value ?: return

        Logger.info("Starting TBE forced settings check for Toolbox")
        settingsManager.updateSettings { settings ->
            var updatedSettings = settings

            // All three blocks follow one rule: a null entry or forced == false keeps the local
            // value. For example, forced true with value false sets installAutomatically to false.
            enterpriseSettings.updateToolboxAutomatically?.let { updateToolboxAutomatically ->
                if (updateToolboxAutomatically.forced) {
                    // The nested copy changes one field and keeps the other update fields.
                    // Reassigning updatedSettings lets each later block build on this result.
                    updatedSettings = updatedSettings.copy(update =
                                    updatedSettings.update.copy(
                                        installAutomatically = updateToolboxAutomatically.value
                                    )
                    )
                }
            }

            enterpriseSettings.updateToolsAutomatically?.let { updateToolsAutomatically ->
                if (updateToolsAutomatically.forced) {
                    updatedSettings = updatedSettings.copy(tools =
                        updatedSettings.tools.copy(
                            updateAllAutomatically = updateToolsAutomatically.value
                        )
                    )
                }
            }

            enterpriseSettings.sendAnonymousUserStatistics?.let { sendAnonymousUserStatistics ->
                if (sendAnonymousUserStatistics.forced) {
                    updatedSettings = updatedSettings.copy(statistics =
                            updatedSettings.statistics.copy(
                                enabled = sendAnonymousUserStatistics.value
                            )
                    )
                }
            }

            // If nothing was forced, this is the same settings instance the lambda received.
            updatedSettings
        }
        Logger.info("Finished TBE forced settings check for Toolbox")
    }
}
