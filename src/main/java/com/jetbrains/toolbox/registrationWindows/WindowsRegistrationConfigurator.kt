package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion

import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * Registers a tool in the per-user Control Panel uninstall list and records the outcome as a
 * WindowsRegistrationChannelExtension on the tool's channel.
 */
class WindowsRegistrationConfigurator(
    private val win32Registry: Win32Registry,
    private val installedAppScanner: WindowsInstalledAppScanner,
    private val availableTools: StateFlow<AvailableTools>,
    private val clock: Clock,
    private val fileSystem: FileSystem,
) : UniversalToolConfigurator(), OsIntegration {
    /**
     * Format of the InstallDate value of a Control Panel entry
     */
    private val windowsInstallDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val installSource = toolInstance.channel.history.source
        // Detected with no Toolbox builds yet means the tool was found on disk rather than
        // installed here, so an existing Control Panel entry is adopted unchanged.
        val justDetected = installSource == InstallSource.Detected && toolInstance.channel.history.toolBuilds.isEmpty()
        val existingApp = installedAppScanner.findApp(toolInstance.channel.installationDirectory)
        Logger.debug("Tool '${toolInstance.channel.installationDirectory}': justDetected=$justDetected, existingApp=$existingApp")
        // Adopted entries are not rewritten; their uninstall string is kept so the uninstall
        // handler can still fall back to it if a later scan no longer finds the entry.
        val registrationExtension = if (justDetected && existingApp != null) {
            val managedByToolbox = existingApp.managedByToolbox != null
            Logger.debug("Tool '${toolInstance.channel.installationDirectory}': managedByToolbox=$managedByToolbox")
            WindowsRegistrationChannelExtension(
                uninstallId = existingApp.id,
                managedByToolbox = managedByToolbox,
                uninstallString = existingApp.uninstallString,
            )

        } else {
            // Reuse uninstall id from existing scanned entry, or previously configured operating system integration or generate a new one
            val uninstallId = existingApp?.id
                ?: toolInstance.channel.windowsRegistrationExtension?.uninstallId
                ?: generateUninstallId(toolInstance.tool.toolId)

            // Runs on every configure, so metadata and InstallDate are refreshed each time, always
            // under the same id once one is stored.
            ensureRegistryEntry(uninstallId, toolInstance)

            // No uninstall string is kept because the uninstall handler deletes this Toolbox-owned
            // key instead.
            WindowsRegistrationChannelExtension(
                uninstallId = uninstallId,
                managedByToolbox = true,
                uninstallString = null,
            )
        }

        val oldChannel = toolInstance.channel
        // At most one registration extension is kept: an existing one is replaced in place,
        // otherwise it is appended.
        val newChannel = if (oldChannel.extensions.any { it is WindowsRegistrationChannelExtension }) {
            oldChannel.copy(extensions = oldChannel.extensions.map {
                if (it is WindowsRegistrationChannelExtension) registrationExtension else it
            })
        } else {
            oldChannel.copy(extensions = oldChannel.extensions + registrationExtension)
        }
        return toolInstance.copy(channel = newChannel)
    }

    /**
     * Populate metadata values into registry entry for Windows Control Panel.
     */
    private fun ensureRegistryEntry(uninstallId: String, toolInstance: ToolInstance) {
        Logger.debug("Updating registry entries for tool '${toolInstance.channel.installationDirectory}'")
        // Per-user hive; the uninstall handler deletes the entry from the same hive and path.
        val hKey = Win32Registry.Hive.HKCU
        // Registry entry inside the Uninstall key that describes the entry for Windows Control Panel
        val subKey = """SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\$uninstallId"""
        // Null when the feed has no matching tool, version and build; HelpLink is then skipped and
        // Publisher falls back to the default.
        val availableTool = availableTools.value.get(toolInstance.tool.toolId, toolInstance.tool.versionName, toolInstance.tool.buildNumber)

        // Version shown for the entry
        win32Registry.writeValue(hKey, subKey, "DisplayVersion", toolInstance.tool.versionName)

        // The approximate size of the installation directory in kibibytes
        val dataSize = fileSystem.calculateSizeRecursively(toolInstance.channel.installationDirectory)
        // Stored as an Int of kibibytes, e.g. a 2 GiB directory gives 2097152.
        win32Registry.writeValue(hKey, subKey, "EstimatedSize", dataSize.kibibytes.toInt())

        // Home page of the tool
        if (availableTool != null) {
            availableTool.tool.homeUrl?.let { win32Registry.writeValue(hKey, subKey, "HelpLink", it) }
        }

        // Date this product was installed on the system.
        val currentDt = clock.now()
        // Eight digits, year then month then day, taken from the current clock rather than the
        // first install.
        win32Registry.writeValue(hKey, subKey, "InstallDate", currentDt.toString(windowsInstallDateFormatter))

        // Hide the Repair button
        win32Registry.writeValue(hKey, subKey, "NoRepair", 1)

        // The path to an icon
        fileSystem.getIconPath(toolInstance)?.let {
            // Written only when an icon path was found; otherwise any previous DisplayIcon value
            // is left as is.
            win32Registry.writeValue(hKey, subKey, "DisplayIcon", it)
        }

        // Display name
        win32Registry.writeValue(hKey, subKey, "DisplayName", displayNameWithoutVersion(toolInstance.channel, toolInstance.tool))

        // Path to main installation location
        win32Registry.writeValue(hKey, subKey, "InstallLocation", toolInstance.channel.installationDirectory.toString())

        // Point Modify path directly at Toolbox
        win32Registry.writeValue(hKey, subKey, "ModifyPath", OS.applicationExecutable.toString())

        // Publisher from the feed, or JetBrains as default
        val prevPublisher = availableTool?.tool?.vendor?.name ?: "JetBrains s.r.o."

        win32Registry.writeValue(hKey, subKey, "Publisher", prevPublisher)

        // Marks the entry as managed by Toolbox
        win32Registry.writeValue(hKey, subKey, "ManagedByToolbox", Build.buildNumber.toString())

        // Remove the NoModify and UninstallString values from the entry
        win32Registry.deleteValue(hKey, subKey, "NoModify")
        win32Registry.deleteValue(hKey, subKey, "UninstallString")
    }

    /**
     * Returns path to the .exe file representing the entry, as returned from [launchCommand],
     * or any single .exe file present in root of the installation directory.
     */
    internal fun FileSystem.getIconPath(toolInstance: ToolInstance): String? {
        // The launch command is preferred; when no external icon file exists, the executable
        // itself is used as the icon source.
        val launchCommand = toolInstance.launchCommand
        if (launchCommand != null) {
            val execPath = launchCommand.toString()
            return Win32Integration.getExternalIconPathForExecutable(execPath) ?: execPath
        }

        // Only the root of the installation directory is listed, not subfolders, and the .exe
        // suffix is matched case-insensitively.
        val exeFiles = list(toolInstance.channel.installationDirectory)
            .filter { it.name.endsWith(".exe", true) }

        // Zero or several executables give null, so no icon is written.
        return exeFiles.singleOrNull()?.toString().also {
            if (it == null) Logger.debug { "Not single .exe file: ${exeFiles.joinToString()} for tool '${toolInstance.channel.installationDirectory}'" }
        }
    }

    internal fun generateUninstallId(toolId: ApplicationType): String {
        // The random UUID keeps ids unique per registration, e.g. two installs of the same tool
        // get different keys.
        return "JetBrains Toolbox (${toolId}) ${UUID.randomUUID()}"
    }
}
