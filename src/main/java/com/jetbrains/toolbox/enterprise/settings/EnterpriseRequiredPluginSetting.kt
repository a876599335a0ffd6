/*
 * Serializable pairing of an enterprise setting with an optional build number, which may be null.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRequiredPluginSetting(
    val enterpriseSetting: EnterpriseSetting,
    val version: BuildNumber?
)
