/*
 * Defines the onboarding actions a UI can call and the state it observes. These cover switching
 * screens, testing the IDE Services connection, enterprise sign-in, and changing language and
 * region. It also exposes sub-view-models for the end-user agreement and proxy settings, each
 * paired with a method that shows it.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.StateFlow

interface OnboardingViewModel {
    fun showWelcomeScreen()
    fun finishOnboarding()

    fun testIDEServicesConnection(tbeMachineConfig: TbeMachineConfig)

    fun signInToEnterprise()

    val state: StateFlow<OnboardingViewState>
    val endUserAgreementViewModel: EndUserAgreementViewModel
    fun showEndUserAgreement()

    val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional
    fun showProxySettings()


    fun changeLanguage(language: UILanguage)

    fun changeRegion(region: UIRegion)
}
