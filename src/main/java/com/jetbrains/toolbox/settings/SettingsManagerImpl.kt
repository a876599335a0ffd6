/*
 * Holds the app's settings in a state flow, seeded at construction with system-locale defaults on
 * a first run, otherwise with stored settings. When a first run date already exists, each new
 * value is saved through the settings storage. A file watcher can push outside edits into the same
 * flow. Updates use a compare-and-set retry loop, and two secrets are kept in the keychain.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.prop
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class SettingsManagerImpl(
    private val settingsStorage: SettingsStorage,
    private val storage: StorageManager,
    private val keychain: Keychain,
    private val coroutineScope: CoroutineScope
) : SettingsManager {

    /**
     * Runs during construction, before init, so the first value never waits on the collector
     * below.
     */
    private val _settings = MutableStateFlow(loadSettingsOnStart())
    override val settings: StateFlow<SelfSettings> = _settings.asStateFlow()

    init {
        // On a first run nothing is ever saved by this instance. collectLatest cancels an
        // unfinished save once a newer value arrives.
        if (storage.storage.value.firstRunDate != null) {
            coroutineScope.launch {
                settings.collectLatest { settingsStorage.saveSettings(it) }
            }
        }
    }

    override var proxyPassword by keychain.prop("system-proxy")

    override var apiKeyHeaderValue by keychain.prop("api-key-header-value")

    fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher) {
        coroutineScope.launch {
            settingsStorage.watchSettingsFileForChanges(fileSystemWatcher) {
                // Values read from the file also pass through the save collector above.
                _settings.value = it
            }
        }
    }

    /**
     * The transform may run more than once if another writer changes the value first, so it should
     * have no side effects.
     */
    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
        while (true) {
            val prevValue = _settings.value
            val nextValue = transform(prevValue)
            if (_settings.compareAndSet(prevValue, nextValue)) {
                return
            }
        }
    }

    private fun loadSettingsOnStart(): SelfSettings {
        // Default UI language follows the system locale, falling back to English.
        val systemLocale = Locale.getDefault()
        val systemLanguage = UILanguage.entries.find { it.locale.language == systemLocale.language }
            ?: UILanguage.EN

        return if (storage.storage.value.firstRunDate == null)
            SelfSettings(ui = UISettings(language = systemLanguage))
        else
            try {
                settingsStorage.readSettings(corruptionRecovery = true)
            } catch (t: Throwable) {
                Logger.error(t, "Failed to load settings")
                SelfSettings(ui = UISettings(language = systemLanguage))
            }
    }
}

fun SelfSettings.withNewInstallDirectoryForTools(
    directory: String
): SelfSettings =
    copy(
        installDirectoryForTools = if(directory == StandardPaths.userInstallPath.toString()) null else directory
    )
