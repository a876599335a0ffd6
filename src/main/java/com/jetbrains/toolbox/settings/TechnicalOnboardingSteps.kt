/*
 * Ordered onboarding steps, each holding a private index from 0 to 4.
 */
package com.jetbrains.toolbox.settings

enum class TechnicalOnboardingSteps(private val index: Int) {
  Welcome(0),
  EndUserAgreement(1),
  ProxySettings(2),
  IdeServicesSignIn(3),
  Configure(4)
}
