/*
 * Works out which plugins of one IDE installation must be newly disabled or re-enabled to follow
 * enterprise policy, and whether each change must apply now or can wait. calculateChanges reads
 * the IDE's current disabled plugin ids, removes the ids policy wants enabled, then adds the ids
 * to disable. The ids to disable come from the plain disabled list or, when rules exist and the
 * loaded plugin data reports API version 2 or higher, from PluginRule entries matched by plugin
 * origin. Both enable and disable picks are split into immediate and postponable lists. Changes is
 * returned only when the final disabled id set differs from the current one.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.notifications.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.notifications.Origin
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.tinylog.kotlin.Logger

/**
 * Takes one manager per kind of tool. The first manager whose matches accepts the tool instance
 * reads that tool's disabled plugin list.
 */
class EnterpriseDisabledPluginsChangesCalculator(private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>) {
  /**
   * Pairs returned by getPluginsToEnable and getPluginsToDisable. Destructuring yields postponable
   * first, then immediate, so callers must name the two variables in that order.
   */
  data class PostponableAndImmediatePluginUpdates(
    val postponable: List<EnterpriseSetting>,
    val immediate: List<EnterpriseSetting>,
  )

  /**
   * Outcome of calculateChanges: the disabled list could not be read, nothing differs, or a new
   * disabled list along with the settings that produced it.
   */
  sealed class Result {
    data object MissingDisabledPluginsFile : Result()

    data object NoChanges : Result()

    /**
     * disabledPlugins is the complete id list to write, not a delta. The immediate lists are
     * private and are reached only through the combined getters and doesRequireImmediateUpdate.
     */
    data class Changes(
      val disabledPlugins: List<String>,
      private val immediateDisableChanges: List<EnterpriseSetting>,
      val postponableDisableChanges: List<EnterpriseSetting>,
      private val immediateEnableChanges: List<EnterpriseSetting>,
      val postponableEnableChanges: List<EnterpriseSetting>,
    ) : Result() {
      val enterpriseDisabledPlugins get() = immediateDisableChanges + postponableDisableChanges
      val enterpriseNotDisabledPlugins get() = immediateEnableChanges + postponableEnableChanges

      /**
       * True when at least one enable or disable change sits in an immediate list, so the update
       * cannot wait.
       */
      val doesRequireImmediateUpdate get() = immediateEnableChanges.isNotEmpty() || immediateDisableChanges.isNotEmpty()
    }
  }

