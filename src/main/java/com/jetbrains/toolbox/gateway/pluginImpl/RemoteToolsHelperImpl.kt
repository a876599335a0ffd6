/*
 * Answers remote-tool requests for one provider's dev environments. Each public method looks up
 * the environment's raw interfaces by id, parses the hint string into a set of search rules and
 * runs them against that environment's remote build query. The listing methods return
 * "productCode-buildNumber" strings, or an empty list when the environment is not found. Install
 * picks the latest matching available build and passes it to a tool state manager bound to the
 * plugin scope. Install failures other than cancellation come back as false instead of an
 * exception.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.tools.ToolSearchRule
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

/**
 * providerId is paired with each incoming environment id to form the lookup key, and pluginScope
 * is handed to the tool state manager during installs.
 */
public class RemoteToolsHelperImpl(
  private val providerId: String,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val toolHintParser: ToolHintParser,
  private val pluginScope: CoroutineScope,
) : RemoteToolsHelper {
  override suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String> {
    Logger.info("Received request to get available remote tools for environment $environmentId, hint: $hint")
    val rawInterfaces = getRawInterfaces(environmentId)
    if (rawInterfaces == null) {
      Logger.error("Couldn't list available remote tools because the environment $environmentId doesn't exist")
      return emptyList()
    }
    val query = rawInterfaces.remoteIdeaToolBuildQuery

    // The hint is parsed again on every call, and the same rule set drives both the query and the
    // debug dump.
    val rules = toolHintParser.parse(hint)
    Logger.debug { "Requested available tools query:\n${dumpRules(rules)}" }

    val tools = query.findAvailableTools(rules)

    // Each build is reduced to its product code and build number, so a tool with product code IU
    // and build 233.1 becomes "IU-233.1".
    return tools.map { "${it.productCode}-${it.buildNumber}" }
  }

  override suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String> {
    Logger.info("Received request to get installed remote tools for environment $environmentId, hint: $hint")
    val rawInterfaces = getRawInterfaces(environmentId)
    if (rawInterfaces == null) {
      Logger.error("Couldn't list installed remote tools because the environment $environmentId doesn't exist")
      return emptyList()
    }

    val query = rawInterfaces.remoteIdeaToolBuildQuery
    val rules = toolHintParser.parse(hint)
    Logger.debug { "Requested installed tools query:\n${dumpRules(rules)}" }

    val tools = query.findInstalledTools(rules)

    return tools.map { "${it.productCode}-${it.buildNumber}" }
  }

  override suspend fun installRemoteTool(environmentId: String, hint: String): Boolean {
    Logger.info("Received request to install remote tool in environment $environmentId, hint: $hint")
    val rawInterfaces = getRawInterfaces(environmentId)
    if (rawInterfaces == null) {
      Logger.error("Couldn't install remote tool because the environment $environmentId doesn't exist")
      return false
    }

    val query = rawInterfaces.remoteIdeaToolBuildQuery
    val rules = toolHintParser.parse(hint)
    Logger.debug { "Requested tool installation by query:\n${dumpRules(rules)}" }

    // Only one build is installed, the latest among those matching the rules, and a null result
    // means no available build matched.
    val tool = query.findLatestAvailableTool(rules)
    if (tool == null) {
      Logger.error("Couldn't find latest build of available tool $environmentId, hint: $hint")
      return false
    }

    Logger.info("Trying to install tool ${tool.productCode}-${tool.buildNumber} in environment: $environmentId")

    val toolStateManager = rawInterfaces.getToolStateManager(pluginScope)
    // Any other Throwable, including Errors, is logged with its stack trace and reported to the
    // caller as false.
    try {
      toolStateManager.install(
        tool.type,
        tool.versionName,
        tool.buildNumber,
        true,
      )
    } catch (ce: CancellationException) {
      // Cancellation must propagate to the caller
      throw ce
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install remote tool in environment $environmentId, hint: $hint")
      return false
    }

    return true
  }

  /**
   * Puts each rule on its own line prefixed by " -". It is only called inside lazy debug lambdas,
   * so the string is built just when debug logging runs.
   */
  private fun dumpRules(rules: Set<ToolSearchRule>): String = rules.joinToString(separator = "\n") { rule ->
    " -${rule.toPrettyString()}"
  }

  /**
   * Returns null when no environment matches the composite provider-plus-environment id; otherwise
   * it takes the first non-null value from the environment's rawInterfaces flow.
   */
  private suspend fun getRawInterfaces(environmentId: String): RawInterfaces? {
    val environment = with(DevEnvironmentManagerExtensions) {
      devEnvironmentManager.findEnvironment(DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId))
    }

    return environment?.rawInterfaces?.firstNotNull()
  }
}
