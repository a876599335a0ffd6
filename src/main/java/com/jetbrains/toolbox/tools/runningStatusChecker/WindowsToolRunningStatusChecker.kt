package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Processes
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class WindowsToolRunningStatusChecker(private val win32Processes: Win32Processes = Win32Integration) : ToolRunningStatusChecker {
    /**
     * The IDE is considered as running if there is a process whose binary path is under the channel's installation directory
     */
    override fun isRunning(toolInstance: ToolInstance): Boolean {
        return getRunningProcesses(toolInstance).isNotEmpty()
    }

    /**
     * Returns every matching process with its pid and binary path, not just the first. An empty
     * list means the tool is not running.
     */
    fun getRunningProcesses(toolInstance: ToolInstance): List<Pair<Pid, Path>> {
        val installDir = toolInstance.channel.installationDirectory

        return win32Processes.listProcesses().filter {
            // A process matches when its binary lies under the installation directory.
            installDir.contains(it.second)
        }
    }
}
