/*
 * Declares where callers get the view models behind the tool screens. Most methods take a key that
 * picks one tool, channel, subscription or distribution and return the matching view model;
 * toolsList and kitchenSink take none. Four lookups have nullable results, so their callers must
 * handle a key that yields no view model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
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

internal interface ToolViewManager {
  fun toolsList(): ToolsListViewModel
  /**
   * Available tools are keyed by ApplicationType, while installed ones use ChannelId; a null
   * result here must be handled by the caller.
   */
  fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel?
  fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel
  fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel?
  fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel?
  fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl
  /**
   * The same ChannelId may be asked for with displayForUpdate true or false.
   */
  fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel
  fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel
  /**
   * A null result means no install view model is offered for this build.
   */
  fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl?
  fun kitchenSink(): KitchenSinkViewModel
}
