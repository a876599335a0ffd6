/*
 * Backs the end-user agreement screen. A state flow holds the acceptance checkbox, a validity flag
 * and the statistics opt-in, seeded from the agreement manager and saved settings. The setters
 * change only that flow. validateEuaAccepted flags an unaccepted agreement, and acceptEua persists
 * the outcome.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EndUserAgreementViewModelImpl(
    private val settingsManager: SettingsManager,
    private val endUserAgreementManager: EndUserAgreementManager
) : EndUserAgreementViewModel {

    /**
     * Starts valid so no error shows before the first validation.
     */
    override val state = MutableStateFlow(
        EndUserAgreementState(
            accepted = endUserAgreementManager.accepted,
            valid = true,
            statisticsReportingAllowed = settingsManager.settings.value.statistics.enabled
        )
    )

    override val euaText: String get() = endUserAgreementManager.euaText

    /**
     * Checking the box clears an error, but unchecking never raises one. From valid=false, true
     * gives valid=true, and a later false keeps it true.
     */
    override fun setAccepted(isAccepted: Boolean) {
        state.update { viewState ->
            viewState.copy(
                accepted = isAccepted,
                valid = viewState.valid || isAccepted
            )
        }
    }

    override fun setStatisticsReportingAllowed(isAllowed: Boolean) {
        state.update { viewState ->
            viewState.copy(
                statisticsReportingAllowed = isAllowed
            )
        }
    }

    /**
     * Only this method sets valid to false, and it never sets it back to true.
     */
    override fun validateEuaAccepted(): Boolean {
        var isValid = true

        if (!state.value.accepted) {
            isValid = false
            state.update { viewState ->
                viewState.copy(
                    valid = false
                )
            }
        }
        return isValid
    }

    /**
     * Marks the agreement accepted on the manager without reading state.accepted, then saves the
     * reporting choice into the statistics settings.
     */
    override fun acceptEua() {
        endUserAgreementManager.accepted = true
        settingsManager.updateSettings {
            it.copy(
                statistics = it.statistics.copy(state.value.statisticsReportingAllowed)
            )
        }
    }
}
