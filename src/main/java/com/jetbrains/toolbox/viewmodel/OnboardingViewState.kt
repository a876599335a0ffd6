/*
 * Snapshot of the onboarding UI: the current screen, an optional admin machine config, the
 * selectable languages, and the chosen language and region.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion

data class OnboardingViewState(
    val screen: OnboardingViewScreenState,
    val adminMachineConfig: TbeMachineConfig?,
    val supportedLanguages: List<UILanguage>,
    val language: UILanguage,
    val region: UIRegion
)
