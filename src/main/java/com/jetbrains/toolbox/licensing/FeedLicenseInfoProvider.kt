/*
 * Derives license info from the tool feed. Each AvailableTools value yields a single NCLicenseInfo
 * listing the tools marked free for non-commercial use.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class FeedLicenseInfoProvider(
  private val availableTools: StateFlow<AvailableTools>,
  coroutineScope: CoroutineScope,
) : LicenseInfoProviderComponentImpl(LicenseSource("feed")) {

  /**
   * A StateFlow delivers its current value first, so an entry is emitted as soon as collection
   * starts. collectLatest drops an unfinished emit when newer tools arrive.
   */
  init {
    coroutineScope.launch {
      availableTools.collectLatest { tools ->
        // Tools free for non-commercial use are reported as one NC license entry
        _licenseInfo.emit(listOf(NCLicenseInfo(tools.tools.values.filter { it.tool.freeForNonCommercialUse }.map { ToolId(it.tool.applicationType) })))
      }
    }
  }
}
