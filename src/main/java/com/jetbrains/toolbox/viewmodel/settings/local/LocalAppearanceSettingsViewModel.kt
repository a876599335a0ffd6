/*
 * Builds the appearance and general settings page. Its state flow merges the stored settings, the
 * set of locked settings and the region from intellijPreferenceManager into one view state,
 * rebuilt whenever any of the three emits. Most handlers write a single field through
 * settingsManager.updateSettings by copying the nested settings objects, so the new value reaches
 * the screen only by coming back through settingsManager.settings. Region is the exception: it is
 * written to and re-read from intellijPreferenceManager. Language and region changes also log a
 * usage statistics event before applying the change.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.window.WindowState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

internal class LocalAppearanceSettingsViewModel(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val themeManager: ThemeManager,
    private val statisticsManager: StatisticsManager,
    private val os: OS.Type,
    coroutineScope: CoroutineScope,
    windowManager: WindowManager
) : SettingsViewModel.Appearance {
    /**
     * Collects for the life of coroutineScope; the filter drops every window state except Shown,
     * and each Shown emission calls refreshRegion.
     */
    init {
        coroutineScope.launch {
            windowManager.windowState.filter { it == WindowState.Shown }.collect {
                intellijPreferenceManager.refreshRegion()
            }
        }
    }

    /**
     * System is offered only when themeManager supports it, so the list holds two or three entries
     * in Light, System, Dark order; it is computed once, at construction.
     */
    private val availableThemes = listOfNotNull(
        Theme.Light,
        if (themeManager.isSystemThemeSupported) Theme.System else null,
        Theme.Dark
    )
    /**
     * Fixed choices from 0.7 to 2.0; onScaleChange stores whatever Float it receives without
     * checking it against this list.
     */
    private val availableScales = listOf(0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.25f, 1.5f, 1.75f, 2.0f)

    /**
     * Arguments are passed by position, so their order must match the SettingsViewState.Appearance
     * constructor. The start menu shortcut is sent only on Windows and is null on any other OS
     * type, so on macOS the field is null. Each LockableValue pairs the current setting with
     * whether its LockedSetting entry is in the locked set.
     */
    override val state: StateFlow<SettingsViewState.Appearance> = combineStates(
        settingsManager.settings,
        lockedSettingsProvider.lockedSettings,
        intellijPreferenceManager.region
    ) { settings, lockedSettings, region ->
        SettingsViewState.Appearance(
            settings.update.filter.quality,
            settings.supportedLanguages,
            settings.ui.language,
            region,
            availableThemes,
            settings.ui.theme,
            settings.autostart,
            settings.startMenuShortcut.takeIf { os == OS.Type.Windows },
            LockableValue(
                settings.update.installAutomatically,
                LockedSetting.InstallUpdatesAutomatically in lockedSettings
            ),
            LockableValue(
                settings.statistics.enabled,
                LockedSetting.SendStatistics in lockedSettings
            ),
            settings.ui.hotkey,
            settings.ui.backgroundEffects,
            availableScales,
            settings.ui.scale
        )
    }


    /**
     * Logged as a mouse-generated event with the language's string form, then stored in the ui
     * settings.
     */
    override fun onLanguageChange(value: UILanguage) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { action = FusEnums.UIAction.CHANGE_LANGUAGE; generator = FusEnums.UIGenerator.MOUSE; language = value.toString() }
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = value)) }
    }


    /**
     * Unlike the other handlers, this does not touch settingsManager; the value goes to
     * intellijPreferenceManager, whose region flow feeds state.
     */
    override fun onRegionChange(value: UIRegion) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { action = FusEnums.UIAction.CHANGE_REGION; generator = FusEnums.UIGenerator.MOUSE; region = value }
        intellijPreferenceManager.updateRegion(value)
    }

    override fun onThemeChange(value: Theme) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(theme = value)) }
    }

    override fun onBackgroundEffectsChange(backgroundEffects: BackgroundEffects) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(backgroundEffects = backgroundEffects)) }

    }


    override fun onAutostartChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(autostart = value) }
    }

    override fun onStartMenuShortcutChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(startMenuShortcut = value) }
    }

    override fun onUpdateAppAutomaticallyChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(update = it.update.copy(installAutomatically = value)) }
    }

    override fun onAnonymousStatisticsChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = value)) }
    }

    /**
     * The hotkey string is stored exactly as given, with no parsing at this point.
     */
    override fun onHotkeyValueChanged(value: String) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(hotkey = value)) }
    }

    override fun onScaleChange(scale: Float) {
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = scale)) }
    }
}
