/*
 * Supplies extra HTTP headers taken from the current enterprise machine config.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.CustomHeaderSource

class EnterpriseCustomHeaderContributor(private val configManager: EnterpriseConfigManager) : CustomHeaderContributor {
  override val source: CustomHeaderSource = CustomHeaderSource.EXTERNAL
  override fun customHeaders(): Map<String, String> {
    // Without a config or additional headers, no headers are added.
    val additionalHeaders = configManager.config.value?.machineConfig?.additionalHeaders
    return additionalHeaders ?: emptyMap()
  }
}
