package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps one shell launcher script per installed, visible tool in the launchers directory: written
 * when a tool is installed or the directory changes, removed when the tool goes or the scripts are
 * turned off.
 */
internal class ShellLaunchersManagerImpl(
    private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    private val toolManager: ToolManager,
    private val shellLauncherCreator: ShellLauncherCreator,
    private val shellLauncherNameResolver: ShellLauncherNameResolver,
    private val installedToolProvider: InstalledToolProvider,
    private val fileSystem: FileSystem,
    private val shellLaunchersStateListener: List<ShellLaunchersStateListener>,
    scope: CoroutineScope,
) {
    /**
     * The launchers this manager wrote, by file, with the tool each one starts.
     */
    private val createdLaunchers = mutableMapOf<Path, ToolInfo>()

    init {
        scope.launch(Dispatchers.IO) {
            shellLaunchersDirectoryManager.launchersDirectory
                .combine(toolManager.model) { directory, _ -> directory }
                .collectLatest { directory -> updateLaunchers(directory) }
        }
    }

    private fun updateLaunchers(directory: Path?) {
        // With the scripts turned off there is no directory, and every launcher goes.
        val wanted = if (directory == null) emptyMap() else installedToolProvider.getInstalledTools()
            .filterNot { it.hidden }
            .associateBy { directory.resolve(it.launcherName) }

        for ((file, _) in createdLaunchers.filterKeys { it !in wanted }) {
            try {
                fileSystem.delete(file)
                shellLaunchersStateListener.forEach { it.onShellLauncherRemoved(file) }
            } catch (e: Exception) {
                Logger.warn(e, "Unable to remove shell launcher '$file'")
            }
            createdLaunchers.remove(file)
        }

        for ((file, tool) in wanted) {
            if (createdLaunchers[file] == tool && fileSystem.exists(file)) continue
            try {
                shellLauncherCreator.createLauncher(tool, file)
                createdLaunchers[file] = tool
                shellLaunchersStateListener.forEach { it.onShellLauncherCreated(tool, file) }
            } catch (e: Exception) {
                Logger.warn(e, "Unable to create shell launcher '$file' for ${tool.installDir}")
            }
        }
    }
}
