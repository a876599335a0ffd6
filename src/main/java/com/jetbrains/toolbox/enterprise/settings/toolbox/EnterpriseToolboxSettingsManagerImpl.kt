/*
 * Holds the organisation's app settings in one state flow, which three paths write: the stored
 * copy loaded at start, each applySettings call, and the reset when the organisation's account
 * list empties. lockedSettings is derived from that flow and kept hot in the given scope.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Keeps the organisation's app settings: restored from storage at start, replaced by each
 * refresh, and dropped when the organisation's account signs out. Forced settings are locked in
 * the settings screen.
 */
class EnterpriseToolboxSettingsManagerImpl(
    accountManager: AccountManager,
    private val storage: EnterpriseToolboxSettingsStorage,
    private val coroutineScope: CoroutineScope,
) : EnterpriseToolboxSettingsManager, LockedSettingsContributor {
    private val _settings = MutableStateFlow<EnterpriseToolboxSettings?>(null)
    override val settings: StateFlow<EnterpriseToolboxSettings?> = _settings.asStateFlow()

    override val lockedSettings: StateFlow<Collection<LockedSetting>> = settings.map { settings ->
        buildSet {
            // If either automatic-update setting is forced, the single install-updates entry is
            // locked. Null settings give an empty set.
            if (settings?.updateToolboxAutomatically?.forced == true || settings?.updateToolsAutomatically?.forced == true) {
                add(LockedSetting.InstallUpdatesAutomatically)
            }
            if (settings?.sendAnonymousUserStatistics?.forced == true) add(LockedSetting.SendStatistics)
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())

    init {
        coroutineScope.launch {
            val stored = storage.getSettings()
            // compareAndSet fills in the stored value only while nothing is set, so settings
            // applied before storage answers are not replaced by the older stored copy.
            _settings.compareAndSet(null, stored)
        }
        coroutineScope.launch {
            // drop(1) skips the first emitted account list, so an empty list at start does not
            // wipe stored settings. After that, each time the list becomes empty, both the
            // in-memory and the stored settings are cleared.
            accountManager.enterprise.accounts
                .drop(1)
                .filter { it.isEmpty() }
                .collect {
                    _settings.value = null
                    storage.removeSettings()
                }
        }
    }

    override fun applySettings(enterpriseToolboxSettings: EnterpriseToolboxSettings) {
        _settings.value = enterpriseToolboxSettings
        // The flow is updated at once, and the save runs later in the scope.
        coroutineScope.launch { storage.saveSettings(enterpriseToolboxSettings) }
    }
}
