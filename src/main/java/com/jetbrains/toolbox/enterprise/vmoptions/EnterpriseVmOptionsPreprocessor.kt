/*
 * Strategies run in list order. Each one receives the previous one's output as its
 * enterpriseVmOptions, while the two existing lists stay the same for all. An empty strategy list
 * returns the input unchanged.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

/**
 * Passes an organisation's VM options through every handling strategy in turn.
 */
class EnterpriseVmOptionsPreprocessor(private val strategies: List<CustomVmOptionHandlingStrategy>) {
    fun process(
        enterpriseVmOptions: List<EnterpriseVmOption>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>,
    ): List<EnterpriseVmOption> = strategies.fold(enterpriseVmOptions) { options, strategy ->
        strategy.process(options, existingVmOptions, existingEnterpriseVmOptions)
    }
}
