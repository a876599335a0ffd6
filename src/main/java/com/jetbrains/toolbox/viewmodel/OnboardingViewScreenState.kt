package com.jetbrains.toolbox.viewmodel

/**
 * The onboarding step on screen.
 */
enum class OnboardingViewScreenState {
    Welcome,
    EndUserAgreement,
    ProxySettings,
}
