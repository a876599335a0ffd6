/*
 * Decides where shell launcher scripts live and keeps that choice in settings and on PATH. The
 * settings flow is mapped to a display string, and that string is then mapped to a resolved path.
 * The default directory is computed lazily and must not be computed on the main thread.
 * Construction normalizes the stored settings. Validation checks a candidate directory against the
 * shell PATH plus the directories this instance added.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class ShellLaunchersDirectoryManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val shellEnvironment: ShellEnvironment,
  private val fileSystem: FileSystem,
  private val wellKnownPaths: WellKnownPaths,
  private val coroutineScope: CoroutineScope,
) : ShellLaunchersDirectoryManager {

  /**
   * Directories that this instance added to PATH, and only those whose addition succeeded. They
   * are merged with the shell environment's PATH so that membership checks also see them.
   */
  private val addedPaths = mutableSetOf<Path>()

  private val usrLocalBin = "/usr/local/bin".toPath()

  /**
   * Null when scripts are disabled. A blank stored location falls back to the default directory's
   * string form.
   */
  private val displayPathFlow = settingsManager.settings.mapState { settings ->
    if (settings.shellScripts.enabled) {
      settings.shellScripts.location?.nullIfBlank ?: defaultDirectory.toString()
    }
    else {
      null
    }
  }

  /**
   * Each display string is resolved, with a leading "~/" expanded. The flow is therefore null
   * exactly when the feature is disabled.
   */
  override val launchersDirectory: StateFlow<Path?> = displayPathFlow.mapState { it?.let(::resolvePath) }

  /**
   * Computed once, on first access. On macOS it is /usr/local/bin only if that directory exists
   * and is writable. Otherwise it is the scripts folder under toolboxDataLocation.
   */
  override val defaultDirectory by lazy {
    assertNotMainThread("FileSystem.exists() on macOS")
    if (OS.isMac && fileSystem.exists(usrLocalBin) && fileSystem.isWritable(usrLocalBin)) {
      usrLocalBin
    }
    else {
      wellKnownPaths.toolboxDataLocation.resolve("scripts")
    }
  }

  init {
    // The stored settings are read once here. The trim step below therefore compares against the
    // value from before any update in this block.
    val location = settings.location
    if (settings.enabled) {
      // When scripts are enabled but no location is set, the default goes on PATH and is stored,
      // so later reads see a concrete directory.
      if (location == null || location.isEmpty()) {
        addDefaultDirectoryToPath()
        updateSettings { ShellScriptsSettings(true, defaultDirectory.toString()) }
      }
    }

    // A null location trims to null and matches, so nothing is written. A padded value such as "
    // ~/bin " is stored as "~/bin".
    location?.trim().let { strippedPath ->
      if (strippedPath != location) {
        updateSettings { it.copy(location = strippedPath) }
      }
    }
  }

  /**
   * This getter reads the current value on every access, which is what lets the init block above
   * use it.
   */
  private val settings: ShellScriptsSettings get() = settingsManager.settings.value.shellScripts

  private fun updateSettings(function: (ShellScriptsSettings) -> ShellScriptsSettings) {
    settingsManager.updateSettings {
      it.copy(shellScripts = function(it.shellScripts))
    }
  }

  private fun currentResolvedPaths(): List<Path> {
    return shellEnvironment.path + addedPaths
  }

  /**
   * Unlike the flow, this is never null: when scripts are disabled it still reports the default
   * directory.
   */
  override val launchersDirectoryDisplayPath: String
    get() = displayPathFlow.value ?: defaultDirectory.toString()

  override fun addDefaultDirectoryToPath() {
    val path = defaultDirectory
    // Nothing is done if the default is already on PATH or was added earlier by this instance.
    if (path in currentResolvedPaths()) return

    if (!fileSystem.exists(path)) {
      // A failed creation is only logged, and the PATH update below still runs.
      try {
        fileSystem.createDirectories(path)
      }
      catch (t: Throwable) {
        Logger.warn("Could not create default scripts directory: $path")
      }
    }

    // The path is recorded only when the OS integration reports success, so a failed attempt can
    // run again on a later call.
    if (osIntegrationManager.addLocationToPath(path)) addedPaths += path
  }

  /**
   * The checks run with the coroutine context of the injected scope rather than the caller's.
   */
  override suspend fun validateDirectory(displayPath: String): ShellLaunchersDirectoryValidationResults = withContext(coroutineScope.coroutineContext) {
    validateShellPath(resolvePath(displayPath))
  }

  /**
   * The checks stop at the first failure, in this order: existence, directory, writability, then
   * PATH membership. An empty path string counts as Valid, and any thrown exception maps to
   * NotDirectory.
   */
  private fun validateShellPath(path: Path): ShellLaunchersDirectoryValidationResults = runCatching {
    when {
      path.toString().isEmpty() -> ShellLaunchersDirectoryValidationResults.Valid
      !fileSystem.exists(path) -> ShellLaunchersDirectoryValidationResults.NotExists
      !fileSystem.metadata(path).isDirectory -> ShellLaunchersDirectoryValidationResults.NotDirectory
      !fileSystem.isWritable(path) -> ShellLaunchersDirectoryValidationResults.NotWritable
      !path.isInPath() -> ShellLaunchersDirectoryValidationResults.NotInPath
      else -> ShellLaunchersDirectoryValidationResults.Valid
    }
  }.getOrElse { ShellLaunchersDirectoryValidationResults.NotDirectory }

  /**
   * On Windows, PATH entries are compared as case-insensitive strings, so C:\Tools matches
   * c:\tools. Elsewhere, Path equality is used.
   */
  private fun Path.isInPath() = if (OS.isWindows) {
    currentResolvedPaths().any { it.toString().equals(toString(), ignoreCase = true) }
  }
  else {
    this in currentResolvedPaths()
  }

  private fun resolvePath(path: String): Path {
    // ~/ is not expanded by the filesystem, so we need to do it ourselves
    return if (path.startsWith("~/")) {
      val home = wellKnownPaths.home
      // For "~/bin" this yields the home directory resolved with "bin".
      home.resolve(path.substring(2))
    }
    else {
      // Normalizing turns "a/./b/../c" into "a/c", so the result can match PATH entries.
      path.toPath(normalize = true)
    }
  }
}
