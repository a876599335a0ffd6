package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

/**
 * An organisation's heap size is a floor: an -Xmx that would lower the heap the tool already has
 * is dropped, unless it is provisioned permanently.
 */
class XmxNotLessThanVmOptionHandlingStrategy : CustomVmOptionHandlingStrategy {
    override fun process(
        enterpriseVmOptions: List<EnterpriseVmOption>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>,
    ): List<EnterpriseVmOption> {
        val existingXmx = existingVmOptions.filterIsInstance<VmOption.Xmx>().maxOrNull() ?: return enterpriseVmOptions
        return enterpriseVmOptions.filterNot { enterpriseVmOption ->
            val xmx = enterpriseVmOption.option as? VmOption.Xmx
            xmx != null && enterpriseVmOption.provisionMode == ProvisionMode.ADD_ONCE && xmx < existingXmx
        }
    }
}
