/*
 * Serializable onboarding progress whose meaning depends on its version field; the companion
 * supplies blank and completed states.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val currentTechnicalStep: Int = TechnicalOnboardingSteps.entries.size,
    val version: Int = 0,
    val technicalOnboardingFinished: Boolean = true
) {
    fun isTechnicalOnboardingFinished(): Boolean {
        // Version 0 counts steps, so step three or beyond means finished; version 1 and any later
        // version read the stored flag.
        return when (version) {
            0 -> currentTechnicalStep >= 3
            1 -> technicalOnboardingFinished
            else -> technicalOnboardingFinished
        }
    }

    companion object {
        /**
         * Under version 1 this reports unfinished, since the flag is false.
         */
        val Empty = Onboarding(
            currentTechnicalStep = 0,
            version = 1,
            technicalOnboardingFinished = false
        )

        val Finished = Onboarding(
            currentTechnicalStep = TechnicalOnboardingSteps.entries.size,
            version = 1,
            technicalOnboardingFinished = true
        )
    }
}
