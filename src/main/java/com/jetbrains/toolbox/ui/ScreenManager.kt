/*
 * Chooses the screen the UI starts on or falls back to, based on onboarding progress, agreement
 * acceptance and the global modal state. initialScreenOrNull checks these in a fixed priority,
 * toModalScreenOrNull maps each modal state to its blocking screen, and resetBlockingScreen steps
 * back off such a screen once the state is Normal again.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

class ScreenManager(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val storageManager: StorageManager,
    private val uiGlobalStateManager: UIGlobalState,
) {
    /**
     * Creates an initial Screen taking into account current application state
     */
    fun initialScreen(initialScreen: Screen?): Screen = initialScreenOrNull(initialScreen) ?: Screen.Main

    fun initialScreenOrNull(initialScreen: Screen?): Screen? =
        when {
            // Unfinished technical onboarding wins over every other state, even a requested
            // initialScreen, so the agreement check below only matters after onboarding.
            !storageManager.storage.value.onboarding.isTechnicalOnboardingFinished() -> Screen.Onboarding
            !endUserAgreementManager.accepted -> Screen.EndUserAgreement
            else -> {
                // A screen passed in by the caller takes precedence over a pending modal; with
                // neither, null is returned, which initialScreen turns into Main.
                initialScreen ?: toModalScreenOrNull(uiGlobalStateManager.state.value)
            }
        }

    fun toScreen(state: UIModalState): Screen =
        toModalScreenOrNull(state) ?: Screen.Main

    /**
     * Navigates back from the current blocking screen once there is no modal state anymore.
     */
    fun resetBlockingScreen(navigator: Navigator) {
        // Both conditions are needed: going back only when the state is Normal keeps an active
        // modal on screen, and only blocking screens are popped.
        if (uiGlobalStateManager.state.value is UIModalState.Normal && navigator.current.value.isBlockingScreen()) {
            navigator.back(true)
        }
    }

    private fun Screen.isBlockingScreen(): Boolean =
        when(this) {
            is Screen.ProposeEnterpriseConfig -> true
            is Screen.ProposeInstall -> true
            is Screen.LicenseAgreement -> true
            is Screen.ModalAction -> true
            is Screen.UnhandledError -> true
            else -> false
        }

    private fun toModalScreenOrNull(state: UIModalState): Screen? =
        when (state) {
            is UIModalState.CandidateEnterpriseConfig ->
                Screen.ProposeEnterpriseConfig(state.configUrl, state.cwmConnectionAfterJoin)

            is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild)
            is UIModalState.LicenseAgreement ->
                Screen.LicenseAgreement(state.licenseAgreement, state.toolName)

            is UIModalState.Progress -> Screen.ModalAction(state.message.orEmpty())
            is UIModalState.UnhandledError -> Screen.UnhandledError(state.error)
            // Normal has no screen of its own, so toScreen maps it to Main.
            UIModalState.Normal -> null
        }

}
