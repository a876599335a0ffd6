package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl

/**
 * Builds the view models for the tool screens; most are looked up by tool id.
 */
internal interface ToolViewManager {
  fun toolsList(): ToolsListViewModel
  fun availableToolMeta(toolId: String): AvailableToolMetaViewModel
  fun installedToolMeta(toolId: String): InstalledToolMetaViewModel
  fun getAvailableSubscriptionViewModel(toolId: String): SubscriptionOverviewViewModel
  fun getToolVersionsViewModel(toolId: String): ToolVersionsViewModel
  /**
   * Keyed by a DistributionId rather than a tool id, and returns the concrete implementation type.
   */
  fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl
  fun getWhatsNewInInstalledToolViewModel(toolId: String, includeHidden: Boolean): WhatsNewInInstalledToolViewModel
  fun licenseAgreement(licenseAgreement: LicenseAgreement, toolId: String): LicenseAgreementViewModel
  /**
   * The result is nullable, so callers must handle the case where no install view model is
   * produced.
   */
  fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl?
  fun kitchenSink(): KitchenSinkViewModel
}
