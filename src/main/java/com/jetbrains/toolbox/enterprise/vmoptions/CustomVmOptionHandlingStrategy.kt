/*
 * Contract for turning incoming enterprise VM options into those to apply, given the file's
 * current options and previously recorded enterprise options.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

interface CustomVmOptionHandlingStrategy {
    fun process(
        enterpriseVmOptions: List<EnterpriseVmOption>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>,
    ): List<EnterpriseVmOption>

    companion object
}
