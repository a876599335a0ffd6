/*
 * Reports whether a tool instance is running on Linux by scanning /proc for a process whose
 * executable lies in the channel's installation directory. Each numeric entry is a pid whose exe
 * link is canonicalized to the real binary, the first match's pid is returned, and isRunning only
 * checks that it is non-null.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class LinuxToolRunningStatusChecker(private val fileSystem: FileSystem) : ToolRunningStatusChecker {
    /**
     * The IDE is considered as running if there is a process whose binary path is under the channel's installation directory
     */
    override fun isRunning(toolInstance: ToolInstance): Boolean {
        return getRunningProcessPid(toolInstance) != null
    }

    fun getRunningProcessPid(toolInstance: ToolInstance): Long? {
        val installDir = toolInstance.channel.installationDirectory
        // If /proc cannot be listed the result is null, so the tool counts as not running.
        return fileSystem.listOrNull("/proc".toPath())?.firstNotNullOfOrNull {
            val pid = it.name.toLongOrNull() ?: return@firstNotNullOfOrNull null
            try {
                return@firstNotNullOfOrNull if (installDir.contains(fileSystem.canonicalize(it / "exe"))) {
                    pid
                } else {
                    null
                }
            } catch (e: AccessDeniedException) {
                return@firstNotNullOfOrNull null
            } catch (e: FileNotFoundException) {
                return@firstNotNullOfOrNull null
            } catch (e: Exception) {
                Logger.warn(e)
                return@firstNotNullOfOrNull null
            }
        }
    }
}
