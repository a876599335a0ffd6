/*
 * Keeps the onboarding screen's state in one MutableStateFlow, changed by user actions and by two
 * outside flows. The initial state reads the settings, region and enterprise config once, and init
 * then follows config and region changes on the UI scope. Both finishing paths go through
 * completeOnboarding. It stops unless the agreement is accepted, then saves the agreement, the
 * proxy edits and the finished marker before postOnboardingAction runs. The admin machine config
 * is exposed only for an admin-level enterprise config.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseServerReachabilityChecker
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Onboarding: language and region, the end-user agreement and the statistics choice; with an
 * organization's admin-level machine config, its proxy settings, connection test and sign-in.
 */
class OnboardingViewModelImpl(
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseServerReachabilityChecker: EnterpriseServerReachabilityChecker,
    private val urlHandler: UrlHandler,
    private val coroutineScope: CoroutineScope,
    private val uiCoroutineScope: CoroutineScope,
    override val endUserAgreementViewModel: EndUserAgreementViewModel,
    private val transactional: SettingsViewModel.Proxy.Transactional,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val windowManager: WindowManager,
    private val postOnboardingAction: () -> Unit,
) : OnboardingViewModel {

    /**
     * The first screen is Welcome; the language comes from saved settings and is then kept in step
     * by changeLanguage.
     */
    private val mutableState = MutableStateFlow(
        OnboardingViewState(
            screen = OnboardingViewScreenState.Welcome,
            adminMachineConfig = adminMachineConfig(),
            supportedLanguages = settingsManager.settings.value.supportedLanguages,
            language = settingsManager.settings.value.ui.language,
            region = intellijPreferenceManager.region.value,
        )
    )
    override val state: StateFlow<OnboardingViewState> = mutableState.asStateFlow()

    override val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional get() = transactional

    init {
        // The emitted config is not used; adminMachineConfig() reads the flow's current value
        // again on each emission.
        enterpriseConfigManager.config
            .onEach { mutableState.update { it.copy(adminMachineConfig = adminMachineConfig()) } }
            .launchIn(uiCoroutineScope)
        // changeRegion does not write the state; a new region reaches it only through this flow,
        // after the preference manager publishes it.
        intellijPreferenceManager.region
            .onEach { region -> mutableState.update { it.copy(region = region) } }
            .launchIn(uiCoroutineScope)
    }

    /**
     * Null when there is no config or it is not admin-level. Null hides the enterprise options and
     * makes signInToEnterprise return without doing anything.
     */
    private fun adminMachineConfig(): TbeMachineConfig? =
        enterpriseConfigManager.config.value?.takeIf { it.isAdminLevel }?.machineConfig

    override fun showWelcomeScreen() {
        mutableState.update { it.copy(screen = OnboardingViewScreenState.Welcome) }
    }

    override fun showEndUserAgreement() {
        mutableState.update { it.copy(screen = OnboardingViewScreenState.EndUserAgreement) }
    }

    override fun showProxySettings() {
        mutableState.update { it.copy(screen = OnboardingViewScreenState.ProxySettings) }
    }

    /**
     * Needs the agreement accepted; saves it with the statistics choice and any proxy edits, marks
     * onboarding finished and hands over to the caller.
     */
    override fun finishOnboarding() {
        if (!completeOnboarding()) return
        postOnboardingAction()
    }

    override fun signInToEnterprise() {
        // Without an admin config there is no server to sign in to, so nothing is saved either.
        val machineConfig = state.value.adminMachineConfig ?: return
        if (!completeOnboarding()) return
        // The login URL opens only after onboarding has been saved, so onboarding counts as
        // finished even if the sign-in is never completed.
        urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(machineConfig))
        postOnboardingAction()
    }

    private fun completeOnboarding(): Boolean {
        // The check comes first, so a rejected agreement saves nothing: no proxy edits and no
        // finished marker.
        if (!endUserAgreementViewModel.validateEuaAccepted()) return false
        endUserAgreementViewModel.acceptEua()
        transactional.save()
        storageManager.storage.update { it.copy(onboarding = Onboarding.Finished) }
        return true
    }

    override fun testIDEServicesConnection(tbeMachineConfig: TbeMachineConfig) {
        // This runs on the general scope rather than the UI scope; runCatching keeps an exception
        // from the test from propagating to that scope.
        coroutineScope.launch {
            runCatching {
                transactional.testConnection {
                    enterpriseServerReachabilityChecker.checkReachable(tbeMachineConfig.tbeServerUrl)
                }
            }
        }
    }

    override fun changeLanguage(language: UILanguage) {
        // The language is saved to settings and copied into the state at once, unlike the region,
        // which waits for its flow.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = language)) }
        mutableState.update { it.copy(language = language) }
    }

    override fun changeRegion(region: UIRegion) {
        intellijPreferenceManager.updateRegion(region)
    }
}
