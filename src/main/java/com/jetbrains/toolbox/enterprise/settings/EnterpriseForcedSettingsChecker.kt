package com.jetbrains.toolbox.enterprise.settings

/**
 * Puts back what an organisation forces, wherever the user changed it.
 */
interface EnterpriseForcedSettingsChecker {
    suspend fun ensureForcedSettingsAreApplied()
}
