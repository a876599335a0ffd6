/*
 * Writes the VS Code config.json holding a freshly generated id, the Toolbox executable path and
 * the shared enterprise config path, if any. As a refresh handler it writes once, on the first
 * refresh of a VS Code-type tool; the factory's VS Code step calls writeConfig directly on every
 * run.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.tools.WellKnownApplications.isVSCodeType
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.VSCodeConfig
import com.jetbrains.toolbox.tools.model.VSCodeTbaConfig
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.buffer
import org.tinylog.kotlin.Logger

class VSCodeConfigurator(
  private val filesystem: FileSystem,
  private val wellKnownPaths: WellKnownPaths,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val executablePathProvider: ExecutablePathProvider,
) : ToolRefreshHandler {

  /**
   * Flipped on the first VS Code refresh, so onRefresh writes the config at most once per configurator.
   */
  private val wroteConfigOnInit = AtomicBoolean(false)

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
    // getAndSet flips the flag and returns its old value in one atomic step, so concurrent
    // refreshes cannot both write.
    if (toolInstance.tool.toolId.isVSCodeType() && !wroteConfigOnInit.getAndSet(true)) {
      writeConfig()
    }

    return toolInstance
  }

  fun writeConfig() {
    // A new random UUID is generated on every call, so each rewrite changes the id in the file.
    val tba = VSCodeTbaConfig(UUID.randomUUID().toString(), executablePathProvider.absolutePath)
    // The config path is null when no enterprise config is loaded.
    val configJson = VSCodeConfig(tba, enterpriseConfigManager.config.value?.configPath?.toString())
    val configPath = wellKnownPaths.vSCodeConfigDir.resolve("config.json")

    // Parent directories are created first so that opening the sink does not fail on a fresh
    // install.
    configPath.parent?.let { filesystem.createDirectories(it) }
    // Opening the sink replaces any earlier file, and use closes the buffered sink, which flushes
    // the JSON even if encoding throws.
    filesystem.sink(configPath).buffer().use {
      jsonx.encodeToBufferedSink<VSCodeConfig>(configJson, it)
    }

    Logger.debug("Wrote vscode configuration to $configPath")
  }
}
