/*
 * Sealed, serializable progress events for setting up an educational tool, covering start, tool
 * installation, configuration, finish and error. Each variant is encoded under its SerialName, and
 * two secondary constructors reduce a tool build or an installed-tool record to plain id and
 * version strings.
 */
package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.educational.EducationalToolManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ProgressEvent {

    @Serializable
    @SerialName("started")
    data object Started : ProgressEvent

    @Serializable
    @SerialName("toolInstallationStarted")
    data object ToolInstallationStarted : ProgressEvent

    @Serializable
    @SerialName("toolInstallation")
    data class ToolInstallation(val toolId: String, val version: String) : ProgressEvent {
        /**
         * The toolId comes from the build's application type value, not from a tool id.
         */
        constructor(build: ToolBuild) : this(build.tool.applicationType.value, build.version.name)
    }

    @Serializable
    @SerialName("toolInstalledOrFound")
    data class ToolInstalledOrFound(
        val toolId: String,
        val version: String,
        val installed: Boolean
    ) : ProgressEvent {
        constructor(info: EducationalToolManager.InstalledToolInfo) : this(
            info.tool.toolId.value, info.tool.versionName, info.installed
        )
    }

    @Serializable
    @SerialName("configuring")
    data object Configuring : ProgressEvent

    @Serializable
    @SerialName("configured")
    data object Configured : ProgressEvent

    @Serializable
    @SerialName("finished")
    data object Finished : ProgressEvent

    @Serializable
    @SerialName("error")
    data class Error(val kind: ErrorKind) : ProgressEvent

    /**
     * Encoded by constant name, so renaming a constant changes the serialized value.
     */
    enum class ErrorKind {
        ToolNotFound,
        ToolInstallationFailed,
        ConfigurationFailed
    }
}
