/*
 * Supplies a Toolbox agent distribution built from the local checkout rather than a downloaded
 * one. get passes control to a resolver that finds the archive, hashes it with the injected file
 * system and wraps it as an available local-snapshot source with fixed arguments.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.platform.CpuArch

import okio.FileSystem
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

class LocalSnapshotToolboxAgentDistributionProvider(
  private val fileSystem: FileSystem
) : ToolboxAgentDistributionProvider {

  companion object {
    /**
     * This argument list is attached to every distribution this provider returns.
     */
    private val commonArgs = listOf(
      "--structured-logging",
      "agent",
    )
  }

  /**
   * os and arch are ignored: every call returns the same local archive, hashed again each time.
   */
  override suspend fun get(os: OS.Type, arch: CpuArch): ToolboxAgentDistribution {
    return resolveLocallyBuiltClient()
  }


  /**
   * Resolves the locally built agent archive, either from the configured local agent path
   * or from `cli/build/distributions/tbcli.tar.gz` under the checkout root.
   */
  private fun resolveLocallyBuiltClient(): ToolboxAgentDistribution {
    // The configured agent path wins, and the checkout-relative archive is tried only when that
    // path is null.
    val source = (TestUtil.localAgentPath ?: TestUtil.resolveFromCheckoutRootOrNull("cli/build/distributions/tbcli.tar.gz"))?.toOkioPath()
    if (source == null || !fileSystem.exists(source)) {
      error("Locally built Toolbox-Agent must be present on '$source'\n" +
            "It's automatically built for tests by cli:distTar task, so this should not happen")
    }

    // The one hash fills both hash slots of Available.
    val agentSha256 = fileSystem.sha256(source).toHex()
    val opt = ToolboxAgentDistribution.Available(
      ToolboxAgentSource.LocalSnapshot(source),
      agentSha256,
      agentSha256,
      commonArgs
    )
    Logger.debug("Resolved agent distribution: $opt")
    return opt
  }

}
