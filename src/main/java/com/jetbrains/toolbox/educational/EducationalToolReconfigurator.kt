/*
 * Prepares a tool instance for opening a course by installing the JetBrains Academy plugin and
 * then, only when the uninstaller reports the tool can be uninstalled, running the tool's
 * installCoursePlugins command for the requested course. Progress goes through a state flow from
 * NotStarted to InProgress to Finished, while a separate display-name flow carries the text of the
 * current step. reconfigure returns the same ToolInstance it was given, so outcomes are reported
 * only through Finished.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringEx
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

public class EducationalToolReconfigurator(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
    private val openCourseRequest: OpenCourseRequest,
) : ToolReconfigurator {
    /**
     * Finished records which installs succeeded; additionalPluginsInstalled is false both when
     * that step failed and when it was skipped.
     */
    public sealed interface State {
        public data object NotStarted : State

        public data object InProgress : State

        public data class Finished(
            val jetBrainsAcademyPluginInstalled: Boolean,
            private val additionalPluginsInstalled: Boolean
        ) : State


    }

    /**
     * Set to InProgress at the start of reconfigure and to Finished on each of its two exit paths.
     */
    private val _progress: MutableStateFlow<State> = MutableStateFlow(State.NotStarted)
    public val progress: StateFlow<State> = _progress.asStateFlow()

    private val displayNameState = MutableStateFlow<LocalizableStringEx>(trl("Preparing for course launch…"))
    override val displayName: StateFlow<LocalizableString> = displayNameState.asStateFlow()

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        _progress.emit(State.InProgress)

        // Minimum version and channel come from the course request, so the plugin requirement
        // follows the course being opened.
        val pluginInfo = PluginInfo(
            JetBrainsAcademyPluginId,
            "JetBrainsAcademy",
            openCourseRequest.minPluginVersion,
            openCourseRequest.pluginChannel
        )

        displayNameState.emit(trl("Installing JetBrains Academy plugin…"))

        val jetBrainsAcademyPluginInstalled = jetBrainsAcademyPluginInstaller.installJetBrainsAcademyPlugin(toolInstance, pluginInfo)
        // A failed main plugin install ends early with Finished(false, false), so the course
        // command is never attempted.
        if (!jetBrainsAcademyPluginInstalled) {
            Logger.warn("Failed to install `${pluginInfo.pluginId}` plugin")
            _progress.emit(State.Finished(false, false))
            return toolInstance
        }

        // Any result other than UninstallResult.Success counts as not uninstallable and skips the
        // course plugins.
        val toolIsUninstallable = toolUninstaller.canUninstall(toolInstance) == UninstallResult.Success

        // Additional course plugins are only installed for tools that can be uninstalled
        val additionalPluginsInstalled = if (!toolIsUninstallable) {
            false
        } else {
            displayNameState.emit(trl("Installing additional plugins for course…"))
            // Exceptions from the launch are logged and turned into false instead of failing
            // reconfigure.
            try {
                installCoursePlugins(toolInstance)
                true
            } catch (e: Exception) {
                Logger.error(e, "Failed to install additional course plugins via `installCoursePlugins` command")
                false
            }
        }

        _progress.emit(State.Finished(true, additionalPluginsInstalled))
        return toolInstance
    }

    private fun installCoursePlugins(toolInstance: ToolInstance) {
        val toolParams = ToolParameters.of(toolInstance)
        // Arguments are the command name, "--" joined to the request source (source "x" gives
        // "--x"), the course id and a headless AWT system property.
        val processParams = ProcessParameters(
            listOf(
                "installCoursePlugins",
                "--${openCourseRequest.source}",
                openCourseRequest.courseId,
                "-Djava.awt.headless=true"
            ),
            true,
            true
        )
        processLauncher.launch(toolParams, processParams)
    }
}
