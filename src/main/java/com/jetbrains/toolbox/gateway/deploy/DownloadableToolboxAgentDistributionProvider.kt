/*
 * Resolves where to get the Toolbox Agent archive for a given OS and CPU architecture at the
 * configured build number. get delegates to resolveDownloadableClient, which builds the archive
 * URL from short OS and architecture names and fetches the matching .sha256 file with retries. A
 * fetched checksum yields an Available distribution carrying the URL, checksum, build and fixed
 * start arguments. If no attempt succeeds, it returns Unavailable and notifies the SnackbarManager
 * when one was supplied.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.CpuArch
import java.net.URI
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

/**
 * A [ToolboxAgentDistributionProvider] that downloads the Toolbox Agent binary from the JetBrains CDN.
 * The version of the agent is the same as the current application.
 */
open class DownloadableToolboxAgentDistributionProvider(
  private val downloadManager: DownloadManager,
  private val snackbarManager: SnackbarManager? = null,
  private val buildNumber: String = Build.buildNumber.toString(),
) : ToolboxAgentDistributionProvider {

  override suspend fun get(os: OS.Type, arch: CpuArch): ToolboxAgentDistribution {
    return resolveDownloadableClient(buildNumber, os, arch)
  }

  /**
   * Because the when is exhaustive, a new OS.Type value will not compile until it gets a name
   * here.
   */
  private fun osNameForCli(os: OS.Type): String {
    return when (os) {
      OS.Type.Windows -> "win32"
      OS.Type.Linux -> "linux"
      OS.Type.Mac -> "mac"
    }
  }

  private fun archNameForCli(arch: CpuArch): String {
    return when (arch) {
      CpuArch.X86_64 -> "x64"
      CpuArch.ARM64 -> "aarch64"
    }
  }

  /**
   * Returns [ToolboxAgentDistribution.Available] resolved from the version of the agent.
   * If version is not available, returns [ToolboxAgentDistribution.Unavailable].
   *
   * The version of the agent is provided via [ToolboxAgentDistributionProvider.get] as argument [buildNumber].
   */
  private suspend fun resolveDownloadableClient(build: String, os: OS.Type, arch: CpuArch): ToolboxAgentDistribution {
    // For example, Linux on ARM64 with build 123 gives tbcli-linux-aarch64-123-nojre.tar.gz.
    val agentFileName = "tbcli-${osNameForCli(os)}-${archNameForCli(arch)}-${build}-nojre.tar.gz"
    // trimEnd drops the root's trailing slash, so the joined URL has exactly one slash before the
    // file name.
    val agentDownloadUrl = "${AGENT_DOWNLOAD_ROOT.trimEnd('/')}/$agentFileName"
    val agentUri = URI(agentDownloadUrl)
    val checksumUrl = "$agentDownloadUrl.sha256"
    val maxRetries = 5
    val initialDelay = 1.toDuration(DurationUnit.SECONDS)

    var sha256: String? = null
    // Retry with exponential backoff; the delay also follows a failed last attempt
    for (attempt in 0 until maxRetries) {
      try {
        Logger.debug("Downloading toolbox agent from URL $agentDownloadUrl")
        // Only the .sha256 file is fetched here; the archive itself is not downloaded by this
        // method.
        val (result, contentBytes) = downloadManager.createSession().getAsync(checksumUrl, 1000000L)
        val content = contentBytes.toString(Charsets.UTF_8)
        if (!result.isSuccessful) {
          val error = when (result) {
            is DownloadResult.Failed -> "Request failed: ${result.error}"
            is DownloadResult.NotConnected -> "Request failed: ${result.error}"
            is DownloadResult.Cancelled -> "Request has been cancelled"
            else -> result.toString()
          }
          Logger.info("Couldn't retrieve Toolbox Agent version from $agentDownloadUrl: $error")
          sha256 = null
        } else {
          // Trimming drops surrounding whitespace, such as a trailing newline, from the body.
          sha256 = content.trim()
          break
        }
      } catch (e: Exception) {
        Logger.warn(e, "Couldn't retrieve Toolbox Agent version from $agentDownloadUrl")
      }
      // The waits are 1, 2, 4, 8 and 16 seconds for attempts 0 to 4, so five failures take about
      // 31 seconds in total.
      delay(initialDelay * 2.0.pow(attempt))
    }
    // A null value here means every attempt returned an unsuccessful result or threw.
    if (sha256 == null) {
      return ToolboxAgentDistribution.Unavailable(build).also {
        snackbarManager?.toolboxAgentBuildUnavailable(build)
      }
    }

    return ToolboxAgentDistribution.Available(
      source = ToolboxAgentSource.Downloadable(agentUri),
      sha256 = sha256,
      build = build,
      startArguments = commonArgs,
    ).also {
      Logger.debug("Resolved agent distribution: $it")
    }
  }

  companion object {
    /**
     * These are handed to every Available distribution as its start arguments.
     */
    val commonArgs = listOf("--structured-logging", "agent")
    private const val AGENT_DOWNLOAD_ROOT = "https://download.jetbrains.com/toolbox/agent/"
  }
}
