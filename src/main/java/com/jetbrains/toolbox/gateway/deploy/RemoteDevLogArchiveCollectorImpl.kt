/*
 * Builds a single zip of diagnostics for a dev environment: provider and environment diagnostics,
 * the matching local client's logs when a remote channel is given, the local Toolbox log files
 * and, if the environment descriptor permits, logs fetched from the host. The public entry point
 * resolves the provider and environment, and the private overload stages files in a temporary
 * directory. It then streams that directory plus the local log files into a zip beside it and
 * always deletes the staging directory afterwards. A failure while fetching host logs becomes an
 * error file inside the archive; cancellation of an inactive coroutine still propagates.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.common.io.Compressor
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.withMimeAndInputStream
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.text.Charsets

/**
 * logFilePrefix is used both as the glob for finding local log files and as the text replaced when
 * naming them inside the archive.
 */
internal class RemoteDevLogArchiveCollectorImpl(
  private val fileSystem: FileSystem,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val environmentManager: DevEnvironmentManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val logDirectory: Path,
  private val logFilePrefix: String,
  private val fileUtils: FileUtils,
) : RemoteDevLogArchiveCollector {


  override suspend fun collectAllLogs(
    environmentId: DevEnvironmentId,
    remoteChannelId: ChannelId?,
    showFile: Boolean,
  ): Path {
    // The provider is resolved before the environment, and either lookup failing throws
    // IllegalStateException before any files are created.
    val provider = environmentManager.findProvider(environmentId.providerId) ?: error("Provider not found")
    val environment = environmentManager.findEnvironment(environmentId) ?: error("Environment not found")
    val logsFile = collectAllLogs(provider, environment, remoteChannelId?.toRemote())
    // The archive is opened only after it has been fully written and closed.
    if (showFile) osIntegrationManager.openPath(logsFile)
    return logsFile
  }

  /**
   * Yields false when the raw interfaces, the descriptor manager or the descriptor result is null,
   * so host logs are skipped unless explicitly allowed.
   */
  private suspend fun hostLogCollectionAllowed(environment: DevEnvironment): Boolean =
    environment.rawInterfaces.value?.environmentDescriptorManagerUnsafe?.withEnvironmentDescriptor {
      tools.allowLogCollection
    } ?: false

  private suspend fun collectAllLogs(
    provider: DevEnvironmentProvider,
    environment: DevEnvironment,
    remoteChannel: RemoteChannelId?,
  ): Path {
    val environmentId = environment.id
    Logger.info("Starting log collection for $environmentId, channel ${remoteChannel?.toString() ?: "null"}")
    // Staging area for diagnostics; the finally block removes it whether zipping succeeds or
    // throws.
    val logsDir = fileUtils.createTempDirectory("tbx-logs")
    try {
      collectDiagnosticLogs(provider, environment, environmentId, logsDir)
      // The Client folder exists only when a remote channel was supplied.
      remoteChannel?.let { remoteChannelId ->
        val clientLogsDir = logsDir.resolve("Client")
        fileSystem.createDirectory(clientLogsDir)
        collectLocalLog(environmentId, environment.rawInterfaces.value, remoteChannelId, clientLogsDir)
      }
      // The zip is a sibling of the staging directory, so it survives its deletion; a directory
      // named X in parent P yields P/X.zip.
      val result = logsDir.parent!!.resolve(logsDir.name + ".zip")
      Logger.info("Starting zipping logs for $environmentId")
      fileSystem.sink(result).buffer().use {
        Compressor.Zip(it.outputStream()).withLevel(6).use { zip ->
          zip.addDirectory(logsDir.toNioPath())
          // Local log files are read straight from the log directory, not copied into staging, and
          // are added after the staged tree.
          localLogsWithBackups().forEach {
            zip.addFile(it.first, it.second.toNioPath())
          }

          // Host logs must be written into the open zip stream, so this check runs inside the use
          // block before the archive closes.
          if (hostLogCollectionAllowed(environment)) {
            collectRemoteLog(environment, remoteChannel, zip)
          }
        }
      }
      Logger.info("Log collection done for $environmentId, result is at $result")
      return result
    } finally {
      fileSystem.deleteRecursively(logsDir)
    }
  }

  /**
   * Lazily yields pairs of archive name and source path; directory streams open only while the
   * sequence is iterated. With prefix "app", "app.1.log" becomes "Toolbox.1.log", and
   * "secondary/app.log" becomes "secondary/Toolbox-Agent.log". replace rewrites every occurrence
   * of the prefix, not just the leading one.
   */
  private fun localLogsWithBackups(): Sequence<Pair<String, Path>> {
    val globPattern = "$logFilePrefix*"
    Logger.debug("Detecting local logs in $logDirectory that matching $globPattern")
    return sequence {
      Files.newDirectoryStream(logDirectory.toNioPath(), globPattern).use { stream ->
        stream.forEach { logFile ->
          val okioPath = logFile.toOkioPath()
          // Directories or other non-regular entries matching the glob are skipped.
          if (fileSystem.metadata(okioPath).isRegularFile) {
            Logger.debug("Detected log file $okioPath")
            yield(okioPath.name.replace(logFilePrefix, "Toolbox") to okioPath)
          }
        }
      }

      val directoryWithSecondaryLogs = logDirectory.resolve("secondary")
      // A missing secondary folder is simply skipped, whereas the main log directory is opened
      // unconditionally.
      if (fileSystem.exists(directoryWithSecondaryLogs)) {
        Files.newDirectoryStream(directoryWithSecondaryLogs.toNioPath(), globPattern).use { stream ->
          stream.forEach { logFile ->
            val okioPath = logFile.toOkioPath()
            if (fileSystem.metadata(okioPath).isRegularFile) {
              Logger.debug("Detected secondary log file $okioPath")
              val pathInZip: Path = "secondary".toPath().resolve(okioPath.name.replace(logFilePrefix, "Toolbox-Agent"))
              yield(pathInZip.toString() to okioPath)
            }
          }
        }

      }
    }
  }

  private suspend fun collectDiagnosticLogs(
    provider: DevEnvironmentProvider,
    environment: DevEnvironment,
    environmentId: DevEnvironmentId,
    logsDir: Path,
  ) {
    Logger.info("Collecting provider diagnostics for $environmentId")
    // Either collector may be absent, and both write directly into the root of the staging
    // directory.
    provider.diagnosticInfoCollector?.collectAdditionalDiagnostics(logsDir.toNioPath())

    Logger.info("Collecting environment diagnostics for $environmentId")
    environment.diagnosticInfoCollector?.collectAdditionalDiagnostics(logsDir.toNioPath())
  }

  private suspend fun collectLocalLog(
    environmentId: DevEnvironmentId,
    rpc: RawInterfaces?,
    remoteChannel: RemoteChannelId,
    targetDirectory: Path,
  ) {
    Logger.info("Collecting client logs for $environmentId")

    // Without raw interfaces the Client folder stays empty and collection continues.
    if (rpc == null) {
      Logger.error("Couldn't contact with the remote side")
      return
    }

    val (type, buildNumber) = rpc.remoteToolService?.getToolInfo(remoteChannel) ?: run {
      Logger.error("Couldn't find the tool with channelId: $remoteChannel on the remote side")
      return
    }
    // The remote tool's type and build are mapped to a compatible local counterpart; if none is
    // installed the method returns without logging.
    val local = ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(type, buildNumber))
    val localClientId = counterpartManager.findTool(local) ?: return
    Logger.info("Local client for $environmentId has channelId $localClientId")
    // Logs are gathered by the local channel id, not the remote one.
    toolLogCollector.collectLogsForChannel(localClientId.value, targetDirectory)
  }

  private suspend fun collectRemoteLog(
    environment: DevEnvironment,
    remoteChannel: RemoteChannelId?,
    compressor: Compressor,
  ) {
    try {
      // An environment without a logs collector service contributes no host entries.
      val rpc = environment.rawInterfaces.value?.logsCollectorService ?: return
      Logger.info("Collecting remote logs for ${environment.id}")
      val logContents = rpc.collectLogs(remoteChannel, true)
      Logger.info("Fetched remote logs zip for ${environment.id}, repacking")
      // Every entry of the host's zip is copied into this archive under the Host prefix.
      logContents.withMimeAndInputStream { _, remoteLogZipStream ->
        compressor.addAllFromZip(remoteLogZipStream, "Host")
      }
    } catch (ex: Throwable) {
      // cancellation happen, nothing we can do about it
      if (ex is CancellationException && !currentCoroutineContext().isActive) throw ex

      // otherwise, write the error out into the archive
      val memStream = ByteArrayOutputStream()
      // The stack trace is rendered in memory as UTF-8 so it can be stored as an archive entry.
      PrintWriter(memStream, false, Charsets.UTF_8).use { pw ->
        ex.printStackTrace(pw)
        pw.flush()
      }
      // Recording the failure here lets the rest of the archive be produced normally.
      compressor.addFile("remote-log-collection-error.log", memStream.toByteArray())
    }
  }


}
