/*
 * Declares factories for the view models behind each screen and dialog. Some take a caller's
 * CoroutineScope, and others take callbacks, such as finishOnboarding or switchTab, that are
 * handed to the view model being built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import kotlinx.coroutines.CoroutineScope

interface ToolboxAppViewManager {
    /**
     * finishOnboarding comes from the caller. The scope passed in is the one that work started by
     * this view model can run in.
     */
    fun onboarding(coroutineScope: CoroutineScope, finishOnboarding: () -> Unit): OnboardingViewModel
    fun endUserAgreement(): EndUserAgreementViewModel
    fun selfUpdateViewModel(): SelfUpdateViewModel
    fun settingsViewModel(coroutineScope: CoroutineScope) : SettingsViewModel
    fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel
    fun frontendToolsCleanup(): FrontendToolCleanupViewModel
    fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel
    fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel
    /**
     * inviteUrl and cwmConnectionAfter are passed through unchanged from the caller.
     */
    fun joinEnterprise(inviteUrl: String, cwmConnectionAfter: Boolean, coroutineScope: CoroutineScope): JoinEnterpriseViewModel
    /**
     * switchTab lets the main tabs view model ask its owner to change the selected Tab without
     * holding a reference to that owner.
     */
    fun mainTabsViewModel(switchTab: (Tab) -> Unit): MainTabsViewModel
}
