/*
 * Provides the Java runtime archive for each supported platform as JbrInfo entries of platform
 * key, download URL and sha256 hex. A fixed list covers Linux, macOS and Windows on x86-64 and
 * ARM. When the system property toolbox.local.jbr.path is set and not blank, jbrDistributions
 * instead returns copies of that list that all point to one local file and carry that file's
 * freshly computed hash.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256
import okio.FileSystem
import okio.Path.Companion.toPath

class JbrDistributionProvider {
  /**
   * Keys join the OS name and machine architecture as spelled here, such as Darwin_arm64 or
   * Windows_AMD64, so any caller matching by key needs exactly this spelling.
   */
  private val jbrToDownload = listOf(
    JbrInfo(
      systemAndArch = "Linux_x86_64",
      url = "https://cache-redirector.jetbrains.com/intellij-jbr/jbr-21.0.3-linux-x64-b509.11.tar.gz",
      sha256 = "2468eb36ed30f2d579d6a0141adcf361ab1b8f6eb70f5817d94bb339e99505de",
    ),
    JbrInfo(
      systemAndArch = "Linux_aarch64",
      url = "https://cache-redirector.jetbrains.com/intellij-jbr/jbr-21.0.3-linux-aarch64-b509.11.tar.gz",
      sha256 = "9121b55cb2587d17214e4bfbed698ae0cc7a28fb9c7b01dff8be132ceb2ac25a"
    ),
    JbrInfo(
      systemAndArch = "Darwin_x86_64",
      url = "https://cache-redirector.jetbrains.com/intellij-jbr/jbr-21.0.3-osx-x64-b509.11.tar.gz",
      sha256 = "20b99aa1cef0c1e6e306bccc5ae94eb024b95fe98d7dd731b5fbd4e1bd5e2d6f"
    ),
    JbrInfo(
      systemAndArch = "Darwin_arm64",
      url = "https://cache-redirector.jetbrains.com/intellij-jbr/jbr-21.0.3-osx-aarch64-b509.11.tar.gz",
      sha256 = "5bfe658237009587321f3a212674e5f60b332d546f537f4b5cf772db24a462f2"
    ),
    JbrInfo(
      systemAndArch = "Windows_AMD64",
      url = "https://cache-redirector.jetbrains.com/intellij-jbr/jbr-21.0.3-windows-x64-b509.11.tar.gz",
      sha256 = "d139e389f71675b9349db13c4bf55877a0ae25dd9325d416a5e063b9d8bbabc2"
    ),
    JbrInfo(
      systemAndArch = "Windows_ARM64",
      url = "https://cache-redirector.jetbrains.com/intellij-jbr/jbr-21.0.3-windows-aarch64-b509.11.tar.gz",
      sha256 = "33adfb1dcb6759e4c9dab198094e601724caa04addb84b853f3371ed4d4b71c0"
    )
  )

  /**
   * Exposes the same read-only list on every access. The property "toolbox.local.jbr.path" names a
   * runtime archive on this machine (a .tar.gz whose one root folder, named as the file without
   * ".tar.gz", holds bin/java) that every platform then takes, with the file's own sha256.
   */
  val jbrDistributions get() = System.getProperty("toolbox.local.jbr.path")?.takeIf { it.isNotBlank() }?.toPath()?.let { local ->
    val sha256 = FileSystem.SYSTEM.sha256(local).toHex()
    jbrToDownload.map { it.copy(url = local.toNioPath().toUri().toString(), sha256 = sha256) }
  } ?: jbrToDownload
}
