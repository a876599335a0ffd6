/*
 * Holds the settings an environment gives for tools and port forwarding, as a serializable model.
 * Instances come either from kotlinx deserialization, which fills absent fields from the
 * constructor defaults, or from fromDto, which turns an incomplete DTO into null. fromDto works
 * top-down: it converts the tools block first, then each location and filter entry by a plain
 * field copy.
 */
package com.jetbrains.toolbox.environment.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class EnvironmentDescriptor(
    val tools: Tools = Tools(),
    val allowPortForwarding: Boolean = true,
) {
    companion object {
        /**
         * Returns null when tools or allowPortForwarding is absent, or when toolsFromDto fails, so
         * the constructor defaults never apply on this path.
         */
        fun fromDto(dto: EnvironmentDescriptorDto): EnvironmentDescriptor? {
            val toolsDto = dto.tools ?: return null
            val descriptor = toolsFromDto(toolsDto) ?: return null
            return EnvironmentDescriptor(
                tools = descriptor,
                allowPortForwarding = dto.allowPortForwarding ?: return null
            )
        }

        // Any missing required value in the DTO makes the whole conversion yield null.
        private fun toolsFromDto(dto: EnvironmentDescriptorDto.Tools): Tools? {
            // allowed is the only field whose absence is kept as null rather than failing the
            // conversion, so an absent list stays distinct from an empty one.
            return Tools(
                allowInstallation = dto.allowInstallation ?: return null,
                allowUpdate = dto.allowUpdate ?: return null,
                allowUninstallation = dto.allowUninstallation ?: return null,
                allowLogCollection = dto.allowLogCollection ?: return null,
                location = dto.location?.map { locationFromDto(it) } ?: return null,
                allowed = dto.allowed?.map { toolFilterFromDto(it) },
                disallowed = dto.disallowed?.map { toolFilterFromDto(it) } ?: return null,
            )
        }

        private fun locationFromDto(dto: EnvironmentDescriptorDto.ToolLocation): ToolLocation {
            return ToolLocation(
                path = dto.path,
                levels = dto.levels
            )
        }

        private fun toolFilterFromDto(dto: EnvironmentDescriptorDto.ToolFilter): ToolFilter {
            return ToolFilter(
                type = dto.type,
                builds = dto.builds
            )
        }
    }

    @Serializable
    data class Tools(
        val allowInstallation: Boolean = true,
        val allowUpdate: Boolean = true,
        val allowUninstallation: Boolean = true,
        val allowLogCollection: Boolean = true,
        val location: Collection<ToolLocation> = emptyList(),
        val allowed: Collection<ToolFilter>? = null,
        val disallowed: Collection<ToolFilter> = emptyList(),
    )

    /**
     * path needs OkioPathSerializer because okio Path has no kotlinx serializer of its own; levels
     * falls back to 0 only during deserialization.
     */
    @Serializable
    data class ToolLocation(
        @Serializable(OkioPathSerializer::class) val path: Path,
        val levels: Int = 0
    )

    /**
     * builds defaults to null, which stays distinct from an empty collection.
     */
    @Serializable
    data class ToolFilter(
        val type: ApplicationType,
        val builds: Collection<BuildNumber>? = null,
    )
}
