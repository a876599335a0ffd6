package com.intellij.station.comms.common.utils

import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/** Defines constants for http communication and socket filenames/prefixes etc. */
object StationConstants {

  val ideIdHeader = "X-Ide-Id"

  /** ID of the IDE process. */
  private val idePidHeader = "X-Ide-Pid"

  /** Path to where this IDE is installed. */
  private val ideInstallPathHeader = "X-Ide-Install-Path"

  /** Full version of the IDE. */
  private val ideFullVersionHeader = "X-Ide-Full-Version"

  val stationFailureHeader = "X-Station-Failure"

  val unknownEndpointValue = "no-endpoint"

  /**
   * Read once when the object initializes; the match ignores case.
   */
  val isLinux = System.getProperty("os.name").startsWith("linux", ignoreCase = true)
  private val isMac = System.getProperty("os.name").startsWith("mac", ignoreCase = true)

  val stationAddress: UnixDomainSocketAddress
    get() {
      // Recomputed on each access: e.g. <XDG_RUNTIME_DIR>/jb.station.sock on Linux, otherwise
      // <tmpdir>/jb.station.<user>.sock.
      stationAddressLinuxPreferred?.let { return it }
      return stationAddressCommonTempdir
    }

  /**
   * Returns [stationAddressCommonTempdir] as an additional address when [stationAddressLinuxPreferred] is available.
   * Returns null otherwise (as the regular address is already 'the one').
   */
  fun getAdditionalLinkAddress(): UnixDomainSocketAddress? {
    if (stationAddressLinuxPreferred === null) return null
    return stationAddressCommonTempdir
  }

  fun getBaseDirectoryAndUserName(): Pair<String, String> {
    val rawUser = System.getProperty("user.name")
    // Uses $USER, then "user", when user.name is null, blank or "?"; this name keeps temp-dir
    // socket files per user.
    val userName = if (rawUser != null && rawUser.isNotBlank() && rawUser != "?") rawUser else System.getenv("USER") ?: "user"
    val rawTmpdir = System.getProperty("java.io.tmpdir")

    return rawTmpdir to userName
  }

  private val linuxXdgRuntimeDir: String?
    get() {
      if (!isLinux) return null

      val runtimeDir = System.getenv("XDG_RUNTIME_DIR")
      // An unset, blank or missing directory yields null, which selects the temp-dir address
      // instead.
      return if (runtimeDir != null && runtimeDir.isNotBlank() && Files.exists(Path.of(runtimeDir))) runtimeDir else null
    }

  private val stationAddressCommonTempdir: UnixDomainSocketAddress
    get() {
      val (rawTmpdir, userName) = getBaseDirectoryAndUserName()
      return UnixDomainSocketAddress.of(Path.of(rawTmpdir, "jb.station.$userName.sock"))
    }

  private val stationAddressLinuxPreferred: UnixDomainSocketAddress?
    /**
     * Station can use two different addresses to connect - a generic address from the temporary folder and a 'preferred' one
     * under the XDG runtime directory on Linux.
     * The preferred one is used if it exists, else [stationAddressCommonTempdir].
     */
    get() {
      val runtimeDir = linuxXdgRuntimeDir ?: return null
      return UnixDomainSocketAddress.of(Path.of(runtimeDir, "jb.station.sock"))
    }
}
