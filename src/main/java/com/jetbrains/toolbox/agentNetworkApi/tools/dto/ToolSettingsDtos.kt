/*
 * Holds a channel's settings as the tool settings service streams them, in a full form and in a
 * compact form that carries only the custom name. Auto-update is a LockableValueDto, so the
 * organisation may lock it.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.serialization.Serializable

/**
 * The settings of an installed tool on the agent's side.
 */
@Serializable
data class ToolSettingsDto(
    val title: String,
    val installUpdateAutomatically: LockableValueDto<Boolean>,
    val customName: String?,
    val updateToOptions: List<UpdateOptionDto>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocationDto,
    val intelliJOptions: IntelliJOptionsDto?
) {
    /**
     * Both selectedUpdateToOption and the service's selectUpdateToOption use an Int to pick among
     * these options.
     */
    @Serializable
    data class UpdateOptionDto(
        val order: Int,
        val text: String,
        val description: String,
        val warning: Boolean,
        val avoidBetterQualities: Boolean
    )

    /**
     * Keeps the full path alongside a separate path for display.
     */
    @Serializable
    data class InstallLocationDto(val fullPath: String, val displayPath: String)

    @Serializable
    data class IntelliJOptionsDto(
        val defaultSettingsLocation: String,
        val ideDirectories: IDEDirectories,
        val useDefaultVmOptions: Boolean,
        val xmx: String?,
        val defaultXmx: String?
    )
}

@Serializable
data class CompactToolSettingsDto(val customName: String?)
