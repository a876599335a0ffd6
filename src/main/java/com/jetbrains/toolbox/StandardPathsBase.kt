/*
 * Works out the folders the app uses on Windows, macOS and Linux: home, data, cache, config,
 * install, log and application directories. Most locations first check a "toolbox.*" system
 * property, then branch on OS.type, reading environment variables (APPDATA, XDG_*) or known-folder
 * lookups, and otherwise use fixed paths under the home directory. Several values are built from
 * earlier ones, such as toolboxDataLocation from localAppData and pluginDataPath from
 * toolboxDataLocation, so declaration order matters. Plain vals are resolved once during
 * construction, lazy ones on first read, and the custom getters on every read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.platform.OS.Type.Linux
import com.jetbrains.toolbox.common.platform.OS.Type.Mac
import com.jetbrains.toolbox.common.platform.OS.Type.Windows
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.KnownFolders.FOLDERID_LocalAppData
import com.sun.jna.platform.win32.KnownFolders.FOLDERID_ProgramData
import com.sun.jna.platform.win32.KnownFolders.FOLDERID_RoamingAppData
import java.io.File
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

/**
 * toolboxDirName becomes the per-product folder name inside the data, cache and system-data paths;
 * members marked open override can be replaced by subclasses, while final override ones cannot.
 */
open class StandardPathsBase(val toolboxDirName: String) : WellKnownPaths {
  private val separator = File.separator

  val pathSeparator = File.pathSeparator

  private val fileSystem = FileSystem.SYSTEM

  final override val home = System.getProperty("user.home").toPath()

  /**
   * Blank APPDATA or XDG_DATA_HOME values are treated as unset through nullIfBlank, so an empty
   * variable falls through to the home-based default.
   */
  private val appData: Path = System.getProperty("toolbox.appData.path")?.toPath()
                              ?: when (OS.type) {
                                OS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath()
                                                   ?: home.resolve("AppData/Roaming")
                                OS.Type.Mac -> home.resolve("Library/Application Support")
                                OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath()
                                                 ?: home.resolve(".local/share")
                              }

  /**
   * On Linux this always resolves under home/.local/share and ignores XDG_DATA_HOME, unlike
   * appData.
   */
  val applicationsLocationFile = System.getProperty("toolbox.applicationsLocation.path")?.toPath()
                                         ?: when (OS.type) {
                                           OS.Type.Windows -> appData
                                             .resolve("Microsoft")
                                             .resolve("Windows")
                                             .resolve("Start Menu")
                                             .resolve("Programs")
                                           OS.Type.Mac -> "/Applications".toPath()
                                           OS.Type.Linux -> home
                                             .resolve(".local")
                                             .resolve("share")
                                             .resolve("applications")
                                         }

  /**
   * Although lazy, this is read during construction because toolboxDataLocation and
   * userInstallPath depend on it.
   */
  final override val localAppData: Path by lazy {
    System.getProperty("toolbox.localAppData.path")?.toPath()
    ?: when (OS.type) {
      OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath()
                         ?: home.resolve("AppData/Local")
      OS.Type.Mac -> home.resolve("Library/Application Support")
      OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath()
                       ?: home.resolve(".local/share")
    }
  }

  /**
   * Only Windows gets a real folder here; the lazy delegate defers the known-folder lookup until
   * first read.
   */
  open val roamingAppData: Path by lazy {
    System.getProperty("toolbox.roamingAppData.path")?.toPath()
    ?: when (OS.type) {
      OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath()
                         ?: home.resolve("AppData/Roaming")
      OS.Type.Mac, OS.Type.Linux -> "".toPath()
    }
  }

  /**
   * On Linux with XDG_DATA_HOME=/data and toolboxDirName "Toolbox", this becomes
   * /data/JetBrains/Toolbox.
   */
  final override val toolboxDataLocation = localAppData
    .resolve("JetBrains")
    .resolve(toolboxDirName)

