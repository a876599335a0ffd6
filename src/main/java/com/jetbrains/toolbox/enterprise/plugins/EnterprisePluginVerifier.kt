/*
 * Checks a downloaded plugin zip against SHA-512 hashes that the feed lists for that plugin id,
 * but only for cloud deployments. A deployment counts as cloud when the host of the configured TBE
 * server URL ends with the cloud domain. A missing server URL, or a cloud deployment with no
 * listed hashes, fails. Non-cloud deployments are skipped without hashing.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha512
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.FeedProvider

import java.net.URI

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class EnterprisePluginVerifier(
  private val fileSystem: FileSystem,
  private val feedProvider: FeedProvider,
  private val configManager: EnterpriseConfigManager,
) : IntelliJPluginVerifier {
  /**
   * Suffix used when the IDES_CLOUD_DOMAIN environment variable is unset.
   */
  private val DEFAULT_IDES_CLOUD_DOMAIN = ".jetbrains-ide-services.com"

  override fun verifyZippedPlugin(path: Path, pluginId: PluginId): IntelliJPluginVerifier.Result {
    // Without a configured TBE server URL the plugin can't be verified at all
    val idesServerUrl = configManager.config.value
      ?.machineConfig?.tbeServerUrl
      ?.let { URI.create(it) }
      ?: return IntelliJPluginVerifier.Result.Failure
    val cloudDomain = System.getenv("IDES_CLOUD_DOMAIN") ?: DEFAULT_IDES_CLOUD_DOMAIN
    // For example, host "acme.jetbrains-ide-services.com" matches the default suffix. A URI with
    // no host counts as non-cloud and is skipped.
    val isCloudDeployment = idesServerUrl.host?.endsWith(cloudDomain) ?: false
    if (!isCloudDeployment) {
      Logger.debug("Running outside of cloud, skipping checksum verification for plugin $pluginId")
      return IntelliJPluginVerifier.Result.Skipped
    } else {
      Logger.debug("Running in cloud mode, proceeding to checksum verification of plugin $pluginId")
    }
    val pluginChecksums = feedProvider.feed.value.enterprisePluginHashes[pluginId] ?: return IntelliJPluginVerifier.Result.Failure
    return try {
      // The hex digest is compared by exact string equality with the feed entries, so it must
      // match their format.
      val pluginZipChecksum = fileSystem
        .sha512(path)
        .toHex()
      if (pluginChecksums.contains(pluginZipChecksum)) {
        IntelliJPluginVerifier.Result.Success
      } else {
        IntelliJPluginVerifier.Result.Failure
      }
    } catch (e: Exception) {
      Logger.error(e, "TBE plugin checksum calculation has ended with error")
      IntelliJPluginVerifier.Result.Failure
    }
  }
}
