/*
 * Runs the tool installer and its uninstall handler through a launcher that records each launch's
 * tool parameters and arguments in launches and never starts a process. extension() builds
 * argument lists with a %HIVE% placeholder, and the tests expect it replaced by the hive the
 * HiveManagerImpl assigns. The hive and the active build are kept on the extension object, so
 * successive install and uninstall calls share state through ext. The second test makes the first
 * launch throw, to check that a failed run records no active build.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.resharper.hive.HiveManagerImpl
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath

class HiveInstallerTest {
    private val type = ApplicationType("RSU")
    private val dir = "/installs/rsu".toPath()
    /**
     * Each entry pairs the tool parameters with the full argument list, including the trailing
     * log-file argument the installer appends.
     */
    private val launches = mutableListOf<Pair<ToolParameters, List<String>>>()
    private val launcher = object : ProcessLauncher() {
        override val processes: ProcessRunner get() = throw UnsupportedOperationException()
        // Returning null means no process handle; the tests check only what would have been run.
        override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
            launches += toolParameters to processParameters.arguments
            return null
        }
    }

    /**
     * Install, update and uninstall arguments each carry "/Hive=%HIVE%"; the wizard arguments
     * carry no placeholder.
     */
    private fun extension(hive: String? = null) = ReSharperToolExtension(
        hive, null, listOf("/Install", "/Hive=%HIVE%"), listOf("/Update", "/Hive=%HIVE%"), listOf("/Uninstall", "/Hive=%HIVE%"), listOf("/Wizard"),
    )

    /**
     * The same string is used as both version name and BuildNumber, which is how the active build
     * is compared below.
     */
    private fun installed(build: String, extension: ReSharperToolExtension) = InstalledTool(
        type, "Tools", null, versionName = build, majorVersion = null, buildNumber = BuildNumber(build), ordinalBuildNumber = null,
        launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
        extensions = listOf(extension),
    )

    @Test
    fun `the installer runs once a build with the tool's own hive, skips the active build, and uninstalls only the active one`() = runBlocking {
        val storage = ReSharperSettingsStorage()
        // Another installed tool whose hive is the empty string, reported by the provider below.
        val other = extension(hive = "")
        val others = object : InstalledReSharperToolsProvider {
            override fun getInstalledTools(): Set<ReSharperTool> = setOf(createReSharperTool(other, installed("1", other), dir))
        }
        val installer = ReSharperInstallerImpl(HiveManagerImpl(storage, others), storage, launcher)
        val ext = extension()
        val first = createReSharperTool(ext, installed("2024.1", ext), dir)

        installer.install(first)
        assertEquals("ReSharper0", ext.hive)
        assertEquals(BuildNumber("2024.1"), ext.activeBuild)
        assertEquals(dir, launches.single().first.installationDirectory)
        // The last argument is a /LogFile= path that isn't fixed, so it is checked by prefix only;
        // the rest must have %HIVE% replaced.
        assertEquals(listOf("/Install", "/Hive=ReSharper0"), launches.single().second.dropLast(1))
        assertEquals(true, launches.single().second.last().startsWith("/LogFile="))

        // A second install of build 2024.1 adds no launch, because ext.activeBuild already equals
        // 2024.1.
        installer.install(first)
        assertEquals(1, launches.size)
        // A different build (2024.2) runs the update arguments, not the install ones, and becomes
        // the active build.
        installer.install(createReSharperTool(ext, installed("2024.2", ext), dir))
        assertEquals(listOf("/Update", "/Hive=ReSharper0"), launches.last().second.dropLast(1))
        // The wizard arguments come back unchanged.
        assertEquals(listOf("/Wizard"), installer.getWizardArguments(first))

        val uninstaller = ReSharperToolUninstallHandler(installer)
        val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = dir)
        // Build 2024.1 is no longer active (2024.2 is), so its uninstall succeeds with no launch:
        // the count stays at 2.
        assertEquals(UninstallResult.Success, uninstaller.onUninstall(ToolInstance(channel, installed("2024.1", ext))))
        assertEquals(2, launches.size)
        // Uninstalling the active build runs the uninstall arguments with the same hive.
        assertEquals(UninstallResult.Success, uninstaller.onUninstall(ToolInstance(channel, installed("2024.2", ext))))
        assertEquals(listOf("/Uninstall", "/Hive=ReSharper0"), launches.last().second.dropLast(1))
        // After that uninstall the active build prints as an empty string.
        assertEquals("", ext.activeBuild.toString())
        // A tool with no extensions gets NotSupported instead of a launch.
        assertEquals(UninstallResult.NotSupported, uninstaller.onUninstall(ToolInstance(channel, installed("2024.2", ext).copy(extensions = emptyList()))))
    }

    @Test
    fun `an installer that can't be run leaves no active build, so the next install runs it again`() = runBlocking {
        val storage = ReSharperSettingsStorage()
        val none = object : InstalledReSharperToolsProvider {
            override fun getInstalledTools(): Set<ReSharperTool> = emptySet()
        }
        // also returns the old value and then clears the flag, so only the first launch throws.
        var missing = true
        val installerOnceMissing = object : ProcessLauncher() {
            override val processes: ProcessRunner get() = throw UnsupportedOperationException()
            // Later launches go to the shared recording launcher, so launches holds only the
            // successful run.
            override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? =
                if (missing.also { missing = false }) throw IOException("No installer in $dir")
                else launcher.launch(toolParameters, processParameters)
        }
        val installer = ReSharperInstallerImpl(HiveManagerImpl(storage, none), storage, installerOnceMissing)
        val ext = extension()
        val tool = createReSharperTool(ext, installed("2024.1", ext), dir)

        installer.install(tool)
        // The IOException from the launch must leave no active build.
        assertEquals("", ext.activeBuild.toString())
        installer.install(tool)
        // The retry runs the install arguments, with an empty hive name here, where no other tools
        // are reported; single() confirms that the failed attempt wasn't recorded.
        assertEquals(listOf("/Install", "/Hive="), launches.single().second.dropLast(1))
        assertEquals(BuildNumber("2024.1"), ext.activeBuild)
    }
}