  /**
   * The Windows fallback appends by string interpolation, so C:\Users\me\AppData\Local becomes
   * C:\Users\me\AppData\Local\Programs; on Linux the folder name is the fixed "Toolbox", not
   * toolboxDirName.
   */
  override val userInstallPath: Path = System.getProperty("toolbox.userInstall.path")?.toPath()
                                       ?: when (OS.type) {
                                         OS.Type.Windows -> getKnownFolderPathOrNull(
                                           KnownFolders.FOLDERID_UserProgramFiles
                                         )?.toPath() ?: "$localAppData\\Programs".toPath()
                                         OS.Type.Mac -> System.getProperty("user.home").toPath().resolve("Applications")
                                         OS.Type.Linux -> localAppData
                                           .resolve("JetBrains")
                                           .resolve("Toolbox")
                                           .resolve("apps")
                                       }

  //default path for our plugins
  val pluginDataPath: Path = toolboxDataLocation.resolve("plugins")

  override val systemInstallPath: Path by lazy {
    System.getProperty("toolbox.systemInstall.path")?.toPath()
    ?: when (OS.type) {
      OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFiles)?.toPath()
                         ?: "C:\\Program Files\\".toPath()
      OS.Type.Mac -> "/Applications".toPath()
      OS.Type.Linux -> "/usr/local/bin/".toPath()
    }
  }

  /**
   * The override is split on ';' on every OS; on Windows the list holds zero or one path, since
   * listOfNotNull drops a null lookup.
   */
  override val additionalSystemInstallPaths: List<Path> by lazy {
    System.getProperty("toolbox.additionalSystemInstall.path")?.split(";")?.map { it.toPath() } ?: when (OS.type) {
      /**
       * this looks at C:\Program Files (x86), also 32 bit systems might have this and then we will check the same path twice
       *
       * the C:\\Program Files\\ is already checked above
       */
      OS.Type.Windows -> listOfNotNull(
        getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath()
      )
      OS.Type.Mac -> listOf()
      OS.Type.Linux -> listOf()
    }
  }

  /**
   * On Windows config shares the local app-data folder rather than a separate config directory.
   */
  val configLocationFile = System.getProperty("toolbox.configLocation.path")?.toPath()
                                     ?: when (OS.type) {
                                       OS.Type.Windows -> localAppData
                                       OS.Type.Mac -> home.resolve("Library").resolve("Preferences")
                                       OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath()
                                                        ?: home.resolve(".config")
                                     }

  /**
   * With no override, Linux and XDG_CACHE_HOME=/tmp/c give /tmp/c/JetBrains/<toolboxDirName>, and
   * Windows nests the cache inside toolboxDataLocation.
   */
  final override val toolboxCacheLocation =
    System.getProperty("toolbox.cacheLocation.path")?.toPath()
    ?: when (OS.type) {
      OS.Type.Windows -> toolboxDataLocation.resolve("cache")
      OS.Type.Mac -> home.resolve("Library/Caches/JetBrains/$toolboxDirName")
      OS.Type.Linux -> {
        val cacheDirectory: Path = System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath()
                                   ?: home.resolve(".cache")
        cacheDirectory.resolve("JetBrains").resolve(toolboxDirName)
      }
    }

  /**
   * Built from toolboxCacheLocation, so an overridden cache location also moves backups.
   */
  val toolboxBackupDir: Path = toolboxCacheLocation.resolve("backup")

  /**
   * The !! operators throw during construction if the executable or working directory lacks the
   * required parents.
   */
  final override val applicationDir: Path = System.getProperty("toolbox.application.path")?.toPath()
                                      ?: when (OS.type) {
                                        // Can we rely on this for path
                                        OS.Type.Windows -> com.jetbrains.toolbox.common.platform.OS.applicationExecutable!!.parent!!.toOkioPath()
                                        // Goes up two levels from the working directory:
                                        // /Applications/X.app/Contents/MacOS yields
                                        // /Applications/X.app.
                                        OS.Type.Mac -> System.getProperty("user.dir").toPath().parent!!.parent!!
                                        OS.Type.Linux -> System.getProperty("user.dir").toPath()
                                      }

  /**
   * Kept lazy so that construction succeeds on Linux; only reading this property there throws
   * IllegalStateException from error().
   */
  val applicationFile: Path by lazy {
    System.getProperty("toolbox.applicationFile.path")?.toPath()
    ?: when (OS.type) {
      OS.Type.Windows -> applicationDir.resolve("jetbrains-toolbox")
      OS.Type.Mac -> applicationDir.resolve("Contents")
        .resolve("MacOS")
        .resolve("jetbrains-toolbox")
      OS.Type.Linux -> error("ApplicationFile is not implemented on linux");
    }
  }

  val okioTempDir = System.getProperty("java.io.tmpdir").toPath()

  /**
   * Unlike most members, configHome, cacheHome, dataHome and logsHome have no system-property
   * override.
   */
  override val configHome: Path = when (OS.type) {
    Windows -> getKnownFolderPathOrNull(FOLDERID_RoamingAppData)?.toPath()
               ?: home.resolve("AppData/Roaming")

    Mac -> home.resolve("Library/Application Support")

    Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath()
             ?: home.resolve(".config")
  }

  override val cacheHome: Path = when (OS.type) {
    Windows -> getKnownFolderPathOrNull(FOLDERID_LocalAppData)?.toPath()
               ?: home.resolve("AppData/Local")

    Mac -> home.resolve("Library/Caches")

    Linux -> System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath()
             ?: home.resolve(".cache")
  }

  /**
   * Reuses configHome on Windows and macOS, so it must be declared after configHome.
   */
  override val dataHome: Path = when (OS.type) {
    Windows, Mac -> configHome
    Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath()
             ?: home.resolve(".local/share")
  }

  /**
   * Windows and Linux write logs into the cache directory; only macOS has a dedicated Logs folder.
   */
  override val logsHome: Path = when (OS.type) {
    Windows, Linux -> cacheHome
    Mac -> home.resolve("Library/Logs")
  }

  /**
   * For example, on Linux with no overrides this resolves to ~/.config/JetBrains/VSCode.
   */
  override val vSCodeConfigDir: Path = when (OS.type) {
    Windows, Mac -> appData
    Linux -> configLocationFile
  }.resolve("JetBrains").resolve("VSCode")

  /**
   * Re-evaluated on every read, so a property set after construction still takes effect.
   */
  val desktopLocation: Path
    get() = System.getProperty("toolbox.desktopLocation.path")?.toPath() ?: home.resolve("Desktop")

  /**
   * xdgDataDirs is re-read each time; only existing "applications" subfolders are kept, and
   * applicationsLocationFile is always appended last, even if it does not exist.
   */
  val applicationDirs: List<Path>
    get() = xdgDataDirs.map { it.resolve("applications") }
      .filter { fileSystem.exists(it) } + applicationsLocationFile

  /**
   * Recomputed on each access; with toolboxDirName "Toolbox" on Linux this gives
   * /usr/share/jetbrains-toolbox.
   */
  override val toolboxSystemDataLocation: Path
    get() = System.getProperty("toolbox.systemDataLocation.path")?.toPath()
            ?: when (OS.type) {
              // If the lookup yields null, "C:/ProgramData" is used before appending
              // JetBrains/<toolboxDirName>.
              Windows -> (getKnownFolderPathOrNull(FOLDERID_ProgramData) ?: "C:/ProgramData").toPath()
                .resolve("JetBrains/$toolboxDirName")

              Mac -> "/Library/Application Support/JetBrains/$toolboxDirName".toPath()

              Linux -> "/usr/share/jetbrains-${toolboxDirName.lowercase()}".toPath()
            }

  private val xdgDataDirs: List<Path>
    get() {
      // A set variable goes through the filters below, so "/a::rel:/a" becomes just /a, kept only
      // if it exists.
      val xdgDataDirs = System.getenv("XDG_DATA_DIRS")
      return when {
        // The two default directories are returned without the existence check that the parsed
        // list goes through.
        xdgDataDirs.isNullOrEmpty() -> listOf("/usr/local/share", "/usr/share").map { it.toPath() }
        else -> xdgDataDirs
          // according to the Linux Freedesktop XDG specs, paths are separated by ':'
          .split(':')
          //any invalid or empty paths are ignored by the spec
          .filter { it.isNotEmpty() && it.startsWith('/') }
          //OK to normalize paths into a set here, as paths must be absolute
          .distinct()
          .map { it.toPath() }
          .filter(fileSystem::exists)
      }
    }
}
