/*
 * Combines the per-page settings view models into one settings screen. Its state merges six child
 * state flows, all except about, into a single SettingsViewState that is re-emitted whenever any
 * child changes. The title is a translated fixed string, and the last field is always null. Tab
 * switches are only logged, and the log-files action is forwarded to the about view model.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.StateFlow

internal class LocalSettingsViewModel(
    override val about: SettingsViewModel.About,
    override val accounts: SettingsViewModel.Accounts,
    override val appearance: SettingsViewModel.Appearance,
    override val tools: SettingsViewModel.Tools,
    override val proxy: SettingsViewModel.Proxy,
    override val advanced: SettingsViewModel.Advanced,
    override val internal: SettingsViewModel.Internal,
    private val statisticsManager: StatisticsManager
) : SettingsViewModel {
    /**
     * The flows and the lambda parameters are matched by position, so both lists must keep the
     * same order.
     */
    override val state: StateFlow<SettingsViewState> = combineStates(
        accounts.state, appearance.state, tools.state, proxy.state, advanced.state, internal.state
    ) { accounts, appearance, tools, proxy, advanced, internal ->
        SettingsViewState(
            trl("Toolbox App"),
            accounts,
            appearance,
            tools,
            proxy,
            advanced,
            internal,
            null
        )
    }

    /**
     * Records an OPEN event tagged with the tab and generator; nothing else changes here.
     */
    override fun onTabSwitch(uiTab: FusEnums.UITab, eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { action = FusEnums.UIAction.OPEN; generator = eventGenerator; tab = uiTab }
    }

    override fun onShowLogFilesClick() {
        about.onShowLogFilesClick()
    }
}
