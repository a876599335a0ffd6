package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow always holds a value, so new collectors immediately get the current locked settings.
 */
interface LockedSettingsContributor {
    /**
     * Emits the settings that are locked
     */
    val lockedSettings: StateFlow<Collection<LockedSetting>>
}
