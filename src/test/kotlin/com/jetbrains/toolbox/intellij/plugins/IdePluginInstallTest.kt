/*
 * Checks IntellijPluginInstallerImpl, which moves an unpacked plugin download into the plugins
 * directory that the resolver reports for the IDE. The resolver fake fixes the config and plugins
 * directories under one temporary folder and reports no logs directory. A single top-level entry
 * replaces the plugin's existing copy as a whole. A download with more than one entry installs
 * nothing.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.ideInstance
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

class IdePluginInstallTest {
    private val fileSystem = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("plugins").toOkioPath()
    private val plugins = dir / "ide-plugins"
    private val ide = ideInstance(dir / "ide")
    private val installer = IntellijPluginInstallerImpl(fileSystem, object : IntellijDirectoriesPathResolver {
        override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance) = dir / "ide-config"
        override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance) = plugins
        override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? = null
    })

    private fun file(path: Path, text: String) {
        // Missing parents are created first, because okio's write does not create directories.
        fileSystem.createDirectories(path.parent!!)
        fileSystem.write(path) { writeUtf8(text) }
    }

    @Test
    fun `an unpacked plugin is moved into the IDE's plugins directory, replacing its older copy`() = runBlocking {
        file(dir / "unpacked" / "my-plugin" / "lib" / "new.jar", "new")
        file(plugins / "my-plugin" / "lib" / "old.jar", "old")

        // The plugin id differs from the folder name; the installed folder takes the unpacked
        // entry's name, my-plugin.
        val result = installer.installPlugin(ide, PluginId("my.plugin"), dir / "unpacked")

        assertEquals(InstallSuccess(plugins / "my-plugin"), result)
        // Only new.jar remains, so the older copy is replaced rather than merged.
        assertEquals(listOf(plugins / "my-plugin" / "lib" / "new.jar"), fileSystem.list(plugins / "my-plugin" / "lib"))
    }

    @Test
    fun `a download that unpacks to more than one entry is not installed`() = runBlocking {
        file(dir / "unpacked" / "my-plugin" / "lib" / "new.jar", "new")
        file(dir / "unpacked" / "stray.txt", "stray")

        assertNull(installer.installPlugin(ide, PluginId("my.plugin"), dir / "unpacked"))
        // The plugins directory is not even created when the install is refused.
        assertFalse(fileSystem.exists(plugins))
    }
}
