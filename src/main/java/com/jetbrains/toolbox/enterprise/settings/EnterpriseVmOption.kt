package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A VM option an organisation provisions, as its command-line text, with its provision mode.
 */
@Serializable
data class EnterpriseVmOption(
    @SerialName("option") val rawOption: String,
    val provisionMode: ProvisionMode = ProvisionMode.UNKNOWN,
) {
    val option: VmOption get() = VmOption.createVmOption(rawOption)
}
