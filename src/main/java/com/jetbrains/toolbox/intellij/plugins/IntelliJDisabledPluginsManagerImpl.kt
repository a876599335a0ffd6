/*
 * Keeps a list of disabled plugin ids in a text file under the configuration directory resolved
 * for a tool instance, and can read it, write it or delete it. Each operation first resolves the
 * file path and throws IllegalStateException if that fails. It then holds a coroutine mutex for
 * that path, taken from a shared concurrent map, so that reads, writes and deletes of the same
 * file run one at a time.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import kotlin.io.use

class IntelliJDisabledPluginsManagerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolDisabledPluginsManager {
    /**
     * Holds one mutex per resolved file path, created on first use; entries are never removed.
     */
    private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

    override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> {
        val disabledPluginsPath = getDisabledPluginsPath(toolInstance)
            ?: throw IllegalStateException("Unable to get disabled plugins ids due to the unresolved file path")
        return getFileMutex(disabledPluginsPath).withLock {
            // A missing file gives an empty list. Otherwise each line is trimmed and blank lines
            // are dropped, so the content "a\n\n b" yields [a, b].
            return if (fileSystem.exists(disabledPluginsPath)) {
                fileSystem.source(disabledPluginsPath).buffer().use {
                    it.readUtf8()
                }.lines().map { PluginId(it.trim()) }.filter { it.id.isNotBlank() }
            } else {
                emptyList()
            }
        }
    }

    override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, disabledPluginsIds: List<PluginId>) {
        // An empty list returns before the path is resolved, so any existing file is left as it is
        // rather than cleared.
        if (disabledPluginsIds.isEmpty()) {
            return
        }

        val disabledPluginsPath = getDisabledPluginsPath(toolInstance)
            ?: throw IllegalStateException("Unable to save disabled plugins ids due to the unresolved file path")
        getFileMutex(disabledPluginsPath).withLock {
            val parentDir = disabledPluginsPath.parent!!
            fileSystem.createDirectories(parentDir)
            // With mustCreate set to false, the sink overwrites the file. The ids are deduplicated
            // by toSet, keeping first-occurrence order, and joined by newlines with no trailing
            // newline.
            fileSystem.sink(disabledPluginsPath, false).buffer().use {
                it.writeUtf8(disabledPluginsIds.map { pluginId -> pluginId.id }.toSet().joinToString("\n"))
            }
        }
    }

    override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {
        val path = getDisabledPluginsPath(toolInstance)
            ?: throw IllegalStateException("Unable to remove disabled plugins file due to the unresolved file path")
        getFileMutex(path).withLock {
            if (fileSystem.exists(path)) {
                fileSystem.delete(path)
            }
        }
    }

    override fun matches(toolInstance: ToolInstance): Boolean {
        // The cast throws ClassCastException if the tool is not an EphemeralTool.
        return (toolInstance.tool as EphemeralTool).intellijExtension != null
    }

    private suspend fun getDisabledPluginsPath(toolInstance: ToolInstance): Path? {
        return intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
            ?.resolve("disabled_plugins.txt")
    }

    private fun getFileMutex(absolutePath: Path): Mutex {
        // computeIfAbsent is atomic, so concurrent callers for the same path get the same Mutex.
        return fileMutexes.computeIfAbsent(absolutePath) { Mutex() }
    }
}
