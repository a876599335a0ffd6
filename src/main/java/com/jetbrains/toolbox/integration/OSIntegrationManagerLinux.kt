package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.canonicalizeOrNull
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.common.io.unsafeRename
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.shell.ShellEnvironment

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer

import org.tinylog.kotlin.Logger

class OSIntegrationManagerLinux(
  override val fileSystem: FileSystem,
  override val commandLine: CommandLine,
  override val coroutineScope: CoroutineScope,
  override val logFile: Path,
  override val shellEnvironment: ShellEnvironment,
  private val dotDesktopAccessor: DotDesktopAccessor,
  private val updateIconCache: () -> Unit,
  private val updateMimeTypesDb: (directory: Path) -> Unit,
  private val providedExecutable: Path? = shellEnvironment["APPIMAGE"]?.toPath(),
  private val appDir: Path? = shellEnvironment["APPDIR"]?.toPath(),
) : OSIntegrationManagerImpl() {

  private val executableName = "jetbrains-toolbox"

  /**
   * Reads the /proc/self/exe link with symlinks resolved, giving the binary of the running
   * process; lazy, so it is resolved at most once.
   */
  override val applicationExecutable: Path by lazy {
    Logger.debug("Resolving application executable path")
    val output = java.nio.file.Path.of("/proc/self/exe").toRealPath().toOkioPath()
    Logger.debug("Application executable path resolved to $output")
    output
  }

  /**
   * Uses the canonical parent directory of the running binary, falling back to the toolbox data
   * location when there is no parent or canonicalizeOrNull gives null.
   */
  override val installationPath: Path by lazy {
    Logger.debug("Resolving installation path from ${executable}")
    applicationExecutable.parent?.let {
      fileSystem.canonicalizeOrNull(it)
    } ?: StandardPaths.toolboxDataLocation
  }

  /**
   * Inside an AppImage, APPIMAGE names the image file, which is what gets copied and put in
   * .desktop Exec lines; otherwise the real process binary is used.
   */
  private val executable = providedExecutable ?: applicationExecutable
  /**
   * The install mode depends only on APPDIR being set, not on the companion's header check of the
   * same name.
   */
  private val isAppImage = appDir != null

  val linuxToolboxIcon: Path
    get() = installationPath.resolve("toolbox.svg")

  /**
   * Launches from the directory holding the executable; returns false when that path has no
   * parent.
   */
  override fun runToolboxApp(): Boolean {
    with(executable) {
      return runProduct(parent ?: return false, true)
    }
  }

  override fun install(installTarget: Path?) {
    if (isAppImage) {
      installAppImage(installTarget)
    }
    else {
      installTarball(installTarget)
    }
  }

  /**
   * The product is started with the success flag even when installation failed, and only
   * afterwards is the error raised.
   */
  private fun installTarball(installTarget: Path?) {
    val installSource = resolveTarballInstallSource()

    val binDir = getBinDir(installTarget)
    val success = safeInstallTarball(binDir, installSource)

    runProduct(binDir, success)
    if (!success) errorResult("Failed to update Toolbox App")
  }

  /**
   * For example, an install source /tmp/x that contains /tmp/x/bin resolves to /tmp/x/bin; with no
   * source given, the current installation directory is copied.
   */
  private fun resolveTarballInstallSource(): Path {
    val installSource = commandLine.installSource
    if (installSource != null) {
      return if (fileSystem.exists(installSource.resolve("bin"))) installSource.resolve("bin") else installSource
    }
    else {
      return installationPath
    }
  }


  /**
   * Copies the source into a fresh bin.next directory, then swaps it in. The current bin folder is
   * renamed to a bin.prev backup, and bin.next is renamed to the destination. If that second
   * rename fails, the partial destination is deleted and the backup renamed back. Any failure,
   * including those raised via errorResult, is logged and turned into false.
   */
  private fun safeInstallTarball(
    destinationPath: Path,
    installSource: Path,
  ): Boolean = try {
    Logger.info("Installing to $destinationPath")

    val launcher = destinationPath.resolve(executableName)

    fun destinationParentPathErrorMessage() = "$destinationPath has no parent directory"

    // Both temporary directories are created beside the destination, so it must have a parent.
    val toolboxDataDir = destinationPath.parent ?: errorResult(destinationParentPathErrorMessage())

    val errorMessagePrefix = "Failed to create temporary installation directory under $toolboxDataDir, terminating update"
    val nextBinDir = try {
      fileSystem.createTempDirectory(toolboxDataDir, "bin.next")
    }
    catch (t: Throwable) {
      errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    fun fileRenameErrorMessage() = "Failed to rename file from $installSource to $destinationPath, terminating update"

    // copy toolbox binary bundle to temporary location
    try {
      fileSystem.copyRecursively(installSource, nextBinDir)
    }
    catch (t: Throwable) {
      errorResult("${fileRenameErrorMessage()}: ${t.message}", t)
    }

    fun replacePreviousInstallationErrorMessage() = "Failed to replace previous toolbox installation in $destinationPath, terminating update"

    try {
      // Backup location; if the following renames fail, this is the copy restored at the
      // destination.
      val previousBinDir = fileSystem.createTempDirectory(toolboxDataDir, "bin.prev")

      // move current bin folder away
      unsafeRename(destinationPath, previousBinDir)
      try {
        // move new bin folder into place
        unsafeRename(nextBinDir, destinationPath)
      }
      catch (t: Throwable) {
        // restore backup
        fileSystem.deleteRecursively(destinationPath)
        unsafeRename(previousBinDir, destinationPath)
        throw t
      }
      // discard backup
      fileSystem.deleteRecursively(previousBinDir)
    }
    catch (t: Throwable) {
      errorResult("${replacePreviousInstallationErrorMessage()}: ${t.message}", t)
    }

    // The launcher inside the new folder is made executable, e.g. <bin>/jetbrains-toolbox.
    fileSystem.setExecutable(launcher, true)

    true
  }
  catch (t: Throwable) {
    Logger.error(t, "Failed to install application")
    false
  }

  /**
   * AppImage installs always go to the default bin directory; a given target is only logged.
   * Because && short-circuits, build.txt is not copied when the executable copy failed.
   */
  private fun installAppImage(installTarget: Path?) {
    val destination = getBinDir()
    fileSystem.createDirectories(destination)
    val destinationPath = destination.resolve(executableName)
    if (installTarget != null) {
      Logger.error("Install target '$installTarget' is ignored. Installing into default path: '${destinationPath}'")
    }
    val success = safeInstall(destinationPath) && addBuildTxt(destination)

    runProduct(destination, success)
    if (!success) errorResult("Failed to update Toolbox App")
  }

  private fun safeInstall(destinationPath: Path): Boolean {
    return try {
      Logger.info("Installing to $destinationPath")

      // Copies to "<destination>.1" in the same directory first, e.g. bin/jetbrains-toolbox.1. The
      // old file is therefore removed only once a full copy exists.
      val temporaryDestination = "${destinationPath}.1".toPath()
      fun fileInstallErrorMessage() = "Update: unable to copy $executable to $temporaryDestination, terminating update"
      try {
        fileSystem.copyRecursively(executable, temporaryDestination)
      }
      catch (t: Throwable) {
        errorResult("${fileInstallErrorMessage()}: ${t.message}", t)
      }

      // Any existing file is removed before the move, so the move does not have to overwrite it.
      if (fileSystem.exists(destinationPath)) {
        fun cannotRemoveExistingDestinationErrorMessage() = "Update: unable to remove existing $destinationPath, terminating update"
        try {
          fileSystem.delete(destinationPath)
        }
        catch (t: Throwable) {
          errorResult("${cannotRemoveExistingDestinationErrorMessage()}: ${t.message}", t)
        }
      }

      fun fileRenameErrorMessage() = "Failed to rename file from $temporaryDestination to $destinationPath, terminating update"
      try {
        fileSystem.safeAtomicMove(temporaryDestination, destinationPath)
      }
      catch (t: Throwable) {
        errorResult("${fileRenameErrorMessage()}: ${t.message}", t)
      }
      fileSystem.setExecutable(destinationPath, true)
      true
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to install application")
      false
    }
  }

  /**
   * Copies build.txt from the AppImage's APPDIR next to the installed executable. With no APPDIR
   * nothing is copied and true is returned. A failed copy is logged and yields false.
   */
  private fun addBuildTxt(destinationDirectory: Path): Boolean {
    return try {
      if (appDir != null) {
        val buildTxtDestinationPath = destinationDirectory.resolve("build.txt")
        val buildTxtSourcePath = appDir.resolve("build.txt")
        fun fileCopyErrorMessage() = "Update: unable to copy $buildTxtSourcePath to $buildTxtDestinationPath, terminating update"
        try {
          fileSystem.copy(buildTxtSourcePath, buildTxtDestinationPath)
        }
        catch (t: Throwable) {
          errorResult("${fileCopyErrorMessage()}: ${t.message}", t)
        }
      }
      true
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to update build.txt")
      false
    }
  }

  /**
   * Removes the menu .desktop file, the icon and the autostart entry, then refreshes the icon
   * cache and MIME database for the applications directory. The autostart entry is left alone when
   * isAllowedToModifyAutostartOrStartMenu refuses.
   */
  override fun uninstall() {
    val dotDesktop = StandardPaths.applicationsLocationFile.resolve("jetbrains-toolbox.desktop")
    fileSystem.delete(dotDesktop)
    fileSystem.delete(linuxToolboxIcon)
    ensureAutorun(false)
    updateIconCache()
    updateMimeTypesDb(StandardPaths.applicationsLocationFile)
  }

  /**
   * Does nothing after a failed update. A release AppImage running from outside the bin directory
   * installs itself and throws ExitAfterStartupTaskPerformedException so this startup ends.
   * Otherwise it refreshes the icon, .desktop file and protocol handler on every call, and
   * autostart only when permitted.
   */
  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    if (commandLine.isUpdateFailed) return

    getBinDir().let { binDir ->
      if (!binDir.contains(executable) && isAppImage && !Build.isSNAPSHOT) {
        Logger.info("Application not installed, installing now")
        install(commandLine.installTarget)
        throw ExitAfterStartupTaskPerformedException("Toolbox app is installed to .local")
      }
    }

    installDesktopFile(dotDesktopAccessor)
    setProtocolHandlerToDesktopFile(shellEnvironment)

    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureAutorun(runOnStartup)
    }
  }

  /**
   * An explicit target takes precedence over the default <toolbox data>/bin. Canonicalization
   * failures are logged and the path is used as given, for instance when the directory does not
   * exist yet.
   */
  private fun getBinDir(installTarget: Path? = null): Path {
    // canonical form of the path, or the path itself when it cannot be resolved
    fun resolved(path: Path): Path {
      return runCatching {
        fileSystem.canonicalize(path)
      }.onSuccess {
        Logger.info("bin directory resolved to '$it'")
      }.onFailure {
        Logger.info(it, "bin directory cannot be resolved: ${it.message}")
      }.getOrDefault(path)
    }

    if (installTarget != null) return resolved(installTarget)

    Logger.debug("Installation target is not provided, falling back to standard path")
    return resolved(defaultInstallationPath)
  }

  companion object {
    private val DefaultInstallationPath: Path = StandardPaths.toolboxDataLocation.resolve("bin")

    val defaultInstallationPath
      get() = DefaultInstallationPath

    /**
     * The standard four-byte ELF magic: 0x7F followed by 'E', 'L', 'F'.
     */
    private val ElfHeader = ByteBuffer.allocate(4).put(0x7F.toByte()).put(0x45).put(0x4c).put(0x46).array()
    /**
     * putInt writes these four bytes big-endian; they are compared with bytes 7 to 10 of the file.
     */
    private val AppImageMagic = ByteBuffer.allocate(4).putInt(0x414902).array()

    /**
     * Reads bytes 0 to 3 and rejects the file unless they match the ELF magic. It then skips bytes
     * 4 to 6 and compares bytes 7 to 10 with AppImageMagic.
     */
    val Path.isAppImage: Boolean
      get() = FileInputStream(this.toFile()).use { inputStream ->
        val headerBytesRead = ByteArray(4)

        inputStream.read(headerBytesRead, 0, 4)
        if (!headerBytesRead.contentEquals(ElfHeader)) {
          return false
        }

        // AppImage magic is read from offset 7 of the ELF header
        inputStream.skip(3)

        inputStream.read(headerBytesRead, 0, 4)
        return headerBytesRead.contentEquals(AppImageMagic)
      }

    /**
     * Runs "xdg-mime default jetbrains-toolbox.desktop x-scheme-handler/jetbrains" and waits for
     * it. A missing xdg-mime or any failure is only logged.
     */
    fun setProtocolHandlerToDesktopFile(shellEnvironment: ShellEnvironment) {
      Logger.info("Adding jetbrains:// protocol handler to mimeapps.list")
      try {
        val executable = shellEnvironment.findExecutable("xdg-mime") ?: errorResult("Failed to find xdg-mime executable")
        Processes.executeProcessAndWait(executable, listOf("default", "jetbrains-toolbox.desktop", "x-scheme-handler/jetbrains"))
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to set jetbrains:// protocol handler")
      }
    }

    /**
     * Launches the first name that findExecutable locates, as the user, without waiting. If none
     * is found it tries /usr/bin/<first name>, so an empty list throws NoSuchElementException from
     * first().
     */
    fun runSystemExecutable(shellEnvironment: ShellEnvironment, executables: List<String>, arguments: List<String> = emptyList()) {
      for (executable in executables) {
        val path = shellEnvironment.findExecutable(executable)
        if (path != null) {
          Processes.forkProcessNoWait(path, arguments, runAs = RunAsMode.RunAsUser)
          return
        }
      }

      Processes.forkProcessNoWait(File("/usr/bin/", executables.first()), arguments, runAs = RunAsMode.RunAsUser)
    }
  }

  /**
   * Enabling writes the .desktop file with --minimize into <config>/autostart, creating that
   * directory if needed, and re-registers the protocol handler. Disabling deletes that same file.
   */
  override fun ensureAutorun(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) {
      return
    }

    if (enabled) {
      with(StandardPaths.configLocationFile.resolve("autostart")) {
        if (!fileSystem.exists(this)) fileSystem.createDirectories(this)
        installDesktopFileTo(dotDesktopAccessor, this, true)
        setProtocolHandlerToDesktopFile(shellEnvironment)
      }
    }
    else {
      fileSystem.delete(StandardPaths.configLocationFile.resolve("autostart").resolve("jetbrains-toolbox.desktop"))
    }
  }

  /**
   * Nothing to do here; the menu entry comes from installDesktopFile during ensureOSIntegration.
   */
  override fun ensureStartMenuShortcut(enabled: Boolean) {
  }

  /**
   * Nautilus gets the path itself, while the xdg-open fallback opens the parent directory and runs
   * there. With neither tool, or a path without parent, nothing happens.
   */
  override fun unsafeOpenPath(path: Path) {
    val fileManager = shellEnvironment.findExecutable("nautilus")
    if (fileManager != null) Processes.forkProcessNoWait(fileManager, listOf(path.toString()), runAs = RunAsMode.RunAsUser)
    else {
      val xdgExecutable = shellEnvironment.findExecutable("xdg-open")
      xdgExecutable?.let {
        val parent = path.parent ?: return
        Processes.forkProcessNoWait(it, listOf(parent.toString()), parent, runAs = RunAsMode.RunAsUser)
      }
    }
  }

  /**
   * Runs with "/" as working directory; the Boolean result decides whether unsafeOpenUrl tries the
   * next option.
   */
  private fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String): Boolean {
    return tryRunSystemExecutable(executable, *args, workingDirectory = "/".toPath())
  }

  /**
   * The order is xdg-open, then gnome-open only on desktops whose XDG current desktop mentions
   * GNOME, then the superclass's browser lookup.
   */
  override suspend fun unsafeOpenUrl(url: String) {
    // desktop services first, browser executable lookup as fallback
    if (tryRunSystemExecutableFromFSRoot("xdg-open", url)) return

    if (OS.xdgCurrentDesktop.contains("GNOME", ignoreCase = true)) {
      if (tryRunSystemExecutableFromFSRoot("gnome-open", url)) return
    }

    Logger.info("Failed to use desktop services to open $url, trying to find browser executable")

    super.unsafeOpenUrl(url)
  }

  /**
   * Reports "Nautilus" only when the executable is found and is a regular file. The lookup touches
   * the file system, hence the main-thread assertion.
   */
  override val fileManagerName: String
    get() {
      assertNotMainThread("java.io.File.exists()|.isFile")
      val executable = shellEnvironment.findExecutable("nautilus")
      if (executable != null && fileSystem.metadataOrNull(executable)?.isRegularFile == true) return "Nautilus"

      return "File Manager"
    }

  /**
   * Exact XDG_CURRENT_DESKTOP names are matched first, then substring and prefix rules. For
   * example "ubuntu:GNOME" opens gnome-control-center network, and "Unity:Unity7" opens
   * unity-control-center network. An unset variable becomes "" and only logs a warning.
   */
  override fun openSystemProxySettings() {
    launch {
      when (val desktop = shellEnvironment["XDG_CURRENT_DESKTOP"] ?: "") {
        "Unity" -> runSystemExecutable(shellEnvironment, listOf("unity-control-center"), listOf("network"))
        "X-Cinnamon" -> runSystemExecutable(shellEnvironment, listOf("cinnamon-settings"), listOf("network"))
        "MATE" -> runSystemExecutable(shellEnvironment, listOf("mate-network-properties"))
        "KDE" -> runSystemExecutable(shellEnvironment, listOf("kcmshell5", "kcmshell4"), listOf("proxy"))
        else -> when {
          desktop.contains("GNOME", ignoreCase = true) ->
            runSystemExecutable(shellEnvironment, listOf("gnome-control-center", "gnome-network-properties"), listOf("network"))

          desktop.startsWith("Unity") -> runSystemExecutable(shellEnvironment, listOf("unity-control-center"), listOf("network"))
          else -> Logger.warn("Unknown desktop environment $desktop")
        }
      }
    }
  }

  /**
   * Shells are matched by suffix, so /bin/bash and /usr/bin/zsh both match. For bash the list is
   * .profile plus the first of .bash_profile and .bash_login kept by ifExists; for zsh it is
   * .profile plus .zprofile if kept. An unset or other shell gives only .profile.
   */
  override fun profileFiles(): List<Path> {
    when (val shell = shellEnvironment["SHELL"]) {
      null -> Unit
      else -> {
        if (shell.endsWith("bash")) {
          return listOfNotNull(
            StandardPaths.home.resolve(".profile"),
            (StandardPaths.home.resolve(".bash_profile").ifExists()
             ?: StandardPaths.home.resolve(".bash_login").ifExists())
          )
        }
        else if (shell.endsWith("zsh")) {
          return listOfNotNull(StandardPaths.home.resolve(".profile"), StandardPaths.home.resolve(".zprofile").ifExists())
        }
      }
    }

    Logger.debug("Can't find profile, unknown shell ${shellEnvironment["SHELL"]}")
    return listOf(StandardPaths.home.resolve(".profile"))
  }

  /**
   * Overwrites the icon from the bundled /toolbox.svg resource. A read-only existing icon is first
   * made writable. Afterwards the permissions are set and the icon cache refreshed. A failure here
   * is only logged, and the applications directory is still created and the .desktop file written.
   */
  private fun installDesktopFile(accessor: DotDesktopAccessor) = fileSystem.apply {
    try {
      if (exists(linuxToolboxIcon) && !isWritable(linuxToolboxIcon)) {
        setWritable(linuxToolboxIcon, true, true)
      }

      this.javaClass.getResourceAsStream("/toolbox.svg")!!.use {
        this.sink(linuxToolboxIcon, false).buffer().use { sink ->
          sink.outputStream().use { output ->
            it.transferTo(output)
          }
        }
      }

      setReadable(linuxToolboxIcon, true, false)
      setWritable(linuxToolboxIcon, true, true)
      setExecutable(linuxToolboxIcon, false, false)
      updateIconCache()
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to install icon for desktop file")
    }

    StandardPaths.applicationsLocationFile.apply {
      if (!exists(this)) createDirectories(this)
    }.also {
      installDesktopFileTo(accessor, it, false)
    }
  }

  /**
   * The file name is the same one that uninstall and ensureAutorun(false) delete. The Exec line
   * points at the executable chosen at construction, which for an AppImage is the APPIMAGE file.
   */
  private fun installDesktopFileTo(accessor: DotDesktopAccessor, directory: Path, minimized: Boolean) {
    val dotDesktopFile = directory.resolve("jetbrains-toolbox.desktop")
    // Gives, for example, "\".../jetbrains-toolbox\" %u" so the launcher receives a URL, or
    // "\".../jetbrains-toolbox\" --minimize" for autostart.
    val quotedExecutable = "\"${executable.escaped}\""
    val executablePath = quotedExecutable + if (minimized) " --minimize" else " %u"
    // Entries that ensureDotDesktopFile receives as the required contents of the file.
    val updatedDotDesktop = mutableMapOf(
      "Icon" to installationPath.resolve("toolbox.svg").toString(),
      "Exec" to executablePath,
      "Version" to "1.0",
      "Type" to "Application",
      "Categories" to "Development",
      "Name" to "JetBrains Toolbox",
      "StartupWMClass" to "jetbrains-toolbox",
      "Terminal" to "false",
      "MimeType" to "x-scheme-handler/jetbrains;",
      "X-GNOME-Autostart-enabled" to "true")
    // Startup and autostart-delay entries, handed to ensureDotDesktopFile as a separate map from
    // the required ones.
    val customizableFields =
      mapOf("StartupNotify" to "false", "X-GNOME-Autostart-Delay" to "10", "X-MATE-Autostart-Delay" to "10",
            "X-KDE-autostart-after" to "panel")
    accessor.ensureDotDesktopFile(dotDesktopFile, updatedDotDesktop, customizableFields)
    Logger.info("Installed .desktop file to $dotDesktopFile")
  }
}
