/*
 * Moves a custom .vmoptions file when a tool's installation directory changes. It only moves the
 * file if the IntelliJ channel extension marks the file as kept outside the default location. It
 * lists VmOptionsFileLocationSideEffect as its side effect and ApplicationDirectorySideEffect
 * under runAfter. Only the two-argument onRefresh does any work.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ApplicationDirectorySideEffect
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class CustomVmOptionsRenamer(
    private val fileSystem: FileSystem
) : ToolRefreshHandler {

    override val sideEffects: List<SideEffect> = listOf(VmOptionsFileLocationSideEffect)

    override val runAfter: List<SideEffect> = listOf(ApplicationDirectorySideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Throws IllegalStateException; this handler acts only in the overload that also receives
        // the initial instance.
        error("Should not be called")
    }

    override suspend fun onRefresh(toolInstance: ToolInstance, initial: ToolInstance): ToolInstance {
        // Equal directories leave nothing to move. A channel without an IntelliJ extension is also
        // returned unchanged.
        if (initial.channel.installationDirectory != toolInstance.channel.installationDirectory) {
            toolInstance.channel.intellij?.let { intellijChannelExtension ->
                if (!intellijChannelExtension.defaultVmOptionsLocation) {
                    moveVmOptionsToNewDirectory(toolInstance, initial)
                }
            }
        }
        return toolInstance
    }

    /** Moves an existing custom .vmoptions file from the previous location to the new one. */
    private fun moveVmOptionsToNewDirectory(next: ToolInstance, prev: ToolInstance) {
        // An unknown old path or an absent file means there is nothing to move.
        val currentVmOptionsPath = prev.vmoptionsPath ?: return
        if (!fileSystem.exists(currentVmOptionsPath)) return
        // With no new path known, the file stays where it was.
        val newVmOptionsPath = next.vmoptionsPath ?: return
        Logger.info("Moving custom .vmoptions from $currentVmOptionsPath to $newVmOptionsPath")
        // Okio throws an IOException if the move cannot be done, or cannot be done atomically, and
        // that exception reaches the caller.
        fileSystem.atomicMove(currentVmOptionsPath, newVmOptionsPath)
    }

}
