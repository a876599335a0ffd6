/*
 * Serializable list of EnterpriseVmOption entries, stored under the serial name
 * provisionableVmOptions and decoded as an empty list when that field is missing.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VmOptionsV2(
  @SerialName("provisionableVmOptions")
  val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList()
)