  /**
   * Order of work: read the current disabled ids, decide what to enable, remove those ids, decide
   * what to disable against the reduced set, then compare the result with the current ids.
   */
  suspend fun calculateChanges(
    toolInstance: ToolInstance,
    enterpriseDisabledPlugins: DisabledPluginOptionsV2,
    enterpriseEnabledPlugins: EnabledPluginOptionsV2,
    installedPlugins: LoadedPlugins,
    pluginRules: List<PluginRule>?,
  ): Result {
    val channel = toolInstance.channel
    // Returns before any file access when policy has no disabled, not-disabled, rule or
    // auto-installed entries.
    if (enterpriseDisabledPlugins.disabled.isEmpty() && enterpriseDisabledPlugins.notDisabled.isEmpty() &&
        (pluginRules == null || pluginRules.isEmpty()) &&
        enterpriseEnabledPlugins.autoInstalled.isEmpty()) {
      return Result.NoChanges
    }

    Logger.info("Filtering out TBE disabled plugins to apply to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)}")

    // If no manager matches, the current set is empty. Any exception while reading turns into
    // MissingDisabledPluginsFile, so no changes get computed from a partial list.
    val actualIdeDisabledPluginIds = try {
      val toolDisabledPluginsManager = toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) }
      toolDisabledPluginsManager?.getDisabledPluginsIds(toolInstance)?.map { it.id }?.toSet() ?: emptySet()
    } catch (t: Throwable) {
      Logger.error(t, "Can't calculate disabled plugins changes for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)}")
      return Result.MissingDisabledPluginsFile
    }
    // Only auto-installed settings marked forced reach the result, appended to the immediate
    // enable list inside getPluginsToEnable.
    val requiredPlugins = enterpriseEnabledPlugins.autoInstalled.map { it.enterpriseSetting }
    val (postponableEnableChanges, immediateEnableChanges) = getPluginsToEnable(channel,
                                                                               enterpriseDisabledPlugins.notDisabled,
                                                                               requiredPlugins,
                                                                               installedPlugins,
                                                                               actualIdeDisabledPluginIds)

    // check enabling plugins first, we shouldn't disable plugins that are already disabled, so skip them from disable logic
    val totalDisabledPlugins = actualIdeDisabledPluginIds - immediateEnableChanges.toId() - postponableEnableChanges.toId()

    val (immediateDisableChanges, postponableDisableChanges) = when {
      // A LoadedPlugins that is not Known counts as API version 0, so it always takes the
      // plain-list path, as does a null rule list.
      pluginRules == null || ((installedPlugins as? LoadedPlugins.Known)?.apiVersion ?: 0L) < 2L -> {
        val (postponableDisableChanges, immediateDisableChanges) = getPluginsToDisable(channel, enterpriseDisabledPlugins.disabled, installedPlugins)
        // Drops settings whose id is already in the reduced disabled set, so only new disables are
        // reported.
        immediateDisableChanges.filterMissingPluginsToDisable(totalDisabledPlugins) to postponableDisableChanges.filterMissingPluginsToDisable(
          totalDisabledPlugins)
      }
      else -> processDisabledRules(pluginRules, installedPlugins, totalDisabledPlugins)
    }

    // For example, current {a, b}, enable b, disable c: the reduced set is {a}, the total is {a,
    // c}, which differs from {a, b}, so Changes carries [a, c].
    val totalDisabledPluginIds = totalDisabledPlugins + immediateDisableChanges.toId() + postponableDisableChanges.toId()
    if (totalDisabledPluginIds != actualIdeDisabledPluginIds) {
      return Result.Changes(totalDisabledPluginIds.toList(),
                            immediateDisableChanges,
                            postponableDisableChanges,
                            immediateEnableChanges,
                            postponableEnableChanges)
    }
    else {
      return Result.NoChanges
    }
  }

  /**
   * Returns (immediate, postponable), the order the caller's when expression expects. A null or
   * empty rule list gives two empty lists.
   */
  private fun processDisabledRules(disabledRules: List<PluginRule>?,
                                   installedPlugins: LoadedPlugins,
                                   actualIdeDisabledPluginIds: Set<String>): Pair<List<EnterpriseSetting>, List<EnterpriseSetting>> {
    if (disabledRules.isNullOrEmpty()) return emptyList<EnterpriseSetting>() to emptyList()
    // Compiled lookups are built once per call and shared by every plugin checked in the fold
    // below.
    val rules = CompiledPluginRules.from(disabledRules)
    //ignore TBE plugin
    val filteredPlugins = installedPlugins.mapOrDefault(null) { plugins -> plugins.filter { it.key.id != "org.jetbrains.toolbox-enterprise-client" } }
    val result = filteredPlugins?.entries?.fold(emptyList<EnterpriseSetting>() to emptyList<EnterpriseSetting>()) { acc, (pluginId, pluginInfo) ->
      when {
        pluginId.id == "org.jetbrains.toolbox-enterprise-client" -> acc
        // Internal, unknown-origin and already disabled plugins are never rule targets and leave
        // the accumulator unchanged.
        pluginInfo.origin == Origin.INTERNAL -> acc
        pluginInfo.origin == Origin.UNKNOWN -> acc
        actualIdeDisabledPluginIds.contains(pluginId.id) -> acc

        pluginInfo.origin == Origin.BUNDLED -> {
          // Bundled plugins are matched only by an individual rule. Without one, ruleAction is
          // null and nothing is disabled.
          val ruleAction = rules.individualBundledPlugins[pluginId.id]
          appendToAccIfNeedToDisable(acc, ruleAction, pluginId.id, pluginInfo, installedPlugins)
        }

        pluginInfo.origin == Origin.CORPORATE -> {
          // Lookup order for corporate plugins: exact version, then the "ALL" version entry, then
          // the plugin's channel, then the general corporate action. The first non-null result
          // wins.
          val ruleAction = rules.individualCorporatePluginsByVersion[pluginId.id]?.get(pluginInfo.pluginVersion.toString()) ?:
          rules.individualCorporatePluginsByVersion[pluginId.id]?.get("ALL") ?:
          rules.individualCorporatePluginsByChannel[pluginId.id]?.get(pluginInfo.channel) ?:
          rules.corporatePluginsAllowed
          appendToAccIfNeedToDisable(acc, ruleAction, pluginId.id, pluginInfo, installedPlugins)
        }

        else -> {
          val version = pluginInfo.pluginVersion
          // Remaining plugins are looked up by exact version, then "ALL", then the vendor when one
          // is set, then the general all-plugins action.
          val ruleAction = rules.individualMarketplacePlugins[pluginId.id]?.get(version.toString()) ?:
                           rules.individualMarketplacePlugins[pluginId.id]?.get("ALL") ?:
                           pluginInfo.vendor?.let { rules.vendorPlugins[it] } ?:
                           rules.allPluginsAllowed
          appendToAccIfNeedToDisable(acc, ruleAction, pluginId.id, pluginInfo, installedPlugins)
        }
      }
    }

    return result ?: (emptyList<EnterpriseSetting>() to emptyList())
  }

  /**
   * Adds a disable setting only for DISABLE, RESTRICT or FORCE_RESTRICT. Any other action, or
   * none, returns acc unchanged.
   */
  private fun appendToAccIfNeedToDisable(acc: Pair<List<EnterpriseSetting>, List<EnterpriseSetting>>,
                                         ruleAction: PluginRuleAction?,
                                         pluginId: String,
                                         pluginInfo: LoadedPluginInfo,
                                         installedPlugins: LoadedPlugins): Pair<List<EnterpriseSetting>, List<EnterpriseSetting>> {
    return when {
      ruleAction == null -> acc
      ruleAction != PluginRuleAction.DISABLE && ruleAction != PluginRuleAction.RESTRICT && ruleAction != PluginRuleAction.FORCE_RESTRICT -> acc
      else -> {
        // Only FORCE_RESTRICT marks the setting as forced.
        val enterpriseSetting = EnterpriseSetting(pluginId, forced = ruleAction == PluginRuleAction.FORCE_RESTRICT, null)
        val (forcedChanges, postponableChanges) = acc
        if (immediateUpdateRequired(installedPlugins, enterpriseSetting)) {
          forcedChanges + enterpriseSetting to postponableChanges
        }
        else {
          forcedChanges to postponableChanges + enterpriseSetting
        }
      }
    }
  }

  /**
   * Keeps only the plugin ids, so settings that differ only in forced collapse to one id.
   */
  fun List<EnterpriseSetting>.toId() = map { it.value }.toSet()

  fun List<EnterpriseSetting>.filterMissingPluginsToDisable(actualIdeDisabledPluginIds: Set<String>): List<EnterpriseSetting> {
    return filterNot { actualIdeDisabledPluginIds.contains(it.value) }
  }

  /**
   * Returns (postponable, immediate). A setting goes immediate when its id is in the IDE's
   * disabled list; otherwise it is postponable.
   */
  private fun getPluginsToEnable(channel: Channel,
                                 notDisabledPlugins: List<EnterpriseSetting>,
                                 requiredPlugins: List<EnterpriseSetting>,
                                 installedPlugins: LoadedPlugins,
                                 actualIdeDisabledPluginIds: Set<String>,
  ): PostponableAndImmediatePluginUpdates {
    val enterprise = channel.enterprise
    // Settings this channel already recorded as not disabled are skipped unless forced, so each
    // non-forced enable is applied once.
    val previousTbeNotDisabledPlugins = enterprise?.enterpriseNotDisabledPlugins?.toSet() ?: emptySet()
    val plugins = notDisabledPlugins.filter { it.forced || !previousTbeNotDisabledPlugins.contains(it) }
    // Settings whose id is present in the loaded plugin map are dropped. If mapOrDefault falls
    // back, alreadyEnabled is false and nothing is dropped.
    val (forcePluginsList, postponablePluginsList) = plugins.filterNot { alreadyEnabled(installedPlugins, it) }.partition {
      it.value in actualIdeDisabledPluginIds
    }
    return PostponableAndImmediatePluginUpdates(postponablePluginsList, forcePluginsList + requiredPlugins.filter { it.forced })
  }

  private fun getPluginsToDisable(channel: Channel,
                                  disabledPlugins: List<EnterpriseSetting>,
                                  installedPlugins: LoadedPlugins): PostponableAndImmediatePluginUpdates {
    val enterprise = channel.enterprise
    // Same rule as the enable step: a non-forced setting already recorded as disabled for this
    // channel is not reported again.
    val previousTbeDisabledPlugins = enterprise?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
    val plugins = disabledPlugins.filter { it.forced || !previousTbeDisabledPlugins.contains(it) }
    // Immediate when the plugin id is in the loaded plugin map, or when that map is unavailable
    // and mapOrDefault yields true.
    val (forcePluginsList, postponablePluginsList) = plugins.partition {
      immediateUpdateRequired(installedPlugins, it)
    }
    return PostponableAndImmediatePluginUpdates(postponablePluginsList, forcePluginsList)
  }

  /**
   * Same lookup as alreadyEnabled, but the fallback is true, so missing plugin data forces an
   * immediate update.
   */
  fun immediateUpdateRequired(installedPlugins: LoadedPlugins, plugin: EnterpriseSetting): Boolean {
    return installedPlugins.mapOrDefault(true) { it.containsKey(PluginId(plugin.value)) }
  }

  /**
   * Fallback is false: without plugin data, no plugin counts as enabled, so enable settings are
   * not filtered out.
   */
  fun alreadyEnabled(installedPlugins: LoadedPlugins, plugin: EnterpriseSetting): Boolean {
    return installedPlugins.mapOrDefault(false) { it.containsKey(PluginId(plugin.value)) }
  }
}
