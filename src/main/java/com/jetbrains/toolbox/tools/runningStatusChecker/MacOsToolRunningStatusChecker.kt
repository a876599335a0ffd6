/*
 * Detects a running macOS tool by asking the native layer to enumerate running applications and
 * matching their paths against the .app bundle found in the installation directory. The bundle's
 * plist gives the expected main executable. A process at exactly that path wins at once, while
 * other processes inside the bundle are kept only as a fallback.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class MacOsToolRunningStatusChecker(
    private val fileSystem: FileSystem,
    private val plistHelper: PlistResolver,
    private val nativeInterop: NativeInteropMacOs = NativeInteropMacOs.INSTANCE
) : ToolRunningStatusChecker {
    /**
     * The IDE is considered as running if there is a process whose binary path is under the channel's installation directory
     * installDir/IDE.app/Contents/MacOS/IDE
     */
    override fun isRunning(toolInstance: ToolInstance): Boolean {
        return getRunningProcess(toolInstance) != null
    }

    fun getRunningProcess(toolInstance: ToolInstance): RunningProcess? {
        // Without an app bundle in the installation directory nothing can match, so the tool
        // counts as not running.
        val appDir = fileSystem.getMacAppUnderDirectory(toolInstance.channel.installationDirectory) ?: return null

        val expectedExe = plistHelper.resolveExecutablePath(appDir)

        var result: RunningProcess? = null
        // The callback returns whether the enumeration should continue
        nativeInterop.listRunningApplications { name, path, pid ->
            val dir = path!!.toPath()
            when {
                dir == expectedExe -> {
                    result = RunningProcess(name!!, pid, dir, true)
                    false
                }
                appDir.contains(dir) -> {
                    result = RunningProcess(name!!, pid, dir, false)
                    // Scanning continues while a main executable was resolved, and a later bundle
                    // match overwrites this one. With no resolved executable, the first process
                    // inside the bundle ends the search.
                    expectedExe != null
                }
                else -> true
            }
        }
        result?.also {
            Logger.info("Detected running process ${it.pid} '${it.name}' with directory '${it.path}'. Resolved application path is '$expectedExe'")
        }
        return result
    }

    data class RunningProcess(val name: String, val pid: Int, val path: Path, val isMainExecutable: Boolean)
}
