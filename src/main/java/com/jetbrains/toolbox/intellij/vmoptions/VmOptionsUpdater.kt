/*
 * Keeps .vmoptions files in step with each channel's IntelliJ extension settings. Changes arrive
 * two ways: the init block collects toolManager's channel state transitions through
 * TransitionCollector, and applySettings builds a modified copy of a tool instance. Both paths end
 * in updateVmOptions, which writes the file through VmOptionsManager.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class VmOptionsUpdater(
    private val vmOptionsManager: VmOptionsManager,
    toolManager: ToolManager,
    private val executablePathProvider: ExecutablePathProvider,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope
) : IntelliJSettingsUpdater {

    init {
        // Keep .vmoptions files in sync with channel state transitions
        coroutineScope.launch {
            toolManager.observeChannelStates().collect(TransitionCollector(this@VmOptionsUpdater))
        }
    }

    /**
     * Builds the target instance by replacing only IntelliJChannelExtension entries with copies
     * carrying the new settings, leaving other extensions untouched. It then diffs the target
     * against the unmodified instance.
     */
    override suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories
    ) {
        val extensions = toolInstance.channel.extensions.map {
            if (it is IntelliJChannelExtension) {
                it.copy(defaultVmOptionsLocation, xmx, ideDirectories)
            } else it
        }

        updateVmOptions(
            from = toolInstance,
            to = toolInstance.copy(
                channel = toolInstance.channel.copy(extensions = extensions)
            )
        )
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal suspend fun updateVmOptions(from: ToolInstance, to: ToolInstance) {
        val tool = to.tool
        val newValue = to.channel.intellij ?: return
        val oldValue = from.channel.intellij

        // Equal extensions mean there is nothing to write, so repeated or unrelated transitions
        // cause no file edit.
        if (oldValue == newValue) return

        // Without a target path there is nowhere to write. A missing old path is allowed and only
        // affects the move handling below.
        val vmOptionsPath = to.vmoptionsPath ?: return
        val oldVmOptionsPath = from.vmoptionsPath

        if (vmOptionsPath != oldVmOptionsPath) {
            Logger.info("Changed .vmoptions file location: $oldVmOptionsPath -> $vmOptionsPath")

            // The old file is deleted only when switching from a custom location back to the
            // default one and an old path exists. Moving to a custom location keeps the old file.
            if (from.channel.intellij?.defaultVmOptionsLocation == false &&
                to.channel.intellij?.defaultVmOptionsLocation == true &&
                oldVmOptionsPath != null
            ) {
                fileSystem.delete(oldVmOptionsPath)
            }
        }

        logChanges(vmOptionsPath, oldValue, newValue)

        // The validation rules carry the tool's default Xmx, if it has one. The block applies the
        // new Xmx only when it is set, so a null Xmx applies no Xmx option here.
        vmOptionsManager.edit(
            vmOptionsPath,
            VmOptionsManager.ValidationRules(tool.intellijExtension?.defaultXmx?.let { VmOption.createXmxOption(it) })
        ) {
            newValue.xmx?.let { applyVmOption(VmOption.createXmxOption(it)) }

            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)

            val newIDEDirectories = newValue.ideDirectories.asPropertyToPathMap()

            // Every listed directory property is either set from the new IDE directories or
            // removed, so a directory cleared in the settings also disappears from the file.
            for (property in ideaDirectoryPathProperties) {
                val directory = newIDEDirectories[property]?.value

                if (directory != null) {
                    setSystemProperty(property, directory)
                } else {
                    removeSystemProperty(property)
                }
            }
        }
    }

    private fun logChanges(
        vmoptionsPath: Path,
        oldValue: IntelliJChannelExtension?,
        newValue: IntelliJChannelExtension
    ) {
        Logger.debug("==Updated '$vmoptionsPath'==")

        val oldXmx = oldValue?.xmx
        val newXmx = newValue.xmx

        if (oldXmx != newXmx) {
            Logger.debug("-Xmx: $oldXmx -> $newXmx")
        }

        val oldIDEDirectories = oldValue?.ideDirectories
        val newIDEDirectories = newValue.ideDirectories

        if (oldIDEDirectories != newIDEDirectories) {
            Logger.debug("IDE directories: $oldIDEDirectories -> $newIDEDirectories")
        }

        Logger.debug("=".repeat(80))
    }


}
