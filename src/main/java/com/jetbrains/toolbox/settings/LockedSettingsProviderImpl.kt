/*
 * Publishes the union of every contributor's locked settings as one StateFlow that follows changes
 * in any contributor, with duplicates collapsed.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The settings that any contributor (such as an organisation's policies) locks.
 */
class LockedSettingsProviderImpl(
    contributors: List<LockedSettingsContributor>,
    coroutineScope: CoroutineScope,
) : LockedSettingsProvider {
    /**
     * The union read once at construction seeds stateIn, so the value is already right before
     * combine first emits.
     */
    private fun current(contributors: List<LockedSettingsContributor>) =
        contributors.flatMapTo(mutableSetOf()) { it.lockedSettings.value }

    /**
     * combine over no flows emits nothing, so an empty contributor list gets a fixed empty set.
     */
    override val lockedSettings: StateFlow<Collection<LockedSetting>> =
        if (contributors.isEmpty()) MutableStateFlow(emptySet())
        else combine(contributors.map { it.lockedSettings }) { all -> all.flatMapTo(mutableSetOf()) { it } }
            .stateIn(coroutineScope, SharingStarted.Eagerly, current(contributors))
}
