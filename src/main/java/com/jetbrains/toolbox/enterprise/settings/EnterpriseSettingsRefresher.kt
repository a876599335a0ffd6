/*
 * Runs the enterprise step of the applications refresh: it fetches tool options and the minimum
 * supported Toolbox version, then applies them. A Mutex guards one shared Deferred, so concurrent
 * callers await the refresh already in flight instead of starting a second one. The refresh runs
 * in the injected scope and does these steps in order: it starts a machine config refresh,
 * requests options for the installed tool instances, checks version compatibility, reconfigures
 * tools, installs auto-installed tools, updates the service cache, applies Toolbox settings and
 * sets the license limit status. Exceptions inside the refresh are returned as Result.failure.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.currentMdcContext
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.withAppendedLogPrefix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class EnterpriseSettingsRefresher(
  private val accountManager: AccountManager,
  private val toolManager: ToolManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseMachineConfigRefresher: EnterpriseMachineConfigRefresher,
  private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
  private val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
  private val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
  private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
  private val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
  private val enterpriseServiceCache: EnterpriseServiceCache,
  private val enterpriseToolInstaller: EnterpriseToolInstaller,
  private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
  private val coroutineScope: CoroutineScope
) : ApplicationsRefreshStep {
  /**
   * Identifies this step among the other ApplicationsRefreshStep implementations.
   */
  override val refreshStepId: ApplicationsRefreshStepId = ApplicationsRefreshStepId("enterprise")

  /**
   * Guards every read and write of refreshDeferred.
   */
  private val mutex: Mutex = Mutex()
  /**
   * Non-null only while a refresh is running, and cleared in the refresh's finally block.
   */
  private var refreshDeferred: Deferred<Result<Unit>>? = null

  /**
   * Only USER_REQUEST and LOGGED_IN trigger work, and without an enterprise config the step
   * succeeds as a no-op. A missing active enterprise account is the only case reported as a
   * failure before refreshing.
   */
  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
    if (reason != ModelUpdateReason.USER_REQUEST && reason != ModelUpdateReason.LOGGED_IN) {
      return Result.success(Unit)
    }
    if (enterpriseConfigManager.config.value == null) {
      return Result.success(Unit)
    }

    if (accountManager.enterprise.activeAccount.value == null) {
      return Result.failure(IllegalStateException("Can't refresh TBE settings due to a missed account"))
    }

    return innerRefreshSettings()
  }

  /**
   * Skips the reason, config and account checks and drops the Result, so callers never see a
   * failure from here.
   */
  suspend fun refreshSettings() {
    innerRefreshSettings()
  }

  private suspend fun innerRefreshSettings(): Result<Unit> = withAppendedLogPrefix("TBE settings refresh") {
    // Concurrent callers share the refresh operation that is already running
    val deferred = mutex.withLock {
      // A refresh in progress is reused, so a second caller awaits the same Deferred.
      refreshDeferred?.also {
        Logger.info("Waiting for ongoing TBE tools settings refresh operation")
      } ?: coroutineScope.async(currentMdcContext()) {
        try {
          try {
            // This is a child of the async, so the shared Deferred completes only after the
            // machine config refresh also finishes.
            launch {
              enterpriseMachineConfigRefresher.refreshMachineConfig()
            }
            // Entries that do not convert to a tool instance are dropped. The map stays keyed by
            // channel id for the reconfigurator.
            val toolInstancesByChannelId = toolManager.model.value.mapNotNull { (channelId, toolInstance) ->
              toolInstance.toToolInstanceOrNull()?.let { channelId to it }
            }.toMap()
            val toolInstances = toolInstancesByChannelId.values
            Logger.info("Starting refreshing TBE tools settings for the following tools ${toolInstances.map { displayNameWithVersion(it.channel, it.tool) }}")
            // Options are requested while the minimum supported version is fetched, and are
            // awaited afterwards.
            val optionsDeferred = async {
              enterpriseToolOptionsProvider.getToolOptions(toolInstances.map { AppTypeAndBuild(it.tool.toolId, it.tool.buildNumber) })
            }

            val minimumSupportedVersion = enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()

            val options = optionsDeferred.await()
            // Toolbox's own options are looked up by its well-known app id and the running build
            // number.
            val toolboxOptions = options?.toolOptions?.get(AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber))

            // The compatibility check still runs when options are null, with ideExpiration then
            // passed as null.
            if (minimumSupportedVersion != null) {
              enterpriseToolboxVersionController.ensureVersionCompatibility(
                minimumSupportedVersion,
                toolboxOptions?.notifications?.ideExpiration)
            }

            if (options == null) {
              Logger.warn("Unable to refresh TBE tool settings due to null options")
              Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
            } else {
              // If the refresh was cancelled, this stops it before any settings are changed.
              currentCoroutineContext().ensureActive()
              // Reconfiguration happens only when there are both tools and options for them.
              if (toolInstancesByChannelId.isNotEmpty() && options.toolOptions.isNotEmpty()) {
                Logger.info("Reconfiguring tools with the following options ${options.toolOptions.values.map { it.buildDescription() }}")
                Logger.debug { "Options without trimming ${options.toolOptions.values.map { it.buildDescription(false) }}" }
                withAppendedLogPrefix("Reconfiguring") {
                  enterpriseToolsReconfigurator.reconfigure(toolInstancesByChannelId, options.toolOptions)
                }
              }
              if (options.autoInstalledTools.isNotEmpty()) {
                Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
                enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
              }
              // Replaced on every successful refresh, including with the value from
              // options.services.
              enterpriseServiceCache.cache.value = options.services
              val toolboxSettings = toolboxOptions?.toolboxSettings
              if (toolboxSettings != null) {
                Logger.info("Applying the following Toolbox settings $toolboxSettings")
                enterpriseToolboxSettingsManager.applySettings(toolboxSettings)
              }
              // With no Toolbox options this defaults to false, so a previous disabled-by-limits
              // status is cleared.
              val userIsDisabledByLimits = toolboxOptions?.notifications?.userIsDisabledByLimits ?: false
              Logger.info("Updating license limit status to $userIsDisabledByLimits")
              enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(userIsDisabledByLimits)
              Result.success(Unit)
            }
          } catch (e: Exception) {
            Result.failure(ResultException("Unable to refresh TBE tool settings due to unexpected exception", e))
          }
        } finally {
          // Clearing under the lock lets the next caller start a fresh refresh. The lock also
          // makes this wait until the assignment in the also block has released it, so the value
          // cannot be cleared before it is set.
          mutex.withLock {
            refreshDeferred = null
          }
          Logger.info("Finished refreshing TBE tools settings")
        }
      }.also {
        // This is assigned while the lock is still held, so no second refresh can be created in
        // between.
        refreshDeferred = it
      }
    }
    // The await happens outside the lock, so other callers can join while this one waits.
    val result = deferred.await()
    Logger.debug("Finished waiting for TBE tools settings refresh operation completion")
    result
  }
}
