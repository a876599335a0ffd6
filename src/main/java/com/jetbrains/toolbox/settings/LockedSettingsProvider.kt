package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * Same shape as LockedSettingsContributor; readers can take the current collection without waiting
 * for an emission.
 */
interface LockedSettingsProvider {
    /**
     * Returns the settings that are locked
     */
    val lockedSettings: StateFlow<Collection<LockedSetting>>
}
